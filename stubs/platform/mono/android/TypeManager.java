// Stand-in: the Xamarin runtime's mono.android.TypeManager, not served by any registry; compile-time only.
package mono.android;

public class TypeManager {
	public static void Activate(String typeName, String sig, Object instance, Object[] parameterList) {
	}
}
