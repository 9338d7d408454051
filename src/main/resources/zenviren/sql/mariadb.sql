-- Tables that the library reads and writes but does not create, for MariaDB / MySQL.

-- TSEmail.getDomainSettings: the mail server settings of one email domain.
CREATE TABLE IF NOT EXISTS email_smtp_setting (
    email_domain VARCHAR(255) NOT NULL,
    host VARCHAR(255) NOT NULL,
    port INT,
    protocol VARCHAR(10),
    sent_mail_folder VARCHAR(255),
    save_required CHAR(1),
    PRIMARY KEY (email_domain)
);

-- TSObject.logToDB: one row per log entry.
CREATE TABLE IF NOT EXISTS log_stage (
    guid VARCHAR(32) NOT NULL,
    log_time DATETIME,
    name VARCHAR(128),
    hostname VARCHAR(255),
    logging_ip VARCHAR(2048),
    logging_mac VARCHAR(2048),
    log_value TEXT,
    logged_by VARCHAR(128),
    logging_device VARCHAR(128),
    PRIMARY KEY (guid)
);
