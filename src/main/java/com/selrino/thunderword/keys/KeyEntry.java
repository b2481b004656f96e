package com.selrino.thunderword.keys;

/**
 * Key-value entry model.
 */
public class KeyEntry {
    /** Entry label */
    public String label = "";
    /** Entry value */
    public String value = "";
    /** Entry code */
    public int code = 0;

    /**
     * Arguments come in the order code, label, value, not in field order.
     */
    public KeyEntry(int code, String label, String value) {
        this.code = code;
        this.label = label;
        this.value = value;
    }
}
