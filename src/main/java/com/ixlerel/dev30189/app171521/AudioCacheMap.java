/*
 * Keeps download records keyed by URL in an access-ordered map, so the least recently used entry
 * is always first to go. Callers create and update items through the setters, which all go through
 * obtain. Every insertion may trim the map and delete the files of evicted items. Maps move
 * between memory and a versioned binary file through save and load, and two maps combine through
 * mergeFrom. Every read and write of items happens under the map's own lock. The status listener
 * and the delete callback are called from whichever thread made the change.
 */
package com.ixlerel.dev30189.app171521;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio download cache: CacheItems by URL, least recently used first. Past maxItems the least
 * recently used items are dropped, their files deleted and deleteCallback told. All methods are
 * synchronized, since the saver and updater services read and write maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Holds nothing (its bound is 0); stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    /**
     * One folder is shared by every map. It is written once at startup on the main thread and read
     * from service worker threads, hence volatile.
     */
    private static volatile String directory = "";

    /**
     * Both listeners are public and may be swapped at any time, so each use reads the field into a
     * local first and checks that local for null.
     */
    public DeleteCallback deleteCallback;
    public CacheStatusListener.StatusListener statusListener;

    private final int maxItems;
    /**
     * The third argument, true, sets access order: get and put move an item to the tail, so
     * iteration starts at the least recently used item, and trim drops that one first. containsKey
     * is not a use, so isItemPresent leaves the order alone, while getItem and every setter count
     * as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /** Set once by {@link AudioApplication} to the folder cached audio goes to. */
    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean isItemPresent(String key) {
        return key != null && items.containsKey(key);
    }

    /** The item itself, or {@link CacheItem#empty()} when the key is not cached. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * A missing key and an item with no path both give an empty string, and getFileName then gives
     * an empty name.
     */
    public synchronized String getFilePath(String key) {
        String path = getItem(key).path;
        return path != null ? path : "";
    }

    public synchronized String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * Each setter creates the item when it is absent. That insertion can evict the oldest item and
     * delete its file.
     */
    public synchronized void setFilePath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setItemFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setItemCount(String key, int count) {
        obtain(key).count = count;
    }

    public synchronized void setItemState(String key, int state, CacheItem.Status status) {
        obtain(key).state = state;
        setItemStatus(key, status);
    }

    /** Sets the item's status and, when it changed, tells statusListener. */
    public void setItemStatus(String key, CacheItem.Status status) {
        boolean changed;
        // Whether the status changed is decided under the lock. The listener is called after the
        // lock is released, so it may call back into this map.
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        CacheStatusListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * A path in getDirectory, named after the URL, that no file and no item uses yet: "a.mp3",
     * then "a-1.mp3", "a-2.mp3"...
     */
    public synchronized String getNewFilePath(String uri) {
        // The name comes from the URL, for example ".../song.mp3" gives "song.mp3".
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".hidden" has no extension, and its next try is
        // ".hidden-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Each try is checked against the disk and against paths that items hold but have not yet
        // written. If song.mp3 exists, the result is song-1.mp3, or song-2.mp3 when that one is
        // taken too.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Takes the other map's items in. A downloaded item here is kept when the other one is not
     * downloaded; otherwise the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's items are copied under its lock and merged under this map's lock, so the
        // two locks are never held at the same time.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        List<CacheItem> dropped;
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.key);
                // Mine survives only when it is downloaded and the other's is not. Mine downloaded
                // with the other's queued keeps mine; both downloaded takes the other's.
                if (mine == null || !mine.downloaded || item.downloaded) {
                    // The item is copied so the two maps never share a CacheItem. The put also
                    // makes it the most recently used.
                    items.put(item.key, copy(item));
                }
            }
            dropped = trim();
        }
        // Files are deleted and the callback is told outside the lock.
        deleteFiles(dropped);
    }

    /** Writes the map, least recently used first, to the file (through a temporary file). */
    public synchronized void save(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(FILE_VERSION);
            // The count comes before the items because load loops on it. Items are written in
            // access order, so loading restores the same eviction order.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                // writeUTF rejects null, so a missing path is stored as "" and load turns "" back
                // into null.
                out.writeUTF(item.path != null ? item.path : "");
                out.writeBoolean(item.downloaded);
                out.writeInt(item.state);
                out.writeInt(item.count);
                out.writeUTF(item.status.name());
            }
        }
        // The target file is replaced only after the temporary file was fully written and closed.
        // A failed rename removes the temporary file and reports an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map written by {@link #save(File)}. Downloads that were queued or running when it
     * was saved come back READY, since no download runs for them now.
     */
    public static AudioCacheMap load(File file, int maxItems) throws IOException {
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A version other than FILE_VERSION is refused before anything else is read.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file format: " + file);
            }
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                String path = in.readUTF();
                item.path = path.length() > 0 ? path : null;
                item.downloaded = in.readBoolean();
                item.state = in.readInt();
                item.count = in.readInt();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache file: " + file, e);
                }
                if (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING) {
                    item.status = CacheItem.Status.READY;
                }
                map.items.put(item.key, item);
            }
        }
        // A file saved with a larger bound is cut down to maxItems here, and the files of the
        // dropped items are deleted. No callback is told, because this map's deleteCallback is
        // null.
        map.deleteFiles(map.trim());
        return map;
    }

    /**
     * Callers must hold this map's lock; every caller is synchronized. A new item goes in at the
     * tail, so with maxItems of at least 1 it survives the trim that follows.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            deleteFiles(trim());
        }
        return item;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the least recently used items past maxItems and returns them. */
    private List<CacheItem> trim() {
        List<CacheItem> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The loop stops as soon as the size is back within maxItems. Removal goes through the
        // iterator so the map is not changed under it.
        while (items.size() > maxItems && it.hasNext()) {
            dropped.add(it.next().getValue());
            it.remove();
        }
        return dropped;
    }

    private void deleteFiles(List<CacheItem> dropped) {
        for (CacheItem item : dropped) {
            // Items that never got a path have no file to delete.
            if (item.path == null) {
                continue;
            }
            File file = new File(item.path);
            // Only files that existed are deleted and reported, with success telling whether
            // delete worked. Files that were already gone are skipped silently.
            if (file.exists()) {
                boolean success = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleteResult(item.key, item.path, success);
                }
            }
        }
    }

    /**
     * The copy takes every field, so after a merge the two maps' items change independently.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.path = item.path;
        copy.downloaded = item.downloaded;
        copy.state = item.state;
        copy.count = item.count;
        copy.status = item.status;
        return copy;
    }
}
