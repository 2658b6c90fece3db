/*
 * Bridges a file-search listener callback from Java into managed code run by the Mono Android
 * runtime. Loading the class registers its native method table. Construction activates a managed
 * peer. Each onFileFinish call is forwarded to that peer through a native method. A reference list
 * holds Java objects so they stay reachable while the runtime needs them.
 */
package mono.com.cydalin.mobilego.process.logic;

public class SearchFileTask_ISearchFileListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.cydalin.mobilego.process.logic.SearchFileTask.ISearchFileListener
{
/** @hide */
	public static final String __md_methods = 
			"n_onFileFinish:(Ljava/io/File;Lcom/cydalin/mobilego/process/bean/CleanDataEnum$FileType;Lcom/cydalin/mobilego/process/bean/CacheInfo;)V:GetOnFileFinish_Ljava_io_File_Lcom_cydalin_mobilego_process_bean_CleanDataEnum_FileType_Lcom_cydalin_mobilego_process_bean_CacheInfo_Handler:Com.Cydalin.Mobilego.Process.Logic.SearchFileTask/ISearchFileListenerInvoker, AndroidLocalDaemon\n" +
			"";
	static {
		// Runs once at class load, binding n_onFileFinish to the managed handler named in
		// __md_methods before any instance can call it.
		mono.android.Runtime.register ("Com.Cydalin.Mobilego.Process.Logic.SearchFileTask+ISearchFileListenerImplementor, AndroidLocalDaemon", SearchFileTask_ISearchFileListenerImplementor.class, __md_methods);
	}

	public SearchFileTask_ISearchFileListenerImplementor ()
	{
		super ();
		// Activation happens only when exactly this class is constructed; a subclass instance
		// skips it here.
		if (getClass () == SearchFileTask_ISearchFileListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Cydalin.Mobilego.Process.Logic.SearchFileTask+ISearchFileListenerImplementor, AndroidLocalDaemon", "", this, new java.lang.Object[] {  });
	}


	public void onFileFinish (java.io.File file, com.cydalin.mobilego.process.bean.CleanDataEnum.FileType type, com.cydalin.mobilego.process.bean.CacheInfo info)
	{
		// Passes all three arguments unchanged to the native handler.
		n_onFileFinish (file, type, info);
	}

	private native void n_onFileFinish (java.io.File file, com.cydalin.mobilego.process.bean.CleanDataEnum.FileType type, com.cydalin.mobilego.process.bean.CacheInfo info);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first add, so clearing before any add does nothing.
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
