// Stand-in for the Play licensing library's AESObfuscator (not served here): AES/CBC/PKCS5Padding
// with a key derived by PBKDF2WithHmacSHA1 from applicationId + deviceId and the salt; output is
// Base64 of a random IV followed by the ciphertext. The plaintext carries a marker and the key,
// so unobfuscate detects a wrong key or corrupted data.
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String MARKER = "com.google.android.vending.licensing.AESObfuscator-1|";
    private static final int IV_LENGTH = 16;

    private final SecretKey secret;
    private final SecureRandom random = new SecureRandom();

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    /**
     * Adds the key's length, unlike the library's header of marker and key alone.
     */
    private static String header(String key) {
        return MARKER + key.length() + ":" + key;
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            // Random IV per call; the library uses a fixed IV, so its output repeats for equal
            // input.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal((header(key) + original).getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(obfuscated);
            if (in.length <= IV_LENGTH) {
                throw new ValidationException("Data too short: " + obfuscated);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(in, 0, IV_LENGTH));
            String plain = new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
            String header = header(key);
            if (!plain.startsWith(header)) {
                throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
            }
            return plain.substring(header.length());
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
    }
}
