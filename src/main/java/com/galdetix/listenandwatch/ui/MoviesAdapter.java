/*
 * Turns movies from either the whole video library or a single actor, director, genre or rating
 * collection into list rows showing name, rating, cover thumbnail and a play button, plus
 * alphabetical section headers. Each inflated row is remembered so that thumbnail arrivals can
 * rebind all rows in place. Missing thumbnails are queued while the list scrolls and downloaded
 * once it goes idle, and download callbacks rebind rows on the UI thread. updateListItems fetches
 * movies when the source is dirty, builds the section letters from the source's lookup map and
 * reports them to the listener, and the section methods map between row positions and letters.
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

import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Identifiable;
import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Result;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.Movie;
import com.galdetix.director.video.MovieActor;
import com.galdetix.director.video.MovieDirector;
import com.galdetix.director.video.MovieGenre;
import com.galdetix.director.video.MovieRating;
import com.galdetix.director.video.MoviesCollection;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

public class MoviesAdapter extends AmazingAdapter
{
    private static final String TAG = "MoviesAdapter";
    /**
     * Sections are built only when the lookup map has strictly more letters than this: a map with
     * 3 letters gives no sections, one with 4 does.
     */
    private static final int minAlphasForLookup = 3;

    /**
     * Per-row holder stored as the tag of both the row view and its play button; id is unique per
     * inflated row and position is the list position last bound to the row.
     */
    private static class Holder
    {
        public int id;
        public int position;
        ImageView play;
        TextView name;
        TextView rating;
        ImageView coverArt;
    }
    
    /**
     * Links a movie waiting for its thumbnail to the row holder and that holder's id and position
     * at queue time.
     */
    private static class MovieHolder
    {
        public Movie movie;
        public Holder holder;
        public int holderId;
        public int position;
    }
    
    /**
     * Callbacks to the hosting screen: onPlayMovieSelected replaces movie.play() when set, and
     * onLookupMapReady receives the section letters, an empty array when there are none.
     */
    public interface OnMovieSelectedListener
    {
        public void onPlayMovieSelected(Movie movie);
        public void onLookupMapReady(String[] sections);
    }
    
	/**
	 * Maps each section letter to the row offset of its first movie; null together with _sections
	 * whenever no qualifying lookup map was available.
	 */
	private HashMap<String, Integer> _alphaIndexer = null;
	private String[] _sections = null;
	private final String[] _emptySections = new String[0];
	/**
	 * Incremented once per inflated row, so holder ids never repeat within one adapter.
	 */
	private int _uniqueHolderId = 0;
	/**
	 * Every row ever inflated, in creation order; entries are added but never removed here, so
	 * rebinding walks all of them.
	 */
	private ArrayList<View> _convertViews;
	/**
	 * Pending thumbnail work keyed by holder id, so a recycled row overwrites the movie it queued
	 * earlier; emptied at the start of each retrieveQueuedMovies run.
	 */
	private final Hashtable<Integer, Movie> _queuedMoviesForRetrieval = new Hashtable<Integer, Movie>();
	/**
	 * Checked before each add in queueMovieForImageRetrieval: once there are more than 15 holders,
	 * the oldest one is evicted first.
	 */
	private final static int MAX_MOVIES_TO_QUEUE_FOR_IMAGE_RETRIEVAL = 15;
	/**
	 * Set while retrieveQueuedMovies runs so that bind and scroll callbacks do not start a second
	 * pass.
	 */
	private boolean _isRetrievingQueuedMovies = false;
	private final Hashtable<String, MovieHolder> _queuedMovieHolders = new Hashtable<String, MovieHolder>();
	/**
	 * Ordered by insertion and keyed by movie id, which lets the oldest entry be evicted with
	 * removeAt(0); an entry is removed when that movie's image arrives.
	 */
	private final HashIndex<String, MovieHolder> _queuedMovieImageHolders = new HashIndex<String, MovieHolder>();

    private final Context _context;
    private final LayoutInflater _layoutInflater;
    protected Room _room;
    protected MoviesCollection _movieContainer;
    protected VideoLibrary _videoLibrary;
    protected MovieActor _movieActor;
    protected MovieDirector _movieDirector;
    protected MovieGenre _movieGenre;
    protected MovieRating _movieRating;
    
    private OnMovieSelectedListener _movieSelectedListener;
    
    private ProgressBar _progressBar;

    /**
     * Library comes from the room only when a room is given; the collection is the first non-null
     * of actor, director, genre and rating in that order, so if several are passed the actor wins.
     */
    @Inject
    public MoviesAdapter(final Context context, Room room, final MovieActor movieActor, final MovieDirector movieDirector, final MovieGenre movieGenre,
            final MovieRating movieRating, OnMovieSelectedListener listener)
	{
		_context = context;
		_layoutInflater = LayoutInflater.from(context);
		_room = room;
		_movieSelectedListener = listener;
		if (_room != null) {
		    _videoLibrary = _room.getVideoLibrary();
		}
		this._movieActor = movieActor;
		this._movieDirector = movieDirector;
		this._movieGenre = movieGenre;
		this._movieRating = movieRating;
		if (this._movieActor != null) {
		    _movieContainer = _movieActor;
		}
		else if (this._movieDirector != null) {
		    _movieContainer = _movieDirector;
		}
		else if (this._movieGenre != null) {
		    _movieContainer = _movieGenre;
		}
		else if (this._movieRating != null) {
		    _movieContainer = _movieRating;
		}
	}

    /**
     * Enforces the size cap, then records the movie under both its movie id and its holder id;
     * evicting an old holder also drops its pending entry so it is not downloaded.
     */
    private void queueMovieForImageRetrieval(Movie movie, MovieHolder movieHolder)
    {
        if (_queuedMovieImageHolders.size() > MAX_MOVIES_TO_QUEUE_FOR_IMAGE_RETRIEVAL) { // Too many movies in queue
            MovieHolder queuedMovieHolder = _queuedMovieImageHolders.removeAt(0); // Remove the first (oldest) movie from the queue
            if (queuedMovieHolder != null && _queuedMoviesForRetrieval != null)
            {
                _queuedMoviesForRetrieval.remove(queuedMovieHolder.holderId);
            }
        }

        _queuedMovieImageHolders.put(movie.getId(), movieHolder);
        _queuedMoviesForRetrieval.put(movieHolder.holderId, movie);
    }

    /**
     * Starts thumbnail downloads for every pending movie that has no image, is not yet downloaded
     * and is not already downloading, then prunes holders for movie ids outside this batch.
     */
    private void retrieveQueuedMovies()
    {
        try {
            _isRetrievingQueuedMovies = true;
            // Works on a copy and clears the original, so rows queued by callbacks during the loop
            // land in the fresh table for the next pass.
            Hashtable<Integer, Movie> queuedMovies = (Hashtable<Integer, Movie>)_queuedMoviesForRetrieval.clone();
            _queuedMoviesForRetrieval.clear();
            
            Set<Integer> keys = queuedMovies.keySet();
            Hashtable<String, Boolean> keyIds = new Hashtable<String, Boolean>();
            for (Integer movieHolderId : keys)
            {
                Movie movie = queuedMovies.get(movieHolderId);
                // Collects the movie ids handled in this batch for the pruning step below.
                keyIds.put(movie.getId(), true);
                // These three checks stop the same movie from starting a second download.
                if (movie.getThumbnailImage() == null && !movie.hasDownloadedThumbnailImage() && !movie.isDownloadingThumbnailImage()) {
                    MovieHolder movieHolder = _queuedMovieImageHolders.get(movie.getId()); 
                    if (movieHolder == null) {
                        // Not a queued movie anymore
                        movie.downloadThumbnailImage(false, _imageListener); // Still need to download it
                    }
                    else {
                        movie.downloadThumbnailImage(false, _imageListener);
                    }
                } 
                
            }
            // Remove holders whose movie ids are not among the queued movies just retrieved
            ArrayList<String> keysToRemove = new ArrayList<String>();
            Set<String> queuedImageHolderKeys = _queuedMovieHolders.keySet();
            for (String queuedMovieId : queuedImageHolderKeys)
            {
                boolean hasKey = keyIds.containsKey(queuedMovieId);
                if (!hasKey)
                {
                    keysToRemove.add(queuedMovieId);
                }
            }
            for (String keyToRemove : keysToRemove)
            {
                _queuedMovieHolders.remove(keyToRemove);
            }
        }
        finally
        {
            // Reset in finally so an exception in a download call cannot leave retrieval blocked.
            _isRetrievingQueuedMovies = false;
        }
    }
    
	/**
	 * Shows the header with the letter of the section that contains the position when asked to and
	 * sections exist, and hides it otherwise; a failed lookup is logged and leaves the header text
	 * empty.
	 */
	@Override
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader)
	{
		String[] sections = getSections();
		if (displaySectionHeader && sections != null && sections.length > 0) {
			View header = view.findViewById(R.id.header);
			if (header != null) {
			    header.setVisibility(View.VISIBLE);
			}
			final TextView lSectionHeader = (TextView) view.findViewById(R.id.header);
			String section = "";
			try {
			    int sectionIndex = getSectionForPosition(position);
			    section = sections[sectionIndex];
			}
			catch (Exception e) {
			    Ln.e(TAG, e);
			}
			lSectionHeader.setText(section);
		}
		else {
			View header = view.findViewById(R.id.header);
			if (header != null) {
			    header.setVisibility(View.GONE);
			}
			
		}
	}

    /**
     * Restores the default cover on every remembered row without changing which movie each row is
     * bound to.
     */
    public void clearConvertViews()
    {
        if (_convertViews == null) {
            return;
        }
        for (View convertView : _convertViews)
        {
            Holder holder = (Holder)convertView.getTag();
            if (holder == null) {
                continue;
            }
            holder.coverArt.setImageResource(R.drawable.movie_cover_art_thumb_default);    
        }
    }

	/**
	 * Sets the pinned header text to the current section's letter, or hides it when there are no
	 * sections, and fades it by placing alpha (0 to 255) in the top byte of both colours. For
	 * example, alpha 128 gives a text colour of 0x80FFFFFF, which is half-transparent white.
	 */
	@Override
	public void configurePinnedHeader(View header, int position, int alpha)
	{
		TextView lSectionHeader = (TextView) header.findViewById(R.id.header);
		String[] sections = getSections();
		if (sections != null && sections.length > 0) {
			int section = getSectionForPosition(position);
			lSectionHeader.setText(sections[section]);
		}
		else {
			header.setVisibility(View.INVISIBLE);
			lSectionHeader.setText("");
		}
		lSectionHeader.setBackgroundColor(alpha << 24 | _context.getResources().getColor(R.color.law_header_color));
		lSectionHeader.setTextColor(alpha << 24 | (0xffffff));
	}

	
	/**
	 * Inflates and registers a new row when none is recycled, otherwise reuses the holder from the
	 * tag. It then moves the displayed flag to the new movie, binds text and cover, and queues a
	 * missing thumbnail; the download starts at once only while the list is idle.
	 */
	@Override
	public View getAmazingView(final int position, final View displayView, final ViewGroup parent)
	{
		View view = displayView;
		Holder holder = null;

		if (view == null) {
			getSections();
			view = _layoutInflater.inflate(R.layout.item_album, null);
			holder = new Holder();
            holder.id = _uniqueHolderId++;

            holder.play = (ImageView)view.findViewById(R.id.playAlbum);
            holder.play.setOnClickListener(_playClickListener);

            holder.name = (TextView) view.findViewById(R.id.name);
            holder.rating = (TextView) view.findViewById(R.id.artist);
            holder.coverArt = (ImageView)view.findViewById(R.id.coverArt);
			view.setTag(holder);
			if (_convertViews == null) {
			    _convertViews = new ArrayList<View>();
			}
			_convertViews.add(view);
		}
		else {
			holder = (Holder) view.getTag();
		}

		Movie movie = (Movie)getItem(position);
		{
            // holder.position still holds the row's previous position, so the movie the row showed
            // before loses its displayed flag when the row is rebound to another movie.
            Movie mediaItem = (Movie)getItem(holder.position);
            if (mediaItem != null && mediaItem != movie) {
                mediaItem.setIsBeingDisplayed(false);
            }
		}

		holder.position = position;
		// The play button carries the holder so the click handler reads the row's current position
		// rather than the one at inflation time.
		holder.play.setTag(holder);

        if (movie != null) {
            movie.setIsBeingDisplayed(true);
            if (movie.getThumbnailImage() == null) {
                // Tries the local cache first so only movies with no cached thumbnail are queued
                // for download.
                movie.loadCachedThumbnailImage();
            }
            if (movie.getThumbnailImage() == null) {
                // Reuses the existing holder for this movie id, so binding the same movie again
                // updates it instead of adding a second queue entry.
                MovieHolder movieHolder = _queuedMovieImageHolders.get(movie.getId());
                if (movieHolder == null) {
                    movieHolder = new MovieHolder();
                }
                movieHolder.movie = movie;
                movieHolder.holder = holder;
                movieHolder.position = holder.position;
                movieHolder.holderId = holder.id;
                queueMovieForImageRetrieval(movie, movieHolder);
                // _scrollState is kept by the base class; during a scroll the work is left for
                // onScrollStateChanged to run when the list settles.
                if (_scrollState == SCROLL_STATE_IDLE && !_isRetrievingQueuedMovies)
                {
                    retrieveQueuedMovies();
                }
            }
            
            String name = movie.getName();
            if (name == null) {
                name = "";
            }
            holder.name.setText(name);
            String rating = movie.getRating();
            if (rating == null) {
                rating = "";   
            }
            holder.rating.setText(rating);
            Bitmap coverArt = movie.getThumbnailImage();
            if (coverArt != null) {
                holder.coverArt.setImageBitmap(coverArt);
            }
            else {
                holder.coverArt.setImageResource(R.drawable.movie_cover_art_thumb_default);
            }
        }
        else
        {
            holder.name.setText("");
            holder.rating.setText("");
        }
		return view;
	}

	@Override
    protected void onNextPageRequested(int page)
    {
    }
    
    /**
     * Resolves the movie at click time from the holder's position and hands it to the listener if
     * one is set, else plays it directly.
     */
    private final View.OnClickListener _playClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final Holder holder = (Holder) v.getTag();
            final Movie movie = (Movie)getItem(holder.position);
            if (_movieSelectedListener != null) {
                _movieSelectedListener.onPlayMovieSelected(movie);
            }
            else {
                movie.play();
            }
        }
    };
    
    /**
     * Runs when the whole library has been fetched. In order on the UI thread, it refreshes the
     * data (which also rebuilds the sections through updateListItems), hides the progress bar and
     * then reports the sections.
     */
    private final VideoLibrary.OnMoviesUpdateListener _moviesListener = new VideoLibrary.OnMoviesUpdateListener()
    {
        @Override
        public void onAllMoviesRetrieved(VideoLibrary video)
        {
            ((Activity)_context).runOnUiThread(_notifyDataSetChanged);
            ((Activity)_context).runOnUiThread(_hideProgress);
            ((Activity)_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_movieSelectedListener != null) {
                        _movieSelectedListener.onLookupMapReady(getSections());
                    }
                }
            });
        }
    };

    /**
     * Image callbacks for both cache loads and downloads take the movie off the image-holder index
     * and rebind all remembered rows on the UI thread, since the row now showing the movie is not
     * tracked directly.
     */
    private final Result.OnImageUpdateListener _imageListener = new Result.OnImageUpdateListener() 
    {
        @Override
        public void onImageDownloaded(Result result)
        {
            updateImage(result);
        }

        @Override
        public void onImageLoaded(Result result)
        {
            updateImage(result);
        }
        
        public void updateImage(Result mediaObject)
        {
            Movie movie = (Movie)mediaObject;
            MovieHolder movieHolder = _queuedMovieImageHolders.get(movie.getId());
            _queuedMovieImageHolders.remove(movie.getId());
    
            ((Activity)_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConvertViews();
                }
            });
        }
    };
    

    /**
     * updateListItems follows notifyDataSetChanged so that sections and the listener are refreshed
     * after new data; if the source is still dirty it starts or joins another retrieval.
     */
    private final Runnable _notifyDataSetChanged = new Runnable() {
        @Override
        public void run()
        {
            notifyDataSetChanged();
            updateListItems();
        }
    };
    
    private final Runnable _showProgress = new Runnable()
    {
        @Override
        public void run()
        {
            showProgress();
        }
    };
    
    private final Runnable _hideProgress = new Runnable()
    {
        @Override
        public void run()
        {
            hideProgress();
        }
    };
    
    /**
     * Flushes pending thumbnail work when a visible list comes to rest, unless a pass is already
     * running.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        super.onScrollStateChanged(view, scrollState);

        if (view.getVisibility() == View.VISIBLE && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (_queuedMoviesForRetrieval.size() > 0 && !_isRetrievingQueuedMovies) {
                retrieveQueuedMovies();
            }
        }
    }
    
	/**
	 * Uses the collection when there is one, otherwise the library; it reports 0 while movies are
	 * being fetched, so no partial list is shown, and also when there is no library.
	 */
	@Override
	public int getCount()
	{
	    if (_movieContainer == null) {
	        if (_videoLibrary == null || _videoLibrary.isRetrievingMovies()) {
	            return 0;
	        }
		    return _videoLibrary.numMovies();
	    }
	    else {
	        if (_movieContainer.isGettingMovies()) {
	            return 0;
	        }
	        return _movieContainer.numMovies();
	    }
	}

    @Override
	public Object getItem(int position) 
	{
	    if (_movieContainer == null) {
	        return _videoLibrary.getMovieAt(position);
	    }
	    else {
	        return _movieContainer.getMovieAt(position);
	    }
	}

    
	/**
	 * Ids are plain positions, so they do not stay with a movie when the data changes.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Clamps a negative section to 0 and a section past the end to the last letter, preferring the
	 * collection's lookup map over the library's. When the letter entry is missing it adds up the
	 * counts of the earlier letters: with A=3 and B=5, section 2 gives 3+5=8.
	 */
	@Override
	public int getPositionForSection(int section)
	{
	    if (section < 0) {
	        section = 0;
	    }
	    
        Results<Movie> movies = _videoLibrary != null ? _videoLibrary.getMovies() : null;
        MoviesCollection movieContainer = _movieContainer;
        if (movieContainer != null) {
            movies = movieContainer.getMovies();
        }
        LookupMap lookupMap = null;
        if (movies != null) {
            lookupMap = movies.getLookupMap(); 
        }
        if (lookupMap != null) {
            if (section >= lookupMap.numAlphas()) {
                section = lookupMap.numAlphas() - 1;
            }
            LookupAlpha lookupAlpha = lookupMap.getAlphaAt(section);
            if (lookupAlpha != null) {
                return lookupAlpha.getOffset();
            }
            else {
                int offset = 0;
                for (int i = 0; i < lookupMap.numAlphas(); i++)
                {
                    if (section == i) {
                        return offset;
                    }
                    LookupAlpha alpha = lookupMap.getAlphaAt(i);
                    offset += alpha.getCount();
                }
                return 0;
            }
        }

        // Used only without a lookup map; it falls back to the letter index from the last build
        // and returns 0 when there is no index or the letter is unknown.
        if (_alphaIndexer == null || !_alphaIndexer.containsKey(_sections[section])) {
			return 0;
		}
		else {
			return _alphaIndexer.get(_sections[section]);
		}
	}

	/**
	 * With a lookup map, it returns the letter whose range [offset, offset+count) holds the
	 * position: with A=3 and B=5, position 4 skips A (0 to 2) and falls in B (3 to 7), giving 1.
	 * Positions past the last letter give 0.
	 */
	@Override
	public int getSectionForPosition(int position)
	{
	    Results<Movie> movies = _videoLibrary != null ? _videoLibrary.getMovies() : null;
	    MoviesCollection movieContainer = _movieContainer;
	    if (movieContainer != null) {
	        movies = movieContainer.getMovies();
	    }
	    LookupMap lookupMap = null;
	    if (movies != null) {
	        lookupMap = movies.getLookupMap(); 
	    }
	    if (lookupMap != null) 
	    {
	        int offset = 0;
	        for (int i = 0; i < lookupMap.numAlphas(); i++)
	        {
	            LookupAlpha lookupAlpha = lookupMap.getAlphaAt(i);
	            if (position >= offset && position < offset + lookupAlpha.getCount()) {
	                return i;
	            }
	            offset += lookupAlpha.getCount();
	        }
	    }
	    else if (_alphaIndexer != null) {
	        // Without a lookup map, it counts letters whose first row is at or before the position
	        // and steps back one: with heads A=0, B=3 and C=8, position 5 counts A and B and
	        // returns 1.
	        int index = 0;
	        for (String lookupAlpha : _sections)
	        {
	            int head = _alphaIndexer.get(lookupAlpha);
                if (head > position) {
	                break;
	            }
                index++;
	        }
	        return Math.max(index - 1, 0);
	    }
	    else
	    {
	        return 0;
	    }
	    
	    return 0;
	}

	public OnMovieSelectedListener getMovieSelectedListener()
	{
	    return _movieSelectedListener;
	}
	
	public void setMovieSelectedListener(OnMovieSelectedListener listener)
	{
	    _movieSelectedListener = listener;
	}

	/**
	 * INVISIBLE keeps the bar's layout space, so the list does not shift; both progress methods do
	 * nothing until a bar is set.
	 */
	public void hideProgress()
	{
	    if (_progressBar != null) {
	        _progressBar.setVisibility(View.INVISIBLE);
	    }
	}


    public void setProgressBar(ProgressBar progressBar)
    {
        _progressBar = progressBar;
    }

    public void showProgress()
    {
        if (_progressBar != null) {
            _progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the shared internal array when sections exist, and a new empty array rather than
     * null otherwise, so callers can rely on length.
     */
    @Override
    public String[] getSections()
    {
        if (_sections != null) {
            return _sections;
        }
        else {
            return new String[0];
        }
    }

    /**
     * Rebinds every remembered row from the movie at its holder's position. Rows still without a
     * thumbnail show the default cover and are queued again under both ids, and the download
     * starts directly when the list is idle and the movie is neither downloading nor downloaded;
     * this path skips the size cap.
     */
    public void updateConvertViews()
    {
        if (_convertViews == null) {
            return;
        }
        for (View convertView : _convertViews)
        {
            Holder holder = (Holder)convertView.getTag();
            if (holder == null) {
                continue;
            }
            Movie movie = (Movie)getItem(holder.position);
            if (movie != null)
            {
                movie.setIsBeingDisplayed(true);
                String name = movie.getName();
                if (name == null) {
                    name = "";
                }
                holder.name.setText(name);
                String rating = movie.getRating();
                if (rating == null) {
                    rating = "";   
                }
                holder.rating.setText(rating);
                Bitmap coverArt = movie.getThumbnailImage();
                if (coverArt != null) {
                    holder.coverArt.setImageBitmap(coverArt);
                }
                else {
                    holder.coverArt.setImageResource(R.drawable.movie_cover_art_thumb_default);
                    _queuedMoviesForRetrieval.put(holder.id, movie);
                    MovieHolder movieHolder = new MovieHolder();
                    movieHolder.movie = movie;
                    movieHolder.holder = holder;
                    movieHolder.holderId = holder.id;
                    movieHolder.position = holder.position;
                    _queuedMovieImageHolders.put(movie.getId(), movieHolder);
                    if (_scrollState == SCROLL_STATE_IDLE && !movie.isDownloadingThumbnailImage() && !movie.hasDownloadedThumbnailImage())
                    {
                        movie.downloadThumbnailImage(false, _imageListener);
                    }
                }
            }
            else {
                holder.name.setText("");
                holder.rating.setText("");
            }
        }
    }
    
    /**
     * Takes movies from the collection or the library when they are not dirty; otherwise it shows
     * progress and either starts a retrieval or joins the one already running. Then it builds or
     * clears the sections, hides progress only if data was ready, and always reports the current
     * sections to the listener.
     */
    public void updateListItems()
    {
        Results<Movie> movies = null;
        boolean isReady = true;
        if (_movieContainer == null) {
            if (!_videoLibrary.isMoviesDirty()) {
                movies = _videoLibrary.getMovies();
            }
            else {
                ((Activity)_context).runOnUiThread(_showProgress);
                isReady = false;
                if (!_videoLibrary.isRetrievingMovies()) {
                    if (!_videoLibrary.retrieveAllMovies(_moviesListener)) {
                        Ln.e(TAG, "Unable to retrieve all movies for the video library.");
                    }
                }
                else {
                    _videoLibrary.addOnAllMoviesRetrievedListener(_moviesListener);
                }
            }
        }
        else {
            // A new listener per call; it reports no sections itself, because the posted
            // _notifyDataSetChanged calls this method again, which does.
            MoviesCollection.OnMoviesCollectionUpdateListener listener = new MoviesCollection.OnMoviesCollectionUpdateListener() {
                @Override
                public void onCollectionMoviesRetrieved(MoviesCollection collection)
                { 
                    ((Activity)_context).runOnUiThread(_notifyDataSetChanged);
                    ((Activity)_context).runOnUiThread(_hideProgress);
                }
            };

            if (!_movieContainer.isMoviesDirty()) {
                movies = _movieContainer.getMovies();
            }
            else {
                ((Activity)_context).runOnUiThread(_showProgress);
                isReady = false;
                if (!_movieContainer.isGettingMovies()) {
                    if (!_movieContainer.retrieveMovies(listener)) {
                        Ln.e(TAG, "Unable to retrieve movies for container " + _movieContainer);
                    }
                }
                else {
                    _movieContainer.addOnMoviesRetrievedListener(listener);
                }
            }
         }

        LookupMap lookupMap = null;
        if (movies != null) {
            lookupMap = movies.getLookupMap();
        }
        // When the source is dirty, movies stays null, so this branch clears the sections until
        // the retrieval callback runs this method again.
        if (lookupMap != null && lookupMap.numAlphas() > minAlphasForLookup) {
            // Built only when no sections exist, so letters from an earlier map stay in place
            // until a call without a qualifying map resets them.
            if(_sections == null) {
                _alphaIndexer = new HashMap<String, Integer>();
                // Create alpha index for sections
                int numAlphas = lookupMap.numAlphas();
                _sections = new String[numAlphas];
                for (int i = 0; i < numAlphas; i++)
                {
                    // A missing letter entry leaves a null at that index in _sections and no key
                    // in the index.
                    LookupAlpha alpha = lookupMap.getAlphaAt(i);
                    if (alpha != null) {
                        _alphaIndexer.put(alpha.getLetter(), alpha.getOffset());
                        _sections[i] = alpha.getLetter();
                    }
                }
            }
        }
        else {
            _alphaIndexer = null;
            _sections = null;
        }

        if (isReady) {
            ((Activity)_context).runOnUiThread(_hideProgress);
        }
        ((Activity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_movieSelectedListener != null) {
                    _movieSelectedListener.onLookupMapReady(getSections());
                }
            }
        });
    }

}
