// Stand-in: the Xamarin runtime's mono.android.IGCUserPeer, not served by any registry; compile-time only.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
