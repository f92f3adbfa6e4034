/*
 * Fills a list row that holds a text plus either a multi-select checkbox or a single-select image,
 * whichever the layout contains. The constructor asks the Bridge whether rows are checkable and
 * sets the first visibility, checked state and background. bind takes the text and an
 * OnItemClickListener as untyped arguments and refreshes the controls from their activated state.
 * It also sends clicks on the checkbox or image back to the listener with the row text.
 */
package com.galdetix.android.ui.recycler.holder;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.R;
import com.galdetix.android.ui.recycler.Bridge;
import com.galdetix.android.ui.recycler.RvAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SimpleViewHolder extends FocusableViewHolder {
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private Bridge bridge;
    private int bgID= R.drawable.c4_list_item_background_dark_no_check;
    private TextView tv;
    private CheckBox cb;
    private ImageView iv;

    public SimpleViewHolder(@NonNull View itemView, int layoutResid, Bridge bridge) {
        super(itemView);
        this.bridge=bridge;
        tv = itemView.findViewById(R.id.list_item_text);
        cb=itemView.findViewById(R.id.list_item_checkBox_multi);
        iv=itemView.findViewById(R.id.list_item_imageButton_single);

        // In checkable lists the selection control starts out in the state the bridge reports for
        // this item view.
        if (bridge.isCheckable()) {
            Drawable drawable=itemView.getContext().getResources().getDrawable(bgID);
            //There is only a checkBox for the multi list
            if (cb == null) {
                // The image stays hidden unless the bridge reports this row as checked.
                iv.setVisibility(View.GONE);
                if (bridge.isChecked(itemView)) {
                    iv.setVisibility(View.VISIBLE);
                }
            } else {
                cb.setVisibility(View.VISIBLE);
                if (bridge.isChecked(itemView)) {
                    cb.setChecked(true);
                }
            }

            // setBackground needs API 16, so on older devices the loaded drawable is not applied.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN) {
                itemView.setBackground(drawable);
            }
        }else
        {
            // In lists that are not checkable, whichever selection control the layout has is
            // hidden.
            if (cb == null) {
                iv.setVisibility(View.GONE);
            } else {
                cb.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    public SimpleViewHolder bind(Object... args) {
        String text;
        RvAdapter.OnItemClickListener listener;
        try {
            text = (String)args[0];
            listener= (RvAdapter.OnItemClickListener) args[1];
        }catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        tv=itemView.findViewById(R.id.list_item_text);
        cb=itemView.findViewById(R.id.list_item_checkBox_multi);
        iv=itemView.findViewById(R.id.list_item_imageButton_single);
        tv.setText(text);
        //There is only a checkBox for the multi list
        if (cb == null) {

            // In single-select rows the item view's activated flag decides whether the image
            // shows.
            if (itemView.isActivated()) {

                iv.setVisibility(View.VISIBLE);

            } else {
                iv.setVisibility(View.GONE);
            }
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClicked(v, text); // Callback back to the screen.
                }
            });
        } else {
            // The checkbox's checked state follows the checkbox's own activated flag, not the item
            // view's.
            if (cb.isActivated()) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click passes the checkbox and the text bound in this call, so each
                    // rebind replaces the earlier callback.
                    listener.onItemClicked(v, text); // Callback back to the screen.
                }
            });
        }
        return this;
    }

}
