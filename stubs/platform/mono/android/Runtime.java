// Stand-in: the Xamarin runtime's mono.android.Runtime, not served by any registry; compile-time only.
package mono.android;

public class Runtime {
	public static void register(String managedType, Class<?> javaType, String methods) {
	}
}
