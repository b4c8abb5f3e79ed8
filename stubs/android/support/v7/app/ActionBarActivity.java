// Stand-in for android.support.v7.app.ActionBarActivity (v7 appcompat support library, not served
// by Maven Central): the members the app calls, handing on to the platform Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends Activity {

    /**
     * Platform setActionBar needs API 21, unlike appcompat.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
