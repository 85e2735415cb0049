/*
 * Decides whether a login may skip sdkAuth; it answers false for any arguments.
 */
package com.valtator.ahlibrary;

/**
 * Gate in front of login: direct login is kept for the maker's own apps, everyone else goes
 * through sdkAuth. Their key pair is not part of this source, so every pair is refused here.
 */
class AuthChecker {
    static boolean isInternal(String logInfo, String sdkKey, String sdkSecret) {
        return false;
    }
}
