package com.cydalin.mobilego.daemon.target;

import java.io.IOException;

/**
 * IFileAction is extends the ITargetAction interface.
 * it is define the field of IFileAction.
 */
public interface IFileAction extends ITargetAction {

    // success.
    public static final int SUCCEED = 0;

    // failed : file path is empty or null.
    public static final int FILE_PATH_NULL = 1;

    // failed : file is exist.
    public static final int FILE_ALREADY_EXIST = 2;

    // failed : created directory failed.
    public static final int FILE_CREATE_DIRECTORY_FAILED = 3;

    // failed : created file failed.
    public static final int FILE_CREATE_FILE_FAILED = 4;

    // failed : mount system/block error.
    public static final int FILE_MOUNT_SYSTEM_BLOCK_FAILED = 5;

    // failed : modify attribute of file failed.
    public static final int FILE_MODIFY_ATTRIBUTE_FAILED = 6;

    // failed : delete file failed.
    public static final int FILE_DELETE_FILE_FAILED = 7;

    // failed : delete directory failed.
    public static final int FILE_DELETE_DIRECTORY_FAILED = 8;

    // failed : file is  no exist.
    public static final int FILE_NO_EXIST = 9;

    // failed : rename failed.
    public static final int FILE_RENAME_FAILED = 10;

    // failed : not enough space occupied.
    public static final int NOT_ENOUGH_SPACE = 11;

    // failed : update file id failed.
    public static final int FILE_UPDATE_UID_FAILED = 12;

    // failed : unknown failed.
    public static final int UNKNOWN_FAILED = -1;

    /**
     * To request the option of file that was specified by argument path.
     *
     * @param path path
     * @param request request
     * @return the option files.
     */
    public IFile[] getOptionFiles(String path, boolean request, String sdcard);

    /**
     * To request the option of file that was specified by argument path.
     *
     * @param path path
     * @param request request
     */
    public void getOptionFilesForCut(String path, boolean request, String sdcard,
                                     ICutListener listener);

    /**
     * To search file so that according key word
     *
     * @param path path
     * @param key key
     */
    void searchFile(String path, String key,
                    ICutListener listener);

    /**
     * To request the options of file that was specified by argument path.
     *
     * @param path file Path.
     * @return file properties.
     */
    public IFile getFileProp(String path);

    /**
     * To request the options of file name.
     *
     * @param fileName file name.
     * @return file properties.
     */
    public IFile getSearchFileProp(String fileName);

    /**
     * To request the md5 of the file that was specified by argument path.
     *
     * @param path file path.
     * @return the md5 string.
     */
    public String getFileMd5(String path);

    /**
     * To request the create directory that was specified by argument src.
     *
     * @param src src
     * @param createNew if true: create new.
     */
    public int createFile(String src, boolean createNew) throws IOException;

    /**
     * To request the delete file or directory that was specified by argument src.
     *
     * @param src src
     * @return if failed , return the error code.
     */
    public int delFile(String src);

    /**
     * To request the rename file that was specified by argument fSrc. so rename it to dest file.
     *
     * @param fSrc fSrc
     * @param fDest fDest
     * @return if failed , return the error code.
     */
    public int renameFileTo(String fSrc, String fDest);

    /**
     * To request the update file id that was specified by argument fSrc.
     *
     * @param fSrc fSrc
     * @param fDest fDest
     * @return if failed , return the error code.
     */
    public int updateFileId(String fSrc, String fDest);

    /**
     * To request to format the system/data.
     *
     * @return if failed, return the ErrorCode.
     */
    public int wipeData();

    /**
     * To get the error message.
     *
     * @return the error message.
     */
    public String getErrorMsg(int errorCode);

    /**
     * To request the directory size value.
     *
     * @param file object.
     * @return true if file is not null,otherwise false.
     */
    public boolean getDirSize(IFile file);

    /**
     * judge the sdcard/internal storage has enough space to install the file from phone.
     *
     * @param saveLocation the location where the file is saved.
     * @param sz the sdcard have a filter function. size is a value of byte.
     * @return true is has more than size space. otherwise return false.
     */
    public boolean hasEnoughSpace(String saveLocation, long sz);
}
