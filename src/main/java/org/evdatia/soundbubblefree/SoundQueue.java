/*
 * Carries the parameters for one playback of a sample so they can be passed around together: sound
 * and sample ids, stream id, channel gains, rate, loop count and length. The length starts at
 * 13,000 ms and changes only through setDuration. The context form reads it from the audio
 * resource inside a callback.
 */
package org.evdatia.soundbubblefree;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

public class SoundQueue {
	private int soundId = 0, sampleId = 0, streamId = 0, duration = 13000, loop = 0;
	private float leftVolume = 0, rightVolume = 0, rate = 0;
	
	public int getSoundId() {
		return soundId;
	}

	public void setSoundId(int soundId) {
		this.soundId = soundId;
	}

	public int getSampleId() {
		return sampleId;
	}

	public void setSampleId(int sampleId) {
		this.sampleId = sampleId;
	}

	public int getStreamId() {
		return streamId;
	}

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}
	
	public int getDuration() {
		return this.duration;
	}
	
	public void setDuration(Context context, int sampleResourceId) {
		// The length is stored only inside the prepared callback, after which the player is reset
		// and released. Any exception, including one from a null player, leaves the previous
		// duration in place.
		try {
			MediaPlayer mediaPlayer = MediaPlayer.create(context, sampleResourceId);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() { 
				@Override 
				public void onPrepared(MediaPlayer mplayer) {
					setDuration(mplayer.getDuration());
					mplayer.reset();
					mplayer.release();
				} 
			});
		} catch (Exception e){ }
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public float getLeftVolume() {
		return leftVolume;
	}

	public void setLeftVolume(float leftVolume) {
		this.leftVolume = leftVolume;
	}

	public float getRightVolume() {
		return rightVolume;
	}

	public void setRightVolume(float rightVolume) {
		this.rightVolume = rightVolume;
	}
	
	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}
	
	public int getLoop() {
		return loop;
	}
	
	public void setLoop(int loop) {
		this.loop = loop;
	}
}
