/*
 * Runs CompressDir.compress on the inherited path and socket on whatever thread executes it; an
 * IOException is only printed.
 */
package com.cydalin.mobilego.daemon.util.DirTransfer;

import com.cydalin.mobilego.DaemonSocket;

import java.io.IOException;

public class DirCompressRunnable extends DirWorker implements Runnable {

    public DirCompressRunnable(String path, DaemonSocket socket) {
        super(path, socket);
    }

    @Override
    public void run() {
        try {
            new CompressDir().compress(path, socket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
