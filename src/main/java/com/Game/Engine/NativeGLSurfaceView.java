/*
 * Hosts a GLSurfaceView with an OpenGL ES 2.0 context, a depth-buffered config and a
 * NativeRenderer, and tracks up to two touches for other code to poll. The primary press keeps its
 * current and previous position, and the secondary keeps its current one. All state changes happen
 * under the view's monitor, so readers must lock the view to see a consistent pair.
 */
package com.Game.Engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NativeGLSurfaceView extends GLSurfaceView {
	public NativeRenderer mRenderer;
	public NativeGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The version must be set before setRenderer, since GLSurfaceView uses it when the render
		// thread creates the context.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(true);
		mRenderer = new NativeRenderer(context);
		setRenderer(mRenderer);
	}

	

	public void Shutdown() {

	}

	public float mPressX;
	public float mPressY;
	public int mPressId;

	public float mMultiPressX;
	public float mMultiPressY;
	public int mMultiPressId;

	public float mPressOX;
	public float mPressOY;

	// The press state is written and read under the view's own lock.
	public Integer mPressed = 0;
	public Integer mMultiPressed = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		synchronized (this) {
			switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				// A second ACTION_DOWN while a press is active is ignored, keeping the first
				// pointer id.
				if (mPressed == 0) {
					mPressed = 1;
					mPressX = event.getX();
					mPressY = event.getY();
					mPressOX = mPressX;
					mPressOY = mPressY;
					mPressId = event.getPointerId(0);
				}
				break;

			// A cancelled gesture ends every press, as lifting the last finger does.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mPressed = 0;
				mMultiPressed = 0;
				break;

			case MotionEvent.ACTION_MOVE:

				if (mPressed == 1) {
					int pointerIndex = event.findPointerIndex(mPressId);
					// The previous position is copied before the update, so mPressX minus mPressOX
					// gives the movement since the last move event.
					mPressOX = mPressX;
					mPressOY = mPressY;
					// A missing pointer index means the tracked finger is no longer in the event,
					// so the press is dropped rather than read at index -1.
					if (pointerIndex != -1) {
						mPressX = event.getX(pointerIndex);
						mPressY = event.getY(pointerIndex);
					} else {
						mPressed = 0;
					}
				}
				if (mMultiPressed == 1) {
					int pointerIndex = event.findPointerIndex(mMultiPressId);
					if (pointerIndex != -1) {
						mMultiPressX = event.getX(pointerIndex);
						mMultiPressY = event.getY(pointerIndex);
					} else {
						mMultiPressed = 0;
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// The mask and shift extract the pointer index from the action; for example 0x0105
				// masks to 0x0100, shifts to index 1, and is then mapped to that pointer's id.
				int pointerID_down = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);

				if (mPressed == 1 && mMultiPressed == 0) {
					// we are already single - pressed so log a possible multi touch here
					if (pointerID_down != mPressId) {
						mMultiPressed = 1;
						mMultiPressId = pointerID_down;
						int pointerIndex = event
								.findPointerIndex(mMultiPressId);
						if (pointerIndex != -1) {
							mMultiPressX = event.getX(pointerIndex);
							mMultiPressY = event.getY(pointerIndex);
						} else {
							mMultiPressed = 0;
						}
					}
				} else if (mPressed == 0 && mMultiPressed == 1) {
					// we are NOT pressed but there might be a residual finger still pressed
					// in that case we recognize this new finger as a regular press
					if (pointerID_down != mMultiPressId) {
						mPressed = 1;
						mPressId = pointerID_down;
						int pointerIndex = event.findPointerIndex(mPressId);
						if (pointerIndex != -1) {
							mPressX = event.getX(pointerIndex);
							mPressY = event.getY(pointerIndex);
							mPressOX = mPressX;
							mPressOY = mPressY;
						} else {
							mPressed = 0;
						}
					}
				}

				break;
			
			case MotionEvent.ACTION_POINTER_UP:
				int pointerID_up = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);

				// Ids are compared against the last recorded ids even after a press ended, so a
				// stale id can match; only the primary is cleared when both match.
				if (pointerID_up == mPressId) {
					mPressed = 0;
				} else if (pointerID_up == mMultiPressId) {
					mMultiPressed = 0;
				}

				break;
			}
		}
		try {
			// Sleeping 16 ms on the event thread after every touch event slows how fast further
			// events are delivered.
			Thread.sleep(16);
		} catch (Exception e) {

		}
		return true;
	}
}
