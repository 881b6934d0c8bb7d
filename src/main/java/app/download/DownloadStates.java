/*
 * Stateless static helpers for the download package. They provide the transition check that gates
 * most task state changes, and a parser for HLS playlist text that picks the highest-bandwidth
 * variant and collects its map and plain URI lines. They also resolve URIs against the playlist
 * address and clean up file names.
 */
package app.download;

import com.zalveria.data.DownloadTaskEntity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具类，用于处理下载任务的状态转换验证，以及播放列表解析和文件名清理。
 */
public final class DownloadStates {
	// 媒体 URI 模式 (用于解析 #EXT-X-MAP)
	public static final Pattern URI_PATTERN = Pattern.compile("URI=\"([^\"]+)\"");

	// 媒体比特率模式 (用于选择最高质量变体)
	public static final Pattern BANDWIDTH_PATTERN = Pattern.compile("BANDWIDTH=(\\d+)");

	 /**
	  * Returns false and leaves the task untouched when the move is not allowed. A same-state call
	  * succeeds and still rewrites errorCode and updatedAt. A null errorCode is stored as "".
	  * RUNNING cannot return to QUEUED here, COMPLETED can only go to QUEUED, and of the idle states
	  * only WAITING_NETWORK may start RUNNING (processQueue runs waiting tasks once the network is back).
	  */
	 public static boolean applyStateTransition(DownloadTaskEntity task, String newState, String errorCode, long newUpdateTime) {
		boolean canTransition;
		String oldState = task.state;
		if (oldState == null) {
			// 旧状态未知时不允许转换
			canTransition = false;
		} else if (oldState.equals(newState)) {
			// 状态未变化时直接允许
			canTransition = true;
		} else {
			// 根据旧状态 (task.state) 检查是否允许转换到新状态 (newState)
			switch (oldState) {
				case "QUEUED":
					canTransition = "RUNNING".equals(newState) || "PAUSED".equals(newState) || "WAITING_NETWORK".equals(newState) || "FAILED".equals(newState);
					break;
				case "RUNNING":
					canTransition = "COMPLETED".equals(newState) || "PAUSED".equals(newState) || "WAITING_NETWORK".equals(newState) || "FAILED".equals(newState);
					break;
				case "PAUSED":
				case "WAITING_NETWORK":
				case "FAILED":
					// && binds tighter than ||, so RUNNING is allowed only when the old state is
					// WAITING_NETWORK; none of these three states may move to COMPLETED, or to
					// FAILED from another state.
					canTransition = "QUEUED".equals(newState) || "WAITING_NETWORK".equals(newState) || "PAUSED".equals(newState)
							|| "RUNNING".equals(newState) && "WAITING_NETWORK".equals(oldState);
					break;
				case "COMPLETED":
					canTransition = "QUEUED".equals(newState);
					break;
				// Any other stored state, including one differing only in letter case since equals
				// is case-sensitive, blocks every change except a move to itself.
				default:
					canTransition = false;
			}
		}

		if (!canTransition) {
			return false;
		} else {
			task.state = newState;
			String storedErrorCode;
			if (errorCode == null) {
				storedErrorCode = "";
			} else {
				storedErrorCode = errorCode;
			}

			task.errorCode = storedErrorCode;
			task.updatedAt = newUpdateTime;
			return true;
		}
	}

 	/**
 	 * Blank or null content yields found false with empty strings and an empty list. Otherwise
 	 * each line is trimmed and handled once, in order, and found is true only when some STREAM-INF
 	 * tag was followed by a URI line.
 	 */
 	public static ParseResult parse(String originalUrl, String content) {
		if (content == null || content.trim().isEmpty()) {
			return new DownloadStates.ParseResult(false, "", "", Collections.emptyList());
		}
		URI baseUri = null;
		// An address that URI.create rejects leaves baseUri null, so relative lines come back only
		// trimmed.
		if (originalUrl != null && !originalUrl.trim().isEmpty()) {
			try {
				baseUri = URI.create(originalUrl.trim());
			} catch (IllegalArgumentException ignored) {
				baseUri = null;
			}
		}

		String[] lines = content.replace("\r\n", "\n").replace('\r', '\n').split("\n");
		ArrayList<String> initUrls = new ArrayList<>();

		boolean expectingStreamUri = false;
		long currentStreamBandwidth = 0L;

		String segmentUri = "";
		String mediaPlaylistUri = "";
		 // Starting below any parsed value makes the first variant always win its comparison, even
		 // at bandwidth 0.
		 long maxBandwidth = -1L;

		for (String rawLine : lines) {
			String line = rawLine.trim();
			if (!line.isEmpty()) {
				if (line.startsWith("#EXT-X-STREAM-INF")) {
					expectingStreamUri = true;
					// A STREAM-INF tag without BANDWIDTH, or with a value too large for a long,
					// counts as 0.
					currentStreamBandwidth = 0L;
					Matcher bandMatcher = BANDWIDTH_PATTERN.matcher(line);
					if (bandMatcher.find()) {
						try {
							currentStreamBandwidth = Long.parseLong(bandMatcher.group(1));
						} catch (NumberFormatException e) {
							currentStreamBandwidth = 0L;
						}
					}
				} else if (line.startsWith("#EXT-X-MAP:")) {
					Matcher mapMatcher = URI_PATTERN.matcher(line);
					if (mapMatcher.find()) {
						segmentUri = resolveUri(baseUri, mapMatcher.group(1));
					}
				} else if (!line.startsWith("#")) {
					String resolvedUri = resolveUri(baseUri, line);
					if (expectingStreamUri) {
						// A variant replaces the current one when its bandwidth is greater or
						// equal, so ties go to the later line: 128000, 256000, 256000 selects the
						// third. A lower variant is dropped and its URI is not kept.
						if (!(currentStreamBandwidth >= maxBandwidth) && !mediaPlaylistUri.isEmpty()) {
							expectingStreamUri = false;
						} else {
							mediaPlaylistUri= resolvedUri;
							maxBandwidth = currentStreamBandwidth;
							expectingStreamUri = false;
						}
					} else {
						// URI lines not claimed by a STREAM-INF tag are collected in file order
						// and resolved like the variant URI.
						initUrls.add(resolvedUri);
					}
				}
			}
		}

		boolean found = !mediaPlaylistUri.isEmpty();
		return new ParseResult(found, mediaPlaylistUri, segmentUri, initUrls);
	}

	/**
	 * A relative value is resolved against the base, so a base ending in a/master.m3u8 with
	 * "v1/x.m3u8" gives a/v1/x.m3u8. An absolute value comes back unchanged from URI.resolve, and
	 * text it cannot parse is returned trimmed.
	 */
	public static String resolveUri(URI baseUri, String value) {
		String trimmed;
		if (value == null) {
			trimmed = "";
		} else {
			trimmed = value.trim();
		}
		if (trimmed.isEmpty()) {
			return "";
		}
		if (baseUri == null) {
			return trimmed;
		}
		try {
			return baseUri.resolve(trimmed).toString();
		} catch (IllegalArgumentException e) {
			return trimmed;
		}
	}

	  public static String sanitizeFileName(String s) {
		if (s == null) {
			return "track";
		}
		// Runs of path separators, reserved characters and control characters each become one "_".
		// Leading dots are then stripped, so "  ..x " becomes "x" and "..." falls back to "track".
		// Names over 64 characters are cut to 64 and trimmed again.
		String sanitized = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", "_").trim();
		while (sanitized.startsWith(".")) {
			sanitized = sanitized.substring(1).trim();
		}
		if (sanitized.isEmpty()) {
			return "track";
		}
		return sanitized.length() > 64 ? sanitized.substring(0, 64).trim() : sanitized;
	}

	public static final class ParseResult {

		/**
		 * A null init URL becomes "" and a null list becomes empty; a given list is copied into an
		 * unmodifiable list, while url is stored as passed.
		 */
		public ParseResult(boolean found, String mediaPlaylistUrl, String initSegmentUrl, List<String> variantUrls) {
			this.found = found;
			this.url = mediaPlaylistUrl;
			String initValue;
			if (initSegmentUrl == null) {
				initValue = "";
			} else {
				initValue = initSegmentUrl;
			}

			this.initUrl = initValue;
			List<String> urls;
			if (variantUrls == null) {
				urls = Collections.emptyList();
			} else {
				urls = Collections.unmodifiableList(new ArrayList<>(variantUrls));
			}

			this.variantUrls = urls;
		}

		public final boolean found;
		public final List<String> variantUrls;
		public final String url;
		public final String initUrl;
	}
}
