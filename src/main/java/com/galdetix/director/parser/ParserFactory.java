/*
 * Maps a numeric response type to a parser, and offers one static provider class per parser for
 * callers that already know which parser they need. Every path goes through make(), which asks the
 * statically injected Guice injector for the class. That way the parsers' @Inject fields, such as
 * the director in ResponseParser, are set. The numbers come from
 * ResponseParser.responseTypeFromName.
 */
package com.galdetix.director.parser;

import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 * Creates reply and event parsers through the injector, so their injected fields (the director
 * among them) are filled. The injector is set by the static injection that HomeControlModule
 * requests.
 */
public class ParserFactory
{
    /**
     * Static and null until the static injection runs; a call to make() before that throws
     * NullPointerException.
     */
    @Inject private static Injector _injector;

    private static <T extends ResponseParser> T make(Class<T> type)
    {
        // Guice builds the type with its injected members filled, so the director is in place
        // before parse() runs.
        return _injector.getInstance(type);
    }

    /**
     * The parser for a reply or event of the given type (see Control4), or null when no parser
     * handles that type; the reader then skips the element.
     */
    public static ResponseParser createParserForResponse(int responseType)
    {
        // The numbers match ResponseParser's name table: for example "GetVersionInfo" gives 1 and
        // a version parser, while "GetBindingsByDevice" gives 9, which has no case here and so
        // returns null.
        switch (responseType) {
            case 1: return make(GetVersionInfoParser.class);
            case 2: return make(GetItemsParser.class);
            // GetVariable (4) and OnVariableChanged (5) share one parser, which tells a reply from
            // an event by whether a request command was set on it.
            case 4:
            case 5: return make(OnVariableChangedParser.class);
            case 6: return make(OnDataToUIParser.class);
            case 11: return make(GetNetworkBindingsParser.class);
            case 0x11: return make(GetTracksParser.class);
            case 0x14: return make(GetArtistAlbumsParser.class);
            case 0x15: return make(GetAlbumLookupParser.class);
            case 0x17: return make(GetAlbumsParser.class);
            case 0x1D: return make(GetQueueInfoParser.class);
            case 0x1E: return make(GetMoviesParser.class);
            case 0x1F: return make(GetMovieInfoParser.class);
            case 0x20: return make(GetMovieRatingsParser.class);
            case 0x21: return make(GetMovieGenresParser.class);
            case 0x22: return make(GetMovieActorsParser.class);
            case 0x23: return make(GetMovieDirectorsParser.class);
            case 0x24: return make(GetMediaAvailableParser.class);
            case 0x27: return make(GetWakeupScenesParser.class);
            case 0x28: return make(GetWakeupSettingsParser.class);
            case 0x29: return make(GetZonesParser.class);
            // OnZoneAdded, OnZoneChanged and OnZoneRemoved map to 42, 43 and 44, written here as
            // 0x2A to 0x2C. The event parser chooses between add and remove from its own response
            // type.
            case 0x2A:
            case 0x2B:
            case 0x2C: return make(ZoneUpdateEventParser.class);
            case 0x2E: return make(IdentifyDeviceParser.class);
            case 47: return make(GetCommonNameParser.class);
            // Built through the no-argument constructor, so this parser loads version 1 scenes;
            // advanced scenes come from AdvancedLightingScenesProvider.
            case 57: return make(LightingScenesParser.class);
            case 60: return make(GetLocalAddressParser.class);
            case 61: return make(GetBoundProtocolDeviceIdParser.class);
            case 76: return make(GetDeviceIdParser.class);
            case 77: return make(OnSystemUpdateParser.class);
            default:
                // The media event names, OnMediaInfoAdded through OnSongRemovedFromPlaylist, map
                // to 62 to 72 and all share one parser. Any other unmatched type gives null, such
                // as 12 for SendToDevice or 74 for OnPIP.
                return responseType >= 62 && responseType <= 72 ? make(MediaUpdateEventParser.class) : null;
        }
    }

    /**
     * Each provider's static get() is a typed shortcut for make() on one parser class, for
     * requests that choose their parser directly rather than by response type.
     */
    public static class AdvancedLightingScenesProvider { public static AdvancedLightingScenesParser get() { return make(AdvancedLightingScenesParser.class); } }
    public static class AuthenticatePasswordProvider { public static AuthenticatePasswordParser get() { return make(AuthenticatePasswordParser.class); } }
    public static class CamerasProvider { public static CamerasParser get() { return make(CamerasParser.class); } }
    public static class CustomButtonsParserProvider { public static CustomButtonsParser get() { return make(CustomButtonsParser.class); } }
    public static class GetAccessInfoProvider { public static AccessAgentParser get() { return make(AccessAgentParser.class); } }
    public static class GetAlbumIdsProvider { public static GetAlbumIdsParser get() { return make(GetAlbumIdsParser.class); } }
    public static class GetArtistsProvider { public static GetArtistsParser get() { return make(GetArtistsParser.class); } }
    public static class GetBroadcastsProvider { public static GetBroadcastsParser get() { return make(GetBroadcastsParser.class); } }
    public static class GetBeginHistoryProvider { public static BeginHistoryQueryParser get() { return make(BeginHistoryQueryParser.class); } }
    public static class GetBoundProtocolDeviceIdProvider { public static GetBoundProtocolDeviceIdParser get() { return make(GetBoundProtocolDeviceIdParser.class); } }
    public static class GetCommonNameProvider { public static GetCommonNameParser get() { return make(GetCommonNameParser.class); } }
    public static class GetDevicesProvider { public static GetDevicesParser get() { return make(GetDevicesParser.class); } }
    public static class GetDeviceIdProvider { public static GetDeviceIdParser get() { return make(GetDeviceIdParser.class); } }
    public static class GetGenresProvider { public static GetGenresParser get() { return make(GetGenresParser.class); } }
    public static class GetGenreArtistsProvider { public static GetGenreArtistsParser get() { return make(GetGenreArtistsParser.class); } }
    public static class GetIntercomProvider { public static IntercomParser get() { return make(IntercomParser.class); } }
    public static class GetLocalAddressProvider { public static GetLocalAddressParser get() { return make(GetLocalAddressParser.class); } }
    public static class GetMediaServiceDeviceProvider { public static MediaServiceCapabilitiesParser get() { return make(MediaServiceCapabilitiesParser.class); } }
    public static class GetNetworkBindingsProvider { public static GetNetworkBindingsParser get() { return make(GetNetworkBindingsParser.class); } }
    public static class GetNextHistoryProvider { public static GetNextHistoryQueryParser get() { return make(GetNextHistoryQueryParser.class); } }
    public static class GetPlaylistsProvider { public static GetPlaylistsParser get() { return make(GetPlaylistsParser.class); } }
    public static class GetProjectVersionProvider { public static ProjectVersionParser get() { return make(ProjectVersionParser.class); } }
    public static class GetProxyIdsProvider { public static GetProxyIdsParser get() { return make(GetProxyIdsParser.class); } }
    public static class GetVersionInfoProvider { public static GetVersionInfoParser get() { return make(GetVersionInfoParser.class); } }
    public static class HashProvider { public static HashParser get() { return make(HashParser.class); } }
    public static class LightingScenesParserProvider { public static LightingScenesParser get() { return make(LightingScenesParser.class); } }
    public static class ThermostatProvider { public static ThermostatParser get() { return make(ThermostatParser.class); } }
}
