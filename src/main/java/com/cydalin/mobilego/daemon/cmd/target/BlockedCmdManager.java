package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

/**
 * Serves the blocked target. Get lists every entry; set handles add and remove/del.
 */
public class BlockedCmdManager extends TargetCmdManager {

	public BlockedCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.blocked;
	}

	private ITargetAction.IBlockedAction getTargetMgr() {
		return this.targetProvider.getBlockedProvider();
	}

	@Override
	public void reponseGet(ICmd cmd) throws Exception {
		ITargetAction.IBlockedAction mgr = getTargetMgr();
		ITarget.TBlocked[] dest = mgr.query();
		responseGet(cmd, getTargetType(), dest);
	}

	@Override
	public void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
		ITargetAction.IBlockedAction mgr = getTargetMgr();
		int changeCount = 0;
		ITarget.TBlocked blocked = (ITarget.TBlocked) qns.getFirstTarget();
		switch (action) {
		case add:
			changeCount = mgr.insert(blocked);
			if (changeCount > 0) {
				responseGet(cmd, getTargetType(), blocked);
				return;
			}
			break;
		case remove:
		case del:
			// A request with no target clears every blocked entry.
			if (blocked == null) {
				changeCount = mgr.deleteAll();
				if (changeCount <= 0) {// nothing to delete still counts as success
					responseSetSuccess(cmd, getTargetType());
					return;
				}
			} else {
				changeCount = mgr.delete(blocked);
			}
			// A successful single delete sends the request's target back; a deleteAll has none
			// and gets the plain success below.
			if (changeCount > 0 && blocked != null) {
				responseGet(cmd, getTargetType(), blocked);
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
