/*
 * Plays one audio file at a time through a MediaPlayer and records microphone audio to a file
 * through a MediaRecorder, holding at most one of each. Playback ends on error, on completion or
 * on stopPlaying, and each of these releases the player; the first two also notify the
 * PlayListener. Recording keeps its path and start time, stopRecording turns them into a duration
 * in whole seconds, and onClean stops both.
 */
package com.uzmap.pkg.uzcore.external.device;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.external.UZCompat;

import java.io.File;
import java.io.IOException;

public class MediaService {

	private MediaPlayer player;

	private MediaRecorder recorder;

	private String recordPath;

	private long recordStartTime;

	private int recordDuration;

	private PlayListener playListener;

	public void setPlayListener(PlayListener listener) {
		playListener = listener;
	}

	/**
	 * Returns false and does nothing while a player already exists. Otherwise it prepares
	 * synchronously and starts, returning true only if no IOException occurred; on an IOException
	 * the half-built player is released.
	 */
	public boolean startPlaying(String path) {
		boolean isOK = false;
		if (player == null) {
			stopPlaying();
			player = new MediaPlayer();
			try {
				player.setDataSource(path);
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						stopPlaying();
						if (playListener != null) {
							playListener.onError();
						}
						return true;
					}
				});
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopPlaying();
						if (playListener != null) {
							playListener.onCompletion();
						}
					}
				});
				player.prepare();
				player.start();
				isOK = true;
			} catch (IOException e) {
				e.printStackTrace();
				UZCoreUtil.loge("prepare() failed");
				stopPlaying();
			}
		}
		return isOK;
	}

	public void stopPlaying() {
		if (player != null) {
			try {
				player.release();
				player = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ignored while a recording is running. Any failure during setup releases the recorder so no
	 * recorder is left behind, but recordPath has already been set by then.
	 */
	public void startRecording(String path) {
		if (recorder == null) {
			try {
				checkDirs(path);
				recordPath = path;
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(UZCompat.MediaOutputFormat);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(path);
				recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						stopRecording();
					}
				});
				recorder.prepare();
				recorder.start();
				recordStartTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
				stopRecording();
			}
		}
	}

	public void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
				long stopTime = System.currentTimeMillis();
				// Integer division truncates, so a recording of 2999 ms gives 2 seconds.
				recordDuration = (int) ((stopTime - recordStartTime) / 1000);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// A failed stop still frees the recorder, so a later recording can start.
				recorder.release();
				recorder = null;
			}
		}
	}

	public String getRecordPath() {
		// Yields an empty string before any recording has been started.
		return recordPath != null ? recordPath : "";
	}

	public int getRecordDuration() {
		return recordDuration;
	}

	/**
	 * Creates missing parent directories so that setOutputFile can write; a bare file name has no
	 * parent and is left alone.
	 */
	private void checkDirs(String path) {
		File file = new File(path);
		File parentFile = file.getParentFile();
		if (parentFile != null && !parentFile.exists()) {
			parentFile.mkdirs();
		}
	}

	public void onClean() {
		stopPlaying();
		stopRecording();
	}
}
