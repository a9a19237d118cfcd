/*
 * Drives PlaylistManager as a started service under Robolectric, sending it intents whose actions
 * carry PREFIX and whose extras carry EXTRA, then checking the broadcasts it sends back and its
 * static state. Each test writes playlist JSON into the app's files directory and starts LOAD,
 * EXPAND, SAVE or CANCEL requests. It then waits on the host until an expected broadcast has
 * arrived and reads the heard broadcasts in arrival order. One host listens for the five broadcast
 * actions and is closed after every test.
 */
package com.elralia.com;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager.";
	private static final String EXTRA = "com.elralia.com.PlaylistManager.extra.";

	private final Host host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

	@After
	public void tearDown() {
		// Runs after every test so the host used by one test is released before the next test's
		// instance is built.
		host.close();
	}

	private Intent action(String action) {
		// Actions use PREFIX but extras use the shorter EXTRA prefix, so both must match the names
		// PlaylistManager reads.
		return new Intent(PREFIX + "action." + action, null, host.app, PlaylistManager.class);
	}

	private Intent load(String filename, long maxAgeMillisecs) {
		return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
	}

	private List<Intent> heard(String broadcast) {
		return host.heard(PREFIX + "broadcast." + broadcast);
	}

	/**
	 * Writes a one-track playlist whose id and timestamp vary; the title is always "Morning",
	 * which the reload check relies on.
	 */
	private static void write(File file, String id, long timestamp) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(("{\"id\": \"" + id + "\", \"title\": \"Morning\", \"timestamp\": " + timestamp
					+ ", \"tracks\": [{\"file\": \"a.mp3\", \"title\": \"A\", \"description\": \"\", \"type\": \"audio\"}]}").getBytes(UTF_8));
		}
	}

	@Test
	public void loadTellsFreshFromStaleMissingAndUnnamed() throws Exception {
		host.app.getFilesDir().mkdirs();
		write(host.app.getFileStreamPath("fresh.json"), "fresh", System.currentTimeMillis());
		// Two days old, now minus 172800000 ms, is past the one-day limit of 86400000 ms passed
		// below, so this file is reported STALE.
		write(host.app.getFileStreamPath("old.json"), "old", System.currentTimeMillis() - 2 * 86400000L);
		host.app.startService(PlaylistManager.createLoadIntent(host.app, "fresh.json"));
		host.app.startService(load("old.json", 86400000L));
		// No file is written under this name, so the request ends NOT_FOUND rather than in an
		// error.
		host.app.startService(load("none.json", 0));
		host.app.startService(load("", 0));
		// The test relies on requests finishing in the order they were started, so the empty
		// name's ERROR arriving means the other three broadcasts are already heard.
		host.await(() -> heard("ERROR").size() == 1);

		assertEquals("fresh", heard("PLAYLIST_LOADED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("fresh", loaded.id);
		assertEquals("a.mp3", loaded.tracks.get(0).file);
		// The loaded playlist is handed to AudioService as the same object, not an equal copy.
		assertSame(loaded, AudioService.playlist);
		assertEquals("STALE", heard("PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));
		// Index 1 holds the third request because the stale file's broadcast came first.
		assertEquals("NOT_FOUND", heard("PLAYLIST_NOT_LOADED").get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", heard("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandedPlaylistIsSavedAndLoadsBack() throws Exception {
		host.app.getFilesDir().mkdirs();
		write(host.app.getFileStreamPath("morning.json"), "morning", System.currentTimeMillis());
		host.app.startService(PlaylistManager.createLoadIntent(host.app, "morning.json"));
		host.await(() -> heard("PLAYLIST_LOADED").size() == 1);

		// The checks below expect two tracks afterwards, the second with file track2.mp3.
		host.app.startService(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// Saving follows expansion, so waiting for PLAYLIST_SAVED also covers PLAYLIST_EXPANDED,
		// which keeps the loaded id "morning".
		host.await(() -> heard("PLAYLIST_SAVED").size() == 1);
		assertEquals("morning", heard("PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertEquals(2, expanded.tracks.size());
		assertEquals("track2.mp3", expanded.tracks.get(1).file);
		assertSame(expanded, AudioService.playlist);

		// Loading the saved file back shows the written JSON round-trips the title and every track
		// field.
		host.app.startService(PlaylistManager.createLoadIntent(host.app, "expanded.json"));
		host.await(() -> heard("PLAYLIST_LOADED").size() == 2);
		Playlist reloaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("Morning", reloaded.title);
		assertEquals(2, reloaded.tracks.size());
		for (int i = 0; i < 2; i++) {
			Playlist.Track track = reloaded.tracks.get(i);
			Playlist.Track original = expanded.tracks.get(i);
			assertEquals(original.file + original.title + original.description + original.type,
					track.file + track.title + track.description + track.type);
		}

		// SAVE sent with no extras is expected to fail, and the manager's status keeps reporting
		// ERROR_SAVING afterwards.
		host.app.startService(action("SAVE"));
		host.await(() -> heard("ERROR").size() == 1);
		assertEquals("ERROR_SAVING", heard("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistState.ERROR_SAVING, PlaylistManager.getStatus(host.app));
	}

	@Test
	public void cancelDuringLoadEndsCancelledLoading() throws Exception {
		// A pipe holds the load until the test writes to it.
		final File slow = host.app.getFileStreamPath("slow.json");
		slow.getParentFile().mkdirs();
		// A named pipe's reader blocks until something writes to it, so the load stays in LOADING
		// until the write below; the command must exit with 0.
		assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
		host.app.startService(PlaylistManager.createLoadIntent(host.app, "slow.json"));
		host.await(() -> PlaylistManager.getStatus(host.app) == PlaylistState.LOADING);
		assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
		assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
		assertFalse(PlaylistManager.isExpanding(host.app));

		host.app.startService(action("CANCEL"));
		// Passes through host.await once so the CANCEL request is handled before the write
		// releases the blocked load.
		host.await(() -> true);
		write(slow, "slow", System.currentTimeMillis());
		host.await(() -> heard("ERROR").size() == 1);
		assertEquals("CANCELLED_LOADING", heard("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
		// The data written is a valid playlist, so cancellation is the only reason nothing loads.
		assertEquals(0, heard("PLAYLIST_LOADED").size());
	}
}
