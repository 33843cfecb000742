/*
 * Preloads every Sound into an Android SoundPool and plays them at the current music-stream volume
 * when game audio is enabled. init must run with a context before getInstance, which returns null
 * until then. Loading is asynchronous: load returns a sample id at once, and the completion
 * listener adds the sound to samplesMap only on success, so play skips sounds not yet loaded or
 * that failed.
 */
package com.obnomex.shot.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

import com.obnomex.shot.utils.PRData;

import java.util.HashMap;
import java.util.Map;

public class SoundManager {
	private static SoundManager instance;

	private Map<Sound, Integer> samplesMap;
	private SoundPool soundPool;
	private AudioManager audioManager;

	public static SoundManager getInstance() {
		return instance;
	}

	public static void init(Context context) {
		instance = new SoundManager(context);
	}

	private SoundManager(Context context) {
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// At most one stream plays at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		samplesMap = new HashMap<Sound, Integer>();

		/* Map to store the loading sound */
		final SparseArray<Sound> loading = new SparseArray<Sound>();

		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// Status 0 means the load succeeded; failed samples never enter samplesMap.
				if (status == 0) {
					Sound sound = loading.get(sampleId);
					samplesMap.put(sound, sampleId);
				}
			}
		});

		for (Sound sound : Sound.values()) {
			int sampleId = soundPool.load(context, sound.resource(), 1);
			loading.append(sampleId, sound);
		}
	}

	public synchronized void play(Sound sound) {
		if (PRData.get().getGameSettings().isAudioEnabled()) {
			Integer sampleId = samplesMap.get(sound);
			if (sampleId != null) {
				float actualVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Scales by the stream's level, e.g. volume 5 of a maximum 15 gives about 0.333 on
				// both channels.
				float volume = actualVolume / maxVolume;

				// Priority 1, no looping (0) and normal playback rate 1.0.
				soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
			}
		}
	}
}
