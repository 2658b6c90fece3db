/*
 * Callback contract for remote text, answered with a boolean, and remote commands from a fixed
 * set, answered with a string.
 */
package com.cydalin.mobilego.daemon;

public interface IRemoteImeEventListener {
    boolean onRemoteTextRecieved(String s);
    String onRemoteCommandRecieved(ECommandWord command, String value);
    enum ECommandWord {
        setImeSelectionAll,
        cancelImeSelection,
        getImeSelectionText,
        sendEntryKey
    }
}
