/*
 * Shows the current media item's cover art, title, artist, album and, in one layout, genre, plus a
 * track timer and progress bar driven by progress events from the activity's media service device.
 * onCreate reads the split-pane flag that newInstance stores and retains the instance.
 * onCreateView picks a layout from the orientation and that flag. onActivityCreated registers the
 * fragment as progress listener and onDestroyView unregisters it, pairing one registration with
 * each view lifetime. onResume and updateMediaInfo refresh text and image from a Room.MediaInfo,
 * while progress events update the timer and bar on the UI thread.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.mediaservice.OnProgressChangedListener;
import com.galdetix.director.device.mediaservice.ProgressChangedEvent;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.NowPlayingActivity;
import com.galdetix.util.Ln;

import roboguice.fragment.RoboFragment;

public class NowPlayingFragment extends RoboFragment implements OnProgressChangedListener {

    public static final String TAG = "NowPlayingFragment";

    /**
     * Argument key for the split-pane flag; onCreate reads it with true as the default.
     */
    private static final String SPLIT_PLANE_MODE = "split_plane_mode";

    /**
     * Reset in onActivityCreated, so a retained instance picks up the new activity after a
     * configuration change.
     */
    private NowPlayingActivity mActivity;

    private TextView mSongTitle;
    private TextView mArtistName;
    private TextView mAlbumName;
    private TextView mGenreName;
    private TextView mTrackTimer;
    private ProgressBar mProgressBar;

    private ImageView mCoverArt;
    /**
     * Only matters in landscape, where it chooses between the two layouts.
     */
    private boolean mSplitPane = true;

    /**
     * Static factory available to create the fragment.
     * @param splitScreen - true if this fragment will be used in a split screen, false if it will be used as the only screen
     * @return - an instance of NowPlayingFragment
     */
    public static NowPlayingFragment newInstance(boolean splitScreen) {
        NowPlayingFragment fragment = new NowPlayingFragment();

        Bundle args = new Bundle();
        args.putBoolean(SPLIT_PLANE_MODE, splitScreen);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The requested URL is kept as the view tag so an unchanged URL does not restart the load. An
     * empty URL clears the tag and shows the default art, and any exception while setting up the
     * Picasso request also falls back to it.
     */
    private void updateImage(String imageUrl) {
        if (mCoverArt != null) {
            if (!TextUtils.isEmpty(imageUrl)) {
                if (!imageUrl.equals(mCoverArt.getTag())) {
                    mCoverArt.setTag(imageUrl);
                    try {
                        RequestCreator requestBuilder = Picasso.with(getActivity()).load(imageUrl);
                        requestBuilder.placeholder(R.drawable.cover_art_default);
                        requestBuilder.into(mCoverArt, null);
                    } catch (Exception e) {
                        Ln.e(TAG, "Cannot load coverart", new Object[]{e});
                        mCoverArt.setImageResource(R.drawable.cover_art_default);
                    }
                }
            } else {
                mCoverArt.setTag(null);
                mCoverArt.setImageResource(R.drawable.cover_art_default);
            }
        }
    }

    /**
     * A null mediaInfo blanks and hides every field; each empty field is hidden with GONE rather
     * than left as an empty row.
     */
    private void updateTextContent(Room.MediaInfo mediaInfo) {
        String title = null;
        String artist = null;
        String album = null;
        String genre = null;

        if (mediaInfo != null) {
          title = mediaInfo.getTitle();
          artist = mediaInfo.getArtist();
          album = mediaInfo.getAlbum();
          genre = mediaInfo.getGenre();
        }

        if (mSongTitle != null) {
            mSongTitle.setText(title);
            mSongTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            // Reset to single line on every update so an earlier multi-line state does not carry
            // over; it becomes multi-line only when artist, album and genre are all empty.
            mSongTitle.setSingleLine(true);

            if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(album) && TextUtils.isEmpty(genre)) {
                mSongTitle.setSingleLine(false);
            }
        }

        if (mArtistName != null) {
            mArtistName.setText(artist);
            mArtistName.setVisibility(TextUtils.isEmpty(artist) ? View.GONE : View.VISIBLE);
        }

        if (mAlbumName != null) {
            mAlbumName.setText(album);
            mAlbumName.setVisibility(TextUtils.isEmpty(album) ? View.GONE : View.VISIBLE);
        }

        // Only the alternate layout assigns mGenreName, and this check skips genre while it is
        // null.
        if (mGenreName != null) {
            mGenreName.setText(genre);
            mGenreName.setVisibility(TextUtils.isEmpty(genre) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be a NowPlayingActivity; registration is skipped for a
        // null device, matching the guarded unregister in onDestroyView.
        mActivity = (NowPlayingActivity) getActivity();
        if (mActivity.getMediaServiceDevice() != null) {
            mActivity.getMediaServiceDevice().registerProgressChangedListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so onCreate and the split-pane read
        // run once while views and the activity reference are rebuilt.
        setRetainInstance(true);

        mSplitPane = getArguments().getBoolean(SPLIT_PLANE_MODE, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Portrait always uses the standard layout; landscape uses it only in split-pane mode on a
        // tablet, otherwise the alternate layout with its genre field.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            view = inflater.inflate(R.layout.law_msp_now_playing_fragment, container, false);
        } else {
            if (!mSplitPane || !UiUtils.isTablet(getActivity())) {

                // Landscape outside a tablet split pane uses the alternate layout, which shows the genre.
                view = inflater.inflate(R.layout.law_msp_now_playing_fragment_alternate, container, false);
                mGenreName = (TextView) view.findViewById(R.id.genre_name);
            } else {
                view = inflater.inflate(R.layout.law_msp_now_playing_fragment, container, false);
            }
        }

        mCoverArt = (ImageView) view.findViewById(R.id.cover_art);
        mSongTitle = (TextView) view.findViewById(R.id.song_title);
        mArtistName = (TextView) view.findViewById(R.id.artist_name);
        mAlbumName = (TextView) view.findViewById(R.id.album_name);
        mTrackTimer = (TextView) view.findViewById(R.id.track_timer);
        mProgressBar = (ProgressBar) view.findViewById(R.id.track_progressbar);
        // Timer and bar start hidden and appear only once a progress event has positive offset and
        // length.
        mProgressBar.setVisibility(View.GONE);
        mTrackTimer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated; a retained fragment goes through both
        // again for its next view.
        if (mActivity.getMediaServiceDevice() != null) {
            mActivity.getMediaServiceDevice().unregisterProgressChangedListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onProgressChanged(ProgressChangedEvent progress) {
        if (progress != null) {
            if (mTrackTimer != null) {
                final String label = progress.getLabel();
                final double offset = progress.getOffset();
                final double length = progress.getLength();

                double max = mProgressBar.getMax();
                // Scales offset/length to the bar's max, e.g. offset 30, length 120 and max 100
                // give round(25.0) = 25; it is computed before the positivity check but applied
                // only when both values are above zero.
                final int progressString = (int) Math.round((offset / length) * max);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only show timers if the length and offset are greater than 0.
                        if (length > 0d && offset >  0d) {
                            mTrackTimer.setVisibility(View.VISIBLE);
                            mTrackTimer.setText(label);
                            mProgressBar.setVisibility(View.VISIBLE);
                            mProgressBar.setProgress(progressString);
                        } else {
                            mTrackTimer.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes from the activity's current media info on each resume; a null value leaves the
        // views unchanged.
        updateMediaInfo(mActivity.getCurrentMediaInfo());

    }

    /**
     * Public entry for pushing new media info; null is ignored rather than clearing the views.
     */
    public void updateMediaInfo(Room.MediaInfo mediaInfo) {
        if (mediaInfo != null) {

            updateImage(mediaInfo.getImageUrl());
            updateTextContent(mediaInfo);
        }
    }
}
