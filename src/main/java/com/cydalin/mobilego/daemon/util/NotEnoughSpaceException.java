/*
 * Checked exception without message or cause, made by the no-argument constructor.
 */
package com.cydalin.mobilego.daemon.util;

public class NotEnoughSpaceException extends Exception {
    public NotEnoughSpaceException() {
    }
}
