/*
 * Rows sit in items and never move, while order maps play positions to rows. next and previous
 * convert the current row to a position with positionOf, take a step, and convert back with
 * indexAt, so shuffling only rewrites order. Builder gathers tracks from resource arrays and
 * fetches feeds over HTTP, behind a small state machine that a cancel from another thread can
 * stop. build then copies the builder's fields into a new Playlist with an unshuffled order.
 * PlaylistStore saves the whole playlist, including order and the current row, as JSON with a
 * timestamp; a reader calls open and then readPlaylist on the same store.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's playlist: its tracks, the current track, the play order and the modes. One instance
 * is shared by reference between the screen, the audio service and the playlist manager. Rows
 * never move: shuffling changes only the play order that next and previous follow.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How the playlist's feeds are expanded: by its manager, as soon as there is no fresh copy.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the player moves on: the user asked (MANUAL) or the track came to its end (AUTOMATIC).
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Shared by every playlist and made on first use by prepare under the class lock, so all
     * shuffles draw from one generator.
     */
    private static Random random;

    /** Asset folder and playlist name, e.g. "Audio20335/playlist_211336_27966_20335". */
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String storageLocation;
    public long dateCreated;
    public long dateModified;
    /** Asset sub-folder of the bundled tracks: the id up to its last '/'. */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored with the playlist by PlaylistStore; a new or built playlist starts
     * Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Filled only through setItems, which also keeps order the same length.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order when shuffled: order[position] is a row index. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; next from there goes to the first position, and previous under
     * ALL_TRACKS goes to the last.
     */
    private int currentIndex = -1;

    /**
     * Package-private: instances come from Builder.build or PlaylistStore.readPlaylist.
     */
    Playlist() {
    }

    /**
     * @return true when one of the rows is a track whose type expands (a feed), so the playlist
     * is built by its manager rather than in place
     */
    static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        // Walks only as far as the shorter array. A blank file entry does not count, and an
        // unknown type name makes valueOf throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the random source that shuffle uses.
     */
    static synchronized void prepare() {
        // Checked under the class lock, so concurrent first calls still make a single Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true for the same playlist (same id), whichever instance holds it; false for null
     */
    public boolean matches(Playlist other) {
        // A playlist without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true when other is this very instance
     */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * @return true when the other list has the same play order
     */
    public boolean isSameOrder(Playlist other) {
        // Needs the same length and the same row at every position; two freshly built playlists of
        // equal size compare equal, since both hold the identity order.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the item at the row, or null when there is no such row
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the current row, or -1 for none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Excluding -1 keeps "no current track" from matching a caller's -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the row of the same track, or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.areSame for the test, so the first such row wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the first row with that uri, or -1
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no row, not even a row whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the uri of the row, or null when there is no such row
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in play order (the shuffled order unless the mode is SEQUENTIAL);
     * from no current track that is the first. An automatic advance under ONE_TRACK stays on the
     * current track; ALL_TRACKS wraps from the last track to the first; otherwise the end stops.
     *
     * @return true when it moved (or repeats), false at the end of the list
     */
    public boolean next(AdvanceType advanceType) {
        // Only an automatic advance repeats one track; a manual next under ONE_TRACK moves on as
        // it would under OFF.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example under SHUFFLE with order [2, 0, 1]: current row 0 sits at position 1, so the
        // next position is 2 and the new row is order[2] = 1. From row 1 the next position would
        // be 3, which is past the end.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // The empty check stops ALL_TRACKS from wrapping to position 0 of a list with no rows.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; ALL_TRACKS wraps from the first to the last.
     *
     * @return true when it moved, false at the start of the list
     */
    public boolean previous() {
        // There is no repeat case here, so ONE_TRACK steps back as OFF does. From no current track
        // the position is -2, which wraps to the last track only under ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Deals a new random play order. The rows and the current row stay where they are.
     */
    public void shuffle() {
        // prepare runs first because random may not exist yet. The new order is followed only
        // while shuffleMode is SHUFFLE, and this method leaves the mode unchanged.
        prepare();
        // Fisher–Yates: each position, from the end, swaps with a random one at or before it, so
        // every order is equally likely; with fewer than two rows nothing changes.
        for (int i = order.length - 1; i > 0; i--) {
            // The bound i + 1 lets j equal i, which leaves that row in place.
            int j = random.nextInt(i + 1);
            int row = order[i];
            order[i] = order[j];
            order[j] = row;
        }
    }

    private int positionOf(int index) {
        // In SEQUENTIAL mode the position is the row itself; an invalid row such as -1 gives -1,
        // so the next step lands on position 0.
        if (!isValidIndex(index) || shuffleMode == ShuffleMode.SEQUENTIAL) {
            return isValidIndex(index) ? index : -1;
        }
        // Linear search of order for the row; a row missing from order also gives -1.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // Reverses positionOf; in SEQUENTIAL mode position and row are the same number.
        return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
    }

    private void setItems(List<AudioItem> tracks, int[] playOrder) {
        items.clear();
        // Copies the references, so later changes to the caller's list do not reach items.
        items.addAll(tracks);
        order = playOrder;
        // A missing or mismatched order falls back to the identity: 3 rows with a saved order [2,
        // 0] give [0, 1, 2].
        if (order == null || order.length != items.size()) {
            order = new int[items.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
        }
    }

    /**
     * Builds a playlist from the four parallel string-arrays of a screen (files, titles,
     * descriptions, track types). Screens use it in place on the main thread; a playlist manager
     * uses it on its worker thread to expand feeds, and may cancel it from the main thread.
     */
    public static class Builder {
        /**
         * PENDING between addTracks calls, RUNNING while one runs, DONE after build and FAILED
         * after a feed error; CANCELLED is final, and moveTo will not leave it.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String playlistId;
        public String name;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String storageLocation;
        public long dateCreated;
        public long dateModified;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Collects rows across addTracks calls; build copies them into the playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel and the is* queries run on threads other than the build.
         */
        private volatile State state = State.PENDING;
        /** The feed being fetched, so cancel can cut it off. */
        private volatile HttpURLConnection connection;

        /**
         * @param context the screen the playlist belongs to; it is the default owner
         */
        public Builder(Context context) {
            // Takes the runtime class name of the passed context; playlistId and name stay null,
            // so build gives folder "".
            ownerClassName = context.getClass().getName();
        }

        public Builder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Adds the tracks of the four string-array resources.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources res = context.getResources();
            // titles, descriptions and trackTypes are indexed by the files row, so each needs at
            // least as many entries as files; extra entries are ignored.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /**
         * Adds one track per row. A feed row is expanded: the feed is fetched over HTTP and each
         * of its items with an enclosure becomes an episode (its title, description and enclosure
         * url). A feed that cannot be read fails the build.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Fails only after a cancel, and the builder is then returned unchanged.
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            try {
                // The cancel check runs before each row, so rows after a cancelled feed are never
                // added.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // An unknown type name throws IllegalArgumentException, which the
                    // RuntimeException catch rethrows.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type.isExpandable()) {
                        addFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Back to PENDING so that further addTracks calls and build can follow; after a
                // cancel, moveTo leaves CANCELLED in place.
                moveTo(State.PENDING);
            } catch (IOException | XmlPullParserException e) {
                // A cancel cuts the feed off; that is no failure.
                if (moveTo(State.FAILED)) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {
                // The connection cut off by a cancel may fail this way too (NullPointerException).
                if (!isCancelled()) {
                    throw e;
                }
            }
            return this;
        }

        private void addFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(address).openConnection();
            // Published before the cancel check: either cancel finds this connection and
            // disconnects it, or the check below sees the cancel, so no cancel is missed.
            connection = feed;
            try {
                if (isCancelled()) {
                    return;
                }
                XmlPullParser parser = Xml.newPullParser();
                // getInputStream makes the request; a null encoding lets the parser take the
                // encoding from the XML declaration.
                parser.setInput(feed.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    // Each item start tag begins a fresh episode. Title, description or enclosure
                    // tags outside an item, such as the channel's own title, are skipped because
                    // episode is null then.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.EPISODE);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("title".equals(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag.
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            // Null when the enclosure has no url attribute.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // Items without an enclosure url are dropped: a feed with three items, one
                        // of them lacking an enclosure, adds two episodes.
                        if (episode != null && episode.uri != null) {
                            tracks.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // Cleared before disconnecting so that a later cancel has nothing left to cut off.
                connection = null;
                feed.disconnect();
            }
        }

        /**
         * @return the playlist, or null when the build failed or was cancelled
         */
        public Playlist build() {
            // FAILED or CANCELLED give null; otherwise the state becomes DONE.
            if (state == State.FAILED || !moveTo(State.DONE)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            // Takes the part before the last '/': "Audio20335/playlist_211336_27966_20335" gives
            // "Audio20335", and an id without a '/' or starting with one gives "".
            playlist.folder = playlistId != null && playlistId.lastIndexOf('/') > 0
                    ? playlistId.substring(0, playlistId.lastIndexOf('/')) : "";
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.storageLocation = storageLocation;
            playlist.dateCreated = dateCreated;
            playlist.dateModified = dateModified;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A null order gives the identity order, so a built playlist starts unshuffled.
            playlist.setItems(tracks, null);
            return playlist;
        }

        /** Moves to the state unless cancelled; a cancel is never overwritten. */
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Stops a pending or running build, also from another thread; a feed being read is cut
         * off.
         */
        public void cancel() {
            synchronized (this) {
                // DONE, FAILED or an earlier cancel leave the builder alone.
                if (state != State.PENDING && state != State.RUNNING) {
                    return;
                }
                // Set under the same lock as moveTo, so the worker cannot overwrite it.
                state = State.CANCELLED;
            }
            // Read once into a local, since the worker clears the field when its feed ends.
            // Disconnecting makes the blocked read throw, which addTracks treats as a cancel.
            HttpURLConnection feed = connection;
            if (feed != null) {
                feed.disconnect();
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist with the time of saving to a JSON file in app storage, and reads it back.
     * A reader opens the file (which reads the timestamp) and then reads the playlist.
     */
    public static class PlaylistStore {
        /**
         * Same lifecycle names as the builder's, but assigned directly; nothing in this class sets
         * CANCELLED, so a caller sets it through state.
         */
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a read. */
        public volatile StoreState state = StoreState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;
        /**
         * Null for a store made to read.
         */
        private final Playlist playlist;
        /**
         * The parsed file, set by a completed open and read by readPlaylist.
         */
        private JSONObject stored;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A cancel during the read returns with the state
         * CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is no playlist file
         */
        public void open(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            try {
                // Opens a file in the app's private storage; a missing one throws
                // FileNotFoundException, which is an IOException, so the catch below marks FAILED.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The cancel check follows each read, so at most one more 8192-byte chunk is
                    // read after a cancel, and it is not kept.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // Returns with state CANCELLED and, on a first open, stored still null, so
                    // readPlaylist then throws.
                    return;
                }
                // UTF-8 matches the encoding that write uses.
                stored = new JSONObject(text.toString("UTF-8"));
                timestamp = stored.getLong("timestamp");
                // Only checks that the playlist object exists, so a file without one fails here
                // rather than in readPlaylist.
                stored.getJSONObject("playlist");
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                // JSON errors are wrapped so callers handle a single IOException type.
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /**
         * @return the playlist of the opened file
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // open must have succeeded first.
            if (stored == null) {
                throw new IOException("no playlist file open");
            }
            try {
                JSONObject json = stored.getJSONObject("playlist");
                Playlist read = new Playlist();
                // Fields written as null were dropped by put, so they come back as null through
                // the null fallback.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.link = json.optString("link", null);
                read.storageLocation = json.optString("storageLocation", null);
                // 0 when absent.
                read.dateCreated = json.optLong("dateCreated");
                read.dateModified = json.optLong("dateModified");
                read.folder = json.optString("folder", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                // Optional: a playlist saved without an expand mode has no such key and reads back
                // with null.
                if (json.has("expandMode")) {
                    read.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                }
                // These keys, currentIndex, items, order and each item's trackType are required; a
                // missing one raises JSONException and the read fails.
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                // Restored as saved; -1 means no current track.
                read.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem track = new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("trackType")));
                    track.artist = item.optString("artist", null);
                    track.album = item.optString("album", null);
                    track.year = item.optString("year", null);
                    tracks.add(track);
                }
                JSONArray order = json.getJSONArray("order");
                int[] playOrder = new int[order.length()];
                for (int i = 0; i < playOrder.length; i++) {
                    playOrder[i] = order.getInt(i);
                }
                // A saved order of the wrong length is replaced by the identity order.
                read.setItems(tracks, playOrder);
                return read;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(Context context, String fileName) throws IOException {
            // Needs the playlist given to the constructor.
            state = StoreState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("storageLocation", playlist.storageLocation);
                json.put("dateCreated", playlist.dateCreated);
                json.put("dateModified", playlist.dateModified);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                // put with null removes the key, so a playlist without an expand mode gets no
                // expandMode entry.
                json.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.items) {
                    items.put(new JSONObject().put("uri", track.uri).put("title", track.title)
                            .put("description", track.description).put("artist", track.artist)
                            .put("album", track.album).put("year", track.year)
                            .put("trackType", track.trackType.name()));
                }
                json.put("items", items);
                JSONArray order = new JSONArray();
                // Saving order keeps a shuffled play order across a save and restore.
                for (int row : playlist.order) {
                    order.put(row);
                }
                json.put("order", order);
                // Also kept in the field, so the writer knows the stamp without reopening the
                // file.
                timestamp = System.currentTimeMillis();
                // The file holds {"timestamp": ..., "playlist": {...}}, the layout that open and
                // readPlaylist expect.
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }
    }
}
