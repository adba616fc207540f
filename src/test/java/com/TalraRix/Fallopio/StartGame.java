package com.TalraRix.Fallopio;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): the game as a phone runs it, the host's part only. Main is launched with
 * ACTION_MAIN, the GL thread's calls come with the GL stand-in at 800x480 and about 30 frames a
 * second for three seconds, with one tap on the glview; then pause, resume and finish.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        GameRun run = new GameRun();
        for (int frame = 0; frame < 90; frame++) {
            if (frame == 30) {
                long now = SystemClock.uptimeMillis();
                run.main.findViewById(R.id.glview).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 240, 0));
                run.main.findViewById(R.id.glview).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 240, 0));
            }
            run.frame();
            Thread.sleep(33);
        }
        run.controller.pause();
        run.controller.resume();
        run.finish();
    }
}
