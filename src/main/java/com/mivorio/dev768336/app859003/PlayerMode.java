package com.mivorio.dev768336.app859003;

/**
 * How the player plays a track: STREAM plays it from its url.
 */
public enum PlayerMode {
	STREAM
}
