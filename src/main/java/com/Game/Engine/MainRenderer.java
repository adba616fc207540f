/*
 * Renders the game through the GLView.Renderer callbacks and synchronises a producer thread with
 * the GL thread. The producer calls WaitForSwap and blocks until drawFrame, via Swap, swaps the
 * texture and sprite managers and notifies it. AbortWaitForSwap releases it without swapping. Swap
 * also paces frames, because calculateFPS sleeps until 32 ms have passed since the previous swap.
 * shutdown frees models and textures and drops the managers, so the renderer is unusable
 * afterwards.
 */
package com.Game.Engine;

import android.os.SystemClock;

import com.Game.Game;
import com.Game.Utils.Assert;

import javax.microedition.khronos.opengles.GL10;

public class MainRenderer implements GLView.Renderer {

	public MainRenderer(Game game) {
		mGame = game;
		mModelArray = new Model[MAX_NUM_MODELS];
		mNumModels = 0;

		mTranslateX = 0.0f;
		mTranslateY = -1.0f;
		mTranslateZ = -1.0f;

		mTextureManager = new TextureManager(mGame);
		mSpriteManager = new SpriteManager(mGame, mTextureManager);
		Game.AddLog("ModelRenderer constructor");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Game.AddLogFinalize("ModelRenderer finalize");
	}

	/**
	 * The texture lookup happens outside the lock, so only the array slot and count are guarded;
	 * at most 10 models fit, and an 11th fails the assertion.
	 */
	public void AddModel(Model model, String texture_name) {
		TextureManager.Texture tex = mTextureManager.FindTexture(texture_name);
		Assert.msg(tex, "Texture not found");
		model.setTexture(tex);

		synchronized (mModelArray) {
			Assert.msg(mNumModels < MAX_NUM_MODELS, "Out of Models");

			mModelArray[mNumModels] = model;
			mNumModels++;
		}
	}

	public void surfaceDestroyed(GL10 gl) {
		Game.AddLog("MainRenderer.surfaceDestroyed");
		GLState.setGL(null);
	}

	@Override
	public void surfaceCreated(GL10 gl) {
		// GLState.setGL runs only after these states are set, and before textures are generated,
		// so texture binds go through a freshly reset cache for this context.
		Game.AddLog("MainRenderer.surfaceCreated");

		/* Set our states... */
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);

		/* Turn on TEXTURE OBJECTS */
		gl.glEnable(GL10.GL_TEXTURE_2D);

		/* Hand the gl over to GLState */
		GLState.setGL(gl);

		/* Generate Texture objects (OpenGL IDs) */
		mTextureManager.GenerateTextures(gl, true);
	}

	public void Update() {
		mTextureManager.update();
		mSpriteManager.update();
	}

	private boolean mSwapRequested = false;
	private Object mGameThreadLock = new Object();

	/**
	 * If the game is already aborting, this returns at once with the request still set, so the
	 * next Swap still swaps. An interrupt logs and returns with the request also left set.
	 */
	public void WaitForSwap(Game game) {
		synchronized (mGameThreadLock) {
			mSwapRequested = true;
			if (game.getAbortState() == false) {
				try {
					// Waits again on a wakeup that came before the swap or abort cleared the request.
					while (mSwapRequested) mGameThreadLock.wait();
				} catch (InterruptedException e) {
					Game.AddLog("InterruptedException in UpdateAndWaitForSwap");
				}
			}
		}
	}

	public void AbortWaitForSwap() {
		synchronized (mGameThreadLock) {
			if (mSwapRequested) {
				mSwapRequested = false;
				mGameThreadLock.notify();
			}
		}
	}

	/**
	 * The swap happens only if a producer asked for one; otherwise drawFrame redraws the current
	 * buffers. Keeping it under the lock stops the producer from touching them mid-swap.
	 */
	public void Swap() {
		// Swap OpenGL arrays
		synchronized (mGameThreadLock) {
			if (mSwapRequested) {
				mTextureManager.swap();
				mSpriteManager.swap();
				mSwapRequested = false;

				calculateFPS();
				mGameThreadLock.notify();
			}
		}
	}

	long mFPSEndTime = 0;
	int mFPSCounter = 0;

	long mLastTime = 0;
	public int mFPS = 0;
	public int mDeltaTimeMS = 0;
	public int mTotalFrames = 0;

	/**
	 * It busy-sleeps in 1 ms steps until at least 32 ms have passed since the last swap. For
	 * example, last at 1000 and now at 1010, it loops until about 1032 and sets mDeltaTimeMS to
	 * 32, so swaps are held to about 31 per second. mFPS is the count of swaps in the last
	 * completed one-second window.
	 */
	public void calculateFPS() {
		long currentTime = SystemClock.uptimeMillis();
		mDeltaTimeMS = (int) (currentTime - mLastTime);

		while (mDeltaTimeMS < 32) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			currentTime = SystemClock.uptimeMillis();
			mDeltaTimeMS = (int) (currentTime - mLastTime);
		}
		mLastTime = currentTime;

		mFPSCounter++;
		mTotalFrames++;

		if (currentTime >= mFPSEndTime) {
			mFPS = mFPSCounter;
			mFPSCounter = 0;
			mFPSEndTime = 1000 + currentTime;
		}
	}

	private int mFrameStartRT; // frame start in game time
	public int mFrameLengthRT; // frame length in game time

	@Override
	public void drawFrame(GL10 gl) {
		// Swapping first means this frame draws whatever the producer finished before this call.
		Swap();

		mFrameStartRT = Game.getTimeMS();

		mTextureManager.GenerateTextures(gl, false);

		gl.glDisable(GL10.GL_DITHER);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_MODULATE);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		mSpriteManager.draw(gl);


		mFrameLengthRT = Game.getTimeMS() - mFrameStartRT;
	}

	/**
	 * It shares the counter and window with calculateFPS, so each call adds one to the same mFPS
	 * count.
	 */
	public void drawMsPF(GL10 gl, float x) {
		long currentTime = SystemClock.uptimeMillis();
		mFPSCounter++;

		if (currentTime >= mFPSEndTime) {
			mFPS = mFPSCounter;
			mFPSCounter = 0;
			mFPSEndTime = 1000 + currentTime;
		}
	}

	@Override
	public void sizeChanged(GL10 gl, int w, int h) {
		Game.AddLog("MainRenderer.sizeChanged");

		mWidth = w;
		mHeight = h;
		// It calls GL directly, so GLState's recorded viewport fields are not updated here.
		gl.glViewport(0, 0, w, h);

		// At 800x480 the ratio is 1.667, giving a frustum of -1.667 to 1.667 horizontally, -1 to 1
		// vertically, near 3 and far 7; a height of 0 gives an infinite ratio.
		float ratio = (float) w / h;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-ratio, ratio, -1, 1, 3, 7);

		mSpriteManager.setViewSize(mWidth, mHeight);
	}

	@Override
	public void shutdown(GL10 gl) {
		Game.AddLog("MainRenderer.shutdown");
		synchronized (mModelArray) {
			for (int i = 0; i < mNumModels; i++) {
				mModelArray[i].freeHardwareBuffers(gl);
			}
			// The managers and array are nulled, so any later call that uses them after shutdown
			// will fail.
			mModelArray = null;
			mNumModels = 0;

			mTextureManager.FreeTextures(gl);
			mTextureManager = null;

			mSpriteManager = null;
		}
	}

	public TextureManager mTextureManager;
	public SpriteManager mSpriteManager;
	public Game mGame;

	private Model[] mModelArray;
	private float mTranslateX;
	private float mTranslateY;
	private float mTranslateZ;
	private int mNumModels;
	private final int MAX_NUM_MODELS = 10;

	private int mWidth;
	private int mHeight;
}
