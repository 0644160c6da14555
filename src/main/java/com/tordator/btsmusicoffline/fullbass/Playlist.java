/*
 * Holds a playlist's metadata and track list, and gives two ways to produce one. PlaylistBuilder
 * assembles it from parallel arrays, and PlaylistLoader writes it to and reads it back from an
 * app-private file as line-delimited JSON. Both expose volatile state so another thread can watch
 * or stop the work: the loader as one enum, the builder as three booleans. Code in this package
 * reads a Playlist's fields directly; id and title are fixed when it is constructed.
 */
package com.tordator.btsmusicoffline.fullbass;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {

    final String id;
    final String title;
    String description;
    String artworkUri;
    String author;
    String category;
    String directory;
    /**
     * Starts as an immutable empty list, so adding to it throws; load and build replace it with
     * their own ArrayList.
     */
    List<AudioItem> tracks = Collections.emptyList();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist in an app's private file: a line of JSON with the time it was
     * saved and the metadata, then a line of JSON for each track. A load checks between lines
     * whether it was cancelled (state set to CANCELLED) or took longer than TIMEOUT_MILLIS.
     */
    public static class PlaylistLoader {

        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, TIMED_OUT }

        // not final, so a test can reach the time-out without a long read
        static long TIMEOUT_MILLIS = 10000L;

        /**
         * Volatile so another thread can set CANCELLED and the load loop sees it before its next
         * track.
         */
        public volatile State state = State.IDLE;
        /**
         * The save time from the file's header after a load, or the time of the last save.
         */
        long timestampMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String name) throws IOException {
            state = State.LOADING;
            // The time-out counts from here, so reading the header is within the 10 s of
            // TIMEOUT_MILLIS.
            long start = System.currentTimeMillis();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException("empty playlist file " + name);
                }
                JSONObject header = new JSONObject(line);
                // id is required: a header without it throws, surfaced as IOException; the other
                // fields fall back to null.
                Playlist loaded = new Playlist(header.getString("id"), header.optString("title", null));
                loaded.description = header.optString("description", null);
                loaded.artworkUri = header.optString("artworkUri", null);
                loaded.author = header.optString("author", null);
                loaded.category = header.optString("category", null);
                loaded.directory = header.optString("directory", null);
                List<AudioItem> tracks = new ArrayList<>();
                while ((line = reader.readLine()) != null) {
                    // Checked only before each track line, so a file holding just a header never
                    // checks; returning here leaves playlist and timestampMillis as they were.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    if (System.currentTimeMillis() - start > TIMEOUT_MILLIS) {
                        state = State.TIMED_OUT;
                        return;
                    }
                    JSONObject track = new JSONObject(line);
                    tracks.add(new AudioItem(track.optString("playlistId", null), track.optString("uri", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null), track.optString("albumArtUri", null)));
                }
                loaded.tracks = tracks;
                // Read after the tracks, so a header without timestamp fails only once every track
                // is parsed, and nothing is assigned.
                timestampMillis = header.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // A cancel set after the last check still lets the playlist be assigned, but state
            // stays CANCELLED instead of LOADED.
            if (state == State.LOADING) {
                state = State.LOADED;
            }
        }

        void save(Context context, String name) throws IOException {
            state = State.SAVING;
            long now = System.currentTimeMillis();
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(name, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // org.json drops a key whose value is null, and load's optString(..., null) turns
                // the absent key back into null, so null fields round-trip.
                writer.write(new JSONObject().put("timestamp", now).put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artworkUri", playlist.artworkUri)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("directory", playlist.directory).toString());
                for (AudioItem item : playlist.tracks) {
                    // The newline goes before each track, so there is no trailing newline and an
                    // empty track list leaves only the header line.
                    writer.write('\n');
                    writer.write(new JSONObject().put("playlistId", item.playlistId).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description).put("type", item.type)
                            .put("albumArtUri", item.albumArtUri).toString());
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Reached only once the file is fully written and closed.
            timestampMillis = now;
            state = State.SAVED;
        }

        /**
         * The context is not used; this is null until a load completes, unless the loader was
         * constructed with a playlist.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isTimedOut() {
            return state == State.TIMED_OUT;
        }

    }

    /**
     * Builds a playlist from its metadata and the tracks' resource arrays, one AudioItem per file.
     * cancel() stops it between tracks.
     */
    public static class PlaylistBuilder {

        private final String id;
        private final String title;
        String description;
        String artworkUri;
        String author;
        String category;
        String directory;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean addingTracks;
        private volatile boolean building;

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            addingTracks = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Each track takes artworkUri as it is at this call, so set it first; cancel is
                // checked before each file and keeps the tracks added so far.
                tracks.add(new AudioItem(id, files[i], at(titles, i), at(descriptions, i), at(trackTypes, i), artworkUri));
            }
            addingTracks = false;
            return this;
        }

        private static String at(String[] values, int index) {
            // Short or null arrays give null: with 3 files and 2 titles, the third track's title
            // is null.
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * Returns null when cancelled.
         */
        Playlist build() {
            building = true;
            Playlist playlist = null;
            if (!cancelled) {
                playlist = new Playlist(id, title);
                playlist.description = description;
                playlist.artworkUri = artworkUri;
                playlist.author = author;
                playlist.category = category;
                playlist.directory = directory;
                // A copy, so later addTracks calls don't change a playlist already built.
                playlist.tracks = new ArrayList<>(tracks);
            }
            building = false;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isAddingTracks() {
            return addingTracks;
        }

        boolean isBuilding() {
            return building;
        }

    }

}
