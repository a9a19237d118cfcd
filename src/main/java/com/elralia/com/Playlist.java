/*
 * Holds playlist metadata and an ordered track list, with two helpers that produce it.
 * PlaylistFile turns a JSON file into a Playlist and back; PlaylistExpander appends tracks from
 * parallel string arrays. Both helpers have a volatile state that another thread may set to
 * CANCELLED. Their private setState never overwrites that value, so a cancel is still visible to
 * the caller after the work returns. PlaylistManager drives both helpers and uses their state to
 * decide whether to keep the result.
 */
package com.elralia.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A playlist and its tracks. PlaylistFile reads and writes one as JSON in the app's private files
 * directory; PlaylistExpander builds one from arrays of track data.
 */
public class Playlist {
	/**
	 * Fields start empty rather than null, though PlaylistExpander.build can store null in the
	 * header fields.
	 */
	String id = "";
	String title = "";
	String description = "";
	String author = "";
	String artwork = "";
	String category = "";
	/**
	 * The list itself is final but its contents change; Track objects cannot change, so lists may
	 * share them.
	 */
	final ArrayList<Track> tracks = new ArrayList<>();

	static class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	private Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Makes a playlist from a loaded file.
	 */
	Playlist(PlaylistFile file, Context context) {
		this(file.playlist.id, file.playlist.title);
		description = file.playlist.description;
		author = file.playlist.author;
		artwork = file.playlist.artwork;
		category = file.playlist.category;
		tracks.addAll(file.playlist.tracks);
	}

	/**
	 * Reads and writes a playlist file, as JSON:
	 * {"id", "title", "description", "author", "artwork", "category", "timestamp",
	 * "tracks": [{"file", "title", "description", "type"}]}. Missing fields read as empty, a
	 * missing timestamp as 0.
	 */
	static class PlaylistFile {
		enum FileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

		/**
		 * Set to CANCELLED from another thread; a load that sees it stops.
		 */
		volatile FileState state = FileState.PENDING;
		/**
		 * The time the file was saved, in milliseconds.
		 */
		long timestamp;
		/**
		 * Null until a load succeeds or the second constructor supplies one.
		 */
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException for a missing file. Content that cannot be read leaves the
		 * state FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			// A load on an already cancelled instance stays CANCELLED and stops after its first
			// read.
			setState(FileState.RUNNING);
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			// openFileInput throws FileNotFoundException for a missing file, leaving the state
			// RUNNING.
			try (InputStream in = context.openFileInput(filename)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					// Returning here leaves playlist and timestamp as they were.
					if (isCancelled()) {
						return;
					}
					text.write(buffer, 0, count);
				}
			}
			try {
				// The whole file is decoded as UTF-8 only after it has been read.
				final JSONObject json = new JSONObject(text.toString("UTF-8"));
				final Playlist read = new Playlist(json.optString("id"), json.optString("title"));
				read.description = json.optString("description");
				read.author = json.optString("author");
				read.artwork = json.optString("artwork");
				read.category = json.optString("category");
				final JSONArray tracks = json.optJSONArray("tracks");
				// A missing "tracks" array gives no tracks. An element that is not an object
				// throws JSONException, and the load ends FAILED with nothing kept.
				for (int i = 0; tracks != null && i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
				}
				timestamp = json.optLong("timestamp");
				playlist = read;
				// After a late cancel the state stays CANCELLED even though the playlist was
				// stored, so callers check isCancelled first.
				setState(FileState.DONE);
			} catch (JSONException e) {
				setState(FileState.FAILED);
			}
		}

		/**
		 * Writes the playlist with the current time as its timestamp.
		 */
		void save(Context context, String filename) throws IOException {
			setState(FileState.RUNNING);
			try {
				final JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("category", playlist.category);
				// Also stored in the field, so the caller can read the saved time.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				final JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any file of that name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					// toString(2) indents nested values by two spaces.
					out.write(json.toString(2).getBytes("UTF-8"));
				}
				setState(FileState.DONE);
			} catch (JSONException e) {
				// JSONException is wrapped so callers handle a single exception type; an
				// IOException from writing passes straight out and leaves the state RUNNING.
				setState(FileState.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * A cancel set from another thread is kept.
		 */
		private void setState(FileState next) {
			// Example: a cancel arrives during load; the later setState(DONE) does nothing, and
			// the state stays CANCELLED.
			if (state != FileState.CANCELLED) {
				state = next;
			}
		}
	}

	/**
	 * Builds a playlist from arrays of track data, one track a file; a cancel stops it between
	 * tracks.
	 */
	static class PlaylistExpander {
		enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

		volatile ExpanderState state = ExpanderState.PENDING;
		/**
		 * These start null and build copies them unchanged, so they are set before build to avoid
		 * null header fields.
		 */
		String description;
		String author;
		String artwork;
		String category;
		private final Playlist playlist;

		PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * The files array sets the track count; the other arrays go through item. A cancel between
		 * tracks keeps the tracks added so far. Returns this so build can be chained.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			setState(ExpanderState.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// Example: 3 files and 2 titles give the third track the title "".
				playlist.tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
			}
			// Has no effect once cancelled.
			setState(ExpanderState.DONE);
			return this;
		}

		/**
		 * Returns the same Playlist object on every call, with whatever tracks expand added.
		 */
		Playlist build() {
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			return playlist;
		}

		/**
		 * A shorter array leaves the rest of its tracks' values empty.
		 */
		private static String item(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		private void setState(ExpanderState next) {
			if (state != ExpanderState.CANCELLED) {
				state = next;
			}
		}
	}
}
