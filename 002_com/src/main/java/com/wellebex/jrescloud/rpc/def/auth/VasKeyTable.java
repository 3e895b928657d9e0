/*
 * Keeps the current set of vas keys by id, replacing it as a whole on each registry call, and
 * drops cached tokens whose vas id is no longer present so that they are obtained afresh.
 */
package com.wellebex.jrescloud.rpc.def.auth;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VasKeyTable {
    private static final Logger logger = LoggerFactory.getLogger(VasKeyTable.class);
    private static Map<String, VasKey> vasKeyMap = new ConcurrentHashMap<>();
    private static VasKey latestVasKey;

    public static synchronized void registry(List<VasKey> vasKeys) {
        logger.info(" [Auth] Pull vas_key information from ZK!size:{}", vasKeys.size());
        vasKeyMap.clear();
        for (VasKey vasKey : vasKeys) {
            vasKeyMap.put(vasKey.getId(), vasKey);
        }
        // The last list element becomes the latest key; an empty list throws here after the map
        // has already been cleared.
        latestVasKey = vasKeys.get(vasKeys.size() - 1);
        try {
            // Takes the same AuthCache.class lock as the codec's token refresh, so tokens are not
            // pruned during a refresh; failures here are only logged.
            synchronized (AuthCache.class) {
                for (Map.Entry<String, Token> entry : AuthCache.getTokens().entrySet()) {
                    String prefix = entry.getKey();
                    Token token = entry.getValue();
                    if (!vasKeyMap.containsKey(token.getVasId())) {
                        AuthCache.removeToken(prefix);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }
    }

    public static synchronized VasKey getLatest() {
        return latestVasKey;
    }

    public static synchronized VasKey getVasKey(String id) {
        return vasKeyMap.get(id);
    }
}
