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
