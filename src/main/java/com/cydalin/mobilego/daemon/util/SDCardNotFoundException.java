/*
 * Checked exception carrying no message or cause; one empty constructor.
 */
package com.cydalin.mobilego.daemon.util;

public class SDCardNotFoundException extends Exception {
    public SDCardNotFoundException() {
    }
}
