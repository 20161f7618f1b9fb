package com.music.sharrymannsongs;

/** How tracks reach the player: streamed, or downloaded first. */
public enum PlayerType {
    /**
     * STREAM plays from the network; DOWNLOAD plays the downloaded file.
     */
    STREAM,
    DOWNLOAD
}
