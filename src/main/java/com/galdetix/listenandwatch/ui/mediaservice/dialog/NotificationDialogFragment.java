/*
 * Shows a media-service notification event as a dialog with up to three buttons, an optional
 * auto-dismiss timeout and an optional image with its message text flowing around it. The static
 * show stores the event on a new fragment and hands it to the fragment manager; initializeBuilder
 * then looks up the notification definition on the device and fills the fields that onResume
 * (timer) and onCancel (cancel button) read later. Button clicks and cancel go through
 * handleButtonClick, which either sends a command to the device or navigates to a screen. dismiss,
 * dismissAllowingStateLoss and onCancel each remove the event from the activity's open event list.
 */
package com.galdetix.listenandwatch.ui.mediaservice.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.C4LinkMovementMethod;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.mediaservice.Button;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.Notification;
import com.galdetix.director.device.mediaservice.NotificationEvent;
import com.galdetix.director.device.mediaservice.Notifications;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.BaseMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.IMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationDialogFragment extends C4ThemedDialogFragment implements IMediaServiceDialogFragment
{
	/**
	 * Turns the notification's timeout into the milliseconds CountDownTimer expects, e.g. 10
	 * seconds becomes 10000.
	 */
	private static final long SECONDS_TO_MILLISECONDS = 1000;

	public static final String TAG = "NotificationDialogFragment";
	/**
	 * Bundle key under which the event is saved in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String KEY_NOTIFICATION_EVENT = "NotificationEvent";

	/**
	 * Set in initializeBuilder; the command callback also casts it to BaseMediaServiceActivity, so
	 * the host must be both types.
	 */
	private IMediaServiceActivity mActivity;
	private MediaServiceDevice mMediaServiceDevice;
	/**
	 * Only the first three entries get a dialog button; any more are ignored.
	 */
	private List<Button> mNotificationButtons = null;
	private Button mCancelButton = null;
	/**
	 * Stays 0 unless the notification has a positive timeout, and 0 means onResume starts no
	 * timer.
	 */
	private long mTimeout = 0;
	/**
	 * Null whenever no countdown is running, which lets onResume avoid starting a second one.
	 */
	private CountDownTimer mTimer = null;
	/**
	 * Must be set before the dialog is built, since initializeBuilder dereferences it without a
	 * null check.
	 */
	private NotificationEvent notificationEvent = null;

	public NotificationDialogFragment()
	{
		// Keeps this instance, with its event and button fields, across activity recreation.
		this.setRetainInstance(true);
	}

	private void allowLiveLinkOnTextView(TextView textView)
	{
		// Links are enabled only when UiUtils.isOnScreen is false, and never for a mobile device
		// in landscape on KitKat; a null view is skipped.
		if ((textView != null) && !UiUtils.isOnScreen() && !(UiUtils.isMobile() && UiUtils.isInLandScapeMode(textView.getContext()) && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT))
		{
			textView.setAutoLinkMask(Linkify.WEB_URLS);
			textView.setLinksClickable(true);
			textView.setLinkTextColor(getResources().getColor(R.color.c4_accent));
			textView.setTextIsSelectable(true);
			textView.setMovementMethod(new C4LinkMovementMethod(textView.getContext()));
			// Lets the TextView handle the touch first, then collapses a cleared selection to a
			// caret at offset 0.
			textView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					TextView widget = (TextView) v;
					boolean handled = widget.onTouchEvent(event);

					// Reset the selection when the touch did not select anything
					if (widget.getSelectionStart() == -1 && widget.getSelectionEnd() == -1)
					{
						CharSequence textValue = widget.getText();
						if (textValue instanceof Spannable)
						{
							Selection.setSelection((Spannable)textValue, 0, 0);
						}
					}
					return handled;
				}
			});
		}
	}

	private void cancelTimer()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Dismissing first also removes the event from the activity's list. When a button has both a
	 * command and a screen id, only the command runs.
	 */
	private void handleButtonClick(Button button)
	{
		// Close dialog and remove event from list
		this.dismiss();

		// Get the information from notification button
		final Command command = button.getCommand();
		String screenId = button.getScreenId();

		if (command != null)
		{
			//Execute command
			if(mMediaServiceDevice != null)
			{
				MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback()
				{
					@Override
					public void onResponse(final ResponseBundle response)
					{
						((BaseMediaServiceActivity) mActivity).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// runOnUiThread makes the response handling run on the main
								// thread, whatever thread the device callback arrives on.
								onDefaultCommand(response, (ArrayList)notificationEvent.getContext());
							}
						});
					}
				};
				// The event's context is sent with the command and reused when the response is
				// handled.
				mMediaServiceDevice.sendToProtocol(command, notificationEvent.getContext(), callback);
			}
		}
		else if (screenId != null)
		{
			// "#home" is a reserved id that returns to the home screen; any other id is resolved
			// through the device's screen list.
			if (screenId.equals("#home"))
			{
				((BaseMediaServiceActivity) mActivity).onGoHome();
			}
			else
			{
				MediaServiceUiUtils.handleNextScreen(mMediaServiceDevice.getScreens().getScreenById(screenId), null, (ArrayList)notificationEvent.getContext(), (IMediaServiceActivity) getActivity());
			}
		}
	}

	private void onDefaultCommand(ResponseBundle response, ArrayList<Map<String, String>> context)
	{
		MediaServiceUiUtils.handleResponse(response, null, context, mActivity);
	}

	private void removeEventFromActivity()
	{
		// Does nothing when the fragment is detached or the host activity is not an
		// IMediaServiceActivity.
		if ((getActivity() != null) && (getActivity() instanceof IMediaServiceActivity))
		{
			((IMediaServiceActivity) getActivity()).removeEventFromOpenEventList(getEvent());
		}
	}

	public static void show(Activity activity, NotificationEvent event)
	{
		NotificationDialogFragment notificationDialog = new NotificationDialogFragment();
		notificationDialog.notificationEvent = event;
		// The event's instance id is the fragment tag, so each event instance gets its own dialog
		// tag.
		notificationDialog.show(activity.getFragmentManager(), event.getInstanceId());
	}

	@Override
	public void dismiss()
	{
		removeEventFromActivity();
		super.dismiss();
	}

	@Override
	public void dismissAllowingStateLoss()
	{
		removeEventFromActivity();
		super.dismissAllowingStateLoss();
	}

	public NotificationEvent getEvent()
	{
		return notificationEvent;
	}

	@Override
	protected void initializeBuilder()
	{
		// Throws ClassCastException unless the host activity implements IMediaServiceActivity.
		mActivity = (IMediaServiceActivity)getActivity();
		mMediaServiceDevice = mActivity.getMediaServiceDevice();
		final Notifications notifications = mMediaServiceDevice.getNotifications();
		if (notifications != null)
		{
			final Notification notification = notifications.getNotificationById(notificationEvent.getId());
			if (notification != null)
			{
				mNotificationButtons = notification.getButtons();
				mCancelButton = notification.getCancelButton();
				int timeoutInSeconds = notification.getTimeoutInSeconds();
				if (timeoutInSeconds > 0)
				{
					// The int seconds are widened to long by the multiplication; zero or negative
					// leaves mTimeout at 0.
					mTimeout = timeoutInSeconds * SECONDS_TO_MILLISECONDS;
				}
			}
		}
		// With an image URL, a custom layout is used and its message text is filled in later by
		// the layout listener, not by the builder.
		if (notificationEvent.getImageUrl() != null)
		{
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View v = inflater.inflate(R.layout.law_msp_notification_dialog_fragment, null);
			TextView rightTextView = (TextView) v.findViewById(R.id.notification_message_wrap_right);
			ImageView image = (ImageView) v.findViewById(R.id.notification_image);
			String message = mMediaServiceDevice.localizeText(notificationEvent.getMessage());
			// The message is localized here, but the listener only sets it once the image has a
			// height.
			v.getViewTreeObserver().addOnGlobalLayoutListener(new NotificationDialogViewTreeObserver(v, image, rightTextView, message));
			this.builder = new C4Dialog.C4DialogBuilder(getActivity(), v);
		}
		else
		{
			// Without an image, the simple builder shows the localized message, or none when it is
			// empty.
			this.builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
			if (!TextUtils.isEmpty(notificationEvent.getMessage()))
				builder.setMessage(mMediaServiceDevice.localizeText(notificationEvent.getMessage()));
		}
		if (!TextUtils.isEmpty(notificationEvent.getTitle()))
			builder.setTitle(mMediaServiceDevice.localizeText(notificationEvent.getTitle()));

		//Create dialog listeners
		if (mNotificationButtons != null)
		{
			// The button position picks the slot: 0 is negative, 1 neutral, 2 positive.
			int index = 0;
			for (final Button button : mNotificationButtons)
			{
				switch (index)
				{
					case 0:
						builder.setNegativeButton(mMediaServiceDevice.localizeText(button.getName()), new C4Dialog.C4DialogListener()
						{
							@Override
							public void onClick(Dialog dialog, View v)
							{
								handleButtonClick(button);
							}
						});
						break;
					case 1:
						builder.setNeutralButton(mMediaServiceDevice.localizeText(button.getName()), new C4Dialog.C4DialogListener()
						{
							@Override
							public void onClick(Dialog dialog, View v)
							{
								handleButtonClick(button);
							}
						});
						break;
					case 2:
						builder.setPositiveButton(mMediaServiceDevice.localizeText(button.getName()), new C4Dialog.C4DialogListener()
						{
							@Override
							public void onClick(Dialog dialog, View v)
							{
								handleButtonClick(button);
							}
						});
						break;
				}
				index++;
			}
		}

	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		// Stops the countdown so it cannot dismiss the dialog again after cancellation.
		cancelTimer();

		if (mCancelButton != null)
		{
			//Only navigate if cancel button provided. Otherwise we simply dismiss the dialog
			// handleButtonClick will check for and then navigate if the button presses navigation
			handleButtonClick(mCancelButton);
		}
		// Runs whether or not a cancel button exists, so the event leaves the open list in both
		// cases.
		removeEventFromActivity();
		super.onCancel(dialogInterface);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
			notificationEvent = (NotificationEvent) savedInstanceState.getParcelable(KEY_NOTIFICATION_EVENT);

		Dialog dialog = getDialog();
		if (dialog != null)
		{
			// A touch outside the dialog cancels it, which reaches onCancel and its cancel button
			// handling.
			dialog.setCanceledOnTouchOutside(true);
			// Only one of these two message views exists in a given dialog; the missing one comes
			// back null and is skipped.
			allowLiveLinkOnTextView((TextView)dialog.findViewById(R.id.dialog_c4_messageText));
			allowLiveLinkOnTextView((TextView)dialog.findViewById(R.id.notification_message_wrap_right));
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		final Dialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.setCanceledOnTouchOutside(true);
			View buttons = dialog.findViewById(R.id.dialog_button_panel);
			if (buttons != null)
			{
				buttons.requestFocus();
			}
		}

		//If we don't already have a timer, and we have a positive mTimeout, create a timer that dismisses the dialog
		if (mTimer == null && mTimeout > 0)
		{
			// The tick interval equals the whole timeout, so onTick does nothing and only onFinish
			// matters; a 10000 ms timeout dismisses the dialog after ten seconds.
			mTimer = new CountDownTimer(mTimeout, mTimeout)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
				}

				@Override
				public void onFinish()
				{
					// Dismisses only if the dialog still exists, allowing state loss because the
					// timer may fire after state is saved.
					if (getDialog() != null)
					{
						dismissAllowingStateLoss();
					}
					// Clearing the field lets a later onResume start a fresh timer.
					mTimer = null;
				}
			};
			mTimer.start();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putSerializable(KEY_NOTIFICATION_EVENT, notificationEvent);
	}

	@Override
	public void show()
	{
		// Does nothing when no event has been attached.
		if (notificationEvent != null)
		{
			show(getActivity(), notificationEvent);
		}
	}

	/**
	 * Global layout fires many times, so three flags make each stage run once and in order:
	 * request the image once the layout has a width, set the text once the image has a height,
	 * then wrap the text once it spans more than one line.
	 */
	class NotificationDialogViewTreeObserver implements  ViewTreeObserver.OnGlobalLayoutListener {

		private ImageView image;
		private TextView messageWrapRightView;
		private View layout;
		private String message;
		private boolean imageIsRequested = false;
		private boolean textIsLoaded = false;
		private boolean textIsWrapped = false;

		public NotificationDialogViewTreeObserver(View v, ImageView image, TextView messageWrapRightView, String message)
		{
			this.layout = v;
			this.image = image;
			this.messageWrapRightView = messageWrapRightView;
			this.message = message;
		}

		//This function will wrap the text on a TextView with image spanner
		private void wrapText(TextView messageWrapRightTextView, int imageHeight, int imageWidth, String message)
		{
			// A zero-height image leaves the text as plain text beside it.
			if (imageHeight == 0)
			{
				return;
			}
			Layout layout = messageWrapRightTextView.getLayout();
			int lineCount = layout.getLineCount();
			int lineIndex = 0;
			int bottomOfLine = 0;

			// Advance past the lines that lie beside the image
			while (lineIndex < lineCount && bottomOfLine < imageHeight)
			{
				// With a 100 px image and line bottoms of 40, 80 and 120, the loop stops after the
				// third line (index 2) because 120 reaches the image height.
				bottomOfLine = layout.getLineBottom(lineIndex);
				lineIndex++;
			}

			// breakIndex is the end of the last line beside the image, or 0 when the text has no
			// lines.
			int breakIndex = (lineIndex > 0) ? layout.getLineVisibleEnd(lineIndex - 1) : 0;

			// Replace the character at the break with a newline unless it is the last character of the string
			if (breakIndex < message.length() - 1)
			{
				message = message.substring(0, breakIndex) + "\n" + message.substring(breakIndex + 1);
			}

			SpannableString spannableText = new SpannableString(message);
			// With no newline, the whole string is taken as one paragraph, ending at its length.
			int newlineIndex = message.indexOf("\n", 0);
			if (newlineIndex < 0)
			{
				newlineIndex = message.length();
			}
			int lastMarginLine = 0;
			int lastTextIndex = 0;

			// Give each paragraph beside the image a leading margin as wide as the image
			while (newlineIndex > 0 && newlineIndex <= breakIndex)
			{
				int nextIndex = newlineIndex + 1;
				int lineForOffset = layout.getLineForOffset(nextIndex);
				spannableText.setSpan(new ImageLineSpanner(lineForOffset - lastMarginLine, imageWidth), lastTextIndex, newlineIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				newlineIndex = message.indexOf("\n", nextIndex);
				lastTextIndex = nextIndex;
				lastMarginLine = lineForOffset;
			}

			// Clearing the RIGHT_OF rule lets the text view span the full width, so the margin
			// spans keep the beside-image lines clear while later lines run under the image.
			messageWrapRightTextView.setText(spannableText);
			((RelativeLayout.LayoutParams) messageWrapRightTextView.getLayoutParams()).getRules()[RelativeLayout.RIGHT_OF] = 0;
		}

		@Override
		public void onGlobalLayout()
		{
			// The sizes are read on every pass, because each stage waits for a value that earlier
			// passes may not have had yet.
			int layoutWidth = layout.getWidth();
			int imageHeight = image.getHeight();
			int imageWidth = image.getWidth();
			int numberOfLines = messageWrapRightView.getLineCount();
			//set the image first
			if (!imageIsRequested && layoutWidth > 0)
			{
				imageIsRequested = true;

				TypedValue typedValue =  new TypedValue();
				getResources().getValue(R.dimen.law_msp_action_notification_dialog_image_percent, typedValue, true);
				// The image width is a fraction of the layout width from a dimension resource;
				// e.g. 0.3 of 900 px is 270 px.
				int widthPx = (int) (typedValue.getFloat() * layoutWidth);
				String maxSize = MediaServiceUiUtils.getImageUrlBestFit(notificationEvent.getImageUrl(), widthPx, widthPx);
				// An empty best-fit URL means no image is loaded, so the image keeps no height and
				// the text is never set.
				if (!TextUtils.isEmpty(maxSize))
				{
					Picasso.with(getActivity()).load(maxSize).into(image, null);
				}
			}

			if (!textIsLoaded && imageIsRequested && imageHeight > 1)
			{
				textIsLoaded = true;
				messageWrapRightView.setText(message);
			}

			if (!textIsWrapped && (numberOfLines > 1))
			{
				textIsWrapped = true;
				wrapText(messageWrapRightView, imageHeight, imageWidth, message);
			}
		}

		/**
		 * Returns the same margin whether or not a line counts as a first line, so every line the
		 * span covers is indented by the image width.
		 */
		public class ImageLineSpanner implements LeadingMarginSpan.LeadingMarginSpan2
		{

			private final int mLines;
			private final int mMargin;

			public ImageLineSpanner(int lines, int margin)
			{
				mLines = lines;
				mMargin = margin;
			}

			@Override
			public int getLeadingMargin(boolean first)
			{
				return mMargin;
			}

			@Override
			public int getLeadingMarginLineCount()
			{
				return mLines;
			}

			/**
			 * Draws nothing; the margin is empty space that the image occupies.
			 */
			@Override
			public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
			{

			}
		}
	}
}
