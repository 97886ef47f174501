/*
 * Declares static native methods from the Sigpro-lib shared library, which the static block loads
 * when the class is first initialized, so every call runs native code and nothing here is computed
 * in Java. Most methods take a deviceIndex argument, and the ByVersion variants also take a
 * senzeBandVersion int.
 */
package com.zenretix.NSBUnityAndroidPlugin;

public class EEGAnalyser {
    static {
        // If the library cannot be loaded, loadLibrary throws UnsatisfiedLinkError during class
        // initialization, and every later use of the class fails with NoClassDefFoundError.
        System.loadLibrary("Sigpro-lib");
    }
    public static native float[] GetMentalState(int deviceIndex);

    public static native float[] GetABDT(int deviceIndex);

    public static native float[] GetABDTNorm(int deviceIndex);

    public static native float[] GetABDTRaw(int deviceIndex);

    public static native double[] GetFilteredData(int deviceIndex);
    public static native float[] Get5060Hz(int deviceIndex);
    public static native float[] GetABDTNormReref(int deviceIndex);
    public static native boolean GetSignalReady(int deviceIndex);
    public static native String GetEnvironmentData(int deviceIndex);
    public static native void ChangeAttentionModel(double[] weight1,
                                                   double[] weight2, double[] bias);
    public static native void ChangeAttentionModelByVersion(double[] weight1,
                                                   double[] weight2, double[] bias, int deviceIndex);
    public static native void FilterEEGData(int[] data, int len, int deviceIndex);
    public static native void FilterEEGDataByVersion(float[] data, int len, int deviceIndex, int senzeBandVersion);
    public static native void AnalyseEEG(int[] curChannelEEG, int channelNum, int deviceIndex);
    public static native void AnalyseFloatEEG(float[] curChannelEEG, int channelNum, int deviceIndex);

    public static native void AnalyseEEGByVersion(float[] curChannelEEG, int channelNum, int deviceIndex, int senzeBandVersion);
    public static native boolean[] GetChannelOK(int deviceIndex);
    public static native boolean SetEnvironmentThreshold(int originalThreshold, String compareSign);

}
