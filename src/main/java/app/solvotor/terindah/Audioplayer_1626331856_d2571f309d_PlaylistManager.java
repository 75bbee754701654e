package app.solvotor.terindah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 *
 */
public class Audioplayer_1626331856_d2571f309d_PlaylistManager extends IntentService
{
	// Action Strings
	private static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * ACTION_PREFIX must be initialised before these constants; static fields initialise in
	 * textual order, so moving it below them would leave them prefixed with "null".
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcast action Strings
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Extra Strings
	private static final String EXTRA_FILENAME = "app.solvotor.terindah.PlaylistManager.extra.FILENAME";
	/**
	 * A missing extra makes LOAD fall back to the 24-hour limit; buildLoadIntent passes 0L to
	 * accept any age instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "app.solvotor.terindah.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "app.solvotor.terindah.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "app.solvotor.terindah.PlaylistManager.extra.STATUS";
	// Extra Strings used with ACTION_EXPAND
	private static final String EXTRA_FILES_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "app.solvotor.terindah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Constants
	// Name of the shared preferences file
	private static final String PREF_FILE = "app.solvotor.terindah.Audioplayer_1626331856_d2571f309d.PlaylistManager";
	// Key for storing/retrieving status from the shared preferences file
	private static final String PREF_STATUS_KEY = "STATUS";
	// The default status if the preferences file cannot be loaded
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	// The default maximum age (in milliseconds) of a stored playlist before it
	// is considered stale (24 hours).
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	// Member variables
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Flag that indicates if cancel operation has been requested
	private volatile boolean cancelled;
	// The object that sends broadcasts to registered broadcast receivers
	private LocalBroadcastManager broadcaster;
	// Current playlist in memory
	private static Playlist currentPlaylist;

	
	/**
	 * Utility method to build a LOAD intent
	 * @param context the context associated with the service
	 * @param filename the name of the file the playlist is loaded from
	 * @return an intent with a LOAD action that accepts a playlist of any age
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1626331856_d2571f309d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * The default constructor.
     */
	public Audioplayer_1626331856_d2571f309d_PlaylistManager() {
        super("Audioplayer_1626331856_d2571f309d_PlaylistManager");
    }
	
	// ***** PUBLIC STATIC METHODS ******
	
	/**
	 * Returns the status stored in the provided shared preferences file.
	 * If the status is not found in the preferences file, the
	 * DEFAULT_STATUS is returned.
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// An unknown stored name makes valueOf throw IllegalArgumentException; it is not caught
		// here.
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PREF_FILE, MODE_PRIVATE);
    	// Status lives in shared preferences so other components can read it through the static
    	// helpers without holding a reference to the service.
    	if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS_KEY)) {
    		status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS_KEY, 
    				DEFAULT_STATUS.name()));
    	}
    	return status;
	}
	
	/**
	 * Returns an identifier prefix common to the actions handled and
	 * broadcast by the PlaylistManager.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return "app.solvotor.terindah.Audioplayer_1626331856_d2571f309d.PlaylistManager.";
	}
	
	// ***** PACKAGE-LEVEL METHODS ******
	
	/**
	 * Sets the playlist currently held in memory.
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return the playlist currently held in memory
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Indicates if there is a playlist currently being loaded or if a playlist
	 * is being expanded.
	 * @param context the context used to determine the current manager status.
	 * @return true if a playlist is being loaded or expanded, false if it is not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	/**
	 * Indicates if a playlist is being expanded.
	 * @param context the context used to determine the current manager status.
	 * @return true if a playlist is being expanded, false if it is not
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Indicates if a playlist is being saved or expanded.
	 * @param context the context used to determine the current manager status.
	 * @return true if a playlist is being saved or expanded, false if it is not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
	
	// ***** PUBLIC METHODS ******
	
	@Override
 	public void onCreate() {
        super.onCreate();
        // Get an instance of the broadcaster
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// A save in progress is left to finish when the service is destroyed, so the file is not
    	// left half written; reads and other writes are cancelled.
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting()) ) {
			// Stop the loader operation if it is in progress
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		// Stop the expander operation if it is in progress
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handle a cancel action if one has been issued
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// The flag is never reset, so every intent still queued on this service instance sees
    		// it as cancelled.
    		cancelled = true;
    		if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
    	}
    	// The cancel intent is still passed on and later reaches onHandleIntent, where it is
    	// ignored.
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
	protected void onHandleIntent(Intent workIntent) {
    	// Gets data from the incoming Intent
    	if (workIntent != null) {
    		String action = workIntent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			// LOADING is stored before the filename check, so an invalid name still passes
    			// briefly through LOADING before ERROR_LOADING.
    			setStatus(PlaylistStatus.LOADING);
    			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
    			long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    					MAX_AGE_MILLISECS);
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
    				return;
    			}
    			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    			// Cancellation is checked after loading finishes, so a cancelled load reports
    			// CANCELLED_LOADING even when a playlist was read.
    			if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
    					((playlistExpander != null) && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
    			} else {
    				// Broadcast completion events
    				if (playlist == null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcaster.sendBroadcast(broadcastIntent);
    				} else {
    					// Broadcast completion event
    					broadcastPlaylistLoaded(filename, playlist);
    				}
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			String playlistId = null;
    			Playlist oldPlaylist = currentPlaylist;
    			// Expansion needs a playlist already in memory to copy its id, name and playback
    			// state from.
    			if (oldPlaylist != null) {
    				playlistId = oldPlaylist.id;
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			// Read extra data
    			Playlist newPlaylist = null;
    			// Resource ids default to 0 when absent; getStringArray(0) then throws
    			// Resources.NotFoundException, which is not caught here.
    			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
    			// A null filename passes this test; savePlaylist then rejects it with
    			// ERROR_SAVING.
    			boolean saveAfterExpanding =
    				!"".equals(filename) && (workIntent.getBooleanExtra(
    					EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
    			} else if (oldPlaylist != null) {
    				Resources res = getResources();
    				if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								oldPlaylist.id,
								oldPlaylist.title);
						if (playlistExpander != null) {
							// Read the track data from the resources
							String[] files =
								res.getStringArray(filesResId);
							String[] titles =
								res.getStringArray(titlesResId);
							String[] descriptions =
								res.getStringArray(descriptionsResId);
							String[] trackTypes =
								res.getStringArray(trackTypesResId);
							// The playback position, index, repeat and shuffle settings are copied
							// so that playback continues where it was after the tracks are added.
							playlistExpander.currentIndex = oldPlaylist.currentIndex;
							playlistExpander.repeatMode = oldPlaylist.repeatMode;
							playlistExpander.shuffle = oldPlaylist.shuffle;
							playlistExpander.position = oldPlaylist.position;
							// Add the new tracks to the playlist
							newPlaylist = playlistExpander
								.addTracks(files, titles,
										descriptions, 
										trackTypes)
								.build();
						}
    				}
    			}
    			// If the object currently being expanded was cancelled, bail
    			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
        			return;
    			}
	    		if (newPlaylist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			// Notify the audio service
	    			AudioService.onPlaylistExpanded(newPlaylist);
	    			// Broadcast completion event
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// The in-memory playlist is swapped before the broadcast is sent, so
	        		// receivers that read getCurrentPlaylist already see the expanded one.
	        		currentPlaylist = newPlaylist;
	        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
	        				newPlaylist.id);
	        		broadcaster.sendBroadcast(broadcastIntent);
	        		// Saving after expansion changes the status from EXPANDED to SAVING and then
	        		// to SAVED or ERROR_SAVING.
	        		if (saveAfterExpanding) {
	        			savePlaylist(newPlaylist, filename);
	        		}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// SAVE always writes the playlist held in memory; the intent carries only the
    			// target filename.
    			Playlist playlist = currentPlaylist;
    			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(playlist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Cancellation is handled in onStartCommand
    		}
    	}
    }

	/**
	 * Writes the playlist to the given file and broadcasts the result.
	 * @param playlist the playlist to save
	 * @param filename the name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
    	if (playlistLoader == null) {
			return;
		}
		try {
			// The loader is kept in a field so onDestroy and cancel can see it; onDestroy skips
			// cancelling it while the status is SAVING.
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the playlist from the given file.
	 * @param filename the name of the file
	 * @param maxAgeMillisecs the maximum accepted age of the stored playlist,
	 * or 0 to accept any age
	 * @return the playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// The time is read before the file is read, so a slow read does not add to the
			// computed age.
			long now = System.currentTimeMillis();
			playlistLoader.read(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				// Stop if reading was cancelled or did not succeed
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with the 24-hour default of 86400000 ms, a file stamped 90000000 ms ago is
			// stale. A timestamp in the future gives a negative age and is also treated as stale.
			long age = now - playlistLoader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				newPlaylist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is notified even if the load is later reported as cancelled in
				// onHandleIntent.
				AudioService.onPlaylistLoaded(newPlaylist);
			}
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
			newPlaylist = null;
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			newPlaylist = null;
		}
		return newPlaylist;
	}

	// ***** PRIVATE METHODS ******
	
	/**
	 * Stores the provided status in the shared preferences file.
	 * @param prefKey the key to store the status under
	 * @param status the status
	 */
	private void storeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREF_FILE,
				MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
    		if (sharedPrefsEditor != null) {
    			sharedPrefsEditor.putString(prefKey, status.name());
    			// commit() writes synchronously on the worker thread, so the new status is on disk
    			// before the broadcast that follows it.
    			sharedPrefsEditor.commit();
    		}
    	}
	}
	
	/**
	 * The in-memory status and the stored status are always updated together; broadcasts read the
	 * in-memory value.
	 */
	private void setStatus(PlaylistStatus currentStatus) {
		status = currentStatus;
		storeStatus(PREF_STATUS_KEY, currentStatus);
	}
	
	/**
	 * Intent action: BROADCAST: Broadcasts the intent to receivers that a
	 * playlist has been saved
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Intent action: BROADCAST: Broadcasts the intent to receivers that a
	 * playlist has been loaded
	 * @param filename the filename
	 * @param playlist the playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep the loaded playlist in memory
			currentPlaylist = playlist;
			// Broadcast completion event
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Intent action: BROADCAST: Broadcasts the intent to receivers that an
	 * operation has failed or was cancelled
	 * @param filename the filename, or null
	 * @param playlistId the playlist id, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast reports the status set just before it, such as ERROR_LOADING or
		// CANCELLED_EXPANDING, so setStatus must be called first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
