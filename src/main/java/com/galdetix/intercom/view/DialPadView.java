/*
 * Lays out a 3-column, 4-row phone keypad that is rebuilt on every measure pass. onMeasure takes
 * the offered height, refitDialPadButtons removes the old buttons and derives one square button
 * size from that height, and setCell adds each DialPadButtonView with that size and this view as
 * click listener. onClick forwards the tapped button's tag to the KeyPadListener set through
 * setOnKeyPressedListener, and clicks are dropped while none is set.
 */
package com.galdetix.intercom.view;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galdetix.intercom.R;

public class DialPadView extends GridLayout implements View.OnClickListener {

// -------------------------- STATIC INTERFACES --------------------------

	public static interface KeyPadListener {
		public void onKeyPressed(String key);
	}

// ------------------------------ FIELDS ------------------------------

	private KeyPadListener mListener;
	private float mButtonSize;
	private Context mContext;

// --------------------------- CONSTRUCTORS ---------------------------

	public DialPadView(Context context) {
		super(context);
		init(context);
	}

	public DialPadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public DialPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

// -------------------------- OTHER METHODS --------------------------

	private void init(Context context) {

		mContext = context;
		// Each keypad uses this one fixed id, so a screen should hold only one keypad.
		setId(R.id.DialPadView);
		setColumnCount(3);
		setRowCount(4);
	}

	private void refitDialPadButtons(int height) {

		// Runs on every measure, so the old buttons must go first or each pass would add twelve
		// more.
		removeAllViewsInLayout();

		// Four rows share the height minus padding, less 16 for each row's 8 px top and bottom
		// margins: height 400 with 8 px padding gives (400 - 16) / 4 - 16 = 80.
		mButtonSize = (height - getPaddingTop() - getPaddingBottom()) / (float) 4 - 16;

		Spec col0Spec = spec(0);
		Spec col1Spec = spec(1);
		Spec col2Spec = spec(2);

		Spec row0Spec = spec(0);
		Spec row1Spec = spec(1);
		Spec row2Spec = spec(2);
		Spec row3Spec = spec(3);

		setCell(row0Spec, col0Spec, "1", R.id.DialPadViewButton1);
		setCell(row0Spec, col1Spec, "2", R.id.DialPadViewButton2);
		setCell(row0Spec, col2Spec, "3", R.id.DialPadViewButton3);

		setCell(row1Spec, col0Spec, "4", R.id.DialPadViewButton4);
		setCell(row1Spec, col1Spec, "5", R.id.DialPadViewButton5);
		setCell(row1Spec, col2Spec, "6", R.id.DialPadViewButton6);

		setCell(row2Spec, col0Spec, "7", R.id.DialPadViewButton7);
		setCell(row2Spec, col1Spec, "8", R.id.DialPadViewButton8);
		setCell(row2Spec, col2Spec, "9", R.id.DialPadViewButton9);

		setCell(row3Spec, col0Spec, "*", R.id.DialPadViewButtonAsterisk);
		setCell(row3Spec, col1Spec, "0", R.id.DialPadViewButton0);
		setCell(row3Spec, col2Spec, "#", R.id.DialPadViewButtonHash);

	}

	private void setCell(Spec rowSpec, Spec colSpec, String num, int id) {

		GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, colSpec);
		// The cast truncates, so a size of 80.7 gives 80 px buttons while the text still scales
		// from 80.7.
		params.width = (int) mButtonSize;
		params.height = (int) mButtonSize;

		// 16 px horizontal and 8 px vertical spacing around each button
		params.setMargins(16, 8, 16, 8);

		Button b = new DialPadButtonView(mContext, num, mButtonSize);
		b.setId(id);

		b.setOnClickListener(this);

		addView(b, params);
	}

	public float getButtonSize() {
		return mButtonSize;
	}

	@Override
	public void onClick(View view) {
		if (mListener != null)
			mListener.onKeyPressed(String.valueOf(view.getTag()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The keypad is sized from the height only; the width spec never feeds the button size.
		int height = Math.abs(MeasureSpec.getSize(heightMeasureSpec));
		refitDialPadButtons(height);
		setMeasuredDimension(widthMeasureSpec, height);
		// The superclass measures the buttons just added by refitDialPadButtons.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setOnKeyPressedListener(KeyPadListener l) {
		mListener = l;
	}
}
