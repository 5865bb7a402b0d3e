package org.videolan.vlc.gui;

import org.readium.sdk.android.launcher.ContainerList;

/**
 * Stand-in for the VLC media player, which can't be had here. Like the EPUB stand-in it shows
 * which file it was handed and, on back, gives its caller the page it was handed.
 */
public class MediaPlayActivity extends ContainerList {
}
