/*
 * Answers get commands for media-scanner targets by asking Android's MediaScannerConnection to
 * scan the requested file paths, then reporting for each file the media-store entry the scan
 * produced. reponseGet gathers the targets into a map keyed by path, starts one asynchronous scan
 * over all of those paths, and a local listener maps each completion callback back to its item.
 * For each file that was found, notifyOneItem records the new id and media type, attaches audio,
 * video or image details from the providers, and sends a get response. A scan that yields no URI
 * sends an empty response instead.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.android.struct.TMediaScannerItem;
import com.cydalin.mobilego.daemon.util.TLog;

import java.util.HashMap;

public class MediaScannerCmdManager extends TargetCmdManager {

    private static final String TAG = "MediaScannerCmdManager";

    public MediaScannerCmdManager(Context context) {
        super(context);
    }


    @Override
    protected TargetType getTargetType() {
        return TargetType.mediascanner;
    }

    @Override
    protected void reponseGet(final ICmd cmd) throws Exception {
        QueryElement qe = (QueryElement) cmd.getNS();
        final ITarget[] targets = qe.getTargets();
        if (targets == null) {
            return;
        }

        // Keyed by path, so each file is scanned once. When two targets share a path, only the
        // first item is kept and answered, even though every item has its command set.
        final HashMap<String, TMediaScannerItem> items = new HashMap<String, TMediaScannerItem>();
        for (int i = 0; i < targets.length; i++) {
            TMediaScannerItem item = (TMediaScannerItem) targets[i];
            item.setCmd(cmd);
            if (!items.containsKey(item.getPath())) {
                items.put(item.getPath(), item);
            }
        }

        try {
            // The scan order follows this key array, which is in HashMap iteration order rather
            // than request order. The fallback lookup below depends on this same array.
            final String[] files = items.keySet().toArray(new String[0]);
            final Context context = this.context;
            class ScanListener implements MediaScannerConnection.OnScanCompletedListener {
                String[] files = null;
                /**
                 * Counts the callbacks received so far; the fallback lookup uses it as a position
                 * in files.
                 */
                int index = 0;

                public ScanListener(String[] files) {
                    this.files = files;
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    try {
                        // Incremented before the lookup, so the first callback has index 1 and its
                        // fallback is files[0]. The third callback has index 3 and falls back to
                        // files[2].
                        index++;
                        TMediaScannerItem item = items.get(path);
                        if (item == null) {
                            // fall back to the path in scan order when the reported path differs
                            item = items.get(files[index - 1]);
                        }
                        if (item != null) {
                            // A null URI means the scanner produced no media-store entry for this
                            // file.
                            if (uri == null) {
                                responseGetEmpty(item.getCmd(), getTargetType());//通知文件找不到
                            } else {
                                notifyOneItem(item, uri);
                            }
                        }
                    } catch (Exception ex) {
                        TLog.e("MediaScaner:" + ex.toString());
                    }
                }
            }
            // scanFile returns at once, so reponseGet finishes before any response is written.
            // Every reply is sent later from onScanCompleted.
            MediaScannerConnection.scanFile(context, files, null, new ScanListener(files));
        } catch (Exception ex) {
            TLog.e("FileCmdManager:"+ex.toString());
        }
    }

    @Override
    protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {

    }

    private void notifyOneItem(TMediaScannerItem item, Uri uri) {
        if (uri == null) return;
        item.setNewId(ContentUris.parseId(uri));

        // For the path /external/audio/media/42, the split gives ["", "external", "audio",
        // "media", "42"]. That is length 5, so ss[2] is "audio". Paths with three or fewer parts
        // get no media type and no extra info.
        String[] ss = uri.getPath().split("/");
        if (ss.length > 3) {
            item.setNewMediaType(ss[2]);
            if ("audio".equalsIgnoreCase(item.getNewMediaType())) {
                ITarget.TAudio info = targetProvider.getAudioProvider().getAudioInfo(uri);
                if (info != null) {
                    item.setAudioInfo(info);
                }
            } else if (item.getNewMediaType().equalsIgnoreCase("video")) {
                ITarget.TVideo info = targetProvider.getVideoProvider().getVideoInfo(uri);
                if (info != null) {
                    item.setVideoInfo(info);
                }
            } else if (item.getNewMediaType().equalsIgnoreCase("images")) {
                ITarget.TImage info = targetProvider.getImageProvider().getImageInfo(uri);
                if (info != null) {
                    item.setImageInfo(info);
                }
            }
        }
        item.setPath(null);
        responseGet(item.getCmd(), getTargetType(), item);
    }
   
}
