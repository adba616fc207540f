package com.Game.Engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Game.Game;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends SurfaceView implements SurfaceHolder.Callback {

	GLView(Context context) {
		super(context);
		init();
	}

	public void Shutdown() {
		// The GL thread is stopped before the holder callback is removed.
		mGLThread.requestExitAndWait();
		mGLThread = null;

		mHolder.removeCallback(this);
		mHolder = null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Game.AddLogFinalize("GLView finalize");
	}

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);

		Game.AddLog("GLView constructor");
	}

	/**
	 * Set the glWrapper used by the rendering thread's EGL helper.
	 * 
	 * @param glWrapper
	 *            the new GL wrapper
	 */
	public void setGLWrapper(GLWrapper glWrapper) {
		mGLThread.setGLWrapper(glWrapper);
	}

	/**
	 * Set the renderer associated with this view. Also starts the thread that
	 * will call the renderer, which in turn causes the rendering to start.
	 * <p>
	 * The following GLView methods can only be called <em>after</em>
	 * setRenderer is called:
	 * <ul>
	 * <li>{@link #onPause()}
	 * <li>{@link #onResume()}
	 * </ul>
	 * <p>
	 * 
	 * @param renderer
	 *            the renderer to use to perform OpenGL drawing.
	 */
	public void setRenderer(Renderer renderer) {
		// Surface, focus, pause and event calls all dereference mGLThread, so this must run before
		// any of them.
		mGLThread = new GLThread(renderer, mHolder);
		mGLThread.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mGLThread.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return
		mGLThread.surfaceDestroyed();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mGLThread.onWindowResize(w, h);
	}

	/**
	 * Pauses the rendering thread. Must not be called before a renderer has
	 * been set.
	 */
	public void onPause() {
		mGLThread.onPause();
	}

	/**
	 * Resumes the rendering thread. Must not be called before a renderer has
	 * been set.
	 */
	public void onResume() {
		mGLThread.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mGLThread.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Queue an "event" to be run on the GL rendering thread.
	 * 
	 * @param r
	 *            the runnable to be run on the GL rendering thread.
	 */
	public void queueEvent(Runnable r) {
		mGLThread.queueEvent(r);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Shutdown may already have cleared mGLThread.
		if (mGLThread != null) {
			mGLThread.requestExitAndWait();
		}

	}

	/**
	 * Used to wrap the GL object.
	 */
	public interface GLWrapper {
		/**
		 * Wraps a gl interface in another gl interface.
		 * 
		 * @param gl
		 *            a GL interface that is to be wrapped.
		 * @return either the input argument or another GL object that wraps the
		 *         input argument.
		 */
		GL wrap(GL gl);
	}

	/**
	 * An interface used to draw in a GLView
	 */
	public interface Renderer {

		public void surfaceCreated(GL10 gl);

		void sizeChanged(GL10 gl, int width, int height);

		void drawFrame(GL10 gl);

		void shutdown(GL10 gl);
	}


	private GLThread mGLThread;
	private SurfaceHolder mHolder;
	/**
	 * One permit, shared by every GLView, so EGL is used by one GL thread at a time.
	 */
	public static final Semaphore sEglSemaphore = new Semaphore(1);

	public int mPressOX;
	public int mPressOY;
	public int mPressX;
	public int mPressY;
	public int mPressId;
	
	public int mMultiPressX;
	public int mMultiPressY;
	public int mMultiPressId;

	public Integer mPressed = 0; // weird way to enforce atomicity
	public Integer mMultiPressed = 0; // weird way to enforce atomicity
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Bits above ACTION_MASK carry the pointer id for POINTER_DOWN and POINTER_UP.
		int action = event.getAction();

		synchronized (mPressed) {
			switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_MOVE:
				if (mPressed == 1) {
					int pointerIndex = event.findPointerIndex(mPressId);
					// The previous position is kept so readers can compute the move delta since
					// the last event.
					mPressOX = mPressX;
					mPressOY = mPressY;
					mPressX = (int) event.getX(pointerIndex);
					mPressY = (int) event.getY(pointerIndex);
				}
				if (mMultiPressed == 1) {
					int pointerIndex = event.findPointerIndex(mMultiPressId);
					mMultiPressX = (int) event.getX(pointerIndex);
					mMultiPressY = (int) event.getY(pointerIndex);
				}

				break;

			// The first finger is always pointer index 0. Its id is kept to find it later, since
			// indices shift as fingers lift.
			case MotionEvent.ACTION_DOWN:
				if (mPressed == 0) {
					mPressed = 1;
					mPressX = (int) event.getX();
					mPressY = (int) event.getY();
					mPressOX = mPressX;
					mPressOY = mPressY;
					mPressId = event.getPointerId(0);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Lifting the last finger, or a cancelled gesture, clears both the primary and the
				// secondary press.
				mPressed = 0;
				mMultiPressed = 0;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				int pointerID_down = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				
				// A second finger is tracked only while a primary press exists, and only one
				// secondary at a time.
				if(mPressed == 1){
					//since this is a multi-press (we are already pressed) we can skip everything else
					if (mMultiPressed == 0 && pointerID_down != mPressId ) {
						mMultiPressed = 1;
						mMultiPressId = pointerID_down;
						int pointerIndex = event.findPointerIndex(mMultiPressId);
						mMultiPressX = (int) event.getX(pointerIndex);
						mMultiPressY = (int) event.getY(pointerIndex);
					}
				}

				break;

			case MotionEvent.ACTION_POINTER_UP:
				int pointerID_up = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				
				if ( pointerID_up == mPressId) {
					mPressed = 0;
				}
				else
				if ( pointerID_up == mMultiPressId ) {
					mMultiPressed = 0;
				}

				break;
			}
		}
		try {
			// Sleeping 16 ms per event limits touch handling to about 60 events per second.
			Thread.sleep(16);
		} catch (Exception e) {

		}
		return true;
	}
}
