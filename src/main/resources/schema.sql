CREATE TABLE IF NOT EXISTS query_log (
    query_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    app_name VARCHAR(255) NOT NULL,
    query TEXT NOT NULL,
    status BOOLEAN NOT NULL,
    executed_on DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6)
);
CREATE TABLE IF NOT EXISTS error_log (
    error_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    request_method VARCHAR(16),
    message TEXT,
    trace TEXT,
    resource VARCHAR(1024),
    created_on DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6)
);
CREATE TABLE IF NOT EXISTS request_log (
    log_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARBINARY(16),
    app_name VARCHAR(255) NOT NULL,
    resource VARCHAR(1024),
    version VARCHAR(64),
    device_type VARCHAR(64),
    status INT,
    size INT,
    logged_on DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6)
);
CREATE TABLE IF NOT EXISTS mtg_config (
    config_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    auth_scheme VARCHAR(32) NOT NULL,
    auth_query TEXT NOT NULL
);
