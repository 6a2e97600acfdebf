-- Stand-in seed of the map database, loaded by the viewer stand-in at its start: the map's
-- version and the small tables that the Geocoder stand-in (com.navteq.RDFViewerGeocoder) searches.
create table RDF_VERSION_INFO (COVERED_DATA_REGION varchar2(20), DATA_RELEASE_DATE varchar2(10));
insert into RDF_VERSION_INFO values ('EU', 'Q314');

create table GC_COUNTRY (COUNTRY_ID number(10) primary key, ISO_COUNTRY_CODE varchar2(3), NAME varchar2(100));
create table GC_CITY (CITY_ID number(10) primary key, COUNTRY_ID number(10), NAME varchar2(100));
create table GC_STREET (STREET_ID number(10) primary key, CITY_ID number(10), NAME varchar2(100));
-- a road link from its reference node (REF_) to its other end (NONREF_), coordinates scaled by 100000
create table GC_LINK (LINK_ID number(10) primary key, REF_LAT number(10), REF_LON number(10),
  NONREF_LAT number(10), NONREF_LON number(10));
-- a point address (POINT_ADDRESS 1: FIRST_NUMBER at LAT/LON) or a range of house numbers
-- from FIRST_NUMBER at the link's reference node to LAST_NUMBER at its other end
create table GC_HOUSE_NUMBER (STREET_ID number(10), LINK_ID number(10), POINT_ADDRESS number(1),
  FIRST_NUMBER varchar2(10), LAST_NUMBER varchar2(10), LAT number(10), LON number(10));

insert into GC_COUNTRY values (1, 'DEU', 'Germany');
insert into GC_COUNTRY values (2, 'FRA', 'France');
insert into GC_CITY values (11, 1, 'Berlin');
insert into GC_CITY values (12, 1, 'Hamburg');
insert into GC_CITY values (21, 2, 'Paris');
insert into GC_STREET values (111, 11, 'Invalidenstrasse');
insert into GC_STREET values (112, 11, 'Friedrichstrasse');
insert into GC_STREET values (121, 12, 'Jungfernstieg');
insert into GC_STREET values (211, 21, 'Rue de Rivoli');
insert into GC_LINK values (53465101, 5253000, 1337800, 5252960, 1338000);
insert into GC_LINK values (53465102, 5250700, 1339050, 5252000, 1338850);
insert into GC_LINK values (53465103, 5355310, 999280, 5355450, 999360);
insert into GC_LINK values (61230101, 4886060, 232970, 4885880, 233650);
insert into GC_HOUSE_NUMBER values (111, 53465101, 1, '120', '120', 5252990, 1337890);
insert into GC_HOUSE_NUMBER values (111, 53465101, 1, '121', '121', 5252980, 1337860);
insert into GC_HOUSE_NUMBER values (112, 53465102, 0, '1', '101', null, null);
insert into GC_HOUSE_NUMBER values (121, 53465103, 1, '1', '1', 5355370, 999310);
insert into GC_HOUSE_NUMBER values (211, 61230101, 0, '2', '40', null, null);
