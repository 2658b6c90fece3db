/*
 * Holds the directory path and socket that the compress and decompress runnables inherit.
 */
package com.cydalin.mobilego.daemon.util.DirTransfer;

import com.cydalin.mobilego.DaemonSocket;

public class DirWorker {
    protected String path;
    protected DaemonSocket socket;

    public DirWorker(String path, DaemonSocket socket) {
        this.path = path;
        this.socket = socket;
    }
}
