/*
 * Holds the sets of extensions used to tell video files and audio files apart by a set lookup.
 */
package com.selvirex.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 视频与音频文件的扩展名（小写，带点）
 */
public class FileType {
	/**
	 * Lookups are exact, so a name such as Clip.MP4 has to be reduced to ".mp4" before it matches.
	 */
	public static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
			".mp4", ".3gp", ".avi", ".mkv", ".mov", ".wmv", ".flv", ".rmvb", ".rm", ".mpg", ".mpeg", ".m4v", ".ts", ".webm"));
	public static final Set<String> AUDIO_EXTENSIONS = new HashSet<String>(Arrays.asList(
			".mp3", ".wav", ".aac", ".flac", ".ogg", ".m4a", ".wma", ".amr", ".ape", ".mid"));
}
