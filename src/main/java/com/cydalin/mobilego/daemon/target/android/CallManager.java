package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;

import com.cydalin.mobilego.daemon.target.ITargetAction.ICallAction;
import com.cydalin.mobilego.daemon.util.TLog;

/**
 * Places and ends phone calls through TelecomManager.
 */
public class CallManager extends TargetAction implements ICallAction {

	public CallManager(Context context) {
		super(context);
	}

	private TelecomManager telecom() {
		return (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
	}

	@Override
	public void dialling(String number) {
		TLog.d("CallManager:dialling " + number);
		// needs CALL_PHONE
		telecom().placeCall(Uri.fromParts("tel", number, null), new Bundle());
	}

	@Override
	public void endCall() {
		// needs ANSWER_PHONE_CALLS; false when no call was ended
		boolean ended = telecom().endCall();
		TLog.d("CallManager:endCall " + ended);
	}
}
