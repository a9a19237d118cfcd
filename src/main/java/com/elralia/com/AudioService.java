/*
 * Keeps the playlist most recently loaded or expanded by PlaylistManager; each call replaces the
 * one before.
 */
package com.elralia.com;

/**
 * Stand-in for the app's playback service, which is not part of this project: it keeps the
 * playlist that the playlist manager hands over as the one to play, and no more.
 */
public class AudioService {
	/**
	 * Volatile so a write from PlaylistManager's worker thread is seen by other threads.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
