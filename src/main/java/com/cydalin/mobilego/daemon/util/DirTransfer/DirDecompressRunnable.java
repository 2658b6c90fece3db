/*
 * Runs DecompressDir.decompress into the inherited path, passing uid as the owner that becomes
 * both user and group of the extracted files; an IOException is only printed.
 */
package com.cydalin.mobilego.daemon.util.DirTransfer;

import com.cydalin.mobilego.DaemonSocket;

import java.io.IOException;

public class DirDecompressRunnable extends DirWorker implements Runnable {

	private String uid;
    public DirDecompressRunnable(String path, DaemonSocket socket, String uid) {
        super(path, socket);
        this.uid = uid;
    }

    @Override
    public void run() {
        try {
        	new DecompressDir().decompress(path, socket, uid);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
