/*
 * Plays one media URL through a Media3 ExoPlayer inside a MediaSessionService so that sound
 * continues in the background, and keeps a media-style notification with a play/pause button and a
 * close button. Commands reach onStartCommand as intents, both from the plugin and from the
 * notification's own buttons. ACTION_PLAY_URL runs playUrl, which loads the media and promotes the
 * service to the foreground. Static fields hold the last position, URL, speed, title and playback
 * flags between intents and serve the plugin's static getters. A main-looper handler samples the
 * position every 250 ms and also runs the notification refreshes posted 150 ms after commands and
 * player events; STOP and onDestroy clear it.
 */
package com.cylelor.box;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

public class PlaybackService extends MediaSessionService {

    /**
     * These strings link the plugin's intents, the notification buttons and the branches of
     * onStartCommand, so a string must stay identical in all three places.
     */
    public static final String ACTION_PLAY_URL = "com.example.app.ACTION_PLAY_URL";
    public static final String ACTION_PAUSE = "com.example.app.ACTION_PAUSE";
    public static final String ACTION_STOP = "com.example.app.ACTION_STOP";
    public static final String ACTION_SEEK = "com.example.app.ACTION_SEEK";
    public static final String ACTION_HIDE_NOTIFICATION = "com.example.app.ACTION_HIDE_NOTIFICATION";
    public static final String ACTION_MUTE = "com.example.app.ACTION_MUTE";
    public static final String ACTION_UNMUTE = "com.example.app.ACTION_UNMUTE";
    public static final String ACTION_SEEK_BACK_10 = "com.example.app.ACTION_SEEK_BACK_10";
    public static final String ACTION_SEEK_FORWARD_10 = "com.example.app.ACTION_SEEK_FORWARD_10";

    public static final String EXTRA_URL = "url";
    /**
     * EXTRA_POSITION carries milliseconds as a long.
     */
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SPEED = "speed";
    public static final String EXTRA_ARTIST = "artist";

    private static final String CHANNEL_ID = "pandora_background_playback";
    /**
     * startForeground and notify both use this id, so each refresh replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 101;

    private ExoPlayer player;
    private MediaSession mediaSession;
    private PowerManager.WakeLock wakeLock;
    private final Handler positionHandler = new Handler(Looper.getMainLooper());
    /**
     * These fields are static, so they are shared with the plugin's getters and keep their values
     * after the service is destroyed.
     */
    private static long lastKnownPosition = 0;
    private static String lastKnownUrl = "";
    private static float lastKnownSpeed = 1.0f;
    private static String lastKnownTitle = "دوره پاندورا باکس";
    private static boolean isMuted = false;
    /**
     * refreshNotification does nothing while this flag is false. playUrl sets it, and STOP and
     * HIDE_NOTIFICATION clear it.
     */
    private static boolean shouldShowNotification = false;
    private static boolean isNativePlaying = false;
    private static boolean isNativeBuffering = false;

    /**
     * The runnable reposts itself, so once onCreate starts it, it runs every 250 ms until
     * removeCallbacksAndMessages(null) clears the handler.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                lastKnownPosition = player.getCurrentPosition();
            }
            positionHandler.postDelayed(this, 250);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // A partial wake lock keeps the CPU running with the screen off, so playback is not
            // stalled.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "CylelorBox:BackgroundAudioWakeLock"
            );
            // Without reference counting, a single release frees the lock however many times it
            // was acquired.
            wakeLock.setReferenceCounted(false);
        }

        player = new ExoPlayer.Builder(this).build();

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // Passing true makes the player manage audio focus, pausing or ducking when another app
        // takes it.
        player.setAudioAttributes(attrs, true);
        // Playback pauses when the audio output becomes noisy, for example when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);

        // This is null when the package has no launcher activity, and then the session gets no
        // activity to open.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (launchIntent != null) {
            pendingIntent = PendingIntent.getActivity(
                    this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        MediaSession.Builder sessionBuilder = new MediaSession.Builder(this, player);
        if (pendingIntent != null) {
            sessionBuilder.setSessionActivity(pendingIntent);
        }
        mediaSession = sessionBuilder.build();

        positionHandler.post(positionUpdater);

        player.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                lastKnownPosition = player.getCurrentPosition();
                // Audio focus, noisy output, a session controller and the end of the media pause
                // and resume without an intent, so the flag and the wake lock follow the player.
                if (events.containsAny(Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    int state = player.getPlaybackState();
                    // Only an intent to play while buffering or ready counts as playing; reaching
                    // STATE_ENDED or STATE_IDLE clears the flag and releases the wake lock.
                    isNativePlaying = player.getPlayWhenReady()
                            && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
                    if (isNativePlaying) {
                        acquireWakeLock();
                    } else {
                        releaseWakeLock();
                    }
                    refreshNotificationDelayed();
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Both this callback and onIsLoadingChanged set isNativeBuffering from the playback
                // state, so loading ahead while playing is not shown as buffering.
                isNativeBuffering = (state == Player.STATE_BUFFERING);
                refreshNotificationDelayed();
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                isNativeBuffering = player.getPlaybackState() == Player.STATE_BUFFERING;
                refreshNotificationDelayed();
            }
        });
    }

    /**
     * The isHeld check keeps repeated calls from acquiring again, and any failure is only logged
     * so that a playback command never fails because of the lock.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing only when the lock is held avoids the exception that releasing an unheld lock
     * raises.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system restarts a sticky service it may deliver a null intent; nothing happens
        // then, and the service stays sticky.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        String action = intent.getAction();

        if (ACTION_PLAY_URL.equals(action)) {
            String url = intent.getStringExtra(EXTRA_URL);
            // Missing extras fall back to the stored position and speed. The notification's resume
            // button sends no extras at all.
            long position = intent.getLongExtra(EXTRA_POSITION, lastKnownPosition);
            String title = intent.getStringExtra(EXTRA_TITLE);
            float speed = intent.getFloatExtra(EXTRA_SPEED, lastKnownSpeed);

            if (url != null && !url.trim().isEmpty()) {
                playUrl(url, position, title, speed);
                // Setting the flag before the player reports its state lets the delayed refresh
                // already show the pause button.
                isNativePlaying = true;
            } else if (player != null && lastKnownUrl != null && !lastKnownUrl.isEmpty()) {
                playUrl(lastKnownUrl, lastKnownPosition, title, speed);
                isNativePlaying = true;
            }
            refreshNotificationDelayed();
        } else if (ACTION_PAUSE.equals(action)) {
            if (player != null) {
                player.pause();
                // Storing the position right after pausing means getBackgroundState reports where
                // playback stopped without waiting for the 250 ms sampler.
                lastKnownPosition = player.getCurrentPosition();
            }
            isNativePlaying = false;
            releaseWakeLock();
            refreshNotificationDelayed();
        } else if (ACTION_STOP.equals(action)) {
            // Clearing every message also drops pending delayed refreshes. The cleared flag turns the
            // refreshes that stop() and the player's later callbacks post into no-ops, so the
            // notification is not posted again.
            positionHandler.removeCallbacksAndMessages(null);
            shouldShowNotification = false;
            if (player != null) {
                lastKnownPosition = player.getCurrentPosition();
                player.stop();
            }
            isNativePlaying = false;
            // Clearing the URL makes the next playUrl reload the media even if the same URL is
            // sent again.
            lastKnownUrl = "";
            releaseWakeLock();
            // stopForeground(true) removes the notification, and stopSelf then leads to onDestroy,
            // which releases the player.
            stopForeground(true);
            stopSelf();
        } else if (ACTION_SEEK.equals(action)) {
            // A missing position seeks to 0 ms.
            long position = intent.getLongExtra(EXTRA_POSITION, 0);
            if (player != null) {
                player.seekTo(position);
                lastKnownPosition = position;
                refreshNotificationDelayed();
            }
        } else if (ACTION_HIDE_NOTIFICATION.equals(action)) {
            // Playback continues; only the notification and the foreground state go away, until
            // the next playUrl sets the flag again.
            shouldShowNotification = false;
            stopForeground(true);
        } else if (ACTION_MUTE.equals(action)) {
            // The flag persists across URLs because playUrl reapplies the volume from it.
            isMuted = true;
            if (player != null) {
                player.setVolume(0f);
                // The refresh is immediate rather than delayed, since no player state change needs
                // to settle first.
                refreshNotification();
            }
        } else if (ACTION_UNMUTE.equals(action)) {
            isMuted = false;
            if (player != null) {
                player.setVolume(1f);
                refreshNotification();
            }
        }

        return START_STICKY;
    }

    /**
     * This is the only place that promotes the service with startForeground and the only place
     * that loads media. Later calls with the same URL skip reloading and only seek, set the speed
     * and play.
     */
    private void playUrl(String url, long position, String title, float speed) {
        if (player == null) return;

        shouldShowNotification = true;
        acquireWakeLock();

        // A blank title keeps the previous one, and only an empty stored title falls back to the
        // default text.
        if (title != null && !title.trim().isEmpty()) {
            lastKnownTitle = title;
        } else if (lastKnownTitle == null || lastKnownTitle.trim().isEmpty()) {
            lastKnownTitle = "دوره پاندورا باکس";
        }

        // A service started with startForegroundService must reach startForeground promptly, so it
        // happens before the media is prepared.
        Notification notification = buildForegroundNotification();
        startForeground(NOTIFICATION_ID, notification);

        // With an unchanged URL the already prepared item is kept, so its metadata, including the
        // title shown by the session, is not rebuilt.
        if (!url.equals(lastKnownUrl)) {
            String displayTitle = (title == null || title.trim().isEmpty()) ? "دوره پاندورا باکس" : title;
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(displayTitle)
                    .setArtist("پاندورا باکس")
                    .build();
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.parse(url))
                    .setMediaMetadata(metadata)
                    .build();
            player.setMediaItem(mediaItem);
            player.prepare();
            lastKnownUrl = url;
        }

        // A negative position is clamped to 0.
        player.seekTo(Math.max(position, 0));
        player.setVolume(isMuted ? 0f : 1f);

        // Speed is clamped to 0.25–4.0: for example, 5.0 becomes 4.0 and 0.1 becomes 0.25.
        float clampedSpeed = Math.max(0.25f, Math.min(speed, 4.0f));
        player.setPlaybackParameters(new PlaybackParameters(clampedSpeed));
        lastKnownSpeed = clampedSpeed;
        player.setPlaybackSpeed(clampedSpeed);

        player.play();
        // The requested position is recorded at once; the listener and the sampler overwrite it
        // with the player's actual position.
        lastKnownPosition = position;
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller receives the same session built in onCreate.
        return mediaSession;
    }

    public static long getLastKnownPosition() {
        return lastKnownPosition;
    }

    public static String getLastKnownUrl() {
        return lastKnownUrl;
    }

    public static boolean getIsMuted() {
        return isMuted;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Pandora Background Playback",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Each button passes its own request code, so every action gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT lets the intent be replaced when the notification is rebuilt.
     */
    private PendingIntent serviceAction(String action, int requestCode) {
        Intent intent = new Intent(this, PlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    private PendingIntent openAppIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.example.app.OPEN_FROM_NOTIFICATION");
        // REORDER_TO_FRONT together with SINGLE_TOP brings an existing MainActivity forward
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                this,
                301,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * The notification is rebuilt entirely from the static flags, so it reflects whatever state
     * they hold at build time. The main button pauses while isNativePlaying is true; otherwise it
     * sends ACTION_PLAY_URL, which resumes.
     */
    private Notification buildForegroundNotification() {
        int iconToUse = isNativePlaying
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play;
        String actionText = isNativePlaying ? "توقف موقت" : "ادامه";
        PendingIntent mainActionIntent = isNativePlaying
                ? serviceAction(ACTION_PAUSE, 201)
                : serviceAction(ACTION_PLAY_URL, 202); // Without a URL, resumes the last known one

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("پاندورا باکس")
                .setContentText(isNativeBuffering
                        ? "در حال آماده‌سازی پخش..."
                        : lastKnownTitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(openAppIntent())
                .setOnlyAlertOnce(true)
                .setOngoing(isNativePlaying)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(iconToUse, actionText, mainActionIntent)
                .addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "بستن",
                        serviceAction(ACTION_STOP, 205)
                )
                .setStyle(
                        new androidx.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mediaSession.getSessionCompatToken())
                                .setShowActionsInCompactView(0, 1)
                );

        if (isNativeBuffering) {
            // While buffering, an indeterminate progress bar is shown and the notification is made
            // ongoing, even if playback is not set to play.
            builder.setProgress(100, 0, true);
            builder.setSubText("در حال دریافت اطلاعات...");
            builder.setOngoing(true);
        }

        return builder.build();
    }

    private void refreshNotification() {
        if (!shouldShowNotification) {
            return;
        }
        // From Android 8.0 the update goes through startForeground with the same id, which keeps
        // the service in the foreground; older versions only replace the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, buildForegroundNotification());
        } else {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, buildForegroundNotification());
            }
        }
    }

    private void refreshNotificationDelayed() {
        // The 150 ms delay lets several player events settle before the notification is rebuilt;
        // each event posts its own refresh, so a burst of events causes several rebuilds.
        positionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshNotification();
            }
        }, 150);
    }

    @Override
    public void onDestroy() {
        // Also drops pending delayed refreshes, which would otherwise read the released session.
        positionHandler.removeCallbacksAndMessages(null);

        if (player != null) {
            // The final position is saved before release, so the static getter still reports it
            // afterwards.
            lastKnownPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        releaseWakeLock();
        super.onDestroy();
    }
}
