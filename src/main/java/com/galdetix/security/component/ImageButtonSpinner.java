/*
 * Image button that works as a dropdown: a click shows a PopupWindow holding a list anchored below
 * the button, or dismisses it if it is already showing. Picking a row dismisses the popup first
 * and then passes the click to the listener set through setOnItemClickListener. setListView swaps
 * in a caller's list, so call it before setListAdapter, which fills whichever list is current.
 */
package com.galdetix.security.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class ImageButtonSpinner extends ImageButton
{
    private Context mContext;
    private ListView mListView;
    private PopupWindow mSpinnerPopupWindow;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dismissal happens before the outer listener runs, so that listener sees the popup
            // already closed.
            mSpinnerPopupWindow.dismiss();

            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(parent, view, position, id);
            }
        }
    };

    public ImageButtonSpinner(Context context) {
        super(context);
        setup(context);
    }

    public ImageButtonSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ImageButtonSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        mContext = context;

        mListView = new ListView(mContext);
        // Single choice lets the default list keep the picked row checked.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(mListOnItemClickListener);

        mSpinnerPopupWindow = new PopupWindow(mContext);
        // A width of 0 tells the window to use the width from setWidth, which setContentWidth
        // sets; the height wraps the list.
        mSpinnerPopupWindow.setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSpinnerPopupWindow.setOutsideTouchable(true);
        mSpinnerPopupWindow.setContentView(mListView);

        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSpinnerPopupWindow.isShowing()) {
                    mSpinnerPopupWindow.dismiss();
                }
                else {
                    mSpinnerPopupWindow.showAsDropDown(ImageButtonSpinner.this);
                }
            }
        });
    }

    // ****************************************************************
    // PUBLIC METHODS
    // ****************************************************************
    public void setContentWidth(int width) {
        mSpinnerPopupWindow.setWidth(width);
    }

    public void setListAdapter(ListAdapter listAdapter) {
        mListView.setAdapter(listAdapter);
    }

    public void setListView(ListView listView) {
        if (listView != null) {
            this.mListView = listView;
            // The replacement list gets the same internal click handler but not single-choice
            // mode, and any adapter set earlier stays on the old list.
            this.mListView.setOnItemClickListener(mListOnItemClickListener);
            mSpinnerPopupWindow.setContentView(this.mListView);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
}
