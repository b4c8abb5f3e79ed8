// Stand-in for android.support.v7.widget.Toolbar (v7 appcompat support library, not served by
// Maven Central): the platform android.widget.Toolbar under the support library's name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /**
     * Only this constructor exists, unlike appcompat's Toolbar.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
