/*
 * Reacts to a media update event by clearing the current room's cached media data. didStartTag
 * turns on text capture only for the param names that matter to the current response type.
 * didEndTag stores those values into fields. When the document ends, didEndParsing picks an action
 * from the response type and media type: flush the matching library, delete cached thumbnails, and
 * notify with the media id. Thumbnail deletion maps the media type to a cache subfolder. It then
 * removes one image file or the whole folder. Nothing is flushed when there is no director,
 * project or current room.
 */
package com.galdetix.director.parser;

import com.galdetix.director.Control4;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.broadcast.DirectorBroadcastCollection;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.util.FileServiceImpl;
import com.galdetix.util.XmlParserUtils;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handles media update events by flushing the affected libraries of the current room
 * and removing their cached thumbnail images.
 */
public class MediaUpdateEventParser extends ResponseParser
{
    protected String _currentParamName;
    protected String _currentParamType;
    /**
     * Stays null unless a type param is captured. A null media type makes response types 62 to 65
     * do nothing, but makes type 70 flush everything.
     */
    private String _mediaType = null;
    /**
     * Zero means no device was given, and each device-specific branch below is skipped.
     */
    private int _deviceId = 0;
    /**
     * A negative id makes thumbnail removal delete the whole media-type folder instead of a single
     * image. Unparseable numbers also become -1, the fallback passed to readInteger.
     */
    private int _mediaId = -1;
    private int _songId = 0;
    private int _albumId = 0;
    private int _sequenceId = 0;

    /**
     * The device counts as visible if the room lists it as a music device. It also counts if the
     * room holds the digital audio player and the project knows the id as a DirectorDevice. The
     * instanceof test already excludes null.
     */
    private boolean canSeeMusicDeviceInRoom(Room room, int deviceID)
    {
        if (room.musicDeviceWithID(deviceID) != null)
        {
            return true;
        }
        if (room.musicDeviceWithID(Control4.DigitalAudioPlayer_ID) != null)
        {
            Device d = _director.getProject().deviceWithID(deviceID, true, _director.getProjectDatabase());
            if (d != null && d instanceof DirectorDevice)
            {
                return true;
            }
        }
        return false;
    }

    private static final String MOVIE_REPO_STR = "movie";
    private static final String ALBUM_REPO_STR = "album";
    private static final String BROADCAST_REPO_STR = "broadcast";

    /**
     * @param mediaType media type for which cache should be cleared
     * @param mediaId the media id for which cache should be cleared
     * @return true if it remove the cache successfully, false otherwise
     */
    private boolean removeCachedThumbnailImage(String mediaType, int mediaId)
    {
        // The builder keeps only the full path of one image or one folder, for example with cache
        // path /c, type "album" and id 42 it becomes /c/album/42.jpg, or /c/album when the id is
        // -1.
        if (_director == null)
        {
            return false;
        }

        if (mediaType != null && !mediaType.isEmpty())
        {
            File cachePath = _director.getFileService().getMediaCachePath();
            if (cachePath == null)
            {
                return false;
            }

            StringBuilder cachePathStr = new StringBuilder(cachePath.getAbsolutePath());
            cachePathStr.append(File.separator);

            // Broadcast audio and video share one cache folder. Any other type, such as PLAYLIST
            // or SONG, returns false without touching the disk.
            if (mediaType.equalsIgnoreCase("BROADCAST_AUDIO") ||
                    mediaType.equalsIgnoreCase("BROADCAST_VIDEO"))
            {
                cachePathStr.append(BROADCAST_REPO_STR);
            }
            else if (mediaType.equalsIgnoreCase("MOVIE"))
            {
                cachePathStr.append(MOVIE_REPO_STR);
            }
            else if (mediaType.equalsIgnoreCase("ALBUM"))
            {
                cachePathStr.append(ALBUM_REPO_STR);
            }
            else
            {
                return false;
            }

            if (mediaId >= 0)
            {
                cachePathStr.append(File.separator).append(mediaId).append(".jpg");
                File thumbnail = new File(cachePathStr.toString());
                if (thumbnail.exists())
                {
                    // Returns the delete result. A missing file yields false, not true.
                    return thumbnail.delete();
                }
                return false;
            }
            else
            {
                // recursively delete the whole directory
                File objectRepoPath = new File(cachePathStr.toString());
                return FileServiceImpl.deleteDirectory(objectRepoPath);
            }

        }
        else
        {
            // flush all the cached thumbnail images
            _director.getFileService().clearMediaCache();
        }
        return true;
    }

    @Override
    public void didEndParsing(XmlPullParser e)
    {
        DirectorRoom currentRoom = null;
        if (_director != null)
        {
            Project project = _director.getProject();
            if (project != null)
            {
                // The current room is cast to DirectorRoom. All branches below need its library
                // accessors.
                currentRoom = (DirectorRoom)project.getCurrentRoom();
            }
        }

        if (currentRoom != null)
        {
            switch (_responseType)
            {
                // For response types 62 to 65 the action depends on the media type. Each device
                // check uses the room's own device lookups, so events for devices outside this
                // room are ignored.
                case 62:
                case 63:
                case 64:
                case 65:
                    if (_mediaType == null)
                    {
                        break;
                    }
                    if (_mediaType.equalsIgnoreCase("MOVIE"))
                    {
                        if (_deviceId != 0 &&
                                currentRoom.movieDeviceWithID(_deviceId) != null)
                        {
                            VideoLibrary videoLibrary = currentRoom.getVideoLibrary();
                            if (videoLibrary != null)
                            {
                                // Order within each branch is the same: flush the library, delete
                                // the thumbnail, then notify with the media id.
                                videoLibrary.flush();
                                removeCachedThumbnailImage(_mediaType, _mediaId);
                                videoLibrary.notifyMoviesMediaUpdated(_mediaId);

                            }

                        }
                    }
                    else if (_mediaType.equalsIgnoreCase("ALBUM"))
                    {
                        if (_deviceId != 0 && canSeeMusicDeviceInRoom(currentRoom, _deviceId))
                        {
                            AudioLibrary audioLibrary = currentRoom.getAudioLibrary();
                            if (audioLibrary != null)
                            {
                                // An album change clears albums, artists, genres and songs
                                // together, not just the album list.
                                audioLibrary.flushAlbums();
                                audioLibrary.flushArtists();
                                audioLibrary.flushArtists();
                                audioLibrary.flushGenres();
                                audioLibrary.flushSongs();
                                removeCachedThumbnailImage(_mediaType, _mediaId);
                                audioLibrary.notifyAlbumMediaUpdated(_mediaId);

                            }
                        }
                    }
                    else if (_mediaType.equalsIgnoreCase("PLAYLIST"))
                    {
                        if (_deviceId != 0 && canSeeMusicDeviceInRoom(currentRoom, _deviceId))
                        {
                            AudioLibrary audioLibrary = currentRoom.getAudioLibrary();
                            if (audioLibrary != null)
                            {
                                // Playlists have no thumbnail folder, so only the playlist list is
                                // flushed and the id is passed on.
                                audioLibrary.flushPlaylists();
                                audioLibrary.notifyPlaylistMediaUpdated(_mediaId);
                            }
                        }
                    }
                    else if (_mediaType.equalsIgnoreCase("BROADCAST_VIDEO"))
                    {
                        DirectorBroadcastCollection dbCollect = null;
                        if (_deviceId != 0 && currentRoom.tvDeviceWithID(_deviceId) != null)
                        {
                            dbCollect = (DirectorBroadcastCollection) currentRoom.getTVChannelsLibrary();
                            if (_responseType != 63)
                            {
                                // Called only for its side effect, since the return value is
                                // discarded. It is skipped when the response type is 63.
                                currentRoom.getMediaAvailable();
                            }
                        }

                        if (dbCollect != null)
                        {
                            dbCollect.flush();
                            removeCachedThumbnailImage(_mediaType, _mediaId);
                            dbCollect.notifyBroadcastMediaUpdated(_mediaId);

                        }
                    }
                    else if (_mediaType.equalsIgnoreCase("BROADCAST_AUDIO"))
                    {
                        DirectorBroadcastCollection dbCollect = null;
                        if (_deviceId != 0 && currentRoom.radioDeviceWithID(_deviceId) != null)
                        {
                            dbCollect = (DirectorBroadcastCollection) currentRoom.getRadioStationsLibrary();
                            if (_responseType != 63)
                            {
                                currentRoom.getMediaAvailable();
                            }
                        }

                        if (dbCollect != null)
                        {
                            dbCollect.flush();
                            removeCachedThumbnailImage(_mediaType, _mediaId);
                            dbCollect.notifyBroadcastMediaUpdated(_mediaId);
                        }
                    }
                    else if (_mediaType.equalsIgnoreCase("SONG"))
                    {
                        if (_deviceId != 0 && canSeeMusicDeviceInRoom(currentRoom, _deviceId))
                        {
                            AudioLibrary audioLibrary = currentRoom.getAudioLibrary();
                            if (audioLibrary != null)
                            {
                                // Only songs are flushed. No thumbnail is removed, because SONG
                                // has no cache folder in removeCachedThumbnailImage.
                                audioLibrary.flushSongs();
                                audioLibrary.notifySongMediaUpdated(_mediaId);
                            }
                            RESPONSE_PARSER_LOGGER.debugS("Song Added/Removed from album");
                        }
                    }
                    else if (_mediaType.equalsIgnoreCase("ALL"))
                    {
                        // flush all the cached thumbnail images
                        removeCachedThumbnailImage(null, _mediaId);
                        // Passing null makes removeCachedThumbnailImage clear the whole media
                        // cache before every library in the room is flushed.
                        currentRoom.flushMedia(true);
                    }
                    break;

                // Types 68 and 69 ignore the media type and device, and always flush everything.
                case 68:
                case 69:
                {
                    // flush all the cached thumbnail images
                    removeCachedThumbnailImage(null, _mediaId);
                    currentRoom.flushMedia(true);

                    // re-create the room's listen and watch device lists
                    currentRoom.getListenDevices();
                    currentRoom.getWatchDevices();

                    RESPONSE_PARSER_LOGGER.debugS("Media Device added/removed");
                }
                break;
                // Type 70 mirrors the movie and album handling. The difference is that SONG here
                // also flushes the full album set, while a thumbnail is removed only for ALBUM.
                case 70:
                {
                    if (_mediaType != null && _mediaType.equalsIgnoreCase("MOVIE"))
                    {
                        if (_deviceId != 0 &&
                                currentRoom.movieDeviceWithID(_deviceId) != null)
                        {
                            VideoLibrary videoLibrary = currentRoom.getVideoLibrary();
                            if (videoLibrary != null)
                            {
                                videoLibrary.flush();
                                removeCachedThumbnailImage(_mediaType, _mediaId);
                                videoLibrary.notifyMoviesMediaUpdated(_mediaId);

                            }

                        }
                    }
                    else if (_mediaType != null && (_mediaType.equalsIgnoreCase("ALBUM") ||
                            _mediaType.equalsIgnoreCase("SONG")))
                    {
                        if (_deviceId != 0 && canSeeMusicDeviceInRoom(currentRoom, _deviceId))
                        {
                            AudioLibrary audioLibrary = currentRoom.getAudioLibrary();
                            if (audioLibrary != null)
                            {
                                audioLibrary.flushAlbums();
                                audioLibrary.flushArtists();
                                audioLibrary.flushArtists();
                                audioLibrary.flushGenres();
                                audioLibrary.flushSongs();
                                if (_mediaType.equalsIgnoreCase("ALBUM"))
                                {
                                    removeCachedThumbnailImage(_mediaType, _mediaId);
                                }
                                audioLibrary.notifyAlbumMediaUpdated(_mediaId);

                            }
                        }
                    }
                    else if (_mediaType == null || _mediaType.equalsIgnoreCase("ALL"))
                    {
                        // flush all the cached thumbnail images
                        removeCachedThumbnailImage(null, _mediaId);
                        currentRoom.flushMedia(true);
                    }
                    break;
                }
                case 71:
                case 72:
                {
                    AudioLibrary audioLibrary = currentRoom.getAudioLibrary();
                    // For 71 and 72 the captured album id is used as the playlist id, converted to
                    // a String for the lookup. Playlists are flushed only if the library already
                    // knows that playlist.
                    if (audioLibrary != null && audioLibrary.getPlaylistWithId(String.valueOf(_albumId)) != null)
                    {
                        audioLibrary.flushPlaylists();
                        audioLibrary.notifyPlaylistMediaUpdated(_albumId);
                    }
                    RESPONSE_PARSER_LOGGER.debugS("Song Added/Removed from playlist");
                    break;
                }
            }
        }
        // The base class finishes parsing only after all cache and library work above.
        super.didEndParsing(e);
    }

    @Override
    public void didEndTag(String tag, XmlPullParser e)
    {
        // Param names are matched case-insensitively. The value is taken from the text accumulated
        // since the start tag.
        if (tag.equalsIgnoreCase("param"))
        {
            if (_currentParamName != null)
            {
                if (_currentParamName.equalsIgnoreCase("idmedia"))
                {
                    // For example, idmedia text "42" gives 42, while non-numeric text gives -1 and
                    // later selects whole-folder thumbnail deletion.
                    _mediaId = XmlParserUtils.readInteger(_currentTextBuilder.toString(), -1);
                }
                else if (_currentParamName.equalsIgnoreCase("type"))
                {
                    _mediaType = _currentTextBuilder.toString();
                }
                else if (_currentParamName.equalsIgnoreCase("iddevice"))
                {
                    _deviceId = XmlParserUtils.readInteger(_currentTextBuilder.toString(), -1);
                }
                else if (_currentParamName.equalsIgnoreCase("idalbum"))
                {
                    _albumId = XmlParserUtils.readInteger(_currentTextBuilder.toString(), -1);
                }
                else if (_currentParamName.equalsIgnoreCase("idsong"))
                {
                    _songId = XmlParserUtils.readInteger(_currentTextBuilder.toString(), -1);
                }
                else if (_currentParamName.equalsIgnoreCase("sequence"))
                {
                    _sequenceId = XmlParserUtils.readInteger(_currentTextBuilder.toString(), -1);
                }
            }
        }
        // The text builder is read before the end tag is passed to the base class.
        super.didEndTag(tag, e);
    }

    @Override
    public void didStartTag(String tag, XmlPullParser e)
    {
        super.didStartTag(tag, e);
        if (tag.equalsIgnoreCase("param"))
        {
            // Both attributes are read for every param, whatever the response type.
            _currentParamName = e.getAttributeValue(null, "name");
            _currentParamType = e.getAttributeValue(null, "type");
            // Which params get their text captured depends on the response type. Any response type
            // not listed captures no param text.
            switch (_responseType)
            {
                case 62:
                case 63:
                case 64:
                case 65:
                case 70:
                {
                    if (_currentParamName.equalsIgnoreCase("idmedia") ||
                            _currentParamName.equalsIgnoreCase("type") ||
                            _currentParamName.equalsIgnoreCase("iddevice"))
                    {
                        setParseCurrentTag(true);
                    }
                    break;
                }
                case 71:
                case 72:
                {
                    if (_currentParamName.equalsIgnoreCase("idalbum") ||
                            _currentParamName.equalsIgnoreCase("idsong") ||
                            _currentParamName.equalsIgnoreCase("sequence"))
                    {
                        setParseCurrentTag(true);
                    }
                    break;
                }
            }
        }
    }
}
