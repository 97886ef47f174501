package com.zenretix.NSBUnityAndroidPlugin;

public class EEGAnalyser {
    static {
        System.loadLibrary("Sigpro-lib");
    }
    public static native float[] GetMentalState(int version);

    public static native float[] GetABDT(int version);

    public static native float[] GetABDTNorm(int version);

    public static native float[] GetABDTRaw(int version);

    public static native double[] GetFilteredData(int version);
    public static native float[] Get5060Hz(int version);
    public static native float[] GetABDTNormReref(int version);
    public static native boolean GetSignalReady(int version);
    public static native String GetEnvironmentData(int version);
    public static native void ChangeAttentionModel(double[] weight1,
                                                   double[] weight2, double[] bias);
    public static native void ChangeAttentionModelByVersion(double[] weight1,
                                                   double[] weight2, double[] bias, int version);
    public static native void FilterEEGData(int[] data, int len, int version);
    public static native void FilterEEGDataByVersion(float[] data, int len, int version, int senzeBandVersion);
    public static native void AnalyseEEG(int[] curChannelEEG, int currentTime, int version);
    public static native void AnalyseFloatEEG(float[] curChannelEEG, int currentTime, int version);

    public static native void AnalyseEEGByVersion(float[] curChannelEEG, int currentTime, int version, int senzeBandVersion);
    public static native boolean[] GetChannelOK(int version);
    public static native boolean SetEnvironmentThreshold(int originalThreshold, String compareSign);

}
