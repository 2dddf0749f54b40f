-- The cloud server's tables (database iotcloud): the columns that dalnovel.database.DB_* read and write.

CREATE TABLE IF NOT EXISTS iot_device (
	id INT AUTO_INCREMENT PRIMARY KEY,
	mac VARCHAR(32),
	userKey VARCHAR(64),
	moduleType VARCHAR(64),
	customModuleType VARCHAR(64),
	version VARCHAR(64),
	hostName VARCHAR(64),
	description VARCHAR(255),
	wanIp VARCHAR(64),
	wanPort INT,
	localIp VARCHAR(64),
	localPort INT,
	longitude DECIMAL(10,6),
	latitude DECIMAL(10,6),
	geoLongitude DECIMAL(10,6),
	geoLatitude DECIMAL(10,6),
	online INT,
	deleted INT,
	protocol INT,
	time DATETIME,
	upTime VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS iot_device_online (
	deviceId INT,
	online INT,
	time DATETIME
);

CREATE TABLE IF NOT EXISTS iot_firmware (
	id INT AUTO_INCREMENT PRIMARY KEY,
	moduleType VARCHAR(64),
	type INT,
	version VARCHAR(64),
	url VARCHAR(255),
	enabled INT
);

CREATE TABLE IF NOT EXISTS iot_user (
	id INT AUTO_INCREMENT PRIMARY KEY,
	userKey VARCHAR(64),
	enabled INT
);

CREATE TABLE IF NOT EXISTS iot_user_service (
	serviceKey VARCHAR(64),
	userId INT
);

CREATE TABLE IF NOT EXISTS iot_service (
	serviceKey VARCHAR(64),
	serialId VARCHAR(64),
	serviceName VARCHAR(64),
	wanIp VARCHAR(64),
	wanPort INT,
	localIp VARCHAR(64),
	localPort INT,
	longitude DECIMAL(10,6),
	latitude DECIMAL(10,6),
	online INT,
	time DATE
);

CREATE TABLE IF NOT EXISTS iot_geo_location (
	discriminator INT,
	ip VARCHAR(64),
	queryLongitude DECIMAL(10,6),
	queryLatitude DECIMAL(10,6),
	longitude DECIMAL(10,6),
	latitude DECIMAL(10,6),
	language VARCHAR(16),
	country VARCHAR(64),
	province VARCHAR(64),
	city VARCHAR(64),
	district VARCHAR(64),
	town VARCHAR(64),
	street VARCHAR(128),
	address VARCHAR(255),
	time DATETIME
);
