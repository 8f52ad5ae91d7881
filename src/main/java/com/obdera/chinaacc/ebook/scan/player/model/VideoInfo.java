/*
 * Serializable holder for a video's name, ID and play URL, with plain getters and setters and no
 * checks on the values.
 */
package com.obdera.chinaacc.ebook.scan.player.model;

import java.io.Serializable;

public class VideoInfo implements Serializable {
	private String videoName;
	private String videoID;
	private String playUrl;

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getVideoID() {
		return videoID;
	}

	public void setVideoID(String videoID) {
		this.videoID = videoID;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

}
