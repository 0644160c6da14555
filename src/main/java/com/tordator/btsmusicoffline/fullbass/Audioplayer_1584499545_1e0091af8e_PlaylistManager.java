/*
 * Runs playlist load, expand, save and cancel requests, which arrive as Intents; the first three
 * run one at a time on the IntentService worker thread. Each step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so the static predicates can read progress
 * from any context without a service instance. Results leave as local broadcasts whose actions
 * start with MESSAGE_BASE, and error broadcasts carry the current status. The static
 * loadedPlaylist links the actions: a load or expand fills it, and expand and save read it, so an
 * expand needs a prior load or a setLoadedPlaylist call. Cancel is caught in onStartCommand on the
 * main thread, where it sets the flags the worker checks.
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

public class Audioplayer_1584499545_1e0091af8e_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, and every broadcast in this class is sent through it, so results reach
     * only receivers registered in this app process.
     */
    private LocalBroadcastManager broadcastManager;

    // Local playlist storage.
    private static Playlist loadedPlaylist;

    // Loading & expanding playlist state.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; the main thread reads it in onDestroy and onStartCommand
     * while the worker uses it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder
            expander;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so after a cancel, every later
     * load or expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    // Constructor.  Specifies the name of the worker thread (mandatory).
    public Audioplayer_1584499545_1e0091af8e_PlaylistManager() {
        super("Audioplayer_1584499545_1e0091af8e_PlaylistManager");
    }

    // Creates an Intent to load a playlist file.
    static Intent createLoadIntent(Context context,
                                   String localFileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which tests only ages
        // above zero. An intent built without this extra gets the one-day default (86400000 ms) in
        // onHandleIntent.
        Intent loadIntent = new Intent(
                Audioplayer_1584499545_1e0091af8e_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1584499545_1e0091af8e_PlaylistManager.class);
        loadIntent.putExtra(Extras.FILENAME, localFileName);
        loadIntent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    // Loads a playlist file.
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Returns null on cancel, timeout, stale file, missing file or read error; the status it
        // sets tells the caller which case happened.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // The current time is taken before the load, so the time the load takes does not count
            // toward the file age.
            long lastModified, currentTime = System.currentTimeMillis();
            loader.load(this, fileName);
            // A timeout sets ERROR_LOADING, but a cancel leaves the status alone, because the
            // caller reports cancels as CANCELLED_LOADING.
            if (loader.isTimedOut()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isTimedOut()) return playlist;
            lastModified = loader.timestampMillis;
            long fileAge = currentTime - lastModified;
            // Example: with maxAgeMillis 86400000 and a file modified 90000000 ms ago, the age is
            // over the limit, so the file is STALE. A negative age, where the timestamp is later
            // than now, is also treated as stale.
            if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // AudioService is told about the playlist here, before onHandleIntent stores it in
            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Prefix of the actions and broadcast messages.
    static final String
            MESSAGE_BASE = "com.tordator.btsmusicoffline.fullbass.Audioplayer_1584499545_1e0091af8e.PlaylistManager.";

    // Name of the preferences that hold the status.
    static final String
            PREFERENCES_NAME = "com.tordator.btsmusicoffline.fullbass.Audioplayer_1584499545_1e0091af8e.PlaylistManager";

    // Get the latest status.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the same preferences that putStatus writes. It gives UNKNOWN when nothing was
        // stored, and valueOf requires the stored string to be a PlaylistStatus constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return MESSAGE_BASE;
    }

    // Store a playlist.
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other code seed the playlist that the EXPAND and SAVE actions read.
        loadedPlaylist = playlist;
    }

    // Save a playlist.
    private void savePlaylist(Playlist playlist, String filename) {
        // Needs a non-null playlist and a non-empty filename; otherwise it falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !("").equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist being saved, so onDestroy and a cancel act on this
            // save rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;   // Skip error branch.
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on bad arguments or after an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);   // Broadcast error.
    }

    // Set & store current status.
    private void setStatus(PlaylistStatus statusNow) {
        // The field is set before it is persisted because sendErrorBroadcast and the not-loaded
        // broadcast read the field, so setStatus must come before those sends.
        status = statusNow;
        putStatus("STATUS", statusNow);
    }

    // Send a broadcast that a playlist was successfully saved.
    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(MESSAGE_BASE + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    // Save status to persistent storage.
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after this returns the new
                // value. The blocking happens on the worker thread in every shown caller.
                prefsEdit.commit();
            }
        }
    }

    // Send a broadcast that an action failed or was cancelled.
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(MESSAGE_BASE + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, which is why each caller sets the error or cancel
        // status first.
        errorIntent.putExtra(Extras.STATUS, status.name());
        if (filename != null) errorIntent.putExtra(Extras.FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    // Static<->instance cross-accessors.
    //- playlist.
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // Predicates.
    static boolean isExpanding(ContextWrapper context) {
        // All three predicates read the persisted status, not the field, so callers need only a
        // context.
        return readStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status ==
                PlaylistStatus.LOADING) || (status ==
                PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status ==
                PlaylistStatus.SAVING) || (status ==
                PlaylistStatus.EXPANDING);
    }

    // Services API.
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, because every send goes through this manager.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel pending actions.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&
                    (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isAddingTracks() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(Extras.FILENAME);
            // Without this extra a file older than one day counts as stale; createLoadIntent
            // passes 0 to accept any age.
            long maxAgeMillis = intent.getLongExtra(
                    Extras.MAX_AGE_MILLISECS, 86400000L);
            // Check parameters.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);   // Broadcast error.
                return;
            }
            // Do work.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any cancel, whether by flag, loader or expander, overrides the status loadPlaylist
            // set and ends in CANCELLED_LOADING.
            if (!cancelled) {
                if ((loader == null) || !loader.isCancelled()) {
                    if ((expander == null) || !expander.isCancelled()) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(MESSAGE_BASE
                                        + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers can call
                                // getLoadedPlaylist right away.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(Extras.FILENAME, filename);
                                loadedIntent.putExtra(Extras.PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The STATUS extra tells NOT_FOUND, STALE or ERROR_LOADING apart.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(MESSAGE_BASE
                                    + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(Extras.STATUS, status.name());
                            notLoadedIntent.putExtra(Extras.FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        return;  // Skip error branch.
                    }
                }
            }
            // Reached only when one of the cancel checks above fails.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);   // Broadcast error.
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist the last load left in the static field, not one named by the
            // intent.
            Playlist abbreviatedPlaylist = loadedPlaylist;
            // Check parameters.
            if (abbreviatedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);   // Broadcast error.
                return;
            }
            String playlistId = abbreviatedPlaylist.id;
            // All four resource ids must be present: a missing extra gives 0, which is not a valid
            // id for getStringArray.
            int filesResourceId = intent.getIntExtra(
                            Extras.FILES_RES_ID, 0),
                    titlesResourceId = intent.getIntExtra(
                            Extras.TITLES_RES_ID, 0),
                    descriptionsResourceId = intent.getIntExtra(
                            Extras.DESCRIPTIONS_RES_ID, 0),
                    typesResourceId = intent.getIntExtra(
                            Extras.TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(
                    Extras.FILENAME);
            // A null filename passes this test, so with the flag set savePlaylist gets null and
            // reports ERROR_SAVING. Only an empty string turns saving off.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            // Checked before any resource work, so a cancel that came in while a load was running
            // stops the expand at once.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, abbreviatedPlaylist.id);
                return;
            } else {
                // Do work.
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(
                            abbreviatedPlaylist.id,
                            abbreviatedPlaylist.title);
                    if (expander != null) {
                        String[]
                                resFiles = resources.getStringArray(filesResourceId),
                                trackTitles = resources.getStringArray(titlesResourceId),
                                trackDescriptions
                                        = resources.getStringArray(descriptionsResourceId),
                                trackTypes = resources.getStringArray(typesResourceId);
                        // The builder gets only id and title from its constructor; the other
                        // metadata is copied over from the abbreviated playlist.
                        expander.directory = abbreviatedPlaylist.directory;
                        expander.description = abbreviatedPlaylist.description;
                        expander.category = abbreviatedPlaylist.category;
                        expander.artworkUri = abbreviatedPlaylist.artworkUri;
                        playlist = expander
                                .addTracks(resFiles, trackTitles,
                                        trackDescriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel during build() wins even if a playlist was returned.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);   // Broadcast error.
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then loadedPlaylist is swapped for the full playlist
                // before PLAYLIST_EXPANDED goes out.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(MESSAGE_BASE
                            + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    expandedIntent.putExtra(Extras.PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving then replaces the EXPANDED status with SAVING and then SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {   // playlist == null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);   // Broadcast error.
            }
        } else if (ACTION_SAVE.equals(action)) {
            // If nothing is loaded, savePlaylist gets null and the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist,
                    intent.getStringExtra(Extras.FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // NOP (Handled in onStartCommand()).
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts
        // while the worker is still busy. The CANCEL intent itself later reaches onHandleIntent,
        // where it does nothing.
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service even if other intents are still queued.
            stopSelf();
        }
        // The superclass queues the intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    // Worker instructions.
    static final String
            ACTION_BASE = MESSAGE_BASE + "action.",
            ACTION_LOAD = ACTION_BASE + "LOAD",
            ACTION_EXPAND = ACTION_BASE + "EXPAND",
            ACTION_SAVE = ACTION_BASE + "SAVE",
            ACTION_CANCEL = ACTION_BASE + "CANCEL";

    // Extras.
    interface Extras {
        /**
         * Extra keys used by both the request intents and the result broadcasts.
         */
        String
            FILENAME
                = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.FILENAME",
            MAX_AGE_MILLISECS
                = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS",
            PLAYLIST_ID
                = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.PLAYLIST_ID",
            FILES_RES_ID
                = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.FILES_RES_ID",
            TITLES_RES_ID
                = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.TITLES_RES_ID",
            DESCRIPTIONS_RES_ID
                = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            TRACK_TYPES_RES_ID
                = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            SAVE_AFTER_EXPANDING
                = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            STATUS
                = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.STATUS";
    }
}
