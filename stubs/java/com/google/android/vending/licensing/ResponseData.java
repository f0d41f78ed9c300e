// Stand-in for the Play licensing library's ResponseData (not served here): the fields of one
// licence server answer.
package com.google.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;

    @Override
    public String toString() {
        return responseCode + "|" + nonce + "|" + packageName + "|" + versionCode + "|" + userId + "|" + timestamp;
    }
}
