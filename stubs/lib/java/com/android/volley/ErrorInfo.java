// Stand-in for the app's ErrorInfo addition to Volley (not in the served Volley): the punish codes the
// server puts in a user's punishCode list.
package com.android.volley;

public final class ErrorInfo {
    /** The user is gagged (may not speak in class). */
    public static final int USER_GAG = 1;

    private ErrorInfo() {
    }
}
