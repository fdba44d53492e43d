// Stand-in for the support library's Toolbar: the framework android.widget.Toolbar under the
// support name, for layouts and callers that use it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
