/*
 * Makes pager pages that display nothing: newInstance stores the page position in the fragment's
 * arguments, and the view is a bare empty View.
 */
package com.galdetix.commonui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Blank page of a tab pager whose tab content is shown elsewhere.
 */
public class EmptyPagerFragment extends Fragment {
    private static final String ARG_POSITION = "position";

    public static EmptyPagerFragment newInstance(int position) {
        EmptyPagerFragment fragment = new EmptyPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        // Because it is kept as an argument, the position survives the system recreating the
        // fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }
}
