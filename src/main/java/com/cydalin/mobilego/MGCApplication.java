/*
 * Initializes the CrashApphandler singleton with this application when the process starts.
 */
package com.cydalin.mobilego;

import android.app.Application;

public class MGCApplication extends Application
{
	@Override
    public void onCreate()
    {
		super.onCreate();
		CrashApphandler.getInstance().init(this);
	}
}
