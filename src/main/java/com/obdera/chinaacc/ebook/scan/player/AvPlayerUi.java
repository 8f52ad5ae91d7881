package com.obdera.chinaacc.ebook.scan.player;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;

import com.obdera.baseplayer.BasePlayer;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.scan.player.model.VideoInfo;
import com.obdera.chinaacc.ebook.scan.player.utils.UrlUtils;
import com.obdera.encode.Encode;
import com.obdera.encode.EncodeProxy;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StoragePathUtils;
import com.obdera.frame.widget.ToastUtil;

import java.io.IOException;

public class AvPlayerUi extends BasePlayer implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
	private MediaPlayer mediaPlayer;
	/**
	 * Checked only by seekTo. When false, one seek skips starting playback and sets this back to
	 * true.
	 */
	protected boolean autoPlay = true;
	/** 代理播放出错后改为本地解码播放 */
	private boolean proxyFailed = false;
	/**
	 * The path as given to playVideo, before any proxy rewrite. onError replays it, and the encode
	 * checks test it.
	 */
	private String videoPath = "";
	private VideoInfo videoInfo;
	/**
	 * Started by playVideo in proxy mode and stopped by encodeCachedFile whenever the proxy
	 * preference is on.
	 */
	private EncodeProxy encoder;

	public AvPlayerUi(Activity act, int surfaceId, VideoInfo videoInfo) {
		super(act, surfaceId);
		this.activity = act;
		this.videoInfo = videoInfo;
		encoder = new EncodeProxy(act);
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i("AVPlayUI", "onInfo" + what);
		switch (what) {
		// Unknown info shows the network-check toast. Buffering start and end reach the listener
		// as progress 0 and 100.
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			ToastUtil.show(activity, activity.getString(R.string.player_load_net_check));
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			if (playerListener != null) {
				playerListener.onBufferingProgress(0);// 缓冲开始
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			if (playerListener != null) {
				playerListener.onBufferingProgress(100);
			}
			break;
		}
		return false;
	}

	public void onSeekComplete(MediaPlayer mp) {
		isSeeking = false;
		if (playerListener != null) {
			playerListener.onSeekComplete();
		}
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// MediaPlayer reports a width of 0 while the size is not yet known. Without this guard
		// adjustVideoSize would divide by zero and get infinite ratios.
		if (width > 0) {
			adjustVideoSize(width, height);
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogHelper.error("AVPlayUI", "onError.........." + what);
		try {
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				release();
			} else {
				// With proxyFailed still false, this goes to the else branch in either mode, so
				// one replay is tried first.
				if (mediaPlayer != null && proxyFailed) {
					// 出错时退出播放器
					mediaPlayer.reset();
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				} else {
					// It must be set before playVideo, so that playVideo takes the local branch.
					proxyFailed = true;// 代理播放失败后改用本地解码重新播放
					playVideo(videoPath);
				}
			}
		} catch (Exception e) {
			LogHelper.error("AVPlayUI", String.valueOf(e.getMessage()));
		}
		// 返回true，不再回调OnCompletionListener
		return true;
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		LogHelper.info("AVPlayUI", "onPrepared..........");
		isPrepared = true;
		if (playerListener != null) {

			playerListener.onPrepared();
		}
	}

	public void onCompletion(MediaPlayer mp) {
		LogHelper.info("AVPlayUI", "onCompletion..........");
		isCompleted = true;
		// release already clears the flags and runs the encode check. clearState then repeats the
		// check before the listener hears of completion.
		release();
		clearState();
		if (playerListener != null) {
			playerListener.onCompletion();
		}
	}

	public void setPlaybackRate(float speed) {
	}

	public void seekTo(int milliSeconds) {
		if (mediaPlayer != null) {
			// Only positions strictly between 1 and the duration are sent. For example, with a
			// 60000 ms duration, 0 and 60000 are skipped, yet playback still starts below.
			if (!(milliSeconds <= 1 || milliSeconds >= mediaPlayer
					.getDuration())) {
				mediaPlayer.seekTo(milliSeconds);
			}
			if (autoPlay) {
				startPlayback();
			} else {
				autoPlay = true;
			}
			handler.sendEmptyMessageDelayed(131072, 10000L);
		}
	}

	public void jumpTo(int milliSeconds) {
		if (isPrepared && mediaPlayer != null) {
			// Negative positions are ignored. Unlike seekTo, this never starts playback, and
			// isSeeking stays true until onSeekComplete.
			if (milliSeconds >= 0) {
				isSeeking = true;
				mediaPlayer.seekTo(milliSeconds);
			}
		}
	}

	public void startPlayback() {
		if (isPrepared && mediaPlayer != null) {
			// playDisabled blocks starting even when the player is prepared.
			if (playDisabled) {
				return;
			}
			isPlaying = true;
			mediaPlayer.start();
		}
	}

	public void pausePlayback() {
		if (isPrepared && mediaPlayer != null) {
			isPlaying = false;
			mediaPlayer.pause();
		}
	}

	@Override
	public void release() {
		if (mediaPlayer != null) {
			// MediaPlayer.stop is illegal before preparation finishes, so an unprepared player is
			// only released.
			if (isPrepared) {
				mediaPlayer.stop();
			}
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				LogHelper.error("AVPlayUI", e.toString());
			}
			mediaPlayer = null;
			isInitialized = false;
			isSeeking = false;
			isPrepared = false;
			isPlaying = false;
		}
		// This runs even when no player exists, so the encode step still happens after an earlier
		// teardown.
		encodeCachedFile();
	}

	public void encodeCachedFile() {
		AppPreferences.getInstance();
		// The encoder is stopped whenever the preference is on, including after a proxy fallback.
		if (AppPreferences.getProxyPlay()) {
			encoder.stop();
		}
		// After a local decode (proxy play off, or the fallback after a proxy error), this
		// re-encodes the file when isEncode gives 0. That is the opposite of the 1 that makes
		// playVideo call Decodefile.
		if ((proxyFailed || !AppPreferences.getProxyPlay()) && Encode.isEncode(videoPath) == 0) {
			LogHelper.info("AVPlayUI", "encodefile4self ret is:"
					+ Encode.Encodefile4self(videoPath,
							StoragePathUtils.getStoragePath(activity)));
		}
	}

	public void resetPlayer() {
		// The first call, or the first after release nulled the player, builds a player with this
		// object as every listener. Later calls return it to the idle state so setDataSource can
		// be called again.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
		} else if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		} else {
			mediaPlayer.reset();
		}
	}

	public void adjustVideoSize(int videowidth, int videoheight) {
		int width = 0, height = 0;
		float screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		float screenHeight = activity.getWindowManager().getDefaultDisplay()
				.getHeight();

		float widthRatio = screenWidth / videowidth;
		float heightRatio = screenHeight / videoheight;
		float screenRatio = screenWidth / screenHeight;
		float videoRatio = (float) videowidth / videoheight;

		// The video is fitted inside the screen at its own aspect ratio. For a 1920x1080 screen
		// and a 640x480 video, 1.78 > 1.33, so it scales by 1080/480 = 2.25 to 1440x1080. For a
		// 1280x720 screen and a 1920x800 video, it scales by 1280/1920 to 1280x533.
		if (screenRatio > videoRatio) {
			width = (int) (videowidth * heightRatio);
			height = (int) (videoheight * heightRatio);
		} else {
			width = (int) (videowidth * widthRatio);
			height = (int) (videoheight * widthRatio);
		}
		ViewGroup.LayoutParams params = videoView.getLayoutParams();
		params.width = width;
		params.height = height;
		videoView.setLayoutParams(params);

		LogHelper.info("AVPlayUI", "onVideoSizeChanged..........");
	}

	/**
	 * 播放视频
	 * 
	 * @param filePath
	 *            视频路径
	 */
	public void playVideo(String filePath) {
		try {
			videoPath = filePath;
			AppPreferences.getInstance();
			if (AppPreferences.getProxyPlay() && !proxyFailed) {
				// 启用代理，通过代理方式播放视频
				encoder.setProxyMode(true);// 设置为代理方式
				encoder.setHost(UrlUtils.getHost(filePath));// 设置代理的host
				encoder.start();
				filePath = UrlUtils.toSecureUrl("127.0.0.1:11211", filePath);
			} else {
				// 不启用代理模式
				int encodeRet = Encode.isEncode(filePath);
				// A result of 1 decodes the file in place with the storage path. Any other result
				// is only logged.
				if (encodeRet == 1) {
					int decodeRet = Encode.Decodefile(filePath,
							StoragePathUtils.getStoragePath(activity));
					LogHelper.info("AVPlayUI", "decodefile ret is:" + decodeRet);
				} else {
					LogHelper.info("AVPlayUI", "decodefile ret is" + encodeRet);
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			LogHelper.error("AVPlayUI", e1.toString());
		}
		try {
			resetPlayer();
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDisplay(surfaceHolder);
			// prepareAsync returns at once, and onPrepared later sets isPrepared. Exceptions here
			// are only printed, so the listener is never told.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getDuration() {
		// Gives 0 when there is no player, for example after release or completion.
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	public void clearState() {
		isPlaying = false;
		isPrepared = false;
		isSeeking = false;
		// This is the same local-mode check as encodeCachedFile, but the encoder is not stopped.
		if ((proxyFailed || !AppPreferences.getProxyPlay()) && Encode.isEncode(videoPath) == 0) {
			LogHelper.info("AVPlayUI", "encodefile4self ret is:"
					+ Encode.Encodefile4self(videoPath,
							StoragePathUtils.getStoragePath(activity)));
		}
	}
}
