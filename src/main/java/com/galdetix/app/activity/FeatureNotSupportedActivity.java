/*
 * A navigation screen whose content is the fixed feature-not-supported layout, inflated without a
 * parent view.
 */
package com.galdetix.app.activity;

import android.view.View;

import com.galdetix.app.R;
import com.galdetix.commonui.activity.NavigationActivity;

public class FeatureNotSupportedActivity extends NavigationActivity {

    @Override
    protected View getInnerContentView() {
        return  _layoutInflater.inflate(R.layout.home_feature_not_supported_activity, null);
    }    
}
