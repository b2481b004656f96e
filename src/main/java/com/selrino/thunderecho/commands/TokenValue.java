/*
 * Pairs a name with integer values, held as an int array.
 */
package com.selrino.thunderecho.commands;

public class TokenValue {

    public int[] values;
    public String name = "";

    public TokenValue (
        final int value,
        final String name
    ) {
        this.values = new int[] { value };
        this.name = name;
    }

    public TokenValue (
        final int[] values,
        final String name
    ) {
        // Keeps the caller's array itself, so later changes to it show here.
        this.values = values;
        this.name = name;
    }
}
