// Stand-in for the Appodeal SDK, which is not served here: there is no ad content, so showing the
// MREC banner only makes its view visible in the activity, where the banner would go.
package com.appodeal.ads;

import android.app.Activity;
import android.view.View;

public class Appodeal {
    public static final int MREC = 1;
    private static int mrecViewId;

    public static void setMrecViewId(int viewId) {
        mrecViewId = viewId;
    }

    public static void show(Activity activity, int adType, String placement) {
        setVisibility(activity, View.VISIBLE);
    }

    public static void hide(Activity activity, int adType) {
        setVisibility(activity, View.GONE);
    }

    private static void setVisibility(Activity activity, int visibility) {
        View view = activity.findViewById(mrecViewId);
        if (view != null)
            view.setVisibility(visibility);
    }
}
