package com.calvotro.marshmello.songs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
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
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset under the
 * playlist's folder, a remote file or a file on the device) into the shared folder for sounds of
 * that kind, enters it in the media store and makes it the default with RingtoneManager.
 * Broadcasts RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.calvotro.marshmello.songs.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.calvotro.marshmello.songs.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.calvotro.marshmello.songs.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.calvotro.marshmello.songs.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.calvotro.marshmello.songs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR;
        if (item != null && !item.type.isLiveStream()) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type,
                        save(item, intent.getStringExtra(AUDIO_FOLDER), type));
                action = RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Copies the track into shared storage and returns its media store entry. */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        InputStream track = open(item, folder);
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store makes the file itself, in the folder the entry names.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            Uri entry = resolver.insert(table, values);
            copy(track, resolver.openOutputStream(entry));
            return entry;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        file.getParentFile().mkdirs();
        copy(track, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // An earlier entry for the same file goes, so the store holds it once.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        return resolver.insert(table, values);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
