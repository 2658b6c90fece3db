/*
 * Connects the MobileGo input method with the PC side. Get requests return the current input
 * method id or the selected text. Set requests pass typed text, select all, cancel select and the
 * action key to the IME provider. The constructor registers a broadcast receiver that turns status
 * broadcasts into startup and focus flags on the provider, and it writes a notification only when
 * a reported flag actually changes. The receiver stays registered until close() unregisters it.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

/**
 * MobileGoIme 命令
 */
public class ImeCmdManager extends TargetCmdManager {

    private static final String TAG = "MobileGoImeKeyboard";

    public ImeCmdManager(Context context) {
        super(context);
        mContext = context;

        //创建广播接收MobileGoIme通知的状态
        mStatusReceiver = new MobileGoImeStatusNotifyReceiver();

        // Only broadcasts with exactly this action reach the receiver. The status code travels in
        // the int extra "status".
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MobileGoImeNotify_BROADCAST");
        context.registerReceiver(mStatusReceiver, intentFilter);
    }

    @Override
    protected TargetType getTargetType() {
        return TargetType.mobilegoime;
    }

    @Override
    protected void reponseGet(ICmd cmd) throws Exception {
        // Only getcurime and getselecttext produce a reply. For any other action this method
        // returns without writing anything.
        Action action = ((QueryElement) cmd.getNS()).getExeAction();

        ITargetAction.IImeAction targetMgr = getTargetMgr();

        if (action == Action.getcurime) {
            String imeId = targetMgr.getCurImeId();
            // The reply is a one-element array. Its info type tells the PC which field holds the
            // answer: the input method id here, or the selected text in the branch below.
            ITarget.TImeInfo[] ins = new ITarget.TImeInfo[1];
            ins[0] = new ITarget.TImeInfo();
            ins[0].setInfoType(ITarget.TImeInfo.INFO_TYPE_GET_CURIME);
            ins[0].setCurImeId(imeId);

            //将当前选择的输入法返回给PC端
            responseGet(cmd, TargetType.mobilegoime, ins);
        } else if (action == Action.getselecttext) {
            //获取 MobileGo 自带输入法里选中的文字
            String selectText = targetMgr.getImeSelectText();
            ITarget.TImeInfo[] ins = new ITarget.TImeInfo[1];
            ins[0] = new ITarget.TImeInfo();
            ins[0].setInfoType(ITarget.TImeInfo.INFO_TYPE_GET_SELECTTEXT);
            ins[0].SetSelectText(selectText);

            //将获取的文字返回给PC端
            responseGet(cmd, TargetType.mobilegoime, ins);
        }
    }


    @Override
    protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {
        ITarget.TImeInfo ime = (ITarget.TImeInfo) qe.getFirstTarget();

        ITargetAction.IImeAction targetMgr = getTargetMgr();

        if (action == Action.update) {
            //将电脑端输入的内容发给手机端的MobileGoIme
            int result = targetMgr.setImeText(ime);
            ITarget.TImeInfo[] ins = new ITarget.TImeInfo[1];
            ins[0] = new ITarget.TImeInfo();
            ins[0].setInfoType(ITarget.TImeInfo.INFO_TYPE_SET_TEXT);
            // Copies the content id from the request into the reply, so each result carries the id
            // of the text it answers.
            ins[0].setContentId(ime.getContentId());
            // The result code becomes a word. For example, 0 gives "success", -1 gives "notime",
            // and any other value, such as 1 or -2, gives "fail".
            if (result == 0) {
                ins[0].setContent("success");
            } else if (result == -1) {
                ins[0].setContent("notime");
            } else {
                ins[0].setContent("fail");
            }

            //将POST响应返回给PC端
            getCmdManager().writerResponse(cmd, getTargetType(), null, null, ins);
        } else if (action == Action.selectall) {
            //设置输入框文字全选
            targetMgr.setImeSelect(true);

            // selectall, cancelselect and sendentrykey always report success. Nothing returned by
            // the provider is checked.
            responseSetSuccess(cmd, getTargetType());
        } else if (action == Action.cancelselect) {
            //设置输入框取消全选
            targetMgr.setImeSelect(false);
            responseSetSuccess(cmd, getTargetType());
        } else if (action == Action.sendentrykey) {
            //发送键盘action键消息
            targetMgr.sendImeEntryKey();
            responseSetSuccess(cmd, getTargetType());
        }
    }

    protected ITargetAction.IImeAction getTargetMgr() {
        return targetProvider.getImeProvider();
    }

    @Override
    public void close() {
        // Clearing the reference after unregistering makes a second close() skip the unregister
        // call.
        if (mStatusReceiver != null) {
            context.unregisterReceiver(mStatusReceiver);
            mStatusReceiver = null;
        }
        super.close();
    }

    private Context mContext;
    /**
     * These are the values expected in the "status" extra. Any other value, including the default
     * 0, matches no case.
     */
    private static final int STATUS_STARTUP = 1;
    private static final int STATUS_STOP = 2;
    private static final int STATUS_GETFOCUS = 3;
    private static final int STATUS_LOSTFOCUS = 4;
    /**
     * Field initializers run after super() but before the rest of the constructor body. So this
     * null is set first and then replaced by the receiver created in the constructor.
     */
    private MobileGoImeStatusNotifyReceiver mStatusReceiver = null;

    /**
     * 获取MobileGoIme通知的状态信息广播接收者
     */
    private class MobileGoImeStatusNotifyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ITargetAction.IImeAction targetMgr = getTargetMgr();

            boolean notifyChange = false;
            boolean useStatusChange = false;

            // A broadcast without the extra yields 0. That matches no case, so no flag changes and
            // nothing is sent.
            int status = intent.getIntExtra("status", 0);
            Log.v(TAG, "MobileGoImeStatusNotifyReceiver:" + status);
            switch (status) {
                case STATUS_STARTUP:
                    // Startup only sets the flag. A use-status notification is sent only on STOP.
                    targetMgr.setStartupStatus(true);
                    break;
                case STATUS_STOP:
                    targetMgr.setStartupStatus(false);
                    useStatusChange = true;
                    break;
                case STATUS_GETFOCUS:
                    // The focus flag acts as a guard, so repeated GETFOCUS broadcasts produce one
                    // notification until focus is lost again.
                    if (!targetMgr.getFocusStatus()) {
                        targetMgr.setFocusStatus(true);
                        notifyChange = true;
                    }
                    break;
                case STATUS_LOSTFOCUS:
                    if (targetMgr.getFocusStatus()) {
                        targetMgr.setFocusStatus(false);
                        // A focus loss is reported only while the IME is marked as started. For
                        // example, after a STOP, a later LOSTFOCUS clears the flag but sends
                        // nothing.
                        if (targetMgr.getStartupStatus()) {
                            notifyChange = true;
                        }
                    }
                    break;
            }
            if (notifyChange) {
                ITarget.TImeInfo info = new ITarget.TImeInfo();
                info.setFocusStatus(targetMgr.getFocusStatus());
                info.setInfoType(ITarget.TImeInfo.INFO_TYPE_NOTIFY_FOCUS);
                // Focus changes go out under the mobilegoime target, and startup changes go out
                // under mobilegoime_usestatus, so the PC tells them apart by target type.
                getCmdManager().writerNotify(null, TargetType.mobilegoime, info, null);
            }

            if (useStatusChange) {
                ITarget.TImeInfo info = new ITarget.TImeInfo();
                info.setStartupStatus(targetMgr.getStartupStatus());
                info.setInfoType(ITarget.TImeInfo.INFO_TYPE_NOTIFY_USE);
                getCmdManager().writerNotify(null, TargetType.mobilegoime_usestatus, info, null);
            }

        }
    }
}
