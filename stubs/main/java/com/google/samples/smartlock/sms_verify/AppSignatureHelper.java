/*
 * Stand-in, written for this project, for the SMS Retriever sample's helper class, which no
 * registry serves. It computes the app's SMS Retriever hash strings for real: for each signing
 * certificate, SHA-256 over "<package> <certificate as lower-case hex>", the first 9 bytes in
 * base64 without padding, the first 11 characters.
 */
package com.google.samples.smartlock.sms_verify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class AppSignatureHelper {

    private final Context context;

    public AppSignatureHelper(Context context) {
        this.context = context;
    }

    /**
     * The hash strings of the app's signing certificates; empty when the package has none.
     */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> hashes = new ArrayList<>();
        String packageName = context.getPackageName();
        Signature[] signatures;
        try {
            signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return hashes;
        }
        if (signatures == null) {
            return hashes;
        }
        for (Signature signature : signatures) {
            hashes.add(hash(packageName, signature.toCharsString()));
        }
        return hashes;
    }

    private static String hash(String packageName, String certificateHex) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha256.digest((packageName + " " + certificateHex).getBytes(StandardCharsets.UTF_8));
            String base64 = Base64.encodeToString(Arrays.copyOf(digest, 9), Base64.NO_PADDING | Base64.NO_WRAP);
            return base64.substring(0, 11);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
