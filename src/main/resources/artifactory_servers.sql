CREATE TABLE IF NOT EXISTS artifactory_servers (
    server_id                VARCHAR(128) NOT NULL PRIMARY KEY,
    server_role              VARCHAR(16)  NOT NULL,
    server_state             VARCHAR(16)  NOT NULL,
    artifactory_version      VARCHAR(64),
    artifactory_running_mode VARCHAR(16)  NOT NULL,
    license_key_hash         VARCHAR(64),
    last_heartbeat           BIGINT       NOT NULL
);
