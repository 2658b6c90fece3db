/*
 * Receives a zip archive from a daemon socket and unpacks it into a destination directory, using
 * root commands for permissions and ownership. decompress first makes the destination accessible
 * through openMode, and aborts by closing the socket if it still cannot be written. It then clears
 * the old contents with cleanDir and extracts each entry, recording the paths it writes. Finally
 * it hands ownership of the tree to the given owner, trying a recursive chown, then busybox, then
 * per-path chown through setOwner and setOwnerOfAllPaths. Entries named with ".fail" are skipped.
 */
package com.cydalin.mobilego.daemon.util.DirTransfer;

import android.os.SystemClock;
import android.util.Log;

import com.cydalin.mobilego.DaemonSocket;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecompressDir {
    private static final String TAG = "DecompressDir";
    private RootExecutor rootExecutor = new RootExecutor();
	static final int MILLI_SECONDES_WATING_CHMOD_EFFECT = 300;
    private final static String TEST_VERSION = "428";

    /**
     * Deletes every child except "lib" through root, then relists; this repeats at most three
     * times while more than one entry remains, so a directory left holding only "lib" or a single
     * other item ends the loop.
     */
    private void cleanDir(String sourceDir) {
        File f = new File(sourceDir);
        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            int i = 3;
            while ((files != null && files.length > 1)&& i > 0) {
                i--;
                Log.d(TAG, "cleanDir: " + sourceDir + " begin  with items : " + files.length);
                for (File ff : files) {
                    if (!ff.getName().equals("lib")) {
                        rootExecutor.cleanDir(ff.getAbsolutePath());
                    }
                }
                SystemClock.sleep(MILLI_SECONDES_WATING_CHMOD_EFFECT);
                files = f.listFiles();
                Log.d(TAG, "cleanDir : " + sourceDir + " done ");
            }
        }
    }

    /**
     * Probes writability by creating and deleting "test.tmp"; only an IOException counts as not
     * writable, so an already existing probe file still yields true and is then deleted.
     */
    private boolean isDirWriteable(String Dir) {
    	File touch = new File(Dir, "test.tmp");
    	boolean isDirWritable = true;
    	try{
    	    touch.createNewFile();
    	    touch.delete(); // remove the probe file again
    	} catch (IOException e) {
    		isDirWritable = false;
    	    // insufficient permission
    	    e.printStackTrace();
    	}
		return isDirWritable;
    }

    /**
     * Tries chmod 777 in a new su up to three times, waiting 300, 600 then 900 ms, and stops as
     * soon as checkMode777 passes; missing paths and non-directories are left alone.
     */
    private void openMode(String path) {
        File p = new File(path);
        if( !p.exists() || !p.isDirectory() ) {
        	Log.d(TAG, path +" is not dir. abort openMode");
            return;
        }
        int i = 0;
        while( !checkMode777(new File(path)) && i < 3) {
        	i++;
            RootExecutor.chmod777InNewSu(path);
            Log.d(TAG, "chmod : " + path + " -- "+ i);
            SystemClock.sleep(MILLI_SECONDES_WATING_CHMOD_EFFECT*i);
        }
    }

    /**
     * Tests the current process's read, write and execute access, not the literal mode bits.
     */
    private boolean checkMode777(File f) {
        return f.canRead() && f.canWrite() && f.canExecute();
    }

    /**
     * Wraps the value in single quotes for the shell and turns each embedded quote into '\'' so
     * that, for example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    /**
     * Collects the distinct parent directories of the extracted files, each keeping its trailing
     * slash, then sets the owner on every directory between rootPath and each parent.
     */
    private void setOwnerOfAllPaths(String rootPath, List<String> paths, String owner) {
        Set<String> hasSetFiles = new HashSet<String>();
        Set<String> parents = new HashSet<String>();
        for (String path : paths) {
            String parent = path.substring(0, path.lastIndexOf('/') + 1);
            parents.add(parent);
        }
        for (String parent : parents) {
            if (hasSetFiles.contains(parent)) continue;
            setOwnerAlongPath(parent, rootPath, hasSetFiles, owner);
        }
    }

    private void setOwnerAlongPath(String path, String rootPath, Set<String> hasSetFiles, String owner) {
        // Searching from one past rootPath's length skips the separator right after the root, so
        // the root itself is not changed. With rootPath "/data/data/pkg" (length 14) and path
        // "/data/data/pkg/files/sub/", the slashes at 20 and 24 yield "/data/data/pkg/files" and
        // then "/data/data/pkg/files/sub".
        int index = path.indexOf('/', rootPath.length() + 1);
        while (index != -1) {
            String curPath = path.substring(0, index);
            // hasSetFiles is shared across calls, so a directory common to several parents is
            // chowned only once.
            if (!hasSetFiles.contains(curPath)) {
            	rootExecutor.setOwner(curPath, owner);
                hasSetFiles.add(curPath);
            }
            index = path.indexOf('/', index + 1);
        }
    }

    public void decompress(String destPath, DaemonSocket socket, String owner) throws IOException {
        long t;

        Log.d(TAG, "decompress: check "+destPath+" mode ------start "+TEST_VERSION);
        if (!checkMode777(new File(destPath))) {
            openMode(destPath);
        }

        // Aborts only when the directory is still not fully accessible and the write probe also
        // fails.
        if (!checkMode777(new File(destPath))&&!isDirWriteable(destPath)) {
            Log.d(TAG, "lack permission , abort : "+destPath);
            socket.close();
            return;
        }

        Log.d(TAG, "decompress: check "+destPath+" mode ------ok");
        cleanDir(destPath);
        Log.d(TAG, "decompress: start --- " + destPath);
        t = System.currentTimeMillis();

        ZipInputStream zipIn = new ZipInputStream(socket.getInputStream());
        List<String> paths = new ArrayList<String>();
        try {
            // The trailing separator makes the prefix test below reject siblings, such as "/dest2"
            // when the destination is "/dest".
            String destCanonical = new File(destPath).getCanonicalPath() + File.separator;
            byte[] data = new byte[1024];
            ZipEntry entry = null;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String fname = entry.getName();
                
                if( fname.endsWith(".fail") ) {
                	Log.d(TAG, "ingore flag file : "+fname);
                	continue;
                }
                
                File f = new File(destPath, fname);
                // skip entries that would be written outside the destination
                if (!f.getCanonicalPath().startsWith(destCanonical)) {
                    Log.d(TAG, "skip entry outside destination : " + fname);
                    continue;
                }
                // Paths are recorded before the file is opened, so a file that then fails to open
                // is still passed to setOwner on the per-path fallback.
                paths.add(f.getAbsolutePath());
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }

                BufferedOutputStream bos;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(f));
                } catch (FileNotFoundException e) {
                	Log.d(TAG, " can't create and write " + f.getAbsolutePath());
                    continue;
                }
                int count;
                while ((count = zipIn.read(data)) != -1) {
                    bos.write(data, 0, count);
                }
                bos.close();
            }
            Log.d(TAG, "decompress: done --- " + destPath + " " + (System.currentTimeMillis() - t));

            long tt = System.currentTimeMillis();
            Log.d(TAG, "start set owner : " + destPath);
            // The owner is used as both user and group, e.g. owner "u1" gives chown -R 'u1:u1'
            // followed by the quoted destPath.
            String testCommand = "chown -R "+shellQuote(owner+":"+owner)+" "+shellQuote(destPath);
            if(RootExecutor.testCommand(testCommand)) {
            	Log.d(TAG, "done! " + testCommand);
            } else if( (rootExecutor.findBusybox()) ) {
            	Log.d(TAG, "use buybox chown -R");
            	rootExecutor.chownR(destPath, owner);
            } else {
            	Log.d(TAG, "can't use chown -R and find no busybox. so walk old way");
            	// Fallback: chown each extracted file, then the directories above them, wait one
            	// second, and exit the shared su process.
            	for (String p : paths) {
            		rootExecutor.setOwner(p, owner);
            	}
            	setOwnerOfAllPaths(destPath, paths, owner);
            	SystemClock .sleep( 1000 );	
            	rootExecutor.exitSuProcess();
            }

            tt = System.currentTimeMillis() - tt;
            Log.d(TAG, "set owner done : " + destPath + " " + tt);
        } finally {
            // Closing the zip stream also closes the socket's input stream it wraps.
            zipIn.close();
        }
    }

}
