// Stand-in for an obfuscated library class com.b.a.b (written b_2 here) whose b_2.a(Activity) MyLocationActivity
// calls; the code does not show what that library does, so this plain stand-in does nothing.
package com.b.a;

import android.app.Activity;

public class b_2 {
    public static void a(Activity activity) {
        // Intentionally nothing: the real library's role is unknown.
    }
}
