package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.util.LruCache;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.zalveria.App;
import com.zalveria.R;

import app.concurrent.AppExecutors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import app.player.ui.UiActionTask;

public final class ImageLoader {

    /**
     * Weak keys let a view be collected without its entry being removed. The map is synchronized
     * because it is shared static state. Its entry duplicates the view tag so that both must match
     * in isTargetChanged.
     */
    public static final Map<ImageView, String> imageTags = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns a power-of-two sample size, or -1 for a non-positive side or a side above 16384. It
     * starts from the largest power of two not above shorter side / 512, then doubles until each
     * side fits 4096 and width*height*4 fits 4 MiB. Example 4000x3000: base 5 gives 4, which
     * yields 1000x750 and 3,000,000 bytes, so the result is 4.
     */
    public static int calculateSampleSize(int width, int height) {
        if (width <= 0 || height <= 0 || width > 16384 || height > 16384) {
            return -1;
        }

        int base = Math.max(1, Math.min(width, height) / 512);
        int sampleSize = Math.max(1, Integer.highestOneBit(base));

        // Double the sample size until the decoded bitmap fits in 4096px and 4 MiB
        while (true) {
            int downsampledWidth = width / sampleSize;
            if (downsampledWidth <= 4096) {
                int downsampledHeight = height / sampleSize;
                if (downsampledHeight <= 4096 && ((long) downsampledWidth * downsampledHeight * 4L) <= 4194304L) {
                    return sampleSize;
                }
            }
            sampleSize *= 2;
        }
    }

    /**
     * Null or empty input returns null. The bounds pass reads only the header. Data BitmapFactory
     * cannot parse leaves the bounds non-positive, so calculateSampleSize returns -1 and null
     * comes back without a full decode.
     */
    public static Bitmap decodeBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, boundsOptions);

        int sampleSize = calculateSampleSize(boundsOptions.outWidth, boundsOptions.outHeight);
        if (sampleSize < 1) {
            return null;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
    }

    /**
     * Same two-pass decode for a file path; a missing or unreadable file fails the bounds pass and
     * returns null.
     */
    public static Bitmap decodeFile(File file) {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), boundsOptions);

        int sampleSize = calculateSampleSize(boundsOptions.outWidth, boundsOptions.outHeight);
        if (sampleSize < 1) {
            return null;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
    }

    /**
     * Fetches the body as bytes using at most five requests: the first plus up to four redirects.
     * A fifth redirect raises IMAGE_TOO_MANY_REDIRECTS, and any other non-200 final status becomes
     * IMAGE_HTTP_<code>.
     */
    public static byte[] downloadImage(String url) throws IOException {
        int maxAttempts = 5;
        int attempt = 0;

        while (true) {
            if (attempt >= maxAttempts) {
                throw new IOException("IMAGE_TOO_MANY_REDIRECTS");
            }

            // Throws an undeclared IOException, via rethrow, before any connection opens for this
            // URL.
            checkUrlSafe(url);

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36"
            );
            connection.setRequestProperty("Accept", "image/webp,image/png,image/jpeg,image/*;q=0.8");

            try {
                int responseCode = connection.getResponseCode();

                // Redirects are followed by hand so every hop is checked again
                if (responseCode == 301
                    || responseCode == 302
                    || responseCode == 303
                    || responseCode == 307
                    || responseCode == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("IMAGE_REDIRECT_MISSING");
                    }

                    String redirectedUrl = new URL(new URL(url), location.trim()).toString();
                    url = redirectedUrl;
                    attempt++;
                    continue;
                }

                if (responseCode != 200) {
                    throw new IOException("IMAGE_HTTP_" + responseCode);
                }

                // A declared length above 8 MiB fails early. An unknown length (-1) passes, so the
                // read loop below enforces the same cap.
                if (connection.getContentLengthLong() > 8388608L) {
                    throw new IOException("IMAGE_TOO_LARGE");
                }

                try (InputStream in = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16384];
                    while (true) {
                        int read = in.read(buffer);
                        if (read == -1) {
                            break;
                        }

                        if (out.size() + read > 8388608) {
                            throw new IOException("IMAGE_TOO_LARGE");
                        }

                        out.write(buffer, 0, read);
                    }
                    return out.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    public static Bitmap loadImage(String url) throws IOException, URISyntaxException {
        byte[] bytes;
        boolean localFile = url.startsWith("file://");
        File targetFile = null;

        if (localFile) {
            // new File(uri) throws IllegalArgumentException for a file URI with an authority,
            // query or fragment, and that escapes to the caller.
            URI uri = new URI(url);
            File file = new File(uri);
            return file.isFile() ? decodeFile(file) : null;
        }

        if (!url.regionMatches(true, 0, "http://", 0, 7)
            && !url.regionMatches(true, 0, "https://", 0, 8)) {
            return null;
        }

        App app = App.instance;
        if (app != null) {
            File cacheDir = app.getCacheDir();
            targetFile = new File(cacheDir, "images");
        }

        if (targetFile != null && (targetFile.isDirectory() || targetFile.mkdirs())) {
            String cacheKey;
            try {
                // The file name is the lowercase hex SHA-256 of the full URL, always 64
                // characters. If the digest is unavailable, the hex of String.hashCode is used
                // instead.
                byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
                }
                cacheKey = sb.toString();
            } catch (Exception e) {
                cacheKey = Integer.toHexString(url.hashCode());
            }

            cacheKey = androidx.core.app.q_2.g(new StringBuilder(), cacheKey, ".img");
            File cacheFile = new File(targetFile, cacheKey);

            // Entries that are empty or above 8 MiB are skipped but left in place. An entry that
            // fails to decode is deleted and downloaded again.
            if (cacheFile.isFile() && cacheFile.length() > 0L && cacheFile.length() <= 8388608L) {
                Bitmap cached = decodeFile(cacheFile);
                if (cached != null) {
                    return cached;
                }
                cacheFile.delete();
            }

            bytes = downloadImage(url);
            // Decoding before writing means bytes that do not form an image are never stored in
            // the cache.
            Bitmap bitmap = decodeBytes(bytes);
            if (bitmap == null) {
                return null;
            }

            // Write to a temporary file first so a partial write never replaces the cache entry
            String tempName = cacheFile.getName() + ".part";
            // With a null suffix, createTempFile names the file with a random part and .tmp; the
            // move then replaces any existing entry.
            File tempFile = Files.createTempFile(targetFile.toPath(), tempName, null).toFile();

            Files.write(tempFile.toPath(), bytes);
            Files.move(tempFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return bitmap;
        }

        return decodeBytes(downloadImage(url));
    }

    /**
     * Tests the two bytes at offset against reserved or non-public IPv4 ranges: 0/8, 10/8, 127/8,
     * 169.254/16, 172.16/12, 192.168/16, 100.64/10 and 240/4. Example: 100.100.x.x has a second
     * byte of 100, and 100 & 0xC0 is 64, so it is rejected; 100.128.x.x gives 128 and passes.
     */
    public static boolean isPrivateIpv4(int offset, byte[] addressBytes) {
        int first = addressBytes[offset] & 0xFF;
        int second = addressBytes[offset + 1] & 0xFF;

        return first == 0
            || first == 10
            || first == 127
            || (first == 169 && second == 254)
            || (first == 172 && second >= 16 && second <= 31)
            || (first == 192 && second == 168)
            || (first == 100 && (second & 0xC0) == 64)
            || (first & 0xF0) == 240;
    }

    /**
     * True when either the map entry or the view tag no longer equals key. loadInto writes both
     * together, so a newer call on the same view makes an older key fail. key must be non-null.
     */
    public static boolean isTargetChanged(ImageView imageView, String key) {
        return !key.equals(imageTags.get(imageView)) || !key.equals(imageView.getTag());
    }

    /**
     * Records the trimmed URL in both places before anything else, so an older result checked
     * through isTargetChanged is dropped. A null or blank URL only shows the placeholder. A
     * recycled cached bitmap counts as a miss.
     */
    public static void loadInto(ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }

        String key = url == null ? "" : url.trim();
        imageTags.put(imageView, key);
        imageView.setTag(key);

        if (key.isEmpty()) {
            imageView.setImageResource(R.drawable.cover_placeholder);
            return;
        }

        Bitmap cachedBitmap = (Bitmap) BitmapCache.cache.get(key);
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            imageView.setImageBitmap(cachedBitmap);
        } else {
            imageView.setImageResource(R.drawable.cover_placeholder);
            UiActionTask task = new UiActionTask(imageView, key, 8);
            AppExecutors.ioExecutor.execute(task);
        }
    }

    /**
     * Forces CENTER_CROP and, for a positive radius, clips the view to a rounded rectangle of its
     * size. A radius of zero or less leaves the outline settings untouched.
     */
    public static void loadRounded(ImageView imageView, String url, int radiusPx) {
        if (imageView == null) {
            return;
        }

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (radiusPx > 0) {
            final int radius = radiusPx;

            ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
                @Override
                public final void getOutline(View target, Outline outline) {
                    outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radius);
                }
            };

            imageView.setOutlineProvider(outlineProvider);
            imageView.setClipToOutline(true);
        }

        loadInto(imageView, url);
    }

    /**
     * Trims and lowercases, strips one pair of brackets and one trailing dot, and maps null to
     * empty. For example, "[::1]" becomes "::1" and "Example.COM." becomes "example.com".
     */
    public static String normalizeHost(String host) {
        String normalized = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);

        if (normalized.startsWith("[") && normalized.endsWith("]") && normalized.length() > 2) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }

        return normalized.endsWith(".") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * Rejects anything but http or https, an empty host, localhost and .localhost/.local names,
     * and a host that resolves to nothing. It also rejects a host if any one of its resolved
     * addresses is wildcard, loopback, link-local, site-local, multicast, fc00::/7 or in a listed
     * IPv4 range. Every throwable, including those raised here, leaves unchanged through rethrow.
     */
    public static void checkUrlSafe(String url) {
        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
            String protocol = parsedUrl.getProtocol() == null
                ? ""
                : parsedUrl.getProtocol().toLowerCase(Locale.ROOT);

            if ("http".equals(protocol) || "https".equals(protocol)) {
                String host = normalizeHost(parsedUrl.getHost());
                if (host.isEmpty()) {
                    throw new IOException("IMAGE_INVALID_HOST");
                }

                if ("localhost".equals(host)
                    || host.endsWith(".localhost")
                    || host.endsWith(".local")) {
                    throw new IOException("IMAGE_PRIVATE_HOST");
                }

                // This performs a DNS lookup, so it can block, and it throws UnknownHostException
                // for names that cannot be resolved.
                InetAddress[] addresses = InetAddress.getAllByName(host);
                if (addresses != null && addresses.length != 0) {
                    int index = 0;
                    while (index < addresses.length) {
                        InetAddress address = addresses[index];
                        if (address == null
                            || address.isAnyLocalAddress()
                            || address.isLoopbackAddress()
                            || address.isLinkLocalAddress()
                            || address.isSiteLocalAddress()
                            || address.isMulticastAddress()) {
                            throw new IOException("IMAGE_PRIVATE_ADDRESS");
                        } else {
                            byte[] addressBytes = address.getAddress();
                            boolean rejected = false;

                            if (addressBytes.length == 4) {
                                rejected = isPrivateIpv4(0, addressBytes);
                            } else if (addressBytes.length == 16) {
                                // fc00::/7 unique local addresses
                                if ((addressBytes[0] & 0xFE) == 252) {
                                    rejected = true;
                                } else {
                                    // Reaching 10 means the first 80 bits are zero, the prefix of
                                    // ::ffff:a.b.c.d.
                                    int j = 0;
                                    while (j < 10) {
                                        if (addressBytes[j] != 0) {
                                            break;
                                        }
                                        j++;
                                    }

                                    // IPv4-mapped IPv6 addresses are checked as IPv4
                                    if (j == 10
                                        && (addressBytes[10] & 0xFF) == 255
                                        && (addressBytes[11] & 0xFF) == 255) {
                                        rejected = isPrivateIpv4(12, addressBytes);
                                    } else {
                                        rejected = false;
                                    }
                                }
                            } else {
                                rejected = false;
                            }

                            if (rejected) {
                                throw new IOException("IMAGE_PRIVATE_ADDRESS");
                            }

                            index++;
                        }
                    }

                    return;
                }

                throw new IOException("IMAGE_UNRESOLVED_HOST");
            }

            throw new IOException("IMAGE_UNSUPPORTED_SCHEME");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable is thrown unchanged; the return type only
        // lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    public static final class BitmapCache {
        public static final LruCache<String, Bitmap> cache;

        static {
            // The limit is in bytes: one eighth of the maximum heap, never below 4 MiB. For
            // example, a 256 MiB heap gives 32 MiB and a 16 MiB heap gives 4 MiB. That is why
            // sizeOf reports bytes.
            LruCache<String, Bitmap> lruBitmapCache = new LruCache<String, Bitmap>((int) Math.max(4194304L, Runtime.getRuntime().maxMemory() / 8L)) {
                @Override
                public int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

            cache = lruBitmapCache;
        }
    }
}
