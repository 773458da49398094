// Stand-in for the Wearable Support Library: WearableNavigationDrawer. Shows the adapter's items as
// a row of TextViews (text with the item drawable above it); a click on item i calls
// adapter.onItemSelected(i). notifyDataSetChanged rebuilds the row.
package android.support.wearable.view.drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WearableNavigationDrawer extends FrameLayout {

    private final LinearLayout row;
    private WearableNavigationDrawerAdapter adapter;

    public WearableNavigationDrawer(Context context) {
        this(context, null);
    }

    public WearableNavigationDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableNavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(WearableNavigationDrawerAdapter adapter) {
        this.adapter = adapter;
        adapter.drawer = this;
        showItems();
    }

    private void showItems() {
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int pos = i;
            TextView item = new TextView(getContext());
            item.setText(adapter.getItemText(i));
            item.setCompoundDrawablesWithIntrinsicBounds(null, adapter.getItemDrawable(i), null, null);
            item.setGravity(Gravity.CENTER);
            // Only a click selects an item in this stub; the library's drawer also calls
            // onItemSelected when the user swipes to another item.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.onItemSelected(pos);
                }
            });
            row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public abstract static class WearableNavigationDrawerAdapter {

        private WearableNavigationDrawer drawer;

        public abstract String getItemText(int pos);

        public abstract Drawable getItemDrawable(int pos);

        public abstract void onItemSelected(int pos);

        public abstract int getCount();

        public void notifyDataSetChanged() {
            if (drawer != null) {
                drawer.showItems();
            }
        }
    }
}
