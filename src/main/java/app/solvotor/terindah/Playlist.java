package app.solvotor.terindah;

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
 * A player's playlist: its metadata, where playback stands, and its tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String creator;
    public String imageUrl;
    public String date;
    public String artist;
    public String album;
    public String genre;
    public int currentIndex;
    public int repeatMode;
    public boolean shuffle;
    /** The playback position in the current track, in milliseconds. */
    public long position;
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * JSONObject.put with a null value removes the key, so null metadata is left out of the file
     * and reads back as null.
     */
    private JSONObject header() throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("creator", creator).put("imageUrl", imageUrl).put("date", date)
                .put("artist", artist).put("album", album).put("genre", genre)
                .put("currentIndex", currentIndex).put("repeatMode", repeatMode)
                .put("shuffle", shuffle).put("position", position);
    }

    private static Playlist fromHeader(JSONObject header) {
        Playlist playlist = new Playlist(header.optString("id", null), header.optString("title", null));
        playlist.description = header.optString("description", null);
        playlist.creator = header.optString("creator", null);
        playlist.imageUrl = header.optString("imageUrl", null);
        playlist.date = header.optString("date", null);
        playlist.artist = header.optString("artist", null);
        playlist.album = header.optString("album", null);
        playlist.genre = header.optString("genre", null);
        // Missing numbers read back as 0, and a missing shuffle reads back as false.
        playlist.currentIndex = header.optInt("currentIndex");
        playlist.repeatMode = header.optInt("repeatMode");
        playlist.shuffle = header.optBoolean("shuffle");
        playlist.position = header.optLong("position");
        return playlist;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file. The file is plain text: the
     * time it was saved on the first line, the playlist's metadata as a JSON object on the second,
     * then one JSON object a track. Setting {@link #state} to {@link State#CANCELLED} stops a read
     * or a write between tracks.
     */
    public static final class PlaylistLoader {

        public enum State { READY, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen between tracks.
         */
        public volatile State state = State.READY;
        /** When the playlist read was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject header;
        /**
         * Held here until toPlaylist copies them into a new Playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        /** A loader that reads. */
        public PlaylistLoader() {
        }

        /** A loader that writes the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        /**
         * Reads the file: the timestamp first, then the rest for {@link #toPlaylist(Context)}.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        public void read(Context context, String filename) throws IOException {
            // A loader cancelled before it began neither reads nor changes state.
            if (!begin(State.READING)) {
                return;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // String.valueOf turns a missing line into "null", which fails to parse. A
                // truncated file therefore fails as unreadable, not with a NullPointerException.
                timestamp = Long.parseLong(String.valueOf(reader.readLine()));
                header = new JSONObject(String.valueOf(reader.readLine()));
                // Cleared so that a second read does not append to the first.
                tracks.clear();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        // Returns without marking READ. The header and the tracks read so far
                        // stay, so toPlaylist still builds from them.
                        return;
                    }
                    JSONObject track = new JSONObject(line);
                    tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("path", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                end(State.READ);
            } catch (NumberFormatException | JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * The playlist that {@link #read(Context, String)} read, or null when it read none.
         */
        public Playlist toPlaylist(Context context) {
            // Null until a read gets past the second line.
            if (header == null) {
                return null;
            }
            Playlist read = fromHeader(header);
            // The tracks are copied, so later reads don't change a returned playlist.
            read.tracks.addAll(tracks);
            return read;
        }

        /**
         * Writes the playlist, stamped with the current time. A cancelled write leaves no file.
         */
        public void write(Context context, String filename) throws IOException {
            if (!begin(State.WRITING)) {
                return;
            }
            // Stamped before the file is opened, so the stamp also stands for a write that fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name.
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(timestamp + "\n" + playlist.header() + "\n");
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        // Breaks rather than returns, so the writer closes before the file is
                        // deleted below.
                        break;
                    }
                    writer.write(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("description", track.description).put("type", track.type) + "\n");
                }
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // JSONException is not an IOException, so it is wrapped to keep the declared
                // throws.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (isCancelled()) {
                context.deleteFile(filename);
            }
            // end keeps CANCELLED, so a cancelled write never reads as WRITTEN.
            end(State.WRITTEN);
        }

        /** False when the loader was cancelled before it began. */
        private synchronized boolean begin(State running) {
            if (isCancelled()) {
                return false;
            }
            state = running;
            return true;
        }

        private synchronized void end(State done) {
            if (!isCancelled()) {
                state = done;
            }
        }
    }

    /**
     * Builds a playlist of the given id and title from the players' four parallel string arrays,
     * with the metadata and playback state that its fields are given.
     */
    public static final class PlaylistExpander {

        private enum Step { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String creator;
        public String imageUrl;
        public String date;
        public String artist;
        public String album;
        public String genre;
        public int currentIndex;
        public int repeatMode;
        public boolean shuffle;
        public long position;

        private final Playlist playlist;
        /**
         * Volatile so that a cancel from another thread stops the loop in addTracks.
         */
        private volatile Step step = Step.PENDING;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds a track for each file, stopping when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Only a pending expander becomes RUNNING. A cancelled one stays cancelled and adds
            // nothing.
            synchronized (this) {
                if (step == Step.PENDING) {
                    step = Step.RUNNING;
                }
            }
            // files sets the count. The other three arrays must be at least as long, or an
            // ArrayIndexOutOfBoundsException ends the loop with the tracks added so far kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the fields in on every call and returns the same instance. A cancelled expander
         * still returns the tracks it added.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.creator = creator;
            playlist.imageUrl = imageUrl;
            playlist.date = date;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.currentIndex = currentIndex;
            playlist.repeatMode = repeatMode;
            playlist.shuffle = shuffle;
            playlist.position = position;
            synchronized (this) {
                // A cancel stays a cancel even after build.
                if (step != Step.CANCELLED) {
                    step = Step.DONE;
                }
            }
            return playlist;
        }

        public synchronized void cancel() {
            step = Step.CANCELLED;
        }

        public boolean isCancelled() {
            return step == Step.CANCELLED;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }

        public boolean isPending() {
            return step == Step.PENDING;
        }
    }
}
