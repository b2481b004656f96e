/*
 * A mutable int box; the index given to the constructor replaces the default -1.
 */
package com.selrino.thunderword.a;

public class IndexHolder {

    public int value = -1;

    public IndexHolder(int index) {value = index;}
}
