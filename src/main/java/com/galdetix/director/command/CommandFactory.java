/*
 * Hands out command objects by delegating to a statically injected Guice Injector, so callers
 * never construct commands directly. Every nested provider's get() goes through the private make,
 * which asks the injector for an instance of the requested class. Callers then configure the
 * returned object with setters and pass it to the director's sendCommand, so each call site
 * expects an object it can change freely. The static injector must be set before the first get()
 * is called.
 */
package com.galdetix.director.command;

import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 * Creates request commands through the injector (set by the static injection that
 * HomeControlModule requests): one nested provider per command, used as XxxProvider.get().
 */
public class CommandFactory {
	/**
	 * Stays null until Guice performs static injection for this class; any get() before that
	 * throws a NullPointerException inside make.
	 */
	@Inject private static Injector _injector;

	/**
	 * The bound T ties the returned type to the class passed in, so every provider returns its
	 * concrete command type without a cast. With unscoped Guice bindings, each call yields a new
	 * instance, which callers rely on when they set per-request fields.
	 */
	private static <T extends Command> T make(Class<T> type) {
		return _injector.getInstance(type);
	}

	/**
	 * Each provider is a static holder with a single static get(), so call sites read as
	 * CommandFactory.XxxProvider.get(); adding a command means adding one such line that names the
	 * concrete class.
	 */
	public static class AllZonesOffProvider { public static AllZonesOffCommand get() { return make(AllZonesOffCommand.class); } }
	public static class AuthenticatedPasswordProvider { public static AuthenticatedPasswordCommand get() { return make(AuthenticatedPasswordCommand.class); } }
	public static class EnableEventsProvider { public static EnableEventsCommand get() { return make(EnableEventsCommand.class); } }
	public static class EndHistoryQueryProvider { public static EndHistoryQueryCommand get() { return make(EndHistoryQueryCommand.class); } }
	public static class GetAccessInfoProvider { public static GetAccessInfoCommand get() { return make(GetAccessInfoCommand.class); } }
	public static class GetActorMoviesProvider { public static GetActorMoviesCommand get() { return make(GetActorMoviesCommand.class); } }
	public static class GetAdvancedLightingSceneProvider { public static GetAdvancedLightingSceneCommand get() { return make(GetAdvancedLightingSceneCommand.class); } }
	public static class GetAlbumIdsProvider { public static GetAlbumIdsCommand get() { return make(GetAlbumIdsCommand.class); } }
	public static class GetAlbumLookupProvider { public static GetAlbumLookupCommand get() { return make(GetAlbumLookupCommand.class); } }
	public static class GetArtistsProvider { public static GetArtistsCommand get() { return make(GetArtistsCommand.class); } }
	public static class GetBindingsByDeviceProvider { public static GetBindingsByDeviceCommand get() { return make(GetBindingsByDeviceCommand.class); } }
	public static class GetBoundProtocolDeviceIdProvider { public static GetBoundProtocolDeviceIdCommand get() { return make(GetBoundProtocolDeviceIdCommand.class); } }
	/**
	 * Used by both broadcast collections, which call setAudioOnly on the result to choose between
	 * radio stations and TV channels.
	 */
	public static class GetBroadcastsProvider { public static GetBroadcastsCommand get() { return make(GetBroadcastsCommand.class); } }
	public static class GetCommonNameProvider { public static GetCommonNameCommand get() { return make(GetCommonNameCommand.class); } }
	public static class GetCustomButtonsProvider { public static GetCustomButtonsCommand get() { return make(GetCustomButtonsCommand.class); } }
	public static class GetDetailedAlbumsProvider { public static GetDetailedAlbumsCommand get() { return make(GetDetailedAlbumsCommand.class); } }
	public static class GetDeviceIdProvider { public static GetDeviceIdCommand get() { return make(GetDeviceIdCommand.class); } }
	public static class GetDevicesForRoomProvider { public static GetDevicesForRoomCommand get() { return make(GetDevicesForRoomCommand.class); } }
	public static class GetDirectorMoviesProvider { public static GetDirectorMoviesCommand get() { return make(GetDirectorMoviesCommand.class); } }
	public static class GetGenreArtistsProvider { public static GetGenreArtistsCommand get() { return make(GetGenreArtistsCommand.class); } }
	public static class GetGenreMoviesProvider { public static GetGenreMoviesCommand get() { return make(GetGenreMoviesCommand.class); } }
	public static class GetGenresProvider { public static GetGenresCommand get() { return make(GetGenresCommand.class); } }
	public static class GetHistoryProvider { public static GetHistoryCommand get() { return make(GetHistoryCommand.class); } }
	/**
	 * The provider name and the class differ here: GetIntercomDeviceListProvider yields
	 * IntercomDeviceListCommand.
	 */
	public static class GetIntercomDeviceListProvider { public static IntercomDeviceListCommand get() { return make(IntercomDeviceListCommand.class); } }
	/**
	 * GetItemsCommand defaults to filter 15 and marks itself as the last GetItems of an update;
	 * when several are sent, all but the final one need setIsLastGetItemsCommand(false).
	 */
	public static class GetItemsProvider { public static GetItemsCommand get() { return make(GetItemsCommand.class); } }
	public static class GetLightingSceneProvider { public static GetLightingSceneCommand get() { return make(GetLightingSceneCommand.class); } }
	public static class GetLocalAddressProvider { public static GetLocalAddressCommand get() { return make(GetLocalAddressCommand.class); } }
	public static class GetMediaAvailableProvider { public static GetMediaAvailableCommand get() { return make(GetMediaAvailableCommand.class); } }
	public static class GetMovieActorsProvider { public static GetMovieActorsCommand get() { return make(GetMovieActorsCommand.class); } }
	public static class GetMovieDirectorsProvider { public static GetMovieDirectorsCommand get() { return make(GetMovieDirectorsCommand.class); } }
	public static class GetMovieGenresProvider { public static GetMovieGenresCommand get() { return make(GetMovieGenresCommand.class); } }
	public static class GetMovieInfoProvider { public static GetMovieInfoCommand get() { return make(GetMovieInfoCommand.class); } }
	public static class GetMovieRatingsProvider { public static GetMovieRatingsCommand get() { return make(GetMovieRatingsCommand.class); } }
	public static class GetMoviesProvider { public static GetMoviesCommand get() { return make(GetMoviesCommand.class); } }
	public static class GetNetworkBindingsProvider { public static GetNetworkBindingsCommand get() { return make(GetNetworkBindingsCommand.class); } }
	/**
	 * The provider name and the class differ here too: GetNextHistoryProvider yields
	 * GetNextHistoryRecordsCommand.
	 */
	public static class GetNextHistoryProvider { public static GetNextHistoryRecordsCommand get() { return make(GetNextHistoryRecordsCommand.class); } }
	public static class GetPlaylistsProvider { public static GetPlaylistsCommand get() { return make(GetPlaylistsCommand.class); } }
	public static class GetProjectVersionProvider { public static GetProjectVersionCommand get() { return make(GetProjectVersionCommand.class); } }
	public static class GetProxyIdsProvider { public static GetProxyIdsCommand get() { return make(GetProxyIdsCommand.class); } }
	public static class GetRatingMoviesProvider { public static GetRatingMoviesCommand get() { return make(GetRatingMoviesCommand.class); } }
	public static class GetThermostatInfoProvider { public static GetThermostatInfoCommand get() { return make(GetThermostatInfoCommand.class); } }
	/**
	 * The result sends device id and variable id 0 unless setDeviceID and setVariableID are called
	 * before sending.
	 */
	public static class GetVariableProvider { public static GetVariableCommand get() { return make(GetVariableCommand.class); } }
	public static class GetVersionInfoProvider { public static GetVersionInfoCommand get() { return make(GetVersionInfoCommand.class); } }
	public static class GetZonesProvider { public static GetZonesCommand get() { return make(GetZonesCommand.class); } }
	public static class IdentifyDeviceProvider { public static IdentifyDeviceCommand get() { return make(IdentifyDeviceCommand.class); } }
	public static class JoinRoomsToZoneProvider { public static JoinRoomsToZoneCommand get() { return make(JoinRoomsToZoneCommand.class); } }
	public static class PulseVolumeProvider { public static PulseVolumeCommand get() { return make(PulseVolumeCommand.class); } }
	public static class RegisterEventListenerProvider { public static RegisterEventListenerCommand get() { return make(RegisterEventListenerCommand.class); } }
	/**
	 * Yields JoinRoomsToZoneCommand's subclass, which rewrites the ADD_ROOMS command element to
	 * REMOVE_ROOMS.
	 */
	public static class RemoveRoomsFromZoneProvider { public static RemoveRoomsFromZoneCommand get() { return make(RemoveRoomsFromZoneCommand.class); } }
	/**
	 * Callers set the target, inner command and params before sending; left unset, the command
	 * targets id 0, is synchronous and sends no ROOM_ID param.
	 */
	public static class SendToDeviceProvider { public static SendToDeviceCommand get() { return make(SendToDeviceCommand.class); } }
	public static class SetSceneOrderProvider { public static SetSceneOrderCommand get() { return make(SetSceneOrderCommand.class); } }
	public static class SetVolumeProvider { public static SetVolumeCommand get() { return make(SetVolumeCommand.class); } }
	public static class StartChangingVolumeProvider { public static StartChangingVolumeCommand get() { return make(StartChangingVolumeCommand.class); } }
	public static class StopChangingVolumeProvider { public static StopChangingVolumeCommand get() { return make(StopChangingVolumeCommand.class); } }
	public static class UnregisterEventListenerProvider { public static UnregisterEventListenerCommand get() { return make(UnregisterEventListenerCommand.class); } }
}
