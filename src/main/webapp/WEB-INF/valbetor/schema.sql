-- jraf schema, H2 in SQL Server mode; run at every new connection (INIT=RUNSCRIPT), so each statement may run again.
create table if not exists seq_block (name varchar(100) not null primary key, idx bigint not null, colname varchar(100));

create table if not exists pcmc_log (logid bigint not null primary key, userid bigint, begintime datetime, endtime datetime,
	sysname varchar(50), oprid varchar(100), actions varchar(100), succtg int, xmldoc text, ipaddr varchar(50), isovtm varchar(1));

create table if not exists pcmc_knp_para (subscd varchar(20) not null, paratp varchar(50) not null, paracd varchar(50) not null,
	parana varchar(200), paraam decimal(18,4), paradt datetime, parach varchar(200), parbch varchar(200), parcch varchar(200),
	pardch varchar(200), parech varchar(200), corpcode varchar(20) not null default 'DEFAULT',
	primary key (subscd, paratp, paracd, corpcode));

create table if not exists pcmc_user (userid bigint not null primary key, usercode varchar(50) not null, username varchar(100),
	passwd varchar(100), corpcode varchar(20) default 'DEFAULT', disable varchar(1) default '0', email varchar(100));

-- the example subsystem's table
create table if not exists demo_book (bookid bigint not null primary key, title varchar(200) not null, author varchar(100),
	price decimal(10,2), createuser int, createtime datetime);

-- dispatch and the generic data jobs: the local user repository (services.LocalUser) and the rights it grants
create table if not exists pcmc_user_action (userid bigint not null, sysname varchar(50) not null, oprid varchar(100) not null,
	actions varchar(100) not null, primary key (userid, sysname, oprid, actions));
merge into pcmc_user key(userid) values (1, 'demo', 'Demo', 'demo', 'DEFAULT', '0', null);
merge into pcmc_user key(userid) values (2, 'guest', 'Guest', 'guest', 'DEFAULT', '0', null);
merge into pcmc_user_action key(userid, sysname, oprid, actions) values (1, 'demo', 'book', 'Delete');

-- the DAO layer: the example stored procedure (a Java function, H2's stand-in for a SQL Server procedure) and the book sequence
create alias if not exists demo_books_by_author as $$
java.sql.ResultSet booksByAuthor(java.sql.Connection conn, String author) throws java.sql.SQLException {
	java.sql.PreparedStatement ps = conn.prepareStatement("select bookid, title, author, price from demo_book where author = ? order by bookid");
	ps.setString(1, author);
	return ps.executeQuery();
}
$$;
insert into seq_block (name, idx, colname) select 'demo_book', 1, 'bookid' where not exists (select 1 from seq_block where name = 'demo_book');

-- login: a locked user (disable='1'), whom the login refuses
merge into pcmc_user key(userid) values (3, 'locked', 'Locked', 'locked', 'DEFAULT', '1', null);
