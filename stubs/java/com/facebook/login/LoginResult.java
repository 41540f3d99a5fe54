// Stand-in for the Facebook SDK: nobody is signed in, nothing is sent and no dialog shows.
package com.facebook.login;

/**
 * The result of a login. None is ever made, as nobody signs in.
 */
public final class LoginResult {

    private LoginResult() {
    }
}
