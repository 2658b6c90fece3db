/*
 * Checked exception with no message or cause, made only empty.
 */
package com.cydalin.mobilego.daemon.util;

public class ActionNotFoundException extends Exception {
    public ActionNotFoundException() {
    }
}
