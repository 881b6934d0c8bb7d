/*
 * Checks and installs a downloaded update package for the running app. verify compares the staged
 * archive with the installed package: the package names must match, the SHA-256 digest sets of
 * their signing certificates must be equal and non-empty, and the archive's versionCode must be
 * higher. permission gates installs on the unknown-sources setting, and install hands the package
 * to the system through UpdateFileProvider's URI.
 */
package com.zalveria.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zalveria.source.rule.SourceRule;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class UpdateInstaller {

    /**
     * Each non-null certificate becomes its SHA-256 hex digest. The set drops duplicates, so two
     * identical certificates count once.
     */
    private static void addDigestSet(Signature[] signatures, Set<String> out) {
        if (signatures == null) return;
        for (Signature signature : signatures) {
            if (signature != null) out.add(SourceRule.sha256Hex(signature.toByteArray()));
        }
    }

    public static boolean canInstallPackages(Context context) {
        if (context == null) return false;
        // Before Android 8.0 there is no per-app install permission to query, so the check always
        // passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    private static Set<String> extractCertDigests(PackageInfo info) {
        Set<String> out = new HashSet<>();
        if (info == null) return out;

        // On Android 9 and later, signingInfo is read first. The history fallback below applies
        // only to a single-signer package whose content signers came back empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            SigningInfo signingInfo = info.signingInfo;
            Signature[] signers = signingInfo.getApkContentsSigners();
            if ((signers == null || signers.length == 0) && !signingInfo.hasMultipleSigners()) {
                // No content signers reported: fall back to the signing certificate history.
                signers = signingInfo.getSigningCertificateHistory();
            }
            addDigestSet(signers, out);
        }

        // Use the legacy signatures only when the modern API produced none.
        if (out.isEmpty() && info.signatures != null) {
            addDigestSet(info.signatures, out);
        }
        return out;
    }

    private static PackageInfo getArchiveInfo(PackageManager pm, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageArchiveInfo(path,
                    PackageManager.GET_SIGNING_CERTIFICATES);
            // If the newer flag yields no certificate digests, the archive is read again with the
            // legacy GET_SIGNATURES flag.
            if (info != null && !extractCertDigests(info).isEmpty()) return info;
            return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        }
        return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
    }

    private static PackageInfo getInstalledInfo(PackageManager pm, String packageName)
            throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (info != null && !extractCertDigests(info).isEmpty()) return info;
            return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    public static void install(Activity activity) {
        if (activity == null) return;
        // The single path segment is FILE_NAME, the only path UpdateFileProvider.validatedFile
        // accepts.
        Uri data = Uri.parse("content://com.zalveria.updates/" + UpdateFileProvider.FILE_NAME);
        // The read-URI grant lets the activity that handles the view intent open the provider's
        // file, and NEW_TASK starts that activity in its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(data, UpdateFileProvider.MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static boolean permission(Activity activity) {
        if (activity == null) return false;
        if (canInstallPackages(activity)) return true;
        // When installs are not yet allowed, the settings screen for this app is opened and false
        // is returned, so the caller has to check again after the user comes back.
        activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
        return false;
    }

    public static void verify(Context context, File staged)
            throws PackageManager.NameNotFoundException, IOException {
        if (context == null || staged == null || !staged.isFile()) {
            throw new IOException("UPDATE_FILE_MISSING");
        }
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo archive = getArchiveInfo(pm, staged.getPath());
        // A NameNotFoundException from looking up this app's own package is passed to the caller
        // unchanged.
        PackageInfo installed = getInstalledInfo(pm, packageName);
        if (archive == null || installed == null) {
            throw new IOException("UPDATE_PACKAGE_OR_SIGNATURE");
        }
        verifyPackageMetadata(
                packageName, versionCode(installed), extractCertDigests(installed),
                archive.packageName, versionCode(archive), extractCertDigests(archive));
    }

    public static void verifyPackageMetadata(String installedPackage, long installedVersion,
                                             Set<String> installedDigests, String archivePackage,
                                             long archiveVersion, Set<String> archiveDigests)
            throws IOException {
        // The checks run in a fixed order: package, then signatures, then version. The first
        // failing rule decides the error message.
        if (installedPackage == null || installedPackage.isEmpty()
                || !installedPackage.equals(archivePackage)) {
            throw new IOException("UPDATE_PACKAGE_MISMATCH");
        }
        // The digest sets must match exactly, so an archive signed by only some of the installed
        // certificates, or with an extra one, fails.
        if (installedDigests == null || archiveDigests == null
                || installedDigests.isEmpty() || archiveDigests.isEmpty()
                || !installedDigests.equals(archiveDigests)) {
            throw new IOException("UPDATE_SIGNATURE_MISMATCH");
        }
        // Reject an archive whose versionCode is not newer than the installed one.
        if (archiveVersion <= installedVersion) {
            throw new IOException("UPDATE_VERSION_NOT_NEWER");
        }
    }

    /**
     * On Android 9 and later the long form carries versionCodeMajor in its upper 32 bits; earlier
     * releases only have the int field.
     */
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private UpdateInstaller() {
    }
}
