/*
 * Wraps a boolean array without copying it, so the caller must not change the array after handing
 * it over.
 */
package com.zenretix.NSBUnityAndroidPlugin;

// Hands an array to Unity, which reads it through getBoolArray
public class readBoolArray {
    private final boolean[] array;

    public readBoolArray(boolean[] array) {
        this.array = array;
    }

    public boolean[] getBoolArray() {
        return array;
    }
}
