package com.cydevia.lagujudika;

/**
 * How tracks are played: streamed from their source, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
