/*
 * Reports facts about installed packages: it hashes this app's signing certificate, compares a
 * package name with this app's own, and checks whether the store package or its tester package is
 * installed. Every helper is static and keeps no state. Lookups go through the context's
 * PackageManager, and failures become an empty string or false instead of an exception.
 */
package com.lorrivia.xgen.iap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("UnusedDeclaration")
public class PackageHelper {
    /**
     * Packages probed by isStorePackageInstalled, the store first and the tester only when the
     * store is absent.
     */
    protected final static String LORRIVIA_APP_STORE_PKG_NAME = "com.lorrivia.xgen";
    protected final static String LORRIVIA_IAP_TESTER_PKG_NAME = "com.lorrivia.xgen.iap.tester";

    // Base64 encoded SHA digest of the first signature of this package, or an empty string on failure
    @SuppressLint("NewApi")
    protected static String getSHAKey(Context context) {
        // The digest is appended as the last step that can throw, so the builder is still empty in
        // each catch.
        StringBuilder sb = new StringBuilder();

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // Only the first signature is hashed; a package reporting no signatures gives an empty
            // string.
            if (info.signatures.length != 0) {
                Signature sign = info.signatures[0];
                // Standard providers map "SHA" to SHA-1, and Base64.DEFAULT output ends with a
                // newline, so the returned key carries that trailing character.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sign.toByteArray());
                sb.append(Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }

            return sb.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return sb.toString();
        } catch (Exception e) {
            return sb.toString();
        }
    }

    public static boolean isMyPackage(Context context, String receivedPackageName) {
        boolean isMyPackage = false;
        try {
            // Both sides are trimmed, so " com.a.b " matches "com.a.b"; a null received name
            // throws inside the try and yields false.
            String staticPackageName = context.getPackageName().trim();
            receivedPackageName = receivedPackageName.trim();
            if (receivedPackageName.compareTo(staticPackageName) == 0) {
                isMyPackage = true;
            }
        } catch (Exception e) {
            // Ignore this exception it means isMyPackage is false
        }

        return isMyPackage;
    }

    protected static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            // Only NameNotFoundException is caught, since that is how an absent package is
            // signalled.
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    protected static boolean isStorePackageInstalled(Context context) {
        if (isPackageInstalled(context, LORRIVIA_APP_STORE_PKG_NAME)) {
            return true;
        } else return isPackageInstalled(context, LORRIVIA_IAP_TESTER_PKG_NAME);
    }
}
