/*
 * Serves contact and account commands through the contact provider, since canResolve accepts both
 * types. A get for accounts lists them. For contacts a get answers, in order, with the count for a
 * length action, one contact when the request names a target, a cut query through a CutListener
 * when a param is given, or else the full list. A set adds, updates or removes raw contacts and
 * throws when nothing changed.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.util.ArrayList;
import java.util.List;

public class ContactCmdManager extends TargetCmdManager {

	public ContactCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.contact;
	}

	@Override
	protected boolean canResolve(TargetType type) {
		return type == TargetType.contact || type == TargetType.account;
	}

	private ITargetAction.IContactAction getTargetMgr() {
		return this.targetProvider.getContactProvider();
	}

	@Override
	protected void reponseGet(ICmd cmd) {
		ITargetAction.IContactAction mgr = getTargetMgr();
		QueryElement qns = (QueryElement) cmd.getNS();
		TargetType type = qns.getTargetType();
		if (type == TargetType.account) {
			ITarget.TAccount[] dest = mgr.queryAccount();
			responseGet(cmd, TargetType.account, dest);
			return;
		}
		ExeActionElement exeElement = qns.getExeActionElement();
		// Starts true and becomes false only for a sync action; the flag is passed unchanged to
		// both list queries below.
		boolean itemIdEmpty = true;
		if (exeElement != null) {
			Action action = exeElement.getExeAction();
			if (action != null) {
				switch (action) {
				case length://return length only
					int len = mgr.getCount();
					responseLength(cmd, getTargetType(), len);
					return;
				case sync:
					itemIdEmpty = false;
					break;
				default:
					break;
				}
			}
		}
		ITarget.TRawContact rawContact = (ITarget.TRawContact) qns.getFirstTarget();
		// A request naming a contact returns just that one, before any param is looked at.
		if (rawContact != null) {
			ITarget.TRawContact dest;
			// an icon id of -99 asks for the head only
			if (rawContact.icon == null || rawContact.icon.getId() == null
					|| rawContact.icon.getId_long() != -99) {
				dest = mgr.getOne(rawContact);
			} else {
				dest = mgr.getOne_OnlyHead(rawContact);
			}
			responseGet(cmd, getTargetType(), dest);
			return;
		}
		String param = qns.getParam();
		if (param != null) {
			IQCutParam cutParam = IQCutParam.fromParam(param);
			int max = cutParam.getOneMax();
			// Unlike the calendar manager, a param whose one-max is 0 or less is an error here
			// rather than a fall-through to the full list.
			if (max > 0) {
				mgr.query(new CutListener(cmd, cutParam), itemIdEmpty);
			} else {
				throw new RuntimeException("lose CutParam");
			}
			return;
		}
		ITarget.TRawContact[] dest = mgr.queryNoParam(itemIdEmpty);
		responseGet(cmd, getTargetType(), dest);
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
		ITargetAction.IContactAction mgr = getTargetMgr();
		int changeCount = 0;
		ITarget.TRawContact contact = (ITarget.TRawContact) qns.getFirstTarget();

		switch (action) {
		case add:
			changeCount = mgr.insert(contact);
			if (changeCount > 0) {
				// After an insert the reply is built from cloneItemIds() of the request's contact,
				// not from the contact object itself.
				contact = contact.cloneItemIds();
				responseGet(cmd, getTargetType(), contact);
				return;
			}
			break;
		case update:
			changeCount = mgr.update(contact);
			if (changeCount > 0) {
				contact = contact.cloneItemIds();
				// If cloneItemIds returns null, the positive count still falls through to the
				// plain success reply.
				if (contact != null) {
					responseGet(cmd, getTargetType(), contact);
					return;
				}
			}
			break;
		case remove:
			// Remove uses every target in the request, not just the first; with no targets at all,
			// the whole contact store is deleted.
			ITarget[] removRaws = qns.getTargets();
			List<ITarget.TRawContact> removeList = new ArrayList<ITarget.TRawContact>();
			if (removRaws != null) {
				for (ITarget iTarget : removRaws) {
					removeList.add((ITarget.TRawContact) iTarget);
				}
			}
			ITarget.TRawContact[] arr = removeList.toArray(new ITarget.TRawContact[1]);
			if (removRaws == null) {
				changeCount = mgr.deleteAll();
			} else {
				changeCount = mgr.deletes(arr);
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
