/*
 * Holds two mutable integer coordinates, x and y, set at construction.
 */
package com.selrino.thunderecho.events;

public class IntPair {
	public int x = 0;
	public int y = 0;

	public IntPair(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
