package com.cydalin.mobilego.ime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cydalin.mobilego.connector.R;
import com.cydalin.mobilego.daemon.IRemoteImeEventListener;
import com.cydalin.mobilego.daemon.MobileGoGlobal;

/**
 * Input method that types text and runs commands arriving from the remote side through
 * MobileGoGlobal, and broadcasts its own status changes.
 */
public class MirrorGoKeyboard extends InputMethodService
	implements IRemoteImeEventListener {

	private final static String TAG = "MobileGoImeKeyboard";
	private static final int STATUS_STARTUP = 1;
	private static final int STATUS_STOP = 2;
	private static final int STATUS_GETFOCUS = 3;
	private static final int STATUS_LOSTFOCUS = 4;

	/**
	 * Last status broadcast; 0 matches no STATUS_ constant, so the first notification always goes
	 * out.
	 */
	private int mImeStatus = 0;
	private ExtractedTextRequest mExtractedReq = new ExtractedTextRequest();
	private MobileGoImeReceiver mReceiver;

	public MirrorGoKeyboard(){
        // Extraction hints sized so select-all can span up to 100000 characters or 10000 lines, as
        // far as the editor honours them.
        mExtractedReq.hintMaxChars = 100000;
        mExtractedReq.hintMaxLines = 10000;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG,"onCreate");
		// The listener is set before the startup broadcast, so remote input can be handled as soon
		// as the other side hears of it.
		MobileGoGlobal.setRemoteImeEventListener(this);
		mReceiver = new MobileGoImeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.hardware.usb.action.USB_STATE");
		this.registerReceiver(mReceiver, filter);
		sendImeStatusNotify(STATUS_STARTUP);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG,"onDestroy");
		// The listener is cleared before super.onDestroy, so no remote call reaches a finished
		// service.
		unregisterReceiver(mReceiver);
		sendImeStatusNotify(STATUS_STOP);
		MobileGoGlobal.setRemoteImeEventListener(null);
		super.onDestroy();
	}

	@Override
	public View onCreateCandidatesView() {
		// No candidates strip is shown.
		return null;
	}
	@Override
	public View onCreateInputView() {
		LayoutInflater inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.layout_ime, null);
		ImageButton selectBtn = (ImageButton)view.findViewById(R.id.ime_btn_select);
		selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showInputMethodSelectWindow();
            }
        });
		return view;
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute,restarting);

	}

	@Override
	public void onFinishInput() {
		super.onFinishInput();
		sendImeStatusNotify(STATUS_LOSTFOCUS);
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		super.onStartInputView(info, restarting);
		sendImeStatusNotify(STATUS_GETFOCUS);

	}

	@Override
	public boolean onRemoteTextRecieved(String text) {
		return handleText(text);
	}

	@Override
	public String onRemoteCommandRecieved(ECommandWord cmd,String param) {

		// Only getImeSelectionText returns a value; every other command, known or not, returns
		// null.
		if(cmd == ECommandWord.setImeSelectionAll){
			setSelectionAll(true);
		}else if(cmd == ECommandWord.cancelImeSelection){
			setSelectionAll(false);
		}else if(cmd == ECommandWord.getImeSelectionText){
			return getSelectionText();
		}else if(cmd == ECommandWord.sendEntryKey){
			sendAction();
		}

		return null;
	}

	private boolean handleText(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();

		if(ic == null)
			return false;

		// Position 1 puts the cursor right after the committed text.
		return ic.commitText(text, 1);
	}

	private boolean setSelectionAll(boolean selectAll) {
		InputConnection ic = getCurrentInputConnection();
		if(ic == null)
			return false;

		ExtractedText text = ic.getExtractedText(mExtractedReq, 0);
		// A null extraction result or a null text ends up in the catch and gives false.
		try{
			int len = text.text.length();
			Log.v(TAG,"len=" + len);
			// true selects everything; false collapses the selection to a cursor at the end.
			if(selectAll)
				return ic.setSelection(0, len);
			else
				return ic.setSelection(len, len);

		}catch(NullPointerException e) {
			return false;
		}
	}
	private String getSelectionText() {
		InputConnection ic = getCurrentInputConnection();
		if(ic == null)
			return null;

		try{
			ic.getSelectedText(0);
			return ic.getSelectedText(0).toString();
		}catch(NullPointerException e) {
			return null;
		}
	}

	private void sendImeStatusNotify(int status){
		// A status equal to the last one is dropped, so repeated focus callbacks broadcast only
		// once.
		if(status != mImeStatus){
			mImeStatus = status;
		}else{
			return;
		}
		Intent intent = new Intent("android.intent.action.MobileGoImeNotify_BROADCAST");
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}

    private void showInputMethodSelectWindow(){
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showInputMethodPicker();
    }

	private class MobileGoImeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("android.hardware.usb.action.USB_STATE")){
				// A missing "connected" extra reads as false and also opens the picker.
				boolean connected = intent.getExtras().getBoolean("connected");
				if(!connected)
					showInputMethodSelectWindow();
			}
		}
	}

	private void sendAction() {
		InputConnection ic = getCurrentInputConnection();
		if(ic == null)
			return;
		EditorInfo info = getCurrentInputEditorInfo();
		if(info == null)
			return;
		int actionId = info.imeOptions&EditorInfo.IME_MASK_ACTION;
		// Fields with no specific action get nothing sent.
		if(actionId != EditorInfo.IME_ACTION_UNSPECIFIED
				&&actionId != EditorInfo.IME_ACTION_NONE) {
			Log.v(TAG,"actionId=" + actionId);
			ic.performEditorAction(actionId);
		}
	}

}
