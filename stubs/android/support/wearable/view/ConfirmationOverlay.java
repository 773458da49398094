// Stand-in for the Wearable Support Library: ConfirmationOverlay. showOn adds a full-screen view to
// the activity's window for one second: a sign for the type (tick, cross, phone) and the message.
// The view's tag holds the type.
package android.support.wearable.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class ConfirmationOverlay {

    public static final int SUCCESS_ANIMATION = 0;
    public static final int FAILURE_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;

    private static final int DURATION_MS = 1000;
    private static final String[] SIGNS = {"\u2713", "\u2717", "Open on phone"};

    private int type = SUCCESS_ANIMATION;
    private String message;

    public ConfirmationOverlay setType(int type) {
        this.type = type;
        return this;
    }

    public ConfirmationOverlay setMessage(String message) {
        this.message = message;
        return this;
    }

    public void showOn(Activity activity) {
        final TextView view = new TextView(activity);
        view.setTag(type);
        view.setText(message == null || message.isEmpty() ? SIGNS[type] : SIGNS[type] + "\n" + message);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setClickable(true);
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
        }, DURATION_MS);
    }
}
