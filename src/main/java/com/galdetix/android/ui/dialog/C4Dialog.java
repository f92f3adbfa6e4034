/*
 * Builds and shows a themed dialog from a fluent builder. Setters only record titles, texts,
 * listeners and flags. create() inflates the base layout, adds the title, icon, message, dividers
 * and up to three buttons, and caches the dialog so later create() calls return the same instance.
 * The dialog keeps one slot per button kind, filled during create(), which enableButton, getButton
 * and focus handling read by ordinal. The subclass builder adds a custom view or a string list, an
 * action button, resizing on layout and an initial focus target that show() applies.
 */
package com.galdetix.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.android.ui.R;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.SimpleRvAdapter;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.android.ui.util.Util_Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class C4Dialog extends Dialog
{
	/**
	 * When non-null, every button click set up by the builder calls its tryCallback with the
	 * button kind before the button's own listener or the default dismiss runs.
	 */
	protected C4ThemedDialogFragment possibleParent = null;
	/**
	 * One slot per DIALOG_BUTTON, indexed by ordinal. The constructor fills all three with null
	 * and trackButton replaces a slot when create() adds that button, so a null slot means the
	 * button was never shown.
	 */
	List<Button> buttonsList = new ArrayList<>(3);
	C4SimpleDialogBuilder builder;

	/**
	 * Fallback sizing passed to WindowSizer by the layout-change listener when the builder has no
	 * params of its own.
	 */
	static final WindowSizer.Params _windowParams = new WindowSizer.Params(0.5f, 0, 0.8f, 0.8f);

	/**
	 * Each id equals the constant's ordinal (0, 1, 2), so code indexing buttonsList by ordinal and
	 * focus code indexing it by getValue reach the same slot.
	 */
	public static enum DIALOG_BUTTON {
		POSITIVE(0),
		NEGATIVE(1),
		NEUTRAL(2);

		private int id;

		DIALOG_BUTTON(int value) {
			this.id = value;
		}

		/**
		 * True only for 0, 1 or 2; used to decode a focus target stored as a shifted button id.
		 */
		public static boolean isEnumValue(int value) {
			return (value == POSITIVE.getValue() || value == NEGATIVE.getValue() || value == NEUTRAL.getValue());
		}

		public int getValue() {
			return id;
		}
	}

	protected C4Dialog(Context context, C4SimpleDialogBuilder builder) {
		super(context, R.style.SDL_Dialog);
		this.builder = builder;
		// Pre-sizing with nulls lets trackButton call set by ordinal in any order; set on an empty
		// ArrayList would throw.
		for(int i = 0; i < DIALOG_BUTTON.values().length; ++i) {
			this.buttonsList.add(i, null);
		}
	}

	/**
	 * Detaches button listeners and drops the builder's listener references. Not run on cancel or
	 * dismiss: a dismissed dialog is shown again (an activity's managed dialog is), and its
	 * buttons must still work then.
	 */
	private void cleanup()
	{
		for(Button butt : this.buttonsList)
		{
			if(butt == null) continue;
			butt.setOnClickListener(null);
		}
		// After this the list is empty, so getButton or enableButton would throw
		// IndexOutOfBoundsException.
		this.buttonsList.clear();
		this.builder.cleanup();
	}

	/**
	 * Called from show() only on landscape phones; it reads the decor view's current system UI
	 * flags and writes them back, so flags other than the two below keep their state.
	 */
	private void fixPhoneWindow() {
		int flag = getWindow().getDecorView().getSystemUiVisibility();

		// True when the sticky bit is already present, since OR-ing in a bit that is already set
		// leaves the value unchanged.
		boolean wasImmersive = (flag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == flag;


		if (wasImmersive) {
			Log.e("log1---", "Turning immersive mode mode off.");
		} else {
			Log.e("log2-----", "Turning immersive mode mode on.");
		}



		// Make sure the fullscreen and sticky immersive flags are set.
		if((flag & View.SYSTEM_UI_FLAG_FULLSCREEN) <= 0 ) {
			// XOR flips the bit, so it runs only after the test shows the bit is clear; done
			// unconditionally it would switch off a flag that was already on.
			flag ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if((flag & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) <= 0 ) {
			flag ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		// Set the flags.
		getWindow().getDecorView().setSystemUiVisibility(flag);
	}

	@Override
	public void cancel()
	{
		super.cancel();
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	protected void enableButton(DIALOG_BUTTON button, boolean enable)
	{
		// The slot is null when create() added no such button because its title was empty, and
		// then the request is dropped.
		Button b = buttonsList.get(button.ordinal());
		if(b == null) return;
		b.setEnabled(enable);
	}

	public Button getButton(DIALOG_BUTTON button)
	{
		// Returns null for a button kind whose title was empty at create() time, and for every
		// kind before create() has run.
		return buttonsList.get(button.ordinal());
	}

	public void invalidate()
	{
		// Delegates to the builder, which re-requests layout and redraw on the inflated views.
		if(this.builder != null)
			this.builder.invalidate();
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// The title text view exists only if a non-empty title was set before create(); otherwise,
		// and before create(), this is a silent no-op.
		if(this.builder.getView() == null) return;
		TextView view = (TextView) this.builder.getView().findViewById(R.id.dialog_c4_titleText);
		if(view == null) return;
		view.setText(title);
	}

	@Override
	public void setTitle(int titleId)
	{
		// Resolves the resource through the dialog's context and reuses the CharSequence overload,
		// so the same no-title rule applies.
		setTitle(getContext().getText(titleId));
	}

	@Override
	public void show() {
		super.show();

		// Runs after super.show(), so the focus request applies to the view tree the dialog is now
		// displaying; focusView is chosen in C4DialogBuilder.create().
		if(this.builder instanceof C4DialogBuilder)
		{
			View v = ((C4DialogBuilder) this.builder).focusView;
			if(v != null)
				v.requestFocus();
		}
		if(Util_Device.isPhone(getContext()) &&
				Util_Device.isLandscape(getContext()))
			fixPhoneWindow();
	}

	public boolean testViews()
	{
		View mainLayout = this.builder.getView();
		Queue<View> currentQueue = new PriorityQueue<View>();
		currentQueue.add(mainLayout);

		while(currentQueue.size() > 0)
		{

		}

		return true;
	}

	/**
	 * Called by create() as each button is added; the later enable-queue replay and focus lookup
	 * depend on these slots being filled first.
	 */
	protected void trackButton(DIALOG_BUTTON button, Button b)
	{
		buttonsList.set(button.ordinal(), b);
	}

	/**
	 * Called with the dialog that owns the clicked view, as well as the view itself.
	 */
	public static abstract class C4DialogListener
	{
		public abstract void onClick(Dialog dialog, View v);
	}

	/**
	 * getThis lets each setter return the builder; C4DialogBuilder overrides it with a covariant
	 * return type.
	 */
	private static abstract class C4BaseDialogBuilder
	{
		abstract C4BaseDialogBuilder getThis();
		abstract void cleanup();
		abstract void invalidate();
	}

	public static class C4SimpleDialogBuilder extends C4BaseDialogBuilder
	{
		/**
		 * Set by create(); afterwards enableButton acts on the dialog directly instead of
		 * queueing. C4DialogBuilder declares its own separate flag, so this one reflects only the
		 * base build.
		 */
		private boolean isBuilt = false;
		/**
		 * Pending enable or disable requests in call order, drained by create().
		 */
		Queue<Pair<DIALOG_BUTTON, Boolean>> enableQueue = new LinkedList<>();
		protected Dialog dialog = null;
		protected View view = null;
		protected Context context = null;

		protected String title = null;
		protected String subTitle = null;
		protected String message = null;
		protected String positiveTitle = null;
		protected C4DialogListener positiveListener = null;
		protected String neutralTitle = null;
		protected C4DialogListener neutralListener = null;
		protected String negativeTitle = null;
		protected C4DialogListener negativeListener = null;
		protected boolean isCancellable = true;
		/**
		 * -1 means no icon; any value above -1 is treated as a drawable resource and adds the icon
		 * part.
		 */
		protected int iconID = -1;
		protected WindowSizer.Params params = null;

		/**
		 * C4DialogBuilder's layout listener reads this on every layout change, not at create()
		 * time, so changing it later still switches resizing on or off.
		 */
		protected boolean isWindowResize = false;

		public C4SimpleDialogBuilder(Context context)
		{
			this.context = context;
			Log.d("SLC", "C4DialogBuilder created");
		}

		private Button addButton(LayoutInflater inflater, ViewGroup parent, String title, View.OnClickListener listener)
		{
			// Inflated without attaching so the returned view is the button part itself, then
			// appended to the end of parent; the order of addButton calls is therefore the order
			// of the buttons.
			View v = inflater.inflate(R.layout.part_c4_dialog_button, parent, false);
			parent.addView(v);
			Button b = ((Button) v.findViewById(R.id.dialog_c4_button));
			b.setText(title);
			b.setOnClickListener(listener);
			return b;
		}

		@Override
		protected void cleanup()
		{
			// Click handlers read these fields at click time, so after cleanup the positive and
			// negative buttons fall back to dismissing the dialog.
			positiveListener = null;
			negativeListener = null;
		}

		public Dialog create()
		{
			// A second call returns the cached dialog and ignores any setter changes made since.
			if(this.isBuilt) return this.dialog;
			C4Dialog dialog = new C4Dialog(this.context, this);
			LayoutInflater inflater = dialog.getLayoutInflater();
			// Inflated with no parent; setContentView then attaches it as the window content.
			this.view = inflater.inflate(R.layout.dialog_c4, null);
			dialog.setContentView(this.view);

			ViewGroup mainLayout = (ViewGroup) this.view.findViewById(R.id.dialog_c4_mainLayout);
			ViewGroup inner = (ViewGroup) this.view.findViewById(R.id.dialog_c4_innerLayout);
			ViewGroup buttonLayout = (ViewGroup) this.view.findViewById(R.id.dialog_c4_buttonLayout);

			//Set cancellable
			dialog.setCancelable(this.isCancellable);

			View titleRoot = null;
			// Title and subtitle views are created only for non-empty text, so a subtitle without
			// a title is never shown.
			if(!TextUtils.isEmpty(this.title))
			{
				// With a root and no attach flag, the part is appended to inner and inner itself
				// is returned, so titleRoot is inner and the later lookups search the whole inner
				// layout.
				titleRoot = inflater.inflate(R.layout.part_c4_dialog_title, inner);
				TextView titleView = (TextView) titleRoot.findViewById(R.id.dialog_c4_titleText);
				titleView.setText(this.title);
				if(!TextUtils.isEmpty(this.subTitle))
				{
					TextView subTitleView = (TextView) titleRoot.findViewById(R.id.dialog_c4_subtitleText);
					subTitleView.setText(this.subTitle);
					subTitleView.setVisibility(View.VISIBLE);
				}
			}

			// Example: setIcon(0) still passes, since the check is > -1; only the default -1 skips
			// the icon.
			if(iconID > -1)
			{
				ViewGroup iconHolderGroup = null;
				if(titleRoot != null)
				{
					iconHolderGroup = (ViewGroup) titleRoot.findViewById(R.id.dialog_c4_titleMainLayout);
				}
				else
				{
					iconHolderGroup = inner;
				}
				// With a title the icon goes into the title row; without one it becomes the first
				// child of inner.
				View iconRoot = inflater.inflate(R.layout.part_c4_dialog_icon, iconHolderGroup, false);
				ImageView iconView = (ImageView) iconRoot.findViewById(R.id.dialog_c4_icon);
				iconView.setImageResource(iconID);
				// Index 0 places the icon ahead of any title text in the same group.
				iconHolderGroup.addView(iconRoot, 0);
				if(titleRoot != null)
				{
					// Positions the title block to the right of the icon and centred vertically;
					// these RelativeLayout rules take effect only if the title block's parent is a
					// RelativeLayout.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.RIGHT_OF, R.id.dialog_c4_icon);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					((ViewGroup) titleRoot.findViewById(R.id.dialog_c4_titleLayout)).setLayoutParams(params);
				}
			}

			if(!TextUtils.isEmpty(this.message))
			{
				View mLayout = inflater.inflate(R.layout.part_c4_dialog_message, inner, false);
				TextView view = (TextView) mLayout.findViewById(R.id.dialog_c4_messageText);
				view.setText(message);
				// The message part is built for every builder but attached only for the plain
				// builder, so a C4DialogBuilder's message text does not appear in the dialog.
				if(!(this instanceof C4DialogBuilder))
				{
					View v = inflater.inflate(R.layout.part_c4_dialog_horiz_divider, inner, false);
					inner.addView(v);
					inner.addView(mLayout);
				}
			}

			//Divider above the button row
			if(!TextUtils.isEmpty(this.positiveTitle) || !TextUtils.isEmpty(this.negativeTitle))
			{
				// Inserted at index 1 of mainLayout, after its first child. A dialog whose only
				// button is neutral gets no divider.
				View v = inflater.inflate(R.layout.part_c4_dialog_horiz_divider, mainLayout, false);
				mainLayout.addView(v, 1);
			}

			//NEGATIVE
			if(!TextUtils.isEmpty(this.negativeTitle))
			{
				Button button = addButton(inflater, buttonLayout, this.negativeTitle, new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// The parent fragment is notified first. A listener then replaces the
						// default dismiss, so a listener that wants the dialog closed must dismiss
						// it itself. Listener fields are read at click time.
						if(dialog.possibleParent != null)
							dialog.possibleParent.tryCallback(DIALOG_BUTTON.NEGATIVE, dialog, v);
						if(negativeListener != null)
							negativeListener.onClick(dialog, v);
						else
							dialog.dismiss();
					}
				});
				dialog.trackButton(DIALOG_BUTTON.NEGATIVE, button);
				// Focus goes to the first button added: negative, else neutral, else positive, as
				// the checks below show. Example: with only neutral and positive titles, neutral
				// gets focus.
				button.requestFocus();
			}

			//NEUTRAL
			if(!TextUtils.isEmpty(this.neutralTitle))
			{
				// Vertical dividers go only between buttons, so one is added before neutral or
				// positive only when an earlier button exists.
				if(!TextUtils.isEmpty(this.negativeTitle))
					inflater.inflate(R.layout.part_c4_dialog_vert_divider, buttonLayout);
				Button button = addButton(inflater, buttonLayout, this.neutralTitle, new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(dialog.possibleParent != null)
							dialog.possibleParent.tryCallback(DIALOG_BUTTON.NEUTRAL, dialog, v);
						if(neutralListener != null)
							neutralListener.onClick(dialog, v);
						else
							dialog.dismiss();
					}
				});
				if(dialog.getButton(DIALOG_BUTTON.NEGATIVE) == null)
					button.requestFocus();
				dialog.trackButton(DIALOG_BUTTON.NEUTRAL, button);
			}

			//POSITIVE
			if(!TextUtils.isEmpty(this.positiveTitle))
			{
				if(!TextUtils.isEmpty(this.negativeTitle) || !TextUtils.isEmpty(this.neutralTitle))
					inflater.inflate(R.layout.part_c4_dialog_vert_divider, buttonLayout);
				Button button = addButton(inflater, buttonLayout, this.positiveTitle, new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(dialog.possibleParent != null)
							dialog.possibleParent.tryCallback(DIALOG_BUTTON.POSITIVE, dialog, v);
						if(positiveListener != null)
							positiveListener.onClick(dialog, v);
						else
							dialog.dismiss();
					}
				});
				if(dialog.getButton(DIALOG_BUTTON.NEGATIVE) == null && dialog.getButton(DIALOG_BUTTON.NEUTRAL) == null)
					button.requestFocus();
				dialog.trackButton(DIALOG_BUTTON.POSITIVE, button);
			}

			// Replayed after all buttons are tracked so each request finds its slot. A request for
			// a button that was not added has no effect, and a later request for the same button
			// overrides an earlier one.
			while(!this.enableQueue.isEmpty())
			{
				Pair<DIALOG_BUTTON, Boolean> pair = this.enableQueue.poll();
				dialog.enableButton(pair.first, pair.second);
			}

			isBuilt = true;
			this.dialog = dialog;
			return dialog;
		}

		/**
		 * Before create() the request is queued. create() replays the queue in insertion order
		 * once the buttons exist.
		 */
		public C4SimpleDialogBuilder enableButton(DIALOG_BUTTON button, boolean enable)
		{
			if(isBuilt)
				((C4Dialog) this.dialog).enableButton(button, enable);
			else
				this.enableQueue.add(new Pair<>(button, enable));
			return this;
		}

		public View findViewById(int id)
		{
			// view is set only inside create(), so before it there is nothing to search.
			if(!isBuilt)
				throw new RuntimeException(this.toString() + ": Must call .create() before you calling this function");
			return this.view.findViewById(id);
		}

		public final Dialog getDialog()
		{
			// null until create() has run.
			return this.dialog;
		}

		public final View getView()
		{
			return this.view;
		}

		protected C4SimpleDialogBuilder getThis()
		{
			return this;
		}

		public WindowSizer.Params getWindowParams()
		{
			// null means the resize listener falls back to the dialog's static default.
			return params;
		}

		@Override
		public void invalidate()
		{
			if(this.view != null)
			{
				// The button row comes from the base layout inflated in create(); view is non-null
				// only after create().
				View buttonLayout = this.view.findViewById(R.id.dialog_c4_buttonLayout);
				buttonLayout.requestLayout();
				buttonLayout.invalidate();
				this.view.requestLayout();
				this.view.invalidate();
			}
		}

		public C4SimpleDialogBuilder setCancellable(boolean cancel)
		{
			this.isCancellable = cancel;
			return getThis();
		}

		public C4SimpleDialogBuilder setIcon(int icon)
		{
			this.iconID = icon;
			return getThis();
		}

		public C4SimpleDialogBuilder setIsWindowResize(boolean isResize) {
			this.isWindowResize = isResize;
			return getThis();
		}

		public C4SimpleDialogBuilder setMessage(int messageID)
		{
			// String resources are resolved immediately through the builder's context, so the text
			// is fixed at call time, not at create().
			this.message = this.context.getString(messageID);
			return getThis();
		}

		public C4SimpleDialogBuilder setNegativeButton(int titleID, C4DialogListener listener)
		{
			setNegativeTitle(titleID);
			setNegativeListener(listener);
			return getThis();
		}

		public C4SimpleDialogBuilder setNegativeListener(C4DialogListener listener)
		{
			this.negativeListener = listener;
			return getThis();
		}

		public C4SimpleDialogBuilder setNegativeTitle(int titleID)
		{
			this.negativeTitle = this.context.getString(titleID);
			return getThis();
		}

		public C4SimpleDialogBuilder setNeutralButton(int titleID, C4DialogListener listener)
		{
			setNeutralTitle(titleID);
			setNeutralListener(listener);
			return getThis();
		}

		public C4SimpleDialogBuilder setNeutralListener(C4DialogListener listener)
		{
			this.neutralListener = listener;
			return getThis();
		}

		public C4SimpleDialogBuilder setNeutralTitle(int titleID)
		{
			this.neutralTitle = this.context.getString(titleID);
			return getThis();
		}

		public C4SimpleDialogBuilder setPositiveButton(int titleID, C4DialogListener listener)
		{
			setPositiveTitle(titleID);
			setPositiveListener(listener);
			return getThis();
		}

		public C4SimpleDialogBuilder setPositiveListener(C4DialogListener listener)
		{
			this.positiveListener = listener;
			return getThis();
		}

		public C4SimpleDialogBuilder setPositiveTitle(int titleID)
		{
			this.positiveTitle = this.context.getString(titleID);
			return getThis();
		}

		public C4SimpleDialogBuilder setSubTitle(String title)
		{
			this.subTitle = title;
			return getThis();
		}

		public C4SimpleDialogBuilder setTitle(String title)
		{
			this.title = title;
			return getThis();
		}

		public C4SimpleDialogBuilder setWindowParams(WindowSizer.Params params)
		{
			this.params = params;
			return getThis();
		}

		public C4SimpleDialogBuilder setIsWindowResize(boolean isResize, WindowSizer.Params params) {
			this.isWindowResize = isResize;
			return setWindowParams(params);
		}

		public C4SimpleDialogBuilder setMessage(String message)
		{
			this.message = message;
			return getThis();
		}

		public C4SimpleDialogBuilder setNegativeButton(String title, C4DialogListener listener)
		{
			setNegativeTitle(title);
			setNegativeListener(listener);
			return getThis();
		}

		public C4SimpleDialogBuilder setNegativeTitle(String title)
		{
			this.negativeTitle = title;
			return getThis();
		}

		public C4SimpleDialogBuilder setNeutralButton(String title, C4DialogListener listener)
		{
			setNeutralTitle(title);
			setNeutralListener(listener);
			return getThis();
		}

		public C4SimpleDialogBuilder setNeutralTitle(String title)
		{
			this.neutralTitle = title;
			return getThis();
		}

		public C4SimpleDialogBuilder setPositiveButton(String title, C4DialogListener listener)
		{
			setPositiveTitle(title);
			setPositiveListener(listener);
			return getThis();
		}

		public C4SimpleDialogBuilder setPositiveTitle(String title)
		{
			this.positiveTitle = title;
			return getThis();
		}

		public C4SimpleDialogBuilder setSubTitle(int titleID)
		{
			this.subTitle = this.context.getString(titleID);
			return getThis();
		}

		public C4SimpleDialogBuilder setTitle(int titleID)
		{
			this.title = this.context.getString(titleID);
			return getThis();
		}
	}

	/**
	 * Adds a body to the base dialog: a given view, a view inflated from a layout, a recycler list
	 * of strings, or a supplied RvWidget. It also adds an optional action button, resizing and an
	 * initial focus target.
	 */
	public static class C4DialogBuilder extends C4SimpleDialogBuilder
	{
		/**
		 * Separate from the base class's private flag; it guards this class's extra build steps
		 * against a repeated create().
		 */
		private boolean isBuilt = false;
		protected View contentView = null;
		protected String actionTitle = null;
		protected int actionIconId = -1;
		protected C4DialogListener actionButtonListener = null;
		protected int focusID = -1;
		protected View focusView = null;
		/**
		 * Shifts a button id below -1, so focusID can hold either a view id (0 or more) or a
		 * button; see setFocusTo.
		 */
		protected final static int buttonEnumOffset = 3000;
		private RvWidget rvWidget = null;
		private List<String> stringData = null;
		private int selectedIndex = -1;
		private boolean isSingleChoice = false;
		private RvAdapter.OnItemClickListener<String> stringClickListener = null;

		public C4DialogBuilder(Context context, int layoutId)
		{
			super(context);
			// Inflated right away with no parent, so root layout params that need a parent are not
			// applied.
			this.contentView = LayoutInflater.from(context).inflate(layoutId, null);
		}

		public C4DialogBuilder(Context context, View view)
		{
			super(context);
			this.contentView = view;
		}

		public C4DialogBuilder(Context context, List<String> stringData, RvAdapter.OnItemClickListener<String> clickListener)
		{
			// Defaults to single choice with no preselected item.
			this(context, stringData, clickListener, true, -1);
		}

		public C4DialogBuilder(Context context, List<String> stringData, RvAdapter.OnItemClickListener<String> clickListener, boolean singleSelection)
		{
			this(context, stringData, clickListener, singleSelection, -1);
		}

		public C4DialogBuilder(Context context, List<String> stringData, RvAdapter.OnItemClickListener<String> clickListener, int selectedIndex)
		{
			this(context, stringData, clickListener, true, selectedIndex);
		}

		public C4DialogBuilder(Context context, String[] stringData, RvAdapter.OnItemClickListener<String> clickListener)
		{
			// Arrays.asList wraps the array, so the list is fixed-size and backed by the caller's
			// array.
			this(context, Arrays.asList(stringData), clickListener, true, -1);
		}

		public C4DialogBuilder(Context context, String[] stringData, RvAdapter.OnItemClickListener<String> clickListener, boolean singleSelection) {
			this(context, Arrays.asList(stringData), clickListener, singleSelection, -1);
		}

		public C4DialogBuilder(Context context, String[] stringData, RvAdapter.OnItemClickListener<String> clickListener, int selectedIndex) {
			this(context, Arrays.asList(stringData), clickListener, true, selectedIndex);
		}

		public C4DialogBuilder(Context context, String[] stringData, RvAdapter.OnItemClickListener<String> clickListener, boolean singleSelection, int selectedIndex) {
			this(context, Arrays.asList(stringData), clickListener, singleSelection, selectedIndex);
		}

		public C4DialogBuilder(Context context, List<String> stringData, RvAdapter.OnItemClickListener<String> clickListener, boolean singleSelection, int selectedIndex) {
			super(context);
			this.stringData = stringData;
			this.stringClickListener = clickListener;
			this.selectedIndex = selectedIndex;
			this.isSingleChoice = singleSelection;
		}

		public C4DialogBuilder(Context context, RvWidget rv)
		{
			super(context);
			this.rvWidget = rv;
		}

		protected void cleanup() {
			super.cleanup();
			// Also clears the neutral and action listeners, which the base cleanup leaves.
			this.neutralListener = null;
			this.actionButtonListener = null;
		}

		public Dialog create()
		{
			if(isBuilt)
				return this.dialog;
			// The base create() builds the title, buttons and message and replays the enable
			// queue; this method then adds the body and the focus target.
			C4Dialog dialog = (C4Dialog) super.create();

			LayoutInflater inflater = dialog.getLayoutInflater();
			ViewGroup inner = (ViewGroup) this.view.findViewById(R.id.dialog_c4_innerLayout);
			RvWidgetView rv = null;
			// A custom content view takes precedence; string data and rvWidget are ignored when
			// one was given.
			if(this.contentView != null)
			{
				View divider = inflater.inflate(R.layout.part_c4_dialog_horiz_divider, inner, false);
				inner.addView(divider);
				inner.addView(this.contentView);
			}
			else if(this.stringData != null || this.rvWidget != null)
			{
				// An already initialized widget keeps its own view; otherwise a new RvWidgetView
				// is made and handed to the widget.
				if(this.rvWidget != null && this.rvWidget.isInitialized())
				{
					rv = this.rvWidget.getRvWidgetView();
				}
				else
				{
					rv = new RvWidgetView(context);
					if(this.rvWidget != null) {
						this.rvWidget.setRvView(rv);
					}
				}

				View divider = inflater.inflate(R.layout.part_c4_dialog_horiz_divider, inner, false);

				inner.addView(divider);
				inner.addView(rv);
				// Only the string-data path builds an adapter here; a supplied RvWidget is used as
				// is.
				if(this.rvWidget == null)
				{
					// Selection mode: 1 = single choice, 2 = multiple choice
					SimpleRvAdapter.Builder builder = new SimpleRvAdapter.Builder(rv)
							.withSelectionMode(this.isSingleChoice ? 1 : 2)
							.withOnClickListener(this.stringClickListener)
							.withData(stringData);
					// Out-of-range indexes are ignored: with 4 items, an index of 4 or -1 leaves
					// nothing preselected.
					if(this.selectedIndex >= 0 && this.selectedIndex < stringData.size())
					{
						builder.withItemSelected(this.selectedIndex);
					}
					this.rvWidget = builder.build();
				}
				this.rvWidget.forceWrapContent();
			}

			// Shown when there is action text or an action icon id above 0. Example: actionIconId
			// 0 adds no icon.
			if(!TextUtils.isEmpty(actionTitle) || actionIconId > 0)
			{
				ViewGroup holder = (ViewGroup) inner.findViewById(R.id.dialog_c4_titleMainLayout);
				View action = inflater.inflate(R.layout.part_c4_dialog_action, holder);
				if(!TextUtils.isEmpty(actionTitle))
				{
					TextView t = (TextView) action.findViewById(R.id.dialog_c4_action_text);
					t.setText(actionTitle);
				}
				if(actionIconId > 0)
				{
					ImageButton iView = (ImageButton) action.findViewById(R.id.dialog_c4_action_button);
					iView.setImageResource(actionIconId);
					// Without a listener the icon button is shown but has no click handler.
					if(actionButtonListener != null)
					{
						iView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								actionButtonListener.onClick(dialog, v);
							}
						});
					}
				}
			}

			//Callback for window resize
			this.view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					// The flag is read on each layout change, so it can be toggled after create().
					if(!isWindowResize) return;

					// Uses the builder's params when set, else the static default.
					if(getWindowParams() == null)
						WindowSizer.getInstance(v.getContext()).resizeView(view, _windowParams);
					else
						WindowSizer.getInstance(v.getContext()).resizeView(view, getWindowParams());
				}
			});

			while(!this.enableQueue.isEmpty())
			{
				Pair<DIALOG_BUTTON, Boolean> pair = this.enableQueue.poll();
				dialog.enableButton(pair.first, pair.second);
			}

			// A view id (0 or more) is looked up in the dialog layout. A negative value is decoded
			// as a button: NEUTRAL is stored as 2 - 3000 = -2998, and -2998 + 3000 = 2 passes
			// isEnumValue. The default -1 gives 2999, which fails, so focus falls to the list view
			// if there is one.
			if(this.focusID > -1)
			{
				this.focusView = this.view.findViewById(this.focusID);
			}
			else if(DIALOG_BUTTON.isEnumValue(this.focusID + buttonEnumOffset))
			{
				// Null if that button was not added, and then show() requests no focus.
				this.focusView = dialog.buttonsList.get(this.focusID + buttonEnumOffset);
			}
			else if(rv != null)
			{
				this.focusView = rv;
			}
			isBuilt = true;
			this.dialog = dialog;
			return dialog;
		}

		public void invalidate()
		{
			// Nothing to refresh before create().
			if(this.view == null) return;
			View innerLayout = this.view.findViewById(R.id.dialog_c4_innerLayout);
			innerLayout.requestLayout();
			innerLayout.invalidate();
			if(this.contentView != null)
			{
				this.contentView.requestLayout();
				this.contentView.invalidate();
			}
			// The base refresh then handles the button row and the root view.
			super.invalidate();
		}

		protected C4DialogBuilder getThis()
		{
			return this;
		}

		public C4DialogBuilder setActionButton(int actionIconId, C4DialogListener listener)
		{
			// The icon is shown only for ids above 0, and only if set before create().
			this.actionIconId = actionIconId;
			this.actionButtonListener = listener;
			return getThis();
		}

		public C4DialogBuilder setActionTitle(int actionTitleId)
		{
			this.actionTitle = this.context.getString(actionTitleId);
			return getThis();
		}

		public C4DialogBuilder setActionTitle(String actionTitle)
		{
			this.actionTitle = actionTitle;
			return getThis();
		}

		public C4DialogBuilder setFocusTo(int focusViewId)
		{
			// Takes a view id inside the dialog's layout, looked up once in create(), so it must
			// be set before create().
			this.focusID = focusViewId;
			return getThis();
		}

		public C4DialogBuilder setFocusTo(DIALOG_BUTTON focusButton)
		{
			// Stored as a negative offset so it cannot collide with a view id; create() adds
			// buttonEnumOffset back.
			this.focusID = focusButton.getValue() - buttonEnumOffset;
			return getThis();
		}
	}
}
