package com.tordator.btsmusicoffline.fullbass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: shows the playlist as a grid of track titles. Tapping a track fetches its file
 * into the offline cache and shows its tags; the play button plays it.
 */
public class AudioPlayerActivity extends Activity {

    static final String PLAYLIST_FILE_NAME = "playlist";
    static final String CACHE_FILE_NAME = "audio_cache";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCHING = 3;

    String mPlaylistId;
    String mTitle;
    String mArtist;
    String mAlbumArtist;
    String mAlbum;
    String mAlbumArtUri;
    boolean mIsTrackLoaded;
    String mFileName;

    private String mTrackPath;
    private final List<AudioItem> mTracks = new ArrayList<>();
    private Button mPlayButton;
    private ImageView mAlbumArtView;
    private TextView mTitleView;
    private TextView mArtistView;
    private TextView mAlbumArtistView;
    private TextView mAlbumView;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(16, 16, 16, 16);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = mTracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchTrack(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mTracks.size();
        }
    };

    private final ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            @SuppressWarnings("unchecked")
            AudioCacheService cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.useCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver mPlaylistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        mPlayButton = findViewById(R.id.play_button);
        mAlbumArtView = findViewById(R.id.album_art);
        mTitleView = findViewById(R.id.track_title);
        mArtistView = findViewById(R.id.track_artist);
        mAlbumArtistView = findViewById(R.id.track_album_artist);
        mAlbumView = findViewById(R.id.track_album);
        RecyclerView grid = findViewById(R.id.playlist_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(mAdapter);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioService.play(AudioPlayerActivity.this, mTrackPath);
            }
        });
        updatePlayButtonState();

        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaylistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        if (PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(PlaylistManager.ACTION_CANCEL, null, this, PlaylistManager.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaylistReceiver);
        unbindService(mCacheConnection);
        super.onDestroy();
    }

    /**
     * Nothing saved yet: the playlist of the resources is expanded and saved.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(getString(R.string.playlist_id),
                getString(R.string.playlist_title));
        builder.artworkUri = getString(R.string.playlist_artwork);
        PlaylistManager.setCurrentPlaylist(builder.build());
        startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        mTracks.clear();
        if (playlist != null) {
            mTracks.addAll(playlist.tracks);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void fetchTrack(AudioItem item) {
        showDialog(DIALOG_FETCHING);
        new TrackFetcher(this).fetch(item, new ItemFetchListener(this, item));
    }

    /**
     * Shows the fetched track's tags, or blank ones when they can't be read, or tells that the
     * track could not be had.
     */
    void handleFetchResult(AudioItem item, FetchResult result) {
        if (result.path == null) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
            return;
        }
        mTrackPath = result.path;
        final TrackInfo trackInfo = TrackInfo.read(result.path);
        if (trackInfo == null) {
            runOnUiThread(new EmptyTrackInfoRunnable(this, item));
        } else {
            final TrackInfoCallback callback = new ItemTrackInfoCallback(this, item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackInfo(trackInfo);
                }
            });
        }
    }

    /**
     * Stops what plays, before a newly fetched track takes its place.
     */
    void resetPlaybackState() {
        AudioService.stop(this);
    }

    void updatePlayButtonState() {
        mPlayButton.setEnabled(mIsTrackLoaded);
    }

    void updateTrackInfoViews() {
        mTitleView.setText(mTitle);
        mArtistView.setText(mArtist);
        mAlbumArtistView.setText(mAlbumArtist);
        mAlbumView.setText(mAlbum);
        mAlbumArtView.setImageURI(mAlbumArtUri != null ? Uri.parse(mAlbumArtUri) : null);
    }

    private String getTrackInfoText() {
        return getString(R.string.track_info_text, mTitle, mArtist, mAlbumArtist, mAlbum);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_FETCHING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.fetching_track));
            return dialog;
        } else if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(getTrackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            ((AlertDialog) dialog).setMessage(getTrackInfoText());
        }
    }

}
