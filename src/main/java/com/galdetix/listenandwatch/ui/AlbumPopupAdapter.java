/*
 * Lists an album's songs in a popup, with a leading "all songs" row when there is more than one
 * song. Every binding attaches new click listeners that capture the row's song. When the audio
 * library's current media type is "ALBUM_CD", a tap plays from the CD directly. Otherwise a tap
 * opens a dialog whose play button calls play(true) and whose add button calls play(false). An
 * optional add icon adds the song, or the whole album, to the member library and shows the result
 * in a toast.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.Song;
import com.galdetix.listenandwatch.R;

public class AlbumPopupAdapter extends BaseAdapter {
	final private Context _context;
	final private Album _album;
	final private LayoutInflater _layoutInflater;

	private static class Holder {
		TextView songNumber;
		TextView songName;
		ImageView play;
		ImageView add;
	}

	/**
	 * Row backgrounds alternate between these two colors, chosen by position modulo 2.
	 */
	final private int _colors[] = new int[] { Color.DKGRAY, 0xFF404040 };

	private boolean _showAddOptions = false;

	public AlbumPopupAdapter(Context context, Album album) {
		super();
		_context = context;
		_album = album;
		_layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Example: 4 songs give 5 rows; 1 song gives 1 row.
		return (_album.numSongs() > 1 ? _album.numSongs() + 1 : _album.numSongs());
	}

	@Override
	public Object getItem(int position) {
		return (_album.numSongs() > 1 ? _album.getSongAt(position - 1) : _album.getSongAt(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private View.OnClickListener cdOnClickListener(final Song song) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Compares by reference with the album's placeholder, so the "all" row plays the
				// whole CD.
				if (song == _album.allSongsSong())
					_album.playCD();
				else
					song.playFromCD();
			}
		};
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		if (view == null) {
			view = _layoutInflater.inflate(R.layout.album_popup_song_list_item, null);
			holder = new AlbumPopupAdapter.Holder();
			holder.songNumber = (TextView) view.findViewById(R.id.song_number);
			holder.songName = (TextView) view.findViewById(R.id.song_name);
			holder.play = (ImageView) view.findViewById(R.id.play);
			holder.add = (ImageView) view.findViewById(R.id.add);
			view.setTag(holder);
		} else {
			holder = (AlbumPopupAdapter.Holder) view.getTag();
		}

		Song song = null;
		// Row 0 is the "all" row only when there are at least two songs, and it shows no number.
		if (_album.numSongs() > 1 && position == 0) {
			song = _album.allSongsSong();
			holder.songNumber.setText("");
		} else {
			int index = (_album.numSongs() == 1) ? position : position - 1;
			song = _album.getSongAt(index);
			// Uses the song's track index, falling back to the 1-based list index when it is 0 or
			// the song is null. Example: row 3 of a 5-song album is index 2, and a track index of
			// 0 shows "3.".
			int trackNum = (song != null ? song.getTrackIndex() : 0);
			if (trackNum == 0)
				trackNum = index + 1;
			holder.songNumber.setText(trackNum + ".");
		}

		String name = (song != null ? song.getName() : "");
		holder.songName.setText(name);

		// Listeners are replaced on every binding because each one captures this row's song; a
		// recycled view would otherwise act on its previous song.
		if ("ALBUM_CD".equals(_album.getAudioLibrary().getCurrentMediaType())) {
			View.OnClickListener clickListener = cdOnClickListener(song);
			holder.songName.setOnClickListener(clickListener);
			holder.play.setOnClickListener(clickListener);
		} else {
			View.OnClickListener onClickListener = showPlayOrQueueDialogOnClickListener(song);
			holder.songName.setOnClickListener(onClickListener);
			holder.play.setOnClickListener(onClickListener);
		}

		if (_showAddOptions && holder.add != null) {
			holder.add.setVisibility(View.VISIBLE);

			// A final copy lets the anonymous listener capture the song.
			final Song song2 = song;
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (song2 == _album.allSongsSong()) {
						boolean isSuccess = _album.addToMemberLibrary();
						if (isSuccess) {
							String message = _album.getName() + " " + _context.getString(R.string.law_album_added_to_library);
							Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
						} else {
							String message = _context.getString(R.string.law_album_unable_to_add) + " " + _album.getName() + " " + _context.getString(R.string.law_album_to_library);
							Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();							
						}
					} else {
						boolean isSuccess = song2.addToMemberLibrary();
						if (isSuccess) {
							String message = song2.getName() + " " + _context.getString(R.string.law_album_added_to_library);
							Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
						} else {
							String message = _context.getString(R.string.law_album_unable_to_add) + " " + song2.getName() + " " + _context.getString(R.string.law_album_to_library);
							Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();							
						}
					}
				}
			});
		} else {
			if (holder.add != null) {
				holder.add.setVisibility(View.GONE);
			}
		}

		// alternate the row colors so the songs are easier to read
		view.setBackgroundColor(_colors[position % _colors.length]);

		return view;
	}

	private View.OnClickListener showPlayOrQueueDialogOnClickListener(final Song song) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
        _album.getAudioLibrary().getCurrentMediaType();
  			// A new dialog is inflated from play_options_dialog on each tap. Both of its buttons
  			// dismiss it before acting.
  			View layout = _layoutInflater.inflate(R.layout.play_options_dialog, null);
        C4Dialog.C4DialogBuilder builder = new C4Dialog.C4DialogBuilder(_context, layout);

        Button playButton = (Button) layout.findViewById(R.id.play);
        Button addButton = (Button) layout.findViewById(R.id.add);

        builder.setTitle(song.getName());
				final Dialog dialog = builder.create();

				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The "all" row is recognised by reference and plays the whole album; any
						// other row plays its own song.
						if (song == _album.allSongsSong())
              _album.play(true);
            else
              song.play(true);
					}
				});

				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (song == _album.allSongsSong())
							_album.play(false);
						else
							song.play(false);
					}
				});

				dialog.show();
			}
		};
	}

	public void setShowAddOptions(boolean showAddOptions) {
		_showAddOptions = showAddOptions;
	}
}
