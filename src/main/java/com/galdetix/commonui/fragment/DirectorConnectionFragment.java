/*
 * An empty support-library fragment with no view, state or behaviour of its own.
 */
package com.galdetix.commonui.fragment;

import android.support.v4.app.Fragment;

public class DirectorConnectionFragment extends Fragment
{
}
