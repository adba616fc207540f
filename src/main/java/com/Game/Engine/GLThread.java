/*
 * Runs the render loop on its own thread, and only one such thread can hold EGL at a time through
 * the shared semaphore. UI-side calls change flags under this object's monitor and notify the
 * loop. Each pass runs queued events, releases EGL when paused, and sleeps while paused, unfocused
 * or without a surface. It then recreates the surface on a size change and drives the renderer
 * through surfaceCreated, sizeChanged and drawFrame before swapping. nTrace records the last step
 * reached, so a stuck exit can be located from the timeout log.
 */
package com.Game.Engine;

import android.view.SurfaceHolder;

import com.Game.Game;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class GLThread extends Thread {
	GLThread(GLView.Renderer renderer, SurfaceHolder holder) {
		mRenderer = renderer;
		setName("GLThread");
		mHolder = holder;
		Game.AddLog("GLThread constructor");
	}

	@Override
	public void run() {

		try {
			// If interrupted here the semaphore was never acquired, so the thread returns without
			// releasing it.
			GLView.sEglSemaphore.acquire();
		} catch (InterruptedException e) {
			return;
		}
		try {
			guardedRun();
		} catch (Exception e) {
			Game.printStackTrace(e);
		} finally {
			GLView.sEglSemaphore.release();
		}
	}

	private void guardedRun() throws InterruptedException {
		synchronized (this) {
			mEglHelper = new EglHelper();
		}
		mEglHelper.start();

		GL10 gl = null;
		// Both start true so the first surface created is reported to the renderer before any
		// frame is drawn.
		boolean tellRendererSurfaceCreated = true;
		boolean tellRendererSurfaceChanged = true;

		/*
		 * This is our main activity thread's loop, we go until asked to quit.
		 */

		boolean LocalPaused;
		boolean SizeChanged;
		int LocalWidth;
		int LocalHeight;

		while (!mDone) {

			nTrace = 1;
			/*
			 * Update the asynchronous state (window size)
			 */
			SizeChanged = false;
			Runnable r = null;
			synchronized (this) {
				nTrace = 2;
				// Events run in FIFO order while the monitor is held, so UI-side calls block until
				// the queue is drained; they run even when paused.
				while (true) {
					r = getEvent();
					if (r != null) {
						r.run();
					} else {
						break;
					}
				}
				nTrace = 3;

				LocalPaused = mPaused;

				if (LocalPaused) {
					// Releasing EGL before waiting frees the context while paused; the matching
					// start happens after the wait.
					mEglHelper.finish();
				}

				nTrace = 4;
				if (needToWait()) {
					while (needToWait()) {
						wait();
					}
				}

				nTrace = 5;
				if (mDone) {
					break;
				}

				nTrace = 6;

				// Size is copied and the flag cleared under the lock, so a resize arriving during
				// drawing is picked up on the next pass rather than lost.
				SizeChanged = mSizeChanged;
				LocalWidth = mWidth;
				LocalHeight = mHeight;
				mSizeChanged = false;
			}

			nTrace = 7;

			// restart EGL after a pause and recreate the surface
			if (LocalPaused) {
				mEglHelper.start();
				tellRendererSurfaceCreated = true;
				// A restarted EGL has no surface, so the surface is forced to be rebuilt and the
				// renderer told of it again.
				SizeChanged = true;
			}

			nTrace = 8;

			if (SizeChanged) {
				gl = (GL10) mEglHelper.createSurface(mHolder);
				tellRendererSurfaceChanged = true;
			}

			nTrace = 9;

			if (tellRendererSurfaceCreated) {
				mRenderer.surfaceCreated(gl);
				tellRendererSurfaceCreated = false;
			}

			nTrace = 10;

			if (tellRendererSurfaceChanged) {
				mRenderer.sizeChanged(gl, LocalWidth, LocalHeight);
				tellRendererSurfaceChanged = false;
			}

			nTrace = 11;

			// Width and height stay 0 until the first onWindowResize, so nothing is drawn or
			// swapped before a real size is known.
			if ((LocalWidth > 0) && (LocalHeight > 0)) {
				/* draw a frame here */

				nTrace = 12;
				mRenderer.drawFrame(gl);

				nTrace = 13;
				Game.startProfile();
				mEglHelper.swap();
				Game.endProfile();
			}
			nTrace = 14;

		}
		nTrace = 15;

		// gl is non-null only if a surface was ever created, so the renderer is shut down only
		// when it had a GL to use.
		if (gl != null) {
			mRenderer.shutdown(gl);
		}

		/*
		 * clean-up everything...
		 */
		nTrace = 16;
		mEglHelper.finish();

		nTrace = 17;
	}

	private boolean needToWait() {
		return (mPaused || (!mHasFocus) || (!mHasSurface) || mContextLost)
				&& (!mDone);
	}

	public void surfaceCreated() {
		synchronized (this) {
			mHasSurface = true;
			mContextLost = false;
			notify();
		}
	}

	public void surfaceDestroyed() {
		synchronized (this) {
			mHasSurface = false;
			notify();
		}
	}

	public void onPause() {
		synchronized (this) {

			// No notify is needed; the loop is not waiting while unpaused and sees the flag at its
			// next check.
			mPaused = true;
		}
	}

	public void onResume() {
		synchronized (this) {

			mPaused = false;
			notify();
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {

		synchronized (this) {
			mHasFocus = hasFocus;
			// Only gaining focus can end a wait, so losing focus does not wake the loop.
			if (mHasFocus == true) {
				notify();
			}
		}
	}

	public void onWindowResize(int w, int h) {
		synchronized (this) {
			mWidth = w;
			mHeight = h;
			mSizeChanged = true;
		}
	}

	public void requestExitAndWait() {

		synchronized (this) {
			mDone = true;
			notify();
		}

		try {
			// After 3000 ms the thread is interrupted; an interrupt during wait() throws out of
			// guardedRun, and run's finally still releases the semaphore.
			join(3000);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

		if (isAlive()) {
			Game.AddLog("TIMEOUT requestExitAndWait " + nTrace);
			interrupt();
		}

		mRenderer = null;
		mEventQueue = null;
		mEglHelper = null;
		mHolder = null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Game.AddLogFinalize("GLThread finalize");
	}

	public void queueEvent(Runnable r) {
		synchronized (this) {
			mEventQueue.add(r);
		}
	}

	private Runnable getEvent() {
		synchronized (this) {
			if (mEventQueue.size() > 0) {
				return mEventQueue.remove(0);
			}

		}
		return null;
	}

	public void setGLWrapper(GLView.GLWrapper glWrapper) {
		// mEglHelper is assigned only once the GL thread runs, so this spins with 1 ms sleeps and
		// never returns if the thread never starts.
		while (true) {
			synchronized (this) {
				if (mEglHelper != null) {
					mEglHelper.setGLWrapper(glWrapper);
					return;
				}
			}
			// mEglHelper is created on the GL thread, so poll until it exists
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Game.printStackTrace(e);
			}
		}

	}

	private boolean mDone;
	private boolean mPaused;
	private boolean mHasFocus;
	private boolean mHasSurface;
	private boolean mContextLost;
	private int mWidth;
	private int mHeight;
	private EglHelper mEglHelper;
	private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
	/**
	 * Starting true makes the first pass create a surface.
	 */
	private boolean mSizeChanged = true;
	private GLView.Renderer mRenderer;
	private SurfaceHolder mHolder;
	int nTrace = 0;

	{
		mDone = false;
		mWidth = 0;
		mHeight = 0;
	}
}
