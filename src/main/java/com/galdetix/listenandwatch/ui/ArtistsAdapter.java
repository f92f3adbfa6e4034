/*
 * Feeds an alphabetically sectioned list of artists to an AmazingAdapter list, taken either from a
 * room's audio library or, when a genre is given, from that genre alone. updateListItems runs at
 * construction and after every refresh. It starts or joins an artist retrieval when the source is
 * dirty, shows a progress bar meanwhile, and builds letter sections from the library results'
 * lookup map. Retrieval and album-media callbacks post runnables to the UI thread that refresh the
 * list, hide progress and inform an OnArtistSelectedListener. Genre mode hides headers and maps
 * every section and position to 0.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.director.audio.Artist;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Genre;
import com.galdetix.director.data.Identifiable;
import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

import java.util.HashMap;

public class ArtistsAdapter extends AmazingAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "ArtistsAdapter";
    /**
     * Must be an Activity, because updateListItems casts it to post runnables with runOnUiThread;
     * it also supplies the inflater and the header colour.
     */
    protected final Context _context;
    private final LayoutInflater _layoutInflater;
    /**
     * Maps each section letter to the list offset where that letter's artists start; section
     * lookups consult it only when the artist results have no lookup map.
     */
    protected HashMap<String, Integer> _alphaIndexer = null;
    /**
     * Letters in lookup-map order; stays null until a lookup map exists, and updateListItems does
     * not rebuild it while it stays set.
     */
    protected String[] _sections = null;
    protected AudioLibrary _audioLibrary;
    protected Room _room;
    /**
     * A non-null genre switches to genre mode: items and counts come from the genre, headers are
     * hidden and every section index collapses to 0.
     */
    private Genre _genre;
    private ProgressBar _progressBar;
    protected OnArtistSelectedListener _artistSelectedListener;
    /**
     * Returned by getSections in place of null, so callers always get an array they can read the
     * length of.
     */
    private final String[] _emptySections = new String[0];
    /**
     * Per-row view cache stored as the row's tag; position is rewritten on every bind so a
     * recycled row's play button resolves to the row it now shows.
     */
    public class Holder
    {
        TextView name;
        ImageView play;
        public int position;       
    }

    /*
     * When album media of the Audio Library is updated, refresh the list and hide the progress indicator
     */
    private final AudioLibrary.OnAudioMediaUpdateListener _mediaUpdateListener = new AudioLibrary.OnAudioMediaUpdateListener()
    {

        @Override
        public void onAlbumMediaUpdated(AudioLibrary audioLibrary, int roomId)
        {
            if ( _context != null )
            {
                // runOnUiThread exists only on Activity; with any other context the update is
                // dropped and the list is not refreshed.
                if ( _context instanceof Activity )
                {
                    ( (Activity) _context ).runOnUiThread(_notifyDataSetChanged);
                    ( (Activity) _context ).runOnUiThread(_hideProgress);
                }

            }
        }

        @Override
        public void onPlaylistMediaUpdated(AudioLibrary audioLibrary, int roomId)
        {

        }

        @Override
        public void onSongMediaUpdated(AudioLibrary audioLibrary, int roomId)
        {

        }

    };

    /**
     * Registers the single shared listener instance, so removeMediaUpdateListeners unregisters
     * exactly the same object; the two calls should be paired.
     */
    public void addMediaUpdateListeners()
    {
        if ( _audioLibrary != null )
            _audioLibrary.addOnAudioMediaUpdatedListener(_mediaUpdateListener);
    }

    public void removeMediaUpdateListeners()
    {
        if ( _audioLibrary != null )
            _audioLibrary.removeOnAudioMediaUpdatedListener(_mediaUpdateListener);
    }

    /**
     * A room is needed when no genre is given, since library-mode code such as getCount and
     * updateListItems calls _audioLibrary without a null check.
     */
    @Inject
    public ArtistsAdapter(Context context, Room room)
    {
        super();
        _context = context;
        _layoutInflater = LayoutInflater.from(_context);
        _room = room;
        if ( _room != null )
            _audioLibrary = getAudioLibrary();

        updateListItems();

    }

    /**
     * Sets the genre before updateListItems, so the first refresh already runs in genre mode and
     * no library sections are built.
     */
    @Inject
    public ArtistsAdapter(Context context, Room room, Genre genre)
    {
        super();
        _context = context;
        _layoutInflater = LayoutInflater.from(_context);
        _room = room;
        if ( _room != null )
            _audioLibrary = getAudioLibrary();

        _genre = genre;

        updateListItems();

    }

    /**
     * The header text is the section from getSectionForPosition, used as an index into
     * getSections.
     */
    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader)
    {

        // if browsing by Genre, skip the header view entirely
        if ( _genre != null )
        {
            View headerView = view.findViewById(R.id.header);
            if ( headerView != null )
            {
                headerView.setVisibility(View.GONE);
            }
            return;
        }

        String[] sections = getSections();
        // no sections or no header to display
        if ( !displaySectionHeader || sections == null || sections.length <= 0 )
        {
            view.findViewById(R.id.header).setVisibility(View.GONE);
            return;
        }

        // display header and set text
        view.findViewById(R.id.header).setVisibility(View.VISIBLE);
        TextView header = (TextView) view.findViewById(R.id.header);
        // With sections {A, B} and a position inside B's range, getSectionForPosition gives 1 and
        // the header shows B.
        header.setText(sections[getSectionForPosition(position)]);
    }

    /**
     * Header pinned at the top of the list; alpha fades both its text and its background.
     */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha)
    {
        // by default don't show header if viewing by Genre
        if ( _genre != null )
        {

            header.setVisibility(View.INVISIBLE);
            return;
        }

        TextView lSectionHeader = (TextView) header.findViewById(R.id.header);
        String[] sections = getSections();
        if ( sections != null && sections.length > 0 )
            lSectionHeader.setText(sections[getSectionForPosition(position)]);
        else
        {
            lSectionHeader.setText("");
        }

        // Shifting alpha into the top byte of an ARGB int: alpha 128 gives 0x80000000, so the text
        // becomes 0x80FFFFFF, half-transparent white, and the same byte is ORed into the header
        // colour resource.
        int alphaTextHex = (alpha << 24);
        int alphaBackgroundHex = ( alpha << 24 );

        lSectionHeader.setBackgroundColor(alphaBackgroundHex | _context.getResources().getColor(R.color.law_header_color));
        lSectionHeader.setTextColor(alphaTextHex | 0x00FFFFFF);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;

        // The layout is chosen only at inflation from the genre at that moment; recycled rows keep
        // the layout they were created with.
        if ( convertView == null )
        {
            if ( _genre == null )
                convertView = _layoutInflater.inflate(R.layout.item_artist, null);
            else
                convertView = _layoutInflater.inflate(R.layout.item_artist_no_header, null);
            holder = new Holder();

            holder.play = (ImageView) convertView.findViewById(R.id.artist_play);
            // One listener serves every row; it finds its row through the Holder tagged on the
            // button below.
            holder.play.setOnClickListener(_playClickListener);
            holder.name = (TextView) convertView.findViewById(R.id.artist_name);

            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        // Refreshed on every bind because rows are recycled; the play button's tag points back to
        // this holder for _playClickListener.
        holder.position = position;
        holder.play.setTag(holder);

        // A null artist leaves the name empty and does not touch the play button's visibility,
        // which keeps whatever the recycled row had.
        Identifiable artist = (Artist) getItem(position);

        if ( artist != null )
        {
            holder.name.setText(artist.getName());
            if ( getShowPlayOption() )
                holder.play.setVisibility(View.VISIBLE);
            else
                holder.play.setVisibility(View.GONE);
        }
        else
        {
            holder.name.setText("");
        }

        return convertView;
    }

    public void setArtistSelectedListener(OnArtistSelectedListener artistSelectedListener)
    {
        _artistSelectedListener = artistSelectedListener;
    }

    public OnArtistSelectedListener getArtistSelectedListener()
    {
        return _artistSelectedListener;
    }

    /**
     * Re-reads the library from the room on each call; with no room it returns whatever was
     * cached, null if nothing was.
     */
    protected AudioLibrary getAudioLibrary()
    {
        if ( _room != null )
            _audioLibrary = _room.getAudioLibrary();
        return _audioLibrary;
    }

    /**
     * Reports 0 while an artist retrieval is running, so the list stays empty until the completion
     * callback posts a refresh.
     */
    @Override
    public int getCount()
    {
        int numArtists = 0;
        if ( _genre != null )
        {
            if ( !_genre.isGettingArtists() )
                numArtists = _genre.numArtists();
        }
        else
        {
            if ( !_audioLibrary.isRetrievingArtists() )
                numArtists = _audioLibrary.numArtists();
        }
        return numArtists;
    }

    @Override
    public Object getItem(int position)
    {
        Artist artist;
        if ( _genre == null )
            artist = _audioLibrary.getArtistAt(position);
        else
            artist = _genre.getArtistAt(position);
        return artist;
    }

    /**
     * The row position doubles as the id, so an artist's id changes whenever earlier rows are
     * added or removed.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Maps a section index to the first list position of that letter; negative sections become 0
     * and, with a lookup map, sections past the end become the last one.
     */
    @Override
    public int getPositionForSection(int section)
    {
        if ( section < 0 )
            section = 0;

        // no real real positions when viewing by Genre
        if ( _genre != null )
            return 0;

        int position = 0;

        LookupMap lm = null;
        Results<Artist> albums = _audioLibrary.getArtists();
        if ( albums != null )
            lm = albums.getLookupMap();
        if ( lm != null )
        {
            if ( section >= lm.numAlphas() )
                section = lm.numAlphas() - 1;
            // Uses the alpha's stored offset; if the alpha is missing, the loop sums the counts of
            // earlier alphas instead, e.g. counts 3 and 5 put section 2 at position 8.
            LookupAlpha la = lm.getAlphaAt(section);
            if ( la != null )
                position = la.getOffset();
            else
            {
                int numItems = 0;
                for (int i = 0; i < lm.numAlphas(); i++)
                {
                    if ( section == i )
                        break;
                    numItems += lm.getAlphaAt(i).getCount();
                }

                position = numItems;
            }
        }
        else
        {
            // Without a lookup map the letter's offset comes from _alphaIndexer; an unknown letter
            // leaves position 0.
            if ( _alphaIndexer != null )
            {
                String key = _sections[section];
                if ( _alphaIndexer.containsKey(key) )
                {
                    position = _alphaIndexer.get(key);
                }
            }
        }
        return position;
    }

    @Override
    public  int getSectionForPosition(int position)
    {
        // no real real sections when viewing by Genre
        if ( _genre != null )
            return 0;

        int section = 0;

        LookupMap lm = null;
        Results<Artist> artists = _audioLibrary.getArtists();
        if ( artists != null )
            lm = artists.getLookupMap();
        // Walks the alphas' half-open ranges: counts 3 and 5 cover positions 0 to 2 and 3 to 7, so
        // position 4 gives section 1 and position 8 or more gives -1.
        if ( lm != null )
        {
            // position outside of all sections
            section = -1;
            int numItems = 0;
            for (int i = 0; i < lm.numAlphas(); i++)
            {
                LookupAlpha la = lm.getAlphaAt(i);
                if ( position >= numItems && position < ( numItems + la.getCount() ) )
                {
                    section = i;
                    break;
                }
                numItems += la.getCount();
            }
        }
        else
        {
            // Counts the sections whose start offset is at or before position, starting from -1:
            // offsets A=0, B=3, C=8 with position 4 give 1. It stops at the first larger offset,
            // so the offsets must ascend in _sections order.
            if ( _alphaIndexer != null )
            {
                int sectionSize = -1;
                if ( _alphaIndexer != null )
                {
                    for (int i = 0, size = _sections.length; i < size; i++)
                    {
                        String key = _sections[i];
                        int index = _alphaIndexer.get(key);
                        if ( index <= position )
                            sectionSize++;
                        else
                        {
                            break;
                        }
                    }
                    section = sectionSize;
                }
            }
            else
            {
                section = -1;
            }
        }
        return section;
    }

    /**
     * Paging is a no-op here; the adapter fills itself through retrieveAllArtists instead.
     */
    @Override
    protected void onNextPageRequested(int page)
    {
        // do nothing
    }

    /**
     * Hands the row's artist to the selection listener when one is set, otherwise starts playback
     * directly with play(true, null).
     */
    private final View.OnClickListener _playClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View item)
        {
            Holder holder = (Holder) item.getTag();
            // holder.position is the one written at the row's last bind.
            Artist artist = (Artist) getItem(holder.position);
            if ( _artistSelectedListener != null )
            {
                _artistSelectedListener.onPlayArtistSelected(artist);
            }
            else
            {
                artist.play(true, null);
            }
        }

    };

    // refreshes the list, run on UI thread
    protected final Runnable _notifyDataSetChanged = new Runnable(){

        // use runnable to run on UI thread
        public void run()
        {
            // Refreshes first, then updateListItems builds sections if a lookup map has arrived
            // and starts another retrieval if the data is dirty again.
            notifyDataSetChanged();

            updateListItems();
        }
    };

    /**
     * Progress calls are wrapped as runnables so code off the UI thread can post them through
     * runOnUiThread.
     */
    protected final Runnable _showProgress = new Runnable(){

        // use runnable to run on UI thread
        public void run()
        {
            showProgress();

        }
    };

    protected final Runnable _hideProgress = new Runnable(){

        // use runnable to run on UI thread
        public void run()
        {
            hideProgress();
        }
    };

    /**
     * Does nothing until setProgressBar supplies a bar; hideProgress uses INVISIBLE, which keeps
     * the bar's space in the layout.
     */
    public void showProgress()
    {
        if ( _progressBar != null )
            _progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        if ( _progressBar != null )
            _progressBar.setVisibility(View.INVISIBLE);
    }

    public void setProgressBar(ProgressBar progressBar)
    {
        _progressBar = progressBar;
    }

    /**
     * Unlike getCount, this tolerates a null library and then returns false.
     */
    public boolean isGettingResults()
    {
        boolean gettingResults = false;
        if ( _genre != null )
            gettingResults = _genre.isGettingArtists();
        else if ( _audioLibrary != null )
            gettingResults = _audioLibrary.isRetrievingArtists();

        return gettingResults;
    }

    /**
     * Posted only when updateListItems has just built the sections, so the listener can set up its
     * index from the new letters.
     */
    private final Runnable _onLookupReady = new Runnable(){

        public void run()
        {
            if ( _artistSelectedListener != null )
            {
                _artistSelectedListener.onLookupMapReady(getSections());
            }
        }
    };

    /**
     * Called from both constructors and after every data-set change. It ends by hiding progress
     * unless a retrieval was started or joined, and announces sections only when it built them in
     * this call.
     */
    public void updateListItems()
    {

        boolean doUpdateComplete = true;
        boolean doUpdateLookupMap = false;

        if ( _genre != null )
        {
            if ( _genre.isArtistsDirty() )
            {

                // A retrieval is pending, so progress must stay visible until the listener below
                // hides it.
                doUpdateComplete = false;

                ( (Activity) _context ).runOnUiThread(_showProgress);

                // On completion the refresh and hide are posted to the UI thread, but
                // onResultsRetrieved is called directly on whatever thread delivers this callback.
                Genre.OnGenreUpdateListener artistsListener = new Genre.OnGenreUpdateListener(){

                    @Override
                    public void onArtistsRetrieved(Genre genre)
                    {
                        ( (Activity) _context ).runOnUiThread(_notifyDataSetChanged);
                        ( (Activity) _context ).runOnUiThread(_hideProgress);
                        if ( _artistSelectedListener != null )
                            _artistSelectedListener.onResultsRetrieved();
                    }

                };
                // already requesting, just add listener
                if ( _genre.isGettingArtists() )
                {
                    _genre.addArtistsRetrievedListener(artistsListener);

                }
                else
                {
                    _genre.retrieveAllArtists(artistsListener);
                }

            }

        }
        else
        {

            if ( _audioLibrary.isArtistsDirty() )
            {

                doUpdateComplete = false;

                ( (Activity) _context ).runOnUiThread(_showProgress);

                AudioLibrary.OnArtistsUpdateListener artistsListener = new AudioLibrary.OnArtistsUpdateListener(){

                    @Override
                    public void onAllArtistsRetrieved(AudioLibrary audioLibrary)
                    {
                        ( (Activity) _context ).runOnUiThread(_notifyDataSetChanged);
                        ( (Activity) _context ).runOnUiThread(_hideProgress);
                        if ( _artistSelectedListener != null )
                            _artistSelectedListener.onResultsRetrieved();
                    }

                };
                // Joins a running retrieval instead of starting a second one, as the genre branch
                // does.
                if ( !_audioLibrary.isRetrievingArtists() )
                {
                    _audioLibrary.retrieveAllArtists(artistsListener);
                }
                else
                {
                    _audioLibrary.addOnAllArtistsRetrievedListener(artistsListener);
                }
            }

            // make sure sections have been initialized
            Results<Artist> albums = _audioLibrary.getArtists();
            LookupMap lp = null;
            if ( albums != null )
                lp = albums.getLookupMap();
            if ( lp != null )
            {
                // Sections are built only when none exist. A null alpha leaves a null entry in
                // _sections and no indexer key, and a repeated letter overwrites the earlier
                // offset in _alphaIndexer.
                if ( _sections == null )
                {
                    doUpdateLookupMap = true;
                    
                    _alphaIndexer = new HashMap<String, Integer>();
                    final int numAlphas = lp.numAlphas();
                    _sections = new String[numAlphas];
                    for (int i = 0; i < numAlphas; i++)
                    {

                        LookupAlpha la = lp.getAlphaAt(i);
                        if ( la != null )
                        {
                            _alphaIndexer.put(la.getLetter(), la.getOffset());
                            _sections[i] = la.getLetter();
                        }
                    }

                }
            }
            else
            {
                // Without a lookup map both index structures are dropped, so the next map triggers
                // a fresh build and getSections returns the empty array meanwhile.
                _alphaIndexer = null;
                _sections = null;
            }

        }

        if ( doUpdateComplete )
        {
            // make sure progress is hidden
            ( (Activity) _context ).runOnUiThread(_hideProgress);
        }
        
        // Sections are built only in library mode, so genre mode never reaches onLookupReady.
        if ( doUpdateLookupMap )
        {
            ( (Activity) _context ).runOnUiThread(_onLookupReady);

        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();

    }

    /**
     * Controls the play button in every row; returning false hides it with GONE.
     */
    protected boolean getShowPlayOption()
    {
        // subclasses may override
        return true;
    }

    /**
     * Never returns null, though the returned array may hold null entries for alphas that were
     * missing during the build.
     */
    @Override
    public String[] getSections()
    {
        if ( _sections != null )
            return _sections;
        else
            return _emptySections;
    }

    /**
     * Receives a play tap, the completion of a retrieval this adapter started or joined, and each
     * freshly built section list.
     */
    public interface OnArtistSelectedListener
    {

        void onPlayArtistSelected(Artist artist);

        void onResultsRetrieved();

        void onLookupMapReady(String[] sections);
    }

}
