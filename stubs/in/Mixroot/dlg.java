/*
 * Stand-in for an outside hook that the app calls on start; it does nothing here.
 */
package in.Mixroot;

import android.app.Activity;

public class dlg {
	public static void mods(Activity activity) {
	}
}
