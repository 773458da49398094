// Stand-in for the Wearable Support Library: WearableDrawerLayout. The only drawer the app has is a
// WearableNavigationDrawer, which sits at the top edge; peekDrawer(Gravity.TOP) shows it above the
// content. There is no bottom (action) drawer, so peeking the bottom shows nothing.
package android.support.wearable.view.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class WearableDrawerLayout extends FrameLayout {

    public WearableDrawerLayout(Context context) {
        super(context);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void peekDrawer(int gravity) {
        // Other edges do nothing here, unlike the library, which peeks a bottom action drawer too.
        if (gravity != Gravity.TOP) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WearableNavigationDrawer) {
                child.setVisibility(VISIBLE);
                child.bringToFront();
                return;
            }
        }
    }
}
