drop table if exists demo
/
create table demo (id int, name varchar(20))
/
insert into demo values (1, 'first')
/
insert into demo values (2, null)
/
begin ? := upper('abc'); ? := (select name from demo where id = 1); end;
/
select id, name from demo order by id
/
