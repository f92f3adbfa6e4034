/*
 * A Spinner whose extra listener is told of every setSelection(int) call, even when the position
 * is unchanged.
 */
package com.galdetix.commonui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class C4Spinner extends Spinner
{
   AdapterView.OnItemSelectedListener listener;
   public C4Spinner(Context context, AttributeSet attrs)
   {
       super(context, attrs);
   }

   public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener)
   {
       this.listener = listener;
   }

@Override
public void setSelection(int position) {
    super.setSelection(position);
    if ( this.listener != null )
    {
        // The listener receives a null parent, a null view and an id of 0, so it can rely only on
        // position.
        this.listener.onItemSelected(null, null, position, 0);
    }
}
}
