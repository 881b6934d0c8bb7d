package com.zalveria.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;

import app.concurrent.AppExecutors;
import app.ui.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Consumer;

import lombok.SneakyThrows;

public final class CoverArt {

    /**
     * Four opaque ARGB colors derived from one cover; when no cover is usable, all four equal the
     * theme root color forced opaque.
     */
    public static final class ColorScheme {
        public final int dominant;
        public final int background;
        public final int surface;
        public final int accent;

        public ColorScheme(int dominant, int background, int surface, int accent) {
            this.dominant = dominant;
            this.background = background;
            this.surface = surface;
            this.accent = accent;
        }

    }

    /**
     * Process-wide memory cache keyed by the trimmed URI string; loadImageAsync reads it before
     * starting any background work.
     */
    public static final class BitmapCache {

        /**
         * A 16 MiB budget; for example, a 512x512 ARGB_8888 bitmap takes 1 MiB, so about sixteen
         * such covers fit before eviction.
         */
        private static final int CACHE_SIZE = 16 * 1024 * 1024;
        // Sized by bitmap byte count rather than entry count.
        public static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE) {
            @Override
            public final int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

    }

    /**
     * An 8 MiB cap on bytes read from any stream, and on the size of a disk-cached file that is
     * accepted for decoding.
     */
    private static final long COVER_MAX_BYTES = 8L * 1024L * 1024L;

    @SneakyThrows
    public static Bitmap loadBitmap(Context context, String uri) {
        if (uri.startsWith("/")) {
            File local = new File(uri);
            return local.isFile() ? decodeSampledFile(local) : null;
        }
        if (uri.startsWith("file://")) {
            Uri fileUri = Uri.parse(uri);
            String path = fileUri.getPath();
            if (path != null) {
                File local = new File(path);
                return local.isFile() ? decodeSampledFile(local) : null;
            }
            return null;
        }
        if (uri.startsWith("content://") && context != null) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
                if (in == null) {
                    return null;
                }
                return decodeSampledBytes(readStream(in));
            }
        }
        if (!uri.regionMatches(true, 0, "http://", 0, 7) && !uri.regionMatches(true, 0, "https://", 0, 8)) {
            return null;
        }
        // Without a context there is no disk cache; the image is still downloaded but never
        // stored.
        File coverDir = null;
        if (context != null) {
            File base = context.getCacheDir();
            coverDir = new File(base, "images");
        }
        File altPath = null;
        if (coverDir != null) {
            // Disk cache file name is the SHA-256 of the original URL, falling back to its hash code.
            String hash;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hashed = digest.digest(uri.getBytes(StandardCharsets.UTF_8));
                StringBuilder out = new StringBuilder(hashed.length * 2);
                for (byte b : hashed) {
                    // Each byte becomes two lowercase hex digits, so a SHA-256 name is 64
                    // characters long.
                    out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                }
                hash = out.toString();
            } catch (Exception e) {
                hash = Integer.toHexString(uri.hashCode());
            }
            altPath = new File(coverDir, hash + ".img");
        }
        // A cached file is used only if it is nonempty and within the size cap; one that fails to
        // decode falls through to a fresh download.
        if (altPath != null && altPath.isFile() && altPath.length() > 0 && altPath.length() <= COVER_MAX_BYTES) {
            Bitmap cached = decodeSampledFile(altPath);
            if (cached != null) {
                return cached;
            }
        }
        String currentUrl = uri;
        int redirects = 0;
        // Redirects are followed by hand, so each hop's URL goes through ImageLoader.checkUrlSafe
        // before a connection opens. At most five requests are made; a fifth consecutive redirect
        // response ends the loop with TOO_MANY_REDIRECTS.
        while (redirects < 5) {
            ImageLoader.checkUrlSafe(currentUrl);
            HttpURLConnection conn = (HttpURLConnection) new URL(currentUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            byte[] body;
            try {
                int code = conn.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = conn.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("REDIRECT_EMPTY");
                    }
                    // Location may be relative; resolving it against the current URL turns, for
                    // example, "/a.jpg" into an absolute URL on the same host.
                    currentUrl = new URL(new URL(currentUrl), location.trim()).toString();
                    redirects += 1;
                    continue;
                }
                if (code != 200) {
                    throw new IOException("HTTP_" + code);
                }
                try (InputStream in = conn.getInputStream()) {
                    body = readStream(in);
                }
            } finally {
                // Runs on the redirect path too, because continue still passes through finally.
                conn.disconnect();
            }
            Bitmap decoded = decodeSampledBytes(body);
            // Only bytes that decoded are written to disk, so an undecodable body is never cached.
            // If the directory cannot be created, caching is skipped.
            if (decoded != null && coverDir != null && (coverDir.isDirectory() || coverDir.mkdirs())) {
                try {
                    // The write goes to a .part file that is then moved over the target, so the
                    // cache path never holds a half-written file. Write errors are swallowed and
                    // the decoded bitmap is still returned.
                    File tmp = new File(coverDir, altPath.getName() + ".part");
                    Files.write(tmp.toPath(), body);
                    Files.move(tmp.toPath(), altPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Throwable ignored) {
                }
            }
            return decoded;
        }
        throw new IOException("TOO_MANY_REDIRECTS");
    }

    /**
     * Buffers the whole stream in memory and throws COVER_TOO_LARGE as soon as the total would
     * pass 8 MiB. The stream is left for the caller to close.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int r;
        while ((r = in.read(buf)) != -1) {
            if (out.size() + r > COVER_MAX_BYTES) {
                throw new IOException("COVER_TOO_LARGE");
            }
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size. Returns null for empty input or when no positive size can be read.
     */
    public static Bitmap decodeSampledBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        int maxDim = 512;
        int sample = -1;
        if (width > 0 && height > 0) {
            sample = 1;
            // Example: 1500x1000 moves sample from 1 to 2 (750 > 512), then to 4 (375x250), giving
            // a bitmap of about 375x250.
            while (width / sample > maxDim || height / sample > maxDim) {
                sample *= 2;
            }
        }
        // Sample stays -1 when the bounds pass reports no positive width and height, meaning the
        // data is not a decodable image.
        if (sample < 1) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /**
     * Uses the same sampling rule as decodeSampledBytes, but reads the file from disk twice
     * instead of holding its bytes.
     */
    public static Bitmap decodeSampledFile(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        int maxDim = 512;
        int sample = -1;
        if (width > 0 && height > 0) {
            sample = 1;
            while (width / sample > maxDim || height / sample > maxDim) {
                sample *= 2;
            }
        }
        if (sample < 1) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /**
     * The consumer is always called on the main thread, including for blank input and cache hits.
     * A recycled cached bitmap is ignored and loaded again.
     */
    public static void loadImageAsync(Context context, String uri, Consumer<Bitmap> consumer) {
        String normalized = uri.trim();
        if (normalized.isEmpty()) {
            AppExecutors.postToMain(() -> consumer.accept(null));
            return;
        }
        Bitmap cached = BitmapCache.cache.get(normalized);
        if (cached != null && !cached.isRecycled()) {
            AppExecutors.postToMain(() -> consumer.accept(cached));
            return;
        }
        // Only the application context is captured by the background task.
        Context appCtx = context != null ? context.getApplicationContext() : null;
        AppExecutors.ioExecutor.execute(() -> {
            Bitmap loaded = null;
            // A failed load still calls back, with null.
            try {
                loaded = loadBitmap(appCtx, normalized);
            } catch (Throwable ignored) {
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            Bitmap decoded = loaded;
            AppExecutors.postToMain(() -> consumer.accept(decoded));
        });
    }

    /**
     * Returns the all-fallback scheme, with themeRoot forced opaque, for a null, recycled or empty
     * bitmap and on any exception. Hardware bitmaps on API 26+ cannot have their pixels read
     * directly, so they are first copied to ARGB_8888.
     */
    public static ColorScheme extractColorScheme(Bitmap source, int themeRoot, float tintStrength) {
        if (source == null || source.isRecycled() || source.getWidth() <= 0 || source.getHeight() <= 0) {
            int fallback = (themeRoot & 0x00ffffff) | 0xff000000;
            return new ColorScheme(fallback, fallback, fallback, fallback);
        }
        Bitmap work = source;
        boolean recycleWork = false;
        try {
            if (Build.VERSION.SDK_INT >= 26 && source.getConfig() == Bitmap.Config.HARDWARE) {
                work = source.copy(Bitmap.Config.ARGB_8888, false);
                if (work == null) {
                    int fallback = (themeRoot & 0x00ffffff) | 0xff000000;
                    return new ColorScheme(fallback, fallback, fallback, fallback);
                }
                recycleWork = true;
            }
            int bw = work.getWidth();
            int bh = work.getHeight();
            // Scaling to a fixed 24x24 caps the work at 576 pixels; the aspect ratio is not kept.
            if (bw > 24 || bh > 24) {
                Bitmap small = Bitmap.createScaledBitmap(work, 24, 24, true);
                if (recycleWork && work != source) {
                    work.recycle();
                }
                work = small;
                // recycleWork guards against recycling the caller's bitmap if the scale returned
                // the same object.
                recycleWork = work != source;
                bw = work.getWidth();
                bh = work.getHeight();
            }
            int[] px = new int[bw * bh];
            work.getPixels(px, 0, bw, 0, 0, bw, bh);
            return buildColorScheme(px, themeRoot, tintStrength);
        } catch (Throwable ignored) {
            int fallback = (themeRoot & 0x00ffffff) | 0xff000000;
            return new ColorScheme(fallback, fallback, fallback, fallback);
        } finally {
            // Frees only intermediate copies; the caller's source bitmap is never recycled here.
            if (recycleWork && work != null && work != source && !work.isRecycled()) {
                work.recycle();
            }
        }
    }

    /**
     * Picks a dominant color from a quantized histogram of pixels. It blends that color with the
     * theme root for background and surface, and brightens it into an accent.
     */
    public static ColorScheme buildColorScheme(int[] px, int themeRoot, float tintStrength) {
        int root = (themeRoot & 0x00ffffff) | 0xff000000;
        int dominant = root;
        if (px.length == 0) {
            dominant = root;
        } else {
            HashMap<Integer, float[]> bins = new HashMap<>();
            long avgR = 0;
            long avgG = 0;
            long avgB = 0;
            int n = 0;
            float bestScore = -1f;
            for (int c : px) {
                int a = (c >>> 24) & 0xff;
                // Pixels with alpha below 64 are skipped and also left out of the averages.
                if (a < 64) {
                    continue;
                }
                int r = (c >>> 16) & 0xff;
                int g = (c >>> 8) & 0xff;
                int b = c & 0xff;
                avgR += r;
                avgG += g;
                avgB += b;
                n++;
                // Bucket colors by their top 5 bits per channel.
                int qr = r >> 3;
                int qg = g >> 3;
                int qb = b >> 3;
                // Packs three 5-bit values into 15 bits; for example, r=200, g=100, b=50 gives 25,
                // 12 and 6, so the key is 25600+384+6=25990.
                int key = (qr << 10) | (qg << 5) | qb;
                float[] acc = bins.get(key);
                if (acc == null) {
                    acc = new float[] { 0f, 0f, 0f, 0f }; // count, sumR, sumG, sumB
                    bins.put(key, acc);
                }
                acc[0]++;
                acc[1] += r;
                acc[2] += g;
                acc[3] += b;
            }
            if (n == 0) {
                dominant = root;
            } else {
                for (float[] acc : bins.values()) {
                    float cnt = acc[0];
                    int dr = Math.round(acc[1] / cnt);
                    int dg = Math.round(acc[2] / cnt);
                    int db = Math.round(acc[3] / cnt);
                    float[] hsl = rgbToHsl(dr, dg, db);
                    float sat = hsl[1];
                    float lum = hsl[2];
                    // Near-black and near-white bins (lightness below 0.08 or above 0.92) get
                    // weight 0.25. Other bins range from 1 at lightness 0.5 down to about 0.81 at
                    // the edges.
                    float lumW = (lum < 0.08f || lum > 0.92f) ? 0.25f : (1f - Math.abs(lum - 0.5f) * 0.45f);
                    // Example: 10 pixels at lightness 0.5 and saturation 1 score 10*1*1.8=18,
                    // while 30 gray pixels at lightness 0.5 score 30*1*0.35=10.5, so the saturated
                    // color wins.
                    float score = cnt * lumW * (0.35f + sat * 1.45f);
                    if (score > bestScore) {
                        bestScore = score;
                        dominant = packArgb(dr, dg, db);
                    }
                }
                if (bestScore <= 0f) {
                    dominant = packArgb((int) (avgR / n), (int) (avgG / n), (int) (avgB / n));
                }
            }
        }
        // Background moves the clamped strength from root toward dominant; surface moves at most
        // 0.14. For example, strength 0.3 gives background 30% dominant and surface 14%.
        float strength = Math.max(0f, Math.min(1f, tintStrength));
        int background = blendColors(strength, root, dominant);
        int surface = blendColors(Math.min(strength, 0.14f), root, dominant);
        float[] hsl = rgbToHsl((dominant >>> 16) & 0xff, (dominant >>> 8) & 0xff, dominant & 0xff);
        // The accent keeps the dominant hue but clamps lightness to 0.55–0.88 and saturation to
        // 0.20–0.85, so a dark navy at lightness 0.2 is lifted to 0.55.
        float l = Math.max(0.55f, Math.min(0.88f, hsl[2]));
        float s = Math.max(0.20f, Math.min(0.85f, hsl[1]));
        hsl[2] = l;
        hsl[1] = s;
        float h = hsl[0];

        float rf;
        float gf;
        float bf;
        if (s == 0f) {
            rf = gf = bf = l;
        } else {
            // Standard HSL-to-RGB conversion: q and p are the upper and lower channel values, and
            // each channel samples the hue a third of the circle apart.
            float q = l < 0.5f ? l * (1f + s) : (l + s - l * s);
            float p = 2f * l - q;
            rf = hueToChannel(p, q, h + 1f / 3f);
            gf = hueToChannel(p, q, h);
            bf = hueToChannel(p, q, h - 1f / 3f);
        }
        int accent = packArgb(
                clampChannel(Math.round(rf * 255f)),
                clampChannel(Math.round(gf * 255f)),
                clampChannel(Math.round(bf * 255f)));
        return new ColorScheme(dominant, background, surface, accent);
    }

    /**
     * Wraps t into [0,1] and maps it onto a piecewise-linear ramp: rising from p to q, flat at q,
     * falling back to p, then flat at p.
     */
    public static float hueToChannel(float p, float q, float t) {
        if (t < 0f) {
            t += 1f;
        }
        if (t > 1f) {
            t -= 1f;
        }
        if (t < 1f / 6f) {
            return p + (q - p) * 6f * t;
        }
        if (t < 1f / 2f) {
            return q;
        }
        if (t < 2f / 3f) {
            return p + (q - p) * (2f / 3f - t) * 6f;
        }
        return p;
    }

    /**
     * Returns hue, saturation and lightness, each in [0,1], with hue as a fraction of the color
     * wheel; gray gives h = s = 0. Example: pure red gives l=0.5, s=1/1=1 and h=0.
     */
    public static float[] rgbToHsl(int r, int g, int b) {
        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float l = (max + min) * 0.5f;
        float s;
        float h;
        float d = max - min;
        if (d == 0f) {
            s = 0f;
            h = 0f;
        } else {
            s = d / (l > 0.5f ? (2f - max - min) : (max + min));
            if (max == rf) {
                h = (gf - bf) / d + (gf < bf ? 6f : 0f);
            } else if (max == gf) {
                h = (bf - rf) / d + 2f;
            } else {
                h = (rf - gf) / d + 4f;
            }
            h /= 6f;
        }
        return new float[] { h, s, l };
    }

    /**
     * t is clamped; t=0 returns a and t=1 returns b. Input alpha is ignored and the result is
     * opaque. Example: black to white at t=0.25 gives 63.75, rounded to 64 in each channel.
     */
    public static int blendColors(float t, int a, int b) {
        float ft = Math.max(0f, Math.min(1f, t));
        float inv = 1f - ft;
        int ar = (a >>> 16) & 0xff;
        int ag = (a >>> 8) & 0xff;
        int ab = a & 0xff;
        int br = (b >>> 16) & 0xff;
        int bg = (b >>> 8) & 0xff;
        int bb = b & 0xff;
        return packArgb(
                clampChannel(Math.round(ar * inv + br * ft)),
                clampChannel(Math.round(ag * inv + bg * ft)),
                clampChannel(Math.round(ab * inv + bb * ft)));
    }

    /**
     * Alpha is forced to 0xff, and each channel is clamped so out-of-range values cannot spill
     * into neighboring bits.
     */
    public static int packArgb(int r, int g, int b) {
        return 0xff000000 | (clampChannel(r) << 16) | (clampChannel(g) << 8) | clampChannel(b);
    }

    public static int clampChannel(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
