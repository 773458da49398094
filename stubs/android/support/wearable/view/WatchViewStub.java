// Stand-in for the Wearable Support Library: WatchViewStub. Inflates the layout of its rectLayout
// attribute, or roundLayout on a round screen (attrs declared in res/values/attrs_wear.xml). It
// inflates in the constructor, so a listener set later hears about it at once.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        String pkg = context.getPackageName();
        int rectAttr = getResources().getIdentifier("rectLayout", "attr", pkg);
        int roundAttr = getResources().getIdentifier("roundLayout", "attr", pkg);
        // obtainStyledAttributes wants the attribute ids in ascending order
        boolean rectFirst = rectAttr < roundAttr;
        TypedArray a = context.obtainStyledAttributes(attrs,
                rectFirst ? new int[]{rectAttr, roundAttr} : new int[]{roundAttr, rectAttr}, defStyle, 0);
        int rectLayout = a.getResourceId(rectFirst ? 0 : 1, 0);
        int roundLayout = a.getResourceId(rectFirst ? 1 : 0, 0);
        a.recycle();

        // Roundness here comes from the configuration at construction; the library's WatchViewStub
        // instead waits for window insets and checks their isRound.
        boolean round = getResources().getConfiguration().isScreenRound();
        LayoutInflater.from(context).inflate(round ? roundLayout : rectLayout, this, true);
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
