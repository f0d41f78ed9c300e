// Stand-in for the Play licensing library's Policy (not served here): decides access from the
// licence server's answers.
package com.google.android.vending.licensing;

public interface Policy {
    /**
     * The library's codes are 0x0100, 0x0231 and 0x0123.
     */
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
