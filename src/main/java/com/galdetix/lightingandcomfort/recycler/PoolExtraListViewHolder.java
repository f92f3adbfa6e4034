/*
 * Shows a list-type pool aux button with two spinners sharing one slot. The mode spinner lists the
 * button's items and is shown when the button has a selected item; otherwise an Off/On spinner
 * shows its mode. bind reuses or rebuilds the adapters, sets the visible spinner's position and
 * attaches the listeners. Touching the Off/On spinner swaps in the mode spinner and opens it, and
 * a pick there goes to the button through setSelection.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.fragment.PoolExtrasFragment;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;

public class PoolExtraListViewHolder extends PoolExtraViewHolderBase
{
    private Spinner mModeSpinner;
    private Spinner mDefaultSpinner;

    /**
     * The first flag is raised only while bind sets adapters and selections. The second skips the
     * first selection callback after a new mode adapter is installed.
     */
    private boolean mIgnoreCheckedChanged = false;
    private boolean mIgnoreFirstSelectionChange = false;

    public PoolExtraListViewHolder(View itemView, PoolExtrasFragment mFragment) {
        super(itemView, mFragment);
    }

    @Override
    public void bind(Object... args) {
        super.bind(args);

        // When isOnScreen is true, a click anywhere on the row also opens the mode list.
        if(UiUtils.isOnScreen())
        {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    onClickSpinner();
                }
            });

        }

        this.mModeSpinner = (Spinner) itemView.findViewById(R.id.modeSpinner);
        this.mDefaultSpinner = (Spinner) itemView.findViewById(R.id.defaultSpinner);

        this.mModeSpinner.setTag(this);
        this.mDefaultSpinner.setTag(this);

        mIgnoreCheckedChanged = true;

        ArrayAdapter<String> modeAdapter = (ArrayAdapter<String>) mModeSpinner.getAdapter();

        ArrayAdapter<String> defaultAdapter = (ArrayAdapter<String>) mDefaultSpinner.getAdapter();

        // Adapters are built the first time. A rebind keeps the existing mode adapter only while
        // its items match the bound button's items.
        List<String> list = mAuxButton.getListItems();

        // For example, an adapter holding Low, High checked against items Low, High, Max fails
        // hasItems on the count, so a new adapter replaces it.
        if(modeAdapter == null || !hasItems(modeAdapter, list))
        {
            mIgnoreFirstSelectionChange = true;

            modeAdapter = new ArrayAdapter<>(itemView.getContext(), android.R.layout.simple_spinner_item, list);
            modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mModeSpinner.setAdapter(modeAdapter);

        }

        // The Off/On items never change, so this adapter is built once per spinner and kept across
        // rebinds.
        if(defaultAdapter == null)
        {
            List<String> items = new ArrayList<>();

            items.add(itemView.getResources().getString(R.string.com_capital_off));
            items.add(itemView.getResources().getString(R.string.com_capital_on));

            defaultAdapter = new ArrayAdapter<>(itemView.getContext(), android.R.layout.simple_spinner_item, items);
            defaultAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mDefaultSpinner.setAdapter(defaultAdapter);
        }

        String sSelection = mAuxButton.getSelectedItem();

        if(!TextUtils.isEmpty(sSelection))
        {
            int index = modeAdapter.getPosition(sSelection);

            this.mModeSpinner.setSelection(index);

            this.mModeSpinner.setVisibility(View.VISIBLE);
            this.mDefaultSpinner.setVisibility(View.GONE);

        }
        else
        {
            // Shows Off when the mode is OFF and On for any other mode.
            int index = defaultAdapter.getPosition( mAuxButton.getMode() == PoolControl.PoolAuxModeState.OFF ? itemView.getResources().getString(R.string.com_capital_off) : itemView.getResources().getString(R.string.com_capital_on));

            this.mDefaultSpinner.setSelection(index);

            this.mModeSpinner.setVisibility(View.GONE);
            this.mDefaultSpinner.setVisibility(View.VISIBLE);


        }

        mIgnoreCheckedChanged = false;

        // The selection listener is attached only after the positions are set.
        this.mModeSpinner.setOnItemSelectedListener(this.mOnSpinnerItemSelectedListener);

        mDefaultSpinner.setOnTouchListener(mOnDefaultSpinnerTouched);

    }

    /**
     * Returns true only when the adapter holds the same strings in the same order;
     * TextUtils.equals lets a null entry match a null entry.
     */
    private static boolean hasItems(ArrayAdapter<String> adapter, List<String> items)
    {
        if(adapter.getCount() != items.size())
        {
            return false;
        }
        for(int i = 0; i < items.size(); i++)
        {
            if(!TextUtils.equals(adapter.getItem(i), items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    private final View.OnTouchListener mOnDefaultSpinnerTouched = new View.OnTouchListener()
    {
        // Consumes every touch so the Off/On spinner never opens its own list. Events after the
        // first do nothing, because the mode spinner is then visible.
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            onClickSpinner();

            return true;
        }
    };


    /**
     * INVISIBLE keeps the Off/On spinner's space, and performClick opens the mode dropdown
     * immediately.
     */
    public void onClickSpinner()
    {
        if(this.mModeSpinner.getVisibility() != View.VISIBLE)
        {
            this.mModeSpinner.setVisibility(View.VISIBLE);
            this.mDefaultSpinner.setVisibility(View.INVISIBLE);
            this.mModeSpinner.performClick();
        }
    }


    private final AdapterView.OnItemSelectedListener mOnSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            if (mAuxButton != null)
            {
                // A user pick is sent to the button. If the button then reports no selected item,
                // the row falls back to the Off/On spinner.
                if (!mIgnoreCheckedChanged && !mIgnoreFirstSelectionChange)
                {
                    String sModeName = (String) parent.getAdapter().getItem(pos);

                    Ln.v("You selected: " + sModeName);

                    if (mAuxButton != null)
                    {
                        mAuxButton.setSelection(sModeName);

                        if(TextUtils.isEmpty( mAuxButton.getSelectedItem() ))
                        {
                            mModeSpinner.setVisibility(View.INVISIBLE);
                            mDefaultSpinner.setVisibility(View.VISIBLE);
                        }
                    }


                }

                // This flag is cleared after every callback, whether or not the callback acted on
                // the pick.
                mIgnoreFirstSelectionChange = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };
}
