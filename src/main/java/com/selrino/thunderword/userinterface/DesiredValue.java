/*
 * Wraps one public, mutable int that the constructor sets, and prints it as "desired" followed by
 * the value.
 */
package com.selrino.thunderword.userinterface;

/**
 * Carries a single desired int value.
 */
public class DesiredValue {
    public int desiredValue = -1;

    public DesiredValue(int desiredValue) {
        this.desiredValue = desiredValue;
    }

    @Override
    public String toString() {
        return "desired " + desiredValue;
    }

}
