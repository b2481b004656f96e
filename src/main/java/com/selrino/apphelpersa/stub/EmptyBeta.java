/*
 * Class with no fields whose only constructor takes no arguments and does nothing.
 */
package com.selrino.apphelpersa.stub;

public class EmptyBeta {

    public EmptyBeta() {
    }

}
