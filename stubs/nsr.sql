-- Schema+data script for the NSR database: exch_tbl holds NSR records in exchange format, one line per row (PostgreSQL and H2).
DROP TABLE IF EXISTS exch_tbl;
CREATE TABLE exch_tbl (
	keyno VARCHAR(8) NOT NULL,
	line_text VARCHAR(400) NOT NULL
);

-- BaseNSR selects by keyno without ORDER BY, so rows go in record order.
INSERT INTO exch_tbl (keyno, line_text) VALUES
('2021WA16', '<KEYNO   >2021WA16'),
('2021WA16', '<CODEN   >JOUR CPCHC 45 030003'),
('2021WA16', '<REFRENCE>Chin.Phys.C 45, 030003 (2021)'),
('2021WA16', '<AUTHORS >M.Wang, W.J.Huang, F.G.Kondev, G.Audi, S.Naimi'),
('2021WA16', '<TITLE   >The AME 2020 atomic mass evaluation (II). Tables, graphs and references'),
('2021WA16', '<DOI     >10.1088/1674-1137/abddaf'),

('2021KO07', '<KEYNO   >2021KO07'),
('2021KO07', '<CODEN   >JOUR CPCHC 45 030001'),
('2021KO07', '<REFRENCE>Chin.Phys.C 45, 030001 (2021)'),
('2021KO07', '<AUTHORS >F.G.Kondev, M.Wang, W.J.Huang, S.Naimi, G.Audi'),
('2021KO07', '<TITLE   >The NUBASE2020 evaluation of nuclear physics properties'),
('2021KO07', '<DOI     >10.1088/1674-1137/abddae'),

('2017WA10', '<KEYNO   >2017WA10'),
('2017WA10', '<CODEN   >JOUR CPCHC 41 030003'),
('2017WA10', '<REFRENCE>Chin.Phys.C 41, 030003 (2017)'),
('2017WA10', '<AUTHORS >M.Wang, G.Audi, F.G.Kondev, W.J.Huang, S.Naimi, X.Xu'),
('2017WA10', '<TITLE   >The AME2016 atomic mass evaluation (II). Tables, graphs and references'),
('2017WA10', '<DOI     >10.1088/1674-1137/41/3/030003'),

('2017AU03', '<KEYNO   >2017AU03'),
('2017AU03', '<CODEN   >JOUR CPCHC 41 030001'),
('2017AU03', '<REFRENCE>Chin.Phys.C 41, 030001 (2017)'),
('2017AU03', '<AUTHORS >G.Audi, F.G.Kondev, M.Wang, W.J.Huang, S.Naimi'),
('2017AU03', '<TITLE   >The NUBASE2016 evaluation of nuclear properties'),
('2017AU03', '<DOI     >10.1088/1674-1137/41/3/030001'),

('2012WA38', '<KEYNO   >2012WA38'),
('2012WA38', '<CODEN   >JOUR CPCHC 36 1603'),
('2012WA38', '<REFRENCE>Chin.Phys.C 36, 1603 (2012)'),
('2012WA38', '<AUTHORS >M.Wang, G.Audi, A.H.Wapstra, F.G.Kondev, M.MacCormick, X.Xu, B.Pfeiffer'),
('2012WA38', '<TITLE   >The Ame2012 atomic mass evaluation (II). Tables, graphs and references'),
('2012WA38', '<DOI     >10.1088/1674-1137/36/12/003'),

('2012AU07', '<KEYNO   >2012AU07'),
('2012AU07', '<CODEN   >JOUR CPCHC 36 1157'),
('2012AU07', '<REFRENCE>Chin.Phys.C 36, 1157 (2012)'),
('2012AU07', '<AUTHORS >G.Audi, F.G.Kondev, M.Wang, B.Pfeiffer, X.Sun, J.Blachot, M.MacCormick'),
('2012AU07', '<TITLE   >The NUBASE2012 evaluation of nuclear properties'),
('2012AU07', '<DOI     >10.1088/1674-1137/36/12/001');
