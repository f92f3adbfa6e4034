/*
 * Shows one media-service collection screen: a header with an artwork or icon, a title and a
 * subtitle, then a row of action buttons, then a one-column recycler list of the collection's
 * items. The screen description comes in through the arguments, and the item list is loaded page
 * by page through the inherited request and display methods. Each response's collection data feeds
 * both the header and the action bar. setupHeader and setupActions wait for the icon view to have
 * a width, because icon and image best-fit choices depend on it. Room key commands, item clicks,
 * action clicks and overflow clicks are all routed through the hosting activity.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.device.DeviceIconGroup;
import com.galdetix.director.device.Icon;
import com.galdetix.director.device.mediaservice.Action;
import com.galdetix.director.device.mediaservice.ActionFilter;
import com.galdetix.director.device.mediaservice.CollectionsScreen;
import com.galdetix.director.device.mediaservice.Icons;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.listener.OnKeyListener;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.dialog.ActionsDialog;
import com.galdetix.listenandwatch.ui.mediaservice.listener.OnRequestRefreshListener;
import com.galdetix.listenandwatch.ui.mediaservice.recycler.MediaItemViewBinding;
import com.galdetix.listenandwatch.ui.mediaservice.recycler.MediaItemViewHolder;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceActionUtils;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionsFragment extends RecyclerScreenBaseFragment<MediaItemViewHolder> implements OnRequestRefreshListener, OnKeyListener {
	private static final String TAG = "CollectionsFragment";
    private static String FLURRY_TAG;
    private static final String LIST_TAG = "list";
	private static final String GRID_TAG = "grid";

	private LinearLayout mHeader;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mSubtitle;
    private LinearLayout mActionsView;

    private CollectionsScreen mCollectionsScreen;

    /**
     * Returned by allowSplitScreen; it stays true unless setAllowSplitScreen is called.
     */
    private boolean mAllowSplitScreen = true;
    private Icons mIcons;
    /**
     * Action ids resolved by the last setupActions call, kept so the overflow dialog can offer the
     * full set, including actions with no button.
     */
    private String[] mActionIds;
    /**
     * Replaced in onCreateView by the hosting activity's current mode when the host is a
     * MediaServiceActivity.
     */
    private String mDisplayMode = LIST_TAG;




	@Override
    public boolean allowSplitScreen ()
    {
        return mAllowSplitScreen;
    }

    @Override
    protected void displayResponse (ResponseBundle responseBundle)
    {
        // The pending request counts as finished even when the bundle is null, so a later refresh
        // or resume can request again.
        mIsRequesting = false;

        if ( responseBundle == null)
        {
            return;
        }

        Response response = responseBundle.getCollection();
        if ( response != null )
        {
            final Map<String, Object> data = response.getData();

            // Need to delay setup until the views are ready
            if (mIcon.getWidth() != 0)
            {
                setupHeader (data);
                setupActions (data);
            }
            else
            {
                mIcon.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        // The listener removes itself first so the header and actions are built
                        // once, not on every frame; returning true lets the pending draw go ahead.
                        mIcon.getViewTreeObserver().removeOnPreDrawListener( this);
                        setupHeader( data);
                        setupActions( data);
                        return true;
                    }
                });
            }
        }

        // The base display runs after the header work is done or scheduled, including when the
        // bundle has no collection.
        super.displayResponse( responseBundle);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated( savedInstanceState);

        // Retaining the instance keeps mResponses and the data cache across configuration changes,
        // so onResume can redraw from the cache instead of re-requesting.
        setRetainInstance( true);

        // Must run after onCreateView has bound mHeader; setupHeader makes the header visible
        // again once it has content.
        mHeader.setVisibility( View.INVISIBLE); // hide until we are setting it up
        mHeader.setOnFocusChangeListener( mOnFocusChangeListener);

        Bundle bundle = getArguments();
        // The "screen" argument is required. Without it the fragment logs and stops before the
        // widget, key listener and icons are set up.
        mCollectionsScreen = (CollectionsScreen) bundle.getSerializable( "screen");

        if ( mCollectionsScreen == null )
        {
            Ln.e( TAG, "This Media Service device is invalid, there is no screen to load.");
            return;
        }

        //Setup Pagination.
        String stringMap = null;
        String stringPagination = null;
        if (mCollectionsScreen != null) {
            stringMap = mCollectionsScreen.getId();
            stringPagination = mCollectionsScreen.getPaginationType();
        }
        setPagination(stringPagination, stringMap);


        mDataCommand = mCollectionsScreen.getDataCommand();
        mListType = mCollectionsScreen.getList();
        // Only the pagination type "ALPHA" turns on the alphabet map; any other type, or null,
        // leaves it off.
        mHasAlphaMap = "ALPHA".equals(stringPagination);

        // The binding is set up for a single-column list layout to match the widget's column count
        // below.
        MediaItemViewBinding viewBinding = new MediaItemViewBinding( mActivity);
        viewBinding.setListType(mCollectionsScreen.getList());
        viewBinding.setDisplayType("ListScreenType");
        viewBinding.setColumnCount(1);
        viewBinding.setDimensions();

        mRvWidget = new RvWidget<>(mRvWidgetView, viewBinding );
        // Registered here and removed in onDetach, so key commands reach this fragment only while
        // it is attached.
        mActivity.addOnKeyListener(this);
        mKeyWrapper = new RvKeyWrapper(mActivity, mRvWidget);

        mRvWidget.setColumnCount( 1);
        mRvWidget.showHeaders( true);
        mRvWidget.showLoadingView( true);
        mRvWidget.setOnItemClickListener( mOnItemClickListener);

        // The icon set is read once here; setupHeader returns no icon path while it is null.
        getIcons();
    }

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        if(getActivity() instanceof MediaServiceActivity) {
            mDisplayMode = ((MediaServiceActivity) getActivity()).getCurrentDisplayMode();
        }
        // The list layout is the default. It is kept for an empty mode and for any value other
        // than "grid".
        int layoutResource = R.layout.law_msp_list_collection_fragment;
        if (!TextUtils.isEmpty(mDisplayMode)) {
            if (GRID_TAG.equals(mDisplayMode)) {
                layoutResource = R.layout.law_msp_collection_fragment;
            }
            else if (LIST_TAG.equals(mDisplayMode)) {
                layoutResource = R.layout.law_msp_list_collection_fragment;
            }
        }

        View result = inflater.inflate(layoutResource, container, false);

        // Both layouts must contain these view ids. mActionsView may be absent, which setupActions
        // checks before clearing it.
        mHeader = (LinearLayout) result.findViewById( R.id.collections_header );
        mIcon = (ImageView) result.findViewById( R.id.collections_icon );
        mTitle = (TextView) result.findViewById( R.id.collections_title );
        mSubtitle = (TextView) result.findViewById( R.id.collections_subtitle );
        mActionsView = (LinearLayout) result.findViewById( R.id.actions_container );
        mRvWidgetView = (RvWidgetView) result.findViewById(R.id.rvwidget_view);

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.removeOnKeyListener(this);
    }

    @Override
    public boolean onKeyCommand(RoomKeyCommand.Command command, int delta) {
        // The command is passed on by its string name, and the key wrapper's result tells the
        // activity whether the key was consumed.
        return mKeyWrapper.onRoomKeyCommand(command.toString(), delta);
    }

    @Override
    public void onResponse(ResponseBundle responseBundle, HashMap<String, Object> map, ArrayList<Map<String, Object>> allowListData)
    {
        // A refresh-screen response discards the current list and reloads it from the start,
        // unless a request is already in flight.
        if ( responseBundle.hasRefreshScreen())
        {
            //Refresh screen
            if (!mIsRequesting) {
                mRvWidget.clear();
                requestData();
            }
        }
        else
        {
            super.onResponse( responseBundle, map, allowListData);
        }
    }

    @Override
    public void onResume ()
    {
        // The cache is reused only when a response and at least one cached item exist, and the
        // screen does not demand a refresh (or there is no screen). Any other case clears the
        // widget and requests fresh data.
        super.onResume();

        // Only reload the (possibly old) cache if we don't need to refresh
        // and there is cached data to show
        if (( mCollectionsScreen != null && !mCollectionsScreen.getRequiresRefresh() ||
                mCollectionsScreen == null ) &&
                mResponses != null && mDataCache.size() > 0 )
        {
            // The scroll listener is attached again only when more pages may remain. For example,
            // 20 cached of 50 total adds it, and so does a negative total; 50 of 50 does not.
            if (mTotalItems < 0 || mDataCache.size() < mTotalItems) {
                mRvWidget.addOnScrollListener(mOnScrollListener);
            }
            // The header is rebuilt from the cached response's collection data, with the same
            // wait-for-layout rule as displayResponse.
            final Map<String, Object> dataMap = mResponses.getCollection().getData();
            if (mIcon.getWidth() != 0)
            {
                setupHeader ( dataMap);
                setupActions( dataMap);
            }
            else
            {
                mIcon.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        mIcon.getViewTreeObserver().removeOnPreDrawListener(this);
                        setupHeader ( dataMap);
                        setupActions( dataMap);
                        return true;
                    }
                });
            }
            // Replays the cached alphabet map and items without a new request.
            displayResponse(mResponses.getAlphaMap(), mDataCache);
        }
        else
        {
            //Refresh the Data
            if (!mIsRequesting) {
                mRvWidget.clear();
                requestData();
            }
        }
    }

    @Override
    public void requestRefresh()
    {
        // A refresh request is ignored for screens that do not require refresh and while a request
        // is running.
        if ( mCollectionsScreen.getRequiresRefresh() && !mIsRequesting)
        {
            mRvWidget.clear();
            requestData();
        }
    }

    public void setAllowSplitScreen( boolean allowSplitScreen )
    {
        mAllowSplitScreen = allowSplitScreen;
    }

    private void getIcons ()
    {
        mIcons = mActivity.getIcons();
    }

    private void requestData ()
    {
        ArrayList<Map<String, Object>> viewItems = (ArrayList<Map<String, Object>>) getArguments().getSerializable("data");
        // The flag is set before the base request so that onResume, onResponse and requestRefresh
        // do not start a second request before displayResponse clears it.
        mIsRequesting = true;
        super.requestData(viewItems);
    }

    private void setupHeader( Map<String, Object> item )
    {
        final int padding;

        // Header Icon
        String iconId              = (String) item.get( mCollectionsScreen.getIconProperty());
        String iconPath            = null;
        Icon   iconFromManyOptions = null;

        if ( iconId != null && mIcons != null )
        {
            DeviceIconGroup group = mIcons.getIconById(iconId);
            if (group != null )
            {
                iconFromManyOptions = group.findBestFit(mIcon.getWidth());
                if (iconFromManyOptions != null )
                {
                    iconPath = iconFromManyOptions.getURL();
                }
            }
        }

        // Use the collection image when possible, otherwise fall back to the icon
        String iconUrl = MediaServiceUiUtils.getImageUrlBestFit(item, mCollectionsScreen.getImageProperty(), mIcon.getWidth(), mIcon.getHeight());

        // Padding follows the chosen source: 0 for an image, a resource integer for an icon, 0
        // when neither exists.
        if ( !TextUtils.isEmpty( iconUrl ))
        {
            // In the case of images, the better fit is to not use padding
            padding = 0;
        }
        else if ( !TextUtils.isEmpty( iconPath ))
        {
            // In the case of Icons, we want to pad the icon image, so it looks good
            padding =  getActivity().getResources().getInteger( R.integer.com_device_list_item_image_padding );
        }
        else
        {
            padding = 0;
        }

        mIcon.setPadding( padding, padding, padding, padding );
        mIcon.setVisibility( View.VISIBLE );
        if (!TextUtils.isEmpty(iconUrl))
        {
            RequestCreator request = Picasso.with(mActivity).load(iconUrl);
            // The placeholder is only set for collection images; icon loads have none.
            request.placeholder(R.drawable.cover_art_default);
            request.into(mIcon, null);
        }
        else if (!TextUtils.isEmpty(iconPath))
        {
            Picasso.with(mActivity).load(iconPath).into(mIcon, null);
        }
        else
        {
            mIcon.setVisibility( View.GONE ); // don't shift everything over like Invisible is
        }

        //Title and Subtitle
        if ( mCollectionsScreen.isTranslatedItem( item ) )
        {
            mTitle.setText(mActivity.getMediaServiceDevice().localizeText((String) item.get(mCollectionsScreen.getTitleProperty())));
            mSubtitle.setText(mActivity.getMediaServiceDevice().localizeText((String) item.get(mCollectionsScreen.getSubtitleProperty())));
        }
        else
        {
            mTitle.setText( (String) item.get(mCollectionsScreen.getTitleProperty()));
            mSubtitle.setText( (String) item.get(mCollectionsScreen.getSubtitleProperty()));
        }

        // The subtitle is hidden when empty, which covers a missing property as well.
        mSubtitle.setVisibility( !TextUtils.isEmpty( mSubtitle.getText()) ? View.VISIBLE : View.GONE);

        mHeader.setVisibility( View.VISIBLE);
    }

    private void setupActions( Map<String, Object> data )
    {
        final List<Action> actions;
        final boolean hasOverflow;

        // The single collection map is wrapped in a list because the action utilities and filters
        // work on lists of items.
        ArrayList<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
        dataList.add(data);

        String[] ids = MediaServiceActionUtils.getActionIds(mCollectionsScreen.getActionIdsProperty(), mCollectionsScreen.getActionIds(), data );
        mActionIds = ids;
        actions = MediaServiceActionUtils.getActions(ids, dataList, mActivity);

        if ( mActionsView != null )
        {
            // Existing buttons are cleared on every call so that rebuilding on a new response or
            // on resume does not duplicate them.
            mActionsView.removeAllViews();
        }

        // With no actions the bar is left empty, and the cleared buttons are not replaced.
        if ( actions == null )
        {
            return;
        }

        final int maxActions = getResources().getInteger( R.integer.law_msp_collections_max_actions );
        final List<Action> actionList;

        // When there are more actions than slots, one slot is kept for the overflow button. For
        // example, maxActions 4 and 6 actions gives 3 buttons plus overflow; 4 actions give 4
        // buttons and no overflow.
        if ( actions.size() > maxActions )
        {
            // Non-overflow actions limit to 1 less than maxActions
            actionList = actions.subList( 0, maxActions - 1 );
            hasOverflow = true;
        }
        else
        {
            // All actions fit, no overflow
            actionList = actions;
            hasOverflow = false;
        }

        // Reverses the chosen actions in place, so buttons are added to the container in the
        // opposite order from the action list.
        Collections.reverse(actionList);
        for ( Action action : actionList )
        {
            if ( action == null )
            {
                continue;
            }

            // Actions whose icon does not resolve to a resource name get no button; they can still
            // be reached through the overflow dialog, which receives all ids.
            String iconId = MediaServiceUiUtils.getIconResourceName( mActivity, mActivity.getIcons(), action.getIconId(), R.dimen.law_msp_collections_actionicons_size );
            if ( TextUtils.isEmpty(iconId) )
            {
                continue;
            }

            ImageButton actionButton = (ImageButton) LayoutInflater.from( mActivity ).inflate(R.layout.law_msp_actionbar_action_button, mActionsView, false );
            actionButton.setTag( action );
            actionButton.setOnClickListener( mActionClickListener );
            if (action.getFilters() != null) {
                // A filter of type "Change" that matches the collection data swaps the button's
                // icon. The click still runs the same action taken from the tag.
                ActionFilter filter = action.getFilters().filterForItems(dataList);

                if ((filter != null) && ("Change".equalsIgnoreCase(filter.getType())) && (filter.getIconId() != null)) {
                    iconId = MediaServiceUiUtils.getIconResourceName(mActivity,
                            mActivity.getIcons(),
                            filter.getIconId(),
                            R.dimen.law_msp_collections_actionicons_size);
                }
            }
            Picasso.with( mActivity ).load(iconId).into(actionButton, null);
            mActionsView.addView( actionButton, actionButton.getLayoutParams() );

            // Request focus in the actions menu bar at load time
            if ( mTakeFocusOnLoad )
            {
                actionButton.requestFocus();
                mTakeFocusOnLoad = false;
            }
        }

        // Set up the overflow icon
        if ( hasOverflow )
        {
            ImageButton overflowButton = (ImageButton) LayoutInflater.from( mActivity ).inflate( R.layout.law_msp_actionbar_overflow_button, mActionsView, false );
            overflowButton.setOnClickListener( mOverflowClickListener );
            mActionsView.addView( overflowButton, overflowButton.getLayoutParams() );
        }
    }


    private final View.OnClickListener mActionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // The action comes from the button's tag. It runs against the collection data of the
            // latest response, not the data the buttons were built from.
            Action action = (Action) v.getTag();
            ArrayList<Map<String, Object>> actionList = new ArrayList<>();
            actionList.add(mResponses.getCollection().getData());
            // System values are updated with the pager position before each action runs, here and
            // for item clicks.
            mActivity.updateSystemValues(mPagerPosition);
            MediaServiceActionUtils.executeAction( mActivity, CollectionsFragment.this, action, actionList);
        }
    };

    private final View.OnClickListener mOverflowClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            Bundle bundle = new Bundle();

            Map<String, Object> viewItem = mResponses.getCollection().getData();
            // Title and subtitle follow the same localization rule as setupHeader, so the dialog
            // matches the header.
            if (mCollectionsScreen.isTranslatedItem(viewItem)) {
                bundle.putString( "title", mActivity.getMediaServiceDevice().localizeText((String) viewItem.get( mCollectionsScreen.getTitleProperty() )));
                bundle.putString( "subtitle", mActivity.getMediaServiceDevice().localizeText((String) viewItem.get( mCollectionsScreen.getSubtitleProperty() )));
            } else {
                bundle.putString( "title", (String) viewItem.get( mCollectionsScreen.getTitleProperty() ));
                bundle.putString( "subtitle", (String) viewItem.get( mCollectionsScreen.getSubtitleProperty() ));
            }
            bundle.putStringArray( "actions", mActionIds );
            // HashMap is already Serializable, just need to cast it to serialize it
            bundle.putSerializable( "data", (HashMap)viewItem );

            // The image property may hold a single URL or a list of URLs
            Object itemImages = mResponses.getCollection().getData().get( mCollectionsScreen.getImageProperty() );
            // Any other type, or no value, leaves "imageUrls" out of the bundle.
            if ( itemImages instanceof String )
            {
                bundle.putSerializable( "imageUrls", (String) itemImages );
            }
            else if ( itemImages instanceof ArrayList )
            {
                bundle.putSerializable( "imageUrls", (ArrayList) itemImages );
            }



            ActionsDialog.show(mActivity, CollectionsFragment.this, bundle);
        }
    };

    private RvAdapter.OnItemClickListener mOnItemClickListener = new RvAdapter.OnItemClickListener() {
        public void onItemClicked(View view, Object object) {
            Map<String, Object> item = (Map<String, Object>) object;

            Object itemImages = item.get( mListType.getImageProperty() );
            // An item's own image under the list type's image property is used; if it has none,
            // the collection's image is used instead.
            final Object image = (itemImages != null) ? itemImages : mResponses.getCollection().getData().get( mCollectionsScreen.getImageProperty() );

            mActivity.updateSystemValues(mPagerPosition);
            MediaServiceActionUtils.handleActionItem(mActivity , CollectionsFragment.this, image, mListType, item);
        }
    };

    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange( View v, boolean hasFocus )
        {
            if ( hasFocus )
            {
                // The header never keeps focus. Focusing it moves focus on to the action bar,
                // where the first button may already hold focus from load time.
                mActionsView.requestFocus(); // pass focus on to the actions bar
            }
        }
    };
}
