package com.TalraRix.Fallopio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.Game.Game;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import javax.microedition.khronos.opengles.GL11;

import stubs.GLStandIn;

/**
 * Test helper: launches Main as the launcher does and plays Android's GL thread with the GL
 * stand-in, one frame at a time.
 */
public class GameRun {
    public final ActivityController<Main> controller;
    public final Main main;
    public final Game game;
    public final GL11 gl = GLStandIn.create();

    public GameRun() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Returns once the game thread waits for the first swap. */
    public GameRun(Intent intent) {
        int index = Game.getFrameIndex();
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        main = controller.get();
        game = main.mGame;
        game.mNativeRenderer.onSurfaceCreated(gl, null);
        game.mNativeRenderer.onSurfaceChanged(gl, 800, 480);
        awaitSwap(index + 1);
    }

    /** Draws one frame, then waits until the game thread has run its next frame. */
    public void frame() {
        int index = Game.getFrameIndex();
        game.mNativeRenderer.onDrawFrame(gl);
        awaitSwap(index + 1);
    }

    /** Waits until the frame index is reached and the game thread waits again (swap or pause). */
    public void awaitSwap(int index) {
        long end = System.currentTimeMillis() + 10000;
        while (Game.getFrameIndex() < index || game.mGameThread.getState() != Thread.State.WAITING) {
            if (System.currentTimeMillis() > end) fail("game thread did not reach frame " + index);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void finish() {
        controller.pause().stop().destroy();
    }

    /** True when a line of the game's log starts with the given text. */
    public static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }
}
