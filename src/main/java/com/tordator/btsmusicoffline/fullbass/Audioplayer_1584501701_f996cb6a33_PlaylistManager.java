/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The static currentPlaylist is the
 * handoff between requests: a successful load or expand replaces it, and expand and save read it,
 * so an expand or save sent before any successful load finds null and ends in an error broadcast.
 * Each step records its PlaylistStatus through setStatus in a private SharedPreferences file,
 * which readStatus and the is... helpers read back from other components. A cancel intent is acted
 * on in onStartCommand on the main thread, where it flags the volatile loader and builder that the
 * worker may be using at that moment.
 */
package com.tordator.btsmusicoffline.fullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584501701_f996cb6a33_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.tordator.btsmusicoffline.fullbass.Audioplayer_1584501701_f996cb6a33.PlaylistManager.";
    }
    
    private static final String ACTION_PREFIX = Audioplayer_1584501701_f996cb6a33_PlaylistManager.getActionPrefix();
    
    /**
     * Drops the final character of ACTION_PREFIX, its trailing dot, so the preferences file name
     * is the prefix without the separator.
     */
    static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    
    public static final String EXTRA_PREFIX = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.";
    
    public static final String BROADCAST_PREFIX = "com.tordator.btsmusicoffline.fullbass.Audioplayer_1584501701_f996cb6a33.PlaylistManager.broadcast.";
        
    
    public static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
    
    public static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
    
    public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
    
    public static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";
    
    
    
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    
    
    
    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers can tell which
     * failure occurred.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    
    static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    
    /**
     * When absent, onHandleIntent falls back to 86400000 ms, one day; a value of 0 or less turns
     * off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
        
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    
    final private static String KEY_STATUS = "STATUS";

    
    /**
     * Static, so it outlives each service instance; only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }
    
    
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true, so any load or expand this instance handles afterwards ends as
     * cancelled.
     */
    private volatile boolean cancelled = false;
    
    
    /**
     * Replaced by each load and each save; volatile so a cancel or onDestroy on the main thread
     * sees the loader currently in use.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    
    
    public Audioplayer_1584501701_f996cb6a33_PlaylistManager() {
        super("Audioplayer_1584501701_f996cb6a33_PlaylistManager");
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent reaches the worker queue, so a cancel takes effect
     * while onHandleIntent is still busy; the intent is then passed on to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loader that is still loading or saving is
        // cancelled here.
        if (status!=PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isAddingTracks() || expander.isBuilding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }
                
                // Checked after loadPlaylist returns, so a cancel overrides whatever status the
                // load set, including a fresh result, and currentPlaylist is left unchanged.
                if (cancelled || 
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled()  )               ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The reason is in status as loadPlaylist set it, for example STALE or NOT_FOUND.
                if (playlist == null) {
   					final Intent notLoadedPlaylistIntent = new Intent();
					notLoadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedPlaylistIntent);
                    return;
                }

                if (playlist!=null) {
					final Intent loadedPlaylistIntent = new Intent();
					loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load reaches this assignment.
					currentPlaylist = playlist;
					loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
					loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedPlaylistIntent);
				}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local copy, so the whole expand works on one playlist even if currentPlaylist is
                // replaced meanwhile.
                final Playlist currentPl = currentPlaylist;
                if (currentPl==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = currentPl.id;
                    // Missing resource ids default to 0.
                    final int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs, rejects the null name and broadcasts ERROR_SAVING
                    // after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    } else if (currentPl!=null) {
                        final Resources res = getResources();

                        if (res==null) {

                        } else {

                            // The builder takes only id and title; the lines below copy the
                            // remaining metadata so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistBuilder(currentPl.id, currentPl.title);

                            if (expander!=null) {
                            	final String[] someFiles = res.getStringArray(filesResId);
                            	final String[] someTitles = res.getStringArray(titlesResId);
                            	final String[] someDescriptions = res.getStringArray(descriptionsResId);
                            	final String[] someTrackTypes = res.getStringArray(trackTypesResId);
                            	expander.description  = currentPl.description;
                            	expander.author  = currentPl.author;
                            	expander.artworkUri  = currentPl.artworkUri;
                            	expander.category  = currentPl.category;
                                // The four string arrays are passed to addTracks together as the
                                // track data.
                                playlist = expander.addTracks(someFiles, someTitles, someDescriptions, someTrackTypes)
                                                   .build();
                            }
                        }
                    }

                    // A cancel during building is reported even when build produced a playlist.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist==null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers get the expanded broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist!=null) {
        					final Intent expandedPlaylistIntent = new Intent();
        					expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        					expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Later SAVE intents persist this expanded playlist.
        					currentPlaylist = playlist;
        					expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					broadcaster.sendBroadcast(expandedPlaylistIntent);
        				}

                        if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
                        } else {
                            return;
                        }
                    }
               }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null currentPlaylist is rejected inside savePlaylist with ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    
    
    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or timed out. A
     * time-out sets ERROR_LOADING; a cancel leaves the status to the caller.
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAge) {
    	Playlist result = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile!=null) {

            try {
                // Taken before load, so age is measured from the start of the load.
                final long currentTime = System.currentTimeMillis();

                playlistFile.load(this, aFilename);

                if (!playlistFile.isCancelled() && !playlistFile.isTimedOut()) {
                    final long age = currentTime - playlistFile.timestampMillis;

                    // Example: with aMaxAge 86400000 and a file stamped 90000000 ms before
                    // currentTime, age 90000000 exceeds the limit, so the status is STALE and
                    // result stays null; a timestamp later than currentTime gives a negative age
                    // and is also stale.
                    if (aMaxAge > 0 && (age < 0 || age > aMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for a fresh load.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.isTimedOut()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fex) {
                // Caught before IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
	 * broadcasts an error with the filename.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if (aPlaylist!= null && 
		  		         aFilename!=null &&
		  		         !"".equals(aFilename)) {	
			setStatus(PlaylistStatus.SAVING);
	
	        // Replacing playlistFile makes onDestroy see this saving loader and, because status is
	        // SAVING, leave it running.
	        playlistFile = new Playlist.PlaylistLoader(aPlaylist);
	
	        if (playlistFile==null) {
	
	        } else {
	
	            try {
	                playlistFile.save(this, aFilename);

	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(aFilename);
	            } catch (IOException ex) {
	                ex.printStackTrace();
	
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(aFilename, null);
	            }
	        }
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}
    
	/**
	 * Keeps the in-memory status and the stored copy in step, so readStatus from another component
	 * reports the same value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
        storeStatus(KEY_STATUS, status);
	}
    
	private void broadcastPlaylistSaved(String aFilename) {
		final Intent savedPlaylistIntent = new Intent();
		savedPlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedPlaylistIntent.putExtra(EXTRA_FILENAME, aFilename);
		broadcaster.sendBroadcast(savedPlaylistIntent);
	}
	
	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must allow for
	 * their absence.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		final Intent errBroadcastIntent = new Intent();
		errBroadcastIntent.setAction(BROADCAST_ERROR);
		errBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (aFilename!=null) {
			errBroadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId!=null) {
			errBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		broadcaster.sendBroadcast(errBroadcastIntent);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPref = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPref == null) {

		} else {
			final SharedPreferences.Editor editor = sharedPref.edit();

			if (editor == null) {

			} else {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before setStatus returns.
				editor.commit();
			}
		}
	}
    
    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (sharedPref!=null && sharedPref.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status==PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the stored status, not this instance's field, so it works from any component holding a
     * ContextWrapper.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status==PlaylistStatus.SAVING ||
               status==PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status==PlaylistStatus.LOADING ||
               status==PlaylistStatus.EXPANDING;
    }
    
    /**
     * Explicit intent aimed at this service, carrying the LOAD action and the filename.
     */
    static Intent buildLoadIntent(Context ctx, String aFilename) {
        final Intent result = new Intent(Audioplayer_1584501701_f996cb6a33_PlaylistManager.ACTION_LOAD, null, ctx, Audioplayer_1584501701_f996cb6a33_PlaylistManager.class);

        result.putExtra(Audioplayer_1584501701_f996cb6a33_PlaylistManager.EXTRA_FILENAME, aFilename);
        // A max age of 0 disables the staleness check
        result.putExtra(Audioplayer_1584501701_f996cb6a33_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }
}
