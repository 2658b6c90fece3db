package com.garvario.itransfer;

import crc6473b8d2da83bcfaa1.ahb;

public class SplashActivity
	extends ahb
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		// Registers the native method table with the runtime under this type name; each entry in
		// __md_methods must match a native method declared below.
		mono.android.Runtime.register ("ahh, itransfer", SplashActivity.class, __md_methods);
	}


	public SplashActivity ()
	{
		super ();
		// Activation runs only when this exact class is instantiated, not for subclasses.
		if (getClass () == SplashActivity.class)
			mono.android.TypeManager.Activate ("ahh, itransfer", "", this, new java.lang.Object[] {  });
	}

	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);

	private java.util.ArrayList refList;
	/**
	 * Keeps the objects reachable from Java until monodroidClearReferences runs.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
