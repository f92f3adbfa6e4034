/*
 * Supplies grid cells for a movie list whose data comes from the room's video library, or from the
 * actor, director, genre or rating collection when one was injected. getView binds each recycled
 * cell through a Holder and queues movies that still lack a thumbnail. The queue is drained only
 * while scrolling is idle, and the image callbacks then rebind every inflated cell on the UI
 * thread. updateListItems starts a load when the source is dirty and keeps progress showing until
 * a retrieval listener posts _notifyDataSetChanged, which calls updateListItems again. Section
 * indexing reads the source's lookup map, with a letter table kept only when that map has more
 * than 20 letters.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galdetix.director.data.HashIndex;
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

public class MoviesGridAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {
	
	private static final String TAG = "MoviesGridAdapter";
	
	private static final int MAX_MOVIES_TO_QUEUE_FOR_IMAGE_RETRIEVAL = 15;
	/**
	 * Letter tables are built only when the lookup map has strictly more letters than this, so a
	 * map with exactly 20 letters leaves _sections null.
	 */
	private static final int minAlphasForLookup = 20;
	
	/**
	 * Child views of one inflated cell. position is the adapter position it was last bound to, and
	 * id is a number from _uniqueHolderId that keys the retrieval queue.
	 */
	private static class Holder {
		TextView name; 
		TextView rating;
		ImageView coverArt;
		public int position;
		public int id;
	}
	
	/**
	 * A movie waiting for its thumbnail, together with the cell and position it was queued from.
	 */
	private static class MovieHolder {
		public Movie movie;
    	public int position;
    	public Holder holder;
    	public int holderId;
	}
	
	private final Context _context;
	private final LayoutInflater _layoutInflater;
	
	private VideoLibrary _videoLibrary;
	/**
	 * When non-null, this replaces the video library as the data source in every lookup method.
	 */
	private MoviesCollection _movieContainer;

	/**
	 * The latest scroll state. Queued retrieval only starts while it is idle.
	 */
	private int _scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	
	/**
	 * Built by updateListItems: maps each letter to its offset, and _sections[i] holds the letter
	 * for section i.
	 */
	private HashMap<String, Integer> _alphaIndexer = null;
	private String[] _sections = null;
	
	/**
	 * Incremented for each inflated cell, so every Holder gets a distinct id.
	 */
	private int _uniqueHolderId = 0;
	
	/**
	 * Keyed by holder id, so a recycled cell that is queued again replaces its earlier movie
	 * instead of adding a second entry.
	 */
	private final Hashtable<Integer, Movie> _queuedMoviesForRetrieval = new Hashtable<Integer, Movie>();
	/**
	 * Stops a drain from starting while another is still running.
	 */
	private boolean _isRetrievingQueuedMovies = false;
	/**
	 * Keyed by movie id. retrieveQueuedMovies drops the entries whose movie is not in the batch it
	 * just processed.
	 */
	private final Hashtable<String, MovieHolder> _queuedMovieHolders = new Hashtable<String, MovieHolder>();
	/**
	 * Keyed by movie id. The image listener removes an entry once that movie's image arrives.
	 */
	private final HashIndex<String, MovieHolder> _queuedMovieImageHolders = new HashIndex<String, MovieHolder>();
	private ProgressBar _progressBar;
	/**
	 * Every cell ever inflated, so that clearConvertViews and updateConvertViews can reach all of
	 * them.
	 */
	private ArrayList<View> _convertViews;
	
	/**
	 * Source priority is actor, then director, then genre, then rating. If all of them are null,
	 * the library is used. The media listener registered here must be removed through onDestroy.
	 */
	@Inject
	public MoviesGridAdapter(Context context, Room room, MovieActor actor, MovieDirector director, 
			MovieGenre genre, MovieRating rating) {
		_context = context;
        _layoutInflater = LayoutInflater.from(_context);
        
        if (room != null) {
        	_videoLibrary = room.getVideoLibrary();
        }
        
        if (_videoLibrary != null) {
        	_videoLibrary.addOnAllMoviesUpdatedListener(_mediaUpdateListener);
        }
        
        if (actor != null) {
        	_movieContainer = actor;
        } else if (director != null) {
        	_movieContainer = director;
        } else if (genre != null) {
        	_movieContainer = genre;
        } else if (rating != null) {
        	_movieContainer = rating;
        }
	}
	
	/**
	 * Records the pair in both directions. A later call for the same cell overwrites that cell's
	 * earlier movie in the retrieval queue.
	 */
	private void queueMovieForImageRetrieval(Movie movie, MovieHolder movieHolder) {
		_queuedMovieImageHolders.put(movie.getId(), movieHolder);
		_queuedMoviesForRetrieval.put(movieHolder.holderId, movie);
	}
	
	/**
	 * Takes a snapshot of the queue and starts a download only for movies with no thumbnail that
	 * are not downloaded and not downloading. It then prunes _queuedMovieHolders to the movie ids
	 * in that batch. The finally block resets the flag even if a call throws.
	 */
	@SuppressWarnings("unchecked")
	private void retrieveQueuedMovies() {
		try {
			_isRetrievingQueuedMovies = true;
			
			// The queue is copied and then cleared, so movies queued during this drain wait for
			// the next drain.
			Hashtable<Integer, Movie> moviesForRetrieval = (Hashtable<Integer, Movie>)_queuedMoviesForRetrieval.clone();
			_queuedMoviesForRetrieval.clear();
			
			Set<Integer> keys = moviesForRetrieval.keySet();
			// Records the movie ids in this batch, used by the pruning step below.
			Hashtable<String, Boolean> movieIds = new Hashtable<String, Boolean>();
			
			for (Integer key : keys) {
				Movie movie = moviesForRetrieval.get(key);
				movieIds.put(movie.getId(), true);
				if (movie.getThumbnailImage() == null && !movie.hasDownloadedThumbnailImage() && !movie.isDownloadingThumbnailImage()) {
					MovieHolder movieHolder = _queuedMovieImageHolders.get(movie.getId());
					// With no holder recorded for this movie id, no download is started for it.
					if (movieHolder == null) {
						_queuedMovieImageHolders.remove(movie.getId());
						continue;
					}
					movie.downloadThumbnailImage(true, _imageListener);
				}
				
			}
			
			Set<String> holderKeys = _queuedMovieHolders.keySet();
			
			// Keys are collected first, because removing from the Hashtable while iterating its
			// keySet would make the fail-fast iterator throw ConcurrentModificationException.
			ArrayList<String> holderKeysToRemove = new ArrayList<String>();
			for (String holderKey : holderKeys) {
				if (!movieIds.containsKey(holderKey)) {
					holderKeysToRemove.add(holderKey);
				}
			}
			
			for (String holderKey : holderKeysToRemove) {
				_queuedMovieHolders.remove(holderKey);
			}
		} finally {
			_isRetrievingQueuedMovies = false;
		}
	}
	
	/**
	 * Resets the cover of every inflated cell to the default image, without changing its text or
	 * position.
	 */
	public void clearConvertViews() {
		if (_convertViews == null) {
			return;
		}
		
		for (View convertView : _convertViews) {
			Holder holder = (Holder)convertView.getTag();
			if (holder == null) {
				continue;
			}
			
			holder.coverArt.setImageResource(R.drawable.movie_cover_art_thumb_default);
		}
	}
	
	public int getCount() {
        if (null == _movieContainer) {
        	//If movie library is retreiving movies we'll simply return zero (the
        	//data set changed event will notify us when it is complete).
        	return _videoLibrary.isRetrievingMovies() ? 0 : _videoLibrary.numMovies();
		}
		else {
			//If the movie container is currently getting movies we'll simply
			//return zero (the data set changed event will notify us when it
			//is complete).
			return _movieContainer.isGettingMovies() ? 0 : _movieContainer.numMovies();
		}
    }

    public Object getItem(int position) {
    	if (null == _movieContainer) {
    		return _videoLibrary.getMovieAt(position);
		}
		else {
			return _movieContainer.getMovieAt(position);
		}
    }
    
    /**
     * The position doubles as the id, so ids do not follow a movie when the data changes.
     */
    public long getItemId(int position) {
		return position;
    }
    
    /**
     * Clamps the section into the range of the lookup map and returns that letter's offset. If the
     * letter entry is null, it sums the counts of the earlier letters instead: with counts 3, 5
     * and 2, section 2 gives 3 + 5 = 8.
     */
    public int getPositionForSection(int section) {
    	if (section < 0){
			section = 0;
    	}
    	
		// The library is read first and then replaced by the container when one exists, so the
		// container wins.
		Results<Movie> movies = _videoLibrary.getMovies();
		if(_movieContainer != null) {
			movies = _movieContainer.getMovies();
		}
    	
		LookupMap lookupMap = null;
		if (movies != null) {
			lookupMap = movies.getLookupMap();
		}
		
		if (lookupMap != null) {
			
			// An out-of-range section falls back to the last letter: with 26 letters, section 30
			// becomes 25.
			if (section >= lookupMap.numAlphas()) {
				section = lookupMap.numAlphas() - 1;
			}
	
			LookupAlpha alpha = lookupMap.getAlphaAt(section);
			if (alpha != null) {
				return alpha.getOffset();
			} else {
				int countTotal = 0;
				for (int i = 0; i < lookupMap.numAlphas(); i++) {
					if (section == i) {
						return countTotal;
					}
					countTotal += lookupMap.getAlphaAt(i).getCount();
				}
	
				return 0;
			}
		} else if (_alphaIndexer != null && _alphaIndexer.containsKey(_sections[section])) {
			return _alphaIndexer.get(_sections[section]);
		}
		
		return 0;
	}
    
    /**
     * Walks the letters while adding up their counts. With counts 3, 5 and 2, position 4 satisfies
     * 3 <= 4 < 8, so the result is section 1. A position past the total gives 0.
     */
    public int getSectionForPosition(int position) {
    	Results<Movie> movies = _videoLibrary.getMovies();
		if(_movieContainer != null) {
			movies = _movieContainer.getMovies();
		}
    	
		LookupMap lookupMap = null;
		if (movies != null) {
			lookupMap = movies.getLookupMap();
		}
		
		if (lookupMap != null) {
			int countTotal = 0;
			for (int i = 0; i < lookupMap.numAlphas(); i++) {
				LookupAlpha alpha = lookupMap.getAlphaAt(i);
	
				if (position >= countTotal && position < countTotal + alpha.getCount()) {
					return i;
				}
				countTotal += alpha.getCount();
			}
	
			return 0;
		} else if (_alphaIndexer != null) {
			// Counts the sections whose offset is at or before the position, minus one. With
			// offsets A=0, B=3 and C=8, position 5 gives 1.
			int ret = -1;
			for (String s : _sections) {
				if (_alphaIndexer.get(s) > position) {
					break;
				}
				ret++;
			}
			
			return ret;
		}
		
		return 0;
	}
    
	public final View getView(int position, View convertView, ViewGroup parent) { 
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        Holder holder;
            
        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = _layoutInflater.inflate(R.layout.movie_grid_item, null);
            
            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new Holder();
            // The id must stay unique, because the retrieval queue is keyed by it.
            holder.id = _uniqueHolderId++;
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.rating = (TextView)convertView.findViewById(R.id.rating);
            holder.coverArt = (MoviesImageView)convertView.findViewById(R.id.cover_art);
            
            convertView.setTag(holder);
            
            if (_convertViews == null) {
            	_convertViews = new ArrayList<View>();
            }
            // Kept so that image callbacks can later rebind this cell.
            _convertViews.add(convertView);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews and ImageView.
            holder = (Holder)convertView.getTag();
        }
        
        Movie movie = (Movie) getItem(position);
        // The movie this cell showed before is marked as no longer displayed, unless the same
        // movie is being bound again.
        Movie oldMovie = (Movie) getItem(holder.position);
        if (oldMovie != null && oldMovie != movie) {
	        oldMovie.setIsBeingDisplayed(false);
        }
        holder.position = position;

        // 'convertView' is here now a valid ListView item's View that can be reused. Fills it with data from the movie at the current position.
        if (null != movie) {
        	movie.setIsBeingDisplayed(true);
        	// The local cache is tried before anything is queued.
        	if(movie.getThumbnailImage() == null) {
        		movie.loadCachedThumbnailImage();
        	}
        	
        	if (movie.getThumbnailImage() == null) {
            	// An existing MovieHolder for this movie is reused and pointed at the current
            	// cell.
            	MovieHolder movieHolder = _queuedMovieImageHolders.get(movie.getId());
            	if (movieHolder == null) {
            		movieHolder = new MovieHolder();
            	}
        		movieHolder.movie = movie;
        		movieHolder.holder = holder;
        		movieHolder.position = holder.position;
        		movieHolder.holderId = holder.id;
        		queueMovieForImageRetrieval(movie, movieHolder);
            	
        		// Retrieval runs at once only when idle and not already draining. Otherwise
        		// onScrollStateChanged drains the queue later.
        		if (_scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !_isRetrievingQueuedMovies) {
        			retrieveQueuedMovies();
        		}
        	}
        	
        	String name = movie.getName();
        	// Null name or rating values are shown as empty text.
        	if (name == null) {
        		name = "";
        	}
            holder.name.setText(name);

            String rating = movie.getRating();
            if (rating == null) {
            	rating = "";
            }
            holder.rating.setText(rating);
            
            Bitmap bitMap = movie.getThumbnailImage();
            if (bitMap != null) {
            	holder.coverArt.setImageBitmap(bitMap);
            } else {
            	holder.coverArt.setImageResource(R.drawable.movie_cover_art_thumb_default);
            }
        } else {
        	holder.name.setText("");
        	holder.rating.setText("");
        }

        return convertView; 
    }
    
	public void hideProgress() {
		if (_progressBar != null) {
			_progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Balances the listener registration done in the constructor.
	 */
	public void onDestroy() {
		if (_videoLibrary != null) {
			_videoLibrary.removeOnAllMoviesUpdatedListener(_mediaUpdateListener);
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}	
	
	/**
	 * The state is recorded even when the view is hidden, so later getView calls see it. A drain
	 * starts only when idle, visible, with work queued and no drain running.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		_scrollState = scrollState;
		
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && _queuedMoviesForRetrieval.size() > 0 && !_isRetrievingQueuedMovies) {
			retrieveQueuedMovies();
		}
	}

	/**
	 * Without a bar, showProgress and hideProgress do nothing.
	 */
	public void setProgressBar(ProgressBar progressBar) {
	    _progressBar = progressBar;
	}

	public void showProgress() {
		if (_progressBar != null) {
			_progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rebinds each inflated cell to the movie at its stored position. A cell still missing a
	 * thumbnail is queued again, and while idle a download starts with false as its first
	 * argument, unlike the true used in retrieveQueuedMovies.
	 */
	public void updateConvertViews() {
		if (_convertViews == null) {
			return;
		}
		
		for (View convertView : _convertViews) {
			Holder holder = (Holder)convertView.getTag();
			if (holder == null) {
				continue;
			}
			
			Movie oldMovie = (Movie) getItem(holder.position);
			if (null != oldMovie) {
				oldMovie.setIsBeingDisplayed(true);
				String name = oldMovie.getName();
	        	if (name == null) {
	        		name = "";
	        	}
	            holder.name.setText(name);

	            String rating = oldMovie.getRating();
	            if (rating == null) {
	            	rating = "";
	            }
	            holder.rating.setText(rating);
	            
	            Bitmap bitMap = oldMovie.getThumbnailImage();
	            if (bitMap != null) {
	            	holder.coverArt.setImageBitmap(bitMap);
	            } else {
	            	holder.coverArt.setImageResource(R.drawable.movie_cover_art_thumb_default);
						// Queued under the holder id, just as in queueMovieForImageRetrieval.
						_queuedMoviesForRetrieval.put(holder.id, oldMovie);
						MovieHolder movieHolder = new MovieHolder();
						movieHolder.movie = oldMovie;
						movieHolder.holder = holder;
						movieHolder.holderId = holder.id;
						movieHolder.position = holder.position;
						_queuedMovieImageHolders.put(oldMovie.getId(), movieHolder);
						if (_scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							// Skips movies already downloading or already downloaded.
							if (!oldMovie.isDownloadingThumbnailImage() && !oldMovie.hasDownloadedThumbnailImage()) {
								oldMovie.downloadThumbnailImage(false, _imageListener);
							}
						}
	            }
			} else {
	        	holder.name.setText("");
	        	holder.rating.setText("");
			}
		}
	}
	
	/**
	 * A clean source is read at once. A dirty one shows progress, then starts retrieval or joins
	 * the retrieval already running, and leaves progress visible until the listener posts
	 * _notifyDataSetChanged, which calls this method again. The letter table is then built or
	 * reset.
	 */
	public void updateListItems() {
		
		boolean hideProgress = true;
		
		MoviesCollection.OnMoviesCollectionUpdateListener moviesCollectionlistener = null;
		Results<Movie> movies = null; 
		
		if (null == _movieContainer) {
			if (!_videoLibrary.isMoviesDirty()) {
				movies = _videoLibrary.getMovies();
			} else {
				((Activity)_context).runOnUiThread(_showProgress);
				
				if (!_videoLibrary.isRetrievingMovies()) {
					if (!_videoLibrary.retrieveAllMovies(_moviesListener)) {
						Ln.e(TAG,"Unable to retrieve all movies for the video library.");
					}
				} else {
					_videoLibrary.addOnAllMoviesRetrievedListener(_moviesListener);
				}
				
				hideProgress = false;
			}
		} else {
			// A new listener is created on each call. It refreshes the grid and hides progress
			// once the collection arrives.
			moviesCollectionlistener = new MoviesCollection.OnMoviesCollectionUpdateListener() {
				
				public void onCollectionMoviesRetrieved(MoviesCollection collection) {
					((Activity)_context).runOnUiThread(_notifyDataSetChanged);
					((Activity)_context).runOnUiThread(_hideProgress);
				}
			};
			if (!_movieContainer.isMoviesDirty()) {
				movies = _movieContainer.getMovies();
			} else {
				((Activity)_context).runOnUiThread(_showProgress);
				if (!_movieContainer.isGettingMovies()) {
					if (!_movieContainer.retrieveMovies(moviesCollectionlistener)) {
						Ln.e(TAG,"Unable to retrieve movies for container " + _movieContainer);
					}
				} else {
					_movieContainer.addOnMoviesRetrievedListener(moviesCollectionlistener);
				}
								
				hideProgress = false;
			}
		}
		
		LookupMap lookupMap = null;
		if (movies != null) {
			lookupMap = movies.getLookupMap();
		}
		// Letter count example: 26 letters give 26 sections, while 15 letters reset both tables to
		// null.
		if (lookupMap != null && lookupMap.numAlphas() > minAlphasForLookup) {
			// The table is built only while _sections is null, so later calls keep the first table
			// until it is reset.
			if (_sections == null) { 
				_alphaIndexer = new HashMap<String, Integer>();
				_sections = new String[lookupMap.numAlphas()];
				for (int i = 0; i < _sections.length; i++) {
					LookupAlpha alpha = lookupMap.getAlphaAt(i);
					// A null letter entry leaves a null slot in _sections.
					if (alpha != null) {
						_alphaIndexer.put(alpha.getLetter(), alpha.getOffset());
						_sections[i] = alpha.getLetter();
					}
				}
			} 
		} else {
			_alphaIndexer = null;
			_sections = null;
		}
		
		// Progress is hidden here only when no retrieval is still pending.
		if (hideProgress) {
			((Activity)_context).runOnUiThread(_hideProgress);
		}
	}

	/**
	 * Returns an empty array when no table exists, for example with 20 letters or fewer.
	 */
	public String[] getSections() {
		return _sections != null ? _sections : new String[] {};
	}
    
    /**
     * Called when a full library retrieval ends. It refreshes the grid and hides progress, both on
     * the UI thread.
     */
    private final VideoLibrary.OnMoviesUpdateListener _moviesListener = new VideoLibrary.OnMoviesUpdateListener() {
        public void onAllMoviesRetrieved(VideoLibrary videoLibrary) {
        	((Activity)_context).runOnUiThread(_notifyDataSetChanged);
        	((Activity)_context).runOnUiThread(_hideProgress);
        }
    };
	
	
	/**
	 * Loading from the cache and downloading both lead to updateImage. updateImage clears the
	 * movie's holder entry and posts a rebind of every cell, not only the cell that queued the
	 * movie.
	 */
	private final Result.OnImageUpdateListener _imageListener = new Result.OnImageUpdateListener() {
        public void onImageDownloaded(Result result) {
        	updateImage(result);
        }

		@Override
		public void onImageLoaded(Result result) {
			updateImage(result);
		}
		
		public void updateImage(Result result) {
	        Movie movie = (Movie)result;
        	MovieHolder movieHolder = _queuedMovieImageHolders.get(movie.getId());
        	_queuedMovieImageHolders.remove(movie.getId());
        	((Activity)_context)
        	.runOnUiThread(new Runnable() {
        		public void run() {
        			updateConvertViews();
        		}
    		});
		}
    };
	
	/**
	 * A media update for all movies refreshes the grid on the UI thread, the same way as a
	 * retrieval.
	 */
	private final VideoLibrary.OnMovieMediaUpdateListener _mediaUpdateListener = new VideoLibrary.OnMovieMediaUpdateListener() {
        public void onAllMoviesMediaUpdated(VideoLibrary videoLibrary, int numNowPlaying) {
            ((Activity)_context).runOnUiThread(_notifyDataSetChanged);
            ((Activity)_context).runOnUiThread(_hideProgress);
        }
    };
	
	/**
	 * The refresh calls updateListItems after notifyDataSetChanged, which may start another load
	 * if the source became dirty.
	 */
	private final Runnable _notifyDataSetChanged = new Runnable() {
        public void run() {
        	//This method informs the data set change listeners.
            notifyDataSetChanged();
            
            //This does the actual loading of the data.
            updateListItems();
        }
    };
    
    private final Runnable _showProgress = new Runnable() {
        public void run() {
        	showProgress();
        }
    };
    
    private final Runnable _hideProgress = new Runnable() {
        public void run() {
        	hideProgress();
        }
    };
}
