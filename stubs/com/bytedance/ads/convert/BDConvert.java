// Stand-in for the ByteDance conversion SDK (an ad service, not rebuilt here): logs what it is
// given under the tag "BDConvert".
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    public void init(Context context, Activity activity) {
        Log.i("BDConvert", "init " + activity.getClass().getSimpleName());
    }
}
