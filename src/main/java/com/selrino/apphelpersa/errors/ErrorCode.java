package com.selrino.apphelpersa.errors;

/**
 * This class defines some specific error information such as its code and a description.
 */
public class ErrorCode {

    public int code;
    public int level;
    public String message;

    /**
     * Fields are assigned directly after construction.
     */
    public ErrorCode() {
    }

    /**
     * @return Returns a string with error level, code and description.
     */
    @Override
    public String toString() {
        // Example: level 2, code 7, message "x" gives "2,7:x".
        return level + "," + code + ":" + message;
    }
}
