/*
 * Carries out rule operations inside the app. runLocalOp takes an op name and a JSON argument
 * object. It returns JSON text: a quoted string for "resolve" and "convert", an array of element
 * objects for "select". runScript builds a fresh ScriptContextFactory for each call, so the
 * instruction count and deadline start anew, and maps budget, quota, Rhino and stack overflow
 * failures to IOException messages.
 */
package com.zalveria.source.rule;

import app.action.ActionHandler;
import codec.CodecUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Mac;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

// 规则脚本执行与本地操作：runLocalOp 处理 resolve/select/convert 等本地 op；
// runScript 在受指令预算和截止时间限制的 Rhino 上下文中执行规则脚本。
public final class RuleScripts {
    /**
     * Java package roots and Rhino shell function names, kept together as reserved global names.
     */
    public static final String[] RESERVED_NAMES = {"Packages", "java", "javax", "org", "com", "edu", "net", "JavaAdapter", "JavaImporter", "getClass", "load", "loadClass", "quit", "readFile", "readUrl", "runCommand", "environment", "print", "spawn", "sync", "serialize", "deserialize", "gc", "seal", "defineClass", "doctest"};
    /**
     * The third constructor argument turns on access order, and removeEldestEntry drops the least
     * recently used entry once a 65th is added, keeping at most 64 compiled scripts. Lookups
     * reorder entries, so every access goes through the synchronized wrapper.
     */
    public static final Map<String, Script> scriptCache = Collections.synchronizedMap(new LinkedHashMap<String, Script>(64, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(final Map.Entry<String, Script> eldest) {
            return size() > 64;
        }
    });

    public static final class ScriptContextFactory extends ContextFactory {
        /**
         * Plain int, not atomic: each factory belongs to a single runScript call.
         */
        public int instructionCount;
        public final int instructionBudget;
        public final long deadlineNanos;

        public ScriptContextFactory(SourceRule rule) {
            // Rules with engineApi 2 or higher get 64,000,000 instructions, older ones 16,000,000.
            instructionBudget = rule.engineApi >= 2 ? 64_000_000 : 16_000_000;
            // The deadline is fixed when the factory is built, and the long multiply avoids int
            // overflow, e.g. 30 seconds gives 30,000,000,000 ns.
            deadlineNanos = System.nanoTime() + rule.timeoutSeconds * 1_000_000_000L;
        }

        @Override
        public Context makeContext() {
            final Context context = super.makeContext();
            // -1 使用 Rhino 纯解释器模式。
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            // 每执行 10000 条指令回调一次 observeInstructionCount。
            context.setInstructionObserverThreshold(10_000);
            // 调用深度限制防止无限递归堆栈溢出。
            context.setMaximumInterpreterStackDepth(128);
            // 安装类访问过滤器，限制脚本可见的 Java 类。
            context.setClassShutter(new androidx.media3.common.b_2(21));
            return context;
        }

        @Override
        public void observeInstructionCount(final Context cx, final int count) {
            // With a threshold of 10,000, a 16,000,000 budget is checked about every 10,000
            // instructions and trips on the 1,601st callback.
            instructionCount += count;
            // 指令预算、截止时间或线程中断任一触发即终止脚本。
            if (instructionCount > instructionBudget || System.nanoTime() > deadlineNanos
                    || Thread.currentThread().isInterrupted()) {
                // Thrown as an Error, it leaves factory.call and is turned into
                // SCRIPT_TIMEOUT_OR_BUDGET_EXCEEDED by runScript.
                throw new BudgetExceededError();
            }
        }
    }

    public interface ScriptMarker {
    }

    /**
     * runScript passes its message REQUEST_QUOTA_EXCEEDED on unchanged as the IOException message.
     */
    public static final class QuotaExceededError extends Error {
        public QuotaExceededError() {
            super("REQUEST_QUOTA_EXCEEDED");
        }
    }

    public static final class BudgetExceededError extends Error {
    }

    public static String runLocalOp(String op, JSONObject it) throws IOException, JSONException, NoSuchAlgorithmException {
        final JSONArray result;
        if ("resolve".equals(op)) {
            // The url is resolved against base, e.g. base path /a/b/c with url ../d yields /a/d.
            // The result is returned as a quoted JSON string.
            return JSONObject.quote(new URL(new URL(it.getString("base")), it.getString("url")).toString());
        }
        if ("select".equals(op)) {
            result = new JSONArray();
            // The base URI lets absUrl below turn relative href and src values into absolute ones;
            // jsoup returns an empty string when the attribute is absent.
            final var selected = Jsoup.parse(it.getString("html"), it.optString("base", ""))
                    .select(it.getString("selector"));
            for (final var element : selected) {
                // The check comes before adding, so 10,000 elements pass and the 10,001st throws.
                if (result.length() >= 10000) {
                    throw new IOException("SELECT_RESULT_TOO_MANY");
                }
                final var attrs = new JSONObject();
                for (final var attr : element.attributes()) {
                    attrs.put(attr.getKey(), attr.getValue());
                }
                result.put(new JSONObject()
                        .put("text", element.text())
                        .put("html", element.outerHtml())
                        .put("attrs", attrs)
                        .put("href", element.absUrl("href"))
                        .put("src", element.absUrl("src")));
            }
        } else if ("convert".equals(op)) {
            final var type = it.getString("type");
            final var data = it.optString("data", "");
            // Default encodings differ by type: digests and HMAC output hex, AES encryption
            // outputs base64, AES decryption reads base64 input and outputs utf8.
            final var text = switch (type) {
                case "base64Decode" -> CodecUtils.encodeBytes(CodecUtils.decodeBase64(data), it.optString("outputEncoding", "utf8"));
                case "base64Encode" -> CodecUtils.encodeBase64(CodecUtils.decodeText(data, CodecUtils.inputEncoding("utf8", it)), it.optBoolean("url", false));
                case "base64FromLatin1" -> CodecUtils.encodeBase64(data.getBytes(StandardCharsets.ISO_8859_1), false);
                case "base64Latin1" -> new String(CodecUtils.decodeBase64(data), StandardCharsets.ISO_8859_1);
                case "inflate", "gzip" -> {
                    final var bytes = new ByteArrayInputStream(CodecUtils.decodeBase64(data));
                    try (var input = "gzip".equals(type) ? new GZIPInputStream(bytes) : new InflaterInputStream(bytes)) {
                        // Decompressed output is capped at 6291456 bytes (6 MiB) by readBounded.
                        yield SourceRule.readBounded(input, 6291456);
                    }
                }
                case "hexEncode" -> CodecUtils.encodeHex(CodecUtils.decodeText(data, CodecUtils.inputEncoding("utf8", it)));
                case "hexDecode" -> CodecUtils.encodeBytes(CodecUtils.decodeText(data, "hex"), it.optString("outputEncoding", "utf8"));
                case "md5", "sha1", "sha256", "sha512" -> {
                    final var digest = MessageDigest.getInstance("md5".equals(type) ? "MD5" : "sha1".equals(type) ? "SHA-1" : "sha256".equals(type) ? "SHA-256" : "SHA-512");
                    yield CodecUtils.encodeBytes(digest.digest(CodecUtils.decodeText(data, CodecUtils.inputEncoding("utf8", it))), it.optString("outputEncoding", "hex"));
                }
                case "hmacMd5", "hmacSha256" -> {
                    final var algorithm = "hmacSha256".equals(type) ? "HmacSHA256" : "HmacMD5";
                    // IOExceptions from decoding pass through unchanged; anything else, such as a
                    // JSONException for a missing "key" or an invalid key, becomes HMAC_FAILED.
                    try {
                        final var keyBytes = CodecUtils.decodeText(it.getString("key"), it.optString("keyEncoding", "utf8"));
                        final var payload = CodecUtils.decodeText(it.optString("data", ""), CodecUtils.inputEncoding("utf8", it));
                        final var mac = Mac.getInstance(algorithm);
                        mac.init(new javax.crypto.spec.SecretKeySpec(keyBytes, algorithm));
                        yield CodecUtils.encodeBytes(mac.doFinal(payload), it.optString("outputEncoding", "hex"));
                    } catch (IOException exception) {
                        throw exception;
                    } catch (Exception exception) {
                        throw new IOException("HMAC_FAILED", exception);
                    }
                }
                case "aesEcbEncrypt", "aesCbcEncrypt" -> CodecUtils.encodeBytes(CodecUtils.aes(CodecUtils.decodeText(data, CodecUtils.inputEncoding("utf8", it)), it, true, "aesEcbEncrypt".equals(type)), it.optString("outputEncoding", "base64"));
                case "aesEcbDecrypt", "aesCbcDecrypt" -> CodecUtils.encodeBytes(CodecUtils.aes(CodecUtils.decodeText(data, CodecUtils.inputEncoding("base64", it)), it, false, "aesEcbDecrypt".equals(type)), it.optString("outputEncoding", "utf8"));
                case "urlEncode" -> {
                    final var charset = it.optString("charset", "UTF-8");
                    final var allowed = Arrays.asList("UTF-8", "GBK", "GB2312", "Big5");
                    // Only these four charset names are accepted, matched exactly by case.
                    if (!allowed.contains(charset)) throw new IOException("UNSUPPORTED_CHARSET");
                    // URLEncoder uses form encoding, so "a b" becomes "a+b".
                    yield java.net.URLEncoder.encode(data, charset);
                }
                case "pinyin" -> {
                    if (data == null || data.isEmpty()) { yield ""; }
                    final var format = new net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat();
                    format.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
                    final var sb = new StringBuilder();
                    for (int i = 0; i < data.length(); i++) {
                        final char c = data.charAt(i);
                        try {
                            // Only the first reading is used for characters with several, and
                            // non-Chinese characters give no reading and fall through to the check
                            // below.
                            final var arr = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
                            if (arr != null && arr.length > 0 && arr[0] != null) {
                                // ü（u:）写作 v
                                sb.append(arr[0].replace("u:", "v"));
                                continue;
                            }
                        } catch (Exception ignored) {}
                        // 无拼音的字符只保留英文字母与数字
                        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                            // Digits and letters are kept, while spaces and punctuation are
                            // dropped, e.g. "A中1!" gives "azhong1".
                            sb.append(Character.toLowerCase(c));
                        }
                    }
                    yield sb.toString().toLowerCase(java.util.Locale.ROOT);
                }
                case "int64" -> {
                    final var a = Long.parseLong(it.getString("a"));
                    final var b = Long.parseLong(it.getString("b"));
                    final var opStr = it.getString("op");
                    yield switch (opStr) {
                        // Long arithmetic wraps on overflow, e.g. 9223372036854775807 add 1 gives
                        // -9223372036854775808.
                        case "add" -> Long.toString(a + b);
                        case "mul" -> Long.toString(a * b);
                        case "and" -> Long.toString(a & b);
                        case "or" -> Long.toString(a | b);
                        case "xor" -> Long.toString(a ^ b);
                        // The remainder takes the sign of a, e.g. -7 mod 3 is -1.
                        case "mod" -> { if (b == 0) { throw new IOException("DIV_BY_ZERO"); } yield Long.toString(a % b); }
                        default -> throw new IOException("UNSUPPORTED_INT64_OP");
                    };
                }
                default -> throw new IOException("UNSUPPORTED_CONVERT_TYPE");
            };
            // Every convert result is quoted as a JSON string, which skips the size check below.
            return JSONObject.quote(text);
        }
        else {
            throw new IOException("UNSUPPORTED_LOCAL_OP");
        }

        // Only select results reach here; their JSON text is limited to 6291456 characters.
        if (result.toString().length() > 6291456) {
            throw new IOException("SELECT_RESULT_TOO_LARGE");
        }
        return result.toString();
    }

    public static String runScript(SourceRule rule, final androidx.media3.exoplayer.analytics.g_2 bridge, String method, JSONArray args) throws IOException {
        final ContextFactory factory = new ScriptContextFactory(rule);
        try {
            // ActionHandler runs in a context made by makeContext above, so the budget, deadline,
            // depth limit and class filter apply throughout.
            final var result = factory.call(new ActionHandler(rule, bridge, method, args));
            return (String) result;
        } catch (QuotaExceededError e) {
            throw new IOException(e.getMessage());
        } catch (BudgetExceededError e) {
            throw new IOException("SCRIPT_TIMEOUT_OR_BUDGET_EXCEEDED");
        } catch (RhinoException | StackOverflowError e) {
            // RhinoException details carry the script's own message; StackOverflowError is caught
            // as well, for recursion that overflows the Java stack.
            throw new IOException("RULE_EXECUTION_ERROR:" + (e instanceof RhinoException throwable ? throwable.details() : "STACK_OVERFLOW"));
        }
    }

    /**
     * The named property must be a function; reportRuntimeError throws an EvaluatorException, a
     * RhinoException, which runScript would report as RULE_EXECUTION_ERROR.
     */
    public static void requireMethod(Scriptable scope, String name) {
        if (!(ScriptableObject.getProperty(scope, name) instanceof Function)) {
            throw Context.reportRuntimeError("MISSING_METHOD:" + name);
        }
    }

}
