// Stand-in for Play services' SafetyNet entry point (no verification service here).
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
