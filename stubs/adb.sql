-- Build (from /work/main): rm -f src/main/assets/adb.db && sqlite3 src/main/assets/adb.db < stubs/adb.sql
--
-- Reference data for the backend stand-in (AirMateNativeStandIn): assets/adb.db, which Splash
-- copies to files/adb.db. TEST DATA, NOT FOR NAVIGATION: a handful of airports, navaids, VRPs,
-- airspaces and aircraft types. Positions are approximate; runways, frequencies, VRPs, airspaces
-- and aircraft performance are plausible but made up. Nothing here is AIRAC data.
-- Units: lengths and elevations in feet, headings in degrees true, frequencies in MHz (NDB kHz),
-- time zones in seconds from UTC, speeds in knots, fuel in litres.

CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES
 ('airac', '2601'),
 ('usage', 'TEST DATA - NOT FOR NAVIGATION'),
 ('note', 'Fictitious values for the AirMate backend stand-in; positions approximate.');

-- code: ISO 3166 alpha-2 (upper case); continent: AF AN AS EU NA OC SA; aip: country_aero
CREATE TABLE countries (code TEXT PRIMARY KEY, name TEXT, continent TEXT, aip TEXT);
INSERT INTO countries VALUES
 ('FR', 'France', 'EU', 'FR'),
 ('CH', 'Switzerland', 'EU', 'CH'),
 ('US', 'United States', 'NA', 'US');

-- type: 20 short runway, 21/22 long runway, 23 heliport, 24 seaplane base, 25 ultralight
-- flags: bit 6 military, 0x10000 georeferenced VFR chart, 0x20000 IFR; scheduled 0/1
CREATE TABLE airports (code TEXT PRIMARY KEY, iata TEXT, name TEXT, city TEXT, country TEXT,
 tz INTEGER, lat REAL, lon REAL, elev REAL, magvar REAL, web TEXT, region_code TEXT,
 region_name TEXT, phone TEXT, email TEXT, type INTEGER, flags INTEGER, scheduled INTEGER,
 fir TEXT);
INSERT INTO airports VALUES
 ('LFPN', 'TNF', 'TOUSSUS LE NOBLE', 'Toussus-le-Noble', 'FR', 3600, 48.7519, 2.1061, 538, 1.0, 'https://lfpn.example/', 'IDF', 'Ile-de-France', '+15550100100', 'info@lfpn.example', 21, 65536, 0, 'LFFF'),
 ('LFPT', 'POX', 'PONTOISE CORMEILLES EN VEXIN', 'Pontoise', 'FR', 3600, 49.0966, 2.0408, 325, 1.0, '', 'IDF', 'Ile-de-France', '', '', 22, 0, 0, 'LFFF'),
 ('LFPO', 'ORY', 'PARIS ORLY', 'Paris', 'FR', 3600, 48.7233, 2.3794, 291, 1.0, '', 'IDF', 'Ile-de-France', '', '', 22, 0, 1, 'LFFF'),
 ('LFOB', 'BVA', 'BEAUVAIS TILLE', 'Beauvais', 'FR', 3600, 49.4544, 2.1128, 358, 1.0, '', 'HDF', 'Hauts-de-France', '', '', 22, 0, 1, 'LFFF'),
 ('LFPI', '', 'PARIS ISSY LES MOULINEAUX', 'Paris', 'FR', 3600, 48.8333, 2.2733, 112, 1.0, '', 'IDF', 'Ile-de-France', '', '', 23, 0, 0, 'LFFF'),
 ('LSGG', 'GVA', 'GENEVE', 'Geneva', 'CH', 3600, 46.2381, 6.1089, 1411, 2.0, '', 'GE', 'Geneve', '', '', 22, 0, 1, 'LSAS'),
 ('LSZH', 'ZRH', 'ZURICH', 'Zurich', 'CH', 3600, 47.4647, 8.5492, 1416, 2.5, '', 'ZH', 'Zurich', '', '', 22, 0, 1, 'LSAS'),
 ('LSGS', 'SIR', 'SION', 'Sion', 'CH', 3600, 46.2196, 7.3268, 1582, 2.0, '', 'VS', 'Valais', '', '', 22, 64, 0, 'LSAS'),
 ('LSZB', 'BRN', 'BERN BELP', 'Bern', 'CH', 3600, 46.9141, 7.4971, 1674, 2.0, '', 'BE', 'Bern', '', '', 21, 0, 0, 'LSAS'),
 ('KSFO', 'SFO', 'SAN FRANCISCO INTL', 'San Francisco', 'US', -28800, 37.6188, -122.3750, 13, -13.0, '', 'CA', 'California', '', '', 22, 0, 1, 'KZOA'),
 ('KPAO', 'PAO', 'PALO ALTO', 'Palo Alto', 'US', -28800, 37.4611, -122.1150, 7, -13.0, '', 'CA', 'California', '', '', 20, 0, 0, 'KZOA'),
 ('KHAF', 'HAF', 'HALF MOON BAY', 'Half Moon Bay', 'US', -28800, 37.5134, -122.5010, 66, -13.0, '', 'CA', 'California', '', '', 21, 0, 0, 'KZOA'),
 ('KSQL', 'SQL', 'SAN CARLOS', 'San Carlos', 'US', -28800, 37.5119, -122.2495, 5, -13.0, '', 'CA', 'California', '', '', 20, 0, 0, 'KZOA');

-- one row per runway end; length and lda in feet
CREATE TABLE runways (airport TEXT, ident TEXT, heading REAL, length INTEGER, surface TEXT, lda INTEGER);
INSERT INTO runways VALUES
 ('LFPN', '07L', 68, 3609, 'ASPH', 3609), ('LFPN', '25R', 248, 3609, 'ASPH', 3400),
 ('LFPN', '07R', 68, 3445, 'ASPH', 3445), ('LFPN', '25L', 248, 3445, 'ASPH', 3445),
 ('LFPT', '05', 48, 5545, 'ASPH', 5545), ('LFPT', '23', 228, 5545, 'ASPH', 5200),
 ('LFPT', '12', 118, 5413, 'ASPH', 5413), ('LFPT', '30', 298, 5413, 'ASPH', 5413),
 ('LFPO', '06', 62, 11975, 'ASPH', 11975), ('LFPO', '24', 242, 11975, 'ASPH', 11975),
 ('LFPO', '08', 76, 10892, 'ASPH', 10892), ('LFPO', '26', 256, 10892, 'ASPH', 10500),
 ('LFOB', '12', 120, 7972, 'ASPH', 7972), ('LFOB', '30', 300, 7972, 'ASPH', 7972),
 ('LFOB', '04', 40, 3609, 'GRASS', 3609), ('LFOB', '22', 220, 3609, 'GRASS', 3609),
 ('LSGG', '04', 46, 12795, 'CONC', 12795), ('LSGG', '22', 226, 12795, 'CONC', 12200),
 ('LSZH', '16', 155, 12139, 'CONC', 12139), ('LSZH', '34', 335, 12139, 'CONC', 12139),
 ('LSZH', '14', 137, 10827, 'CONC', 10827), ('LSZH', '32', 317, 10827, 'CONC', 10827),
 ('LSZH', '10', 95, 8202, 'CONC', 8202), ('LSZH', '28', 275, 8202, 'CONC', 8202),
 ('LSGS', '07', 74, 6562, 'ASPH', 6562), ('LSGS', '25', 254, 6562, 'ASPH', 6300),
 ('LSZB', '14', 139, 5676, 'ASPH', 5676), ('LSZB', '32', 319, 5676, 'ASPH', 5676),
 ('KSFO', '10L', 118, 11870, 'ASPH', 11870), ('KSFO', '28R', 298, 11870, 'ASPH', 11381),
 ('KSFO', '01R', 28, 8650, 'ASPH', 8650), ('KSFO', '19L', 208, 8650, 'ASPH', 8650),
 ('KPAO', '13', 148, 2443, 'ASPH', 2443), ('KPAO', '31', 328, 2443, 'ASPH', 2443),
 ('KHAF', '12', 135, 5000, 'ASPH', 5000), ('KHAF', '30', 315, 5000, 'ASPH', 5000),
 ('KSQL', '12', 140, 2621, 'ASPH', 2621), ('KSQL', '30', 320, 2621, 'ASPH', 2621);

CREATE TABLE frequencies (airport TEXT, type TEXT, mhz TEXT, callsign TEXT);
INSERT INTO frequencies VALUES
 ('LFPN', 'TWR', '119.300', 'TOUSSUS TOUR'), ('LFPN', 'ATIS', '127.400', 'TOUSSUS ATIS'), ('LFPN', 'GND', '121.750', 'TOUSSUS SOL'),
 ('LFPT', 'TWR', '118.900', 'PONTOISE TOUR'), ('LFPT', 'ATIS', '126.500', 'PONTOISE ATIS'),
 ('LFPO', 'TWR', '118.700', 'ORLY TOUR'), ('LFPO', 'ATIS', '131.350', 'ORLY ATIS'), ('LFPO', 'GND', '121.800', 'ORLY SOL'),
 ('LFOB', 'TWR', '119.050', 'BEAUVAIS TOUR'), ('LFOB', 'APP', '124.650', 'BEAUVAIS APPROCHE'),
 ('LFPI', 'AFIS', '118.150', 'ISSY INFO'),
 ('LSGG', 'TWR', '118.700', 'GENEVA TOWER'), ('LSGG', 'ATIS', '135.850', 'GENEVA ATIS'),
 ('LSZH', 'TWR', '118.100', 'ZURICH TOWER'), ('LSZH', 'ATIS', '128.525', 'ZURICH ATIS'),
 ('LSGS', 'TWR', '118.300', 'SION TOWER'), ('LSGS', 'TWR', '255.600', 'SION TOWER MIL'),
 ('LSZB', 'TWR', '121.025', 'BERN TOWER'),
 ('KSFO', 'TWR', '120.500', 'SAN FRANCISCO TOWER'), ('KSFO', 'ATIS', '118.850', 'SAN FRANCISCO ATIS'), ('KSFO', 'GND', '121.800', 'SAN FRANCISCO GROUND'),
 ('KPAO', 'TWR', '118.600', 'PALO ALTO TOWER'), ('KPAO', 'ATIS', '135.275', 'PALO ALTO ATIS'),
 ('KHAF', 'CTAF', '122.800', 'HALF MOON BAY TRAFFIC'),
 ('KSQL', 'TWR', '119.000', 'SAN CARLOS TOWER');

-- type: 0 fix, 2 VOR, 3 VOR-DME, 4 VORTAC, 5 NDB, 11 VRP (airport = its aerodrome)
CREATE TABLE waypoints (type INTEGER, ident TEXT, name TEXT, description TEXT, freq TEXT,
 lat REAL, lon REAL, airport TEXT, country TEXT);
INSERT INTO waypoints VALUES
 (3, 'RBT', 'RAMBOUILLET', 'VOR-DME', '114.700', 48.6536, 1.9983, '', 'FR'),
 (3, 'PON', 'PONTOISE', 'VOR-DME', '111.600', 49.0967, 2.0339, '', 'FR'),
 (3, 'BVS', 'BEAUVAIS', 'VOR-DME', '115.900', 49.4364, 2.1539, '', 'FR'),
 (5, 'TSU', 'TOUSSUS', 'NDB', '345.000', 48.7600, 2.1200, '', 'FR'),
 (3, 'GVA', 'GENEVA', 'VOR-DME', '114.600', 46.2553, 6.1317, '', 'CH'),
 (3, 'ZUE', 'ZURICH EAST', 'VOR-DME', '110.050', 47.5922, 8.8175, '', 'CH'),
 (2, 'SIO', 'SION', 'VOR', '113.250', 46.2200, 7.3000, '', 'CH'),
 (4, 'SFO', 'SAN FRANCISCO', 'VORTAC', '115.800', 37.6196, -122.3738, '', 'US'),
 (4, 'OSI', 'WOODSIDE', 'VORTAC', '113.900', 37.3925, -122.2813, '', 'US'),
 (0, 'TESTA', 'TESTA', 'FIX', '', 48.9000, 2.2000, '', 'FR'),
 (0, 'TESTB', 'TESTB', 'FIX', '', 46.8000, 7.0000, '', 'CH'),
 (0, 'TESTC', 'TESTC', 'FIX', '', 37.5500, -122.4000, '', 'US'),
 (11, 'N', 'NOVEMBER', 'VRP', '', 48.8000, 2.1000, 'LFPN', 'FR'),
 (11, 'S', 'SIERRA', 'VRP', '', 48.7000, 2.1200, 'LFPN', 'FR'),
 (11, 'W', 'WHISKEY', 'VRP', '', 48.7500, 2.0300, 'LFPN', 'FR'),
 (11, 'N', 'NOVEMBER', 'VRP', '', 49.1400, 2.0300, 'LFPT', 'FR'),
 (11, 'E', 'ECHO', 'VRP', '', 49.0900, 2.1100, 'LFPT', 'FR'),
 (11, 'E', 'ECHO', 'VRP', '', 46.2400, 7.4000, 'LSGS', 'CH'),
 (11, 'W', 'WHISKEY', 'VRP', '', 46.1900, 7.2500, 'LSGS', 'CH'),
 (11, 'SSTAD', 'STANFORD STADIUM', 'VRP', '', 37.4346, -122.1609, 'KPAO', 'US'),
 (11, 'OYSTR', 'OYSTER POINT', 'VRP', '', 37.6650, -122.3800, 'KSQL', 'US');

-- type: 1 R, 2 D, 3 P, 4 controlled (class 1-5 = A-E), 7 FIR, 10 SIV (class 5)
-- shape: C = circle (clat, clon, radius in metres), P = polygon (points "lat lon;lat lon;...")
-- min_alt/max_alt in feet
CREATE TABLE airspaces (id TEXT PRIMARY KEY, type INTEGER, class INTEGER, name TEXT,
 authority TEXT, freq TEXT, lower TEXT, upper TEXT, min_alt REAL, max_alt REAL, shape TEXT,
 clat REAL, clon REAL, radius REAL, points TEXT, airport TEXT, country TEXT, workhr TEXT,
 description TEXT);
INSERT INTO airspaces VALUES
 ('1', 4, 4, 'TOUSSUS CTR', 'TEST', '119.300', 'SFC', '1500 FT AMSL', 0, 1500, 'C', 48.7519, 2.1061, 9260, '', 'LFPN', 'FR', 'H24', 'Test data - not for navigation'),
 ('2', 1, 0, 'R 999 TEST', 'TEST', '', 'SFC', 'FL65', 0, 6500, 'P', 0, 0, 0, '48.60 2.40;48.60 2.55;48.50 2.55;48.50 2.40', '', 'FR', 'H24', 'Test data - not for navigation'),
 ('3', 4, 4, 'SION CTR', 'TEST', '118.300', 'SFC', 'FL100', 0, 10000, 'C', 46.2196, 7.3268, 7408, '', 'LSGS', 'CH', 'H24', 'Test data - not for navigation'),
 ('4', 2, 0, 'D 999 TEST', 'TEST', '', 'SFC', '3000 FT AMSL', 0, 3000, 'C', 46.5500, 7.6000, 5000, '', '', 'CH', 'H24', 'Test data - not for navigation'),
 ('5', 4, 2, 'SAN FRANCISCO CLASS B', 'TEST', '120.500', 'SFC', '10000 FT MSL', 0, 10000, 'C', 37.6188, -122.3750, 18520, '', 'KSFO', 'US', 'H24', 'Test data - not for navigation');

-- catalogue (get_artps) and performance profile (get_acpprof); one row per model
CREATE TABLE aircraft_types (code TEXT, manufacturer TEXT, name TEXT, type TEXT, engine TEXT,
 nb_engines INTEGER, weight_class TEXT, seats INTEGER, cruise_speed REAL, ceiling REAL,
 fuel_capacity REAL, fuel_burn REAL, stall_speed REAL, climb_speed REAL, climb_vs REAL,
 climb_flow REAL, descent_speed REAL, descent_vs REAL, descent_flow REAL, min_takeoff_roll REAL,
 min_takeoff_dist REAL, min_landing_roll REAL, min_landing_dist REAL, weight REAL,
 empty_weight REAL, range REAL, glide_speed REAL, glide_ratio REAL);
INSERT INTO aircraft_types VALUES
 ('C172', 'CESSNA', '172 SKYHAWK (TEST DATA)', 'L1P', 'PISTON', 1, 'L', 4, 110, 13500, 200, 32, 48, 75, 700, 40, 110, 500, 25, 960, 1630, 575, 1335, 2450, 1680, 600, 68, 9),
 ('PA28', 'PIPER', 'PA-28-181 ARCHER (TEST DATA)', 'L1P', 'PISTON', 1, 'L', 4, 115, 13000, 180, 36, 50, 76, 650, 42, 115, 500, 26, 1040, 1700, 925, 1400, 2550, 1640, 520, 76, 9),
 ('DR40', 'ROBIN', 'DR400-120 (TEST DATA)', 'L1P', 'PISTON', 1, 'L', 4, 105, 12000, 110, 25, 47, 70, 600, 30, 105, 500, 20, 850, 1560, 720, 1540, 1984, 1289, 480, 65, 10),
 ('SR22', 'CIRRUS', 'SR22 (TEST DATA)', 'L1P', 'PISTON', 1, 'L', 4, 170, 17500, 348, 60, 60, 101, 1200, 80, 170, 700, 40, 1020, 1575, 1140, 2325, 3400, 2270, 1000, 88, 10);
