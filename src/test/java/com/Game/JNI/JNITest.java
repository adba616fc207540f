/*
 * Robolectric tests of the JNI bridge methods the native engine calls: sensors, sound and music,
 * raw files, textures, save data, device info, web and store intents, logging and asserts. start()
 * launches a full game through GameRun and takes the bridge from the static Game.mJNI, and
 * finish() clears the static Dropbox flag and tears the activity down. Values handed to the game
 * thread are checked only after run.frame(). Private fields of the sound engine and the stream
 * player are reached through ReflectionHelpers. Asserts that fail are run on threads of their own,
 * which stay parked until interrupted.
 */
package com.Game.JNI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;

import com.Game.AndroidPlatform;
import com.Game.Engine.NativeRenderer;
import com.Game.Game;
import com.Game.Utils.Assert;
import com.TalraRix.Fallopio.GameRun;
import com.TalraRix.Fallopio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JNITest {
    GameRun run;
    JNI jni;

    @Before
    public void start() {
        // ShadowMediaPlayer rejects data sources it has no media info for, so every source is
        // given default info before any stream is played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        run = new GameRun();
        jni = Game.mJNI;
    }

    @After
    public void finish() {
        // The flag is static, so a test that switches Dropbox mode on would otherwise leave later
        // tests looking in dropbox_dir.
        AndroidPlatform.mbUseDropbox = false;
        run.finish();
    }

    /** A rotation-vector event shows after the next frame; no sensor, no listener; stop unregisters. */
    @Test
    public void tiltReachesTheEngine() {
        ShadowSensorManager sensors = shadowOf((SensorManager) run.main.getSystemService(Context.SENSOR_SERVICE));
        jni.StartOrientationListener(run.main);
        // No rotation-vector sensor exists yet, so starting registers no listener.
        assertTrue(sensors.getListeners().isEmpty());

        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(sensor);
        // With the sensor added, the second start does register a listener.
        jni.StartOrientationListener(run.main);
        // The three values map to azimuth, pitch and roll in that order, and the engine sees them
        // only after the next frame.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] { 0.1f, 0.2f, 0.3f }).build());
        run.frame();
        assertEquals(0.1f, jni.mSensorAzimuth, 0);
        assertEquals(0.2f, jni.mSensorPitch, 0);
        assertEquals(0.3f, jni.mSensorRoll, 0);
        assertEquals(1, jni.mSensorValid);

        jni.StopOrientationListener();
        // Stopping must unregister the listener again.
        assertTrue(sensors.getListeners().isEmpty());
    }

    /** Files under project_dir (dropbox_dir in Dropbox mode) win over the raw resource. */
    @Test
    public void externalFilesWinOverResources() throws Exception {
        // soundPool is private to the sound engine, so it is read by reflection.
        SoundPool pool = ReflectionHelpers.getField(Game.mSoundEngine, "soundPool");
        // With no external file, "jump.wav" resolves to raw dir_jump, and the sound is then played
        // by its name without the extension.
        jni.JNIAddSound("jump.wav");
        jni.JNIPlaySound("jump", 50);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.dir_jump));
        jni.JNIPlayStream("jump", 50);
        assertEquals(R.raw.dir_jump, shadowOf(stream("jump")).getSourceResId());

        // The same lookup runs first with project_dir and then with dropbox_dir, each under
        // external storage.
        for (boolean dropbox : new boolean[] { false, true }) {
            AndroidPlatform.mbUseDropbox = dropbox;
            File dir = new File(Environment.getExternalStorageDirectory() + Game.getEngineValue(dropbox ? "dropbox_dir" : "project_dir"));
            dir.mkdirs();
            File sound = new File(dir, "jump.wav");
            File music = new File(dir, "jump.mp3");
            // The files hold a single byte each, since only the path that is played is checked.
            Files.write(sound.toPath(), new byte[] { 1 });
            Files.write(music.toPath(), new byte[] { 2 });

            jni.JNIAddSound("jump.wav");
            jni.JNIPlaySound("jump", 50);
            // Once the file exists, the pool plays it by path instead of the raw resource.
            assertTrue(shadowOf(pool).wasPathPlayed(sound.getPath()));
            jni.JNIPlayStream("jump", 50);
            assertEquals(DataSource.toDataSource(music.getPath()), shadowOf(stream("jump")).getDataSource());
            // The files are deleted so that the next round and later tests fall back to the
            // resource.
            sound.delete();
            music.delete();
        }
    }

    /** A raw resource's size and bytes by file name: "a.b" tries raw dir_a_b, then a. */
    @Test
    public void engineFilesComeFromRawResources() throws Exception {
        // "sd_font.png" maps to raw dir_sd_font_png, so size and bytes must equal that resource
        // file as stored in the source tree.
        byte[] font = Files.readAllBytes(Paths.get("src/main/res/raw/dir_sd_font_png.png"));
        assertEquals(font.length, jni.JNIGetFileSize("sd_font.png"));
        assertArrayEquals(font, jni.JNILoadFile("sd_font.png"));
        // These bytes match raw/engine.xml, so "engine.xml" is served by that resource.
        byte[] engine = Files.readAllBytes(Paths.get("src/main/res/raw/engine.xml"));
        assertEquals(engine.length, jni.JNIGetFileSize("engine.xml"));
        assertArrayEquals(engine, jni.JNILoadFile("engine.xml"));
    }

    /** An image decoded once by name, its size, a GL texture made from it, then dropped. */
    @Test
    public void texturesAreLoadedMadeAndFreed() {
        // The first load decodes the image, returns 1 and caches the bitmap under its file name.
        assertEquals(1, jni.JNILoadTexture("sd_font.png"));
        Object bitmap = jni.mBitmapMap.get("sd_font.png");
        // A second load must reuse the cached bitmap instead of decoding again.
        jni.JNILoadTexture("sd_font.png");
        assertSame(bitmap, jni.mBitmapMap.get("sd_font.png"));
        assertEquals(64, jni.JNIGetTextureWidth("sd_font.png"));
        assertEquals(32, jni.JNIGetTextureHeight("sd_font.png"));

        int id = jni.JNIRGenerateTexture("sd_font.png");
        assertTrue(id > 0);
        assertEquals(id, (int) jni.mTextureIDMap.get("sd_font.png"));
        // A name with no loaded bitmap yields -1 instead of an id.
        assertEquals(-1, jni.JNIRGenerateTexture("missing.png"));

        // Bitmap and texture id sit in separate maps, and each is removed only by its own call.
        jni.JNIRUnLoadTexture("sd_font.png");
        assertFalse(jni.mBitmapMap.containsKey("sd_font.png"));
        jni.JNIRFreeTexture("sd_font.png");
        assertFalse(jni.mTextureIDMap.containsKey("sd_font.png"));
    }

    /** A named sound plays at volume% times the music volume; an unknown one plays nothing. */
    @Test
    public void soundEffectsPlayAtTheirVolume() {
        AudioManager audio = (AudioManager) run.main.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Expected music factor: 0.99 times the set volume over the maximum; with a maximum of 15
        // that is 0.33, and a sound at 50% then plays at 0.165.
        float music = 0.99f * 5 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        jni.JNIAddSound("jump.wav");
        jni.JNIPlaySound("jump", 50);
        SoundPool pool = ReflectionHelpers.getField(Game.mSoundEngine, "soundPool");
        List<ShadowSoundPool.Playback> playbacks = shadowOf(pool).getResourcePlaybacks(R.raw.dir_jump);
        // The last playback of the resource is the one just made.
        ShadowSoundPool.Playback playback = playbacks.get(playbacks.size() - 1);
        assertEquals(0.5f * music, playback.leftVolume, 1e-6);
        // An unknown name plays nothing and returns stream id 0.
        assertEquals(0, Game.mSoundEngine.play("unknown", 0.5f, 0));
    }

    /** A named stream loops at volume%, pauses, resumes, changes volume and stops. */
    @Test
    public void musicStreamsPlayPauseAndStop() {
        jni.JNIPlayStream("jump", 40);
        MediaPlayer stream = stream("jump");
        assertTrue(stream.isPlaying());
        assertTrue(stream.isLooping());
        // Unlike sound effects, a stream's volume is the percentage alone: 40 gives 0.4.
        assertEquals(0.4f, shadowOf(stream).getLeftVolume(), 1e-6);

        // 1 pauses the stream and 0 resumes it.
        jni.JNIPauseStream("jump", 1);
        assertFalse(stream.isPlaying());
        jni.JNIPauseStream("jump", 0);
        assertTrue(stream.isPlaying());
        jni.JNISetStreamVolume("jump", 20);
        assertEquals(0.2f, shadowOf(stream).getLeftVolume(), 1e-6);
        jni.JNIStopStream("jump");
        assertFalse(stream.isPlaying());
        // Stopping also removes the player from the map.
        assertEquals(null, stream("jump"));

        // Unknown names create no player and none of these calls throws.
        jni.JNIPlayStream("unknown", 50);
        jni.JNIPauseStream("unknown", 1);
        jni.JNISetStreamVolume("unknown", 10);
        jni.JNIStopStream("unknown");
        assertEquals(null, stream("unknown"));
    }

    /** Saved text reads back; a missing file reads as "". */
    @Test
    public void saveDataReadsBack() {
        // 0 is returned when the file is written.
        assertEquals(0, jni.JNISavePrivateFile("save.txt", "level=3\nscore=120"));
        assertEquals("level=3\nscore=120", jni.JNILoadPrivateFile("save.txt"));
        // A missing file reads as the empty string, not null.
        assertEquals("", jni.JNILoadPrivateFile("missing.txt"));
    }

    /** Launch action, maker and model, screen size and the engine's debug name. */
    @Test
    public void deviceAndLaunchInfo() {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone 1");
        assertEquals(Intent.ACTION_MAIN, jni.JNIGetIntent());
        // Maker and model are joined with one space.
        assertEquals("Maker Phone 1", jni.JNIGetPhoneModel());
        // The default test configuration is not xlarge, so the answer is 0.
        assertEquals(0, jni.JNIIsLargeScreen(0));
        assertEquals("android", jni.JNIGetAndroidName());
    }

    /**
     * xlarge with mdpi counts as a large screen.
     */
    @Test
    @Config(qualifiers = "xlarge-mdpi")
    public void largeScreenOfAListedDensity() {
        assertEquals(1, jni.JNIIsLargeScreen(0));
    }

    /**
     * xlarge alone is not enough: with ldpi the answer is 0, so the density must also match.
     */
    @Test
    @Config(qualifiers = "xlarge-ldpi")
    public void largeScreenOfAnotherDensity() {
        assertEquals(0, jni.JNIIsLargeScreen(0));
    }

    /** A VIEW intent for the URL; the store page, or its web page when no store app answers. */
    @Test
    public void opensWebAndStorePages() {
        jni.JNIOpenWebpage("https://example.org/help");
        Intent web = shadowOf(run.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/help", web.getDataString());

        // By default Robolectric starts any intent, so the market: URI is opened directly.
        jni.JNIOpenMarketplace("org.example.game");
        assertEquals("market://details?id=org.example.game", shadowOf(run.main).getNextStartedActivity().getDataString());

        String storePage = "http://play.google.com/store/apps/details?id=org.example.game";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the store's web URL gets a resolving activity.
        shadowOf(run.main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), browser);
        // With activity checks on, starting an intent that no activity resolves fails, so the
        // market: intent fails and the code falls back to the web page.
        shadowOf(run.main.getApplication()).checkActivities(true);
        jni.JNIOpenMarketplace("org.example.game");
        assertEquals(storePage, shadowOf(run.main).getNextStartedActivity().getDataString());
    }

    /** Log lines, traces, uncaught exceptions of the game thread, asserts and the log toggle. */
    @Test
    public void logsTracesExceptionsAndAsserts() throws Exception {
        jni.JNIWriteLog("engine says hello");
        assertTrue(GameRun.logged("engine says hello"));
        // A trace is logged as the exception line followed by one tab-prefixed "at" line per
        // frame, including this test method's frame.
        Game.printStackTrace(new IllegalStateException("traced"));
        assertTrue(GameRun.logged("java.lang.IllegalStateException: traced"));
        assertTrue(GameRun.logged("\tat com.Game.JNI.JNITest.logsTracesExceptionsAndAsserts(JNITest.java:"));

        int visible = ReflectionHelpers.getStaticField(Game.class, "mLogVisible");
        // mLogVisible holds 0 or 1, and toggling with -1 flips it.
        jni.JNIToggleLog(-1);
        assertEquals(1 - visible, (int) ReflectionHelpers.getStaticField(Game.class, "mLogVisible"));

        // true, a non-zero number and a non-null object all pass.
        Assert.msg(true, "passes");
        Assert.msg(1, "passes");
        Assert.msg(new Object(), "passes");
        // The failing cases are false, 0, null and a message alone, and case i logs "why i".
        Runnable[] failing = { () -> Assert.msg(false, "why 0"), () -> Assert.msg(0, "why 1"),
                () -> Assert.msg(null, "why 2"), () -> Assert.msg("why 3") };
        for (int index = 0; index < failing.length; index++) {
            // A failing assert does not return; its thread parks, so each case runs on its own
            // thread and the handler swallows what the interrupt throws.
            Thread thread = new Thread(failing[index]);
            thread.setUncaughtExceptionHandler((t, e) -> { });
            thread.start();
            long end = System.currentTimeMillis() + 5000;
            while (thread.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) Thread.yield();
            assertTrue("parked", thread.isAlive());
            assertTrue(GameRun.logged("java.lang.RuntimeException: why " + index));
            thread.interrupt();
            thread.join();
        }
        // Failing asserts also log a Lua stack trace.
        assertTrue(GameRun.logged("LuaStacktrace"));

        Thread gameThread = run.game.mGameThread;
        NativeRenderer renderer = run.game.mNativeRenderer;
        // With the game's renderer field cleared, drawing a frame through the old renderer makes
        // the game thread die with a NullPointerException, which the logging exception handler
        // must report.
        run.game.mNativeRenderer = null;
        renderer.onDrawFrame(run.gl);
        gameThread.join(5000);
        assertFalse(gameThread.isAlive());
        assertTrue(GameRun.logged("--------- Logging Exception Handler -------------"));
        assertTrue(GameRun.logged("java.lang.NullPointerException"));
    }

    /**
     * Reads the stream player's private map; null when no stream of that name exists.
     */
    private MediaPlayer stream(String name) {
        Map<String, MediaPlayer> streams = ReflectionHelpers.getField(Game.mStreamPlayer, "mStreamMap");
        return streams.get(name);
    }
}
