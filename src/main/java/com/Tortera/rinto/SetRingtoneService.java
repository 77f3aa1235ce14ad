/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent opens the track's
 * bytes, addToMediaStore creates a media store entry and fills it, and only then does the entry's
 * uri become the default for the requested type. The broadcast is sent last in every case, so each
 * request ends in exactly one outcome.
 */
package com.Tortera.rinto;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: adds a copy of it to the media
 * store, in the public folder of external storage that suits the type (Ringtones, Notifications,
 * Alarms), and gives the copy's uri to RingtoneManager. The outcome is a local broadcast,
 * {@link #ACTION_RINGTONE_SET} or {@link #ACTION_ERROR}.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.Tortera.rinto.SetRingtoneService.";
    /** The AudioItem to set: an asset, or a remote file. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The assets folder of the item's playlist; may be null or empty. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and changes only after the default is set, so a caught
        // failure in opening, copying or setting ends in ACTION_ERROR.
        String action = ACTION_ERROR;
        // An asset path joins folder and uri: folder tones and uri bell.mp3 give tones/bell.mp3.
        // With no folder, the uri alone is the path in assets.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(in, item, type));
            action = ACTION_RINGTONE_SET;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Unable to set " + item.uri, e);
        }
        // The broadcast carries only the action, with no details of the item or the failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Writes the track into a new media store entry, and returns the entry's uri. */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The name is the uri's last path segment, so a uri ending in /tones/bell.mp3 gives
        // bell.mp3; the name's extension also decides the guessed MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        // From Android Q on, the media store places the file by RELATIVE_PATH and the bytes go
        // through the content resolver. Before Q, the entry points at a file in the public folder
        // through DATA, and the bytes are written to that file directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The entry is created before any byte is copied; a refused insert becomes an IOException,
        // and so ends in ACTION_ERROR.
        if (uri == null) {
            throw new IOException("The media store refused " + name);
        }
        try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            // Copies in 8 KiB chunks until read returns -1; the output closes at the end of this
            // try, and the input closes in onHandleIntent.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
