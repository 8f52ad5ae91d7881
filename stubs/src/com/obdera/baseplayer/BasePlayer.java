package com.obdera.baseplayer;

import android.app.Activity;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Stand-in for the maker's video player base class (com.obdera.baseplayer), which no registry
 * serves. It holds what AvPlayerUi builds on: the activity, the SurfaceView found by its id and its
 * holder, the state flags, the player listener and a handler. The playing itself is AvPlayerUi's
 * (android.media.MediaPlayer).
 */
public abstract class BasePlayer {

	/** What the screen hears from the player. */
	public interface PlayerListener {
		void onBufferingProgress(int percent);

		void onSeekComplete();

		void onPrepared();

		void onCompletion();
	}

	protected Activity activity;
	protected PlayerListener playerListener;
	protected boolean isSeeking, isPrepared, isCompleted, isPlaying, isInitialized, playDisabled;
	protected SurfaceView videoView;
	protected SurfaceHolder surfaceHolder;
	protected Handler handler = new Handler();

	public BasePlayer(Activity activity, int surfaceId) {
		this.activity = activity;
		videoView = (SurfaceView) activity.findViewById(surfaceId);
		surfaceHolder = videoView.getHolder();
		isInitialized = true;
	}

	public void setPlayerListener(PlayerListener playerListener) {
		this.playerListener = playerListener;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void release() {
	}
}
