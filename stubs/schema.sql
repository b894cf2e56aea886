-- Stand-in host's database (see README): the tables the host side provides, with only the columns
-- the plug-in and the stand-ins use. The plug-in creates its own four tables itself.
CREATE TABLE IF NOT EXISTS ofConversation (conversationID BIGINT NOT NULL, room VARCHAR(1024), isExternal TINYINT NOT NULL, startDate BIGINT NOT NULL, lastActivity BIGINT NOT NULL, messageCount INT NOT NULL, PRIMARY KEY (conversationID)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS ofConParticipant (conversationID BIGINT NOT NULL, joinedDate BIGINT NOT NULL, leftDate BIGINT, bareJID VARCHAR(255) NOT NULL, jidResource VARCHAR(255) NOT NULL) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS ofMessageArchive (conversationID BIGINT NOT NULL, fromJID VARCHAR(255) NOT NULL, fromJIDResource VARCHAR(255), toJID VARCHAR(255) NOT NULL, toJIDResource VARCHAR(255), sentDate BIGINT NOT NULL, body TEXT) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS ofUser (username VARCHAR(64) NOT NULL, PRIMARY KEY (username)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS ofGroup (groupName VARCHAR(50) NOT NULL, PRIMARY KEY (groupName)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS ofGroupUser (groupName VARCHAR(50) NOT NULL, username VARCHAR(64) NOT NULL, PRIMARY KEY (groupName, username)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS ofProperty (name VARCHAR(100) NOT NULL, propValue TEXT, encrypted INT NOT NULL DEFAULT 0, PRIMARY KEY (name)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS ofID (idType INT NOT NULL, id BIGINT NOT NULL, PRIMARY KEY (idType)) ENGINE=InnoDB;

-- The jastserv side's settings, read by net.Const to find jastserv.
CREATE TABLE IF NOT EXISTS jalriria.configuration (module VARCHAR(64) NOT NULL, setting VARCHAR(64) NOT NULL, value VARCHAR(255), PRIMARY KEY (module, setting)) ENGINE=InnoDB;
INSERT IGNORE INTO jalriria.configuration (module, setting, value) VALUES
	('jalriria_connection', 'host', '127.0.0.1'),
	('jalriria_connection', 'port', '6038'),
	('jalriria_connection', 'ssl_port', '6037'),
	('jalriria_connection', 'timeout', '30'),
	('jalriria_connection', 'use_ssl', 'false');
