-- Tablas, vista y funciones que llaman las pruebas de DataSet; se puede correr de nuevo
drop table if exists articulo, registro, kardex_mov cascade;
drop function if exists articulos_cursor(text, text), articulos_cursor(text, text, numeric), kardex, kardex_saldo,
  articulos_record, articulos_desde, precio_de, borrar_registro;
drop procedure if exists registrar;
drop type if exists medida;

-- Un enum: el driver lee su tipo por la conexion al leer la fila
create type medida as enum ('UND', 'KG');
create table articulo (cod text primary key, nombre text, precio numeric, unidad medida);
insert into articulo values ('A', 'Tornillo', 1.50, 'UND'), ('B', 'Tuerca', 0.75, 'UND'), ('C', 'Arandela', 0.10, 'KG');
create view v_articulo as select * from articulo;
create table registro (id integer primary key deferrable initially deferred, texto varchar(20));
insert into registro values (1, 'borrar');

-- El cursor lleva nombre propio; hasta = '' no pone limite
create function articulos_cursor(desde text, hasta text) returns refcursor language plpgsql as $$
declare c refcursor := 'articulos';
begin
  open c for select * from articulo where cod >= desde and (hasta = '' or cod <= hasta) order by cod;
  return c;
end $$;

-- PostgreSQL pone el nombre al cursor
create function articulos_cursor(desde text, hasta text, minimo numeric) returns refcursor language plpgsql as $$
declare c refcursor;
begin
  open c for select * from articulo where cod between desde and hasta and precio >= minimo order by cod;
  return c;
end $$;

create table kardex_mov (codarti text, descrip text, grupo text, linea text, unidmed text, contenido numeric(20,6),
  fecha timestamp, tipodoc text, documento text, cliprov text, ruc text,
  cant1 numeric(20,6), c_unid1 numeric(20,6), total1 numeric(20,6), cant2 numeric(20,6), c_unid2 numeric(20,6),
  total2 numeric(20,6), cant3 numeric(20,6), c_unid3 numeric(20,6), total3 numeric(20,6),
  movi text, fila integer, idunimed char(3), idalmacen integer);
insert into kardex_mov values ('A', 'Tornillo', 'G1', 'L1', 'UND', 1, '2026-01-02 10:00', 'FAC', 'F001-1', 'Cliente', '20123456789',
  10, 1.5, 15, 0, 0, 0, 10, 1.5, 15, 'E', 1, 'UND', 1);

create function kardex(codigo text, extra text) returns setof record language sql as $$
  select * from kardex_mov where codarti = codigo $$;

create function kardex_saldo(codigo text, extra text) returns setof record language sql as $$
  select k.*, k.cant3::numeric(20,4), k.total3 from kardex_mov k where codarti = codigo $$;

create function articulos_record(desde text, extra text) returns setof record language sql as $$
  select cod, nombre, unidad from articulo where cod >= desde order by cod $$;

create function articulos_desde(desde text) returns setof articulo language sql as $$
  select * from articulo where cod >= desde order by cod $$;

create function precio_de(codigo text) returns numeric language sql as $$
  select precio from articulo where cod = codigo $$;

create function borrar_registro(codigo integer, motivo text) returns integer language sql as $$
  with borrados as (delete from registro where id = codigo returning id) select count(*)::integer from borrados $$;

create procedure registrar(codigo integer, texto text) language sql as $$
  insert into registro values (codigo, texto) $$;
