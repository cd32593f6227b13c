package com.dalrinor.topnokiaringtone;

import android.content.Context;

/** The app's name, by which the share text names the source when no track is known. */
final class ResourceNames {
    static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int id) {
        return context.getString(id);
    }

    static int getAppNameId(Context context) { return getId(context); }

    static int getLibraryName(Context context) { return getId(context); }

    static int getIndex(Context context) { return getId(context); }

    static String getAppName(Context context, int id) { return getName(context, id); }

    static String getLibraryName(Context context, int id) { return getName(context, id); }
}
