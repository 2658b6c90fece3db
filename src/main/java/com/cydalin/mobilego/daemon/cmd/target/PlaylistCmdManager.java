/*
 * Lists, adds, updates and removes playlists through the playlist provider. A get returns every
 * playlist the provider's query gives. A set dispatches on the action using the first target, and
 * answers with either the item's id copy, plain success, or an exception when nothing changed.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class PlaylistCmdManager extends TargetCmdManager {

    public PlaylistCmdManager(Context context) {
        super(context);
    }

    @Override
    protected TargetType getTargetType() {
        return TargetType.playlist;
    }

    private ITargetAction.IPlaylistAction getTargetMgr() {
        return targetProvider.getPlaylistProvider();
    }

    @Override
    protected void reponseGet(final ICmd cmd) throws Exception {
        ITargetAction.IPlaylistAction tPlaylistMgr = getTargetMgr();
        ITarget.TPlaylist[] infos = tPlaylistMgr.query();
        responseGet(cmd, getTargetType(), infos);
    }

    @Override
    protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {
        // Holds the count of changes the provider reports. It stays 0 for actions not listed,
        // which leads to the exception below.
        int setCount = 0;
        ITargetAction.IPlaylistAction tPlaylistMgr = getTargetMgr();
        ITarget.TPlaylist item = (ITarget.TPlaylist) qe.getFirstTarget();
        switch (action) {
            case remove:

                // Remove without a target deletes every playlist; with a target, only that one is
                // deleted.
                if (item == null) {
                    setCount = tPlaylistMgr.deleteAll();
                } else {
                    setCount = tPlaylistMgr.delete(item);
                }
                break;
            case update:
                setCount = tPlaylistMgr.update(item);
                if (setCount > 0) {

                    // A successful update or add replies with the item's cloneIds copy, not with
                    // plain success. The return skips the count check below.
                    ITarget.TPlaylist tItemResponse = item.cloneIds();
                    responseGet(cmd, getTargetType(), tItemResponse);
                    return;
                }
                break;
            case add:
                setCount = tPlaylistMgr.insert(item);
                if (setCount > 0) {

                    ITarget.TPlaylist tItemResponse = item.cloneIds();
                    responseGet(cmd, getTargetType(), tItemResponse);
                    return;
                }
                break;
        }
        // For example, an update that returns 0 breaks out of the switch and arrives here, so "set
        // nothing" is thrown instead of a success reply.
        if (setCount <= 0) {
            throw new UnsupportedOperationException("set nothing");
        } else {
            responseSetSuccess(cmd, getTargetType());
        }
    }

}
