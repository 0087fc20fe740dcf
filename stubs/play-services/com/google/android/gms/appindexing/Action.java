/*
 * Stand-in for Google's app indexing Action, which is not served: the action a screen reports.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private Action() {
    }

    /**
     * Ignores all four arguments and keeps none of them, unlike Play services, whose Action holds
     * them.
     */
    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
