/*
 * Shows an edit icon and a delete icon, inflated from a layout, for one intercom group. show()
 * makes them visible, stores the group and listener and attaches the click handler. onClick tells
 * the edit and delete icons apart by view id and passes the stored group to the listener. hide()
 * removes the row from layout and drops the listener reference, and the icons have no click
 * handler until show() has been called once.
 */
package com.galdetix.intercom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.galdetix.director.device.IntercomGroup;
import com.galdetix.intercom.R;

public class GroupActionIcons extends LinearLayout implements View.OnClickListener {

//-------------------------- STATIC INTERFACES --------------------------

    public static interface GroupEditIconListener {
        public void onIntercomEditIconClicked(IntercomGroup group);
        public void onIntercomDeleteIconClicked(IntercomGroup group);
    }

//------------------------------ FIELDS ------------------------------

    private View view;
    private View edit;
    private View delete;
    /**
     * The group last passed to show(), handed to the listener on each icon click.
     */
    private IntercomGroup group;
    private Context context;
    private GroupEditIconListener listener;

//--------------------------- CONSTRUCTORS ---------------------------

    public GroupActionIcons(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public GroupActionIcons(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public GroupActionIcons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

//-------------------------- OTHER METHODS --------------------------

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden row takes no space in its parent.
        view.setVisibility(View.GONE);
        listener = null;
        invalidate();
    }

    public void init(){
        // Inflated with a null root, so the layout's own root layout_* attributes are not applied
        // and addView gives it default LinearLayout params.
        view = LayoutInflater.from(context).inflate(R.layout.view_group_action_buttons, null);
        edit = view.findViewById(R.id.bQuickDialEdit);
        delete = view.findViewById(R.id.bQuickDialDelete);
        addView(view);
    }

    @Override
    public void onClick(View v) {

            // Clicks are routed by id because both icons share this one handler.
            if (v.getId() == R.id.bQuickDialEdit){
               listener.onIntercomEditIconClicked(group);
            } else if(v.getId() == R.id.bQuickDialDelete) {
               listener.onIntercomDeleteIconClicked(group);
            }
    }

    public void show(IntercomGroup group, GroupEditIconListener listener) {
        view.setVisibility(View.VISIBLE);
        this.listener = listener;
        this.group = group;
        // Attached here rather than in init, so calling show() again just reassigns the same
        // handler.
        edit.setOnClickListener(this);
        delete.setOnClickListener(this);
        invalidate();
    }
}
