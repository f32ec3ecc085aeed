package android.support.v4.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

public final class e {

    /**
     * the app's key hash: Base64 of the SHA-1 of its first signing certificate, null without one
     */
    public static String f(Context context) {
        try {
            final Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return Base64.encodeToString(digest.digest(signatures[0].toByteArray()), Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * whether a key is there
     */
    public static boolean n(String key) {
        return key != null && key.length() > 0;
    }
}
