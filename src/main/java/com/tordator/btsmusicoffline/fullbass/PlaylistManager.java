/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each job records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so the static helpers can read progress
 * from any context without a service instance. The loaded or expanded playlist is kept in a static
 * field that the broadcast methods set before sending, so receivers can fetch it through
 * getCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread and flag the
 * running loader or builder, while onDestroy cancels unfinished work except a save.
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

public class PlaylistManager extends IntentService {

    /**
     * Shared root for the action and broadcast names; with its trailing dot removed it also names
     * the SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX;
    static final String ACTION_LOAD;
    static final String ACTION_EXPAND;
    static final String ACTION_SAVE;
    static final String ACTION_CANCEL;

    static final String EXTRA_FILENAME;
    static final String EXTRA_PLAYLIST_ID;
    static final String EXTRA_MAX_AGE_MILLISECS;
    static final String EXTRA_FILES_RES_ID;
    static final String EXTRA_TITLES_RES_ID;
    static final String EXTRA_DESCRIPTIONS_RES_ID;
    static final String EXTRA_TRACK_TYPES_RES_ID;
    static final String EXTRA_SAVE_AFTER_EXPANDING;
    static final String EXTRA_STATUS;

    static final String BROADCAST_ERROR;
    static final String BROADCAST_PLAYLIST_LOADED;
    static final String BROADCAST_PLAYLIST_NOT_LOADED;
    static final String BROADCAST_PLAYLIST_EXPANDED;
    static final String BROADCAST_PLAYLIST_SAVED;

    /**
     * Key under which setStatus persists the current status name.
     */
    private static final String STATUS_NAME = "STATUS";
    /**
     * In-memory copy of the last status set, which the broadcast methods read for EXTRA_STATUS. It
     * is volatile because onDestroy reads it on the main thread while jobs set it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent on the main thread and checked by the worker between steps; nothing
     * in this class clears it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service and other components read it through getCurrentPlaylist;
     * the expand and save jobs take their input from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so the main thread can cancel the running job from onStartCommand or
     * onDestroy. Each field holds the last object created until the next job replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    static
    {
        ACTION_PREFIX = "com.tordator.btsmusicoffline.fullbass.".concat("Audioplayer_1584500678_04f34b4654").concat(".PlaylistManager.");
        ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
        ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
        ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
        ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");

        // Extras use their own base, which lacks the segment added to ACTION_PREFIX.
        String baseExtraName = "com.tordator.btsmusicoffline.fullbass.PlaylistManager.extra.";
        EXTRA_FILENAME = baseExtraName.concat("FILENAME");
        EXTRA_PLAYLIST_ID = baseExtraName.concat("PLAYLIST_ID");
        EXTRA_MAX_AGE_MILLISECS = baseExtraName.concat("MAX_AGE_MILLISECS");
        EXTRA_FILES_RES_ID = baseExtraName.concat("FILES_RES_ID");
        EXTRA_TITLES_RES_ID = baseExtraName.concat("TITLES_RES_ID");
        EXTRA_DESCRIPTIONS_RES_ID = baseExtraName.concat("DESCRIPTIONS_RES_ID");
        EXTRA_TRACK_TYPES_RES_ID = baseExtraName.concat("TRACK_TYPES_RES_ID");
        EXTRA_SAVE_AFTER_EXPANDING = baseExtraName.concat("SAVE_AFTER_EXPANDING");
        EXTRA_STATUS = baseExtraName.concat("STATUS");

        String baseBroadcastName = ACTION_PREFIX.concat("broadcast.");
        BROADCAST_ERROR = baseBroadcastName.concat("ERROR");
        BROADCAST_PLAYLIST_LOADED = baseBroadcastName.concat("PLAYLIST_LOADED");
        BROADCAST_PLAYLIST_NOT_LOADED = baseBroadcastName.concat("PLAYLIST_NOT_LOADED");
        BROADCAST_PLAYLIST_EXPANDED = baseBroadcastName.concat("PLAYLIST_EXPANDED");
        BROADCAST_PLAYLIST_SAVED = baseBroadcastName.concat("PLAYLIST_SAVED");
    }

    /**
     * Builds a load request whose max age of 0 turns off the staleness check in loadPlaylist, so
     * the one-day default does not apply and any readable file is accepted.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the persisted status, so they work from any context even when no service
     * instance exists.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name is the prefix without its trailing dot. It must match saveStatus.
        SharedPreferences settings = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS_NAME))
        {
            // saveStatus stores enum names, so valueOf maps them back; a stored string that
            // matches no constant would make valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(settings.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets callers set the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public PlaylistManager()
    {
        // The name given to IntentService labels its worker thread.
        super("Audioplayer_1584500678_04f34b4654_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because the worker thread sends broadcasts only after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; otherwise a loader that is still loading or saving
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            // Handled here rather than in onHandleIntent because the worker processes intents one
            // at a time, so a queued cancel would run only after the job it is meant to stop.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, which queues it; onHandleIntent then ignores
        // it.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Status is written before validation so getStatus reports LOADING while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null name is broadcast as an error with no file name extra.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Checked after loading, so a cancel overrides whatever status loadPlaylist
                    // set. The expander check reads the builder from the last expand, since that
                    // field is not cleared between intents.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            broadcastPlaylistLoaded(fileName, playlist);
                        }
                        else
                        {
                            // Covers stale, missing, unreadable and timed-out files; the status
                            // extra tells them apart. A timeout reads ERROR_LOADING.
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a later setCurrentPlaylist call does not change
                // the playlist this job expands.
                final Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    final String playlistId = playlist.id;

                    // The four ids default to 0, which names no resource, so getStringArray throws
                    // unless the caller supplies every one.
                    final int filesResId = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                    // A missing file name passes the empty-string test. So when saving is
                    // requested, savePlaylist receives null, rejects it and reports ERROR_SAVING
                    // after the expand has succeeded.
                    final boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The builder takes the current playlist's id and title and copies its
                            // other metadata below, so the expanded playlist keeps the same
                            // identity; addTracks then adds tracks from the four arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.artworkUri = playlist.artworkUri;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancel during addTracks or
                    // build is reported as cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                       setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first; broadcastPlaylistExpanded then makes the new
                        // playlist current before receivers hear of it. Saving comes last, so a
                        // failed save does not undo the EXPANDED broadcast but sends ERROR_SAVING
                        // afterwards.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        broadcastPlaylistExpanded(newPlaylist);

                        if (shouldSave)
                        {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if it is
                // null or the file name is missing.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field before loading so a cancel from the main thread can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Time is taken before the load, so the age is measured from when the request
                // started.
                long nowMillisecs = System.currentTimeMillis();

                loader.load(this, fileName);

                if (loader.isCancelled())
                {
                    // Load cancelled, which the caller reports
                }
                else if (loader.isTimedOut())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Example: with the one-day default of 86400000 ms and a file stamped 25 hours
                    // earlier, the age is 90000000 ms, which is over the limit, so the status is
                    // STALE and null is returned. A negative age (a timestamp later than now) also
                    // counts as stale, and a max age of 0 or less skips the check.
                    final long playlistAgeMillisecs = nowMillisecs - loader.timestampMillis;

                    // Check for an expired playlist
                    if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService is notified here, before onHandleIntent broadcasts the
                        // result.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // Java requires this catch to come before IOException, its superclass; missing
                // files therefore get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        // Starts as failure, so invalid input falls through to the error report without entering
        // the try.
        boolean error = true;

        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            error = false;
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field while the status is SAVING, so onDestroy leaves this
            // save running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        }

        // fileName may be null here, in which case the error carries no file name extra.
        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_NAME, status);
    }

    private void saveStatus(final String name, final PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status just set, which lets receivers tell a cancel from a failure;
     * the file name and playlist id extras are added only when known.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();

            intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending so a receiver can read it through
            // getCurrentPlaylist; a null playlist sends nothing and leaves the field unchanged.
            currentPlaylist = playlist;
            intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String fileName)
    {
        Intent intent = new Intent();

        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Apart from the error broadcast, this is the only broadcast that includes EXTRA_STATUS.
        intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();

            intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastPlaylistLoaded, the expanded playlist becomes current before
            // receivers are told; no file name is included.
            currentPlaylist = playlist;
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String fileName)
    {
        Intent intent = new Intent();

        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only after save returns without an IOException, by which time the status is already
        // SAVED.
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

}
