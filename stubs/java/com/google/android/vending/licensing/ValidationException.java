// Stand-in for the Play licensing library's ValidationException (not served here): an obfuscated
// value could not be read back (wrong key or corrupted data).
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
