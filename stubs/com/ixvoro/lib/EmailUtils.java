// Stand-in for the maker's library class com.ixvoro.lib.EmailUtils (not served): opens the user's mail app
// with an ACTION_SENDTO mailto intent.
package com.ixvoro.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class EmailUtils {
    private EmailUtils() {
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        if (context == null) {
            return;
        }
        String s = subject == null ? "" : subject, b = body == null ? "" : body;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to == null ? "" : to, "@")
                + "?subject=" + Uri.encode(s) + "&body=" + Uri.encode(b)));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, s);
        intent.putExtra(Intent.EXTRA_TEXT, b);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }
}
