/*
 * Handles playlist jobs sent as intents. onStartCommand on the main thread only intercepts CANCEL;
 * onHandleIntent on the worker thread runs LOAD, EXPAND or SAVE one at a time. LOAD reads a JSON
 * file through Playlist.PlaylistFile, checks its age and makes the result current. EXPAND builds
 * tracks for the current playlist from string-array resources and may save it, and SAVE writes the
 * current playlist. Every step goes through setStatus, and each job ends in a local broadcast
 * whose action begins with getActionPrefix(). EXPAND and SAVE need a current playlist, from an
 * earlier LOAD or from setCurrentPlaylist.
 */
package com.elralia.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. It reports
 * results as local broadcasts and mirrors its state into SharedPreferences so other components can
 * read it through the static helpers below.
 */
public class PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * ends cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent PlaylistFile, made for either a load or a save; it stays here after the job
	 * ends.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	/**
	 * The expander from the most recent EXPAND; it stays here after the job ends.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared across the app; broadcastResult replaces it with each loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is cancelled, unless a save is in progress, so
		// the save can run to completion.
		if (status != PlaylistState.SAVING && fileLoader != null && (fileLoader.state == Playlist.PlaylistFile.FileState.PENDING || fileLoader.state == Playlist.PlaylistFile.FileState.RUNNING)) {
			// Writes the state field directly; load checks it after each read, and load's own
			// setState calls keep it.
			fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			// expand then stops before its next track.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL is intercepted here because queued intents only reach onHandleIntent after
			// the current job finishes, which is too late to stop that job.
			if ("com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is for the checks in onHandleIntent; the loader and expander states
				// stop work that is already running.
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id ends the service even when other intents are still
				// queued.
				stopSelf();
			}
		}
		// CANCEL still goes to super, so it is queued and reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager.action.LOAD".equals(action)) {
				// Written first, so isLoadingOrExpanding returns true for the whole load.
				setStatus(PlaylistState.LOADING);
				final String filename = intent.getStringExtra("com.elralia.com.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.elralia.com.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty filename gives ERROR_LOADING; a null one is left out of the
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// All three cancel sources are checked after the load, so a cancel that
					// arrives late still turns the result into CANCELLED_LOADING.
					if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Makes it the current playlist and sends PLAYLIST_LOADED with the
							// filename and id.
							broadcastResult(playlist, filename, null);
						} else {
							// No playlist was produced; the status extra carries whatever state
							// loadPlaylist left behind, for example NOT_FOUND or STALE.
							Intent notLoadedIntent = new Intent();
							// Sent whenever loadPlaylist returned null, for example for a missing
							// file, a stale one or unreadable content.
							notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.elralia.com.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.elralia.com.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						// Overrides whatever loadPlaylist set, such as FRESH.
						setStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

			} else if ("com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager.action.EXPAND".equals(action)) {
				// isExpanding reports this until the job moves on to another status.
				setStatus(PlaylistState.EXPANDING);

				// Snapshot of the static, so a replacement made during this run does not affect
				// it.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					// Kept for the error broadcasts after expansion.
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					String[] fileNames;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// All four ids must name string-array resources; the default 0 names none, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra("com.elralia.com.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.elralia.com.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.elralia.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.elralia.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.elralia.com.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.elralia.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received earlier by this instance stops EXPAND before any work.
					if (cancelled) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand() runs, so a CANCEL arriving
							// during expansion can reach it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								fileNames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Copied because the expander's own header fields start null and
								// build copies them unchanged.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.category = playlist.category;

								// A cancel during expand still returns a playlist with the tracks
								// added so far; the check below discards it.
								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expansion, because a cancel can land while expand() is
					// running.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						// AudioService gets the playlist before receivers hear of it;
						// broadcastResult then makes it current and sends no filename.
						setStatus(PlaylistState.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Sent before saving, so receivers see PLAYLIST_EXPANDED before
						// PLAYLIST_SAVED or ERROR.
						broadcastResult(expandedPlaylist, null, "PLAYLIST_EXPANDED");
						if (savePlaylist) {
							// Status then moves to SAVING and ends at SAVED or ERROR_SAVING, each
							// with its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

				} else {
					setStatus(PlaylistState.ERROR_EXPANDING);
					// Neither a filename nor a playlist id is sent.
					broadcastError(null, null);
					return;
				}

			} else if ("com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager.action.SAVE".equals(action)) {
				// Set before savePlaylist sets it again, so onDestroy leaves the loader alone from
				// the start of the request.
				setStatus(PlaylistState.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.elralia.com.PlaylistManager.extra.FILENAME");
				// A null playlist or an empty filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(playlist, filename);

			} else if ("com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh; otherwise
	 * null, with NOT_FOUND, STALE or ERROR_LOADING set for those cases.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored in the field before load runs, so CANCEL and onDestroy can reach it.
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// towards the file's age.
				long currentTimeMilliseconds = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (fileLoader.isCancelled() || fileLoader.state == Playlist.PlaylistFile.FileState.FAILED) {
					// Cancelled or failed: no playlist is returned
				} else {
					final long ageInMilliseconds = currentTimeMilliseconds - fileLoader.timestamp;
					// A maximum age of 0 or less turns the check off. A negative age, meaning a
					// timestamp in the future, counts as stale. Example: with a maximum of
					// 86400000 and an age of 90000000, the status is STALE.
					if (maxAgeMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistState.STALE);
					} else {
						// Copies the data out of the loader into a new Playlist.
						playlist = new Playlist(fileLoader, this);
						setStatus(PlaylistState.FRESH);
						// AudioService receives it here, before onHandleIntent checks for a late
						// cancel; that check only keeps it from becoming current and being
						// announced.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Thrown by openFileInput when the file does not exist.
				setStatus(PlaylistState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Needs a playlist and a non-empty filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistState.SAVING);
			// This replaces fileLoader, so onDestroy sees the save loader; it leaves that loader
			// alone while the status is SAVING.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				// Writes the file and stamps it with the current time.
				fileLoader.save(this, filename);
				setStatus(PlaylistState.SAVED);
				broadcastSaved(filename);
				// Every other path, whether bad arguments or an IOException, falls through to
				// ERROR_SAVING below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for bad arguments and for failed writes; the broadcast carries the filename when
		// there is one.
		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistState what) {
		// The field serves onDestroy and broadcastError in this instance; the stored copy serves
		// other components through getStatus.
		status = what;
		saveStatus("STATUS", what);
	}

	private void saveStatus(String key, PlaylistState status) {
		// The preferences name must match the one getStatus reads.
		SharedPreferences prefs = getSharedPreferences("com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the stored status is on
				// disk before the next step.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. valueOf throws if the stored name is
	 * not a PlaylistState.
	 */
	static PlaylistState getStatus(ContextWrapper context) {
		PlaylistState status = PlaylistState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistState.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		// The stored status is the last one written and stays after the service stops, so it shows
		// the last step, not whether the service is running.
		return (getStatus(context) == PlaylistState.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistState status = getStatus(context);
		return (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistState status = getStatus(context);
		return (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING);
	}

	/**
	 * Convenience method for building a "load" PlaylistManager intent that always reloads the file.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		// Explicit intent for this class; its action is getActionPrefix() followed by
		// "action.LOAD".
		Intent intent = new Intent("com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
		intent.putExtra("com.elralia.com.PlaylistManager.extra.FILENAME", filePath);
		// A maximum age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra("com.elralia.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastResult(Playlist playlist, String filename, String broadcastAction) {
		// A null playlist sends nothing and leaves the current playlist unchanged.
		if (playlist != null) {
			Intent intent = new Intent();
			// LOAD passes null and gets PLAYLIST_LOADED; EXPAND passes "PLAYLIST_EXPANDED".
			String action = "PLAYLIST_LOADED";
			if (broadcastAction != null && !"".equals(broadcastAction)) {
				action = broadcastAction;
			}
			intent.setAction(getActionPrefix() + "broadcast." + action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist
			// unless a later job replaced it.
			currentPlaylist = playlist;
			if (filename != null) {
				intent.putExtra("com.elralia.com.PlaylistManager.extra.FILENAME", filename);
			}
			intent.putExtra("com.elralia.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (filename != null) {
			intent.putExtra("com.elralia.com.PlaylistManager.extra.FILENAME", filename);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, which tells receivers which step failed.
		intent.putExtra("com.elralia.com.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.elralia.com.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.elralia.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		// Shared by request actions and broadcasts; for example the error broadcast is this prefix
		// followed by "broadcast.ERROR".
		return "com.elralia.com.Audioplayer_1605042801_1e9d89ada5.PlaylistManager.";
	}

}
