/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * Push itself is Google's service and is not rebuilt: this only checks the device and the
 * manifest the way the app relies on, and sends the REGISTER request to Google's services
 * package, which answers (when present) with a REGISTRATION intent to GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

    /** The package of Google's services, which handles the registration requests. */
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    /** Refuses a device without Google's services package. */
    public static void checkDevice(Context context) {
        // Google's library also refuses devices below a minimum API level; this stub checks only
        // for the package.
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Refuses an application that does not declare its C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            // Google's library also checks the manifest's receivers; this stub checks only the
            // permission.
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /** Asks Google's services for a registration id for this application and sender. */
    public static void register(Context context, String senderId) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        // Google's library puts a PendingIntent here, not the package name.
        intent.putExtra("app", context.getPackageName());
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }
}
