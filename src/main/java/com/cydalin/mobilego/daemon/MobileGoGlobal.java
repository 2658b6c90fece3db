/*
 * Process-wide constants and static state: the broadcast action and extra keys, the connection
 * state codes, the ConnectModeType enum with a lookup that ignores case, the current connect mode,
 * and a registered remote input listener. The static fields are plain fields with no
 * synchronization.
 */
package com.cydalin.mobilego.daemon;

public class MobileGoGlobal {
    public static final String Service_Intent = "com.cydalin.mobilego.daemon_service";

    public static final String ACTION = "com.mobilego.mobile.action.connect";

    public static final String ACTION_VALUE_CONNECT_STATE = "com.mobilego.mobile.connection_state";
    public static final String ACTION_VALUE_CONNECT_MODE = "com.mobilego.mobile.connection_mode";

    /**
     * Values sent in the connect-state extra; the daemons here send Cmd_CONNECTED and
     * CMD_SESSION_EDN.
     */
    public static final int Cmd_CONNECTED = 0;
    public static final int File_CONNECTED = 1;
    public static final int CMD_REPLACE = 2;
    public static final int CMD_SESSION_EDN = 3;

    public static enum ConnectModeType {
        unknown, USB, WiFi;

        /**
         * Compares enum names ignoring case; null or any unmatched string gives unknown rather
         * than an exception.
         */
        public static ConnectModeType valueOfIgnoreCase(String name) {
            for (ConnectModeType t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }

            return ConnectModeType.unknown;
        }
    }

    private static ConnectModeType mConnectMode = ConnectModeType.unknown;

    public static void setConnectionModeType(ConnectModeType type) {
        mConnectMode = type;
    }

    public static ConnectModeType getConnectionModeType() {
        return mConnectMode;
    }

    public static boolean IsUsbConnectMode() {
        return mConnectMode == ConnectModeType.USB;
    }

    private static IRemoteImeEventListener mRemoteImeEventListener = null;
    public static void setRemoteImeEventListener(IRemoteImeEventListener listener) {
        mRemoteImeEventListener = listener;
    }

    public static IRemoteImeEventListener getRemoteImeEventListener () {
        return mRemoteImeEventListener;
    }
}
