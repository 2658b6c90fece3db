/*
 * Links a notification-fetching service to the command channel. A receiver registered in the
 * constructor turns the service's broadcasts into notify messages, and get commands either ask
 * whether the service is running or open its page. A NOTIFY_SERVICE broadcast carries a serialized
 * notification, which is forwarded under the notify target. The start and stop broadcasts become
 * TNotifyService records, with isrunning set to true or false, sent under the deviceinfo target.
 * close unregisters the receiver before closing the base.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.target.android.UtilsFun;
import com.cydalin.mobilego.daemon.util.NotifyUtil;

import java.io.ByteArrayOutputStream;

public class NotifyCmdManager extends TargetCmdManager {

    /**
     * These strings serve as the broadcast action names for both the intent filter and the
     * dispatch in NotifyDataReceiver, so senders must use the same values.
     */
    public static String NOTIFY_SERVICE = "NotificationFetcherService";
    public static String NOTIFY_SERVICE_START = "servicestart";
    public static String NOTIFY_SERVICE_STOP = "servicestop";
    private NotifyDataReceiver receiver;
    private Context context;

    public NotifyCmdManager(Context context) {
        super(context);
        this.context = context;
        receiver = new NotifyDataReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(NotifyCmdManager.NOTIFY_SERVICE);
        intentFilter.addAction(NotifyCmdManager.NOTIFY_SERVICE_START);
        intentFilter.addAction(NotifyCmdManager.NOTIFY_SERVICE_STOP);
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    protected TargetType getTargetType() {
        return TargetType.notify;
    }

    private ITargetAction.INotifyAction getTargetMgr() {
        return targetProvider.getNotifyProvider();
    }


    @Override
    protected void reponseGet(final ICmd cmd) throws Exception {
        ITargetAction.INotifyAction tNotifyMgr = getTargetMgr();
        QueryElement qe = (QueryElement) cmd.getNS();
        ExeActionElement exeActionElement = qe.getExeActionElement();
        // A query with no exe action element writes no response.
        if (exeActionElement != null) {
            Action action = exeActionElement.getExeAction();
            // Only isrunning and appjump produce a reply; any other action writes nothing.
            switch (action) {
                case isrunning:
                    boolean isRunning = NotifyUtil.isListenServiceRunning(this.context);
                    responseRunning(cmd, isRunning);
                    break;
                case appjump:
                    // The screen is turned on before the service page is opened, and success is
                    // reported right after the jump is requested.
                    UtilsFun.setScreenOn();
                    NotifyUtil.servicePageJump(this.context);
                    responseSetSuccess(cmd, getTargetType());
                    break;

            }
        }

    }

    @Override
    protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {

    }

    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    protected void responseRunning(ICmd cmd, boolean isRunning) {
        ExeActionElement e = new ExeActionElement();
        e.setIsrunning(isRunning);
        // The reply carries only the exe action element, with its isrunning flag; the other slots
        // are null.
        getCmdManager().writerResponse(cmd, null, null, e, null);
    }

    private class NotifyDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                // Matching ignores case. A null action would throw here, and the catch below would
                // swallow the error.
                if (action.equalsIgnoreCase(NotifyCmdManager.NOTIFY_SERVICE)) {
                    ITarget.TNotify notifyData = (ITarget.TNotify) intent.getSerializableExtra("NotifyData");
                    if (notifyData != null) {
                        // The notify has no originating command, because it is pushed by the
                        // service rather than sent in reply to a request.
                        getCmdManager().writerNotify(null, TargetType.notify, notifyData, null);
                    }

                } else if (action.equalsIgnoreCase(NotifyCmdManager.NOTIFY_SERVICE_START)) {
                    ITarget.TNotifyService notifyData = new ITarget.TNotifyService();
                    notifyData.isrunning = true;
                    // Service start and stop are reported under the deviceinfo target, not notify,
                    // so clients read the running state from device info updates.
                    getCmdManager().writerNotify(null, TargetType.deviceinfo, notifyData, null);
                } else if (action.equalsIgnoreCase(NotifyCmdManager.NOTIFY_SERVICE_STOP)) {
                    ITarget.TNotifyService notifyData = new ITarget.TNotifyService();
                    notifyData.isrunning = false;
                    getCmdManager().writerNotify(null, TargetType.deviceinfo, notifyData, null);
                }
            } catch (Exception e) {
                // Any failure, including a wrong type in the NotifyData extra, is printed and the
                // broadcast is dropped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        // The null check keeps a repeated close from unregistering twice.
        if (this.receiver != null) {
            this.context.unregisterReceiver(receiver);
            receiver = null;
        }
        super.close();
    }

}
