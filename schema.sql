CREATE TABLE geomap (
    id serial PRIMARY KEY,
    time timestamp,
    latitude double precision,
    longitude double precision
);
