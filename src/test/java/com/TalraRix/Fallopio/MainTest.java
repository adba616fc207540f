/*
 * Robolectric tests of the Main activity running the game: startup, the lockstep between a drawn
 * frame and one game-thread frame, touch forwarding into JNI's press fields, pause, resume and
 * destroy, and the options menu. Each test launches Main through GameRun, which plays the GL
 * thread. Values handed to the game thread are read only after run.frame(). The menu test relies
 * on exitStatus, which catches System.exit with a SecurityManager so the test JVM survives and the
 * exit status can be checked.
 */
package com.TalraRix.Fallopio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.Game.AndroidPlatform;
import com.Game.Engine.GLView;
import com.Game.Engine.NativeGLSurfaceView;
import com.Game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** Main starts the game; each drawn frame lets the game thread run one frame. */
    @Test
    public void startsAndRunsTheGame() throws Exception {
        GameRun run = new GameRun();
        assertEquals("com.TalraRix.Fallopio", Game.getEngineValue("project"));
        assertTrue(run.main.findViewById(R.id.glview) instanceof NativeGLSurfaceView);
        // The window must carry the fullscreen flag.
        assertTrue((run.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The startup progress dialog is titled "Working.." and is already dismissed by the time
        // GameRun returns.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Working..", shadowOf(dialog).getTitle().toString());
        assertFalse("dismissed by the game thread", dialog.isShowing());
        // The log must show each startup step, the resize using GameRun's 800 by 480 surface.
        for (String line : new String[] { "InitGame", "RunStartupScript", "nativeInit", "nativeResize 800 480" }) {
            assertTrue(line, GameRun.logged(line));
        }

        int index = Game.getFrameIndex();
        // The update is only queued, and runs on the game thread's next frame.
        run.game.mGameThread.triggerUpdateLua("a.lua", "x = 1");
        run.frame();
        assertEquals(index + 1, Game.getFrameIndex());
        assertTrue(GameRun.logged("UpdateLua a.lua x = 1"));
        // Without another draw the game thread waits for the swap, so the index must not move
        // during the sleep.
        Thread.sleep(100);
        assertEquals("waits for the swap", index + 1, Game.getFrameIndex());
        run.frame();
        assertEquals(index + 2, Game.getFrameIndex());
        run.finish();
    }

    /** Touches on the glview reach JNI's press fields after the next frame. */
    @Test
    public void touchesReachTheEngine() {
        GameRun run = new GameRun();
        NativeGLSurfaceView view = run.main.findViewById(R.id.glview);
        long now = SystemClock.uptimeMillis();
        // A single finger down at (10, 20) becomes the main press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        run.frame();
        assertEquals(1, Game.mJNI.mPressed);
        assertEquals(10, Game.mJNI.mPressX, 0);
        assertEquals(20, Game.mJNI.mPressY, 0);

        // Moving to (15, 30) makes the earlier (10, 20) the old press position, mPressOX and
        // mPressOY.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 15, 30, 0));
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        properties[1].id = 1;
        coords[0].x = 15;
        coords[0].y = 30;
        coords[1].x = 100;
        coords[1].y = 200;
        // The pointer index sits in the action bits above ACTION_POINTER_INDEX_SHIFT (8), so index
        // 1 gives 5 + 256 = 261; the second finger at (100, 200) becomes the multi press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        run.frame();
        assertEquals(15, Game.mJNI.mPressX, 0);
        assertEquals(30, Game.mJNI.mPressY, 0);
        assertEquals(10, Game.mJNI.mPressOX, 0);
        assertEquals(20, Game.mJNI.mPressOY, 0);
        assertEquals(1, Game.mJNI.mMultiPressed);
        assertEquals(100, Game.mJNI.mMultiPressX, 0);
        assertEquals(200, Game.mJNI.mMultiPressY, 0);

        // Lifting the last finger clears both presses.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 15, 30, 0));
        run.frame();
        assertEquals(0, Game.mJNI.mPressed);
        assertEquals(0, Game.mJNI.mMultiPressed);
        run.finish();
    }

    /** Lifting a finger clears only the press of that pointer id, wherever it sits in the event. */
    @Test
    public void liftingAFingerMatchesItsPointerId() {
        GameRun run = new GameRun();
        // A plain GLView is built as well, and both views get the same events.
        GLView glView = new GLView(run.main, null);
        for (View view : new View[] { run.main.findViewById(R.id.glview), glView }) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
            // The sequence: id 0 down, id 1 down at index 1, id 2 down at index 2, then id 0 up at
            // index 0.
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1));
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 1, 2));
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, 0, 0, 1, 2));
            // In this last event index 1 holds id 2, so a lift that used the index as the id would
            // clear finger 1 instead.
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, 1, 1, 2));
        }
        // The frame hands the glview's presses to JNI, while the GLView's own fields are read
        // directly.
        run.frame();
        assertEquals(0, Game.mJNI.mPressed);
        assertEquals("finger 1 is still down", 1, Game.mJNI.mMultiPressed);
        assertEquals(0, (int) glView.mPressed);
        assertEquals("finger 1 is still down in the Java view", 1, (int) glView.mMultiPressed);
        run.finish();
    }

    /** An event with the fingers of the given ids, the action being the one at the given index. */
    private static MotionEvent fingers(int action, int index, int... ids) {
        // Each finger gets only its id; all coordinates stay at zero.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int finger = 0; finger < ids.length; finger++) {
            properties[finger] = new MotionEvent.PointerProperties();
            properties[finger].id = ids[finger];
            coords[finger] = new MotionEvent.PointerCoords();
        }
        // The lifted finger's index is shifted into the action bits; the remaining arguments are
        // times, meta and button state, precisions of 1, device, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Paused, the game thread holds and streams pause; resumed, both go on; destroyed, it ends. */
    @Test
    public void pausesResumesAndQuits() throws Exception {
        GameRun run = new GameRun();
        // The media provider is set before a stream is played, as ShadowMediaPlayer needs it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Game.mJNI.JNIPlayStream("jump", 100);
        Map<String, MediaPlayer> streams = ReflectionHelpers.getField(Game.mStreamPlayer, "mStreamMap");
        MediaPlayer stream = streams.get("jump");
        assertTrue(stream.isPlaying());

        // Pausing the activity also pauses the stream.
        run.controller.pause();
        assertFalse(stream.isPlaying());
        int index = Game.getFrameIndex();
        // Two draws while paused, each followed by a sleep, must leave the frame index unchanged.
        run.game.mNativeRenderer.onDrawFrame(run.gl);
        Thread.sleep(100);
        run.game.mNativeRenderer.onDrawFrame(run.gl);
        Thread.sleep(100);
        assertEquals("held while paused", index, Game.getFrameIndex());

        run.controller.resume();
        assertTrue(stream.isPlaying());
        // After resume the game thread must reach its next frame and wait again.
        run.awaitSwap(index + 1);

        Thread gameThread = run.game.mGameThread;
        run.finish();
        // Destroying the activity ends the game thread and clears AndroidPlatform.mActivity.
        assertFalse(gameThread.isAlive());
        assertNull(AndroidPlatform.mActivity);
    }

    /** The menu's items, their exits and the relaunch that Restart and Switch schedule. */
    @Test
    public void menuRestartsSwitchesAndKills() {
        GameRun run = new GameRun();
        RoboMenu menu = new RoboMenu(run.main);
        run.main.onCreateOptionsMenu(menu);
        // The Switch item's title depends on the Dropbox mode, and normal mode offers Dropbox.
        assertEquals("Switch to Dropbox", menu.findItem(Menu.FIRST + 1).getTitle().toString());
        assertEquals("Restart", menu.findItem(Menu.FIRST + 2).getTitle().toString());
        assertEquals("Kill app", menu.findItem(Menu.FIRST + 3).getTitle().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) run.main.getSystemService(Context.ALARM_SERVICE));
        // Restart schedules the relaunch and then exits with status 0.
        assertEquals(0, exitStatus(() -> run.main.onOptionsItemSelected(menu.findItem(Menu.FIRST + 2))));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        // The alarm fires about 100 ms ahead, with 50 ms allowed either way.
        assertEquals(100, restart.triggerAtTime - System.currentTimeMillis(), 50);
        // The relaunch targets Main with action "Restart" and carries the current Dropbox mode,
        // here false.
        Intent relaunch = shadowOf(restart.operation).getSavedIntent();
        assertEquals(Main.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("Restart", relaunch.getAction());
        assertFalse(relaunch.getBooleanExtra("use_dropbox", true));

        // Switch schedules the same relaunch with the mode flipped to true.
        assertEquals(0, exitStatus(() -> run.main.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1))));
        Intent switched = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("Restart", switched.getAction());
        assertTrue(switched.getBooleanExtra("use_dropbox", false));

        // Kill exits with status 1.
        assertEquals(1, exitStatus(() -> run.main.onOptionsItemSelected(menu.findItem(Menu.FIRST + 3))));
        run.finish();

        // Relaunching with the switched intent turns Dropbox mode on, and the menu then offers the
        // way back.
        GameRun dropbox = new GameRun(switched);
        assertTrue(AndroidPlatform.mbUseDropbox);
        RoboMenu dropboxMenu = new RoboMenu(dropbox.main);
        dropbox.main.onCreateOptionsMenu(dropboxMenu);
        assertEquals("Switch to normal", dropboxMenu.findItem(Menu.FIRST + 1).getTitle().toString());
        dropbox.finish();
    }

    /** Runs an action that calls System.exit with the JVM kept alive; returns the exit status. */
    private static int exitStatus(Runnable action) {
        // An array lets the anonymous class store the exit code.
        int[] status = { -1 };
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                // Throwing stops System.exit before the JVM ends, and the exception unwinds out of
                // the action.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
            // An action that returns normally did not exit; fail's AssertionError is not a
            // SecurityException, so it escapes the catch.
            fail("no exit");
        } catch (SecurityException e) {
        } finally {
            // Removing the manager in finally restores normal exits for later tests.
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
