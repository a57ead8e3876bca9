/*
 * Prepares the outside services the billing tests need, and gives subclasses JDBC access, the
 * in-memory user center, and helpers for ids and prices. The static block runs when the class is
 * initialized. It starts ZooKeeper, publishes its address and the database name as system
 * properties, then drops, recreates and fills the database from the schema file. Any failure there
 * aborts class initialization with an IllegalStateException.
 */
package com.taltevik.billing.service;

import com.taltevik.uc.stub.InMemoryUserCenter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

/**
 * 测试基类：本进程内的 ZooKeeper（TestingServer）、由 schema.sql 新建的 MariaDB 测试库、
 * 以及 spring-config.xml 装配的全部服务
 */
@ExtendWith(SpringExtension.class)
@ContextConfiguration(locations = "classpath:spring-config.xml")
public abstract class BillingTestBase {

    /**
     * Taken from the test.database system property, with taltevik_billing_test as the fallback,
     * and republished as jdbc.database.
     */
    static final String DATABASE = System.getProperty("test.database", "taltevik_billing_test");

    private static TestingServer zookeeper;

    static {
        try {
            zookeeper = new TestingServer(true);
            System.setProperty("zookeeper.servers", zookeeper.getConnectString());
            System.setProperty("jdbc.database", DATABASE);
            // The path is relative to the working directory, so the tests must run from a
            // directory that has the mapper module beside it.
            String schema = new String(Files.readAllBytes(Paths.get("../mapper/src/main/resources/schema.sql")),
                    StandardCharsets.UTF_8);
            // Connects without naming a database, because the database is dropped and created in
            // this session. USE then makes the schema statements land in it.
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
                 Statement st = c.createStatement()) {
                st.execute("DROP DATABASE IF EXISTS " + DATABASE);
                st.execute("CREATE DATABASE " + DATABASE);
                st.execute("USE " + DATABASE);
                // Splits the script at a semicolon followed by whitespace up to a newline, so each
                // statement must end its line with ';'. Blank pieces, such as the one after the
                // last statement, are skipped.
                for (String sql : schema.split(";\\s*\\n")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("test environment", e);
        }
    }

    /**
     * Built from the context's DataSource by the autowired setter, so it stays null until Spring
     * has injected the instance.
     */
    protected JdbcTemplate jdbc;

    @Autowired
    protected InMemoryUserCenter userCenter;

    @Autowired
    void setDataSource(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    protected static TestingServer zookeeper() {
        return zookeeper;
    }

    /** a fresh id, so that each test works on its own rows */
    protected static String uid(String prefix) {
        // Appends the first 12 hex digits of a random UUID; for example, uid("pin") gives "pin"
        // followed by 12 characters.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Inserts one price row with status 1 for app taltevik.
     */
    protected void price(String serviceCode, int orderType, String region, int networkOperator, String alias, String unitPrice) {
        jdbc.update("INSERT INTO price (app_code, service_code, order_type, region, network_operator, alias, price, status)"
                + " VALUES ('taltevik', ?, ?, ?, ?, ?, ?, 1)", serviceCode, orderType, region, networkOperator, alias, unitPrice);
    }
}
