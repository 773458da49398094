// Stand-in for BottomNavigationViewEx (com.ittianyu:BottomNavigationViewEx): the material
// BottomNavigationView plus the few extras the app calls. Like the library, enableAnimation(false)
// sets the private shift/scale fields of each item view by reflection so labels neither move nor
// grow.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Only turning the animation off changes the items; true only re-enables horizontal shifting. */
    public BottomNavigationViewEx enableAnimation(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
        if (!enable) {
            BottomNavigationMenuView menuView = menuView();
            for (int i = 0; i < menuView.getChildCount(); i++) {
                View item = menuView.getChildAt(i);
                if (item instanceof BottomNavigationItemView) {
                    setField(item, "shiftAmount", 0f);
                    setField(item, "scaleUpFactor", 1f);
                    setField(item, "scaleDownFactor", 1f);
                    TextView small = (TextView) getField(item, "smallLabel");
                    TextView large = (TextView) getField(item, "largeLabel");
                    large.setTextSize(TypedValue.COMPLEX_UNIT_PX, small.getTextSize());
                }
            }
            menuView.updateMenuView();
        }
        return this;
    }

    public BottomNavigationViewEx setTypeface(Typeface typeface) {
        setTypeface(menuView(), typeface);
        return this;
    }

    private static void setTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypeface(group.getChildAt(i), typeface);
            }
        }
    }

    /** Selects like a tap: the item selection listener runs and may refuse the change. */
    public void setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
    }

    public int getItemCount() {
        return getMenu().size();
    }

    private BottomNavigationMenuView menuView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BottomNavigationMenuView) {
                return (BottomNavigationMenuView) getChildAt(i);
            }
        }
        throw new IllegalStateException("No BottomNavigationMenuView");
    }

    private static Field field(String name) {
        try {
            Field f = BottomNavigationItemView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object getField(Object target, String name) {
        try {
            return field(name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Object target, String name, float value) {
        try {
            field(name).setFloat(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
