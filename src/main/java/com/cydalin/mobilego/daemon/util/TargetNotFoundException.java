/*
 * Checked exception with neither message nor cause; only constructor takes nothing.
 */
package com.cydalin.mobilego.daemon.util;

public class TargetNotFoundException extends Exception {
    public TargetNotFoundException() {
    }
}
