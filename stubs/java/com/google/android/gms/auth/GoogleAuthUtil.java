// Stand-in for Google Play services' GoogleAuthUtil (Play services are not served here):
// getToken makes a fresh OAuth-style access token for the given account and scope.
package com.google.android.gms.auth;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** A new token for the account and scope: "ya29." + a digest of both and a random nonce. */
    public static String getToken(Context context, String accountName, String scope) {
        if (accountName == null || accountName.isEmpty()) {
            throw new IllegalArgumentException("No account name given");
        }
        String material = accountName + "\n" + scope + "\n" + UUID.randomUUID();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
            return "ya29." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
