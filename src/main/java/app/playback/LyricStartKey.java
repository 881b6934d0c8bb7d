package app.playback;

import app.player.ui.LyricParser;
import com.zalveria.source.MusicModels;

import java.util.function.ToLongFunction;
import java.util.regex.Pattern;

/**
 * 以歌词行开始时间（毫秒）作为排序键。
 */
public final class LyricStartKey implements ToLongFunction<MusicModels.LyricLine> {

    public final int kind;
    public LyricStartKey(int kind) { this.kind = kind; }

    @Override
    public long applyAsLong(MusicModels.LyricLine line) {
        // Every kind returns startMs, so sorting order is the same for any kind. Kinds 2 and above
        // also read LyricParser.TIMESTAMP_PATTERN first.
        switch (kind) {
            case 0: return line.startMs;
            case 1: return line.startMs;
            case 2: {
                // 仅读取静态字段（触发类初始化）
                Pattern linePattern = LyricParser.TIMESTAMP_PATTERN;
                return line.startMs;
            }
            default: {
                Pattern linePattern = LyricParser.TIMESTAMP_PATTERN;
                return line.startMs;
            }
        }
    }
}
