/*
 * Maps a battery level to one of eight ordered capacity buckets and shows the matching battery
 * drawable in an ImageView. setBatteryStateImage asks getBatteryState for the bucket and then
 * switches on it to pick the image resource. Neither method keeps any state.
 */
package com.belmelio.app.sbapp.wear.helper;

import android.widget.ImageView;

import com.belmelio.app.sbapp.R;

public class BatteryCapacityHelper {

    /**
     * Buckets run in order from empty to full, and the number suffix follows the ranges that
     * getBatteryState assigns.
     */
    private enum BatteryCapacityState {
        BatteryCapacityState0, BatteryCapacityState1, BatteryCapacityState2, BatteryCapacityState3,
        BatteryCapacityState4, BatteryCapacityState5, BatteryCapacityState6, BatteryCapacityState7
    }

    /**
     * Sets the image resource on the given view, which must be non-null. The last two buckets
     * share one drawable, so any level of 81 or more shows the same image.
     */
    public static void setBatteryStateImage(ImageView imageView, int batteryCapacity) {
        BatteryCapacityState batteryState = getBatteryState(batteryCapacity);
        switch (batteryState) {
            case BatteryCapacityState0:
                imageView.setImageResource(R.drawable.img_battery0);
                break;
            case BatteryCapacityState1:
                imageView.setImageResource(R.drawable.img_battery1);
                break;
            case BatteryCapacityState2:
                imageView.setImageResource(R.drawable.img_battery2);
                break;
            case BatteryCapacityState3:
                imageView.setImageResource(R.drawable.img_battery3);
                break;
            case BatteryCapacityState4:
                imageView.setImageResource(R.drawable.img_battery4);
                break;
            case BatteryCapacityState5:
                imageView.setImageResource(R.drawable.img_battery5);
                break;
            case BatteryCapacityState6:
                imageView.setImageResource(R.drawable.img_battery6);
                break;
            case BatteryCapacityState7:
                imageView.setImageResource(R.drawable.img_battery6);
                break;
        }
    }

    /**
     * Each nested check lowers the upper bound. Below 1 gives bucket 0, 1 to 16 bucket 1, 17 to 32
     * bucket 2, 33 to 48 bucket 3, 49 to 64 bucket 4, 65 to 80 bucket 5, 81 to 99 bucket 6, and
     * 100 or more bucket 7. For 50, the checks against 100, 80 and 64 pass but the one against 48
     * fails, so bucket 4 is returned. Negative values fall into bucket 0.
     */
    public static BatteryCapacityState getBatteryState(int batteryCapacity) {
        if (100 > batteryCapacity) {
            if (80 >= batteryCapacity) {
                if (64 >= batteryCapacity) {
                    if (48 >= batteryCapacity) {
                        if (32 >= batteryCapacity) {
                            if (16 >= batteryCapacity) {
                                if (1 > batteryCapacity) {
                                    return BatteryCapacityState.BatteryCapacityState0;
                                } else {
                                    return BatteryCapacityState.BatteryCapacityState1;
                                }
                            } else {
                                return BatteryCapacityState.BatteryCapacityState2;
                            }
                        } else {
                            return BatteryCapacityState.BatteryCapacityState3;
                        }
                    } else {
                        return BatteryCapacityState.BatteryCapacityState4;
                    }
                } else {
                    return BatteryCapacityState.BatteryCapacityState5;
                }
            } else {
                return BatteryCapacityState.BatteryCapacityState6;
            }
        } else if (100 <= batteryCapacity) {
            return BatteryCapacityState.BatteryCapacityState7;
        } else {
            return BatteryCapacityState.BatteryCapacityState0;
        }
    }
}
