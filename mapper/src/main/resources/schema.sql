-- taltevik billing: MariaDB / MySQL schema

-- 订单：每次操作新增一行（previous_id 指向被替代的行，被替代的行 is_valid 置 0）
-- status: 0 未支付, 1 按配置/按用量计费中, 2 包年包月计费中（或已结束）, 3 已续费, 4 已变配, 6 一次性计费价格变更
-- op_type: 1 新购, 2 改价, 3 资源创建中, 4 已支付, 5 取消, 6 续费, 7 升降配, 8 删除, 9 资源创建失败, 10 逻辑删除
-- split_type: 0 普通订单, 1 大订单, 2 子订单（Constant.ORDER_SPLIT_TYPE_*）
CREATE TABLE IF NOT EXISTS orders (
    id BIGINT NOT NULL AUTO_INCREMENT,
    order_mid VARCHAR(64) DEFAULT NULL,
    request_id VARCHAR(64) DEFAULT NULL,
    task_id VARCHAR(64) DEFAULT NULL,
    guid VARCHAR(64) DEFAULT NULL,
    pin VARCHAR(64) DEFAULT NULL,
    app_code VARCHAR(64) DEFAULT NULL,
    service_code VARCHAR(255) DEFAULT NULL,
    resource_id VARCHAR(128) DEFAULT NULL,
    region VARCHAR(32) DEFAULT NULL,
    network_operator INT DEFAULT 0,
    order_type INT DEFAULT NULL,
    split_type INT NOT NULL DEFAULT 0,
    op_type INT DEFAULT NULL,
    status INT DEFAULT NULL,
    is_valid INT NOT NULL DEFAULT 1,
    is_deleted INT NOT NULL DEFAULT 0,
    logically_deleted INT NOT NULL DEFAULT 0,
    delete_process_status INT DEFAULT 0,
    billing_formula TEXT,
    formula TEXT,
    snapshot TEXT,
    price_snapshot TEXT,
    total_fee DECIMAL(20,6) DEFAULT NULL,
    actual_fee DECIMAL(20,6) DEFAULT NULL,
    actual_paid_fee DECIMAL(20,6) DEFAULT NULL,
    is_actual_fee_modified INT NOT NULL DEFAULT 0,
    discount_id BIGINT DEFAULT NULL,
    discount_value DECIMAL(20,6) DEFAULT NULL,
    coupons VARCHAR(1024) DEFAULT NULL,
    operator_type INT DEFAULT NULL,
    operator_name VARCHAR(64) DEFAULT NULL,
    op_comment VARCHAR(512) DEFAULT NULL,
    previous_id BIGINT NOT NULL DEFAULT 0,
    start_time DATETIME DEFAULT NULL,
    end_time DATETIME DEFAULT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_orders_resource (resource_id, app_code, service_code),
    KEY idx_orders_order_mid (order_mid),
    KEY idx_orders_request_id (request_id),
    KEY idx_orders_guid (guid),
    KEY idx_orders_pin (pin),
    KEY idx_orders_previous_id (previous_id),
    KEY idx_orders_end_time (end_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 订单归档：订单行的副本，order_id 为原订单 id
CREATE TABLE IF NOT EXISTS order_archive LIKE orders;
ALTER TABLE order_archive ADD COLUMN IF NOT EXISTS order_id BIGINT NOT NULL DEFAULT 0 AFTER id,
    ADD KEY IF NOT EXISTS idx_order_archive_order_id (order_id);

-- 账单
CREATE TABLE IF NOT EXISTS bill (
    id BIGINT NOT NULL AUTO_INCREMENT,
    order_id BIGINT DEFAULT NULL,
    order_mid VARCHAR(64) DEFAULT NULL,
    op_type INT DEFAULT NULL,
    pin VARCHAR(128) DEFAULT NULL,
    resource_id VARCHAR(128) DEFAULT NULL,
    app_code VARCHAR(64) DEFAULT NULL,
    service_code VARCHAR(64) DEFAULT NULL,
    bill_fee DECIMAL(20,6) DEFAULT NULL,
    bill_fee2 DECIMAL(20,6) DEFAULT NULL,
    actual_fee DECIMAL(20,6) DEFAULT NULL,
    pay_fee DECIMAL(20,6) DEFAULT NULL,
    coupon_fee DECIMAL(20,6) DEFAULT NULL,
    dis_fee DECIMAL(20,6) DEFAULT NULL,
    discount_id BIGINT DEFAULT NULL,
    discount_value DECIMAL(20,6) DEFAULT NULL,
    status INT DEFAULT NULL,
    ebs INT NOT NULL DEFAULT 0,
    formula TEXT,
    logically_deleted INT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    settlement_time DATETIME DEFAULT NULL,
    bill_start DATETIME DEFAULT NULL,
    bill_end DATETIME DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_bill_order_id (order_id),
    KEY idx_bill_order_mid (order_mid),
    KEY idx_bill_pin_settlement_time (pin, settlement_time),
    KEY idx_bill_resource (resource_id, app_code, service_code),
    KEY idx_bill_update_time (update_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- EBS分摊账单
CREATE TABLE IF NOT EXISTS ebs_bill (
    id BIGINT NOT NULL AUTO_INCREMENT,
    parent_id BIGINT DEFAULT NULL,
    order_id BIGINT DEFAULT NULL,
    order_type INT DEFAULT NULL,
    separate_amount DECIMAL(20,6) DEFAULT NULL,
    total_amount DECIMAL(20,6) DEFAULT NULL,
    charge_date DATETIME DEFAULT NULL,
    org VARCHAR(32) DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A/E 状态：每次状态变化新增一行，资源的当前状态为 id 最大的一行
CREATE TABLE IF NOT EXISTS ae_state (
    id BIGINT NOT NULL AUTO_INCREMENT,
    app_code VARCHAR(32) DEFAULT NULL,
    service_code VARCHAR(32) DEFAULT NULL,
    resource_id VARCHAR(128) DEFAULT NULL,
    region VARCHAR(32) DEFAULT NULL,
    pin VARCHAR(64) DEFAULT NULL,
    order_id BIGINT NOT NULL DEFAULT 0,
    state INT NOT NULL DEFAULT 0,
    state_time DATETIME DEFAULT NULL,
    op INT NOT NULL DEFAULT 0,
    bill_id BIGINT NOT NULL DEFAULT 0,
    prev_id BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_ae_state_resource (resource_id, service_code, app_code, region),
    KEY idx_ae_state_pin (pin)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS arrear_notice (
    id BIGINT NOT NULL AUTO_INCREMENT,
    pin VARCHAR(64) DEFAULT NULL,
    app_code VARCHAR(32) DEFAULT NULL,
    service_code VARCHAR(32) DEFAULT NULL,
    resource_id VARCHAR(128) DEFAULT NULL,
    region VARCHAR(32) DEFAULT NULL,
    state INT DEFAULT NULL,
    state_time DATETIME DEFAULT NULL,
    bill_element TEXT,
    arrear_time DATETIME DEFAULT NULL,
    expire_time DATETIME DEFAULT NULL,
    order_id BIGINT DEFAULT NULL,
    bill_id BIGINT DEFAULT NULL,
    is_send INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_arrear_notice_resource (resource_id, service_code, app_code),
    KEY idx_arrear_notice_bill (bill_id),
    KEY idx_arrear_notice_pin (pin)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 自动续费设置：status 1 有效，0 已取消；一个资源至多一条有效记录
CREATE TABLE IF NOT EXISTS auto_renew (
    id BIGINT NOT NULL AUTO_INCREMENT,
    pin VARCHAR(64) DEFAULT NULL,
    app_code VARCHAR(32) DEFAULT NULL,
    service_code VARCHAR(32) DEFAULT NULL,
    region VARCHAR(32) DEFAULT NULL,
    resource_id VARCHAR(128) DEFAULT NULL,
    renew_period INT DEFAULT NULL,
    associate_resource INT DEFAULT NULL,
    status INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id),
    KEY idx_auto_renew_resource (resource_id, pin),
    KEY idx_auto_renew_pin (pin)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS auto_renew_process_record (
    id BIGINT NOT NULL AUTO_INCREMENT,
    auto_renew_id BIGINT DEFAULT NULL,
    pin VARCHAR(64) DEFAULT NULL,
    app_code VARCHAR(32) DEFAULT NULL,
    service_code VARCHAR(32) DEFAULT NULL,
    region VARCHAR(32) DEFAULT NULL,
    resource_id VARCHAR(128) DEFAULT NULL,
    renew_period INT DEFAULT NULL,
    order_id BIGINT DEFAULT NULL,
    status INT DEFAULT NULL,
    message VARCHAR(1024) DEFAULT NULL,
    create_time DATETIME DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_auto_renew_process_record_resource (resource_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS billing_type (
    id BIGINT NOT NULL AUTO_INCREMENT,
    category INT DEFAULT NULL,
    billing_type INT DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS config (
    id BIGINT NOT NULL AUTO_INCREMENT,
    `key` VARCHAR(64) NOT NULL,
    `value` INT DEFAULT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_config_key (`key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A/E 开关（AeConst）：欠费/过期停机 1，停机期满删除资源 1，删除需审核 0
INSERT IGNORE INTO config (`key`, `value`) VALUES ('sys_ae_halted_flag', 1), ('sys_ae_deleted_flag', 1), ('sys_ae_audit_flag', 0);

-- 资源日用量：state 1 已拉取，2 已出账
CREATE TABLE IF NOT EXISTS daily_usage_data (
    id BIGINT NOT NULL AUTO_INCREMENT,
    resource_id VARCHAR(128) DEFAULT NULL,
    app_code VARCHAR(32) DEFAULT NULL,
    service_code VARCHAR(32) DEFAULT NULL,
    order_mid VARCHAR(64) DEFAULT NULL,
    pin VARCHAR(64) DEFAULT NULL,
    region VARCHAR(32) DEFAULT NULL,
    start_time DATETIME DEFAULT NULL,
    end_time DATETIME DEFAULT NULL,
    pull_time DATETIME DEFAULT NULL,
    update_time DATETIME DEFAULT NULL,
    usage_value DECIMAL(30,6) DEFAULT NULL,
    usage_unit VARCHAR(64) DEFAULT NULL,
    state INT DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_daily_usage_data_resource (resource_id),
    KEY idx_daily_usage_data_state (state)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS daily_usage_resource (
    id BIGINT NOT NULL AUTO_INCREMENT,
    daily_usage_task_identity BIGINT DEFAULT NULL,
    resource_id VARCHAR(128) DEFAULT NULL,
    use_date DATETIME DEFAULT NULL,
    is_data_pulled INT NOT NULL DEFAULT 0,
    pull_times INT NOT NULL DEFAULT 0,
    is_logical_deleted INT NOT NULL DEFAULT 0,
    create_time DATETIME DEFAULT NULL,
    update_time DATETIME DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_daily_usage_resource_task (daily_usage_task_identity),
    KEY idx_daily_usage_resource_use_date (use_date),
    KEY idx_daily_usage_resource_resource (resource_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 日用量任务，每个用量日一条
CREATE TABLE IF NOT EXISTS daily_usage_task (
    id BIGINT NOT NULL AUTO_INCREMENT,
    use_date DATETIME DEFAULT NULL,
    total_count INT NOT NULL DEFAULT 0,
    is_resource_id_record INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_daily_usage_task_use_date (use_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS jmq_fail_message (
    id BIGINT NOT NULL AUTO_INCREMENT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 单价：status 1 有效
CREATE TABLE IF NOT EXISTS price (
    id BIGINT NOT NULL AUTO_INCREMENT,
    app_code VARCHAR(32) DEFAULT NULL,
    service_code VARCHAR(32) DEFAULT NULL,
    order_type INT DEFAULT NULL,
    region VARCHAR(32) DEFAULT NULL,
    network_operator INT DEFAULT NULL,
    alias VARCHAR(64) DEFAULT NULL,
    price DECIMAL(20,6) DEFAULT NULL,
    status INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id),
    KEY idx_price_service (service_code, app_code, order_type, region, network_operator, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 规格映射：status 0 有效
CREATE TABLE IF NOT EXISTS flavor_mapping (
    id BIGINT NOT NULL AUTO_INCREMENT,
    app_code VARCHAR(32) DEFAULT NULL,
    service_code VARCHAR(32) DEFAULT NULL,
    flavor_code VARCHAR(64) DEFAULT NULL,
    mapping TEXT,
    status INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_flavor_mapping_service (service_code, app_code, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
