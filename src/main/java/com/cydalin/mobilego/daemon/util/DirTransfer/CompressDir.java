/*
 * Streams a directory tree as a zip archive over a daemon socket, first using root commands to
 * loosen permissions so the files can be read. compress makes the whole tree accessible, then
 * calls getFilePaths to fill the shared files list. getFilePaths also sets useRoot whenever it had
 * to chmod something. compress then writes one entry per listed file, or a ".fail" marker entry
 * for any file that is still unreadable. The zip stream wraps the socket's output, so closing it
 * in the finally block ends the transfer, and the su process is exited there too.
 */
package com.cydalin.mobilego.daemon.util.DirTransfer;

import android.os.SystemClock;
import android.util.Log;

import com.cydalin.mobilego.DaemonSocket;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressDir {
    private static final String TAG = CompressDir.class.getSimpleName();
    /**
     * Absolute paths collected by getFilePaths; cleared at the start of each compress call so a
     * reused instance does not resend files from an earlier call.
     */
    List<String> files = new ArrayList<String>();
	/**
	 * Set by getFilePaths whenever it had to change a permission, which makes compress wait an
	 * extra 300 ms before streaming.
	 */
	private boolean useRoot = false;
	private RootExecutor rootExecutor = new RootExecutor();
	static final int MILLI_SECONDES_WATING_CHMOD_EFFECT = 300;
	
    public void compress(String src, DaemonSocket socket) throws IOException {
    	rootExecutor.chmodR_sh(src, "777");
    	SystemClock .sleep(MILLI_SECONDES_WATING_CHMOD_EFFECT*2);
        files.clear();
        getFilePaths(src);
        // With nothing to send, the socket is closed before any zip data is written, so the
        // receiver sees an empty stream rather than an empty archive.
        if (files.size() == 0) {
            Log.d(TAG, src + " has no files! close socket and return");
            socket.close();
            return;
        }
        Log.d(TAG, src + " has " + files.size() + " to compress and transfer");

        OutputStream os = socket.getOutputStream();
        if(useRoot) {
        	SystemClock.sleep(MILLI_SECONDES_WATING_CHMOD_EFFECT);
        }
        // Entry names drop the source prefix and the separator after it: with src
        // "/data/data/pkg", "/data/data/pkg/files/a.txt" becomes "files/a.txt".
        int srcLen = src.length();

        ZipOutputStream out = new ZipOutputStream(os);
        long t = System.currentTimeMillis();
        try {
            byte[] data = new byte[1024];
            for (String fname : files) {
                File f = new File(fname);
                // last chance to chmod.
                int count = 0;
                // Up to three more chmod 644 attempts, each in a fresh su, waiting 300, 600 then
                // 900 ms.
                while( !f.canRead() && count < 3 ) {
                    count++;
                    Log.d(TAG, "last time chmod " + fname + " " + count);
                    RootExecutor.chmod644InNewSu(fname);
                    SystemClock.sleep(MILLI_SECONDES_WATING_CHMOD_EFFECT*count);
                }
                if (!f.canRead()) {
                	Log.d(TAG, "can't read : " + fname + ", so place a flag file");
                    // A zero-length entry named "<relative path>.fail" records the unreadable
                    // file; the receiving side skips such names.
                    out.putNextEntry(new ZipEntry(fname.substring(srcLen + 1) + ".fail"));
                    out.closeEntry();
                    continue;
                } 

                out.putNextEntry(new ZipEntry(fname.substring(srcLen + 1)));
                BufferedInputStream bfis = new BufferedInputStream(new FileInputStream(fname));
                try {
                    int count1 = 0;
                    while ((count1 = bfis.read(data)) != -1) {
                        out.write(data, 0, count1);
                    }
                } finally {
                    bfis.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
            rootExecutor.exitSuProcess();
        }
        Log.d(TAG, "compress and transfer " + src + " done " + (System.currentTimeMillis() - t));
    }

    /**
     * Recurses depth-first, adding each regular file's absolute path to the files field; an
     * unreadable file is still listed and chmodded 644 so compress can try to read it later.
     */
    public void getFilePaths(String filePath) {
        File f = new File(filePath);
        if (f.isFile()) {
            files.add(f.getAbsolutePath());
            if( !f.canRead()) {
                useRoot = true;
            	rootExecutor.chmod644(f.getAbsolutePath());
            }
        } else if (f.isDirectory()) {
        	Log.d(TAG, "getFilePaths: "+f.getAbsolutePath());
            // Directories named "lib", and paths containing "app_acra-reports", are skipped
            // together with everything beneath them.
            if((!f.getName().equals("lib")) && (!excludeDir(f.getAbsolutePath()))) {
                // if lack permission, let root change the permission
            	int i = 0;
                // Up to three chmod 755 attempts, with a 300 ms wait each, until the directory can
                // be both listed and entered.
                while((!f.canRead() || !f.canExecute()) && i < 3) {
                	useRoot = true;
                	if (i > 0) {
						Log.d(TAG, "chmod 755 " + f.getAbsolutePath() + "  time : " + (i+1));
                	}
                	rootExecutor.chmod755(f.getAbsolutePath());
                	SystemClock.sleep(MILLI_SECONDES_WATING_CHMOD_EFFECT);
                	i++;
                }
                
                // This local array shadows the field; the recursive calls still add to the field.
                File[] files = f.listFiles();
                if (files != null){
	                for (File ff : files) {
	                    getFilePaths(ff.getAbsolutePath());
	                }
                } else {
                	Log.d(TAG, "list fail : "+f.getAbsolutePath());
                }
            }
        }
    }
    
    private boolean excludeDir(String dir){
        if (dir.contains("app_acra-reports")){
            return true;
        }
        return false;
    }
}
