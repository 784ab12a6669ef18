/*
 * Models a screen's ordered track list with a cursor and repeat and shuffle modes, plus two
 * helpers. PlaylistExpander collects tracks from aligned resource arrays and expands each playlist
 * entry by parsing a bundled M3U asset; build then copies its items and metadata into a new
 * Playlist. PlaylistLoader writes a Playlist as a JSON file in app-private storage and reads it
 * back in two steps, load and then getPlaylist. The static application context is set by any
 * PlaylistExpander(Context) and used by all expanders for asset access, so a screen must create
 * one before a manager expands an M3U entry.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and its shuffle and repeat modes. The id is
 * the playlist key, such as "Audio370186/playlist_837420_417767_370186"; the part before the "/"
 * is the asset folder of its bundled songs. Screens build playlists with PlaylistExpander, and the
 * playlist managers expand, save and load them with PlaylistExpander and PlaylistLoader.
 */
public class Playlist {
    /**
     * Only next(AUTOMATIC) consults it; a manual next and previous ignore it.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Stored and saved with the playlist; the order changes only when shuffle() is called.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * How the playlist came to be: AUTOMATIC, built from the screen's resource arrays.
     */
    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track, where the repeat mode decides.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    private static final String TAG = "Playlist";

    /**
     * Set by the screens' PlaylistExpander(Context), so that the managers' expanders, made from
     * an id and a title only, can read the bundled M3U lists.
     */
    private static volatile Context applicationContext;

    public final String id;
    public final String title;
    /**
     * Derived from id by folderOf at construction, so "Audio370186/playlist_837420_417767_370186"
     * gives "Audio370186". An id without a slash, or a null id, gives "".
     */
    public final String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistLoader.save does not write this field, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Metadata that the playlist managers carry over from a playlist to its expanded copy.
    public int selection;
    public int position;
    public String mode;
    public String options;
    public long created;
    public long modified;
    public String source;
    public int version;
    public String author;
    public String description;
    public long buildTime;
    public String imageUrl;
    public String artwork;
    public String category;
    public String link;
    public String genre;
    public long dateCreated;
    public long lastModified;
    public boolean shuffle;
    public String image;
    public String owner;
    public String coverArt;

    /**
     * The constructor keeps the list it is given. build and getPlaylist pass freshly made lists,
     * and shuffle() reorders this one in place.
     */
    private final List<AudioItem> items;
    /**
     * After construction this is -1 for an empty list or a valid index. setCurrentIndex and
     * getPlaylist store any int without checking, so readers go through getItem, which returns
     * null when out of range.
     */
    private int currentIndex;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folderOf(id);
        this.items = items;
        // A non-empty list starts on its first item, so the first next() moves to index 1, not 0.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when the arrays list a non-empty playlist entry, an M3U list that the screen's
     * manager has to expand.
     */
    public static boolean isExpandable(Context context, int trackTypesResourceId,
            int trackFilesResourceId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
        String[] trackFiles = resources.getStringArray(trackFilesResourceId);
        // Walks trackTypes and reads trackFiles at the same index, so trackFiles must be at least
        // as long as trackTypes. A PLAYLIST entry whose file is "" is skipped, so a list whose
        // only playlist entry is blank gives false.
        for (int index = 0; index < trackTypes.length; index++) {
            if ((AudioItem.TrackType.fromWord(trackTypes[index]) == AudioItem.TrackType.PLAYLIST)
                    && (trackFiles[index].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists hold no state that needs settling before two of them are compared; the screens'
     * hand-over code calls this first.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an index out of range and for an item whose uri is null.
        return (item != null) ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * -1 when there is no current item.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        // Goes through getItem, so an index of -1, or one left out of range by setCurrentIndex,
        // yields null rather than throwing.
        return getItem(currentIndex);
    }

    /**
     * The index of the first item that matches item, or -1.
     */
    public int indexOf(AudioItem item) {
        // Uses AudioItem.matches, not equals, and stops at the first hit, so with duplicate tracks
        // the lowest index wins.
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).matches(item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int index = 0; index < items.size(); index++) {
            // Compares with String.equals on each item's uri; as in indexOf, the first match wins.
            if (items.get(index).uri.equals(uri)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Moves to the next item and returns it. A manual advance wraps from the last item to the
     * first. At the end of a track the repeat mode decides: ONE_TRACK stays on the item,
     * ALL_TRACKS wraps, and OFF returns null at the last item, leaving the index there.
     */
    public AudioItem next(AdvanceMode advanceMode) {
        if (items.isEmpty()) {
            return null;
        }
        // ONE_TRACK repeats only at the end of a track and only with a valid current index. With
        // an invalid index the method falls through to the normal step.
        if ((advanceMode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // From an index of -1 this gives 0, so next on a playlist with no current item starts at
        // the first track.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // Worked case with 3 items and index 2: index becomes 3, past the end. AUTOMATIC with
            // OFF returns null and keeps 2; any other combination sets 0 and returns the first
            // item.
            if ((advanceMode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
                return null;
            }
            index = 0;
        }
        currentIndex = index;
        return getCurrentItem();
    }

    /**
     * Moves to the previous item and returns it, wrapping from the first item to the last.
     */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // Worked case: from index 0 the step gives -1, which wraps to size - 1, that is 2 for 3
        // items. From -1 it gives -2, which also wraps to the last item.
        int index = currentIndex - 1;
        if (index < 0) {
            index = items.size() - 1;
        }
        currentIndex = index;
        return getCurrentItem();
    }

    /**
     * Puts the items in a random order; the current item stays current at its new index.
     */
    public void shuffle() {
        // The current item is captured before shuffling because its index changes, and
        // List.indexOf finds it again afterwards. With no current item the index is left as it
        // was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * The same playlist by identifier, whatever its tracks or order; false for null.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another playlist whose id is also null.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Lengths are compared first, then the items pairwise with AudioItem.matches, stopping at
        // the first difference.
        if ((other == null) || (other.size() != items.size())) {
            return false;
        }
        for (int index = 0; index < items.size(); index++) {
            if (!items.get(index).matches(other.items.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same object, or a playlist equal to this one: the same identifier and the same tracks
     * in the same order. A reloaded or re-expanded copy whose tracks changed does not match.
     */
    public boolean matches(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Both checks are required, so the same id with a reordered track list is not a match,
        // although isSameAs alone would accept it.
        return isSameAs(other) && hasSameOrder(other);
    }

    /**
     * Builds playlists. Screens use PlaylistExpander(Context) with fromResources, or with no
     * tracks for the empty shell they hand to their manager. Managers use
     * PlaylistExpander(id, title) and addTracks, which expands each playlist entry, a bundled M3U
     * list in the playlist folder, into its tracks. build returns null when the expander was
     * cancelled or a list could not be read. cancel may come from another thread.
     */
    public static class PlaylistExpander {
        /**
         * The playlist id. The context constructor leaves it null; the built playlist then has a
         * null id, and M3U paths use no folder.
         */
        public String key;
        public String title;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public int selection;
        public int position;
        public String mode;
        public String options;
        public long created;
        public long modified;
        public String source;
        public int version;
        public String author;
        public String description;
        public long buildTime;
        public String imageUrl;
        public String artwork;
        public String category;
        public String link;
        public String genre;
        public long dateCreated;
        public long lastModified;
        public boolean shuffle;
        public String image;
        public String owner;
        public String coverArt;

        /**
         * Collects tracks across several addTracks calls. build copies it, so tracks added after
         * build do not change an earlier result.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Goes from PENDING to RUNNING on the first addTracks, to FAILED when a list cannot be
         * read, to FINISHED in build and to CANCELLED in cancel. It is volatile so that the loops
         * see a cancel made on another thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            // Only stores the application context in the shared static field; key and title stay
            // null.
            applicationContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResourceId,
                int titlesResourceId, int descriptionsResourceId, int trackTypesResourceId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResourceId),
                    resources.getStringArray(titlesResourceId),
                    resources.getStringArray(descriptionsResourceId),
                    resources.getStringArray(trackTypesResourceId));
        }

        /**
         * Adds one track per entry of the aligned arrays, and the tracks of each playlist entry.
         * Stops at once when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only a pending expander becomes RUNNING. A FAILED or CANCELLED state is left as it
            // is, so an earlier failure still makes build return null.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // files, titles, descriptions and trackTypes are read at the same index and must be
            // aligned; the length of files sets the count. The cancel check runs before each
            // entry.
            for (int index = 0; (index < files.length) && !isCancelled(); index++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromWord(trackTypes[index]);
                if (trackType == AudioItem.TrackType.PLAYLIST) {
                    // A playlist entry adds the tracks it lists, never an item for the list file
                    // itself, and titles[index] is not used for it.
                    addListTracks(files[index], descriptions[index]);
                }
                else {
                    items.add(new AudioItem(files[index], titles[index], descriptions[index],
                            trackType));
                }
            }
            return this;
        }

        /**
         * Reads an M3U list: "#EXTINF:seconds,Artist - Title" names the next entry, "#EXTALB:"
         * its album. An entry with a URL is a remote file, or a live stream when its length is
         * -1; any other entry is an asset of the playlist folder. Each track takes the
         * description of the list entry.
         */
        private void addListTracks(String file, String listDescription) {
            // Worked path: key "Audio370186/playlist_837420_417767_370186" and file "songs.m3u"
            // give "Audio370186/songs.m3u". With no folder, the file name alone is the asset path.
            String folder = folderOf(key);
            String path = folder.isEmpty() ? file : folder + "/" + file;
            // applicationContext must have been set by a PlaylistExpander(Context) before this
            // runs. try-with-resources closes the reader even when reading throws.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    applicationContext.getAssets().open(path), StandardCharsets.UTF_8))) {
                // These hold the tags seen since the last entry and are reset after each entry, so
                // an #EXTINF or #EXTALB line applies only to the next URL or path.
                String trackTitle = null;
                String artist = null;
                String album = null;
                boolean live = false;
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Worked line "#EXTINF:-1,Artist - Title": the text between index 8 and
                        // the comma is "-1", so live is true. The rest splits at " - " into artist
                        // "Artist" and title "Title".
                        int comma = line.indexOf(',');
                        live = line.substring(8, comma).trim().equals("-1");
                        trackTitle = line.substring(comma + 1).trim();
                        int dash = trackTitle.indexOf(" - ");
                        // The test is dash > 0, not >= 0, so a title that starts with " - " keeps
                        // its full text and gets no artist.
                        if (dash > 0) {
                            artist = trackTitle.substring(0, dash);
                            trackTitle = trackTitle.substring(dash + 3);
                        }
                    }
                    else if (line.startsWith("#EXTALB:")) {
                        album = line.substring(8).trim();
                    }
                    else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Any non-blank line that does not start with # is an entry, and other #
                        // lines are ignored. Without an http or https scheme the entry is an
                        // asset, whatever live says.
                        AudioItem.TrackType trackType = AudioItem.TrackType.ASSET;
                        if (line.startsWith("http://") || line.startsWith("https://")) {
                            trackType = live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.URL;
                        }
                        // Without an #EXTINF title, the entry's own text becomes the title.
                        AudioItem item = new AudioItem(line,
                                (trackTitle != null) ? trackTitle : line, listDescription,
                                trackType);
                        item.artist = artist;
                        item.album = album;
                        items.add(item);
                        trackTitle = null;
                        artist = null;
                        album = null;
                        live = false;
                    }
                }
            } catch (IOException exception) {
                // The failure is recorded rather than thrown, so addTracks goes on with later
                // entries, but build will return null.
                Log.e(TAG, "Cannot read the list " + path, exception);
                state = PlaylistLoader.LoaderState.FAILED;
            }
        }

        /**
         * Null when cancelled or when a list could not be read.
         */
        public Playlist build() {
            // Cancellation overrides everything else, and a failed read of any one list discards
            // the whole result.
            if (isCancelled() || (state == PlaylistLoader.LoaderState.FAILED)) {
                return null;
            }
            state = PlaylistLoader.LoaderState.FINISHED;
            // Passes a copy of items, so the expander can keep collecting without changing this
            // playlist, and a second build gives a fresh copy.
            Playlist playlist = new Playlist(key, title, new ArrayList<>(items));
            // Every metadata field is copied one by one. A field added to both classes must also
            // be added here, in getPlaylist and in toJson.
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.selection = selection;
            playlist.position = position;
            playlist.mode = mode;
            playlist.options = options;
            playlist.created = created;
            playlist.modified = modified;
            playlist.source = source;
            playlist.version = version;
            playlist.author = author;
            playlist.description = description;
            playlist.buildTime = buildTime;
            playlist.imageUrl = imageUrl;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.link = link;
            playlist.genre = genre;
            playlist.dateCreated = dateCreated;
            playlist.lastModified = lastModified;
            playlist.shuffle = shuffle;
            playlist.image = image;
            playlist.owner = owner;
            playlist.coverArt = coverArt;
            return playlist;
        }

        public void cancel() {
            // Only sets the flag. addTracks and addListTracks check it between entries and between
            // lines, and build then returns null.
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
    }

    /**
     * The part of a playlist key before the "/", or "" without one.
     */
    private static String folderOf(String id) {
        // With slash > 0, a leading slash gives "", so "/x" yields "". A null id also gives ""
        // without calling indexOf.
        int slash = (id != null) ? id.indexOf('/') : -1;
        return (slash > 0) ? id.substring(0, slash) : "";
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time of saving, and loads it back.
     * load reads the file and its timestamp only, so a manager can reject a stale file before
     * getPlaylist builds the playlist. A file that is not a saved playlist leaves the loader
     * failed. state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * It is volatile so that a cancel from another thread is seen. load and save set RUNNING,
         * then FAILED on error, or FINISHED unless the loader was cancelled in the meantime.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * The parsed file, kept between load and getPlaylist. It stays null until a load has
         * parsed a file, which is what getPlaylist tests.
         */
        private JSONObject saved;

        public PlaylistLoader() {
        }

        /**
         * save writes the playlist given here; load and getPlaylist do not use it.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing, so saved stays null and
            // getPlaylist returns null.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            // The whole file is read into memory in 8 KB chunks before parsing, because JSONObject
            // needs the complete text.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream input = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    content.write(buffer, 0, count);
                }
            } catch (IOException exception) {
                state = LoaderState.FAILED;
                throw exception;
            }
            try {
                saved = new JSONObject(content.toString("UTF-8"));
                // getLong makes the timestamp mandatory: a file without one throws JSONException
                // and fails the load.
                timestamp = saved.getLong("timestamp");
            } catch (JSONException exception) {
                Log.e(TAG, "Not a saved playlist: " + filename, exception);
                state = LoaderState.FAILED;
                return;
            }
            // A cancel during reading leaves CANCELLED in place, but saved is already set, and
            // getPlaylist looks only at saved.
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * Builds the playlist that load read, or returns null when nothing was read.
         */
        public Playlist getPlaylist(Context context) {
            if (saved == null) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            // optJSONArray gives null for a missing items key, which yields an empty playlist
            // whose currentIndex defaults to -1.
            JSONArray savedItems = saved.optJSONArray("items");
            for (int index = 0; (savedItems != null) && (index < savedItems.length()); index++) {
                JSONObject savedItem = savedItems.optJSONObject(index);
                // trackType must hold the name of an AudioItem.TrackType constant, or valueOf
                // throws IllegalArgumentException. Renaming enum constants therefore breaks files
                // saved earlier.
                AudioItem item = new AudioItem(savedItem.optString("uri", null),
                        savedItem.optString("title", null),
                        savedItem.optString("description", null),
                        AudioItem.TrackType.valueOf(savedItem.optString("trackType")));
                item.artist = savedItem.optString("artist", null);
                item.album = savedItem.optString("album", null);
                item.year = savedItem.optString("year", null);
                items.add(item);
            }
            Playlist loaded = new Playlist(saved.optString("id", null),
                    saved.optString("title", null), items);
            // Falls back to the constructor's value, 0 or -1, when the file has no currentIndex.
            loaded.currentIndex = saved.optInt("currentIndex", loaded.currentIndex);
            loaded.ownerClassName = saved.optString("ownerClassName", null);
            // Mode enums are stored by name: a missing key falls back to the default constant,
            // while an unknown name makes valueOf throw.
            loaded.loadMode = LoadMode.valueOf(saved.optString("loadMode", LoadMode.AUTOMATIC.name()));
            loaded.shuffleMode = ShuffleMode.valueOf(
                    saved.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            loaded.repeatMode = RepeatMode.valueOf(
                    saved.optString("repeatMode", RepeatMode.OFF.name()));
            // Numeric and boolean fields default to 0 or false when absent; string fields fall
            // back to null.
            loaded.selection = saved.optInt("selection");
            loaded.position = saved.optInt("position");
            loaded.mode = saved.optString("mode", null);
            loaded.options = saved.optString("options", null);
            loaded.created = saved.optLong("created");
            loaded.modified = saved.optLong("modified");
            loaded.source = saved.optString("source", null);
            loaded.version = saved.optInt("version");
            loaded.author = saved.optString("author", null);
            loaded.description = saved.optString("description", null);
            loaded.buildTime = saved.optLong("buildTime");
            loaded.imageUrl = saved.optString("imageUrl", null);
            loaded.artwork = saved.optString("artwork", null);
            loaded.category = saved.optString("category", null);
            loaded.link = saved.optString("link", null);
            loaded.genre = saved.optString("genre", null);
            loaded.dateCreated = saved.optLong("dateCreated");
            loaded.lastModified = saved.optLong("lastModified");
            loaded.shuffle = saved.optBoolean("shuffle");
            loaded.image = saved.optString("image", null);
            loaded.owner = saved.optString("owner", null);
            loaded.coverArt = saved.optString("coverArt", null);
            return loaded;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name. toJson runs inside the try, so
            // a JSON error is wrapped in IOException and callers handle a single exception type.
            try (OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The stamp is the time of saving, not any of the playlist's own date fields.
                output.write(toJson(playlist, System.currentTimeMillis()).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException exception) {
                state = LoaderState.FAILED;
                throw exception;
            } catch (JSONException exception) {
                state = LoaderState.FAILED;
                throw new IOException(exception);
            }
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray savedItems = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Android's JSONObject.put removes the key when the value is null, so null fields
                // are left out of the file and read back as null through optString's fallback.
                savedItems.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("trackType", item.trackType.name()));
            }
            // These keys must match the ones read in load and getPlaylist; timestamp is the only
            // one load requires.
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("items", savedItems)
                    .put("currentIndex", playlist.currentIndex)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("loadMode", playlist.loadMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("selection", playlist.selection)
                    .put("position", playlist.position)
                    .put("mode", playlist.mode)
                    .put("options", playlist.options)
                    .put("created", playlist.created)
                    .put("modified", playlist.modified)
                    .put("source", playlist.source)
                    .put("version", playlist.version)
                    .put("author", playlist.author)
                    .put("description", playlist.description)
                    .put("buildTime", playlist.buildTime)
                    .put("imageUrl", playlist.imageUrl)
                    .put("artwork", playlist.artwork)
                    .put("category", playlist.category)
                    .put("link", playlist.link)
                    .put("genre", playlist.genre)
                    .put("dateCreated", playlist.dateCreated)
                    .put("lastModified", playlist.lastModified)
                    .put("shuffle", playlist.shuffle)
                    .put("image", playlist.image)
                    .put("owner", playlist.owner)
                    .put("coverArt", playlist.coverArt);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
