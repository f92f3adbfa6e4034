/*
 * Scales a pixel count by display density, truncating toward zero.
 */
package com.galdetix.android.ui.recycler.util;

import android.content.Context;

public class ViewUtils
{
    public static int pxToDp(Context context, int p){
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(p * scale);
    }
}
