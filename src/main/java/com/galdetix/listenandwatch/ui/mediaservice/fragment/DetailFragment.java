/*
 * Shows the detail page for one media item, using the DetailScreen from the "screen" argument to
 * know which keys of the detail map to read. onResume passes the "data" argument to requestData,
 * and onDataCommand fills the cover art, attribution image, title, year, length, rating and
 * paragraph views from the response's detail map. setupActions chooses the single action icon.
 * handleAction, reached by touch or click, either opens an ActionsDialog or sends a default
 * action's command to the device. In one input mode the action icon fades out a while after
 * touches end; in the other, click and page-key listeners are used instead.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.DeviceIconGroup;
import com.galdetix.director.device.Icon;
import com.galdetix.director.device.mediaservice.Action;
import com.galdetix.director.device.mediaservice.ActionFilter;
import com.galdetix.director.device.mediaservice.DetailScreen;
import com.galdetix.director.device.mediaservice.Icons;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.dialog.ActionsDialog;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceActionUtils;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailFragment extends ScreenBaseFragment {

    public static final String TAG = "DetailFragment";

    private ImageView mCoverArt;
    private ImageView mActionIcon;
    private ImageView mAttributionImage;
    private ScrollView mScrollView;
    private TextView mTitle;
    private TextView mYear;
    private TextView mRating;
    private TextView mLength;
    private LinearLayout mContent;

    /**
     * Read from the "screen" argument in onActivityCreated; onDataCommand, setupActions,
     * displayActionsDialog and handleAction all dereference it without a null check, so they
     * assume it was found.
     */
    private DetailScreen mDetailScreen;

    /**
     * Bound to the thread that constructs the fragment; it carries the delayed fade of the action
     * icon.
     */
    private Handler mHandler = new Handler();
    /**
     * Fades the action icon to fully transparent over mAnimationDuration; the touch-down handlers
     * set alpha back to 1, so the icon reappears on the next touch.
     */
    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mActionIcon.animate().alpha(0).setDuration(mAnimationDuration).setListener(null);
        }
    };

    // Config values for animation purposes
    private long mAnimationDelay = 5000;
    /**
     * Both values are milliseconds: the icon stays visible 5000 ms after a touch ends or data
     * arrives, then fades over 500 ms.
     */
    private long mAnimationDuration = 500;

    /**
     * Set on the scroll view in touch mode: it only shows the icon and schedules the fade, and
     * returns false so the scroll view still handles the event.
     */
    private View.OnTouchListener mGeneralOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mActionIcon.setAlpha(1);
                    break;
                case MotionEvent.ACTION_UP:
                    mHandler.postDelayed(mAnimationRunnable, mAnimationDelay);
                    break;
            }
            return false;
        }
    };

    /**
     * Set on the cover art in touch mode: like the general listener, but releasing a touch also
     * runs handleAction; it returns false, so the event is not consumed here.
     */
    private View.OnTouchListener mActionOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mActionIcon.setAlpha(1);
                    break;
                case MotionEvent.ACTION_UP:
                    mHandler.postDelayed(mAnimationRunnable, mAnimationDelay);
                    handleAction();
                    break;
            }
            return false;
        }
    };

    /**
     * Click path for the other input mode, where onCreateView gives the action icon focus.
     */
    private View.OnClickListener mActionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleAction();
        }
    };

    /**
     * Maps page-up and page-down presses on the scroll view to a jump to its top or bottom; only
     * ACTION_DOWN is handled, so each press scrolls once and the key-up is not consumed.
     */
    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && mScrollView != null) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_PAGE_UP:
                        sendScroll(View.FOCUS_UP);
                        return true;
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                        sendScroll(View.FOCUS_DOWN);
                        return true;
                }
            }
            return false;
        }
    };

    /**
     * Posting through a new Handler on the calling thread's looper runs fullScroll after the
     * current key event returns rather than inside it; focus is View.FOCUS_UP or View.FOCUS_DOWN.
     */
    private void sendScroll(final int focus) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(focus);
            }
        });
    }

    /**
     * Runs after onCreateView in the fragment lifecycle, so the view fields are already set when
     * listeners are attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // getArguments() is dereferenced unchecked, so the fragment must be created with
        // arguments; a missing "screen" entry only logs an error below.
        mDetailScreen = (DetailScreen) arguments.getSerializable("screen");
        if (mDetailScreen != null) {
            mDataCommand = mDetailScreen.getDataCommand();

            // Set up animations
            if (!UiUtils.isOnScreen()) {

                // Set onTouch events to start/progress animation
                mCoverArt.setOnTouchListener(mActionOnTouchListener);
                mScrollView.setOnTouchListener(mGeneralOnTouchListener);
            } else {

                // Set onClick event - no animations
                mScrollView.setOnKeyListener(mKeyListener);
                mActionIcon.setOnClickListener(mActionOnClickListener);
            }
        } else {
            Ln.e(TAG, "This Media Service device is invalid, there is no screen to load.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.law_msp_detail_fragment, container, false);
        mCoverArt = (ImageView) view.findViewById(R.id.detail_coverart);
        mActionIcon = (ImageView) view.findViewById(R.id.detail_action_icon);
        mScrollView = (ScrollView) view.findViewById(R.id.detail_scrollview);
        mTitle = (TextView) view.findViewById(R.id.detail_title);
        mYear = (TextView) view.findViewById(R.id.detail_year);
        mRating = (TextView) view.findViewById(R.id.detail_rating);
        mLength = (TextView) view.findViewById(R.id.detail_length);
        mContent = (LinearLayout) view.findViewById(R.id.detail_content);
        mAttributionImage = (ImageView) view.findViewById(R.id.detail_attribution_image);

        // In the isOnScreen mode the action icon takes focus at once, so key and click input start
        // on it.
        if (UiUtils.isOnScreen()) {
            mActionIcon.requestFocus();
        }

        return view;
    }

    @Override
    protected void onDataCommand(ResponseBundle response) {
        super.onDataCommand(response);
        // Nothing is drawn unless the response carries a detail with a non-null data map;
        // otherwise the previous content stays.
        Map<String, Object> data = response.hasDetail() ? response.getDetail().getData() : null;
        if (data == null) {
            return;
        }

        // Set cover art
        String coverArtURL = MediaServiceUiUtils.getImageUrlBestFit(data, mDetailScreen.getImageProperty(), mCoverArt.getWidth(), mCoverArt.getHeight());
        // Fallback image: the icon group named by the item's icon property, fitted to the cover
        // art's current width; iconURL stays null if the id, the icon set, the group or a fitting
        // icon is missing.
        Icons icons = mActivity.getIcons();
        String iconId = (String) data.get(mDetailScreen.getIconProperty());
        String iconURL = null;
        if (iconId != null && icons != null) {
            DeviceIconGroup iconGroup = icons.getIconById(iconId);
            if (iconGroup != null) {
                Icon icon = iconGroup.findBestFit(mCoverArt.getWidth());
                if (icon != null) {
                    iconURL = icon.getURL();
                }
            }
        }
        // The cover art URL wins unless empty; e.g. an empty coverArtURL with a found icon loads
        // the icon instead, and the placeholder drawable is shown while loading.
        String url = (!TextUtils.isEmpty(coverArtURL)) ? coverArtURL : iconURL;
        RequestCreator builder = Picasso.with(mActivity).load(url);
        builder.placeholder(R.drawable.movie_cover_art_default);
        builder.into(mCoverArt, null);

        // In touch mode the action icon starts visible once data arrives and fades after
        // mAnimationDelay.
        if (!UiUtils.isOnScreen()) {
            mHandler.postDelayed(mAnimationRunnable, mAnimationDelay);
        }

        // The attribution image is fitted to a square whose side is the attribution size
        // dimension, truncated to int pixels.
        String attributionImageUrl =
            MediaServiceUiUtils.getImageUrlBestFit(
                    data,
                    mDetailScreen.getAttributionImage(),
                    (int) getResources().getDimension(R.dimen.law_msp_details_attribution_image_size),
                    (int) getResources().getDimension(R.dimen.law_msp_details_attribution_image_size));
        Picasso.with(mActivity).load(attributionImageUrl).into(mAttributionImage, null);

        // setupActions sets the action icon from the same detail map.
        setupActions(data);

        // Set title, year, rating and length
        if (mDetailScreen.isTranslatedItem(data)) {
            // Translated items pass title, year and length through the device's localizeText; each
            // value must be a String, or the cast throws ClassCastException.
            mTitle.setText(mActivity.getMediaServiceDevice().localizeText((String) data.get(mDetailScreen.getTitleProperty())));
            mYear.setText(mActivity.getMediaServiceDevice().localizeText((String) data.get(mDetailScreen.getYearProperty())));
            mLength.setText(mActivity.getMediaServiceDevice().localizeText((String) data.get(mDetailScreen.getLengthProperty())));

        } else {
            mTitle.setText((String) data.get(mDetailScreen.getTitleProperty()));
            mYear.setText((String) data.get(mDetailScreen.getYearProperty()));
            mLength.setText((String) data.get(mDetailScreen.getLengthProperty()));
        }

        setupRating(data);

        // Populate the remaining paragraphs
        mContent.removeAllViews();
        // One TextView per configured paragraph whose content key has a non-null value;
        // removeAllViews above keeps repeated responses from stacking paragraphs.
        for (DetailScreen.Paragraph paragraph : mDetailScreen.getContent()) {
            Object object = data.get(paragraph.getContentProperty());
            if (object != null) {
                TextView textView = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.law_msp_detail_content, mContent, false);
                SpannableStringBuilder builder2 = new SpannableStringBuilder();
                builder2.append(mActivity.getMediaServiceDevice().localizeText(paragraph.getHeader()));
                // Bold covers only the localized header; with SPAN_EXCLUSIVE_EXCLUSIVE the newline
                // and content appended next stay plain, e.g. a header "Plot" is bold over 0..4 and
                // the text after it is not.
                builder2.setSpan(new StyleSpan(Typeface.BOLD), 0, builder2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder2.append("\n").append((String) data.get(paragraph.getContentProperty()));
                textView.setText(builder2);
                mContent.addView(textView);
            }
        }
    }

    /**
     * Picks the one icon shown on the action button. Action IDs come from
     * MediaServiceActionUtils.getActionIds given the action-ids property, the static IDs and the
     * item, with the screen's default action used when that yields none. One resolved action shows
     * its own icon, possibly swapped by a matching Change filter; more than one shows the more
     * icon.
     */
    private void setupActions(Map<String, Object> data) {
        List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
        // Action lookup and filters work on lists of items, so the single detail map is wrapped.
        items.add(data);

        String[] actionIds = MediaServiceActionUtils.getActionIds(mDetailScreen.getActionIdsProperty(), mDetailScreen.getActionIds(), data);
        if (actionIds == null || actionIds.length == 0) {

            // If there are no dynamic actions, use the device Action.
            actionIds = new String[] { mDetailScreen.getDefaultAction() };
        }

        List<Action> actions = MediaServiceActionUtils.getActions(actionIds, items, mActivity);
        boolean isMultiple = false;
        if (actions != null) {

            // If there is more than one action, load no action icon and set
            // isMultiple to true so the "more" icon is shown.
            if (actions.size() > 1) {
                // subList(0, 0) is empty, so the loop below loads nothing; e.g. three actions
                // leave zero to iterate and only the more drawable is set after it.
                actions = actions.subList(0, 0);
                isMultiple = true;
            }
            // After the branch above the list holds at most one action, so reversing leaves it
            // unchanged.
            Collections.reverse(actions);
            for (Action action : actions) {
                if (action != null) {
                    // An empty icon name skips the load, leaving whatever the image view already
                    // held.
                    String iconName = MediaServiceUiUtils.getIconResourceName(mActivity, mActivity.getIcons(), action.getIconId(), R.dimen.law_msp_details_actionicons_size);
                    if (!TextUtils.isEmpty(iconName)) {

                        // If the action has filters
                        if (action.getFilters() != null) {

                            // A matching "Change" filter replaces the action icon.
                            ActionFilter filter = action.getFilters().filterForItems(items);
                            if (filter != null) {
                                if ("Change".equalsIgnoreCase(filter.getType())) {
                                    if (filter.getIconId() != null) {
                                        iconName = MediaServiceUiUtils.getIconResourceName(mActivity, mActivity.getIcons(), filter.getIconId(), R.dimen.law_msp_details_actionicons_size);
                                    }
                                }
                            }
                        }
                        // The resource name string from getIconResourceName is handed to Picasso
                        // as the load path.
                        Picasso.with(mActivity).load(iconName).into(mActionIcon, null);
                    }
                }
            }
            if (isMultiple) {
                // Set after the loop so the more drawable is what the button shows when several
                // actions exist.
                mActionIcon.setImageResource(R.drawable.act_ico_more);
            }
        }
    }

    /**
     * Opens ActionsDialog for the given IDs with the item's title and subtitle, localized for
     * translated items, and the data map itself.
     */
    private void displayActionsDialog(String[] actionIds) {

        Bundle arguments = new Bundle();
        // Reads the detail kept in the inherited mResponses; the only caller, handleAction, has
        // already checked hasDetail.
        Map<String, Object> data = mResponses.getDetail().getData();
        if (mDetailScreen.isTranslatedItem(data)) {
            arguments.putString("title", mActivity.getMediaServiceDevice().localizeText((String) data.get(mDetailScreen.getTitleProperty())));
            arguments.putString("subtitle", mActivity.getMediaServiceDevice().localizeText((String) data.get(mDetailScreen.getSubtitleProperty())));
        } else {
            arguments.putString("title", (String) data.get(mDetailScreen.getTitleProperty()));
            arguments.putString("subtitle", (String) data.get(mDetailScreen.getSubtitleProperty()));
        }
        arguments.putStringArray("actions", actionIds);
        // The cast requires the detail map to be a HashMap, or a ClassCastException is thrown
        // here.
        arguments.putSerializable("data", (HashMap<String, Object>) data);
        ActionsDialog.show(mActivity, arguments);
    }

    /**
     * Matching ignores case and accepts several spellings, e.g. "PG-13" lowers to "pg-13" and gets
     * the PG-13 drawable. A recognized rating only sets the left drawable and leaves the text as
     * it was; any other value is shown as text. An empty or missing rating changes nothing.
     */
    private void setupRating(Map<String, Object> data) {
        String rating = (String) data.get(mDetailScreen.getRatingProperty());
        if (!TextUtils.isEmpty(rating)) {
            switch (rating.toLowerCase()) {
                case "g":
                    mRating.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.wat_ico_rating_g), null, null, null);
                    break;
                case "pg":
                    mRating.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.wat_ico_rating_pg), null, null, null);
                    break;
                case "pg13":
                case "pg-13":
                case "pg 13":
                    mRating.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.wat_ico_rating_pg13), null, null, null);
                    break;
                case "r":
                    mRating.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.wat_ico_rating_r), null, null, null);
                    break;
                case "nc17":
                case "nc-17":
                case "nc 17":
                    mRating.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.wat_ico_rating_nc17), null, null, null);
                    break;
                case "x":
                    mRating.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.wat_ico_rating_x), null, null, null);
                    break;
                case "nr":
                case "notrated":
                case "not rated":
                    mRating.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.wat_ico_rating_nr), null, null, null);
                    break;
                default:
                    mRating.setText((String) data.get(mDetailScreen.getRatingProperty()));
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        // The "data" argument goes to requestData on every resume, so the detail is requested
        // again each time the fragment returns to the foreground.
        ArrayList<Map<String, Object>> results = (ArrayList<Map<String, Object>>) arguments.getSerializable("data");
        requestData(results);
    }

    /**
     * @see ISplitScreenFragment
     */
    @Override
    public boolean allowSplitScreen() {
        return false;
    }

    /**
     * Decides what the action does, in priority order: the item's dynamic action IDs, then the
     * screen's static action IDs, each shown in ActionsDialog when it resolves to at least one
     * action; then the item's default-action property, then the screen's default action, each sent
     * straight to the device as a command. If none apply, nothing happens.
     */
    private void handleAction() {
        if (!mResponses.hasDetail()) {
            return;
        }
        ArrayList<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        resultList.add(mResponses.getDetail().getData());
        // Static IDs are passed as an empty array so this list holds only dynamic actions; the
        // static ones are resolved separately below.
        String[] actionIds = MediaServiceActionUtils.getActionIds(mDetailScreen.getActionIdsProperty(), new String[0], resultList);
        List<Action> actions = MediaServiceActionUtils.getActions(actionIds, resultList, mActivity);
        String dynamicDefaultAction = null;
        // resultList holds just the detail map, so this reads that map's default-action property.
        for (Map<String, Object> data : resultList) {
            dynamicDefaultAction = (String) data.get(mDetailScreen.getDefaultActionProperty());
            if (dynamicDefaultAction != null) {
                break;
            }
        }


        final String[] staticActionIds = mDetailScreen.getActionIds();
        List<Action> staticActions = MediaServiceActionUtils.getActions(staticActionIds, resultList, mActivity);
        final String defaultAction = mDetailScreen.getDefaultAction();

        if (actions != null && actions.size() > 0) {
            displayActionsDialog(actionIds);
        } else if (staticActions != null && staticActions.size() > 0) {
            displayActionsDialog(staticActionIds);
        } else if (dynamicDefaultAction != null) {
            Action action = mActivity.getActions().getActionById(dynamicDefaultAction);
            // System values are updated for this pager position before the command is sent with
            // the single-item list.
            mActivity.updateSystemValues(mPagerPosition);
            mActivity.getMediaServiceDevice().sendToProtocol(action.getCommand(), resultList, null);
        } else if (defaultAction != null && defaultAction.length() > 0) {
            Action action = mActivity.getActions().getActionById(defaultAction);
            mActivity.updateSystemValues(mPagerPosition);
            mActivity.getMediaServiceDevice().sendToProtocol(action.getCommand(), resultList, null);
        }
    }
}
