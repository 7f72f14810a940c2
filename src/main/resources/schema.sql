-- The program's tables (MariaDB), created at start where missing. A table with a tenantsid
-- column belongs to a tenant; foreign keys are the master-detail relations the data layer reads.

CREATE TABLE IF NOT EXISTS dw_menu (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    parent_id VARCHAR(64) NOT NULL DEFAULT '',
    type VARCHAR(32),
    code VARCHAR(128),
    icon_class VARCHAR(128),
    sequence DOUBLE NOT NULL DEFAULT 0,
    default_expand VARCHAR(8),
    url VARCHAR(512),
    open_mode VARCHAR(32),
    version INT NOT NULL DEFAULT 1,
    INDEX (parent_id)
);

CREATE TABLE IF NOT EXISTS dw_menu_language (
    menu_id VARCHAR(64) NOT NULL,
    language VARCHAR(16) NOT NULL,
    name VARCHAR(255),
    PRIMARY KEY (menu_id, language),
    FOREIGN KEY (menu_id) REFERENCES dw_menu (id)
);

CREATE TABLE IF NOT EXISTS dw_menu_parameter (
    menu_id VARCHAR(64) NOT NULL,
    name VARCHAR(128) NOT NULL,
    value VARCHAR(512),
    PRIMARY KEY (menu_id, name),
    FOREIGN KEY (menu_id) REFERENCES dw_menu (id)
);

CREATE TABLE IF NOT EXISTS dw_myhome (
    tenantsid BIGINT NOT NULL,
    userid VARCHAR(64) NOT NULL,
    level VARCHAR(16) NOT NULL,
    type VARCHAR(64),
    path VARCHAR(512),
    create_by VARCHAR(64),
    create_date DATETIME,
    modified_by VARCHAR(64),
    modified_date DATETIME,
    PRIMARY KEY (tenantsid, userid, level)
);

CREATE TABLE IF NOT EXISTS dw_myhome_parameter (
    tenantsid BIGINT NOT NULL,
    userid VARCHAR(64) NOT NULL,
    level VARCHAR(16) NOT NULL,
    name VARCHAR(128) NOT NULL,
    value VARCHAR(1024),
    PRIMARY KEY (tenantsid, userid, level, name),
    FOREIGN KEY (tenantsid, userid, level) REFERENCES dw_myhome (tenantsid, userid, level)
);

CREATE TABLE IF NOT EXISTS dw_screen (
    screen_id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenantsid BIGINT NOT NULL,
    screen_name VARCHAR(128),
    layout TEXT,
    modify_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    create_by VARCHAR(64),
    create_date DATETIME,
    modified_by VARCHAR(64),
    modified_date DATETIME
);

CREATE TABLE IF NOT EXISTS dw_screen_unit (
    unit_id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
    screen_id BIGINT UNSIGNED NOT NULL,
    tenantsid BIGINT NOT NULL,
    unit_name VARCHAR(128),
    chain_id BIGINT UNSIGNED,
    unit_config TEXT,
    FOREIGN KEY (screen_id) REFERENCES dw_screen (screen_id)
);

CREATE TABLE IF NOT EXISTS dw_screen_extra (
    tenantsid BIGINT NOT NULL,
    screen_id BIGINT UNSIGNED NOT NULL,
    screen_default CHAR(1) NOT NULL DEFAULT 'Y',
    PRIMARY KEY (tenantsid, screen_id),
    FOREIGN KEY (screen_id) REFERENCES dw_screen (screen_id)
);

CREATE TABLE IF NOT EXISTS dw_screen_preset (
    preset_id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenantsid BIGINT NOT NULL,
    preset_name VARCHAR(128),
    preset_config TEXT
);

CREATE TABLE IF NOT EXISTS dw_query_info (
    query_id VARCHAR(64) NOT NULL PRIMARY KEY,
    query_type VARCHAR(32),
    sql_statement TEXT,
    publish CHAR(1),
    owner VARCHAR(64),
    version INT NOT NULL DEFAULT 1,
    create_by VARCHAR(64),
    create_date DATETIME,
    modified_by VARCHAR(64),
    modified_date DATETIME
);

CREATE TABLE IF NOT EXISTS dw_app_prod (
    app_code VARCHAR(64) NOT NULL PRIMARY KEY,
    description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS dw_app_release (
    app_code VARCHAR(64) NOT NULL,
    version VARCHAR(64) NOT NULL,
    file_seq INT NOT NULL,
    file_id VARCHAR(128),
    published CHAR(1) NOT NULL DEFAULT 'N',
    PRIMARY KEY (app_code, version, file_seq)
);

CREATE TABLE IF NOT EXISTS dw_app_update (
    app_code VARCHAR(64) NOT NULL,
    version VARCHAR(64) NOT NULL,
    file_id VARCHAR(128),
    PRIMARY KEY (app_code, version)
);

CREATE TABLE IF NOT EXISTS dw_custom_column (
    tenantsid BIGINT NOT NULL,
    table_id VARCHAR(128) NOT NULL,
    userid VARCHAR(64) NOT NULL,
    config TEXT,
    PRIMARY KEY (tenantsid, table_id, userid)
);

CREATE TABLE IF NOT EXISTS dw_customize_field (
    config_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenantsid BIGINT NOT NULL,
    table_name VARCHAR(64) NOT NULL,
    field_id VARCHAR(64) NOT NULL,
    field_name VARCHAR(128),
    field_type VARCHAR(32),
    field_config TEXT,
    create_by VARCHAR(64),
    create_date DATETIME,
    modified_by VARCHAR(64),
    modified_date DATETIME,
    INDEX (table_name)
);

CREATE TABLE IF NOT EXISTS dw_theme (
    tenantsid BIGINT NOT NULL,
    prop VARCHAR(128) NOT NULL,
    value VARCHAR(1024),
    userid VARCHAR(64),
    PRIMARY KEY (tenantsid, prop)
);

CREATE TABLE IF NOT EXISTS dw_theme_filelog (
    fileid VARCHAR(128) NOT NULL,
    create_time DATETIME,
    messege VARCHAR(512),
    INDEX (fileid)
);

CREATE TABLE IF NOT EXISTS dw_log_operation (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(64),
    user_name VARCHAR(128),
    tenant_id VARCHAR(64),
    tenantsid BIGINT,
    module_name VARCHAR(64),
    service_name VARCHAR(128),
    method_name VARCHAR(128),
    operate_time DATETIME
);

CREATE TABLE IF NOT EXISTS dw_log_operation_sql (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    operation_id BIGINT NOT NULL,
    seq INT,
    sql_text TEXT,
    sql_params TEXT,
    FOREIGN KEY (operation_id) REFERENCES dw_log_operation (id)
);

CREATE TABLE IF NOT EXISTS dw_log_operation_error (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(64),
    user_name VARCHAR(128),
    tenant_id VARCHAR(64),
    tenantsid BIGINT,
    module_name VARCHAR(64),
    service_name VARCHAR(128),
    method_name VARCHAR(128),
    operate_time DATETIME,
    message TEXT
);

CREATE TABLE IF NOT EXISTS site_status (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    site_id VARCHAR(64),
    timestamp DATETIME,
    status VARCHAR(32),
    message VARCHAR(512)
);

-- Schedules: the schedules by tenant, their run records and the schedule nodes' heartbeats.
CREATE TABLE IF NOT EXISTS dw_schedule (
    schedule_id VARCHAR(64) NOT NULL,
    tenantsid BIGINT NOT NULL DEFAULT 0,
    tenant_id VARCHAR(64) NULL,
    schedule_name VARCHAR(200) NULL,
    program_code VARCHAR(100) NULL,
    module_name VARCHAR(50) NOT NULL DEFAULT 'DWSys',
    job_name VARCHAR(100) NOT NULL,
    cron_expression VARCHAR(120) NOT NULL,
    parameter TEXT NULL,
    enable_status CHAR(1) NOT NULL DEFAULT 'Y',
    is_off_by_schedule CHAR(1) NOT NULL DEFAULT 'N',
    worker_id VARCHAR(100) NULL,
    PRIMARY KEY (schedule_id, tenantsid)
);

CREATE TABLE IF NOT EXISTS dw_schedule_record (
    record_id BIGINT NOT NULL AUTO_INCREMENT,
    schedule_id VARCHAR(64) NULL,
    module_name VARCHAR(50) NULL,
    job_name VARCHAR(100) NULL,
    trigger_type VARCHAR(10) NULL,
    worker_id VARCHAR(100) NULL,
    start_time DATETIME(3) NULL,
    end_time DATETIME(3) NULL,
    execute_status VARCHAR(20) NULL,
    message VARCHAR(2000) NULL,
    message_detail TEXT NULL,
    tenantsid BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (record_id),
    KEY idx_dw_schedule_record_schedule (tenantsid, schedule_id)
);

CREATE TABLE IF NOT EXISTS dw_schedule_worker (
    worker_id VARCHAR(100) NOT NULL,
    role VARCHAR(20) NOT NULL,
    last_heartbeat DATETIME NOT NULL,
    PRIMARY KEY (worker_id)
);
