/*
 * Keeps a playlist's metadata and its tracks together, and moves them in and out of two places.
 * PlaylistLoader writes a playlist to a binary file in the app's private files directory and reads
 * it back. PlaylistExpander builds a playlist from parallel string arrays. Both track their
 * progress in the same LoaderState, held in a volatile field. Another thread can set that field to
 * CANCELLED, and the loops check it between tracks. A cancelled run publishes nothing: load keeps
 * no playlist, and build returns null.
 */
package com.ixlerel.dev30189.app171521;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. PlaylistLoader keeps it in a file of the app's files
 * directory; PlaylistExpander builds one from the string arrays of a player's resources.
 */
public class Playlist {
    /**
     * Every one of these fields, and every track field, goes through the file as an optional
     * string, so any of them may come back null after a load.
     */
    public String id;
    public String name;
    public String author;
    public String description;
    public String image;
    public String copyright;
    public String language;
    public String link;
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file: a format tag, the time it was saved, the playlist's fields,
     * then the count of tracks and each track's title, description, location and type.
     */
    public static class PlaylistLoader {
        /**
         * Only load checks for CANCELLED before it starts. save sets RUNNING whatever the state
         * was before.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * This int is written first and checked first. A file with any other first int is rejected
         * before anything else is read.
         */
        private static final int FORMAT = 0x504c5301; // "PLS" version 1

        /** Set to CANCELLED from another thread to stop a load between tracks. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * The constructor sets this for save. load replaces it only after every track has been
         * read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads fileName from the app's files directory. Throws FileNotFoundException when there
         * is no such file and IOException when it is not a readable playlist. When the state is
         * set to CANCELLED meanwhile, it stops and keeps no playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps its CANCELLED state.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            // The try-with-resources closes the stream on every exit, including the early return
            // on cancel. A missing file throws FileNotFoundException, an IOException, which the
            // catch below turns into FAILED.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                if (in.readInt() != FORMAT) {
                    throw new IOException("Not a playlist file: " + fileName);
                }
                long savedAt = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second is the name, in the order save writes them.
                Playlist p = new Playlist(readString(in), readString(in));
                p.author = readString(in);
                p.description = readString(in);
                p.image = readString(in);
                p.copyright = readString(in);
                p.language = readString(in);
                p.link = readString(in);
                // A negative count is rejected. A count larger than the data runs until a read
                // hits the end and throws EOFException.
                int count = in.readInt();
                if (count < 0) {
                    throw new IOException("Bad track count " + count + " in " + fileName);
                }
                for (int i = 0; i < count; i++) {
                    // This check runs once per track. When a cancel arrives, the partly built p is
                    // dropped, and neither timestamp nor playlist changes.
                    if (isCancelled()) {
                        return;
                    }
                    // The arguments are read as title, description, location and type, the same
                    // order save writes each track.
                    p.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // The results are published only after the last track, so a failed or cancelled
                // load never leaves half a playlist visible.
                timestamp = savedAt;
                playlist = p;
                finish();
            } catch (IOException e) {
                // A cancel made before the failure wins: the state stays CANCELLED, but the
                // exception still reaches the caller.
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
        }

        /** Writes the playlist given to the constructor to fileName, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            // With no playlist, no file is opened, so an existing file of that name is left as it
            // was.
            if (playlist == null) {
                state = LoaderState.FAILED;
                throw new IOException("No playlist to save");
            }
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name with the new content.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                // The same time is written to the file and kept in timestamp, so a later load of
                // this file sets an equal timestamp.
                long now = System.currentTimeMillis();
                out.writeInt(FORMAT);
                out.writeLong(now);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.author);
                writeString(out, playlist.description);
                writeString(out, playlist.image);
                writeString(out, playlist.copyright);
                writeString(out, playlist.language);
                writeString(out, playlist.link);
                // The count goes before the tracks so that load knows how many groups of four
                // strings to read.
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.location);
                    writeString(out, item.type);
                }
                // The flush happens before finish, so the state reaches DONE only once the
                // buffered bytes have gone to the file.
                out.flush();
                timestamp = now;
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read by a load that got to its end (or the one given to save); else null. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** RUNNING becomes DONE; a CANCELLED set meanwhile stays. */
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Each string is written as a presence flag followed, when the flag is true, by writeUTF's
         * two-byte length and the encoded text. For example, null writes one false byte, and "ab"
         * writes true, then 2, then the two characters. A string whose encoding exceeds 65535
         * bytes makes writeUTF throw UTFDataFormatException, an IOException, so the save ends
         * FAILED.
         */
        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        /**
         * This mirrors writeString. A false flag reads back as null, never as an empty string.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist with one track per file; set the metadata fields, call expand, then build.
     */
    public static class PlaylistExpander {
        public String author;
        public String description;
        public String image;
        public String copyright;
        public String language;
        public String link;
        private final Playlist playlist;
        /**
         * This reuses the loader's states, but FAILED is never set here.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one AudioItem per entry of files, with the title, description and track type at the
         * same index ("" where an array is shorter or missing). A cancel() stops it between entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled, expand adds nothing, and build returns null.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // A null files array adds no tracks but still ends in DONE.
            int count = files == null ? 0 : files.length;
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return this;
                }
                // Each file becomes the track's location. Repeated calls to expand append after
                // the tracks already added.
                playlist.tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** The playlist with the metadata fields and the expanded tracks; null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The metadata is copied when build runs, so fields set any time before build are
            // kept. Every call returns the same Playlist object.
            playlist.author = author;
            playlist.description = description;
            playlist.image = image;
            playlist.copyright = copyright;
            playlist.language = language;
            playlist.link = link;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private static String at(String[] values, int index) {
            // For titles {"A"} and index 1, the length check gives "". A null array, or a null
            // entry inside the array, also gives "".
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }
    }
}
