/*
 * Wraps an int array without copying it, so the caller must not change the array after handing it
 * over.
 */
package com.zenretix.NSBUnityAndroidPlugin;

// Hands an array to Unity, which reads it through getIntArray
public class readIntArray {
    private final int[] array;

    public readIntArray(int[] array) {
        this.array = array;
    }

    public int[] getIntArray() {
        return array;
    }
}
