/*
 * Runs SplashSupport over a UnityPlayerActivity, checking that Create lays a white layer holding a
 * TextureView over the UnityPlayer, that playback starts once the surface listener fires, and that
 * Main.OnLogoEnd reaches the game only after the video has finished and CSharpEnd has been called,
 * in either order. Every MediaPlayer reports a 2000 ms duration, and each player and data source
 * is recorded so tests can inspect player state and which file was picked. UnitySendMessage writes
 * to the "Unity" log tag, which logoEndsSent counts. Video completion is driven by advancing the
 * paused main looper's clock.
 */
package com.zensatra.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashSupportTest {
    /**
     * idleFor(VIDEO_MS) moves the looper clock just far enough for the playback completion to
     * fire.
     */
    private static final int VIDEO_MS = 2000;
    /**
     * Filled in the order data sources are set, so index 0 is the first Create and index 1 the
     * second.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * One entry per MediaPlayer created, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private UnityPlayerActivity activity;
    private UnityPlayer unityPlayer;

    @Before
    public void launchUnity() {
        // The MediaInfoProvider stands in for the decoder: every source is a 2 s video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new MediaInfo(VIDEO_MS, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Child 0 of the content frame is the UnityPlayer that the activity passed to
        // setContentView.
        unityPlayer = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private TextureView videoView() {
        // UnityPlayer child 0 is the layer SplashSupport added, and that layer's child 0 is the
        // video view.
        return (TextureView) ((ViewGroup) unityPlayer.getChildAt(0)).getChildAt(0);
    }

    /** What the renderer does once the view's surface exists. */
    private void surfaceAvailable() {
        // Calls the view's own listener directly; idle then runs whatever the listener posted,
        // such as preparing and starting the player.
        videoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Counts log lines naming Main.OnLogoEnd, which UnitySendMessage writes as "UnitySendMessage
     * Main.OnLogoEnd(...)".
     */
    private static long logoEndsSent() {
        return ShadowLog.getLogsForTag("Unity").stream()
                .filter(log -> log.msg.contains("Main.OnLogoEnd")).count();
    }

    @Test
    public void logoPlaysOverUnityAndMainHearsOfItsEndOnceCSharpEnds() {
        SplashSupport.Create(activity, unityPlayer, "");
        SplashSupport splash = SplashSupport.mInstance;
        LinearLayout layer = (LinearLayout) unityPlayer.getChildAt(0);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) layer.getBackground()).getColor());

        surfaceAvailable();
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Expected size fits a 1080x2400 frame inside a 9:16 box. For a 320x470 player: min(320,
        // 470*9/16=264) = 264 wide, 264*2400/1080 = 586 high, margins (320-264)/2 = 28 each side.
        int width = Math.min(unityPlayer.getWidth(), unityPlayer.getHeight() * 9 / 16);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoView().getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(width * 2400 / 1080, params.height);
        assertEquals((unityPlayer.getWidth() - width) / 2, params.leftMargin);
        assertEquals(params.leftMargin, params.rightMargin);

        idleFor(VIDEO_MS);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        // Playback has completed, but with no CSharpEnd yet nothing is sent and the instance
        // stays.
        assertEquals(0, logoEndsSent());
        assertSame(splash, SplashSupport.mInstance);

        SplashSupport.mInstance.CSharpEnd();
        assertEquals(1, logoEndsSent());
        assertNull(SplashSupport.mInstance);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // The extra second lets delayed removal of the layer run, leaving the UnityPlayer with no
        // children.
        idleFor(1000);
        assertEquals(0, unityPlayer.getChildCount());
    }

    @Test
    public void cSharpEndFirstWaitsForTheVideoAndMainHearsOnce() {
        SplashSupport.Create(activity, unityPlayer, "0");
        SplashSupport splash = SplashSupport.mInstance;
        surfaceAvailable();

        // CSharpEnd arriving before the video completes only records it; the message still waits
        // on playback.
        splash.CSharpEnd();
        assertEquals(0, logoEndsSent());
        assertSame(splash, SplashSupport.mInstance);

        idleFor(VIDEO_MS);
        splash.CSharpEnd();
        assertEquals(1, logoEndsSent());
        assertNull(SplashSupport.mInstance);
    }

    @Test
    public void updatedLogoInTheFilesDirsWinsOverThePackagedOne() throws Exception {
        File internal = new File(activity.getFilesDir(), "Updates/NativeAssets/new.mp4");
        internal.getParentFile().mkdirs();
        // Only the file's existence matters; an empty file is enough for it to be picked.
        internal.createNewFile();
        SplashSupport.Create(activity, unityPlayer, "new.mp4");
        assertEquals(DataSource.toDataSource(internal.getAbsolutePath()), sources.get(0));

        File external = new File(activity.getExternalFilesDir(""), "Updates/NativeAssets/new.mp4");
        external.getParentFile().mkdirs();
        // The internal copy still exists here, so picking the external path shows the external
        // directory wins.
        external.createNewFile();
        SplashSupport.Create(activity, unityPlayer, "new.mp4");
        assertEquals(DataSource.toDataSource(external.getAbsolutePath()), sources.get(1));
    }

    @Test
    public void timeoutEndsTheVideoWhenNoCompletionComes() throws Exception {
        SplashSupport.Create(activity, unityPlayer, "");
        // No surface is ever made available, so playback never completes and only the timeout can
        // end the splash.
        SplashSupport.mInstance.CSharpEnd();

        long deadline = System.currentTimeMillis() + 12000;
        // Sleeps in real time and idles the looper between naps, since no looper clock is advanced
        // here; gives up after 12 s.
        while (logoEndsSent() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, logoEndsSent());
        assertNull(SplashSupport.mInstance);
    }
}
