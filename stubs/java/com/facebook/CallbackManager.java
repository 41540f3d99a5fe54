// Stand-in for the Facebook SDK: nobody is signed in, nothing is sent and no dialog shows.
package com.facebook;

/**
 * Holds the callbacks registered for login and sharing.
 */
public interface CallbackManager {

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            // Lacks the SDK's onActivityResult method.
            return new CallbackManager() {
            };
        }
    }
}
