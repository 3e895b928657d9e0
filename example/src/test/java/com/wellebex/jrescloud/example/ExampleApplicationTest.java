/*
 * Boots the whole example application on a random port and checks over HTTP, through the actuator
 * health endpoint, that it starts and reports status UP.
 */
package com.wellebex.jrescloud.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndReportsHealthUp() {
        assertThat(rest.getForObject("/actuator/health", String.class)).contains("\"status\":\"UP\"");
    }
}
