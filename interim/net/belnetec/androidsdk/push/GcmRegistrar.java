package net.belnetec.androidsdk.push;

import android.content.Context;

/** Interim compile-only placeholder until issue 5 writes the class (see interim/README.md). */
class GcmRegistrar {
    static void checkDevice(Context context) { throw new UnsupportedOperationException("GcmRegistrar: issue 5"); }
    static String getRegistrationId(Context context) { throw new UnsupportedOperationException(); }
    static void setRegistrationListener(RegistrationListener listener) { throw new UnsupportedOperationException(); }
    static void register(Context context, String senderId) { throw new UnsupportedOperationException(); }
    static void onDestroy(Context context) { throw new UnsupportedOperationException(); }
}
