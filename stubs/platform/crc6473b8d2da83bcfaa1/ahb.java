// Stand-in: the Xamarin-generated base activity of the absent C# app, not served by any registry; compile-time only.
package crc6473b8d2da83bcfaa1;

import android.app.Activity;

public class ahb extends Activity {
}
