package com.TalraRix.Fallopio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.Game.Engine.NativeGLSurfaceView;
import com.Game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** J1: Main starts the game; each drawn frame lets the game thread run one frame. */
    @Test
    public void startsAndRunsTheGame() throws Exception {
        GameRun run = new GameRun();
        assertEquals("com.TalraRix.Fallopio", Game.getEngineValue("project"));
        assertTrue(run.main.findViewById(R.id.glview) instanceof NativeGLSurfaceView);
        assertTrue((run.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        for (String line : new String[] { "InitGame", "RunStartupScript", "nativeInit", "nativeResize 800 480" }) {
            assertTrue(line, GameRun.logged(line));
        }

        int index = Game.getFrameIndex();
        run.game.mGameThread.triggerUpdateLua("a.lua", "x = 1");
        run.frame();
        assertEquals(index + 1, Game.getFrameIndex());
        assertTrue(GameRun.logged("UpdateLua a.lua x = 1"));
        Thread.sleep(100);
        assertEquals("waits for the swap", index + 1, Game.getFrameIndex());
        run.frame();
        assertEquals(index + 2, Game.getFrameIndex());
        run.finish();
    }

    /** J2: touches on the glview reach JNI's press fields after the next frame. */
    @Test
    public void touchesReachTheEngine() {
        GameRun run = new GameRun();
        NativeGLSurfaceView view = run.main.findViewById(R.id.glview);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        run.frame();
        assertEquals(1, Game.mJNI.mPressed);
        assertEquals(10, Game.mJNI.mPressX, 0);
        assertEquals(20, Game.mJNI.mPressY, 0);

        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 15, 30, 0));
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        properties[1].id = 1;
        coords[0].x = 15;
        coords[0].y = 30;
        coords[1].x = 100;
        coords[1].y = 200;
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

        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 15, 30, 0));
        run.frame();
        assertEquals(0, Game.mJNI.mPressed);
        assertEquals(0, Game.mJNI.mMultiPressed);
        run.finish();
    }
}
