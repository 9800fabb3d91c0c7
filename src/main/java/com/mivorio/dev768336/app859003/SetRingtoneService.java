/*
 * Handles each intent on the IntentService worker thread: picks the public folder for the sound
 * type, puts the track there from the assets or over HTTP, registers the file with MediaStore
 * flagged for that type, and makes the new row the type's default sound. The reply broadcast's
 * action starts as ERROR and becomes RINGTONE_SET only once MediaStore returns a row.
 */
package com.mivorio.dev768336.app859003;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it from the assets, or
 * downloads it, into the public folder for that sound type, adds it to the MediaStore and makes it
 * the default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev768336.app859003.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev768336.app859003.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev768336.app859003.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = "com.mivorio.dev768336.app859003.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.mivorio.dev768336.app859003.SetRingtoneService.ERROR";

	private static final int TIMEOUT_MILLIS = 30000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type extra the track becomes the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = ACTION_ERROR;
		try {
			File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
			// The stored name is the url's last path segment: a url of tones/bell.mp3 gives
			// bell.mp3 in the folder.
			File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
			// An asset path gets the folder prefix only when the folder is non-empty, so folder
			// tones and url bell.mp3 open tones/bell.mp3, while a null or empty folder opens
			// bell.mp3.
			if (item.isAsset())
				copyAsset((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url, file);
			else
				HttpHelper.download(HttpHelper.openConnection(item.url, null, null, TIMEOUT_MILLIS, TIMEOUT_MILLIS),
						file, null);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file name's extension, so a name with no known extension stores a
			// null MIME type.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			// Exactly one of the three flags is true for the ringtone, notification and alarm
			// types.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
					values);
			// A null row from insert leaves the action at ERROR and the default sound untouched.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = ACTION_RINGTONE_SET;
			}
		} catch (IOException | SecurityException e) {
			// reported by the ERROR broadcast
		}
		Intent result = new Intent(action);
		// Receivers whose filter lists CATEGORY_DEFAULT match this intent.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Any type other than notification or alarm goes to the ringtones folder.
	 */
	private static String getDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private void copyAsset(String path, File dest) throws IOException {
		dest.getParentFile().mkdirs();
		InputStream in = getAssets().open(path);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
