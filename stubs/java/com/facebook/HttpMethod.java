// Stand-in for the Facebook SDK's HttpMethod (the SDK is not served here).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
