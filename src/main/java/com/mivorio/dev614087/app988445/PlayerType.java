/*
 * Playback modes; STREAM is the only value.
 */
package com.mivorio.dev614087.app988445;

/**
 * How the audio service plays tracks, as read by PodcastPreferences.getPlayerType.
 */
public enum PlayerType {
	STREAM
}
