/*
 * Exercises PlaybackService directly by calling onStartCommand with the intents the plugin and the
 * notification's actions send. Each test gets a freshly created service, takes its Player from the
 * session the service returns and records the player's state and isPlaying changes into events;
 * teardown sends ACTION_STOP and then destroys the service. Real three second WAV files are
 * played, so tests advance the main looper with runUntil or idleFor before checking the player,
 * the wake lock, the notification posted under id 101 and the service's static last known state.
 */
package com.cylelor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Hands PlaybackService the intents that the plugin and the service's own notification send. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<PlaybackService> controller;
    private PlaybackService service;
    private Player player;
    /** Playback states and isPlaying changes that the player reported, in order. */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void createService() {
        controller = Robolectric.buildService(PlaybackService.class).create();
        service = controller.get();
        player = service.onGetSession(null).getPlayer();
        // Integers and Booleans share one list, so events.contains(true) means playback began and
        // events.contains(Player.STATE_ENDED) means the file played to its end.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                events.add(state);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                events.add(isPlaying);
            }
        });
    }

    @After
    public void stopService() {
        // STOP goes through the service's own stop handling first; destroy then ends the service's
        // lifecycle.
        start(PlaybackService.ACTION_STOP);
        controller.destroy();
    }

    /** Writes a three second mono 16-bit WAV file and returns its file URL. */
    static String wav(String name) throws Exception {
        // 3 × 8000 samples at 8000 Hz make three seconds; each sample is a 440 Hz sine with a peak
        // of 8000, well inside the 16-bit range.
        short[] samples = new short[3 * 8000];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
        // 44 header bytes plus 2 bytes per sample: 24000 samples give a 48044-byte buffer.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes (36 + 48000 = 48036); the fmt
        // chunk is 16 bytes of PCM format 1, one channel, 8000 Hz, 16000 bytes per second (8000 ×
        // 2), block align 2 and 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
        for (short s : samples) b.putShort(s);
        // The bytes go to a temp file so the player can load them from a file URL.
        File file = File.createTempFile(name, ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return Uri.fromFile(file).toString();
    }

    /** Runs the main looper, where the service and its player live, until done holds. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time, about ten simulated seconds; the real 5 ms
        // sleep gives the player's own threads time to load and render between rounds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent play(String url, long positionMs, float speed) {
        return new Intent(context, PlaybackService.class).setAction(PlaybackService.ACTION_PLAY_URL)
                .putExtra(PlaybackService.EXTRA_URL, url).putExtra(PlaybackService.EXTRA_POSITION, positionMs)
                .putExtra(PlaybackService.EXTRA_TITLE, "Lesson").putExtra(PlaybackService.EXTRA_SPEED, speed);
    }

    private void start(Intent intent) {
        // Calls onStartCommand directly, in place of the system delivering a startService intent;
        // the start id is 1 every time.
        service.onStartCommand(intent, 0, 1);
    }

    private void start(String action) {
        start(new Intent(context, PlaybackService.class).setAction(action));
    }

    /** Sends what a PendingIntent of the notification holds, as the system does when it is tapped. */
    private void fire(PendingIntent pendingIntent) {
        // The intent sent is the one the PendingIntent wraps.
        start(shadowOf(pendingIntent).getSavedIntent());
    }

    private Notification notification() {
        // Returns null when nothing is posted under 101, which the hide and close tests check for.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(101);
    }

    private void playUntilPlaying(String url) throws Exception {
        start(play(url, 0, 1f));
        // true is the isPlaying change, so this waits until audio is actually playing, not just
        // loaded.
        runUntil(() -> events.contains(true));
    }

    @Test
    public void playsUrlInForeground() throws Exception {
        String url = wav("play");
        // Speed 8 is requested, and the assertions below expect the player to run at 4.
        start(play(url, 1200, 8f));

        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Position and speed are read before the looper runs, so the service has to apply them
        // while handling the start command.
        assertEquals(1200, player.getCurrentPosition());
        assertEquals(4f, player.getPlaybackParameters().speed, 0);
        assertEquals(1f, player.getVolume(), 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The looper is advanced before the actions are read, giving the notification update
        // posted on the main looper time to run.
        idleFor(150);
        assertEquals("توقف موقت", notification().actions[0].title);
        // The three second file plays to its end, after which the wake lock must be released.
        runUntil(() -> events.contains(Player.STATE_ENDED));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        idleFor(200);
        Notification notification = notification();
        // After playback ends the notification still shows the title as its text, with the close
        // action second.
        assertEquals("Lesson", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("بستن", notification.actions[1].title);
    }

    @Test
    public void sameUrlOnlySeeks() throws Exception {
        String url = wav("same");
        playUntilPlaying(url);
        MediaItem item = player.getCurrentMediaItem();
        // Playing the URL already loaded keeps the same MediaItem instance and moves to the new
        // position.
        start(play(url, 2000, 1f));
        assertSame(item, player.getCurrentMediaItem());
        assertEquals(2000, player.getCurrentPosition());
    }

    @Test
    public void pausesAndResumesFromNotification() throws Exception {
        String url = wav("pause");
        // Pause arrives before playback has started, and must still keep 1200 ms as the last known
        // position and release the wake lock.
        start(play(url, 1200, 1f));
        start(PlaybackService.ACTION_PAUSE);
        assertFalse(player.getPlayWhenReady());
        assertEquals(1200, PlaybackService.getLastKnownPosition());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        idleFor(200);
        assertEquals("ادامه", notification().actions[0].title);

        // Firing the first action, now the resume action, sets playWhenReady again at the same URL
        // and position.
        fire(notification().actions[0].actionIntent);
        assertTrue(player.getPlayWhenReady());
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(1200, player.getCurrentPosition());
        runUntil(() -> events.contains(true));
    }

    @Test
    public void seeks() throws Exception {
        playUntilPlaying(wav("seek"));
        // EXTRA_POSITION is read as a long, hence 700L; both the player and the static last known
        // position must move.
        start(new Intent(context, PlaybackService.class).setAction(PlaybackService.ACTION_SEEK)
                .putExtra(PlaybackService.EXTRA_POSITION, 700L));
        assertEquals(700, player.getCurrentPosition());
        assertEquals(700, PlaybackService.getLastKnownPosition());
    }

    @Test
    public void muteIsKeptForTheNextPlay() throws Exception {
        String url = wav("mute");
        playUntilPlaying(url);
        start(PlaybackService.ACTION_MUTE);
        assertEquals(0f, player.getVolume(), 0);
        // Playing again after mute must not reset the volume to 1.
        start(play(url, 0, 1f));
        assertEquals(0f, player.getVolume(), 0);
        start(PlaybackService.ACTION_UNMUTE);
        assertEquals(1f, player.getVolume(), 0);
        // Unmute restores volume 1 and clears the static muted flag.
        assertFalse(PlaybackService.getIsMuted());
    }

    @Test
    public void hiddenNotificationStaysHiddenUntilNextPlay() throws Exception {
        String url = wav("hide");
        start(play(url, 0, 1f));
        // Hiding takes the service out of the foreground and removes the notification.
        start(PlaybackService.ACTION_HIDE_NOTIFICATION);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification());
        runUntil(() -> events.contains(true));
        // Even after playback starts and later updates run, the notification is not reposted; a
        // new play brings it back.
        idleFor(300);
        assertNull(notification());
        start(play(url, 0, 1f));
        assertNotNull(notification());
    }

    @Test
    public void closeButtonStopsService() throws Exception {
        playUntilPlaying(wav("stop"));
        idleFor(200);
        // The second action closes: it stops the player to idle, clears the last known URL and
        // stops the service itself.
        fire(notification().actions[1].actionIntent);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals("", PlaybackService.getLastKnownUrl());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Idling 300 ms lets any queued notification update run, and it must not repost the
        // notification.
        idleFor(300);
        assertNull(notification());
    }

    @Test
    public void closeWhileLoadingLeavesNoRefreshBehind() throws Exception {
        start(play(wav("close"), 0, 1f));
        // Close is fired while the file is still loading, so the player's loading change arrives
        // after stop.
        runUntil(player::isLoading);
        fire(notification().actions[1].actionIntent);
        // The player reports the end of loading after stop(), and that posts another refresh.
        runUntil(() -> !player.isLoading());
        // After destroy, the refresh left in the queue is the only work still to run, and it must
        // not post the notification again.
        controller.destroy();
        idleFor(300);
        assertNull(notification());
    }

    @Test
    public void notificationOpensApp() throws Exception {
        start(play(wav("open"), 0, 1f));
        PendingIntent content = notification().contentIntent;
        // Tapping the notification's body starts MainActivity as an activity, not as a service
        // start.
        assertTrue(shadowOf(content).isActivityIntent());
        Intent intent = shadowOf(content).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.app.OPEN_FROM_NOTIFICATION", intent.getAction());
    }

    @Test
    public void mediaControllerControlsTheServicePlayer() throws Exception {
        // Checks that the package resolves the MediaSessionService interface to PlaybackService,
        // the lookup a controller's bind relies on.
        ComponentName component = new ComponentName(context, PlaybackService.class);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        assertEquals(component, context.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.getComponentName());
        bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
        // Robolectric does not bind services by itself, so the bind intent is mapped to the binder
        // the service's own onBind returns.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        playUntilPlaying(wav("controller"));

        // The controller connects asynchronously through the main looper, so the looper is run
        // until the future completes.
        Future<MediaController> future = new MediaController.Builder(context, new SessionToken(context, component)).buildAsync();
        runUntil(future::isDone);
        MediaController mediaController = future.get();
        // Both sides report the same media id, showing the controller is attached to the service's
        // player.
        assertEquals(player.getCurrentMediaItem().mediaId, mediaController.getCurrentMediaItem().mediaId);
        // Pause and play sent from the controller reach the service's player, and the wake lock is
        // released and taken again with them.
        mediaController.pause();
        runUntil(() -> !player.getPlayWhenReady());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        mediaController.play();
        runUntil(player::getPlayWhenReady);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        mediaController.release();
    }
}
