package com.wellebex.jrescloud.rpc.def.auth;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The default lifetime of server tokens: 30 days (it had overflowed into a negative
 * number, so server tokens never expired).
 */
class AuthCacheTest {

    @Test
    void serverTokensExpireAfterThirtyDaysAndAreRenewedAfterFifteen() {
        long now = System.currentTimeMillis();
        assertThat(AuthCache.isServerTokenExpired(now - TimeUnit.DAYS.toMillis(29))).isFalse();
        assertThat(AuthCache.isServerTokenExpired(now - TimeUnit.DAYS.toMillis(31))).isTrue();
        assertThat(AuthCache.isServerTokenToExpire(now - TimeUnit.DAYS.toMillis(14), 0)).isFalse();
        assertThat(AuthCache.isServerTokenToExpire(now - TimeUnit.DAYS.toMillis(16), 0)).isTrue();
    }
}
