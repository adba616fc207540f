package com.Game.Engine;

import android.view.SurfaceHolder;

import com.Game.Game;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Owns the EGL display, context and window surface of one GLThread. Every call runs on that
 * thread.
 */
class EglHelper {

	/**
	 * Gets the display, chooses a config with a depth buffer and creates the context, which lives
	 * until finish.
	 */
	public void start() {
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		mEgl.eglInitialize(mEglDisplay, new int[2]);

		int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, num_config);
		mEglConfig = configs[0];

		if (mEglContext == null) {
			mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
		}
		mEglSurface = null;
	}

	/**
	 * (Re)creates the window surface for the holder and makes it current. Returns the context's
	 * GL, wrapped when a GLWrapper is set.
	 */
	public GL createSurface(SurfaceHolder holder) {
		destroySurface();

		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
		if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
			Game.AddLog("eglMakeCurrent failed " + mEgl.eglGetError());
		}

		GL gl = mEglContext.getGL();
		if (mGLWrapper != null) {
			gl = mGLWrapper.wrap(gl);
		}
		return gl;
	}

	public void swap() {
		if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
			Game.AddLog("eglSwapBuffers failed " + mEgl.eglGetError());
		}
	}

	public void finish() {
		destroySurface();
		if (mEglContext != null) {
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglContext = null;
		}
		if (mEglDisplay != null) {
			mEgl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
		}
	}

	public void setGLWrapper(GLView.GLWrapper glWrapper) {
		mGLWrapper = glWrapper;
	}

	private void destroySurface() {
		if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		}
		mEglSurface = null;
	}

	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLConfig mEglConfig;
	private EGLContext mEglContext;
	private EGLSurface mEglSurface;
	private GLView.GLWrapper mGLWrapper;
}
