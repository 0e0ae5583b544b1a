/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the sound type from the extras, then addSound opens the audio
 * through openAudio and stores it, and the returned media store URI becomes the default. addSound
 * chooses how to store by SDK level: on Android 10 and up, writeThroughMediaStore inserts the row
 * first and writes the file after; below that, copyToSoundFolder writes the file first and then
 * inserts the row by its path. Both use copy, and both add their own keys to the ContentValues
 * built in addSound.
 */
package com.lantavel.drake.bestsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track's audio is
 * copied into the shared folder for that kind of sound (Ringtones, Notifications or Alarms),
 * added to the media store as that kind and set as the default for its RingtoneManager type.
 * Each request ends with one local broadcast: RINGTONE_SET when the sound was set, ERROR when it
 * could not be.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM =
            "com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist's asset folder: an asset track is read from assets/<folder>/<uri>, or from
     * assets/<uri> when the folder is null or empty.
     */
    private static final String EXTRA_AUDIO_FOLDER =
            "com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final String EXTRA_RINGTONE_TYPE =
            "com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET =
            "com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR =
            "com.lantavel.drake.bestsong.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read timeout of a remote track, so each may take up to 30
     * seconds.
     */
    private static final int TIMEOUT_MILLISECS = 30000;

    public SetRingtoneService() {
        // The name is given to the IntentService worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to the ringtone.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action;
        try {
            Uri soundUri = addSound(item, folder, ringtoneType);
            // Reached only when addSound returned a URI, so a failed copy never changes the
            // current default.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // The audio could not be read or stored, the media store refused it, or settings
            // access was withdrawn.
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        // Sent on both outcomes, so every request gets exactly one answer. Because it is local,
        // only receivers registered with LocalBroadcastManager in this app receive it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Stores a copy of the item's audio as a sound of ringtoneType only and returns its media
     * store URI. The copy is named after the last segment of the item's URI, e.g. "a.mp3" for
     * "http://host/music/a.mp3", and titled with the item's title.
     */
    private Uri addSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null) {
            throw new IOException("No file name in " + item.uri);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && !"".equals(item.title) ? item.title : fileName);
        // The type follows the extension, e.g. "a.mp3" is audio/mpeg; a file without a known
        // extension is left for the media store to type.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For a valid type exactly one of the three flags is true. Any other value sets all three
        // to false, and getSoundFolderName then rejects it.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The audio is opened before the folder name is resolved, so an invalid type throws from
        // getSoundFolderName after opening, and the finally below still closes the stream.
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return writeThroughMediaStore(in, fileName, getSoundFolderName(ringtoneType), values);
            }
            return copyToSoundFolder(in, fileName, getSoundFolderName(ringtoneType), values);
        } finally {
            // addSound owns the input stream; copy only closes its output.
            in.close();
        }
    }

    /**
     * Opens the item's audio: an asset of the playlist folder, a remote file over HTTP, or a
     * local file given as a path or a file: URI.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "songs" and uri "a.mp3" open the asset "songs/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // getResponseCode sends the request. Any code other than 200, e.g. 404 or 206,
            // disconnects and fails.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        Uri uri = Uri.parse(item.uri);
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /**
     * Android 10 and up: the media store places new files itself, so the row is made first (in
     * soundFolder of the shared storage, under fileName or a numbered variant of it) and the
     * audio is written to the file the store gives it. A row whose audio could not be written is
     * removed.
     */
    private Uri writeThroughMediaStore(InputStream in, String fileName, String soundFolder, ContentValues values)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        // These keys are added to the caller's values, which serve only this insert.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundFolder + "/");
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
            throw new IOException("The media store refused " + fileName);
        }
        try {
            // The audio goes to the path the store reports for the new row, not to a path built
            // here.
            copy(in, new File(getMediaPath(resolver, soundUri)));
        } catch (IOException e) {
            resolver.delete(soundUri, null, null);
            throw e;
        }
        return soundUri;
    }

    /**
     * The file path the media store keeps for the row at uri.
     */
    private static String getMediaPath(ContentResolver resolver, Uri uri) throws IOException {
        // Only the DATA column is requested, so column 0 below is the file path.
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            throw new IOException("No row for " + uri);
        }
        try {
            // An empty cursor and a null path both fail the same way, with the cursor still closed
            // by the finally.
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                throw new IOException("No file for " + uri);
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Before Android 10: the audio is copied to soundFolder/fileName in the public storage,
     * replacing a file of that name, and the file is added to the media store by its path.
     */
    private Uri copyToSoundFolder(InputStream in, String fileName, String soundFolder, ContentValues values)
            throws IOException {
        // For example, soundFolder "Ringtones" and fileName "a.mp3" give a.mp3 inside the public
        // Ringtones directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(soundFolder), fileName);
        try {
            copy(in, file);
        } catch (IOException e) {
            // A partial copy is no sound.
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The size is read after the copy, so it is the length actually written.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
            throw new IOException("The media store refused " + file);
        }
        return soundUri;
    }

    /**
     * Writes the audio to file, making its folder when missing.
     */
    private static void copy(InputStream in, File file) throws IOException {
        File folder = file.getParentFile();
        // mkdirs runs only when the folder is absent and also creates missing parents; a false
        // result fails the copy before any file is opened.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // FileOutputStream truncates an existing file, which is how a sound with the same name is
        // replaced.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // A read of -1 marks the end of the stream; each chunk writes exactly the count bytes
            // read.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types.
     */
    private static String getSoundFolderName(int ringtoneType) {
        // The returned names are Environment's shared folder names. Before Android 10 they name a
        // public directory; from Android 10 on they become the RELATIVE_PATH prefix.
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            return Environment.DIRECTORY_RINGTONES;
        }
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
}
