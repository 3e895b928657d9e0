/*
 * Boots a Spring context with three sources from hs.datasource properties: default on MariaDB, and
 * order and hist on PostgreSQL. It then checks the routing DataSource bean and the IDbService
 * calls against each source. The @BeforeAll step creates the MariaDB user that the default source
 * logs in with. One test also writes: it creates, fills, reads and drops a probe table on the
 * default source.
 */
package com.wellebex.jrescloud.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.wellebex.jrescloud.db.api.IDbService;
import com.wellebex.jrescloud.db.core.dynamic.AbstractDynamicDataSourceRegister;
import com.wellebex.jrescloud.db.core.dynamic.DynamicDataSource;
import com.wellebex.jrescloud.db.exception.BaseDBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * hs.datasource.default on MariaDB and hs.datasource.order on PostgreSQL give the routing
 * "dataSource" and an IDbService over both.
 */
@SpringBootTest(classes = DynamicDataSourceTest.DbApp.class, properties = {
        "hs.datasource.default.url=jdbc:mariadb://127.0.0.1:3306/test",
        "hs.datasource.default.username=" + DynamicDataSourceTest.DB_USER,
        "hs.datasource.default.password=" + DynamicDataSourceTest.DB_USER,
        "hs.datasource.default.driverClassName=org.mariadb.jdbc.Driver",
        "hs.datasource.order.url=jdbc:postgresql://127.0.0.1:5432/postgres",
        "hs.datasource.order.username=postgres",
        "hs.datasource.order.password=postgres",
        "hs.datasource.order.driver-class-name=org.postgresql.Driver",
        "hs.datasource.order.druid.validationQuery=select 1",
        "hs.datasource.order.bizkeys=svc.order, svc.refund",
        "hs.datasource.hist.url=jdbc:postgresql://127.0.0.1:5432/postgres",
        "hs.datasource.hist.username=postgres",
        "hs.datasource.hist.password=postgres",
        "hs.datasource.hist.druid.validationQuery=select 1"})
class DynamicDataSourceTest {

    /** The register requires a password; MariaDB's root here has none, so a user is made. */
    static final String DB_USER = "jrescloud";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class DbApp {
    }

    @Autowired
    DataSource dataSource;

    @Autowired
    IDbService dbService;

    @BeforeAll
    static void createUser() throws Exception {
        // Root with an empty password is used only here; IF NOT EXISTS lets reruns against the
        // same server pass.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
             Statement st = c.createStatement()) {
            st.execute("CREATE USER IF NOT EXISTS 'jrescloud'@'127.0.0.1' IDENTIFIED BY 'jrescloud'");
            // The grant on test.* lets the default source create and drop the probe table below.
            st.execute("GRANT ALL ON test.* TO 'jrescloud'@'127.0.0.1'");
        }
    }

    @Test
    void queriesAndUpdatesEachSourceByNameAndBusinessKey() {
        assertThat(dataSource).isInstanceOf(DynamicDataSource.class);
        // database() is MariaDB's function, so the answer test shows the default call reached the
        // source named by the default URL.
        assertThat(dbService.queryForMap("select database() as db")).containsEntry("db", "test");
        assertThat(dbService.queryForMapForInstance("order", "select current_database() as db"))
                .containsEntry("db", "postgres");
        // getDsId turns the business key svc.refund, listed in order's bizkeys, into a source
        // name; the PostgreSQL answer shows the call was routed to a PostgreSQL source.
        assertThat(dbService.queryForMapsForInstance(AbstractDynamicDataSourceRegister.getDsId("svc.refund"),
                "select current_database() as db")).extracting(m -> m.get("db")).containsExactly("postgres");

        dbService.update("create table if not exists jres_db_probe (id int primary key, v varchar(32))");
        // Clears a row left by an earlier run that failed before the drop, so the insert's count
        // of 1 holds.
        dbService.update("delete from jres_db_probe where id = ?", 1);
        // update returns the affected row count, which is 1 for a single-row insert.
        assertThat(dbService.update("insert into jres_db_probe (id, v) values (?, ?)", 1, "one")).isEqualTo(1);
        assertThat(dbService.queryForMaps("select v from jres_db_probe where id = ?", 1))
                .extracting(m -> m.get("v")).containsExactly("one");
        dbService.update("drop table jres_db_probe");
    }

    @Test
    void aSourceWithoutDriverClassTakesTheDriverFromItsUrl() {
        // hist sets no driver class name, yet the query succeeds, so the driver is picked from the
        // jdbc:postgresql URL.
        assertThat(dbService.queryForMapForInstance("hist", "select current_database() as db"))
                .containsEntry("db", "postgres");
    }

    @Test
    void unknownSourcesAndFailedQueriesRaiseDbErrors() {
        // nope is not configured; the failure surfaces as a BaseDBException with code 2001 rather
        // than as a Spring or JDBC exception, and bad SQL on a known source gives 2003.
        assertThatThrownBy(() -> dbService.queryForMapsForInstance("nope", "select 1"))
                .isInstanceOfSatisfying(BaseDBException.class, e -> assertThat(e.getErrorCode()).isEqualTo("2001"));
        assertThatThrownBy(() -> dbService.queryForMapForInstance("order", "select * from no_such_table"))
                .isInstanceOfSatisfying(BaseDBException.class, e -> assertThat(e.getErrorCode()).isEqualTo("2003"));
    }
}
