/*
 * Handles wallpaper commands. A get with the read action replies with the current wallpaper from
 * the target provider, and any other get action sends no reply. A set with the update action
 * passes the home-screen and lock-screen values to that provider.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.ICmdListener;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class WallpaperCmdManager extends TargetCmdManager implements
		ICmdListener {

	public WallpaperCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.wallpaper;
	}

	private ITargetAction.IWallpaperAction getTargetMgr() {
		return targetProvider.getWallpaperProvider();
	}

	@Override
	protected void reponseGet(ICmd cmd) {
		ITargetAction.IWallpaperAction action = getTargetMgr();
		QueryElement queryElement = (QueryElement) cmd.getNS();
		Action eAction = queryElement.getExeActionElement().getExeAction();

		switch (eAction) {
		case read: {
			ITarget.TWallPaper wallpapers = action.getPaper();
			this.responseGet(cmd, this.getTargetType(), wallpapers);
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement queryElement, Action action)
			throws Exception {
		ITargetAction.IWallpaperAction wallpaperMgr = targetProvider.getWallpaperProvider();

		boolean receSuc = false;
		// The cast runs before the action is checked, so a first target of another type fails even
		// when the action is not handled.
		ITarget.TWallPaper wallpaper = (ITarget.TWallPaper) queryElement.getFirstTarget();
		switch (action) {
		case update: {
			receSuc = wallpaperMgr.updateWallpaper(wallpaper.homescreenwallpaper,
					wallpaper.lockscreenwallpaper);
			break;
		}
		default:
			break;
		}

		if (receSuc) {
			this.responseSetSuccess(cmd, this.getTargetType());
		} else {
			// Both a false update result and any action other than update end up here. The base
			// listen catches the exception and reports it for this command.
			throw new UnsupportedOperationException("file isn't exist");
		}
	}
}
