/*
 * Reports storage information. A get returns the TStorageInfo from the storage provider. A
 * receiver registered in the constructor turns media mount broadcasts into notify messages that
 * carry only a media state. close unregisters that receiver before closing the base.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.util.TLog;

public class StorageInfoCmdManager extends TargetCmdManager {

    private MediaReceiver receiver = null;

    public StorageInfoCmdManager(Context context) {
        super(context);

        receiver = new MediaReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI for the volume. An IntentFilter with no data scheme
        // matches only intents without data, so these broadcasts would never arrive without this
        // line.
        filter.addDataScheme("file");
        context.registerReceiver(receiver, filter);
    }

    @Override
    public void close() {
        // The null check keeps a repeated close from unregistering twice.
        if (receiver != null) {
            this.context.unregisterReceiver(receiver);
            receiver = null;
        }
        super.close();
    }

    @Override
    protected TargetType getTargetType() {
        return TargetType.storageinfo;
    }

    @Override
    protected void reponseGet(ICmd cmd) throws Exception {
        ITarget.TStorageInfo info = targetProvider.getStorageInfoProvider().getStorageInfo();
        responseGet(cmd, getTargetType(), info);
    }

    @Override
    protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {
    }

    private class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts at none so that any action not mapped below, such as ACTION_MEDIA_EJECT,
            // sends no notify.
            ITarget.MediaState state = ITarget.MediaState.none;
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                state = ITarget.MediaState.mounted;
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                state = ITarget.MediaState.unmounted;
            } else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
                state = ITarget.MediaState.shared;
            } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                state = ITarget.MediaState.removed;
            }
            if (state != ITarget.MediaState.none) {
                // A fresh TStorageInfo carries only the new state, not the full storage details a
                // get would return.
                ITarget.TStorageInfo info = new ITarget.TStorageInfo();
                info.mediaState = state;
                TLog.v("StorageInfoCmdManager:Notify, media state:"+state.toString());
                // The notify has no command because it is pushed by the broadcast rather than sent
                // in reply to a request.
                getCmdManager().writerNotify(null, getTargetType(), info, null);
            }
        }
    }
}
