/*
 * Unboxes a list of Integers into a new int array; null elements throw.
 */
package com.selrino.apphelpersa.arrays;

import java.util.List;

public class IntArrays {
    public static int[] toIntArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
