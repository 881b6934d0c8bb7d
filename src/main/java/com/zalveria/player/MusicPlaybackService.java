/*
 * Hosts music playback: an ExoPlayer tuned for streaming is wrapped in QueueAwarePlayer and
 * published through a MediaSession with its own notification, artwork loader and connection
 * callback. Transport commands from the session reach QueueAwarePlayer, which sends play, pause,
 * skip, seek and speed to the shared MusicPlayerController instead of the player. It also reports
 * the skip commands as available whenever the controller's track list is non-empty. In-app clients
 * bind with ACTION_LOCAL_BIND to get the service and its player directly, while all other binds go
 * to the session service. onDestroy detaches the controller before releasing the session and then
 * the player.
 */
package com.zalveria.player;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.common.util.BitmapLoader;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import app.concurrent.AppExecutors;
import app.player.ui.PlaybackControlTask;
import app.ui.ImageLoader;

import com.zalveria.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class MusicPlaybackService extends MediaSessionService {

    /**
     * Only a bind carrying this action gets the in-process LocalBinder; every other bind is
     * handled by MediaSessionService so that media controllers can connect.
     */
    public static final String ACTION_LOCAL_BIND = "com.zalveria.player.LOCAL_BIND";

    private static final int MAX_REDIRECTS = 5;
    /**
     * Upper bound of 4 MiB on artwork bytes read from a content URI or the network. File URIs are
     * decoded straight from disk without this limit.
     */
    private static final int MAX_ARTWORK_BYTES = 4 * 1024 * 1024;

    private final IBinder localBinder = new LocalBinder();

    private ExoPlayer exoPlayer;
    private MediaSession mediaSession;
    private MusicPlayerController controller;

    public ExoPlayer getPlayer() {
        return exoPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && ACTION_LOCAL_BIND.equals(intent.getAction())) {
            return localBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = MusicPlayerController.getInstance(this);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();
        // Buffers at least 15 s and at most 90 s ahead, starts playback after 1 s is buffered, and
        // resumes after 2.5 s following a rebuffer. It keeps 15 s of already played media, counted
        // from a keyframe, for quick back seeks. Time thresholds take precedence over the byte
        // target, so the duration bounds hold.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        15_000,
                        90_000,
                        1_000,
                        2_500)
                .setBackBuffer(15_000, true)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        // Decoder fallback lets playback try another decoder when the preferred one fails to
        // initialise.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        // Passing true with the audio attributes makes the player manage audio focus. The
        // becoming-noisy handling pauses when headphones are removed, and the network wake mode
        // keeps the CPU and Wi-Fi awake during streamed playback.
        exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                .setLoadControl(loadControl)
                .setAudioAttributes(audioAttributes, true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        // The session is built on this wrapper, so every session command passes through
        // QueueAwarePlayer, while getPlayer hands out the unwrapped ExoPlayer.
        Player forwardingPlayer = new QueueAwarePlayer(exoPlayer, controller);
        Intent openActivity = new Intent(this, PlayerActivity.class);
        openActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent sessionActivity = PendingIntent.getActivity(this, 1001, openActivity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Artwork requested by the session is fetched by ArtworkBitmapLoader, and SessionCallback
        // decides which controllers may connect.
        mediaSession = new MediaSession.Builder(this, forwardingPlayer)
                .setId("zalveria_session")
                .setSessionActivity(sessionActivity)
                .setBitmapLoader(new ArtworkBitmapLoader())
                .setCallback(new SessionCallback())
                .build();
        DefaultMediaNotificationProvider notificationProvider = new DefaultMediaNotificationProvider.Builder(this)
                .setChannelId("playback")
                .setChannelName(R.string.channel_playback)
                .build();
        // The notification provider is installed before the session is added, so the session's
        // notification uses the "playback" channel and the music-note icon.
        notificationProvider.setSmallIcon(R.drawable.ic_music_note);
        setMediaNotificationProvider(notificationProvider);
        addSession(mediaSession);
        MusicPlayerController playerController = controller;
        ExoPlayer player = exoPlayer;
        // Posted to the controller's main handler with the controller, this service, the player
        // and the value 24, so it runs later and in order with other tasks on that handler.
        playerController.mainHandler.post(new androidx.media3.common.util.d_2(playerController, this, player, 24));
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller receives the same single session.
        return mediaSession;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away, the service stops unless playback is ongoing, so
        // active playback continues in the background.
        if (!isPlaybackOngoing()) {
            pauseAllPlayersAndStopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Detach the controller if it is still bound to this service.
        if (controller != null && controller.service == this) {
            controller.requestId.incrementAndGet();
            controller.cancelPendingTimer();
            controller.service = null;
            Player attachedPlayer = controller.player;
            if (attachedPlayer != null) {
                // The controller's listener is removed and its player reference cleared before the
                // player is released below, so the released player sends the controller no further
                // events.
                attachedPlayer.removeListener(controller.playerListener);
                controller.player = null;
            }
            // Runs after the service and player references are cleared, so observers see the
            // detached state.
            controller.notifyStateChanged();
        }
        // The session is released before the player it wraps.
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        super.onDestroy();
    }

    public static final class QueueAwarePlayer extends ForwardingPlayer {
        /**
         * The controller that receives the redirected commands; the skip availability checks read
         * its tracks list.
         */
        public final MusicPlayerController playbackController;

        public QueueAwarePlayer(ExoPlayer player, MusicPlayerController playbackController) {
            super(player);
            this.playbackController = playbackController;
        }

        /**
         * Both steps are posted to the same handler, so the start and bind (4) always run before
         * the play command (0).
         */
        @Override
        public void play() {
            Handler handler = playbackController.mainHandler;
            handler.post(new PlaybackControlTask(playbackController, 4));
            handler.post(new PlaybackControlTask(playbackController, 0));
        }

        @Override
        public void pause() {
            // The pending timer is cancelled at once on the calling thread, before the pause task
            // with code 2 is posted to the main handler.
            playbackController.cancelPendingTimer();
            playbackController.mainHandler.post(new PlaybackControlTask(playbackController, 2));
        }

        @Override
        public boolean hasNextMediaItem() {
            // True whenever the controller holds any track, regardless of the current position in
            // the list; the previous-item check below uses the same rule.
            return !playbackController.tracks.isEmpty();
        }

        @Override
        public void seekToNextMediaItem() {
            // Both next variants report an early skip to the controller and then advance through
            // it, bypassing the player's own playlist.
            playbackController.reportEarlySkip();
            playbackController.playNextTrack(false);
        }

        @Override
        public void seekToNext() {
            playbackController.reportEarlySkip();
            playbackController.playNextTrack(false);
        }

        @Override
        public boolean hasPreviousMediaItem() {
            return !playbackController.tracks.isEmpty();
        }

        @Override
        public void seekToPreviousMediaItem() {
            // Previous does not move back in the queue; both previous variants reload the current
            // track through the controller.
            playbackController.reloadCurrent();
        }

        @Override
        public void seekToPrevious() {
            playbackController.reloadCurrent();
        }

        @Override
        public void seekTo(long positionMs) {
            // Only this overload is redirected; seek calls that include a media item index fall
            // through to the wrapped player.
            playbackController.seekTo(positionMs);
        }

        @Override
        public void setPlaybackSpeed(float speed) {
            playbackController.setPlaybackSpeed(speed);
        }

        @Override
        public boolean isCommandAvailable(@Command int command) {
            if (command == COMMAND_SEEK_TO_NEXT
                    || command == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                    || command == COMMAND_SEEK_TO_PREVIOUS
                    || command == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) {
                // Answers the four skip commands from the controller's queue, keeping
                // single-command checks in line with getAvailableCommands.
                return !playbackController.tracks.isEmpty();
            }
            return super.isCommandAvailable(command);
        }

        @Override
        public Commands getAvailableCommands() {
            // Skip commands follow the controller's queue rather than the player's own playlist.
            boolean hasQueue = !playbackController.tracks.isEmpty();
            // addIf only adds, so each skip command is included whenever the queue is non-empty,
            // on top of whatever the wrapped player already allows.
            return super.getAvailableCommands().buildUpon()
                    .addIf(COMMAND_SEEK_TO_NEXT, hasQueue)
                    .addIf(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, hasQueue)
                    .addIf(COMMAND_SEEK_TO_PREVIOUS, hasQueue)
                    .addIf(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, hasQueue)
                    .build();
        }
    }

    public final class LocalBinder extends Binder {
        /**
         * Returns the outer service so that bound in-app clients can reach getPlayer.
         */
        public MusicPlaybackService getService() {
            return MusicPlaybackService.this;
        }
    }

    /**
     * Runs all loading and decoding on the io executor and reports results through
     * SettableFutures. A null bitmap means the source was unsupported or unreadable, and any
     * exception is passed on to the future.
     */
    public final class ArtworkBitmapLoader implements BitmapLoader {
        @Override
        public ListenableFuture<Bitmap> loadBitmap(Uri uri) {
            SettableFuture<Bitmap> future = SettableFuture.create();
            AppExecutors.ioExecutor.execute(() -> {
                try {
                    future.set(loadBitmapFromUri(uri));
                } catch (Throwable t) {
                    future.setException(t);
                }
            });
            return future;
        }

        @Override
        public ListenableFuture<Bitmap> decodeBitmap(byte[] data) {
            SettableFuture<Bitmap> future = SettableFuture.create();
            AppExecutors.ioExecutor.execute(() -> {
                try {
                    future.set(decodeSampled(data));
                } catch (Throwable t) {
                    future.setException(t);
                }
            });
            return future;
        }

        @Override
        public boolean supportsMimeType(String mimeType) {
            // Accepts any image type, compared case-insensitively, so IMAGE/PNG also matches.
            return mimeType.toLowerCase(Locale.ROOT).startsWith("image/");
        }

        public final Bitmap loadBitmapFromUri(Uri uri) throws IOException {
            // A missing scheme becomes empty, so it matches none of the supported schemes and the
            // method returns null.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if ("file".equals(scheme) && uri.getPath() != null) {
                File file = new File(uri.getPath());
                // A path that does not name an existing regular file gives null.
                return file.isFile() ? decodeSampled(file) : null;
            }
            if ("content".equals(scheme)) {
                // Content streams go through the byte cap before decoding, and a provider that
                // returns no stream gives null.
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) {
                        return null;
                    }
                    byte[] bytes = readArtworkBytes(input);
                    return decodeSampled(bytes);
                }
            }
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return null;
            }
            // Redirects are followed by hand, at most MAX_REDIRECTS hops, checking each URL.
            String current = uri.toString();
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                // ImageLoader.checkUrlSafe is called on the first URL and again on each redirect
                // target before connecting, so it sees every hop.
                ImageLoader.checkUrlSafe(current);
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(current).openConnection();
                connection.setRequestMethod("GET");
                // Automatic redirects are turned off so that each hop passes through this loop.
                // The timeouts are 6 s to connect and 8 s per read.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(8_000);
                try {
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                            || responseCode == 307
                            || responseCode == 308) {
                        // A redirect without a usable Location ends the load with null. A relative
                        // Location such as /cover.jpg is resolved against the URL just requested.
                        String location = connection.getHeaderField("Location");
                        if (location == null || location.trim().isEmpty()) {
                            return null;
                        }
                        URL base = new URL(current);
                        current = new URL(base, location.trim()).toString();
                        // The finally block still disconnects this connection before the next hop
                        // starts.
                        continue;
                    }
                    // Any other status, including other 2xx codes, gives null.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    try (InputStream input = connection.getInputStream()) {
                        byte[] bytes = readArtworkBytes(input);
                        return decodeSampled(bytes);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            // Reached after five redirects in a row; the sixth URL is never requested.
            return null;
        }

        /**
         * Reads in 8 KiB chunks and throws ARTWORK_TOO_LARGE as soon as a chunk would push the
         * total past 4 MiB; exactly 4,194,304 bytes still pass. Example: with 4,190,000 bytes
         * buffered, a full 8,192-byte chunk makes 4,198,192 and throws.
         */
        public byte[] readArtworkBytes(InputStream input) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8_192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (out.size() + read > MAX_ARTWORK_BYTES) {
                    throw new IOException("ARTWORK_TOO_LARGE");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }

        /**
         * Decodes in two passes. The first reads only the image size, and a zero or negative size
         * means the file cannot be decoded, so null is returned. The second decodes at the
         * computed sample size.
         */
        private Bitmap decodeSampled(File file) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = calculateInSampleSize(bounds, 512);
            return BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
        }

        /**
         * Uses the same two-pass decode for bytes; null or empty input gives null without calling
         * BitmapFactory.
         */
        public static Bitmap decodeSampled(byte[] data) {
            if (data == null || data.length == 0) {
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = calculateInSampleSize(bounds, 512);
            return BitmapFactory.decodeByteArray(data, 0, data.length, decode);
        }

        /**
         * Doubles the sample size until both sides, after integer division, are at most
         * maxDimension. Example for 2000 x 1500 with 512: 1 gives 2000, 2 gives 1000 x 750, and 4
         * gives 500 x 375, so 4 is returned. Images already within the limit keep 1.
         */
        private static int calculateInSampleSize(BitmapFactory.Options bounds, int maxDimension) {
            int sample = 1;
            while (bounds.outWidth / sample > maxDimension || bounds.outHeight / sample > maxDimension) {
                sample *= 2;
            }
            return sample;
        }
    }
}
