// Stand-in for the Play licensing library's Obfuscator (not served here).
package com.google.android.vending.licensing;

public interface Obfuscator {
    /** Obfuscates original, bound to key (e.g. the preference name). */
    String obfuscate(String original, String key);

    /** Reverses obfuscate; throws when the data was made with another key or is corrupted. */
    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
