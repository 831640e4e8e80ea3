// Stand-in for the maker's library class com.ixvoro.lib.FeedbackDialog (not served): an AlertDialog asking the
// user for feedback by mail, shown at most a given number of times; isClosed() tells when it was dismissed.
package com.ixvoro.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public final class FeedbackDialog {
    private static final String PREFS = "com.ixvoro.lib.FEEDBACK_DIALOG";
    private static volatile boolean closed;

    private FeedbackDialog() {
    }

    public static boolean isClosed() {
        return closed;
    }

    public static void setClosed(boolean value) {
        closed = value;
    }

    /**
     * Shows the dialog unless it was already shown maxShows times or the user answered it.
     * Returns whether it is shown; once dismissed, isClosed() turns true.
     */
    public static boolean showDialog(final Activity activity, int maxShows, final String email, final String subject) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int shown = prefs.getInt("shown", 0);
        if (prefs.getBoolean("answered", false) || shown >= maxShows) {
            return false;
        }
        prefs.edit().putInt("shown", shown + 1).apply();
        closed = false;
        new AlertDialog.Builder(activity)
                .setTitle("Feedback")
                .setMessage("Do you enjoy the app? Tell us what we could do better.")
                .setPositiveButton("Send feedback", (d, w) -> {
                    prefs.edit().putBoolean("answered", true).apply();
                    EmailUtils.sendEmail(activity, email, subject, "");
                })
                .setNegativeButton("No, thanks", (d, w) -> prefs.edit().putBoolean("answered", true).apply())
                .setNeutralButton("Later", null)
                .setOnDismissListener(d -> closed = true)
                .show();
        return true;
    }
}
