/*
 * Holds the build's tier in a static field that the four is* checks compare against. It also
 * reports the version name from BuildConfig and loads the native "Sigpro-lib" library.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import com.zenretix.galinicn.BuildConfig;

public class SDKVersionControl {
    enum Tier { BASIC, STANDARD, STANDARD_PLUS, ZENRETIX }

    // This is the in-house build
    static Tier tier = Tier.ZENRETIX;

    public static boolean isBasic() {
        return tier == Tier.BASIC;
    }

    public static boolean isStandard() {
        return tier == Tier.STANDARD;
    }

    /**
     * senzeBandActivity reads this check to decide whether band data waits for a passed check.
     */
    public static boolean isStandardPlus() {
        return tier == Tier.STANDARD_PLUS;
    }

    public static boolean isZenretix() {
        return tier == Tier.ZENRETIX;
    }

    public static String GetPluginVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Throws UnsatisfiedLinkError if the library is not found; it must have run before any of its
     * native methods are called.
     */
    public static void LoadJNILibs() {
        System.loadLibrary("Sigpro-lib");
    }
}
