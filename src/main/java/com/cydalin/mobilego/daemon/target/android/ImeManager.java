/*
 * Forwards remote input-method requests (text entry, selection, the enter key and reading the
 * selected text) to the listener held by MobileGoGlobal, and reads the system's default input
 * method id. Each forwarding method fetches the listener again on every call, so a listener
 * registered or cleared later is seen by the next request. When no listener is registered, the
 * methods return -1, false or null instead of acting. The startup and focus flags are only stored
 * and returned here.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.cydalin.mobilego.daemon.IRemoteImeEventListener;
import com.cydalin.mobilego.daemon.MobileGoGlobal;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class ImeManager implements ITargetAction.IImeAction {

 	private static final String TAG = "MobileGoImeKeyboard";

	private Context mContext = null;
	/**
	 * Startup starts as true and focus as false until a caller sets them.
	 */
	private boolean mStartup = true;
	private boolean mFocus = false;

	public ImeManager(Context context) {
		mContext = context;
	}

	@Override
	public int setImeText(ITarget.TImeInfo data) throws Exception {
		Log.v (TAG, "ImeManager.setImeText:" + data.getContent());
		IRemoteImeEventListener listener = MobileGoGlobal.getRemoteImeEventListener();
		if (listener != null) {
			// Result codes: 0 when the listener accepts the text, -2 when it refuses it, -1 when
			// no listener is registered.
			if (listener.onRemoteTextRecieved(data.getContent())) {
				return 0;
			} else {
				return -2;
			}
		} else {
			return -1;
		}
	}

	@Override
	public void setStartupStatus(boolean active) {
		mStartup = active;
	}

	@Override
	public boolean getStartupStatus() {
		return mStartup;
	}

	@Override
	public void setFocusStatus(boolean active) {
		mFocus = active;
	}

	@Override
	public boolean getFocusStatus() {
		return mFocus;
	}

	@Override
	public String getCurImeId() {
		// Settings.Secure.getString returns null when the setting is absent, and that null is
		// returned unchanged.
		String str = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		Log.v (TAG, "ImeManager.getCurImeId:" + str);
		return str;
	}
	
	@Override
	public boolean setImeSelect(boolean isAll) throws Exception {
		Log.v (TAG, "ImeManager.setImeSelect " + isAll);
		IRemoteImeEventListener listener = MobileGoGlobal.getRemoteImeEventListener();
		if (listener == null) {
			return false;
		}
		// isAll picks between the select-all and cancel-selection commands. True means only that a
		// command was sent; the listener's reply is ignored.
		if (isAll) {
			listener.onRemoteCommandRecieved(IRemoteImeEventListener.ECommandWord.setImeSelectionAll, null);
		} else {
			listener.onRemoteCommandRecieved(IRemoteImeEventListener.ECommandWord.cancelImeSelection, null);
		}
		return true;
	}

	@Override
	public boolean sendImeEntryKey() throws Exception {
		IRemoteImeEventListener listener = MobileGoGlobal.getRemoteImeEventListener();
		if (listener != null) {
			listener.onRemoteCommandRecieved(IRemoteImeEventListener.ECommandWord.sendEntryKey, null);
			return true;
		}
		return false;
	}
	
	@Override
	public String getImeSelectText() throws Exception {
		IRemoteImeEventListener listener = MobileGoGlobal.getRemoteImeEventListener();
		String imeSelectText = null;
		if (listener != null) {
			// The selected text comes back as the listener's reply to the command, and is null
			// when no listener exists.
			imeSelectText = listener.onRemoteCommandRecieved(IRemoteImeEventListener.ECommandWord.getImeSelectionText, null);
		}
		return imeSelectText;
	}
}
