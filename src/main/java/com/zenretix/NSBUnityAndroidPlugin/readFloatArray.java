/*
 * Wraps a float array without copying it, so the caller must not change the array after handing it
 * over.
 */
package com.zenretix.NSBUnityAndroidPlugin;

// Hands an array to Unity, which reads it through getFloatArray
public class readFloatArray {
    private final float[] array;

    public readFloatArray(float[] array) {
        this.array = array;
    }

    public float[] getFloatArray() {
        return array;
    }
}
