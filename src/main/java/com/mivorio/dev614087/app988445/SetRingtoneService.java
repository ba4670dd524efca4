/*
 * Runs on the IntentService worker thread, handling one intent at a time. onHandleIntent maps the
 * requested type to a label, a public directory and a MediaStore flag. copyToMediaStore then
 * streams the track into that directory and returns its new MediaStore uri, which becomes the
 * system default for the type. Any IOException or runtime failure becomes a null uri, and that
 * outcome chooses both the broadcast action and the toast text. The toast is posted to the main
 * looper because the worker thread has no looper of its own.
 */
package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE holds the
 * RingtoneManager type). The track is copied to the shared folder for that type and registered in
 * MediaStore with the matching flag. RINGTONE_SET or ERROR is broadcast, and a toast tells the
 * user which.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the extra names and broadcast actions; senders and receivers must build the same
     * strings.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app988445.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone, and any value other than notification or alarm also
        // takes the ringtone branch.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        final String typeName;
        final String directory;
        final String flag;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = getString(R.string.notification_sound);
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = getString(R.string.alarm_sound);
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        else {
            typeName = getString(R.string.ringtone);
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }

        Uri uri = null;
        // A missing item skips all work and reports ERROR.
        if (item != null) {
            try {
                uri = copyToMediaStore(item, folder, directory, flag);
                // The default changes only once the copy and insert have produced a uri.
                if (uri != null)
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (IOException | RuntimeException e) {
                uri = null;
            }
        }

        final Intent result = new Intent(PREFIX + (uri != null ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // item is non-null whenever uri is, because uri is only set inside the item != null
        // branch.
        final String message = uri != null ? getString(R.string.ringtone_set, item.title, typeName) : getString(R.string.unable_to_set_ringtone, typeName);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies an asset track, or downloads a remote one, into the shared directory and returns its
     * MediaStore uri. From Android Q on, MediaStore creates the file; before that the file is
     * written first and then registered by path.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, String directory, String flag) throws IOException {
        // The file name is the uri's last path segment, so sounds/bell.mp3 gives bell.mp3.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // flag is IS_RINGTONE, IS_NOTIFICATION or IS_ALARM, matching the requested type.
        values.put(flag, true);

        final ContentResolver resolver = getContentResolver();
        // An asset is opened relative to folder, so folder Audio546443 and uri bell.mp3 open
        // Audio546443/bell.mp3; a null or empty folder means the asset root. Anything else is
        // opened as a URL and downloaded.
        final InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        try {
            Uri uri;
            // From Q on, MediaStore creates the file under RELATIVE_PATH and returns a stream to
            // it, instead of the app writing a path itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            }
            else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is not checked; an already existing directory also returns false.
                dir.mkdirs();
                // FileOutputStream truncates a file of the same name that is already in the
                // directory.
                final File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // DATA tells MediaStore where the already written file lies.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            return uri;
        } finally {
            // The input is closed here because copy closes only the output.
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks and always closes out, even on failure, but never in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
