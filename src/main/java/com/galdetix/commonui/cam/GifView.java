/*
 * Shows an animated GIF, decoded with android.graphics.Movie, scaled to fit the view and centered
 * in it. Each load method hands a stream to a background thread, which reads it into memory,
 * decodes it and passes the result to setMovie. setMovie stores the movie, records a start time
 * and asks for a redraw. onDraw then renders the current frame into an offscreen bitmap and copies
 * it onto the view, scheduling more draws while the movie has a positive duration. clear, setMovie
 * and onDraw share one lock, so swapping in a movie cannot interleave with a draw.
 */
package com.galdetix.commonui.cam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.galdetix.util.Ln;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class GifView extends View
{
	private static final String TAG = GifView.class.getSimpleName( );

	/**
	 * onFailure and onException run on the thread that hit the problem, which is the loader thread
	 * or the caller's thread for bad files and URLs. onSuccess is posted to the UI thread.
	 */
	public interface LoadHandler
	{
		void onSuccess( );

		void onFailure( );

		void onException( Exception e );
	}

	private Movie _movie;
	private long _startTime;

	/**
	 * _movieRect is the source area in movie pixels and _viewRect is the letterboxed target in
	 * view pixels; both are rebuilt together with the bitmap.
	 */
	private Rect _movieRect;
	private Rect _viewRect;
	private Canvas _movieCanvas;
	private Bitmap _movieBitmap;

	private LoadHandler _handler;

	public GifView( Context context )
	{
		super( context );
	}

	public GifView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public GifView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	/**
	 * Buffers and closes the whole stream before decoding; setMovie treats a null or zero-sized
	 * result as a failure.
	 */
	public static Movie decodeMovie( InputStream is )
			throws IOException
	{
		byte[] array = readAll( is );
		return Movie.decodeByteArray( array, 0, array.length );
	}

	private static void fixAspectRatio( Rect movieRect, Rect viewRect )
	{
		float movieWidth = movieRect.width( );
		float movieHeight = movieRect.height( );
		float viewWidth = viewRect.width( );
		float viewHeight = viewRect.height( );
		// The smaller ratio makes the movie fit inside the view. For example, a 200x100 movie in a
		// 400x400 view gives ratio 2, so the image is 400x200 and viewRect becomes
		// (0,100)-(400,300).
		float ratio = Math.min( viewWidth / movieWidth, viewHeight / movieHeight );
		float midX = viewWidth * 0.5f;
		float midY = viewHeight * 0.5f;
		float halfWidth = movieWidth * ratio * 0.5f;
		float halfHeight = movieHeight * ratio * 0.5f;
		viewRect.left = (int) ( midX - halfWidth + 0.5f );
		viewRect.top = (int) ( midY - halfHeight + 0.5f );
		viewRect.right = (int) ( midX + halfWidth + 0.5f );
		viewRect.bottom = (int) ( midY + halfHeight + 0.5f );
	}

	/**
	 * A read error goes to onException, and any decode result, including null, goes to setMovie.
	 */
	private void loadStreamNow( InputStream is )
	{
		try
		{
			setMovie( decodeMovie( is ) );
		}
		catch( IOException e )
		{
			Ln.e( TAG, e.toString( ) );

			if( _handler != null )
			{
				_handler.onException( e );
			}
		}
	}

	private static byte[] readAll( InputStream is )
			throws IOException
	{
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream( 0x400 );

			byte[] array = new byte[ 0x1000 ];

			int count;

			while( ( count = is.read( array ) ) >= 0 )
			{
				buf.write( array, 0, count );
			}

			return buf.toByteArray( );
		}
		finally
		{
			// The stream is closed here even when reading fails, so callers never close it
			// themselves.
			is.close( );
		}
	}

	/**
	 * Only drops references without recycling the bitmap, and onDraw draws nothing until a new
	 * movie is set.
	 */
	public synchronized void clear( )
	{
		_movie = null;
		_movieCanvas = null;
		_viewRect = null;
		_movieRect = null;
		_movieBitmap = null;
	}

	protected void finalize( )
			throws Throwable
	{
		clear( );
		super.finalize( );
	}

	public void loadFile( File file )
	{
		Ln.v( TAG, "Loading GIF file " + file );

		try
		{
			loadStream( new FileInputStream( file ) );
		}
		catch( IOException e )
		{
			Ln.e( TAG, e.toString( ) );

			if( _handler != null )
			{
				_handler.onException( e );
			}
		}
	}

	public void loadResource( int resId )
	{
		Ln.v( TAG, "Loading GIF resource " + resId );
		loadStream( this.getContext( ).getResources( ).openRawResource( resId ) );
	}

	/**
	 * Returns at once; the stream is read, decoded and closed on a thread named GIF Loader.
	 */
	public void loadStream( final InputStream is )
	{
		Ln.v( TAG, "Loading GIF stream" );

		new Thread( "GIF Loader" )
		{
			public void run( )
			{
				loadStreamNow( is );
			}
		}.start( );
	}

	public void loadURL( String url )
	{
		Ln.v( TAG, "Loading GIF URL string " + url );

		try
		{
			loadURL( new URL( url ) );
		}
		catch( MalformedURLException e )
		{
			Ln.e( TAG, e.toString( ) );

			if( _handler != null )
			{
				_handler.onException( e );
			}
		}
	}

	protected synchronized void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );

		if( _movie == null )
		{
			super.onDraw( canvas );
		}
		else
		{
			// setMovie recycles the old bitmap, so a new movie always gets a bitmap and rectangles
			// sized for it and for the current view.
			if( _movieBitmap == null || _movieBitmap.isRecycled( ) )
			{
				_movieRect = new Rect( 0, 0, _movie.width( ), _movie.height( ) );
				_viewRect = new Rect( 0, 0, this.getWidth( ), this.getHeight( ) );
				fixAspectRatio( _movieRect, _viewRect );
				_movieBitmap = Bitmap.createBitmap( _movieRect.right, _movieRect.bottom, Bitmap.Config.ARGB_8888 );
				_movieCanvas = new Canvas( _movieBitmap );
			}

			if( _movie.duration( ) > 0 )
			{
				// Elapsed time wraps around the duration so the animation loops: with a 1000 ms
				// duration and 2350 ms elapsed, the frame at 350 ms is shown.
				int position = (int) ( ( SystemClock.uptimeMillis( ) - _startTime ) % _movie.duration( ) );
				_movie.setTime( position );
			}

			// Opaque black clears the previous frame, so transparent GIF areas show as black.
			_movieCanvas.drawARGB( 255, 0, 0, 0 );
			_movie.draw( _movieCanvas, 0.0f, 0.0f );
			canvas.drawBitmap( _movieBitmap, _movieRect, _viewRect, null );

			// Only an animated movie schedules another draw; a zero duration leaves one static
			// frame.
			if( _movie.duration( ) > 0 )
			{
				invalidate( );
			}
		}
	}

	public void setLoadHandler( LoadHandler handler )
	{
		_handler = handler;
	}

	public synchronized void setMovie( final Movie movie )
	{
		Ln.v( TAG,  "GIF Loaded" );

		if( movie == null || movie.width( ) <= 0 || movie.height( ) <= 0 )
		{
			clear( );

			if( _handler != null )
			{
				_handler.onFailure( );
			}
		}
		else
		{
			if( _movieBitmap != null )
			{
				_movieBitmap.recycle( );
			}

			_movie = movie;
			_startTime = SystemClock.uptimeMillis( );

			// runOnUiThread needs the view's context to be an Activity whenever a handler is set.
			if( _handler != null )
			{
				( (Activity) this.getContext( ) ).runOnUiThread( new Runnable( )
				{
					@Override
					public void run( )
					{
						_handler.onSuccess( );
						GifView.this.invalidate( );
					}
				} );
			}
			else
			{
				// postInvalidate is used because this usually runs on the loader thread.
				postInvalidate( );
			}
		}
	}

	public void loadURL( final URL url )
	{
		Ln.v( TAG, "Loading GIF URL " + url );

		new Thread( "GIF Loader" )
		{
			@Override
			public void run( )
			{
				try
				{
					InputStream is = url.openStream( );
					loadStreamNow( is );
				}
				catch( IOException e )
				{
					Ln.e( TAG, e.toString( ) );

					if( _handler != null )
					{
						_handler.onException( e );
					}
				}
			}
		}.start( );
	}

	public void loadFile( String path )
	{
		Ln.v( TAG, "Loading GIF path " + path );

		try
		{
			loadStream( new FileInputStream( path ) );
		}
		catch( IOException e )
		{
			Ln.e( TAG, e.toString( ) );

			if( _handler != null )
			{
				_handler.onException( e );
			}
		}
	}
}
