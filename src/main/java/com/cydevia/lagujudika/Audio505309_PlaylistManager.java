package com.cydevia.lagujudika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.cydevia.lagujudika.Playlist.PlaylistExpander;
import com.cydevia.lagujudika.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Playlist manager service. Performs the following:
 * 
 * 1. Loads a playlist from a file; 2. Expands the titles and files of a list of
 * categories, and constructs a playlist; 3. Saves the loaded or the newly
 * created playlist to a file. 4. Saves the current loading status in the shared
 * preferences.
 * 
 * The current playlist (the one in memory in the current moment) is accessed
 * through {@link #getCurrentPlaylist()}.
 * 
 * The current loading status can be queried by the methods
 * {@link #isLoading(ContextWrapper)},
 * {@link #isExpanding(ContextWrapper)}, and
 * {@link #isSaving(ContextWrapper)}.
 * 
 * The status broadcasts sent by this service are:
 * 
 * - broadcast.PLAYLIST_LOADED: reports that a playlist has been loaded from a
 * file, and transformed to an object Playlist. - broadcast.PLAYLIST_EXPANDED:
 * reports that a new playlist was created from a list of categories. -
 * broadcast.PLAYLIST_NOT_LOADED: reports that a file cannot be loaded as a
 * playlist. - broadcast.PLAYLIST_SAVED: reports that a playlist was
 * correctly saved to a file. - broadcast.ERROR: reports that there were errors
 * in one of the operations required (loading a playlist from a file, expanding
 * a new playlist, or saving a playlist to a file). In all cases, a status
 * property in the status repository is updated. 
 * 
 */

public class Audio505309_PlaylistManager extends IntentService {

	static final String PREFS_NAME = "com.cydevia.lagujudika.Audio505309"
			+ ".PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	static final String LOAD_ACTION = PREFS_NAME + ".action.LOAD";
	static final String EXPAND_ACTION = PREFS_NAME + ".action.EXPAND";
	static final String SAVE_ACTION = PREFS_NAME + ".action.SAVE";
	static final String CANCEL_ACTION = PREFS_NAME + ".action.CANCEL";
	static final String ERROR_BCAST_ACTION = PREFS_NAME + ".broadcast.ERROR";
	static final String LOADED_BCAST_ACTION = PREFS_NAME
			+ ".broadcast.PLAYLIST_LOADED";
	static final String NOT_LOADED_BCAST_ACTION = PREFS_NAME
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	static final String SAVED_BCAST_ACTION = PREFS_NAME
			+ ".broadcast.PLAYLIST_SAVED";
	static final String EXPANDED_BCAST_ACTION = PREFS_NAME
			+ ".broadcast.PLAYLIST_EXPANDED";
	static final String FILENAME_EXTRA = "com.cydevia.lagujudika.PlaylistManager.extra.FILENAME";
	static final String STATUS_EXTRA = "com.cydevia.lagujudika.PlaylistManager.extra.STATUS";
	// Extras with the resource ids used for expansion
	static final String FILES_RES_ID = "com.cydevia.lagujudika.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.cydevia.lagujudika.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.cydevia.lagujudika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.cydevia.lagujudika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// The playlist currently in memory (loaded from a file or expanded)
	private static Playlist currentPlaylist = null;

	public static String getPrefix() {
		return Audio505309_PlaylistManager.PREFS_NAME+".";
	}


	
	static final String MAX_AGE_MILLISECS_EXTRA = "com.cydevia.lagujudika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PLAYLIST_ID_EXTRA = "com.cydevia.lagujudika.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.cydevia.lagujudika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	

	private LocalBroadcastManager broadcastManager;

	// To cancel the execution of the service.
	private volatile boolean cancelled;

	// The object responsible for loading and saving the playlist file
	private volatile PlaylistFile playlistFile;
	
	// The object responsible for expanding the playlist
	private volatile PlaylistExpander playlistExpander;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio505309_PlaylistManager() {
		super("Audio505309_PlaylistManager");		
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(LOAD_ACTION, null, context, Audio505309_PlaylistManager.class);
		ret.putExtra(FILENAME_EXTRA, filename);
		// 0 disables the age check, so a playlist of any age is accepted.
		ret.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return ret;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist ret = null;
		playlistFile = new PlaylistFile();
		
		if (playlistFile != null) {
			try {

				// The time is read before load(), so the time spent reading the file does not add
				// to the measured age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()) {
					
					// Not cancelled: check the age of the playlist
					if (!(playlistFile.state == PlaylistFile.FileState.EXPANDING)) {
						long playlistAge = currentTime - playlistFile.timestamp;
						// Zero or a negative maximum accepts any age. Otherwise a timestamp in the
						// future (negative age) counts as stale. For example, with a maximum of
						// 86400000 a file saved 90000000 ms ago is STALE and no playlist is
						// returned.
						if ((maxAgeMillis <= 0) || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
							ret = new Playlist(playlistFile, this, (byte) 0);
							setStatus(PlaylistStatus.FRESH);
							AudioService.playlistLoaded(ret);						
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
				return ret;

			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return ret;
	}

	// Reads the last stored status from the shared preferences
	static PlaylistStatus readStatus(ContextWrapper ctxt) {

		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctxt.getSharedPreferences(
				Audio505309_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		// We store the status as a string
		if (settings != null && settings.contains(STATUS_KEY)) {
			String s = settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string no longer names a
			// PlaylistStatus constant.
			ret = PlaylistStatus.valueOf(s);
		}

		return ret;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename) {

		// Null or empty input skips the save and falls through to ERROR_SAVING, with an error
		// broadcast that carries the filename when it is present.
		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// Create a PlaylistFile object, and save it to filename
			playlistFile = new PlaylistFile(p);
			if (playlistFile == null)
				return;
			try {

				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;

			} catch (java.io.IOException e) {
				e.printStackTrace();
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * The status is kept both in the field, which broadcasts read, and in the shared preferences,
	 * which the static is* queries read from other components.
	 */
	private void setStatus(PlaylistStatus st) {
		this.status = st;
		saveStatusPref(STATUS_KEY,  st);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent bcasIntent = new Intent();

		bcasIntent.setAction(SAVED_BCAST_ACTION);
		bcasIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcasIntent.putExtra(FILENAME_EXTRA, filename);

		broadcastManager.sendBroadcast(bcasIntent);
	}

	static boolean isExpanding(ContextWrapper ctxt) {

		PlaylistStatus st = readStatus(ctxt);
		return st == PlaylistStatus.EXPANDING;

	}

	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus st = readStatus(ctxt);

		// EXPANDING counts as both loading and saving, since an expansion can end with a save.
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus st = readStatus(ctxt);

		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String playlistId) {

		Intent bcasIntent = new Intent();

		bcasIntent.setAction(ERROR_BCAST_ACTION);
		bcasIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name is taken from the field, so setStatus must run before every call to
		// broadcastError.
		bcasIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			bcasIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			bcasIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(bcasIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences(
				Audio505309_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before any following
				// broadcast is sent.
				editor.commit();
			}
		}

	}

	@Override
	public void onCreate() {

		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public void onDestroy() {
		
		// A save already in progress is not marked cancelled on destroy, so a partly written file
		// is not left behind by a cancel.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			
			// Only an operation still in progress is marked cancelled, so a finished state is
			// never overwritten.
			if (playlistFile.state == PlaylistFile.FileState.LOADING || playlistFile.state == PlaylistFile.FileState.SAVING) { 
				playlistFile.state = PlaylistFile.FileState.CANCELLED;				
			}			
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == PlaylistExpander.State.EXPANDING || playlistExpander.state == PlaylistExpander.State.LOADING) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
		
	
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent, the maximum age defaults to one day (86400000 ms).
				// createLoadIntent always passes 0, which disables the age check.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				Playlist p;

				if (filename != null && !"".equals(filename)) {
										
					p = loadPlaylist(filename, maxAgeMillis);

					// The cancel check comes before the null test on p because a cancelled load
					// also returns null. Without it, cancellation would be reported as NOT_LOADED
					// instead of CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (p != null) {
							if (p != null) {

								Intent loadedBcast = new Intent();
								loadedBcast.setAction(LOADED_BCAST_ACTION);
								loadedBcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;

								loadedBcast.putExtra(FILENAME_EXTRA, filename);
								loadedBcast.putExtra(PLAYLIST_ID_EXTRA, p.id);

								broadcastManager.sendBroadcast(loadedBcast);

							}							
						} else {
							Intent notloadedBcast = new Intent();
							notloadedBcast.setAction(NOT_LOADED_BCAST_ACTION);
							notloadedBcast.addCategory(Intent.CATEGORY_DEFAULT);
							notloadedBcast.putExtra(STATUS_EXTRA, status.name());
							notloadedBcast.putExtra(FILENAME_EXTRA, filename);

							broadcastManager.sendBroadcast(notloadedBcast);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (EXPAND_ACTION.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getCurrentPlaylist();
				Playlist newPlaylist = null;

				String id = null;

				
				if (p != null) {
					
					id = p.id;
					
					// A missing resource id defaults to 0. getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes the empty-string test here. savePlaylist then rejects
					// it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

					
					
					
					if (cancelled == true) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;

					} else {
						
						if (p != null) {
							Resources res = getResources();
							if (res != null) {
							
								playlistExpander = new PlaylistExpander(p.id, p.name);
								if (playlistExpander != null) {
									String[] expFiles = res
											.getStringArray(filesResourceId);
									String[] titles = res
											.getStringArray(titlesResourceId);
									String[] descriptions = res
											.getStringArray(descriptionsResourceId);
									String[] trackTypes = res.getStringArray(trackTypesResourceId);
									playlistExpander.source = p.source;
									playlistExpander.label = p.label;
									playlistExpander.category = p.category;
									playlistExpander.expandMode = p.expandMode;
	
									newPlaylist = playlistExpander.expand(expFiles, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}

					// The expander's own cancel flag is checked, not just the service flag,
					// because a cancel can arrive during expand(). A partial result is then
					// discarded rather than installed.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

					} else {
						if (newPlaylist != null) {
							// Expansion went ok: set status and register the information
							setStatus(PlaylistStatus.EXPANDED);
							
							// The service is notified with the original playlist p, while
							// currentPlaylist is replaced by newPlaylist below.
							AudioService.playlistExpanded(p);
							
							if (newPlaylist != null) {
								Intent expandedBcast = new Intent();
								expandedBcast
										.setAction(EXPANDED_BCAST_ACTION);
								expandedBcast
										.addCategory(Intent.CATEGORY_DEFAULT);

								// The in-memory playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist() see the new one.
								currentPlaylist = newPlaylist;
								expandedBcast.putExtra(PLAYLIST_ID_EXTRA,
										newPlaylist.id);
								broadcastManager.sendBroadcast(expandedBcast);
							}
							
							// If set to save the expanded playlist, do it
							if (saveAfterExpanding) {
												
								// Saves run synchronously after the EXPANDED broadcast, so
								// listeners may see EXPANDED followed by SAVING, then SAVED.
								savePlaylist(newPlaylist, filename);

							}
						} else {
							// Expansion failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, p.id);

						}

					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (SAVE_ACTION.equals(action)) {

				// SAVING is set here and again inside savePlaylist. If currentPlaylist is null,
				// the status ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
				
			} else if (CANCEL_ACTION.equals(action)) {
				// Does nothing here, onStartCommand does the work
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// Runs on the main thread before the intent is queued, so cancel takes effect while
			// onHandleIntent is still busy with an earlier load or expansion. Setting the flags
			// here is what lets that running work observe the cancel.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;				
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}

		}

		return super.onStartCommand(intent, flags, startId);
	}


}
