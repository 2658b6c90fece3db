package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.cydalin.mobilego.DaemonServerSocket;
import com.cydalin.mobilego.DaemonSocket;
import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.cmd.rootMgr;
import com.cydalin.mobilego.daemon.target.IFileAction;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.util.DirTransfer.DirCompressRunnable;
import com.cydalin.mobilego.daemon.util.DirTransfer.DirDecompressRunnable;
import com.cydalin.mobilego.daemon.util.DirTransfer.RootExecutor;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileStreamCmdManager extends TargetCmdManager {

    static {
        System.loadLibrary("file_stream_server");
    }

    public final static int DIR_TRANSFER_SERVER_PORT = 7869;

    private final static String TAG = "FileStreamCmdManager";

    private final static long mMaxFileSize = 0x80000000L; // 2G
    private static DaemonServerSocket server;

    private int mPort;

    private DaemonServerSocket serverSocket;
    public ExecutorService executorService;

    private int id;
    private long size;
    private int mmsPort;

    private static final int ERROR_NO_ENOUGH_SPACE = 21;
    private static final int ERROR_CREATE_FILE_FAILED = 8;
    private static final int ERROR_FILE_NOT_EXIST = 24;
    private static final int ERROR_CREATE_THUMBNAIL_FAILED = 25;
    private static final int ERROR_CREATE_SERVER_FAILED = 1;
    private static final int ERROR_OPEN_FILE_FAILED = 10;
    private static final int ERROR_INVALID_PARAMETER = 14;
    private static final int ERROR_FILE_TOO_LARGE = 22;


    public FileStreamCmdManager(Context context) {
        super(context);
    }

    @Override
    public void close() {
        Log.d("FileStream", "close");
        StopServerFromJNI(mPort);
    }

    @Override
    protected TargetType getTargetType() {
        return TargetType.filestream;
    }

    private IFileAction getTargetMgr() {
        return targetProvider.getFileProvider();
    }

    private Action GetAction(ICmd cmd) {
        QueryElement queryElement = (QueryElement) cmd.getNS();
        ExeActionElement exeActionElement = queryElement.getExeActionElement();
        return exeActionElement.getExeAction();
    }

    private String GetFilePath(ICmd cmd) {
        QueryElement queryElement = (QueryElement) cmd.getNS();
        ExeActionElement exeActionElement = queryElement.getExeActionElement();
        return exeActionElement.getPath();
    }

    private long GetFileSize(ICmd cmd) {
        QueryElement queryElement = (QueryElement) cmd.getNS();
        ExeActionElement exeActionElement = queryElement.getExeActionElement();
        return exeActionElement.getLength();
    }

    private int GetPort(ICmd cmd) {
        QueryElement queryElement = (QueryElement) cmd.getNS();
        ExeActionElement exeActionElement = queryElement.getExeActionElement();
        return exeActionElement.getPort();
    }

    private native int StartServerFromJNI(int port);

    private native int StopServerFromJNI(int port);

    private native int UploadFileFromJNI(int port, String path, long size, long freeSpace,
            boolean create);

    private native byte[] UploadFileDataFromJNI(long size);

    private native int UploadThumbnailFileFromJNI(int port, long size);

    private native int DownloadFileFromJNI(int port, String path);

    private native int DownloadThumbnailFromJNI(int port, byte[] data, long size);

    private static long GetFileSize(String path) {
        File file = new File(path);
        return file.length();
    }

    private static boolean IsFileExist(String path) {
        boolean result = false;

        try {
            File file = new File(path);
            result = file.exists();
        } catch (Exception e) {
            // ignore...
        }

        return result;
    }

    private static long GetFreeSpace(String path) {
        String strParent = new String(path);
        String strExistPath = new String();
        long freeSpace = -1;

        // find the latest path which exists.
        do {
            int pos = strParent.lastIndexOf("/");
            if (pos != -1) {
                strParent = strParent.substring(0, pos);

                if (true == IsFileExist(strParent)) {
                    strExistPath = strParent;
                    break;
                }
            } else {
                break;
            }
        } while (true);
        Log.d("FileStream", "Dev Path: " + strExistPath);

        try {
            StatFs statFs = new StatFs(strExistPath);
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            freeSpace = blockSize * availableBlocks;
        } catch (Exception e) {
            Log.e("FileStream", "GetFreeSpace exception: " + e.toString());
            freeSpace = -1;
        }

        return freeSpace;
    }

    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    private void responseLength(ICmd cmd, TargetType type, String action, long len) {
        ExeActionElement exeActionElement = null;

        if (len >= 0) {
            exeActionElement = new ExeActionElement();
            exeActionElement.setLength(String.valueOf(len));
        }

        getCmdManager().writerResponse(cmd, type, action, exeActionElement, null);
    }

    private void responseNewPort(ICmd cmd, TargetType type, String action, long len) {
        ExeActionElement exeActionElement = null;

        if (len >= 0) {
            exeActionElement = new ExeActionElement();
            exeActionElement.setPort(String.valueOf(len));
        }

        getCmdManager().writerResponse(cmd, type, action, exeActionElement, null);
    }

    @Override
    protected void reponseGet(ICmd cmd) throws Exception {
        Action action = GetAction(cmd);
        switch (action) {
            case read:
                DoReadFile(cmd);
                break;
            case thumbnail:
                DoFileThumbnail(cmd);
                break;
            case mmspart:
                DoMMSPart(cmd);
                break;
            default:
                throw new UnsupportedOperationException("unsupported action.");
        }

    }

    @Override
    protected void reponseSet(ICmd cmd, QueryElement queryElement, Action action) throws Exception {

        switch (action) {
            case mmspart:
                DoThumbnailWriteFile(cmd);
                break;
            case bind:
                DoBind(cmd);
                break;
            case unbind:
                DoUnBind(cmd);
                break;
            case write:
                DoWriteFile(cmd, false);
                break;
            case create:
                DoWriteFile(cmd, true);
                break;
            case insertmmspart:
                getFileData(cmd);
                break;
            case bindmms:
                getPort(cmd);
                break;
            case initmms:
                acceptConnections(cmd);
                break;
            case unbindmms:
                closeConnections();
                break;
            default:
                throw new UnsupportedOperationException("unsupported action.");
        }

    }

    private int GetAvailabePort(int start_port) {
        ServerSocket tmpSer = null;
        int port = 0;
        // check if the port is available.
        try {
            int i = 0;
            for (i = 0; i < 20; ++i) {
                try {
                    tmpSer = new ServerSocket(start_port + i);
                    port = tmpSer.getLocalPort();
                    Log.v("FileStream", "new port:" + String.valueOf(port));
                    break;
                } catch (IOException e) {
                    continue;
                }
            }
        } finally {
            if (tmpSer != null) {
                try {
                    tmpSer.close();
                } catch (Exception e) {
                }
            }
        }

        return port;
    }

    private void DoBind(ICmd cmd) {
        int port = 0;

        port = GetPort(cmd);
        Log.d("FileStream", "DoBind, port:" + String.valueOf(port));

        int new_port = GetAvailabePort(port);
        if (new_port == 0) {
            Log.e("FileStream", "find available port failed");
            getCmdManager().reportErrorException(cmd, ERROR_CREATE_SERVER_FAILED,
                    "find available port failed.");
            return;
        }

        Log.d("FileStream", "DoBind, new port:" + String.valueOf(new_port));

        int result = StartServerFromJNI(new_port);
        if (result == 0) {
            Log.d("FileStream", "DoBind, StartServerFromJNI succeeded. \n");
            responseNewPort(cmd, getTargetType(), null, new_port);
            mPort = new_port;
        } else {
            Log.e("FileStream", "DoBind, StartServerFromJNI failed. \n");
            getCmdManager().reportErrorException(cmd, result, "create server failed.");
        }
    }

    /***
     * Opens the server socket used for directory transfers, unless it is already open.
     */
    private boolean createDirTransferServer() {
        boolean isSuccess = true;
        if (serverSocket == null) {
            try {
                serverSocket = new DaemonServerSocket(DIR_TRANSFER_SERVER_PORT);
                serverSocket.setReuseAddress(true);
                serverSocket.setSoTimeout(2000);
            } catch (Exception e) {
                isSuccess = false;
                Log.d(TAG, " fail to create transfer server socket ! ");
                e.printStackTrace();
            }
        }

        return isSuccess;
    }

    private void closeDirTransferServer() {

        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void DoUnBind(ICmd cmd) {
        int port = 0;

        Log.d("FileStream", "DoUnBind Enter");
        port = GetPort(cmd);
        Log.d("FileStream", "DoUnBind, port:" + String.valueOf(port));

        StopServerFromJNI(port);
        responseSetSuccess(cmd, getTargetType());
    }

    // 如果上传文件夹，接收客户端发送过来的压缩包,自动解压到指定目录
    private void DoWriteFile(ICmd cmd, boolean create) {
        int port = 0;
        String path;
        long size;
        long free_space;
        Log.d("FileStream", "DoWriteFile Enter");
        port = GetPort(cmd);

        path = GetFilePath(cmd);

        File transferDir = new File(path);

        Log.d(TAG, "path : " + path);

        if (transferDir.isDirectory()) {

            if (!createDirTransferServer()) {
                return;
            }
            Log.d(TAG, "dir : " + path);

            if (!RootExecutor.hasSuPemission()) {
                String su = RootExecutor.getSu();
                if (su.endsWith("su")) {
                    getCmdManager().rootMgr().sendConfirmOnPhoneNotify("1");
                }
            }

            RootExecutor.askForSuPermission();

            String rootDir = path.substring(path.lastIndexOf('/') + 1);
            PackageManager pkManager = context.getPackageManager();
            PackageInfo packageInfo;

            try {
                packageInfo = pkManager.getPackageInfo(rootDir, 0);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                closeDirTransferServer();
                getCmdManager().reportErrorException(cmd, ERROR_INVALID_PARAMETER,
                        "no installed package for this folder.");
                return;
            }

            int rootDirCreatedUid = packageInfo.applicationInfo.uid;
            String uid = new Integer(rootDirCreatedUid).toString();

            Log.d("FileStream", "DoWriteFile --- response");
            responseSetSuccess(cmd, getTargetType());

            DaemonSocket dataSocket = null;
            try {
                dataSocket = serverSocket.accept();
                Runnable runnable = new DirDecompressRunnable(path, dataSocket, uid);
                new Thread(runnable).start();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDirTransferServer();
            }

            return;
        }

        Log.d(TAG, "DoWriteFile, Path:" + path);
        if (path.length() <= 0 || path.length() >= 260) {
            Log.e(TAG, "the size of file path is : " + path.length());
        }

        size = GetFileSize(cmd);
        Log.d(TAG, "DoWriteFile, Size:" + String.valueOf(size));

        if (path.startsWith("/data/data")) {
            free_space = getAvailableInternalMemorySize();
        } else {
            free_space = GetFreeSpace(path);
        }
        Log.d("FileStream", "DoWriteFile, Free Space: " + String.valueOf(free_space));
        Log.d("FileStream", "Max Size: " + String.valueOf(mMaxFileSize));

        // check disk free space.
        long offset = 0;
        if (create) {
            if ((size > 0) && (size > free_space)) {
                Log.e("FileStream", "no enough free space.");
                getCmdManager().reportErrorException(cmd, ERROR_NO_ENOUGH_SPACE,
                        "no enough space.");
                return;
            }
        }

        // check target file.
        File file = new File(path);
        if (file.exists() != true) {
            if (create) {
                int errorCode = -1;
                try {
                    errorCode = getTargetMgr().createFile(path, false);
                } catch (Exception e) {
                    errorCode = -1;
                }

                if (errorCode != 0) {
                    Log.e("FileStream", "create file failed: ret:" + String.valueOf(errorCode));
                    getCmdManager().reportErrorException(cmd, ERROR_CREATE_FILE_FAILED,
                            "create file failed.");
                    return;
                }
            } else {
                Log.e("FileStream", "file does not exist.");
                getCmdManager().reportErrorException(cmd, ERROR_FILE_NOT_EXIST,
                        "file does not exist.");
                return;
            }
        } else {
            if (create == false) {
                offset = file.length();
            }
        }

        File new_file = new File(path);

        int iRet;
        if (new_file.canWrite() && new_file.canRead()) {
            iRet = UploadFileFromJNI(port, path, size, free_space, create);
        } else {
            iRet = rootMgr.runCommand(rootMgr.getRootSu(), "chmod 777 " + String.format("'%s'", new_file.getAbsolutePath().replace("'", "'\\''")));

            if (iRet == 0) {
                iRet = UploadFileFromJNI(port, path, size, free_space, create);
            }
        }

        if (iRet == 0) {
            Log.d("FileStream", "DoWriteFile, UploadFileFromJNI succeeded. \n");
            if (create) {
                responseSetSuccess(cmd, getTargetType());
            } else {
                responseLength(cmd, getTargetType(), null, offset);
            }
        } else {
            Log.e("FileStream", "DoWriteFile, UploadFileFromJNI failed. \n");
            getCmdManager().reportErrorException(cmd, iRet, "start writing file failed.");
        }
    }

    private void DoThumbnailWriteFile(ICmd cmd) {
        int port = 0;
        long size;
        Log.d("FileStream", "DoThumbnailWriteFile Enter");
        port = GetPort(cmd);

        size = GetFileSize(cmd);
        Log.d("FileStream", "DoWriteFile, Size:" + String.valueOf(size));

        int iRet = UploadThumbnailFileFromJNI(port, size);
        if (iRet == 0) {
            responseSetSuccess(cmd, getTargetType());
        } else {
            Log.e("FileStream", "DoWriteFile, UploadFileFromJNI failed. \n");
            getCmdManager().reportErrorException(cmd, iRet, "start writing file failed.");
        }
    }
    private void getFileData(ICmd cmd) {
        ExeActionElement exeActionElement = ((QueryElement) cmd.getNS()).getExeActionElement();
        ITarget.ItemThumbnail item = new ITarget.ItemThumbnail();
        item.id = exeActionElement.getMediaId();
        Log.d(TAG,"begin write mms part:"+ item.id);

        byte[] fileData = UploadFileDataFromJNI(GetFileSize(cmd));
        int len = fileData.length;
        if (len > 0) {
            Uri partUri = Uri.parse("content://mms/part/" + item.id);
            boolean res = false;
            try {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(fileData);
                OutputStream output = context.getContentResolver().openOutputStream(partUri);
                byte[] buffer = new byte[8 * 1024];
                int size;
                while ((size = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                    res = true;
                }
                if(res){
                    Log.d(TAG, "write mmspart ok! partid:" + item.id);
                }
                output.flush();
                output.close();
                inputStream.close();

                responseSetSuccess(cmd, getTargetType());
            } catch (IOException e) {
                e.printStackTrace();

                getCmdManager().reportErrorException(cmd, ERROR_CREATE_FILE_FAILED,
                        "start writing file failed.");
            }
        } else {
            getCmdManager().reportErrorException(cmd, ERROR_CREATE_FILE_FAILED,
                    "start writing file failed.");
        }
    }

    private void DoReadFile(ICmd cmd) {
        int port = 0;
        String path;
        Log.d(TAG, "DoReadFile Enter");
        port = GetPort(cmd);

        path = GetFilePath(cmd);
        Log.d(TAG, "DoReadFile, path:" + path);
        if (path.length() <= 0 || path.length() >= 260) {
            Log.e(TAG, "the size of file path is : " + path.length());
        }

        File file = new File(path);
        boolean ret = false;
        try {
            ret = file.exists();
        } catch (Exception e) {
            Log.e(TAG, "Exception e: " + e.toString());
            ret = false;
        }

        if (ret != true) {
            Log.e(TAG, "file does not exist.");
            getCmdManager().reportErrorException(cmd, ERROR_FILE_NOT_EXIST,
                    "file does not exist.");
            return;
        }

        if (file.isDirectory()) {

            DaemonSocket dataSocket;

            Log.d(TAG, "dir : " + path);

            if (!createDirTransferServer()) {
                return;
            }

            if (!RootExecutor.hasSuPemission()) {
                String su = RootExecutor.getSu();
                if (su.endsWith("su")) {
                    getCmdManager().rootMgr().sendConfirmOnPhoneNotify("1");
                }
            }

            RootExecutor.askForSuPermission();

            responseLength(cmd, getTargetType(), null, 0);
            try {
                dataSocket = serverSocket.accept();
                Runnable runnable = new DirCompressRunnable(path, dataSocket);
                new Thread(runnable).start();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDirTransferServer();
            }
            return;
        }

        // others may read the file only until the server has opened it
        boolean granted = !file.canRead();
        if (granted) {
            rootMgr.runCommand(rootMgr.getRootSu(), "chmod o+r " + String.format("'%s'", file.getAbsolutePath().replace("'", "'\\''")));
        }

        try {
            ret = file.canRead();
        } catch (Exception e) {
            Log.e("FileStream", "Exception e: " + e.toString());
            ret = false;
        }

        if (!ret) {
            Log.e("FileStream", "open file failed(without read permission).");
            getCmdManager().reportErrorException(cmd, ERROR_OPEN_FILE_FAILED,
                    "open file failed(without read permission).");
            return;
        }

        long size;
        size = GetFileSize(path);
        Log.d("FileStream", "DoReadFile, size:" + String.valueOf(size));

        int iRet = DownloadFileFromJNI(port, path);
        if (granted) {
            rootMgr.runCommand(rootMgr.getRootSu(), "chmod o-r " + String.format("'%s'", file.getAbsolutePath().replace("'", "'\\''")));
        }
        if (iRet == 0) {
            Log.d("FileStream", "DoReadFile, DownloadFileFromJNI succeeded. \n");
            responseLength(cmd, getTargetType(), null, size);
        } else {
            Log.e("FileStream", "DoReadFile, DownloadFileFromJNI failed. \n");
            getCmdManager().reportErrorException(cmd, iRet, "start reading file failed.");
        }
    }

    private void DoMMSPart(ICmd cmd) {
        TLog.d("FileStream" + ", DoFileThumbnail Enter");
        byte[] data = null;
        long fileSize = 0;
        int port = GetPort(cmd);
        ITarget.ItemThumbnail item = new ITarget.ItemThumbnail();
        try {
            QueryElement queryElement = (QueryElement) cmd.getNS();
            ExeActionElement exeActionElement = queryElement.getExeActionElement();
            item.id = exeActionElement.getMediaId();
            fileSize = getMMSLength(Integer.parseInt(item.id));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (fileSize > 10 * 1024 * 1024) {
            //file size is >10Mb
            getCmdManager().reportErrorException(cmd, ERROR_FILE_TOO_LARGE, "mms file size is larger than 10MB");
            return;
        }


        TLog.d("FileStream" + " \uff0cDoFileThumbnail, path:" + item.path);
        try {
            data = getMMSPartBytes(item.id);
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
            TLog.e("FileStream" + " \uff0ccreate file thumbnail exception: " + item.path + e.toString());
        }

        if ((data == null) || (data.length == 0)) {
            TLog.w("FileStream" + " \uff0cDoFileThumbnail, creating file thumbnail failed.");
            getCmdManager().reportErrorException(cmd, ERROR_CREATE_THUMBNAIL_FAILED,
                    "get file thumbnail failed.");
            return;
        }

        TLog.d("FileStream" + ", DoFileThumbnail, creating file thumbnail succeeded.");
        int iRet = DownloadThumbnailFromJNI(port, data, data.length);
        TLog.e("FileStream\uff0cDownloadThumbnailFromJNI\uff1a" + iRet);
        if (iRet == 0) {
            TLog.d("FileStream\uff0c DoFileThumbnail, DownloadThumbnailFromJIN succeeded. \n");
            responseLength(cmd, getTargetType(), null, data.length);
        } else {
            TLog.e("FileStream,DoFileThumbnail, DownloadThumbnailFromJIN failed. \n");
            getCmdManager().reportErrorException(cmd, iRet, "start file thumbnail download failed.");
        }

    }

    private byte[] getMMSPartBytes(String id) {
        Uri partUri = Uri.parse("content://mms/part/" + id);
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = context.getContentResolver().openInputStream(partUri);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1)
                baos.write(buffer, 0, len);
            return baos.toByteArray();
        } catch (IOException e) {

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    private void DoFileThumbnail(ICmd cmd) {
        int port;
        byte[] data = null;

        Log.d("FileStream", "DoFileThumbnail Enter");

        port = GetPort(cmd);

        QueryElement queryElement = (QueryElement) cmd.getNS();
        ExeActionElement exeActionElement = queryElement.getExeActionElement();
        ITarget.ItemThumbnail item = new ITarget.ItemThumbnail();

        item.id = exeActionElement.getMediaId();
        item.path = exeActionElement.getPath();

        item.type = exeActionElement.getMediaType();
        item.height = exeActionElement.getThumbnailScaleHeight();
        item.width = exeActionElement.getThumbnailScaleWidth();
        Log.d("FileStream", "DoFileThumbnail, path:" + item.path);

        try {
            data = targetProvider.getThumbnailProvider().readThumbnail(item);
        } catch (Exception e) {
            Log.e("FileStream", "create file thumbnail exception: " + item.path, e);
            data = null;
        }

        if ((data == null) || (data.length == 0)) {
            Log.w("FileStream", "DoFileThumbnail, creating file thumbnail failed.");
            getCmdManager().reportErrorException(cmd, ERROR_CREATE_THUMBNAIL_FAILED,
                    "get file thumbnail failed.");
            return;
        }

        Log.d("FileStream", "DoFileThumbnail, creating file thumbnail succeeded.");
        int iRet = DownloadThumbnailFromJNI(port, data, data.length);
        if (iRet == 0) {
            Log.d("FileStream", "DoFileThumbnail, DownloadThumbnailFromJIN succeeded. \n");
            responseLength(cmd, getTargetType(), null, data.length);
        } else {
            Log.e("FileStream", "DoFileThumbnail, DownloadThumbnailFromJIN failed. \n");
            getCmdManager().reportErrorException(cmd, iRet, "start file thumbnail download failed.");
        }
    }

    public void getPort(ICmd cmd) {
        try {
            int start_port = GetPort(cmd);

            if (null != server && server.isBound()) {
                mmsPort = server.getLocalPort();
                responseNewPort(cmd, getTargetType(), null, mmsPort);

            } else {

                int new_port = GetAvailabePort(start_port);
                server = new DaemonServerSocket(new_port);
                responseNewPort(cmd, getTargetType(), null, new_port);

                new MainTread().start();
            }



        } catch (Exception e) {
            e.printStackTrace();
            getCmdManager().reportErrorException(cmd, -1, "create server failed.");
        }
    }

    private class MainTread extends Thread {

        @Override
        public void run() {
            if (executorService == null) {
                executorService = Executors.newCachedThreadPool();
            }
            while (true) {
                DaemonSocket client = null;
                try {
                    client = server.accept();

                } catch (Exception e) {
                    e.printStackTrace();
                    break; // unbindmms closed the server
                }

                if (client != null) {
                    FileStreamClient fileClient = new FileStreamClient(id, client, size);
                    executorService.execute(new ReceiveFileTask(fileClient));
                }

            }


        }
    }

    private class ReceiveFileTask implements Runnable {
        private int id;
        private DaemonSocket socket;

        public ReceiveFileTask(FileStreamClient client) {
            this.socket = client.client;
            this.id = client.mediaid;
        }

        @Override
        public void run() {
            Uri partUri;
            try {
                DataInputStream inputStream = new DataInputStream(
                        new BufferedInputStream(socket.getInputStream()));
                byte[] bytes = new byte[4];
                int ret = inputStream.read(bytes, 0, bytes.length);
                if (ret >= 4) {
                    id = (bytes[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16
                            | (bytes[1] & 0xff) << 8 | (bytes[0] & 0xff);
                    partUri = Uri.parse("content://mms/part/" + String.valueOf(id));
                    OutputStream output = context.getContentResolver().openOutputStream(partUri);
                    byte[] buffer = new byte[8 * 1024];
                    int size;
                    while ((size = inputStream.read(buffer)) != -1)
                        output.write(buffer, 0, size);
                    output.flush();
                    output.close();
                    inputStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, e.toString());
            } finally {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cmdManager.writerNotify(Action.receivefiledone, TargetType.filestream, null,
                        String.valueOf(id));

            }
        }

    }

    public void acceptConnections(ICmd cmd) {
        QueryElement queryElement = (QueryElement) cmd.getNS();
        ExeActionElement exeActionElement = queryElement.getExeActionElement();
        id = Integer.valueOf(exeActionElement.getMediaId());
        size = this.GetFileSize(cmd);

        long freeSpace = getAvailableInternalMemorySize();
        if ((freeSpace > 0) && (size > freeSpace)) {

            getCmdManager().reportErrorException(cmd, ERROR_NO_ENOUGH_SPACE, "no enough space.");
            return;
        }

        responseSetSuccess(cmd, getTargetType());

    }

    public void closeConnections() {

        if (server != null) {
            try {
                server.close();
                server = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    class FileStreamClient {
        public DaemonSocket client;
        public int mediaid;
        public long size;

        public FileStreamClient(int mediaid, DaemonSocket client, long size) {
            this.mediaid = mediaid;
            this.client = client;
            this.size = size;
        }
    }

    private long getMMSLength(int id) {
        long length = 0;
        Uri partUri = Uri.parse("content://mms/part/" + id);
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(partUri);
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1)
                length += len;
            return length;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        return length;
    }

    private class ServerThread extends Thread {
        private int id;
        private DaemonSocket socket;

        public ServerThread(FileStreamClient client) {
            this.socket = client.client;
            this.id = client.mediaid;
        }

        @Override
        public void run() {
            Uri partUri;
            try {
                DataInputStream inputStream = new DataInputStream(
                        new BufferedInputStream(socket.getInputStream()));
                byte[] bytes = new byte[4];
                int ret = inputStream.read(bytes, 0, bytes.length);
                if (ret >= 4) {
                    id = (bytes[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16
                            | (bytes[1] & 0xff) << 8 | (bytes[0] & 0xff);
                    partUri = Uri.parse("content://mms/part/" + String.valueOf(id));
                    OutputStream output = context.getContentResolver().openOutputStream(partUri);
                    byte[] buffer = new byte[8 * 1024];
                    int size;
                    while ((size = inputStream.read(buffer)) != -1)
                        output.write(buffer, 0, size);
                    output.flush();
                    output.close();
                    inputStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, e.toString());
            } finally {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cmdManager.writerNotify(Action.receivefiledone, TargetType.filestream, null,
                        String.valueOf(id));

            }
        }
    }
}
