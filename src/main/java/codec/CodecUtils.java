/*
 * Converts between script text and bytes. decodeText turns text in a named encoding into bytes,
 * and encodeBytes does the reverse. aes uses decodeText to read its key and iv from the JSON
 * options. Failures surface as IOException with a short code message: INVALID_HEX, INVALID_BASE64,
 * UNSUPPORTED_ENCODING or AES_FAILED.
 */
package codec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import util.Hex;

/** Text/byte codecs and AES for the rule scripts' convert operation. */
public final class CodecUtils {
    /** Encodings: utf8, hex, base64 (standard or URL-safe), latin1. */
    public static byte[] decodeText(String text, String encoding) throws IOException {
        // Encoding names match exactly and are case-sensitive; "utf-8" is accepted as a synonym
        // for "utf8".
        switch (encoding) {
            case "utf8": case "utf-8": return text.getBytes(StandardCharsets.UTF_8);
            case "latin1": return text.getBytes(StandardCharsets.ISO_8859_1);
            case "base64": return decodeBase64(text);
            case "hex": {
                // Only surrounding whitespace is trimmed, so inner spaces fail as bad digits.
                // Example: "0aF1" gives the bytes 0x0A and 0xF1, while "abc" has odd length and
                // throws.
                String hex = text.trim();
                if ((hex.length() & 1) != 0) throw new IOException("INVALID_HEX");
                byte[] out = new byte[hex.length() / 2];
                for (int i = 0; i < out.length; i++) {
                    int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
                    if (hi < 0 || lo < 0) throw new IOException("INVALID_HEX");
                    out[i] = (byte) ((hi << 4) | lo);
                }
                return out;
            }
            default: throw new IOException("UNSUPPORTED_ENCODING");
        }
    }

    public static String encodeBytes(byte[] bytes, String encoding) throws IOException {
        switch (encoding) {
            case "utf8": case "utf-8": return new String(bytes, StandardCharsets.UTF_8);
            case "latin1": return new String(bytes, StandardCharsets.ISO_8859_1);
            // Always uses the standard alphabet with padding. URL-safe output is only available by
            // calling encodeBase64 directly.
            case "base64": return encodeBase64(bytes, false);
            case "hex": return encodeHex(bytes);
            default: throw new IOException("UNSUPPORTED_ENCODING");
        }
    }

    public static byte[] decodeBase64(String text) throws IOException {
        try {
            // Strips whitespace and maps the URL-safe '-' and '_' to '+' and '/', so text in
            // either alphabet decodes. The basic decoder also accepts input without '=' padding.
            return Base64.getDecoder().decode(text.replaceAll("\\s", "").replace('-', '+').replace('_', '/'));
        } catch (IllegalArgumentException e) {
            throw new IOException("INVALID_BASE64", e);
        }
    }

    public static String encodeBase64(byte[] bytes, boolean urlSafe) {
        return (urlSafe ? Base64.getUrlEncoder().withoutPadding() : Base64.getEncoder()).encodeToString(bytes);
    }

    public static String encodeHex(byte[] bytes) {
        return Hex.encode(bytes);
    }

    public static String inputEncoding(String fallback, JSONObject it) {
        // The fallback applies only when the key is absent.
        return it.optString("inputEncoding", fallback);
    }

    /** AES/ECB or AES/CBC with PKCS5 padding; key and iv are decoded with keyEncoding/ivEncoding (utf8). */
    public static byte[] aes(byte[] data, JSONObject it, boolean encrypt, boolean ecb) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(ecb ? "AES/ECB/PKCS5Padding" : "AES/CBC/PKCS5Padding");
            // A missing "key" or "iv" throws a JSONException, which is reported as AES_FAILED. The
            // decoded key must be 16, 24 or 32 bytes, or init fails the same way.
            SecretKeySpec key = new SecretKeySpec(decodeText(it.getString("key"), it.optString("keyEncoding", "utf8")), "AES");
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (ecb) cipher.init(mode, key);
            else cipher.init(mode, key, new IvParameterSpec(decodeText(it.getString("iv"), it.optString("ivEncoding", "utf8"))));
            return cipher.doFinal(data);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("AES_FAILED", e);
        }
    }
}
