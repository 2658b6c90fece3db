package com.cydalin.mobilego;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.cydalin.mobilego.daemon.util.TLog;

public class AdjustLightActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TLog.v("AdjustLightActivity.onCreate");
		// With no extras, the window brightness is left unchanged.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// A non-null bundle without this key yields 0.
			float brightness = bundle.getFloat("brightness");
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = brightness;
			getWindow().setAttributes(lp);
		}
		// The activity always closes itself 500 ms after creation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 500);
	}
	
	@Override
	protected void onDestroy() {
		TLog.v("AdjustLightActivity.onDestroy");
		super.onDestroy();
	}
	
}
