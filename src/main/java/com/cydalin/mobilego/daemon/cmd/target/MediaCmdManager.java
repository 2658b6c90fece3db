/*
 * Shared command handling for audio, video and image media. The three nested subclasses each pick
 * a target type and a provider, and the get and set logic below works through getTargetMgr(). Get
 * requests return a count, a full list, or batches sent through a CutListener. Set requests update
 * or delete items and throw when the action is not handled or the provider reports nothing
 * changed.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

// 音频/视频/图片
public abstract class MediaCmdManager extends TargetCmdManager {


    public static class AudioCmdManager extends MediaCmdManager {

        public AudioCmdManager(Context context) {
            super(context);
        }

        @Override
        protected TargetType getTargetType() {
            return TargetType.audio;
        }

        @Override
        protected ITargetAction.IMediaItemAction getTargetMgr() {
            return targetProvider.getAudioProvider();
        }
    }

    public static class VideoCmdManager extends MediaCmdManager {

        public VideoCmdManager(Context context) {
            super(context);
        }

        @Override
        protected TargetType getTargetType() {
            return TargetType.video;
        }

        @Override
        protected ITargetAction.IMediaItemAction getTargetMgr() {
            return targetProvider.getVideoProvider();
        }
    }

    public static class ImageCmdManager extends MediaCmdManager {

        public ImageCmdManager(Context context) {
            super(context);
        }

        @Override
        protected TargetType getTargetType() {
            return TargetType.image;
        }

        @Override
        protected ITargetAction.IMediaItemAction getTargetMgr() {
            return targetProvider.getImageProvider();
        }
    }


    public MediaCmdManager(Context context) {
        super(context);
    }

    /**
     * Each subclass returns its own provider. Every get and set path below reads and changes media
     * only through it.
     */
    protected abstract ITargetAction.IMediaItemAction getTargetMgr();

    @Override
    protected void reponseGet(ICmd cmd) {

        ITargetAction.IMediaItemAction targetMgr = getTargetMgr();

        QueryElement qe = (QueryElement) cmd.getNS();
        ExeActionElement eae = qe.getExeActionElement();
        // A length request is answered with the count and total size and takes priority over any
        // cut parameter.
        if (eae != null && eae.getExeAction() == Action.length) {
            ITarget.TSizeCount size = targetMgr.getCount();
            responseLength(cmd, getTargetType(), size.count, size.totalSize);
            return;
        }

        String paramcut = qe.getParam();
        // When a cut parameter is present the method always returns here. If oneMax is 0 or less,
        // no reply is written.
        if (paramcut != null) {
            IQCutParam qp = IQCutParam.fromParam(paramcut);
            if (qp.getOneMax() > 0) {// 异步调用分批返回
                targetMgr.query(new CutListener(cmd, qp));
            }
            return;
        }

        // query
        ITarget.TMediaItem[] list = targetMgr.query();
        responseGet(cmd, getTargetType(), list);
    }

    @Override
    protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {

        ITargetAction.IMediaItemAction targetMgr = getTargetMgr();

        // result starts at 1 so that a remove with nothing to delete still succeeds. For example,
        // a remove with no target on an empty library leaves result at 1 and replies success.
        int result = 1;
        ITarget.TMediaItem keyEntity = (ITarget.TMediaItem) qe.getFirstTarget();

        switch (action) {
            case update: {
                // update
                result = targetMgr.update(keyEntity);
            }
            break;
            case remove:
                // delete
                if (keyEntity != null) {
                    result = targetMgr.delete(keyEntity);
                } else {
                    // deleteAll is called only when the count is positive, so an empty library
                    // never reaches it.
                    if (targetMgr.getCount().count > 0) {
                        result = targetMgr.deleteAll();
                    }
                }
                break;
            default:
                // Any action other than update or remove sets result to 0 and ends in the
                // exception below.
                result = 0;
                break;
        }

        // An update or delete that returns 0 or a negative value is reported by throwing, not by a
        // failure reply.
        if (result <= 0)
            throw new UnsupportedOperationException("set nothing");

        responseSetSuccess(cmd, this.getTargetType());
    }

}
