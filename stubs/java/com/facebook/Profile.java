// Stand-in for the Facebook SDK: nobody is signed in, nothing is sent and no dialog shows.
package com.facebook;

public final class Profile {

    private Profile() {
    }

    /** Nobody is signed in, so there is no profile. */
    public static Profile getCurrentProfile() {
        return null;
    }
}
