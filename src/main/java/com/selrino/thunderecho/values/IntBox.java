/*
 * Holds one mutable int, which is zero unless given to the constructor.
 */
package com.selrino.thunderecho.values;

public class IntBox {

	public int value = 0;

	public IntBox() { value = 0; }

	public IntBox(int value) {
		this.value = value;
	}

}
