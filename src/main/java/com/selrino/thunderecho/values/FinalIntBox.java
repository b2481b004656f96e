package com.selrino.thunderecho.values;

/**
 * Unlike IntBox, value cannot change after construction.
 */
public class FinalIntBox {

	/**
	 * An immutable copy of a basic value.
	 */
	public final int value;

	/**
	 * An immutable copy of a basic value.
	 */
	public FinalIntBox(int value) {
		this.value = value;
	}

}
