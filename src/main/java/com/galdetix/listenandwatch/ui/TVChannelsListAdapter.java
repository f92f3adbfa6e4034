/*
 * Feeds a grid with the TV channels of a Room, each cell showing a thumbnail, primary text and
 * secondary text, and drives a progress bar while channels load. The constructor registers for
 * media updates and calls updateChannels, which starts or joins a retrieval when the collection is
 * dirty. Completion callbacks post to the UI thread to refresh the grid, rerun updateChannels and
 * hide the progress bar. Media updates also evict cached thumbnails, and finish stops the image
 * loader thread and unregisters the media listener.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.director.broadcast.Broadcast;
import com.galdetix.director.broadcast.BroadcastCollection;
import com.galdetix.director.data.Result;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.util.ImageLoader;
import com.galdetix.util.Ln;

public class TVChannelsListAdapter extends ArrayAdapter<Broadcast> {
   private static final String TAG = "TVChannelsListAdapter";

   /**
    * context is cast to Activity for runOnUiThread and image display, so it has to be an Activity.
    */
   public TVChannelsListAdapter(final Context context, final Room room, final ProgressBar progress) {
      super(context, R.layout.channel_grid_item);
      _context = context;
      _room = room;
      _layoutInflater = LayoutInflater.from(context);
      setProgressBar(progress);
      _imageLoader = new ImageLoader(context);
      _imageLoader.setStubImageResource(R.drawable.btngrid_channelart);
      _imageLoader.setUseLargeImages(true);
      BroadcastCollection broadcastCollection = getChannels();
      // A null collection means the room returned no channel library; then no listener is
      // registered and updateChannels returns at once.
      if (broadcastCollection != null) {
         broadcastCollection.addOnAllBroadcastsUpdatedListener(_mediaUpdateListener);
      }
      updateChannels();
   }

   public void finish() {
      _imageLoader.stopThread();
      BroadcastCollection broadcastCollection = getChannels();
      if (broadcastCollection != null) {
         broadcastCollection.removeOnAllBroadcastsUpdatedListener(_mediaUpdateListener);
      }
   }

   protected BroadcastCollection getChannels() {
      return _room.getTVChannelsLibrary();
   }

   @Override
   public int getCount() {
      int count = 0;
      BroadcastCollection broadcastCollection = getChannels();
      // While a retrieval is running the count is 0, so the grid shows nothing rather than a
      // part-filled list.
      if (broadcastCollection != null && !broadcastCollection.isRetrievingBroadcasts()) {
         count = broadcastCollection.numBroadcasts();
      }
      return count;
   }

   @Override
   public long getItemId(final int position) {
      return position;
   }

   @Override
   public Broadcast getItem(final int position) {
      Broadcast item = null;
      BroadcastCollection broadcastCollection = getChannels();
      if (broadcastCollection != null && !broadcastCollection.isRetrievingBroadcasts()) {
         item = broadcastCollection.getBroadcastAt(position);
      }
      return item;
   }

   @Override
   public View getView(final int position, final View convertView, final ViewGroup parent) {
      View view = convertView;
      Holder holder;
      if (view == null) {
         holder = new Holder();
         view = _layoutInflater.inflate(R.layout.channel_grid_item, null);
         holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
         holder.name = (TextView) view.findViewById(R.id.name);
         holder.description = (TextView) view.findViewById(R.id.description);
         view.setTag(holder);
      } else {
         holder = (Holder) view.getTag();
      }
      Result result = getItem(position);
      if (result == null) {
         return view;
      }
      // For a recycled cell holder.position still names the broadcast it showed last; if that
      // differs from the new one it is marked as no longer displayed. Example: a cell that showed
      // position 3 and is rebound to position 15 clears the flag on broadcast 3 and sets it on
      // broadcast 15.
      Result oldResult = getItem(holder.position);
      if (oldResult != null && oldResult != result)
      {
          oldResult.setIsBeingDisplayed(false);
      }
      holder.position = position;
      result.setIsBeingDisplayed(true);
      _imageLoader.DisplayImage(result, (Activity)_context, holder.thumbnail);
      holder.name.setText(result.getPrimaryText());
      holder.description.setText(result.getSecondaryText());
      return view;
   }

   /**
    * Runs on the UI thread after a retrieval or media update; calling updateChannels again starts
    * another retrieval if the collection became dirty meanwhile, and otherwise hides the progress
    * bar.
    */
   private final Runnable _notifyDataSetChanged = new Runnable() {

      @Override
      public void run() {
         notifyDataSetChanged();
         updateChannels();
      }
   };
   private final Runnable _showProgress = new Runnable() {
      @Override
      public void run() {
         showProgress();
      }
   };
   private final Runnable _hideProgress = new Runnable() {
      @Override
      public void run() {
         hideProgress();
      }
   };
   /**
    * Called when a retrieval started or joined by updateChannels finishes; it posts the grid
    * refresh and then the hiding of the progress bar to the UI thread, in that order.
    */
   private final BroadcastCollection.OnBroadcastsUpdateListener _broadcastsListener = new BroadcastCollection.OnBroadcastsUpdateListener() {
      @Override
      public void onAllBroadcastsRetrieved(final BroadcastCollection broadcasts) {
         ((Activity) _context).runOnUiThread(_notifyDataSetChanged);
         ((Activity) _context).runOnUiThread(_hideProgress);
      }
   };
   private final BroadcastCollection.OnBroadcastsMediaUpdateListener _mediaUpdateListener = new BroadcastCollection.OnBroadcastsMediaUpdateListener() {
      @Override
      public void onAllBroadcastMediaUpdated(final BroadcastCollection broadcastCollection, final int mediaId) {
         getChannels();
         // A non-negative mediaId evicts the one cached image keyed by that id as a decimal
         // string, so id 42 removes key "42"; a negative id clears the whole cache.
         if (mediaId >= 0) {
            _imageLoader.removeCachedImage(Integer.toString(mediaId));
         } else {
            _imageLoader.clearCache();
         }
         // Unlike the retrieval listener, this one checks that _context is an Activity before
         // posting to its UI thread.
         if (_context != null && _context instanceof Activity) {
            ((Activity) _context).runOnUiThread(_notifyDataSetChanged);
            ((Activity) _context).runOnUiThread(_hideProgress);
         }
      }
   };
   public void hideProgress() {
      if (_progressBar != null) {
         _progressBar.setVisibility(View.INVISIBLE);
      }
   }

   public void setProgressBar(final ProgressBar progressBar) {
      _progressBar = progressBar;
   }

   public void showProgress() {
      if (_progressBar != null) {
         _progressBar.setVisibility(View.VISIBLE);
      }
   }

   /**
    * delayed records that a retrieval is in flight; the progress bar then stays visible until
    * _broadcastsListener hides it, so only a clean collection hides it here.
    */
   protected void updateChannels() {
      boolean delayed = false;
      BroadcastCollection broadcastCollection = getChannels();
      if (broadcastCollection == null) {
         return;
      }
      if (broadcastCollection.isBroadcastsDirty()) {
         ((Activity) _context).runOnUiThread(_showProgress);
         delayed = true;
         // If a retrieval is already running the listener joins it instead of starting a second
         // one; a false return from retrieveAllBroadcasts is only logged, and the progress bar
         // stays shown.
         if (!broadcastCollection.isRetrievingBroadcasts()) {
            if (!broadcastCollection.retrieveAllBroadcasts(_broadcastsListener)) {
               Ln.e(TAG, "Unable to retrieve all tv channels.");
            }
         } else {
            broadcastCollection.addOnAllBroadcastsRetrievedListener(_broadcastsListener);
         }
      }
      if (!delayed) {
         ((Activity) _context).runOnUiThread(_hideProgress);
      }
   }

   protected ImageLoader _imageLoader;
   protected final Room _room;
   private ProgressBar _progressBar;
   private final Context _context;
   private final LayoutInflater _layoutInflater;

   private class Holder {
      public int position;
      ImageView thumbnail;
      TextView name;
      TextView description;
   }
}
