/*
 * Holds the universal-certificate switch and a root hash. The switch is delegated to AuthCache, so
 * decodeRequest's skip check sees the same flag; incoming values are compared with the root hash
 * after EncryptionUtils.decryptByDES.
 */
package com.wellebex.jrescloud.rpc.def.auth;

public class AuthUniversalCache {

    private static StringBuffer rootHash = null;

    public static boolean isUniversalEnabled() {
        // one switch with AuthCache's, which the codec reads
        return AuthCache.isUniversalEnabled();
    }

    public static void setUniversalEnabled(boolean universalEnabled) {
        AuthCache.setUniversalEnabled(universalEnabled);
    }

    public static String getRootHash() {
        return rootHash == null ? "" : rootHash.toString();
    }

    public static void setRootHash(StringBuffer rootHash) {
        AuthUniversalCache.rootHash = rootHash;
    }

    public static boolean isHashMatch(String input) {
        // Everything matches while universal mode is off or no root hash is set; otherwise a null
        // input, a decryption failure or a mismatch returns false.
        if (!isUniversalEnabled() || rootHash == null) {
            return true;
        }

        if (input == null) {
            return false;
        }

        try {
            String inputHash = EncryptionUtils.decryptByDES(input);
            String rootHashStr = rootHash.toString();
            if (!inputHash.equals(rootHashStr)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
