/*
 * Builds the parent builder's dialog once and adds a spinning progress view as its first child.
 * The view goes into the message layout, or, when that layout is absent, into the inner layout
 * switched to horizontal orientation.
 */
package com.galdetix.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galdetix.android.ui.R;

public class C4ProgressDialogBuilder extends C4Dialog.C4SimpleDialogBuilder {
    private boolean isBuilt = false;

    public C4ProgressDialogBuilder( Context context ) {
        super(context);
    }

    @Override
    public Dialog create( ) {
        // Repeat calls return the cached dialog, so the spinner is not inserted twice.
        if( isBuilt ) return this.dialog;

        dialog = super.create();

        LayoutInflater inflater = dialog.getLayoutInflater();

        ViewGroup messageLayout = (ViewGroup) view.findViewById( R.id.dialog_c4_messageLayout );
        if( messageLayout != null ) {
            View spinningProgress = inflater.inflate( R.layout.part_c4_dialog_progress, messageLayout, false  );
            messageLayout.addView( spinningProgress, 0 );
        } else {
            ViewGroup innerLayout = (ViewGroup) view.findViewById( R.id.dialog_c4_innerLayout );
            // This branch needs the inner layout to be a LinearLayout; the cast fails otherwise.
            LinearLayout innerLinearLayout = (LinearLayout)innerLayout;
            innerLinearLayout.setOrientation( LinearLayout.HORIZONTAL );
            View spinningProgress = inflater.inflate( R.layout.part_c4_dialog_progress, innerLayout, false  );
            innerLayout.addView( spinningProgress, 0 );
        }

        isBuilt = true;

        return dialog;
    }
}
