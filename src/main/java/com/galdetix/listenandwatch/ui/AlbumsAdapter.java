/*
 * Backs a list of albums drawn from an artist or from the room's audio library. The artist's genre
 * albums are used when the artist holds a non-empty genre, its plain albums otherwise.
 * getAmazingView fills each row from whatever the album already holds and queues albums still
 * missing name, artist or thumbnail. retrieveQueuedAlbums sends that queue to the library only
 * while scrolling is idle. Library and image callbacks arrive through the listener fields and
 * re-fill every created row on the UI thread via updateConvertViews. updateListItems decides
 * whether results are ready, starts or joins retrievals, and builds the alphabet index used by the
 * section and pinned-header methods.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.Director;
import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.Artist;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Result;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * An adapter for displaying a list of albums.
 */
public class AlbumsAdapter extends AmazingAdapter
{
    private static final String TAG = "AlbumsAdapter";
    private static final int minAlphasForLookup = 3;

    // rows created so far, refreshed when album info or images arrive
    private ArrayList<View> _convertViews;
    /**
     * Taken from the room in the constructor. getCount and getItem dereference it whenever _artist
     * is null, so that combination needs a library.
     */
    protected AudioLibrary _audioLibrary;
    /**
     * Maps each section letter to the adapter position of its first album. It is built together
     * with _sections in updateListItems and cleared together with it.
     */
    protected HashMap<String, Integer> _alphaIndexer = null;
    /**
     * Section letters in lookup-map order. Null means there is no index, and getSections then
     * hands out _emptySections instead.
     */
    protected String[] _sections = null;
    private final String[] _emptySections = new String[0];
    /**
     * Cleared by onPause and onStop, set by onResume. Image callbacks skip refreshing rows while
     * it is false, and clearConvertViews only acts while it is false.
     */
    private boolean _isActive = true;
    /**
     * Counter that gives each newly inflated row a distinct Holder.id. That id keys
     * _queuedAlbumsForRetrieval, so a row has at most one queued album at a time.
     */
    private int _uniqueHolderId = 0;
    protected Artist _artist;

    // links a queued album to the row holder showing it
    static class AlbumHolder
    {
        /**
         * Holder is shared with the live row, but position and holderId are copies taken when the
         * album was queued, so the row may since show another album.
         */
        public Holder holder;
        public Album album;
        public int position;
        public int holderId;

        private AlbumHolder()
        {
        }
    }

    // views of a single album row
    static class Holder
    {
        /**
         * Set once from _uniqueHolderId when the row is inflated and never changed on reuse.
         */
        public int id;
        /**
         * Adapter position this row was last bound to. updateConvertViews and both click listeners
         * read the album back through it rather than keeping the album.
         */
        public int position;
        TextView name;
        TextView artist;
        /**
         * play and add carry this holder as their view tag, so the single shared click listeners
         * can find which position was tapped.
         */
        ImageView play;
        ImageView coverArt;
        /**
         * Null when the inflated layout has no add view; every use checks for that first.
         */
        ImageView add;

        private Holder()
        {
        }
    }

    protected final Context _context;
    private final LayoutInflater _layoutInflater;
    protected Room _room;
    protected OnAlbumSelectedListener _albumSelectedListener;
    protected Director _director;
    /**
     * Albums waiting for info or a thumbnail, keyed by Holder.id. A recycled row therefore
     * replaces its earlier entry instead of adding a second one.
     */
    private final Hashtable<Integer, Album> _queuedAlbumsForRetrieval = new Hashtable<Integer, Album>();
    /**
     * Checked before every call to retrieveQueuedAlbums, so a call made while a batch is running,
     * such as one from a library callback, does not start another batch.
     */
    private boolean _isRetrievingQueuedAlbums = false;
    /**
     * Rows waiting for album info, keyed by album id. The albums listener removes an entry once
     * its album arrives, and retrieveQueuedAlbums drops every entry not sent in its current batch.
     */
    private final Hashtable<String, AlbumHolder> _queuedAlbumHolders = new Hashtable<String, AlbumHolder>();
    /**
     * Rows waiting for a thumbnail, keyed by album id. The image listener removes the entry when
     * the image is loaded or downloaded.
     */
    private final Hashtable<String, AlbumHolder> _queuedAlbumImageHolders = new Hashtable<String, AlbumHolder>();
    private Thread _pauseThread;
    private Timer _scrollTimer;
    private TimerTask _scrollTimerTask;
    private Navigator _navigator;
    private ProgressBar _progressBar;

    /**
     * Wraps retrieveQueuedAlbums so it can be handed to code that takes a Runnable.
     */
    private class RetrieveQueuedAlbumsRunnable implements Runnable
    {
        @Override
        public void run()
        {
            retrieveQueuedAlbums();
        }
    }

    /**
     * The listener interface for receiving onAlbumSelected events.
     */
    public interface OnAlbumSelectedListener
    {
        void onPlayAlbumSelected(Album album);

        void onPlayAllAlbumsSelected();

        /**
         * Called after a whole album list finishes retrieving, from the artist listener or from
         * the library id callback.
         */
        void onResultsRetrieved();

        /**
         * Called on the UI thread only when updateListItems has just built a new section index.
         * The array passed is the adapter's own _sections.
         */
        void onLookupMapReady(String[] sections);
    }

    /**
     * The context must be an Activity, because updateListItems, run at the end here, casts it to
     * post work to the UI thread. The media update listener is not registered here;
     * addMediaUpdateListeners does that.
     */
    @Inject
    public AlbumsAdapter(Context context, Room room, Artist artist, Director director, OnAlbumSelectedListener listener)
    {
        super();
        _context = context;
        _layoutInflater = LayoutInflater.from(context);
        _room = room;
        _albumSelectedListener = listener;
        _director = director;
        // Fetched before updateListItems runs, because that method reads _audioLibrary whenever no
        // artist is given.
        _audioLibrary = getAudioLibrary();
        _artist = artist;
        updateListItems();
    }

    /**
     * Retrieves albums for the queued up album holders.
     */
    private void retrieveQueuedAlbums()
    {
        try {
            _isRetrievingQueuedAlbums = true;
            // Works on a copy and empties the shared queue first. Albums queued while this batch
            // runs, for example by callbacks it triggers, then land in the fresh queue for a later
            // call instead of changing the map being iterated.
            final Hashtable<Integer, Album> queued = (Hashtable<Integer, Album>)this._queuedAlbumsForRetrieval.clone();
            this._queuedAlbumsForRetrieval.clear();
            final Set<Integer> queuedKeys = queued.keySet();
            final Vector<String> albumsForRetrieval = new Vector<String>();
            final Hashtable<String, Boolean> photoAlbumIds = new Hashtable<String, Boolean>();
            for (final Integer currentId : queuedKeys) {
                final Album currentAlbum = queued.get(currentId);
                // Albums still lacking name or artist go into the batch info request, but only if
                // a row is still registered for them in _queuedAlbumHolders. photoAlbumIds records
                // which ids were sent so the prune below can keep them.
                if (currentAlbum.isInfoDirty() && (currentAlbum.getName() == null || currentAlbum.getArtistName() == null)) {
                    final AlbumHolder albumHolder = this._queuedAlbumHolders.get(currentAlbum.getId());
                    if (albumHolder == null) {
                        this._queuedAlbumHolders.remove(currentAlbum.getId());
                    } else {
                        albumsForRetrieval.add(currentAlbum.getId());
                        photoAlbumIds.put(currentAlbum.getId(), true);
                    }
                } else if (currentAlbum.getThumbnailImage() == null && !currentAlbum.hasDownloadedThumbnailImage() && !currentAlbum.isDownloadingThumbnailImage()) {
                    final AlbumHolder albumImageHolder = this._queuedAlbumImageHolders.get(currentAlbum.getId());
                    if (albumImageHolder == null) {
                        currentAlbum.downloadThumbnailImage(false, this._imageListener);
                    } else {
                        currentAlbum.downloadThumbnailImage(false, this._imageListener);
                    }
                }
            }
            // The request goes out even when the batch is empty. Its results come back through
            // _albumsListener.
            if (this._audioLibrary != null) {
                this._audioLibrary.retrieveAlbums(albumsForRetrieval, this._albumsListener);
            }
            // Prunes info holders for albums not sent in this batch. Example: holders exist for
            // ids a and b and the batch sends only a, so b is removed. When b's info later
            // arrives, no holder is found and no thumbnail is queued for it.
            final Set<String> keys = this._queuedAlbumHolders.keySet();
            final ArrayList<String> pruneKeys = new ArrayList<String>();
            for (final String key : keys) {
                if (!photoAlbumIds.containsKey(key)) {
                    pruneKeys.add(key);
                }
            }
            for (final String key : pruneKeys) {
                this._queuedAlbumHolders.remove(key);
            }
        } catch (Exception ex) {
            Ln.e("AlbumsAdapter", ex);
        } finally {
            // Reset in finally, so a batch that throws, which is only logged above, does not leave
            // later retrievals blocked for good.
            this._isRetrievingQueuedAlbums = false;
        }
    }

    /**
     * Updates the text of displayed album views after album information has been retrieved.
     */
    private void updateConvertViews()
    {
        if (this._convertViews == null) {
            return;
        }
        // Re-binds every row ever inflated, not only those on screen, reading the album at each
        // holder's stored position. Results that arrive after a row was recycled therefore land on
        // the album the row now shows.
        for (final View convertView : this._convertViews) {
            final Holder holder = (Holder)convertView.getTag();
            if (holder != null) {
                final Album album = (Album)getItem(holder.position);
                if (album != null) {
                    album.setIsBeingDisplayed(true);
                    String name = album.getName();
                    if (name == null) {
                        name = "";
                    }
                    holder.name.setText((CharSequence)name);
                    String artist = album.getArtistName();
                    if (artist == null) {
                        artist = "";
                    }
                    holder.artist.setText((CharSequence)artist);
                    final Bitmap image = album.getThumbnailImage();
                    if (image != null) {
                        holder.coverArt.setImageBitmap(image);
                    } else {
                        // A row still without a thumbnail is queued again in both maps. The
                        // download starts right away only when the list is idle (scroll state 0)
                        // and no download for it has started or finished; otherwise the next idle
                        // retrieveQueuedAlbums handles it.
                        holder.coverArt.setImageResource(R.drawable.cover_art_thumb_default);
                        this._queuedAlbumsForRetrieval.put(holder.id, album);
                        final AlbumHolder albumHolder = new AlbumHolder();
                        albumHolder.album = album;
                        albumHolder.holder = holder;
                        albumHolder.holderId = holder.id;
                        albumHolder.position = holder.position;
                        this._queuedAlbumImageHolders.put(album.getId(), albumHolder);
                        if (this._scrollState == 0 && !album.isDownloadingThumbnailImage() && !album.hasDownloadedThumbnailImage()) {
                            album.downloadThumbnailImage(false, this._imageListener);
                        }
                    }
                } else {
                    holder.name.setText((CharSequence)"");
                    holder.artist.setText((CharSequence)"");
                }
            }
        }
    }

    /**
     * Adds the media update listeners to the audio library.
     */
    public void addMediaUpdateListeners()
    {
        // Pairs with removeMediaUpdateListeners, which finish calls. Without a library, neither
        // method does anything.
        if (this._audioLibrary != null) {
            this._audioLibrary.addOnAudioMediaUpdatedListener(this._mediaUpdateListener);
        }
    }

    /**
     * Shows the row's header with its section letter only when the base adapter asks for one and
     * an index exists. If getSectionForPosition returns -1, the array access throws; the exception
     * is caught and logged, and the header is shown with empty text. Layouts without a header view
     * are left alone.
     */
    @Override
    protected void bindSectionHeader(final View view, final int position, final boolean displaySectionHeader)
    {
        final String[] sections = this.getSections();
        if (displaySectionHeader && sections != null && sections.length > 0) {
            String section = "";
            try {
                section = sections[this.getSectionForPosition(position)];
            } catch (Exception ex) {
                Ln.e("AlbumsAdapter", ex);
            }
            final TextView header = (TextView)view.findViewById(R.id.header);
            if (header != null) {
                header.setVisibility(View.VISIBLE);
                header.setText((CharSequence)section);
            }
        } else {
            final View header = view.findViewById(R.id.header);
            if (header != null) {
                header.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only while inactive, as set by onPause or onStop. It puts the default cover back in
     * every inflated row, dropping the thumbnails they showed. It returns without changes when
     * active or when no row exists, and stops part-way if the adapter becomes active during the
     * loop.
     */
    public void clearConvertViews()
    {
        if (this._isActive || this._convertViews == null) {
            return;
        }
        if (this._isActive) {
            return;
        }
        for (final View convertView : this._convertViews) {
            final Holder holder = (Holder)convertView.getTag();
            if (holder == null) {
                continue;
            }
            if (this._isActive) {
                return;
            }
            if (this._isActive) {
                return;
            }
            holder.coverArt.setImageResource(R.drawable.cover_art_thumb_default);
        }
    }

    /**
     * Sets the pinned header's letter for position and fades it by alpha. Any failure is caught,
     * such as an index of -1 from getSectionForPosition or a layout without a header text view;
     * the header is then hidden and its text emptied.
     */
    @Override
    public void configurePinnedHeader(final View header, final int position, final int alpha)
    {
        TextView headerText = null;
        try {
            headerText = (TextView) header.findViewById(R.id.header);
            final String[] sections = this.getSections();
            if (sections == null || sections.length <= 0) {
                header.setVisibility(View.INVISIBLE);
                headerText.setText("");
            } else {
                final String section = sections[this.getSectionForPosition(position)];
                headerText.setText(section);
            }
            // Moves alpha into the top byte of an ARGB int. For alpha 128 this is 0x80000000, and
            // the text colour becomes 0x80000000 | 0xFFFFFF = 0x80FFFFFF, a half-transparent
            // white.
            final int alphaHex = alpha << 24;
            headerText.setBackgroundColor(alphaHex | (_context.getResources().getColor(R.color.law_header_color)));
            headerText.setTextColor(alphaHex | 0xFFFFFF);
        } catch (Exception ex) {
            Ln.e("AlbumsAdapter", ex);
            if (header != null) {
                header.setVisibility(View.INVISIBLE);
            }
            if (headerText != null) {
                headerText.setText("");
            }
        }
    }

    /**
     * Only unregisters the media listener. Queued albums and inflated rows are left as they are.
     */
    public void finish()
    {
        removeMediaUpdateListeners();
    }

    public OnAlbumSelectedListener getAlbumSelectedListener()
    {
        return this._albumSelectedListener;
    }

    /**
     * Gets the amazing view.
     *
     * @param position
     * 		the position
     * @param convertView
     * 		the convert view
     * @param parent
     * 		the parent
     * @return the amazing view
     */
    @Override
    public View getAmazingView(final int position, final View convertView, final ViewGroup parent)
    {
        View iView;
        Holder holder;

        // A new row picks its layout from whether a section index exists at inflate time. Rows
        // made before sections appear keep the no-header layout whenever they are recycled.
        if (convertView == null) {
            final String[] sections = getSections();
            if (sections != null && sections.length > 0) {
                iView = this._layoutInflater.inflate(R.layout.item_album, null);
            } else {
                iView = this._layoutInflater.inflate(R.layout.item_album_no_header, null);
            }
            holder = new Holder();
            // Each new row gets the next id and is kept in _convertViews, so updateConvertViews
            // can refresh it later.
            holder.id = this._uniqueHolderId++;
            holder.play = (ImageView)iView.findViewById(R.id.playAlbum);
            holder.play.setOnClickListener(this._playClickListener);
            holder.add = (ImageView)iView.findViewById(R.id.add);
            if (holder.add != null) {
                holder.add.setOnClickListener(this._addClickListener);
            }
            holder.name = (TextView)iView.findViewById(R.id.name);
            holder.artist = (TextView)iView.findViewById(R.id.artist);
            holder.coverArt = (ImageView)iView.findViewById(R.id.coverArt);
            iView.setTag(holder);
            if (this._convertViews == null) {
                this._convertViews = new ArrayList<View>();
            }
            this._convertViews.add(iView);
        } else {
            iView = convertView;
            holder = (Holder)iView.getTag();
        }
        final Album album = (Album)getItem(position);
        // Read before holder.position is overwritten: the album the row showed before is told it
        // is no longer displayed, unless the same album is being bound again.
        final Album lastAlbum = (Album)getItem(holder.position);
        if (lastAlbum != null && lastAlbum != album) {
            lastAlbum.setIsBeingDisplayed(false);
        }
        holder.position = position;
        holder.play.setTag(holder);
        if (holder.add != null) {
            holder.add.setTag(holder);
        }
        if (album != null) {
            album.setIsBeingDisplayed(true);

            // First tries to fill missing info locally from the navigator's current media
            // database. setNavigator must therefore have been called before any album with
            // incomplete info is bound.
            if (album.isInfoDirty() && (album.getName() == null || album.getArtistName() == null))
                album.loadInfo(_navigator.getCurrentMediaDatabase());

            // If info is still incomplete after the local load, the album is queued for remote
            // retrieval. An existing holder entry for its id is reused, so there is one per album,
            // pointing at the newest row. The batch starts at once only if the list is idle and no
            // batch is running; otherwise a later scroll stop starts it.
            if (album.isInfoDirty() && (album.getName() == null || album.getArtistName() == null)) {
                this._queuedAlbumsForRetrieval.put(holder.id, album);
                AlbumHolder albumHolder = this._queuedAlbumHolders.get(album.getId());
                if (albumHolder == null) {
                    albumHolder = new AlbumHolder();
                }
                albumHolder.album = album;
                albumHolder.holder = holder;
                albumHolder.position = holder.position;
                albumHolder.holderId = holder.id;
                this._queuedAlbumHolders.put(album.getId(), albumHolder);
                if (this._scrollState == 0 && !this._isRetrievingQueuedAlbums) {
                    retrieveQueuedAlbums();
                }
            } else {
                // Albums with complete info check the thumbnail cache first and queue a download
                // only when the cache also yields nothing.
                if (album.getThumbnailImage() == null) {
                    album.loadCachedThumbnailImage();
                }
                if (album.getThumbnailImage() == null) {
                    AlbumHolder albumHolder = this._queuedAlbumImageHolders.get(album.getId());
                    if (albumHolder == null) {
                        albumHolder = new AlbumHolder();
                    }
                    albumHolder.album = album;
                    albumHolder.holder = holder;
                    albumHolder.position = holder.position;
                    albumHolder.holderId = holder.id;
                    this._queuedAlbumImageHolders.put(album.getId(), albumHolder);
                    this._queuedAlbumsForRetrieval.put(albumHolder.holderId, album);
                    Ln.i("AlbumsAdapter", "Queued Album: " + album.getName() + " for image retrieval when returning list view.", new Object[0]);
                    if (this._scrollState == 0 && !this._isRetrievingQueuedAlbums) {
                        retrieveQueuedAlbums();
                    }
                }
            }
            // Text and cover are set now from what the album already holds. Queued results update
            // the row later through updateConvertViews.
            String name = album.getName();
            if (name == null) {
                name = "";
            }
            holder.name.setText((CharSequence)name);
            String artist = album.getArtistName();
            if (artist == null) {
                artist = "";
            }
            holder.artist.setText((CharSequence)artist);
            final Bitmap image = album.getThumbnailImage();
            if (image != null) {
                holder.coverArt.setImageBitmap(image);
            } else {
                holder.coverArt.setImageResource(R.drawable.cover_art_thumb_default);
            }
            if (holder.add != null) {
                holder.add.setVisibility(this._showAddOptions ? View.VISIBLE : View.GONE);
            }
        } else {
            // No album at this position yet: the text is emptied, but the cover keeps whatever the
            // recycled row showed before.
            holder.name.setText((CharSequence)"");
            holder.artist.setText((CharSequence)"");
        }
        return iView;
    }

    /**
     * Refreshes _audioLibrary from the room when a room exists. With no room it returns whatever
     * the field already held.
     */
    protected AudioLibrary getAudioLibrary()
    {
        if (this._room != null) {
            this._audioLibrary = this._room.getAudioLibrary();
        }
        return this._audioLibrary;
    }

    /**
     * Reports zero while the list in use is still being fetched, so the view shows nothing rather
     * than a partial set. The list is the artist's genre albums when it has a non-empty genre,
     * else the artist's albums, else the library's albums.
     */
    @Override
    public int getCount()
    {
        if (this._artist != null) {
            final boolean forGenre = this._artist.getGenreForGenreAlbums() != null && this._artist.getGenreForGenreAlbums().length() > 0;
            if (forGenre) {
                if (!this._artist.isGettingGenreAlbums()) {
                    return this._artist.numGenreAlbums();
                }
                return 0;
            } else {
                if (!this._artist.isGettingAlbums()) {
                    return this._artist.numAlbums();
                }
                return 0;
            }
        }
        if (!this._audioLibrary.isRetrievingAlbums()) {
            return this._audioLibrary.numAlbums();
        }
        return 0;
    }

    /**
     * Uses the same source choice as getCount but without the retrieval check. With no artist it
     * reads the library, which must then exist.
     */
    @Override
    public Object getItem(final int position)
    {
        if (this._artist != null) {
            final boolean forGenre = this._artist.getGenreForGenreAlbums() != null && this._artist.getGenreForGenreAlbums().length() > 0;
            if (!forGenre) {
                return this._artist.getAlbumAt(position);
            }
            return this._artist.getGenreAlbumAt(position);
        }
        return this._audioLibrary.getAlbumAt(position);
    }

    /**
     * Returns the result set behind getItem, so the section methods can read its lookup map.
     */
    private Results<Album> getDisplayedAlbums()
    {
        if (this._artist != null) {
            final boolean forGenre = this._artist.getGenreForGenreAlbums() != null && this._artist.getGenreForGenreAlbums().length() > 0;
            return forGenre ? this._artist.getGenreAlbums() : this._artist.getAlbums();
        }
        return this._audioLibrary.getAlbums();
    }

    /**
     * Turns a section index into the adapter position of that section's first album. Out-of-range
     * input is clamped: a negative section gives section 0, and with 26 letters section 30 becomes
     * 25. With no section index the answer is 0.
     */
    @Override
    public int getPositionForSection(int section)
    {
        if (section < 0) {
            section = 0;
        }
        final String[] sections = getSections();
        if (sections == null || sections.length == 0) {
            return 0;
        }
        // Offsets come from the displayed album results when they carry a lookup map. Otherwise
        // they come from _alphaIndexer, and an unknown section gives 0.
        final Results<Album> albums = getDisplayedAlbums();
        final LookupMap lookupMap = (albums != null) ? albums.getLookupMap() : null;
        if (lookupMap != null) {
            if (section >= lookupMap.numAlphas()) {
                section = lookupMap.numAlphas() - 1;
            }
            final LookupAlpha alpha = lookupMap.getAlphaAt(section);
            if (alpha != null) {
                return alpha.getOffset();
            }
        } else if (this._alphaIndexer != null) {
            String key = null;
            if (this._sections.length > section) {
                key = this._sections[section];
            }
            if (this._alphaIndexer.containsKey(key)) {
                return this._alphaIndexer.get(key);
            }
        }
        return 0;
    }

    /**
     * Finds the section holding position by summing each letter's album count. Example: with
     * counts A=3 and B=5, positions 0 to 2 are section 0 and 3 to 7 are section 1. Position 8
     * matches nothing and returns -1, as does any call with no section index.
     */
    @Override
    public int getSectionForPosition(final int position)
    {
        final String[] sections = getSections();
        if (sections == null || sections.length == 0) {
            return -1;
        }
        final Results<Album> albums = getDisplayedAlbums();
        final LookupMap lookupMap = (albums != null) ? albums.getLookupMap() : null;
        if (lookupMap != null) {
            int offset = 0;
            for (int i = 0; i < lookupMap.numAlphas(); ++i) {
                final LookupAlpha alpha = lookupMap.getAlphaAt(i);
                if (position >= offset && position < offset + alpha.getCount()) {
                    return i;
                }
                offset += alpha.getCount();
            }
            return -1;
        }
        // Without a lookup map, it counts the sections whose first offset is at or before
        // position, minus one. With offsets A=0, B=3 and C=8, position 5 stops at C and returns 1.
        int index = -1;
        if (this._alphaIndexer != null) {
            if (this._alphaIndexer != null) {
                final int size = this._sections.length;
                index = -1;
                for (int i = 0; i < size; ++i) {
                    if (this._alphaIndexer.get(this._sections[i]) > position) {
                        break;
                    }
                    ++index;
                }
            } else {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Hides the progress bar.
     */
    public void hideProgress()
    {
        // Does nothing until setProgressBar has supplied a bar; the same holds for showProgress.
        if (this._progressBar != null) {
            this._progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the same source choice as getCount. Unlike getCount, it tolerates a missing library and
     * reports false in that case.
     */
    public boolean isGettingResults()
    {
        if (this._artist != null) {
            final boolean forGenre = this._artist.getGenreForGenreAlbums() != null && this._artist.getGenreForGenreAlbums().length() > 0;
            if (forGenre) {
                return this._artist.isGettingGenreAlbums();
            }
            return this._artist.isGettingAlbums();
        } else {
            return this._audioLibrary != null && this._audioLibrary.isRetrievingAlbums();
        }
    }

    @Override
    protected void onNextPageRequested(final int page)
    {
    }

    public void onPause()
    {
        // Stops image callbacks from refreshing rows. onResume catches up by refreshing all of
        // them.
        this._isActive = false;
    }

    public void onResume()
    {
        this._isActive = true;
        // Refreshes every row to pick up info and images that arrived while the adapter was
        // inactive.
        updateConvertViews();
    }

    /**
     * Never returns null. With no index it returns one shared empty array, so callers test length
     * rather than null.
     */
    @Override
    public String[] getSections()
    {
        if (this._sections != null) {
            return this._sections;
        }
        return this._emptySections;
    }

    @Override
    public long getItemId(final int position)
    {
        // Ids are plain positions, so an id does not follow an album when the list contents
        // change.
        return position;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState)
    {
        // The base adapter handles the new state first. Retrieval is skipped for a list that is
        // not visible, which leaves the queue for a later idle event or a later bind.
        super.onScrollStateChanged(view, scrollState);
        if (view.getVisibility() == View.VISIBLE && scrollState == 0) {
            // once scrolling stops, fetch whatever was queued while scrolling
            if (this._queuedAlbumsForRetrieval.size() > 0 && !this._isRetrievingQueuedAlbums) {
                retrieveQueuedAlbums();
            }
        }
    }

    public void onStop()
    {
        // Clearing _isActive first is required, because clearConvertViews does nothing while the
        // adapter is active.
        this._isActive = false;
        clearConvertViews();
    }

    /**
     * Removes the media update listeners.
     */
    public void removeMediaUpdateListeners()
    {
        if (this._audioLibrary != null) {
            this._audioLibrary.removeOnAudioMediaUpdatedListener(this._mediaUpdateListener);
        }
    }

    public void setAlbumSelectedListener(final OnAlbumSelectedListener albumSelectedListener)
    {
        // Also changes where play clicks go: with no listener set, a play click makes the album
        // play itself.
        this._albumSelectedListener = albumSelectedListener;
    }

    public void setNavigator(Navigator navigator)
    {
        // Required before binding any album whose info is incomplete.
        this._navigator = navigator;
    }

    public void setProgressBar(ProgressBar progressBar)
    {
        this._progressBar = progressBar;
    }

    /**
     * Sets if the button for adding albums to the library should be shown.
     *
     * @param showAddOptions
     * 		if the add button should be shown
     */
    public void setShowAddOptions(final boolean showAddOptions)
    {
        // Rows already bound keep their current add-button visibility until they are bound again.
        this._showAddOptions = showAddOptions;
    }

    /**
     * Shows the progress bar.
     */
    public void showProgress()
    {
        if (this._progressBar != null) {
            this._progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update list items.
     */
    public void updateListItems()
    {
        // Stays true only when the list in use was already fetched; in that case the progress bar
        // is hidden at the end. Otherwise a retrieval is started or joined, and its listener hides
        // the bar.
        boolean resultsReady = true;
        Results<Album> results = null;
        if (this._artist != null) {
            final boolean forGenre = this._artist.getGenreForGenreAlbums() != null && this._artist.getGenreForGenreAlbums().length() > 0;
            // True when the list in use is clean: the plain album list when the artist has no
            // genre, the genre list when it has one. Example: a genre is set and genre albums are
            // dirty, so the second clause fails and retrieval begins.
            if ((forGenre || !this._artist.isAlbumsDirty()) && (!forGenre || !this._artist.isGenreAlbumsDirty())) {
                if (!forGenre) {
                    results = this._artist.getAlbums();
                } else {
                    results = this._artist.getGenreAlbums();
                }
            } else {
                ((Activity)this._context).runOnUiThread(this._showProgress);
                final Artist.OnArtistUpdateListener artistListener = new Artist.OnArtistUpdateListener()
                {
                    // Both callbacks post a data-set refresh, which calls this method again and so
                    // picks up the new results. They then post hiding of the progress bar and tell
                    // the selected listener.
                    public void onArtistAlbumsRetrieved(final Artist artist)
                    {
                        ((Activity)AlbumsAdapter.this._context).runOnUiThread(AlbumsAdapter.this._notifyDataSetChanged);
                        ((Activity)AlbumsAdapter.this._context).runOnUiThread(AlbumsAdapter.this._hideProgress);
                        if (AlbumsAdapter.this._albumSelectedListener != null) {
                            AlbumsAdapter.this._albumSelectedListener.onResultsRetrieved();
                        }
                    }

                    public void onArtistGenreAlbumsRetrieved(final Artist artist, final String genre)
                    {
                        ((Activity)AlbumsAdapter.this._context).runOnUiThread(AlbumsAdapter.this._notifyDataSetChanged);
                        ((Activity)AlbumsAdapter.this._context).runOnUiThread(AlbumsAdapter.this._hideProgress);
                        if (AlbumsAdapter.this._albumSelectedListener != null) {
                            AlbumsAdapter.this._albumSelectedListener.onResultsRetrieved();
                        }
                    }
                };
                if (!forGenre) {
                    // A retrieval already in progress is joined by adding the listener, rather
                    // than starting a second one.
                    if (this._artist.isAlbumsDirty()) {
                        if (!this._artist.isGettingAlbums()) {
                            if (!this._artist.retrieveAllAlbums(artistListener)) {
                                ((Activity)this._context).runOnUiThread(this._hideProgress);
                            }
                        } else {
                            this._artist.addAlbumsRetrievedListener(artistListener);
                        }
                    }
                } else if (this._artist.isGenreAlbumsDirty()) {
                    if (!this._artist.isGettingGenreAlbums()) {
                        if (!this._artist.retrieveAllGenreAlbums(this._artist.getGenreForGenreAlbums(), artistListener)) {
                            ((Activity)this._context).runOnUiThread(this._hideProgress);
                        }
                    } else {
                        this._artist.addAlbumsRetrievedListener(artistListener);
                    }
                }
                resultsReady = false;
            }
        } else if (this._audioLibrary == null) {
            results = null;
        } else if (!this._audioLibrary.isAlbumsDirty()) {
            results = this._audioLibrary.getAlbums();
        } else {
            ((Activity)this._context).runOnUiThread(this._showProgress);
            // For the library, only album ids are fetched here. onAllAlbumIdsRetrieved later
            // refreshes the data set, and per-album info comes through retrieveQueuedAlbums as
            // rows are bound.
            if (!this._audioLibrary.isRetrievingAlbums()) {
                if (!this._audioLibrary.retrieveAllAlbumIds(this._albumsListener)) {
                    Ln.e("AlbumsAdapter", "Unable to retrieve all album id's for the audio library.", new Object[0]);
                }
            } else {
                this._audioLibrary.addOnAllAlbumIdsRetrievedListener(this._albumsListener);
            }
            // Results are kept only if, after the call, the library is neither retrieving nor
            // dirty. Otherwise results stay null, which clears the section index below.
            if (this._audioLibrary.isRetrievingAlbums() || this._audioLibrary.isAlbumsDirty()) {
                results = null;
            } else {
                results = this._audioLibrary.getAlbums();
            }
            resultsReady = false;
        }
        final LookupMap lookupMap = (results != null) ? results.getLookupMap() : null;
        boolean rebuildSections = false;
        // An index is made only for lookup maps with more than three letters; fewer letters, or no
        // map, clears both _sections and _alphaIndexer. An existing index is kept rather than
        // rebuilt, so it reflects the first map seen since it was last cleared.
        if (lookupMap != null && lookupMap.numAlphas() > 3) {
            if (this._sections == null) {
                this._alphaIndexer = new HashMap<String, Integer>();
                rebuildSections = true;
                final int count = lookupMap.numAlphas();
                this._sections = new String[count];
                for (int i = 0; i < count; ++i) {
                    // A null letter entry leaves a null slot in _sections and no offset in
                    // _alphaIndexer.
                    final LookupAlpha alpha = lookupMap.getAlphaAt(i);
                    if (alpha != null) {
                        this._alphaIndexer.put(alpha.getLetter(), alpha.getOffset());
                        this._sections[i] = alpha.getLetter();
                    }
                }
            }
        } else {
            this._sections = null;
            this._alphaIndexer = null;
            rebuildSections = false;
        }
        if (resultsReady) {
            ((Activity)this._context).runOnUiThread(this._hideProgress);
        }
        // The listener hears of the index only on the call that built it. That happens on the UI
        // thread, with the same array getSections returns.
        if (rebuildSections) {
            ((Activity)this._context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (AlbumsAdapter.this._albumSelectedListener != null) {
                        AlbumsAdapter.this._albumSelectedListener.onLookupMapReady(getSections());
                    }
                }
            });
        }
    }

    /**
     * Only album updates matter here. Each one refreshes the data set and hides the progress bar
     * on the UI thread, and both steps are skipped when the context is not an Activity. Song and
     * playlist updates are ignored.
     */
    private final AudioLibrary.OnAudioMediaUpdateListener _mediaUpdateListener = new AudioLibrary.OnAudioMediaUpdateListener()
    {
        @Override
        public void onAlbumMediaUpdated(AudioLibrary audioLibrary, int assetId)
        {
            if (AlbumsAdapter.this._context != null && AlbumsAdapter.this._context instanceof Activity) {
                ((Activity)AlbumsAdapter.this._context).runOnUiThread(AlbumsAdapter.this._notifyDataSetChanged);
                ((Activity)AlbumsAdapter.this._context).runOnUiThread(AlbumsAdapter.this._hideProgress);
            }
        }

        @Override
        public void onSongMediaUpdated(AudioLibrary audioLibrary, int assetId)
        {
        }

        @Override
        public void onPlaylistMediaUpdated(AudioLibrary audioLibrary, int assetId)
        {
        }
    };
    private final View.OnClickListener _playClickListener = new View.OnClickListener()
    {
        public void onClick(final View view)
        {
            // Looks the album up again by the holder's current position, so a recycled row plays
            // what it now shows. A registered listener takes precedence over playing the album
            // directly.
            final Holder holder = (Holder)view.getTag();
            final Album album = (Album)getItem(holder.position);
            if (AlbumsAdapter.this._albumSelectedListener != null) {
                AlbumsAdapter.this._albumSelectedListener.onPlayAlbumSelected(album);
            } else if (album != null) {
                album.play(true);
            }
        }
    };
    private final View.OnClickListener _addClickListener = new View.OnClickListener()
    {
        public void onClick(final View view)
        {
            // Adds the row's album to the member library and reports the outcome in a short toast
            // built from the album name and string resources. A position with no album does
            // nothing.
            final Holder holder = (Holder)view.getTag();
            final Album album = (Album)getItem(holder.position);
            if (album == null) {
                return;
            }
            final boolean success = album.addToMemberLibrary();
            if (success) {
                final String msg = album.getName() + " " + AlbumsAdapter.this._context.getString(R.string.law_album_added_to_library);
                Toast.makeText(_context, msg, Toast.LENGTH_SHORT).show();
            } else {
                final String msg = AlbumsAdapter.this._context.getString(R.string.law_album_unable_to_add) + " " + album.getName() + " " + AlbumsAdapter.this._context.getString(R.string.law_album_to_library);
                Toast.makeText(AlbumsAdapter.this._context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Receives library results both for the id list started in updateListItems and for the info
     * batches sent by retrieveQueuedAlbums.
     */
    private final AudioLibrary.OnAlbumsUpdateListener _albumsListener = new AudioLibrary.OnAlbumsUpdateListener()
    {
        // Removes the album's info holder, then posts a refresh of all rows. A missing thumbnail
        // is handled only if a holder was waiting, meaning the album's batch was not pruned since.
        // The thumbnail is then looked up in the cache and, failing that, queued for download,
        // with a new batch started if the list is idle.
        public void onAlbumRetrieved(final AudioLibrary audioLibrary, final Album album)
        {
            final AlbumHolder albumHolder = AlbumsAdapter.this._queuedAlbumHolders.get(album.getId());
            AlbumsAdapter.this._queuedAlbumHolders.remove(album.getId());
            ((Activity)AlbumsAdapter.this._context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AlbumsAdapter.this.updateConvertViews();
                }
            });
            if (albumHolder != null) {
                if (album.getThumbnailImage() == null) {
                    album.loadCachedThumbnailImage();
                }
                if (album.getThumbnailImage() == null) {
                    AlbumHolder albumImageHolder = AlbumsAdapter.this._queuedAlbumImageHolders.get(album.getId());
                    if (albumImageHolder == null) {
                        albumImageHolder = new AlbumHolder();
                    }
                    albumImageHolder.album = album;
                    albumImageHolder.holder = albumHolder.holder;
                    albumImageHolder.position = albumHolder.holder.position;
                    albumImageHolder.holderId = albumHolder.holder.id;
                    AlbumsAdapter.this._queuedAlbumImageHolders.put(album.getId(), albumImageHolder);
                    AlbumsAdapter.this._queuedAlbumsForRetrieval.put(albumImageHolder.holderId, album);
                    if (AlbumsAdapter.this._scrollState == 0 && !AlbumsAdapter.this._isRetrievingQueuedAlbums) {
                        AlbumsAdapter.this.retrieveQueuedAlbums();
                    }
                }
            }
        }

        // Handles each album as onAlbumRetrieved does, but posts one row refresh per album. The
        // next batch is started once, after the loop, rather than once per album.
        public void onAlbumsRetrieved(final AudioLibrary audioLibrary, final Vector<Album> albums)
        {
            for (final Album album : albums) {
                final AlbumHolder albumHolder = AlbumsAdapter.this._queuedAlbumHolders.get(album.getId());
                AlbumsAdapter.this._queuedAlbumHolders.remove(album.getId());
                ((Activity)AlbumsAdapter.this._context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlbumsAdapter.this.updateConvertViews();
                    }
                });
                if (albumHolder != null) {
                    if (album.getThumbnailImage() == null) {
                        album.loadCachedThumbnailImage();
                    }
                    if (album.getThumbnailImage() == null) {
                        AlbumHolder albumImageHolder = AlbumsAdapter.this._queuedAlbumImageHolders.get(album.getId());
                        if (albumImageHolder == null) {
                            albumImageHolder = new AlbumHolder();
                        }
                        albumImageHolder.album = album;
                        albumImageHolder.holder = albumHolder.holder;
                        albumImageHolder.position = albumHolder.holder.position;
                        albumImageHolder.holderId = albumHolder.holder.id;
                        AlbumsAdapter.this._queuedAlbumImageHolders.put(album.getId(), albumImageHolder);
                        AlbumsAdapter.this._queuedAlbumsForRetrieval.put(albumImageHolder.holderId, album);
                    }
                }
            }
            if (AlbumsAdapter.this._scrollState == 0 && !AlbumsAdapter.this._isRetrievingQueuedAlbums) {
                AlbumsAdapter.this.retrieveQueuedAlbums();
            }
        }

        // The id list is in. The posted refresh reruns updateListItems, so it can read the new
        // results and build the section index.
        public void onAllAlbumIdsRetrieved(final AudioLibrary audioLibrary)
        {
            ((Activity)AlbumsAdapter.this._context).runOnUiThread(AlbumsAdapter.this._notifyDataSetChanged);
            ((Activity)AlbumsAdapter.this._context).runOnUiThread(AlbumsAdapter.this._hideProgress);
            if (AlbumsAdapter.this._albumSelectedListener != null) {
                AlbumsAdapter.this._albumSelectedListener.onResultsRetrieved();
            }
        }
    };
    private final Result.OnImageUpdateListener _imageListener = new Result.OnImageUpdateListener()
    {
        public void onImageLoaded(final Result result)
        {
            updateImage(result);
        }

        public void onImageDownloaded(final Result result)
        {
            updateImage(result);
        }

        // Cache loads and downloads both end here. The image-holder entry is dropped, and all rows
        // are refreshed on the UI thread only while active; while inactive, onResume does the
        // refresh.
        public void updateImage(final Result result)
        {
            final Album album = (Album)result;
            final AlbumHolder albumImageHolder = AlbumsAdapter.this._queuedAlbumImageHolders.get(album.getId());
            AlbumsAdapter.this._queuedAlbumImageHolders.remove(album.getId());	
            if (AlbumsAdapter.this._isActive) {
                ((Activity)AlbumsAdapter.this._context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlbumsAdapter.this.updateConvertViews();
                    }
                });
            }
        }
    };
    /**
     * Read when each row is bound, to show or hide its add button.
     */
    protected boolean _showAddOptions = false;
    /**
     * Posted from callbacks. It notifies the list, then reruns updateListItems so the section
     * index and progress state follow the new data; that rerun may start another retrieval if the
     * list is still dirty.
     */
    public final Runnable _notifyDataSetChanged = new Runnable()
    {
        public void run()
        {
            notifyDataSetChanged();
            updateListItems();
        }
    };
    protected final Runnable _showProgress = new Runnable()
    {
        public void run()
        {
            showProgress();
        }
    };
    public final Runnable _hideProgress = new Runnable()
    {
        public void run()
        {
            hideProgress();
        }
    };
}
