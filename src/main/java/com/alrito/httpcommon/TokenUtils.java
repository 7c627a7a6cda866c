package com.alrito.httpcommon;

import com.alrito.common.Pair;
import com.alrito.common.utilities.ObjectChecker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TokenUtils {
    private static final Object tokenLock = new Object();
    private static final Map<String, Pair<IAPIToken, Date>> tokensMap = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshtokensMap = new ConcurrentHashMap<>();
    private static final Map<IClientAPI, ScheduledExecutorService> accessTokenExecutorServices = new HashMap<>();
    private static final Map<IClientAPI, ScheduledFuture<?>> accessTokenRefreshes = new HashMap<>();

    public static String token(IClientAPI api) {
        synchronized (tokenLock) {
            return getCachedOrRequestNewToken(api).getToken();
        }
    }

    public static IAPIToken accessTokenObject(IClientAPI api) {
        synchronized (tokenLock) {
            return getCachedOrRequestNewToken(api);
        }
    }

    /**
     * Must run under tokenLock. The per-api executor and refresh maps are plain HashMaps, and
     * callers rely on that lock. A cached token is reused while its age in ms is below expiredIn();
     * otherwise a new login runs and the cache entry is replaced.
     */
    private static IAPIToken getCachedOrRequestNewToken(IClientAPI api) {
        ScheduledExecutorService executorService = accessTokenExecutorServices.computeIfAbsent(api
                , k -> Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "access-token-refresh" + api.configId())));
        if (tokensMap.containsKey(api.configId())) {
            Pair<IAPIToken, Date> token = tokensMap.get(api.configId());
            IAPIToken oldAccessToken = token.getX();
            // A cache entry created by initToken can have no date; its age then starts counting
            // from now.
            if (token.getY() == null)
                token.setY(new Date());
            long timeDifferenceInMilliSeconds = new Date().getTime() - token.getY().getTime();
            if (oldAccessToken != null && (timeDifferenceInMilliSeconds < ObjectChecker.toZeroIfNull(oldAccessToken.expiredIn()))) {
                // Schedules another check for when the token expires.
                scheduleAccessTokenRefresh(executorService, api, ObjectChecker.toZeroIfNull(oldAccessToken.expiredIn()) - timeDifferenceInMilliSeconds);
                return oldAccessToken;
            }
        }

        api.validateMissingParamsAndThrowExceptionIfNeeded();

        api.loginAndUpdateAccessToken();
        IAPIToken accessToken = api.accessToken();
        // Schedules a refresh 100 ms before expiry, for example at 3599900 ms when expiredIn is
        // 3600000. The scheduled task takes tokenLock like every other caller. A token whose expiry
        // is not reported gets no refresh.
        if (accessToken.expiredIn() != null)
            scheduleAccessTokenRefresh(executorService, api, accessToken.expiredIn() - 100L);
        accessToken.updateDate(new Date());
        tokensMap.put(api.configId(), new Pair<>(accessToken, new Date()));
        return accessToken;
    }

    /**
     * Keeps one pending check per api: while one is still waiting, no other is scheduled.
     */
    private static void scheduleAccessTokenRefresh(ScheduledExecutorService executorService, IClientAPI api, long afterMilliSeconds) {
        ScheduledFuture<?> pending = accessTokenRefreshes.get(api);
        if (pending != null && pending.getDelay(TimeUnit.MILLISECONDS) > 0)
            return;
        accessTokenRefreshes.put(api, executorService.schedule(() -> {
            synchronized (tokenLock) {
                getCachedOrRequestNewToken(api);
            }
        }, afterMilliSeconds, TimeUnit.MILLISECONDS));
    }

    public static void initToken(IClientAPI api) {
        synchronized (tokenLock) {
            // Keeps an existing entry; only the first registration of a configId seeds the cache
            // from the api's current token.
            tokensMap.computeIfAbsent(api.configId(), k -> new Pair<>(api.accessToken(), api.accessToken() == null ? null : api.accessToken().date()));
        }
    }

    public static void updateToken(IClientAPI api) {
        synchronized (tokenLock) {
            tokensMap.put(api.configId(), new Pair<>(api.accessToken(), api.accessToken() == null ? null : api.accessToken().date()));
        }
    }

    public static void updateRefreshToken(IClientAPI api, String refreshToken) {
        synchronized (tokenLock) {
            refreshtokensMap.put(api.configId(), refreshToken);
        }
    }

    public static String fetchRefreshToken(IClientAPI api) {
        synchronized (tokenLock) {
            return refreshtokensMap.get(api.configId());
        }

    }

    /**
     * Removes both the access and refresh tokens for the configId, so the next token call logs in
     * again.
     */
    public void clearApiToken(String configId) {
        synchronized (tokenLock) {
            tokensMap.remove(configId);
            refreshtokensMap.remove(configId);
        }
    }
}
