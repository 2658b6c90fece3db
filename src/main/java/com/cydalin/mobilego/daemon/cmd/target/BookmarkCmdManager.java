package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

/**
 * Serves the bookmark target. Get lists every bookmark; set handles add and remove/del.
 */
public class BookmarkCmdManager extends TargetCmdManager {

	public BookmarkCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.bookmark;
	}

	private ITargetAction.IBookmarkAction getTargetMgr() {
		return this.targetProvider.getBookmarkProvider();
	}

	@Override
	public void reponseGet(ICmd cmd) throws Exception {
		ITargetAction.IBookmarkAction mgr = getTargetMgr();
		ITarget.TBookmark[] dest = mgr.query();
		responseGet(cmd, getTargetType(), dest);
	}

	@Override
	public void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
		ITargetAction.IBookmarkAction mgr = getTargetMgr();
		int changeCount = 0;
		ITarget.TBookmark bookmark = (ITarget.TBookmark) qns.getFirstTarget();
		switch (action) {
		case add:
			changeCount = mgr.insert(bookmark);
			if (changeCount > 0) {
				responseGet(cmd, getTargetType(), bookmark);
				return;
			}
			break;
		case remove:
		case del:
			// A request with no target clears every bookmark.
			if (bookmark == null) {
				changeCount = mgr.deleteAll();
				if (changeCount <= 0) {// nothing to delete still counts as success
					responseSetSuccess(cmd, getTargetType());
					return;
				}
			} else {
				changeCount = mgr.delete(bookmark);
			}
			// A successful single delete sends the request's target back; a deleteAll has none
			// and gets the plain success below.
			if (changeCount > 0 && bookmark != null) {
				responseGet(cmd, getTargetType(), bookmark);
				return;
			}
			break;
		default:
			break;
		}
		// Reached after a deleteAll, a failed add, a failed single delete or any other action.
		if (changeCount <= 0) {
			throw new UnsupportedOperationException("set nothing");
		}
		responseSetSuccess(cmd, getTargetType());
	}
}
