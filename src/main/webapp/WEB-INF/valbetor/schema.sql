-- jraf schema, H2 in SQL Server mode; run at every new connection (INIT=RUNSCRIPT), so each statement may run again.
create table if not exists seq_block (name varchar(100) not null primary key, idx bigint not null, colname varchar(100));

create table if not exists pcmc_log (logid bigint not null primary key, userid bigint, begintime datetime, endtime datetime,
	sysname varchar(50), oprid varchar(100), actions varchar(100), succtg int, xmldoc text, ipaddr varchar(50), isovtm varchar(1));

create table if not exists pcmc_knp_para (subscd varchar(20) not null, paratp varchar(50) not null, paracd varchar(50) not null,
	parana varchar(200), paraam decimal(18,4), paradt datetime, parach varchar(200), parbch varchar(200), parcch varchar(200),
	pardch varchar(200), parech varchar(200), corpcode varchar(20) not null default 'DEFAULT',
	primary key (subscd, paratp, paracd, corpcode));

create table if not exists pcmc_user (userid bigint not null primary key, usercode varchar(50) not null, username varchar(100),
	passwd varchar(100), corpcode varchar(20) default 'DEFAULT', disable varchar(1) default '0', email varchar(100),
	i18ncode varchar(10));

-- the example subsystem's table
create table if not exists demo_book (bookid bigint not null primary key, title varchar(200) not null, author varchar(100),
	price decimal(10,2), createuser int, createtime datetime);

-- dispatch and the generic data jobs: the local user repository (services.LocalUser) and the rights it grants
create table if not exists pcmc_user_action (userid bigint not null, sysname varchar(50) not null, oprid varchar(100) not null,
	actions varchar(100) not null, primary key (userid, sysname, oprid, actions));
merge into pcmc_user key(userid) values (1, 'demo', 'Demo', 'demo', 'DEFAULT', '0', null, null);
merge into pcmc_user key(userid) values (2, 'guest', 'Guest', 'guest', 'DEFAULT', '0', null, null);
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

-- web: the file storage of services.BimisFile (files uploaded through web.HttpProcesser)
create table if not exists oams_fileinfo (fileid bigint not null primary key, frealname varchar(200), fdiskname varchar(300),
	filesize bigint, fileext varchar(20), uploaddt datetime, userid bigint, remark varchar(500), usedtm int, corpcode varchar(20),
	filedata blob);

-- lib
-- PBC credit-report data packages (datapackge.PBCccrp): the records the package style's SQL reads, and the procedure
-- PBCPackage.loadFromDb calls first (an H2 Java function, the stand-in for the SQL Server procedure that prepares them)
create table if not exists ccrp_loan (acctno varchar(20) not null primary key, rptdate datetime not null,
	custname varchar(60), balance decimal(18,2), settledt varchar(8));
create table if not exists ccrp_loan_guar (acctno varchar(20) not null, guarname varchar(60) not null, rptdate datetime not null,
	amount decimal(18,2), primary key (acctno, guarname));
create alias if not exists ccrp_sc_genpbcdata as $$
java.sql.ResultSet genPbcData(java.sql.Connection conn, java.sql.Date rptDate, String flag) throws java.sql.SQLException {
	return conn.createStatement().executeQuery("select '00' as errcode, '' as errmsg");
}
$$;
-- mail
-- the mail client's local folders (mailclient.LocalFolder; ids below 10 are the system folders), local messages with their
-- RFC822 content (LocalMessage), and the headers of the inbox's POP3 messages by server and UID (ServerMessage)
create table if not exists oams_mal_folder (userid int not null, folderid int not null, foldername varchar(100),
	folderup int, primary key (userid, folderid));
create table if not exists oams_mal_loclmsg (msgid int not null, userid int not null, mail_from varchar(1000),
	mail_to varchar(4000), cc varchar(4000), bcc varchar(4000), replyto varchar(1000), subject varchar(500), attach int,
	unread char(1), flag varchar(20), [size] int, senddt datetime, content image, state char(1), folder int, prefolder int,
	primary key (userid, msgid));
create table if not exists oams_mal_srvmsgs (srvrid int not null, uid varchar(100) not null, userid int not null,
	mail_from varchar(1000), mail_to varchar(4000), cc varchar(4000), bcc varchar(4000), replyto varchar(1000),
	subject varchar(500), attach int, unread char(1), flag varchar(20), [size] int, senddt datetime,
	primary key (srvrid, uid, userid));
-- login: a locked user (disable='1'), whom the login refuses
merge into pcmc_user key(userid) values (3, 'locked', 'Locked', 'locked', 'DEFAULT', '1', null, null);
