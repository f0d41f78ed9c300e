// Stand-in for the Facebook SDK's LoginResult (the SDK is not served here): the outcome of a
// successful login; the token itself is AccessToken.getCurrentAccessToken().
package com.facebook.login;

public class LoginResult {
}
