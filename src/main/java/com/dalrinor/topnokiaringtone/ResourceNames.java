/*
 * getAppNameId returns the manifest label's resource id, which is 0 when the label is a literal
 * string; getAppName resolves an id.
 */
package com.dalrinor.topnokiaringtone;

import android.content.Context;

/** The app's name, by which the share text names the source when no track is known. */
final class ResourceNames {
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
