/*
 * Shows a dialog listing the actions available for one media item, with optional cover art, and
 * runs the chosen action's command on the media service device. The static show builds a fresh
 * fragment, fills its fields directly from the argument bundle, drops null or filter-disabled
 * actions, and adds it under TAG after dismissing any existing one. initializeBuilder then
 * inflates the layout, loads cover art once the image view has been measured, and binds the
 * remaining actions to the list. A click either opens the keyboard dialog for actions with an edit
 * property or sends the command. The device's reply is forwarded on the UI thread to the listener
 * given to show.
 */
package com.galdetix.listenandwatch.ui.mediaservice.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.director.device.mediaservice.Action;
import com.galdetix.director.device.mediaservice.ActionFilter;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.director.device.mediaservice.ValueWithAttributes;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.BaseMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.IMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.listener.OnResponseListener;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionsDialog extends C4ThemedDialogFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, IMediaServiceDialogFragment
{

	/**
	 * Fragment-manager tag used both to look up an existing dialog and to add a new one, which is
	 * how show replaces a dialog that is already open.
	 */
	public static String TAG = "ActionsDialog";
	/**
	 * Bundle keys read by setArgumentsValues: ARG_ACTIONS holds a String array of action ids,
	 * ARG_IMAGE_URLS a String or a List, and ARG_DATA a serializable map for the selected item.
	 */
	public final static String ARG_TITLE = "title";
	public final static String ARG_SUBTITLE = "subtitle";
	public final static String ARG_IMAGE_URLS = "imageUrls";
	public final static String ARG_ACTIONS = "actions";
	public final static String ARG_DATA = "data";
	
	private String mTitle;
	private String mSubtitle;
	/**
	 * Either a single URL String or a List whose ValueWithAttributes entries are candidate images;
	 * entries of other types are skipped.
	 */
	private Object mImageUrls;
	private List<Action> mActions;
	/**
	 * The selected item's data; it is wrapped in a one-element list whenever filters are evaluated
	 * or a command is sent.
	 */
	private Map<String,Object> mData;
	
	/**
	 * Set in onStart from the current configuration and read later by the cover art pre-draw
	 * listener to choose square or landscape sizing.
	 */
	private int mOrientation;
    public static final int REQUEST_CODE = 1;
	private BaseMediaServiceActivity mBaseMediaServiceActivity;
	private Bundle mArguments;
	private ActionsArrayAdapter mListAdapter;
    private OnResponseListener mOnResponseListener;
    private MediaServiceDevice mMediaServiceDevice;
	LinearLayout mLayout = null;
	
	/**
	 * Resolved image URL: taken from a String argument, or chosen on first pre-draw from the List
	 * candidates if it is still empty.
	 */
	private String mImageUrl;
	
    public ActionsDialog()
	{
		// Retaining the instance keeps the fields assigned directly in show, which are not stored
		// as fragment arguments, across configuration changes.
		this.setRetainInstance( true );
	}
    
    /**
     * Returns the dialog currently registered under TAG, or null if there is none; the cast
     * expects only this class to use that tag.
     */
    public static ActionsDialog getDialog( BaseMediaServiceActivity activity )
    {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag( ActionsDialog.TAG );
        if( fragment != null )
        {
            return (ActionsDialog) fragment;
        }
        
        return null;
    }

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        // The activity is kept only when it is a BaseMediaServiceActivity; otherwise the value
        // already assigned in show stays.
        if( activity instanceof BaseMediaServiceActivity )
        {
            mBaseMediaServiceActivity = (BaseMediaServiceActivity) activity;
        }
    }
    
	/**
	 * Copies the bundle into fields and builds the action list. mBaseMediaServiceActivity must be
	 * set first, because the action ids are resolved through it; a null bundle leaves every field
	 * unset.
	 */
	private void setArgumentsValues( Bundle args )
	{
	    mArguments = args; // save the bundle in case we need to re-show the dialog
        if( mArguments == null )
        {
            return;
        }
        
        // initialize the dialog with the values from the bundle
        mTitle = mArguments.getString( ARG_TITLE );
        mSubtitle = mArguments.getString( ARG_SUBTITLE );
        mImageUrls = mArguments.getSerializable( ARG_IMAGE_URLS );
        mData = (Map<String,Object>) mArguments.getSerializable( ARG_DATA );
        String[] actions = mArguments.getStringArray( ARG_ACTIONS );
        if( actions != null && actions.length > 0 )
        {
            mActions = mBaseMediaServiceActivity.getActions().getActionsByIds( actions );
            
            ArrayList<Map<String,Object>> selectedData = new ArrayList<Map<String,Object>>();
            selectedData.add( mData );
            
            // Walking backwards lets entries be removed by index without shifting the ones still
            // to visit, so for example [A, null, B] becomes [A, B].
            for( int i = mActions.size() - 1; i >= 0; i-- )
            {
                Action action = mActions.get( i );
                if( action == null )
                {
                    mActions.remove( i );
                }
                else
                {
                    if( action.getFilters() != null )
                    {
                        // Only a matching filter of type Disable, compared without case, hides the
                        // action here; other filter types keep it and are applied when the row is
                        // drawn.
                        ActionFilter filter = action.getFilters().filterForItems( selectedData );
                        if( filter != null )
                        {
                            if( "Disable".equalsIgnoreCase( filter.getType() ) )
                            {
                                mActions.remove( i );
                            }
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Shows the dialog without a response listener, so replies to its commands are not forwarded
	 * anywhere.
	 */
	public static void show(BaseMediaServiceActivity baseMediaServiceActivity, Bundle args)
	{
	    show( baseMediaServiceActivity, null, args );
	}
	
	@Override
    protected void initializeBuilder()
	{
		// mLayout is kept so onStart and the pre-draw listener can later read its size and layout
		// parameters.
		mLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.law_msp_actions_dialog, null);
		  
		ImageView coverArt = (ImageView) mLayout.findViewById(R.id.cover_art);
		TextView empty = (TextView) mLayout.findViewById(R.id.empty_list);
		ListView listview = (ListView) mLayout.findViewById(android.R.id.list);
		
		builder = new C4Dialog.C4DialogBuilder(getActivity(), mLayout);
		builder.setCancellable(true).setTitle(mTitle).setSubTitle(mSubtitle);
		
		// When the layout has no cover art view, no image sizing or loading is set up.
		if( coverArt != null )
		{
    		List<ValueWithAttributes> imageValues = new ArrayList<ValueWithAttributes>();
    		if(mImageUrls instanceof String)
    		{
    			mImageUrl = (String)mImageUrls;
    		}
    		else if(mImageUrls instanceof List)
    		{
    			for(Object o: (List<Object>)mImageUrls)
    		    {
					if(o instanceof ValueWithAttributes)
					{
					    imageValues.add((ValueWithAttributes) o);
					}
    		    }
    		}
    		
    		// need to wait for the view to be laid out before calculating the image size
    		coverArt.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener()
            {

            	public boolean onPreDraw()
			   	{

                    // Removing the listener first makes the sizing and image load run once, on the
                    // first pre-draw only.
                    coverArt.getViewTreeObserver().removeOnPreDrawListener(this);
                    // in portrait the image is sized as a square based on the measured width
                    int maxHeight = coverArt.getMeasuredWidth();
			        int maxWidth = maxHeight;
			        
                    if( mOrientation == Configuration.ORIENTATION_LANDSCAPE)
			        {
                        // in landscape mode the list is shown to the right of album art,
			            // so limit the width of album art to 2/3 of the dialog
			            maxHeight = coverArt.getMeasuredHeight();
			            // For example, a 900 px wide layout gives a maximum cover art width of 600
			            // px.
			            maxWidth = (int) ( mLayout.getWidth() * 0.6667f);

			            coverArt.setMaxWidth( maxWidth );
			        }
                    
                    // A URL given directly as a String is used as is; otherwise the best-fit
                    // candidate is picked using the size bounds computed above.
                    if( TextUtils.isEmpty( mImageUrl ) && imageValues.size() > 0 )
                    {
                        mImageUrl = MediaServiceUiUtils.getImageUrlBestFit(imageValues, maxWidth, maxHeight);
                    }
			        
					if( !TextUtils.isEmpty( mImageUrl ) )
					{
    					RequestCreator imageRequest = Picasso.with(getActivity()).load(mImageUrl);
                        imageRequest.placeholder(R.drawable.cover_art_default);
                        imageRequest.into(coverArt, null);
					}
					else
					{
					    // if no image url found then hide the view
					    coverArt.setVisibility( View.GONE );
					}
            		
					// Returning true lets the pending frame go ahead and draw.
					return true;
            	} 
            });
		}
        
		// The adapter takes mActions as already filtered by setArgumentsValues; the empty text
		// view is shown when it has no rows.
		mListAdapter = new ActionsArrayAdapter( getActivity(), mActions );
		listview.setOnScrollListener( this );
		listview.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		listview.setEmptyView( empty );
		listview.setAdapter( mListAdapter );
		listview.setOnItemClickListener( this );
    }

	/**
	 * Both paths dismiss this dialog right away; the response callback reaches onResponse later
	 * through runOnUiThread, so the listener runs on the UI thread whatever thread the device
	 * replies on.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final Action action = mListAdapter.getItem( position );
		final Command command = action.getCommand();
		final ArrayList<Map<String,Object>> selectedData = new ArrayList<Map<String,Object>>();
		selectedData.add( mData );
				
		MediaServiceDevice.Callback onResponseCallback = new MediaServiceDevice.Callback()
		{
			public void onResponse(final ResponseBundle response) 
			{
				mBaseMediaServiceActivity.runOnUiThread( new Runnable()
				{
	                public void run()
	                {
	        		    ActionsDialog.this.onResponse( response, selectedData );
	                }
				});			
			}
		};
			
		// Actions with an edit property first ask the user for a value; the keyboard dialog then
		// sends the command itself with the same callback.
		if(action.getEditProperty() != null)
		{
			KeyboardOnDemandDialogFragment.show(mBaseMediaServiceActivity.getFragmentManager(), onResponseCallback, action, mData);
			dismiss();
		}
		else
		{
		    mMediaServiceDevice.sendToProtocol(command, selectedData, onResponseCallback);
			dismiss();
		}
		
	}
	
	/**
	 * Forwards a device reply together with the data it was sent for; with no listener set the
	 * reply is dropped.
	 */
	public void onResponse(ResponseBundle bundle, ArrayList<Map<String, Object>> selectedData)
	{
	    if( mOnResponseListener != null )
	    {
	        mOnResponseListener.onResponse(bundle, selectedData);
	    }
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
	}

	/**
	 * Each row shows the localized action name, or, for a matching Change filter that has an icon
	 * id, the filter's localized name instead.
	 */
	private class ActionsArrayAdapter extends ArrayAdapter<Action>
	{
	    private final MediaServiceDevice mMediaServiceDevice;
	    private final ArrayList<Map<String,Object>> mSelectedData;
	    
		public ActionsArrayAdapter(Context context, List<Action> actions)
		{
			super(context, R.layout.law_msp_actions_dialog_list_item, actions);
		    // The context must be an IMediaServiceActivity, or this cast throws.
		    mMediaServiceDevice = ((IMediaServiceActivity)context).getMediaServiceDevice();
		    
		    mSelectedData = new ArrayList<Map<String,Object>>();
	        // Built once, since mData is set only in setArgumentsValues and every row evaluates
	        // its filters against the same selection.
	        mSelectedData.add( mData );
		}
		
		public class Holder
	    {
	    	public TextView title;
	    }

		public View getView(int position, View convertView, ViewGroup parent)
		{
			Action action = getItem(position);
			Holder holder;
			
			// Recycled rows reuse the Holder stored in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.law_msp_actions_dialog_list_item, parent, false);
				holder = new Holder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			
			String title = mMediaServiceDevice.localizeText(action.getName());
			if( action.getFilters() != null )
			{
			    ActionFilter actionFilter = action.getFilters().filterForItems( mSelectedData );
			    if( actionFilter != null )
			    {
			        if( "Change".equalsIgnoreCase( actionFilter.getType() ) )
			        {
			            if( actionFilter.getIconId() != null )
			            {
			                title = mMediaServiceDevice.localizeText(actionFilter.getName());
			            }
			        }
			    }
			}
			
			// The text is set only when a title was found.
			if( title != null )
			{
			    holder.title.setText(title);
			}
		    
			return convertView;
		}
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // Stored here so the cover art listener, which runs at the first pre-draw, sees the
        // current orientation.
        mOrientation = getResources().getConfiguration().orientation; // get the orientation
        
        // The dialog is capped at 80% of the screen in each direction; a 1920 x 1080 landscape
        // screen gives 1536 x 864 px.
        int width = Math.round(getResources().getDisplayMetrics().widthPixels * 0.80f);
        int height = Math.round(getResources().getDisplayMetrics().heightPixels * 0.80f);
        
        if( mOrientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            // in landscape mode with album art, make the layout fill the dialog height below the title
            ImageView coverArt = (ImageView) mLayout.findViewById(R.id.cover_art);
            if( coverArt != null )
            {
                ViewGroup.LayoutParams params = mLayout.getLayoutParams();
                // The layout fills the capped height minus the title bar, and in landscape the
                // cover art's measured height follows from this value.
                params.height = height - getResources().getDimensionPixelSize(R.dimen.c4_dialog_title_height);
                mLayout.setLayoutParams(params);
            }
        }
        
        int decorViewHeight = getDialog().getWindow().getDecorView().getHeight(); // dialog height set by the window manager
        // if the dialog would exceed the max height then use max height, otherwise wrap its content
        height = (decorViewHeight < height) ? ViewGroup.LayoutParams.WRAP_CONTENT : height;

        getDialog().getWindow().setLayout(width, height);
    }
    

    /**
     * Creates and shows a new dialog, passing state through fields rather than fragment arguments.
     * The activity is assigned before setArgumentsValues, which resolves action ids through it.
     */
    public static void show( BaseMediaServiceActivity baseMediaServiceActivity, OnResponseListener listener, Bundle args )
    {
        // prevent multiple dialogs overlaying each other
        ActionsDialog oldFrag = (ActionsDialog) baseMediaServiceActivity.getFragmentManager().findFragmentByTag( TAG );
        if( oldFrag != null ) 
        {
            oldFrag.dismiss();
        }
        
        ActionsDialog frag = new ActionsDialog();
        frag.mBaseMediaServiceActivity = baseMediaServiceActivity;
        frag.mOnResponseListener = listener;
        frag.setArgumentsValues( args );
        if( frag.mBaseMediaServiceActivity != null )
        {
            frag.mMediaServiceDevice = frag.mBaseMediaServiceActivity.getMediaServiceDevice();
        }
        
        frag.show( baseMediaServiceActivity.getFragmentManager(), ActionsDialog.TAG );
    }
    
    /**
     * Re-shows the dialog as a new instance built from the saved bundle, activity and listener;
     * does nothing when either the activity or the bundle is missing.
     */
    @Override
    public void show()
    {
        if( mBaseMediaServiceActivity == null || mArguments == null )
        {
            return;
        }
        
        ActionsDialog frag = new ActionsDialog();
        frag.mBaseMediaServiceActivity = mBaseMediaServiceActivity;
        frag.mOnResponseListener = mOnResponseListener;
        frag.setArgumentsValues( mArguments );
        if( mBaseMediaServiceActivity != null )
        {
            frag.mMediaServiceDevice = mBaseMediaServiceActivity.getMediaServiceDevice();
        }
        
        frag.show( mBaseMediaServiceActivity.getFragmentManager(), ActionsDialog.TAG );
    }
}
