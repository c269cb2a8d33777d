CREATE TABLE parts (
  id integer PRIMARY KEY :auto,
  name varchar(40),
  price :double,
  kind integer,
  posx integer,
  posy integer,
  since timestamp,
  vals :binary)
;
CREATE TABLE Color (
  id integer PRIMARY KEY :auto,
  code varchar(20),
  surcharge :double)
;
CREATE TABLE shades (
  kind integer NOT NULL,
  code varchar(20) NOT NULL,
  descr text,
  PRIMARY KEY (kind, code))
