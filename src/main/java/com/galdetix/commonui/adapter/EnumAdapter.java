/*
 * Lists every constant of an enum in a spinner, using the platform's stock layouts for the closed
 * spinner and for its drop-down rows.
 */
package com.galdetix.commonui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter listing the constants of an enum in ordinal order, so a position equals the
 * ordinal.
 */
public class EnumAdapter<T extends Enum<T>> extends ArrayAdapter<T> {

    public EnumAdapter(Context context, Class<T> enumType) {
        super(context, android.R.layout.simple_spinner_item, enumType.getEnumConstants());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
