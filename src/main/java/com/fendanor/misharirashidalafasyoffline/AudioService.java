package com.fendanor.misharirashidalafasyoffline;

/**
 * Holds the playlist to play, as the playlist manager hands it over.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist p) {
		playlist = p;
	}

	static void onPlaylistExpanded(Playlist p) {
		playlist = p;
	}
}
