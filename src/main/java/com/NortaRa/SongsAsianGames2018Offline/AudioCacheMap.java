/*
 * Keeps one cache file's state in two hash maps guarded by the instance lock and converts it to
 * and from a flat binary file. Writers create items on demand through itemFor, and readers return
 * defaults or copies, so no caller holds a live CacheItem. Of the setters, only setStatus reports
 * to the status listener. save and load share one field order, so the format must change in both
 * together. mergeFrom folds one map into another.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map of one cache file: a CacheItem and an int value (a playback position or
 * progress) per key, the key being the media URI. Every member may be called from any thread.
 * Setting the status, the cached flag or the file name of an unknown key creates its item.
 */
public class AudioCacheMap {

    /**
     * Told when a file that a map deleted is gone, or could not be deleted.
     */
    public interface AudioCacheDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A map that stands for "no map yet"; AudioCacheService replaces it with a new one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile so a listener set on one thread is seen by setStatus on another without taking the
     * lock.
     */
    public volatile AudioCacheControl.AudioCacheStatusListener statusListener;

    /**
     * Maps made by load or EMPTY start with none.
     */
    public volatile AudioCacheDeleteListener deleteListener;

    /**
     * Every access is inside a synchronized method or block on this map, which the HashMap needs.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Kept apart from items, so a key may have a value without an item or the other way round.
     * save writes them as two sections.
     */
    private final Map<String, Integer> values = new HashMap<>();

    public AudioCacheMap(AudioCacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Replaces any earlier value, and no listener is told.
     */
    public synchronized void setValue(String key, int value) {
        values.put(key, value);
    }

    /**
     * The status listener is told after the lock is released, so it may call back into the map.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            itemFor(key).state = status;
        }
        // The field is read once into a local, so a concurrent change cannot null it between the
        // check and the call.
        AudioCacheControl.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized void setFilename(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * False both for an unknown key and for a known one not flagged cached.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * A copy of the key's item, or null for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return null;
        }
        // A new object, so a caller changing it or reading it later never races with the setters.
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.state = item.state;
        copy.fileName = item.fileName;
        return copy;
    }

    /**
     * The key's status; NONE for an unknown key.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return CacheItem.CacheState.NONE;
        }
        return item.state;
    }

    /**
     * The absolute path of a key's file, or of a file name (the callers pass either). A key with
     * no file name, or an empty name, gives "".
     */
    public synchronized String getPath(String keyOrFileName) {
        if (keyOrFileName == null) {
            return "";
        }
        // The argument is looked up as a key first. With no item under "x.mp3", the argument
        // itself is the file name, giving <tmpdir>/audio_cache/x.mp3.
        CacheItem item = items.get(keyOrFileName);
        String fileName = (item != null) ? item.fileName : keyOrFileName;
        if ((fileName == null) || (fileName.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * The folder of the downloaded files: "audio_cache" in the temporary-files folder, which
     * Android sets to the app's cache folder when the app starts. The system may clear it, so a
     * cached flag is trusted only together with its file.
     */
    public String getDirectory() {
        // Computed on every call, so a changed java.io.tmpdir property takes effect on the next
        // call.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The file name for a key: the hash of the key, then the last segment of its path with
     * every character other than letters, digits, '.', '-' and '_' left out, for example
     * "5e1d3a0b_track1.ogg". The same key always gives the same name.
     */
    public String createFilename(String key) {
        String segment = key;
        int query = segment.indexOf('?');
        if (query >= 0) {
            segment = segment.substring(0, query);
        }
        // With no '/', lastIndexOf gives -1 and the whole string is kept.
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        StringBuilder name = new StringBuilder(Integer.toHexString(key.hashCode()));
        String kept = segment.replaceAll("[^A-Za-z0-9._-]", "");
        if (kept.length() > 0) {
            name.append('_').append(kept);
        }
        return name.toString();
    }

    /**
     * Copies every item and value of the other map into this one; the other map's win. The
     * listeners stay as they are, and the other map is left unchanged.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and applied under this one's, never holding
        // both, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> otherItems = new HashMap<>();
        Map<String, Integer> otherValues;
        synchronized (other) {
            for (String key : other.items.keySet()) {
                // getItem returns copies, so the two maps never share a CacheItem.
                otherItems.put(key, other.getItem(key));
            }
            otherValues = new HashMap<>(other.values);
        }
        synchronized (this) {
            // Entries for the same key are replaced, and keys only in this map are kept.
            items.putAll(otherItems);
            values.putAll(otherValues);
        }
    }

    /**
     * Writes the map to a cache file: the count of items, then per item its key, cached flag,
     * status name and file name; then the count of values, and per value its key and int. The
     * file is replaced whole or not at all.
     */
    public void save(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        // startWrite writes to a new file beside the target. finishWrite swaps it in and failWrite
        // deletes it, which is how the replacement stays whole or nothing.
        FileOutputStream out = atomicFile.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            // Locked for the whole write so each count matches the entries that follow it.
            synchronized (this) {
                data.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    data.writeUTF(entry.getKey());
                    data.writeBoolean(entry.getValue().cached);
                    data.writeUTF(entry.getValue().state.name());
                    data.writeUTF(entry.getValue().fileName);
                }
                data.writeInt(values.size());
                for (Map.Entry<String, Integer> entry : values.entrySet()) {
                    data.writeUTF(entry.getKey());
                    data.writeInt(entry.getValue());
                }
            }
            // The buffered bytes must reach out before finishWrite syncs and closes it.
            data.flush();
            atomicFile.finishWrite(out);
        }
        catch (IOException e) {
            atomicFile.failWrite(out);
            // Rethrown after cleanup so the caller still sees the failure.
            throw e;
        }
    }

    /**
     * Reads a cache file written by save. A missing file throws FileNotFoundException; a status
     * name that CacheState does not know throws IllegalArgumentException.
     */
    public static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // try-with-resources closes the stream on every exit, including a throw partway through
        // the file.
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()))) {
            // A truncated file ends in EOFException, which is an IOException.
            int itemCount = data.readInt();
            for (int index = 0; index < itemCount; index++) {
                CacheItem item = new CacheItem();
                String key = data.readUTF();
                item.cached = data.readBoolean();
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.fileName = data.readUTF();
                // Filled directly without the lock, since no other thread can see the map yet.
                map.items.put(key, item);
            }
            int valueCount = data.readInt();
            for (int index = 0; index < valueCount; index++) {
                String key = data.readUTF();
                map.values.put(key, data.readInt());
            }
        }
        return map;
    }

    /**
     * Only called from synchronized code, since the HashMap must not change under a concurrent
     * reader.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createDefault();
            items.put(key, item);
        }
        return item;
    }
}
