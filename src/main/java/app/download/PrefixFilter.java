/*
 * Accepts entries named the prefix plus a dot and any suffix, such as "Song.flac" for prefix
 * "Song", without looking at the directory.
 */
package app.download;

import java.io.File;
import java.io.FilenameFilter;

/** 文件名前缀过滤器，用于过滤匹配特定前缀的文件。 */
public final class PrefixFilter implements FilenameFilter {

	public PrefixFilter(String prefix) {
		this.prefix = prefix;
	}

	public final String prefix;

	@Override
	public final boolean accept(File file, String fileName) {
		return fileName.startsWith(prefix + ".");
	}
}
