/*
 * Handles contact-group commands through the contact-group provider. A get lists every group, and
 * a set adds, updates or removes groups. A successful add replies with cloneIds() of the request's
 * group, other successful changes get a plain success, and a change count of 0 or less throws.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class ContactGroupCmdManager extends TargetCmdManager {

	public ContactGroupCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.contactgroup;
	}

	private ITargetAction.IContactGroupAction getTargetMgr() {
		return this.targetProvider.getContactGroupProvider();
	}

	@Override
	protected void reponseGet(ICmd cmd) throws Exception {
		ITargetAction.IContactGroupAction mgr = getTargetMgr();

		ITarget.TContactGroup[] dest = mgr.query();
		responseGet(cmd, getTargetType(), dest);
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
		ITargetAction.IContactGroupAction mgr = getTargetMgr();

		int changeCount = 0;
		ITarget.TContactGroup group = (ITarget.TContactGroup) qns.getFirstTarget();
		switch (action) {
		case add:
			changeCount = mgr.insert(group);
			if (changeCount > 0) {
				ITarget.TContactGroup received = group.cloneIds();
				responseGet(cmd, getTargetType(), received);
				return;
			}
			break;
		// Update sends no group back, unlike add; a positive count reaches the plain success
		// reply.
		case update:
			changeCount = mgr.update(group);
			break;
		// A remove without a first target deletes every group, so on an empty store it changes
		// nothing and throws.
		case remove:
			if (group == null) {
				changeCount = mgr.deleteAll();
			} else {
				changeCount = mgr.delete(group);
			}
			break;
		default:
			break;
		}
		if (changeCount <= 0) {
			throw new UnsupportedOperationException("set nothing");
		}
		responseSetSuccess(cmd, getTargetType());
	}

}
