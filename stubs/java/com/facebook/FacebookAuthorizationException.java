// Stand-in for the Facebook SDK: nobody is signed in, nothing is sent and no dialog shows.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
