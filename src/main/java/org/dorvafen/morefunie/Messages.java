/*
 * Codes that MainActivity's UI handler switches on.
 */
package org.dorvafen.morefunie;

public class Messages {
    public static final int MSG_GET_VIDEO_SOURCE = 1;
    public static final int MSG_PLAY_HTML_VIDEO = 2;
    public static final int MSG_PLAY_VIDEO_PATH = 3;
}
