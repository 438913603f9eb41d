/*
 * Checks a JSON release manifest for an Android APK, turns it into an immutable value, and then
 * decides whether that release applies to a given device. `parse` checks numeric ranges and the
 * version and hash formats. It also requires the download URI to use one fixed https host, with a
 * path built from the version name, and limits the ABI list. Any failed check throws
 * `IllegalArgumentException`. `isUpdateFor` then compares the parsed values with the installed
 * version, the SDK level and the device ABIs.
 */
package com.melvenix.android.update;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidReleaseInfo {

    /**
     * Three dot-separated number groups with an optional hyphen suffix, such as "1.4.2" or
     * "1.4.2-beta.1". `matches()` needs the whole string to match, so "v1.4.2" fails.
     */
    private static final Pattern VERSION =
        Pattern.compile("\\d+\\.\\d+\\.\\d+(?:-[a-zA-Z0-9.-]+)?");
    /**
     * Exactly 64 lowercase hex characters, which is the text length of a SHA-256 digest, so
     * uppercase hex is rejected.
     */
    private static final Pattern HASH = Pattern.compile("[a-f0-9]{64}");

    public final long versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String sha256;
    public final long sizeBytes;
    public final int minSdk;
    public final List<String> abis;

    private AndroidReleaseInfo(
        long versionCode,
        String versionName,
        String apkUrl,
        String sha256,
        long sizeBytes,
        int minSdk,
        List<String> abis
    ) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.minSdk = minSdk;
        // `List.copyOf` returns an unmodifiable list, so callers cannot change the contents of
        // this public field.
        this.abis = List.copyOf(abis);
    }

    public static AndroidReleaseInfo parse(JSONObject value) {
        if (value == null) {
            throw new IllegalArgumentException("Missing release manifest");
        }
        // Missing keys fall back to values (-1 or "") that the check below always rejects, so an
        // absent field and a bad field raise the same error.
        long versionCode = value.optLong("versionCode", -1);
        String versionName = value.optString("versionName", "");
        String apkUrl = value.optString("apkUrl", "");
        String sha256 = value.optString("sha256", "");
        long sizeBytes = value.optLong("sizeBytes", -1);
        int minSdk = value.optInt("minSdk", -1);
        // The size must lie between 1,024 bytes and 250 MiB (262,144,000 bytes), both ends
        // inclusive.
        if (
            versionCode <= 0
                || !VERSION.matcher(versionName).matches()
                || sizeBytes < 1_024
                || sizeBytes > 250L * 1_024 * 1_024
                || minSdk < 26
                || !HASH.matcher(sha256).matches()
        ) {
            throw new IllegalArgumentException("Invalid release metadata");
        }
        URI apk;
        try {
            // `URI.create` throws on malformed syntax, and that failure is rewrapped here with a
            // uniform message.
            apk = URI.create(apkUrl);
        } catch (Exception failure) {
            throw new IllegalArgumentException("Invalid APK URI");
        }
        // The path must match exactly, so versionName "1.4.2" requires
        // "/android/sample-app-android-v1.4.2.apk". Any explicit port, user info, query or
        // fragment is rejected.
        if (
            !"https".equals(apk.getScheme())
                || !"download.sample-vendor.example".equals(apk.getHost())
                || apk.getPort() != -1
                || apk.getUserInfo() != null
                || apk.getQuery() != null
                || apk.getFragment() != null
                || !("/android/sample-app-android-v" + versionName + ".apk")
                    .equals(apk.getPath())
        ) {
            throw new IllegalArgumentException("Untrusted APK URI");
        }

        JSONArray abiValues = value.optJSONArray("supportedAbis");
        // The release must list between one and four ABIs.
        if (abiValues == null || abiValues.length() == 0 || abiValues.length() > 4) {
            throw new IllegalArgumentException("Missing release ABIs");
        }
        List<String> parsedAbis = new ArrayList<>();
        for (int index = 0; index < abiValues.length(); index++) {
            // Each entry must be exactly one of the two ARM ABI names, and any other string aborts
            // the whole parse.
            String abi = abiValues.optString(index, "");
            if (!"arm64-v8a".equals(abi) && !"armeabi-v7a".equals(abi)) {
                throw new IllegalArgumentException("Unsupported release ABI");
            }
            parsedAbis.add(abi);
        }
        return new AndroidReleaseInfo(
            versionCode, versionName, apkUrl, sha256, sizeBytes, minSdk, parsedAbis
        );
    }

    public boolean isUpdateFor(
        long installedVersionCode,
        int androidSdkInt,
        String[] deviceAbis
    ) {
        // All three conditions must hold. For example, versionCode 42 against installed 41, SDK 34
        // against minSdk 26, and device ABIs ["arm64-v8a","armeabi-v7a"] against release
        // ["arm64-v8a"] returns true.
        return versionCode > installedVersionCode
            && androidSdkInt >= minSdk
            && Arrays.stream(deviceAbis).anyMatch(abis::contains);
    }
}
