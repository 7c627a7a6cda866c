/*
 * Tests the static token cache in TokenUtils through a fake API whose login counts calls and
 * issues tokens named configId-N with a chosen lifetime. The cases cover reuse while a token is
 * valid, login again after expiry, a background refresh shortly before the lifetime ends, repeated
 * calls not multiplying refresh checks, missing credentials, and seeding, replacing and clearing
 * cached and refresh tokens. The fake records each login time, which lets the tests measure when a
 * refresh happened.
 */
package com.alrito.httpcommon;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test has its own configId, because TokenUtils keeps a static cache.
 */
class TokenUtilsTest {

    /**
     * A component named getToken gives the record an accessor getToken(). The tests treat
     * expiredIn as milliseconds counted from date.
     */
    record Token(String getToken, Long expiredIn, Date date) implements IAPIToken {
    }

    static class Api implements IClientAPI {
        final String configId;
        final Long lifetime;
        /**
         * A thread-safe list, because a background refresh may log in while the test thread reads
         * the list.
         */
        final List<Long> logins = new CopyOnWriteArrayList<>();
        /**
         * Counts configId lookups, used as a measure of how often refresh checks run.
         */
        final AtomicInteger configIdCalls = new AtomicInteger();
        String userName = "user";
        String password = "secret";
        Token token;

        Api(String configId, Long lifetime) {
            this.configId = configId;
            this.lifetime = lifetime;
        }

        public String configId() { configIdCalls.incrementAndGet(); return configId; }
        public String getUserName() { return userName; }
        public String getPassword() { return password; }
        public IAPIToken accessToken() { return token; }
        public void close() { }

        public void loginAndUpdateAccessToken() {
            logins.add(System.currentTimeMillis());
            // N is the number of logins so far, so the second login for "cache" yields "cache-2".
            token = new Token(configId + "-" + logins.size(), lifetime, new Date());
        }
    }

    @Test
    void reusesTokenWhileValidAndLogsInAgainOnceExpired() {
        Api api = new Api("cache", 60_000L);
        assertEquals("cache-1", TokenUtils.token(api));
        assertEquals("cache-1", TokenUtils.token(api));
        assertEquals(1, api.logins.size());

        // Issued 120 s ago with a 60 s lifetime, this token has expired, so the next token call is
        // expected to log in again rather than return "stale".
        api.token = new Token("stale", 60_000L, new Date(System.currentTimeMillis() - 120_000));
        TokenUtils.updateToken(api);
        assertEquals("cache-2", TokenUtils.token(api));
        assertEquals(2, api.logins.size());
    }

    @Test
    void backgroundRefreshLogsInNearTheEndOfTheLifetime() throws InterruptedException {
        Api api = new Api("refresh", 1_000L);
        TokenUtils.token(api);
        // Polls for at most 300 × 10 ms = 3 s.
        for (int i = 0; i < 300 && api.logins.size() < 2; i++)
            Thread.sleep(10);
        assertTrue(api.logins.size() >= 2, "no background login");
        long after = api.logins.get(1) - api.logins.get(0);
        // With a 1 000 ms lifetime, the second login must come between 850 and 1 500 ms after the
        // first: near the end of the lifetime, not well after it.
        assertTrue(after >= 850 && after < 1_500, "background login came after " + after + " ms");
    }

    @Test
    void repeatedCallsKeepOneRefreshCheckAndTokensWithoutExpiryAreReturned() throws InterruptedException {
        Api api = new Api("one-check", 300L);
        for (int i = 0; i < 50; i++)
            TokenUtils.token(api);
        // After 50 calls, the counter is reset. Fewer than 60 lookups in one second with a 300 ms
        // lifetime show that the calls did not each start their own check.
        api.configIdCalls.set(0);
        Thread.sleep(1_000);
        assertTrue(api.configIdCalls.get() < 60, "refresh checks looked up the token " + api.configIdCalls.get() + " times");

        // A null lifetime still gives the token, and no further login follows.
        Api noExpiry = new Api("no-expiry", null);
        assertEquals("no-expiry-1", TokenUtils.token(noExpiry));
        Thread.sleep(200);
        assertEquals(1, noExpiry.logins.size());
    }

    @Test
    void missingCredentialsFailBeforeLogin() {
        Api noUser = new Api("no-user", 60_000L);
        noUser.userName = "";
        assertEquals("User Name is missing", assertThrows(RuntimeException.class, () -> TokenUtils.token(noUser)).getMessage());
        Api noPassword = new Api("no-password", 60_000L);
        noPassword.password = null;
        assertEquals("Password is missing", assertThrows(RuntimeException.class, () -> TokenUtils.token(noPassword)).getMessage());
        // Both checks fail before loginAndUpdateAccessToken runs, so neither fake logged in.
        assertEquals(0, noUser.logins.size() + noPassword.logins.size());
    }

    @Test
    void initSeedsOnceUpdateReplacesAndClearDropsBothTokens() {
        Api api = new Api("seeded", 60_000L);
        api.token = new Token("first", 60_000L, new Date());
        TokenUtils.initToken(api);
        api.token = new Token("second", 60_000L, new Date());
        // A second initToken keeps the first seeded token, while updateToken below replaces it.
        TokenUtils.initToken(api);
        assertEquals("first", TokenUtils.token(api));
        TokenUtils.updateToken(api);
        assertEquals("second", TokenUtils.token(api));

        TokenUtils.updateRefreshToken(api, "refresh-1");
        assertEquals("refresh-1", TokenUtils.fetchRefreshToken(api));
        // Clearing by configId drops both the cached token and the refresh token, so the next call
        // logs in for the first time and gets "seeded-1".
        new TokenUtils().clearApiToken("seeded");
        assertNull(TokenUtils.fetchRefreshToken(api));
        assertEquals("seeded-1", TokenUtils.token(api));
        assertEquals(1, api.logins.size());
    }
}
