// Stand-in for the Facebook SDK: nobody is signed in, nothing is sent and no dialog shows.
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private final Set<String> permissions;

    private AccessToken(Set<String> permissions) {
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    /** Nobody is signed in, so there is no token. */
    public static AccessToken getCurrentAccessToken() {
        // Always null; the Facebook SDK returns the signed-in token.
        return null;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
