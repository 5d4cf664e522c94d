// Stand-in for the support library's AppCompatActivity (not served by the registries here):
// the platform Activity, which the app's activities build on.
package android.support.v7.app;

import android.app.Activity;

/**
 * Extends Activity directly; the library's extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
