/*
 * Every read and write of the records takes the map's lock, and the public readers return copies
 * or plain values, so no CacheItem escapes the lock. Setters find or create the record with
 * itemFor, note under the lock whether anything changed, and call fileListener only after
 * releasing it. merge snapshots the other map under that map's lock before taking its own, and
 * starts file deletions only after its own lock is released. load adds records one at a time under
 * the lock. save serializes a snapshot, so it never holds the lock while writing.
 */
package com.lantavel.drake.bestsong;

import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records: one CacheItem per track URI, each with the local file its download
 * is written to (a file under getDirectory()). fileListener hears of every change to a record and
 * deletionListener of the files a merge deletes. load and save read and write the records as a
 * JSON file in the app's private files directory:
 * {"items":[{"key":uri,"path":localPath,"complete":bool,"state":"NONE","progress":0},...]}.
 * The services load and save maps on their worker threads while the main thread changes them, so
 * every access to the records holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

    /**
     * A map that stands for no map; AudioCacheService replaces it with one of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface DeletionListener {

        /**
         * A merge dropped the record's older copy of a track and deleted its file (success) or
         * failed to.
         */
        void onFileDeleted(String fromUri, String localPath, boolean success);
    }

    /**
     * Volatile so a listener set on one thread is seen by setters running on another.
     */
    public volatile ActivityTask.AudioCacheListener fileListener;
    public volatile DeletionListener deletionListener;

    /**
     * A LinkedHashMap keeps insertion order, so save writes records in the order they were first
     * tracked or loaded, and merge appends new tracks at the end.
     */
    private final Map<String, CacheItem> items;
    /**
     * makeLocalPath builds on this value, so the directory has to be set before paths are made.
     */
    private volatile String directory = "";

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeletionListener deletionListener) {
        // The capacity only sizes the initial table; the map still grows past it.
        items = new LinkedHashMap<>(capacity);
        this.deletionListener = deletionListener;
    }

    /**
     * Puts the map's downloads in the "audio" folder of the context's private files directory.
     */
    public final void setDirectory(Context context) {
        directory = new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * The folder the map's downloads go in, "" until setDirectory or load gives it one.
     */
    public final String getDirectory() {
        return directory;
    }

    /**
     * A path for the track's download in getDirectory(): the file name the URI suggests, after a
     * hash of the whole URI so that tracks with the same name from different places never share
     * a file. The same URI always gets the same path.
     */
    public final String makeLocalPath(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        // A negative hashCode becomes eight hex digits in two's complement, so the prefix never
        // contains a minus sign.
        return new File(directory, Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public final synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * A copy of the record, or CacheItem.empty() for an untracked URI.
     */
    public final synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A copy, so a caller can change it without touching the locked record.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public final synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Untracked URIs report NONE without creating a record; only the setters create records.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * True when the record's file holds the whole track.
     */
    public final synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.complete;
    }

    /**
     * The record's local path, or "" when it has none.
     */
    public final synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.localPath : "";
    }

    /**
     * The local path as a file:// URL, or "" when the record has none.
     */
    public final String getFileUrl(String fromUri) {
        String localPath = getFilePath(fromUri);
        if (localPath.length() == 0) return "";
        return Uri.fromFile(new File(localPath)).toString();
    }

    /**
     * The setters below create the record when the URI is not tracked yet, and tell fileListener
     * when they change it.
     */
    public final void setState(String fromUri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            changed = item.state != state;
            item.state = state;
        }
        // The listener is called after the lock is released, so a listener that calls back into
        // the map, or takes long, never holds up other threads. Setting the same state twice
        // notifies only the first time.
        if (changed) notifyChanged(fromUri, state);
    }

    public final void setProgress(String fromUri, int progress) {
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            changed = item.progress != progress;
            item.progress = progress;
            // The state is captured under the lock, so the listener gets the state that went with
            // this change even if another thread changes it right after.
            state = item.state;
        }
        if (changed) notifyChanged(fromUri, state);
    }

    public final void setProgressAndState(String fromUri, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            changed = item.progress != progress || item.state != state;
            item.progress = progress;
            item.state = state;
        }
        if (changed) notifyChanged(fromUri, state);
    }

    /**
     * Marks the record's file complete (cached) or not.
     */
    public final void setCached(String fromUri, boolean cached) {
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            changed = item.complete != cached;
            item.complete = cached;
            state = item.state;
        }
        if (changed) notifyChanged(fromUri, state);
    }

    public final void setLocalPath(String fromUri, String localPath) {
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            // Compared with equals, so an equal path string counts as no change and sends no
            // notification.
            changed = !item.localPath.equals(localPath);
            item.localPath = localPath;
            state = item.state;
        }
        if (changed) notifyChanged(fromUri, state);
    }

    /**
     * Takes in the records of newer, a map written after this one (the map used while this one was
     * loading, or the current map merging an old cache file). A track this map lacks is copied
     * over. For a track in both, newer's state wins unless it is NONE, its progress unless it is 0,
     * and its file when that file is complete; a complete file of this map that newer's complete
     * file replaces is deleted, and deletionListener is told.
     */
    public final void merge(AudioCacheMap newer) {
        // newer's records are copied under newer's lock before this map's lock is taken, so the
        // two locks are never held together, even when two maps merge into each other at once.
        List<CacheItem> newerItems = newer.copyItems();
        final List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            for (CacheItem newerItem : newerItems) {
                CacheItem item = items.get(newerItem.key);
                if (item == null) {
                    // copyItems already gave a fresh copy, so the record is not shared with newer.
                    items.put(newerItem.key, newerItem);
                    continue;
                }
                if (newerItem.complete) {
                    // Example: this map has /a complete and newer has /b complete, so /a is
                    // dropped and its record takes /b; if both have /a, nothing is deleted.
                    if (item.complete && !item.localPath.equals(newerItem.localPath)) {
                        dropped.add(new CacheItem(item));
                    }
                    item.complete = true;
                    item.localPath = newerItem.localPath;
                } else if (!item.complete && newerItem.localPath.length() > 0) {
                    item.localPath = newerItem.localPath;
                }
                // NONE and 0 carry no information, so they never overwrite what this map knows.
                if (newerItem.state != CacheItem.CacheState.NONE) item.state = newerItem.state;
                if (newerItem.progress != 0) item.progress = newerItem.progress;
            }
        }
        for (final CacheItem item : dropped) {
            // Files are checked and deleted outside the lock; the listener is read when the
            // deletion reports back, so a listener set meanwhile is the one told.
            if (new File(item.localPath).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean success) {
                        DeletionListener listener = deletionListener;
                        if (listener != null) listener.onFileDeleted(item.key, item.localPath, success);
                    }
                }).execute(item.localPath);
            }
        }
    }

    /**
     * Reads the records of the cache file filename in the context's private files directory, and
     * gives the map its download directory there. Throws FileNotFoundException when there is no
     * such file. Stops between records once task is cancelled; the caller then drops the map.
     */
    public final void load(Context context, String filename, CacheTask task) throws IOException {
        // The directory is set first, so it is set even when the file is missing and load throws.
        setDirectory(context);
        String text;
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            // The whole file is read and decoded as UTF-8 before any JSON parsing.
            text = bytes.toString("UTF-8");
        } finally {
            in.close();
        }
        try {
            JSONArray records = new JSONObject(text).getJSONArray("items");
            // Cancellation is checked before each record; records already read stay in the map.
            for (int i = 0; i < records.length() && !task.isCancelled(); i++) {
                JSONObject record = records.getJSONObject(i);
                // A record without "key" makes getString throw, which is rethrown below as
                // IOException. Missing optional fields default to "", false, "NONE" and 0.
                CacheItem item = new CacheItem(record.getString("key"));
                item.localPath = record.optString("path", "");
                item.complete = record.optBoolean("complete");
                item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
                item.progress = record.optInt("progress");
                // The lock is taken once per record, so other threads can read the map between
                // records of a long load.
                synchronized (this) {
                    items.put(item.key, item);
                }
            }
        } catch (JSONException ex) {
            // JSON errors become IOException, which the loader answers with ERROR.
            throw new IOException(filename + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes the records to the cache file filename in the context's private files directory. The
     * file is written beside it first and then renamed over it, so a cancelled or failed save
     * leaves the old file whole.
     */
    public final void save(Context context, String filename, CacheTask task) throws IOException {
        JSONArray records = new JSONArray();
        try {
            // A snapshot taken under the lock; changes made after it are not in this save.
            for (CacheItem item : copyItems()) {
                // A cancel before writing returns without creating or touching any file.
                if (task.isCancelled()) return;
                JSONObject record = new JSONObject();
                record.put("key", item.key);
                record.put("path", item.localPath);
                record.put("complete", item.complete);
                record.put("state", item.state.name());
                record.put("progress", item.progress);
                records.put(record);
            }
            File file = context.getFileStreamPath(filename);
            // The temp file sits in the same directory as the cache file, so the rename stays
            // within one directory.
            File temp = context.getFileStreamPath(filename + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(new JSONObject().put("items", records).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (task.isCancelled()) {
                temp.delete();
                return;
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } catch (JSONException ex) {
            throw new IOException(filename + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Copies let save and merge work on the records without holding this lock.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    /**
     * The record for the URI, created when missing. Called with the lock held.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyChanged(String fromUri, CacheItem.CacheState state) {
        // Read once into a local, so a listener cleared by another thread cannot turn into null
        // between the check and the call.
        ActivityTask.AudioCacheListener listener = fileListener;
        if (listener != null) listener.onStateChanged(fromUri, state);
    }
}
