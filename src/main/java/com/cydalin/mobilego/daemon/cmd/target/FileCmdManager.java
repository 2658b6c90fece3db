/*
 * Carries out the daemon's file commands, split into get requests (listing, properties, md5,
 * search, and streamed reads of files, thumbnails and screenshots) and set requests (create,
 * delete, rename, copy, move, channel bind and unbind, writes, data wiping and received-file
 * handling). Streamed transfers run on daemon threads, and each one accepts a connection on a
 * FileChannel kept per port in fileChannels. Write threads are also kept per path in mFileThreads
 * so that terminateFile can stop and join them. A port is opened by a bind set request before data
 * flows through it. Copy and move run on the calling thread and report progress through a
 * CutListener.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.cmd.rootMgr;
import com.cydalin.mobilego.daemon.connection.FileChannel;
import com.cydalin.mobilego.daemon.target.IFile;
import com.cydalin.mobilego.daemon.target.IFileAction;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.target.android.FileManager;
import com.cydalin.mobilego.daemon.target.android.UtilsFun;
import com.cydalin.mobilego.daemon.util.MediaFileUtil;
import com.cydalin.mobilego.daemon.util.NotEnoughSpaceException;
import com.cydalin.mobilego.daemon.util.TLog;
import com.cydalin.mobilego.database.FileReceivedDBHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * Routes each cmd by its Action through reponseGet or reponseSet, and owns the per-port channel
 * table and the per-path writer-thread table that those paths share.
 */
public class FileCmdManager extends TargetCmdManager {

    /**
     * The context is kept both in the superclass and here, because the runnables use it for
     * broadcasts, the content resolver, system services and private files.
     */
    public FileCmdManager(Context context) {
        super(context);

        this.context = context;
    }

    private Context context;

    private SoundPool soundPool;

    /** 创建线程后，需要将它放入Hashtable, 中途如果需要执行一些处理该线程的操作， 从Hashtable获取。 */
    private Hashtable<String, Thread> mFileThreads = new Hashtable<String, Thread>();
    /**
     * Lock object for the three thread-table accessors, which are called both from command
     * handling and from write threads.
     */
    Object mObject = new Object();

    /**
     * Hashtable.put throws NullPointerException for a null fileName or thread; otherwise any
     * thread already registered under the name is replaced.
     */
    public void AddFileThread(String fileName, Thread pThread) {
        synchronized (mObject) {
            if (mFileThreads == null) {
                mFileThreads = new Hashtable<String, Thread>();
            }
            mFileThreads.put(fileName, pThread);
        }
    }

    /**
     * Returns null when no thread is registered under the name, which terminateFile treats as
     * nothing to join.
     */
    public Thread GetFileThread(String fileName) {
        synchronized (mObject) {
            return mFileThreads.get(fileName);
        }
    }

    /**
     * Removing a name that is not present does nothing; a null name makes Hashtable.remove throw
     * NullPointerException.
     */
    public void RemoveFileThread(String fileName) {
        synchronized (mObject) {
            mFileThreads.remove(fileName);
        }
    }

    /**
     * Each channel is closed in turn and IOExceptions are ignored, so one failing channel does not
     * stop the rest. Nulling the table makes getFileChannel start a fresh one on the next use.
     */
    public void close() {
        if (fileChannels != null) {
            for (FileChannel fc : fileChannels.values()) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
            fileChannels = null;
        }
    }

    protected TargetType getTargetType() {
        return TargetType.file;
    }

    /**
     * Fetched from targetProvider on every call rather than cached in a field.
     */
    private IFileAction getTargetMgr() {

        return targetProvider.getFileProvider();
    }

    /**
     * Answers get requests; every path is passed through checkSdCardForEclair before the action
     * switch.
     */
    protected void reponseGet(ICmd cmd) throws Exception {
        IFileAction mgr = getTargetMgr();
        QueryElement ns = (QueryElement) cmd.getNS();
        ExeActionElement exeActionele = ns.getExeActionElement();
        Action action = exeActionele.getExeAction();
        String path = exeActionele.getPath();
        String hasChild = exeActionele.getHasChild();
        String option = exeActionele.getOption();
        String searchValue = exeActionele.getSearchValue();
        String param = ns.getParam();
        IFile filmeta;
        path = checkSdCardForEclair(path);
        TLog.v("FileCmdManager:reponseGet action: " + action.toString());
        switch (action) {
            case dir:
                boolean children = false;
                // Only the exact string "1" turns on child listing; null or any other value lists
                // without children.
                if (hasChild != null && hasChild.equals("1")) {
                    children = true;
                }
                IFile[] files;
                // With a param the listing is sent in pieces through a CutListener built from that
                // param. If its getOneMax() is zero or less, this branch sends no response at all.
                if (param != null) {
                    IQCutParam qCutParam = IQCutParam.fromParam(param);
                    if (qCutParam.getOneMax() > 0) {
                        CutListener qcl = new CutListener(cmd, qCutParam);
                        // A null option falls back to "all", the same default used by the unpaged
                        // branch below.
                        if (option != null) {
                            mgr.getOptionFilesForCut(path, children, option, qcl);
                        } else {
                            mgr.getOptionFilesForCut(path, children, "all", qcl);
                        }
                    }
                } else {
                    if (option != null) {
                        files = mgr.getOptionFiles(path, children, option);
                    } else {

                        files = mgr.getOptionFiles(path, children, "all");
                    }
                    // Without a param the whole array is sent in one response.
                    responseGet(cmd, getTargetType(), files);

                }

                break;
            case prop:
                filmeta = mgr.getFileProp(path);
                responseGet(cmd, getTargetType(), filmeta);
                break;
            // These three actions are handed to a background thread, so this method returns before
            // any bytes are sent.
            case read:
            case thumbnail:
            case screenshot:
                TLog.v("FileCmdManager:reponseGet, " + action);
                operateFileChannelFile(action, cmd, exeActionele);
                break;
            case md5:
                String md5 = mgr.getFileMd5(path);
                responseMd5(cmd, md5);
                break;
            // Search results are sent only in paged form; a missing param or a non-positive
            // getOneMax() leaves the command without a reply from here.
            case search:

                if (param != null) {
                    IQCutParam qCutParam = IQCutParam.fromParam(param);
                    if (qCutParam.getOneMax() > 0) {
                        CutListener qcl = new CutListener(cmd, qCutParam);
                        mgr.searchFile(path, searchValue, qcl);
                    }
                }
                break;
                case searchprop:
                    filmeta = mgr.getSearchFileProp(path);
                    responseGet(cmd, getTargetType(), filmeta);
                    break;

        }
    }

    /**
     * Checks run in this order: null paths, missing source, existing destination, free space, then
     * creating the destination; the first failing check returns its code. The copy itself runs
     * synchronously through copyRunnable.run on this thread, not on a new thread.
     */
    private int copyFile(String srcPath, String destPath, ICmd cmd) {
        if (srcPath == null || destPath == null) {
            return IFileAction.FILE_PATH_NULL;
        }
        try {
            File srcF = new File(srcPath);
            File destF = new File(destPath);
            if (!srcF.exists()) {
                return IFileAction.FILE_NO_EXIST;
            }
            if (destF.exists()) {
                return IFileAction.FILE_ALREADY_EXIST;
            }
            // Space is checked for the full source length against the destination's absolute path.
            if(!this.getTargetMgr().hasEnoughSpace(destF.getAbsolutePath(), srcF.length())){
                return IFileAction.NOT_ENOUGH_SPACE;
            }
            // The destination is created empty before copying; createNewFile returns false if a
            // file with that name appeared after the exists check.
            if (!destF.createNewFile()) {
                return IFileAction.FILE_CREATE_FILE_FAILED;
            }
            copyRunnable run = new copyRunnable();
            run.cmd = cmd;
            run.srcFile = srcF;
            run.destFile = destF;
            run.run();
            return run.err;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // the space check or creating the destination file threw
        return IFileAction.FILE_CREATE_FILE_FAILED;
    }

    /**
     * Uses the same checks and order as copyFile, then tries a rename before falling back to a
     * copy.
     */
    private int cutFile(String srcPath, String destPath, ICmd cmd) {
        if (srcPath == null || destPath == null) {
            return IFileAction.FILE_PATH_NULL;
        }
        try {
            File srcF = new File(srcPath);
            File destF = new File(destPath);
            if (!srcF.exists()) {
                return IFileAction.FILE_NO_EXIST;
            }
            if (destF.exists()) {
                return IFileAction.FILE_ALREADY_EXIST;
            }
            if(!this.getTargetMgr().hasEnoughSpace(destF.getAbsolutePath(), srcF.length())){
                return IFileAction.NOT_ENOUGH_SPACE;
            }
            if (!destF.createNewFile()) {
                return IFileAction.FILE_CREATE_FILE_FAILED;
            }
            // A successful rename is reported as a single progress step, index 1 of count 1,
            // through a listener built on a fresh IQCutParam.
            if (srcF.renameTo(destF)) {
                IQCutParam qCutParam = new IQCutParam();
                CutListener qcl = new CutListener(cmd, qCutParam);
                responseProgress(cmd, qcl, 1, 1);
            } else {
                copyRunnable run = new copyRunnable();
                run.cmd = cmd;
                run.srcFile = srcF;
                run.destFile = destF;
                // With isCut set, copyRunnable deletes the source once the whole length has been
                // written (or at once for an empty file).
                run.isCut = true;
                run.run();
                return run.err;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return IFileAction.FILE_CREATE_FILE_FAILED;
        }
        return IFileAction.SUCCEED;
    }

    /**
     * Answers set requests. Every action except write ends with either a success response or an
     * error report built from err.
     */
    protected void reponseSet(ICmd cmd, QueryElement ns, Action action) throws Exception {
        IFileAction mgr = getTargetMgr();
        ExeActionElement exeActionele = ns.getExeActionElement();
        String path = exeActionele.getPath();
        if (path == null) {
            // The listed actions take their input from the port or from the first target rather
            // than from path, so they may arrive without one. terminate with a null path makes
            // terminateFile use the first channel it finds.
            if (action != Action.bind && action != Action.unbind && action != Action.terminate && action != Action.copy && action != Action.move && action != Action.revert
                    && action != Action.wipedata && action != Action.stopwipedata) {
                throw new NullPointerException(
                        "path is null");
            }
        }else {
            path = checkSdCardForEclair(path);
        }
        // The first target supplies the source and destination for copy and move. With no target,
        // both stay null and copyFile or cutFile return FILE_PATH_NULL.
        IFile srcFile = (IFile) ns.getFirstTarget();
        String srcPath = null;
        String destPath = null;
        if (srcFile != null) {
            srcPath = srcFile.getSrcPath();
            destPath = srcFile.getDestPath();
        }

        TLog.v("FileCmdManager:reponseSet action: " + action.toString());
        // Zero means success. Actions that do not set err (bind, unbind, terminate, read, revert,
        // stopwipedata, receivefile) report success unless they throw.
        int err = 0;
        switch (action) {
            case create:
                err = mgr.createFile(path, exeActionele.isDir());
                break;
            case del:
                err = mgr.delFile(path);
                break;
            case rename:
                err = mgr.renameFileTo(path, exeActionele.getNewName());
                break;
            case bind:
                initFileChannel(exeActionele.getPort());
                break;
            case unbind:
                closeFileChannel(exeActionele.getPort());
                break;
            case terminate:
                terminateFile(cmd, exeActionele.getOperation(), path);
                break;
            // A read set request does no work here and is answered with success.
            case read:

                break;
            // The write thread sends its own length and end responses, so this returns before the
            // success response below.
            case write:
                operateFileChannelFile(action, cmd, exeActionele);
                return;
            case updateid:
                err = mgr.updateFileId(path, exeActionele.getUid());
                break;
            case copy:
                err = copyFile(srcPath, destPath, cmd);
                break;
            case move:
                err = cutFile(srcPath, destPath, cmd);
                break;
            // Wakes the screen and, if it is on, plays the default notification sound. Failures
            // there are only printed, so the privacy settings screen still opens.
            case revert:
                try {
                    UtilsFun.setScreenOn();
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm.isScreenOn()) {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(context, notification);
                        r.play();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
                // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a
                // non-Activity context such as this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                break;
            case wipedata:
                err = mgr.wipeData();
                break;
            case stopwipedata:
                // Clears a static flag on FileManager that is shared by every user of that class.
                FileManager.IS_CLEAR_DATA = false;
                break;
            // Media files are scanned into the media store, the path is stored in the
            // received-files database, and then a broadcast carries the path as the "path" extra.
            case receivefile:
                Intent i = new Intent();
                i.setAction("com.cydalin.mobilego.receive.file");
                i.putExtra("path", path);
                if (MediaFileUtil.isAudioFileType(path) || MediaFileUtil.isVideoFileType(path) || MediaFileUtil.isImageFileType(path)) {
                    try {
                        // A failed scan is only logged, so the database insert and the broadcast
                        // still happen.
                        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
                    } catch (Exception e) {
                        Log.e("FileCmdManager", e.toString());
                    }
                }

                FileReceivedDBHelper.getInstance(context).insertData(path);

                context.sendBroadcast(i);
                break;
        }

        if (err == 0) {
            responseSetSuccess(cmd, getTargetType());
        } else {
            // The error code is sent together with the message the file provider gives for it.
            getCmdManager().reportErrorException(cmd, err, mgr.getErrorMsg(err));
        }
    }

    /**
     * Takes the text from index 1 up to the first occurrence of the marker string, then the part
     * after the last "/", and treats that as a package name. A package that is not installed gives
     * a uid of 0.
     */
    private int getAppUid(String path) {
        int uid = 0;

        try {
            String packageName = path.substring(1, path.indexOf("\'*/* "));
            packageName = packageName.substring(packageName.lastIndexOf("/") + 1);

            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);

            uid = info.applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return uid;
    }

    /**
     * Only below API level 8 (FROYO) is the path changed. The whole path is lowercased and the
     * leading "/mnt" of "/mnt/sdcard/" is dropped, so "/MNT/SDCARD/Music/a.mp3" becomes
     * "/sdcard/music/a.mp3". On newer versions the path is returned unchanged.
     */
    private String checkSdCardForEclair(String path) {
        if (path == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            path = path.toLowerCase();
            if (path.startsWith("/mnt/sdcard/")) {
                path = path.substring(4);
            }
        }
        return path;
    }

    /**
     * Stops the transfer on the channel that serves path, then waits for its write thread if one
     * is registered.
     */
    protected void terminateFile(ICmd cmd, Action action, String path) throws Exception {
        // With no channels there is nothing to stop, and the call returns without error.
        if (fileChannels == null || fileChannels.size() <= 0) {
            return;
        }

        TLog.v("terminateFile, path: " + path);
        FileChannel fc = null;

        for (FileChannel fileChannel : fileChannels.values()) {
            // A null path picks the first channel in the Hashtable's iteration order, whichever
            // transfer it is serving.
            if (path == null) {
                TLog.w("terminateFile," + "path is null");
                fc = fileChannel;
                break;
            } else {
                String readFile = fileChannel.curReadFile();
                String writeFile = fileChannel.curWriteFile();
                // && binds tighter than ||, so each null check guards only its own comparison.
                // Matching ignores case against the file currently being read or written.
                if (readFile != null && path.equalsIgnoreCase(readFile) || writeFile != null && path.equalsIgnoreCase(writeFile)) {
                    fc = fileChannel;

                    break;
                }
            }
        }

        if (fc == null) {
            TLog.e("terminateFile, file channel is not found for this file.");
            // The caller's reportErrorException path is skipped; the exception propagates out of
            // reponseSet.
            throw new IOException("Not current file.");
        }

        // 将线程中停止，不是一起中断
        Thread pTherad = path == null ? null : GetFileThread(path);
        // Only read and write stop the channel, and only while it is busy with that direction; any
        // other action stops nothing but still waits for a registered thread.
        switch (action) {
            case read:
                if (fc.isRead()) {
                    fc.stopRead();
                }
                break;
            case write:
                if (fc.isWrite()) {
                    fc.stopWrite();
                }
                break;
        }

        try {
            if (pTherad != null) {

                TLog.v("terminateFile, join thread.");

                // Blocks until the write thread finishes, including its finally block that closes
                // the client socket.
                pTherad.join();
            }
            // With a null path the remove throws NullPointerException, which the empty catch
            // swallows; an interrupted join also skips the remove.
            RemoveFileThread(path);
        } catch (Exception e) {
        }

    }

    /**
     * Created lazily by getFileChannel and set to null again by close().
     */
    private Hashtable<Integer, FileChannel> fileChannels;

    /**
     * Returns the channel for the port, creating and storing a new one when none exists, so the
     * result is never null.
     */
    public FileChannel getFileChannel(int port) {
        if (fileChannels != null) {
            FileChannel fc = fileChannels.get(port);
            if (fc != null) {
                return fc;
            }
        } else {
            fileChannels = new Hashtable<Integer, FileChannel>();
        }
        FileChannel fc = new FileChannel(port);
        fileChannels.put(port, fc);
        return fc;
    }

    /**
     * Creates the channel for the port if needed, then asks it to open its port.
     */
    private void initFileChannel(int port) throws IOException {
        FileChannel fc = getFileChannel(port);
        if (fc == null) {
            return;
        }
        fc.initPort();
    }

    /**
     * Refuses with UnsupportedOperationException while the channel is reading or writing. A closed
     * channel stays in the table, so a later bind on that port reuses the same object.
     */
    private void closeFileChannel(int port) throws IOException {
        if (fileChannels != null) {
            FileChannel fc = fileChannels.get(port);
            if (fc != null) {
                if (fc.isRead() || fc.isWrite()) {
                    throw new UnsupportedOperationException("port is working\u00b0\u00a3");
                }
                fc.close();
            }
        }
    }

    /**
     * Each transfer gets its own thread named "fileChannel". Only write threads are registered
     * under their path, so terminateFile can join writes but finds no thread for reads.
     */
    private void operateFileChannelFile(Action action, ICmd cmd, ExeActionElement eae) throws Exception {
        FileChannel fc = getFileChannel(eae.getPort());
        TLog.v("FileCmdManager:operateFileChannelFile, create a thread to do action:" + action.toString());
        Runnable run = new FcRunnable(fc, action, cmd, eae);
        Thread pTherad = new Thread(run, "fileChannel");

        if (action.equals(Action.write)) {
            AddFileThread(eae.getPath(), pTherad);
        }
        // As a daemon thread, it does not keep the process's JVM alive if other threads end.
        pTherad.setDaemon(true);
        pTherad.start();
    }

    /**
     * Runs one transfer on a channel. Every outcome ends by closing the channel's client
     * connection in the finally block.
     */
    private class FcRunnable implements Runnable {

        private FileChannel fc;
        private Action action;
        private ICmd cmd;
        private ExeActionElement eae;

        private FcRunnable(FileChannel pFc, Action pAction, ICmd pCmd, ExeActionElement pEae) {
            fc = pFc;
            action = pAction;
            cmd = pCmd;
            eae = pEae;
        }

        public void run() {
            try {
                // A write waits for an earlier write on the same channel, polling once a second.
                // After eight sleeps, the ninth check that still finds it busy throws, and the
                // exception is reported against cmd.
                if (action == Action.write) {
                    int waitCount = 0;
                    while (fc.isWrite()) {
                        waitCount++;
                        if (waitCount > 8) {
                            throw new UnsupportedOperationException("port is writing");
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // startAccept follows this log line and waits for the remote side to connect
                // before any response about the transfer is sent.
                TLog.d(" before fc.startAccept() ");
                // 建立连接 start server
                fc.startAccept();
                TLog.d(" after fc.startAccept() ");
                // After the connection is accepted, a broadcast announces connection state 1.
                Intent intent = new Intent();
                intent.putExtra("com.mobilego.mobile.connection_state", 1);
                intent.setAction("com.mobilego.mobile.action.connect");
                context.sendBroadcast(intent);

                // The request param is turned into two params on the same IQCutParam, with
                // timeCount 2: the start param has timeIndex 0 and the end param has timeIndex 1.
                // Without a param both stay null, and responseFileOperationEnd then writes
                // nothing.
                QueryElement qe = (QueryElement) cmd.getNS();
                String param = qe.getParam();
                String starParam = null;
                String endParam = null;
                if (param != null) {
                    IQCutParam qCutParam = IQCutParam.fromParam(param);
                    qCutParam.timeIndex = 0;
                    qCutParam.timeCount = 2;
                    starParam = qCutParam.toParam();
                    qCutParam.timeIndex = 1;
                    endParam = qCutParam.toParam();
                }

                String path = eae.getPath();

                switch (action) {
                    case read: {

                        TLog.v("FileCmdManager::FcRunnable read file." + eae.getPath());
                        // Content URIs are read through a file descriptor from the content
                        // resolver. A stat size of zero or less falls through to the final
                        // zero-length response.
                        if (path.startsWith("content://")) {
                            String uri = eae.getPath();
                            Uri mUri = Uri.parse(uri);
                            ParcelFileDescriptor pfdSdCard = context.getContentResolver().openFileDescriptor(mUri, "r");
                            long fileLenght = pfdSdCard.getStatSize();
                            if (fileLenght > 0) {
                                FileInputStream in = new FileInputStream(pfdSdCard.getFileDescriptor());
                                responseLength(cmd, getTargetType(), starParam, fileLenght);
                                long ret = fc.readFile(path, in, fileLenght);
                                // A short transfer is only logged; the end response is sent
                                // anyway.
                                if (ret != fileLenght) {
                                    TLog.e("FileCmdManager::FcRunnable read file failed: " + eae.getPath());
                                }
                                responseFileOperationEnd(cmd, getTargetType(), endParam);
                                return;
                            }
                        } else if (path.startsWith("file://")) {
                            // The URL is tried as given and then URL-decoded. If both fail, the
                            // final zero-length response is sent.
                            if (readURLfile(path, starParam, endParam)) {
                                return;
                            } else {
                                if (readURLfile(URLDecoder.decode(path), starParam, endParam)) {
                                    return;
                                }

                            }
                        } else {
                            // File.length() is 0 for a missing file, so a missing or empty file
                            // also ends with the zero-length response.
                            File srcF = new File(path);
                            long fileLenght = srcF.length();

                            if (fileLenght > 0) {
                                responseLength(cmd, getTargetType(), starParam, fileLenght);
                                long ret = fc.readFile(path, fileLenght);
                                if (ret != fileLenght) {
                                    TLog.e("FileCmdManager::FcRunnable read file failed: " + eae.getPath());
                                }
                                responseFileOperationEnd(cmd, getTargetType(), endParam);
                                return;
                            }
                        }
                    }
                        break;
                    case write: {
                        TLog.v("FileCmdManager::FcRunnable write file: " + eae.getPath());
                        String filePath = eae.getPath();
                        long dataLen = eae.getLength();

                        IFileAction mgr = getTargetMgr();

                        // Content URIs skip the free-space check, and a length of -1 makes
                        // responseLength send no length element.
                        if (filePath.startsWith("content://")) {
                            responseLength(cmd, getTargetType(), starParam, -1);

                            fc.writeFile(context, filePath, dataLen);
                            responseFileOperationEnd(cmd, getTargetType(), endParam);

                            RemoveFileThread(filePath);
                            break;
                        }

                        // The space check uses the path before checkSdCardForEclair is applied;
                        // NotEnoughSpaceException goes to reportException.
                        if(!mgr.hasEnoughSpace(filePath, dataLen)) {
                            throw new NotEnoughSpaceException();
                        }


                        // A zero or negative declared length sends nothing from this branch and
                        // ends with the final zero-length response.
                        if (dataLen > 0) {
                            responseLength(cmd, getTargetType(), starParam, -1);
                            path = checkSdCardForEclair(path);
                            long ret = fc.writeFile(path, dataLen);
                            if (ret != dataLen) {
                                TLog.e("FileCmdManager::FcRunnable write file failed: " + eae.getPath());
                            }
                            responseFileOperationEnd(cmd, getTargetType(), endParam);
                            RemoveFileThread(path);
                        }
                        break;
                    }
                    case thumbnail:
                        TLog.v("FileCmdManager::FcRunnable thumbnail file: " + eae.getPath());
                        // The request is built from the command's media id, path, media type and
                        // scaled height and width.
                        ITarget.ItemThumbnail it = new ITarget.ItemThumbnail();
                        it.id = eae.getMediaId();
                        it.path = eae.getPath();
                        it.type = eae.getMediaType();
                        it.height = eae.getThumbnailScaleHeight();
                        it.width = eae.getThumbnailScaleWidth();
                        byte[] bt = null;
                        try {
                            bt = targetProvider.getThumbnailProvider().readThumbnail(it);
                        } catch (Exception e) {
                            // Any failure in the thumbnail provider is logged and treated the same
                            // as no data.
                            TLog.e("FileCmdManager::FcRunnable thumbnail", e);
                        }

                        // Without data, the final zero-length response is sent.
                        if (bt != null && bt.length > 0) {
                            responseLength(cmd, getTargetType(), starParam, bt.length);
                            fc.upLoadBytes(bt);
                            long size = bt.length;
                            responseFileOperationEnd(cmd, getTargetType(), endParam);
                            return;
                        }

                        break;
                    case screenshot:
                        // 先要判断是否有root权限
                        boolean isRoot = rootMgr.isPhoneRooted();
                        // On a rooted device rootRun runs synchronously on this thread. Otherwise
                        // only the end response is attempted, and with the null end param it
                        // writes nothing.
                        if (isRoot) {
                            rootRun run = new rootRun();
                            run.context = context;
                            run.fc = fc;
                            run.cmd = cmd;
                            run.run();
                        } else {
                            responseFileOperationEnd(cmd, getTargetType(), endParam);
                        }

                        break;
                }
                // Reached by every case that breaks instead of returning, and signals zero bytes
                // to the remote side.
                responseLength(cmd, getTargetType(), null, 0);
            } catch (Exception e) {

                // Covers the busy-port exception, NotEnoughSpaceException and any failure from the
                // channel or the content resolver.
                getCmdManager().reportException(cmd, e);

            } finally {
                // 关闭传输 socket
                fc.CloseClient();
            }

        }

        /**
         * Returns true only when the URL's path names an existing file with a positive length and
         * the stream was sent. A malformed URL or any other exception gives false, so the caller
         * can try again. The URL string, not the file path, is passed to fc.readFile.
         */
        private boolean readURLfile(String filePath, String starParam, String endParam) {
            try {
                URL url = new URL(filePath);
                File mFile = new File(url.getPath());
                if (mFile.exists()) {

                    long dataLen = mFile.length();
                    if (dataLen > 0) {
                        FileInputStream in = new FileInputStream(mFile);
                        responseLength(cmd, getTargetType(), starParam, dataLen);
                        long ret = fc.readFile(filePath, in, dataLen);
                        if (ret != dataLen) {
                            TLog.e("FileCmdManager::FcRunnable read file failed: " + eae.getPath());
                        }
                        responseFileOperationEnd(cmd, getTargetType(), endParam);

                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

    }

    /**
     * Forwards the index and count to the listener's responseSubGet with no data.
     */
    private void responseProgress(ICmd cmd, ITargetAction.ICutListener cListener, int index, int count) {
        cListener.responseSubGet(index, count, null);
    }

    /**
     * A negative length sends the response without an ExeActionElement, so only the param goes
     * out. Zero and positive lengths are sent as text.
     */
    private void responseLength(ICmd cmd, TargetType type, String param, long length) {
        ExeActionElement ele = null;
        if (length >= 0) {
            ele = new ExeActionElement();
            ele.setLength(String.valueOf(length));
        }
        getCmdManager().writerResponse(cmd, type, param, ele, null);
    }


    /**
     * A null param writes nothing, so end responses go out only for commands that carried a param.
     */
    private void responseFileOperationEnd(ICmd cmd, TargetType type, String param) {
        if (param != null) {
            getCmdManager().writerResponse(cmd, type, param, null, null);
        }
    }

    /**
     * The md5 reply carries no target type and no param.
     */
    private void responseMd5(ICmd cmd, String md5) {
        ExeActionElement ele = new ExeActionElement();
        ele.md5 = md5;
        getCmdManager().writerResponse(cmd, null, null, ele, null);
    }

    /**
     * 生成读取输入流
     *
     * @param path
     * @return 文件输入流
     */
    public InputStream getInputStream(String path) throws FileNotFoundException {
        // Throws FileNotFoundException if the file cannot be opened; rootRun uses this to open the
        // framebuffer device.
        return new FileInputStream(new File(path));
    }

    /**
     * Copies srcFile to destFile and reports progress through a CutListener. Callers invoke run
     * directly, so it executes on their thread and they read err afterwards.
     */
    private class copyRunnable implements Runnable {
        public ICmd cmd;
        public File srcFile;
        public File destFile;
        public boolean isCut = false;
        /** FILE_CREATE_FILE_FAILED when the copy failed, else 0 */
        public int err = 0;

        public void run() {
            IQCutParam qCutParam = new IQCutParam();
            CutListener qcl = new CutListener(cmd, qCutParam);
            try {
                long filelength = srcFile.length();
                FileInputStream fis = new FileInputStream(srcFile);
                FileOutputStream fos = new FileOutputStream(destFile);

                // 4 * 256 * 1024 = 1,048,576 bytes, so each read moves at most 1 MiB.
                int bufsize = 4 * 256 * 1024;

                byte[] buf = new byte[bufsize];
                int readLen = 0;
                int dotCount = 0;
                long curPercent = 0;

                long cutTotal = 0;
                // An empty source is reported as step 0 of 1, and for a move it is deleted at
                // once; the read loop then finds nothing to copy.
                if (srcFile.length() == 0) {
                    responseProgress(cmd, qcl, 0, 1);
                    if (isCut) {
                        srcFile.delete();
                    }
                }

                // 进度按每4个缓冲区（4MB）计一次
                int totalNum = (int) (srcFile.length() / (4L * bufsize));

                // 如果除不净整数的话，将其拆分补上
                if (srcFile.length() % (4L * bufsize) != 0) {
                    totalNum++;
                }
                // For example, a 10 MiB file gives 10 / 4 = 2 with a remainder, so totalNum is 3.
                int curNum = 0;
                // The loop stops when read returns -1 at end of stream.
                while ((readLen = fis.read(buf)) > 0) {
                    cutTotal += readLen;
                    fos.write(buf, 0, readLen);

                    // the whole length is read: this is the last read, report the total
                    if (cutTotal >= filelength) {
                        // Continuing the 10 MiB example: reads 4 and 8 report steps 0/3 and 1/3,
                        // and the tenth read reaches the full length and reports 2/3.
                        responseProgress(cmd, qcl, totalNum - 1, totalNum);
                        if (isCut) {
                            srcFile.delete();
                        }
                    } else {
                        curPercent = cutTotal * 100 / filelength;
                    }

                    curNum++;

                    // Intermediate progress is sent once every four buffers, which is 4 MiB per
                    // step.
                    if (curNum % 4 == 0) {
                        responseProgress(cmd, qcl, dotCount, totalNum);
                        dotCount++;
                    }

                }
                fis.close();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                // A failure is reported to the listener as index 0 of count 0.
                responseProgress(cmd, qcl, 0, 0);
                err = IFileAction.FILE_CREATE_FILE_FAILED;
            }
        }
    }

    /**
     * Reads the raw framebuffer with root help and streams it over the channel. Its mode is
     * widened only for the read and set back to 660 afterwards.
     */
    public class rootRun implements Runnable {
        public Context context;
        public FileChannel fc;
        public ICmd cmd;

        public void run() {
            rootMgr rootMgr = cmdManager.rootMgr();
            String consolePath;
            consolePath = context.getPackageCodePath();
            // the mode an installed package's code has: no one else may write it
            String command = "chmod 644 " + consolePath;
            rootMgr.runRootCommand(command);

            // the framebuffer (root:graphics 660) is made readable for this read only
            consolePath = "/dev/graphics/fb0";
            command = "chmod 664 " + consolePath;
            // The screenshot is taken only when the chmod command reports success; otherwise
            // nothing is sent from here.
            if (rootMgr.runRootCommand(command) == true) {

                int h = 0;
                int w = 0;
                // The default of 2 bytes per pixel is replaced by the size the display's pixel
                // format reports.
                int bytepp = 2;
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                Display d = wm.getDefaultDisplay();
                d.getMetrics(dm);
                h = dm.heightPixels;
                w = dm.widthPixels;

                int fmt = d.getPixelFormat();
                final android.graphics.PixelFormat info = new android.graphics.PixelFormat();
                android.graphics.PixelFormat.getPixelFormatInfo(fmt, info);
                bytepp = info.bytesPerPixel;

                // For example, 1080 x 1920 at 4 bytes per pixel gives 8,294,400 bytes.
                int dataLen = h * w * bytepp;
                byte[] data = new byte[dataLen];
                // 至少等待3秒
                try {
                    // The length response is sent only after this wait.
                    Thread.sleep(3000);
                    responseLength(cmd, getTargetType(), null, dataLen);
                    InputStream fis = getInputStream(consolePath);
                    DataInputStream dis = new DataInputStream(fis);
                    // readFully reads exactly dataLen bytes or throws EOFException, which is
                    // printed and skips the send.
                    dis.readFully(data);
                    // The raw bytes go to the app's private file "screenshot", which replaces the
                    // previous capture.
                    FileOutputStream output = context.openFileOutput("screenshot", Context.MODE_PRIVATE);
                    output.write(data, 0, dataLen);
                    File cacheFile = context.getFileStreamPath("screenshot");

                    // The cached copy is streamed over the channel, using its length as written.
                    fc.readFile(cacheFile.getAbsolutePath(), cacheFile.length());
                    // 发送结束命令到PC端
                    responseFileOperationEnd(cmd, getTargetType(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after both a successful send and a caught failure, so the device's mode is
                // always set back.
                rootMgr.runRootCommand("chmod 660 " + consolePath);
            }

        }
    }

}
