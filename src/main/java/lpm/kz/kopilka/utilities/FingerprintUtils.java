/*
 * Reports whether a device can use fingerprint login by comparing the sensor state it finds with
 * the state the caller asks about. The checks run in a fixed order and the first one that fails
 * decides the state. For example, a device with a sensor but no secure lock screen and no enrolled
 * fingerprints reports NOT_BLOCKED, not NO_FINGERPRINTS.
 */
package lpm.kz.kopilka.utilities;

import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public class FingerprintUtils {

    public enum mSensorState {
        NOT_SUPPORTED,
        NOT_BLOCKED,
        NO_FINGERPRINTS,
        READY
    }

    /**
     * Each call queries the fingerprint and keyguard services again, so the result reflects the
     * device at that moment.
     */
    public static boolean isSensorStateAt(mSensorState state, Context context) {
        return getSensorState(context) == state;
    }

    /**
     * READY needs sensor hardware, a secure lock screen and at least one enrolled fingerprint.
     */
    private static mSensorState getSensorState(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        if (!fingerprintManager.isHardwareDetected()) {
            return mSensorState.NOT_SUPPORTED;
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!keyguardManager.isKeyguardSecure()) {
            return mSensorState.NOT_BLOCKED;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return mSensorState.NO_FINGERPRINTS;
        }
        return mSensorState.READY;
    }
}
