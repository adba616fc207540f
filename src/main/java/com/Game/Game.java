/*
 * Drives the game for an Android activity. onCreate loads the engine settings, binds the native GL
 * view, the JNI bridge, sound and stream players, shows a progress dialog and starts a GameThread.
 * onResume and onPause forward to those parts, and onDestroy stops the thread and drops
 * references. The engine values, JNI, players, instance count, log buffer and frame clock are
 * static, so they outlive one instance and a recreated activity reuses them. mHandler runs on the
 * creating thread and receives messages from other threads: what 0 updates or dismisses the
 * progress dialog, what 1 refreshes the log view, and what 2 shows or hides the log panel.
 */
package com.Game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Game.Engine.GLView;
import com.Game.Engine.MainRenderer;
import com.Game.Engine.Model;
import com.Game.Engine.NativeGLSurfaceView;
import com.Game.Engine.NativeRenderer;
import com.Game.Engine.SoundEngine;
import com.Game.Engine.SpriteManager;
import com.Game.Engine.StreamPlayer;
import com.Game.Engine.TextureManager;
import com.Game.Engine.UI.TextManager;
import com.Game.Engine.UI.UIContainerManager;
import com.Game.Engine.UI.UIControllerManager;
import com.Game.Engine.XML.XMLHandler;
import com.Game.JNI.JNI;
import com.TalraRix.Fallopio.R;

import java.io.FileWriter;
import java.io.IOException;

/**
 * <p>
 * Core class
 * </p>
 * 
 */

public class Game implements Model.ProgressCallback
{
	
	/**
	 * Installed on the UI thread and the game thread. It logs and calls breakpoint(); on the UI
	 * thread the exception then goes on to the default handler, which ends the app.
	 */
	public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler
		 {
			 @Override
			 public void uncaughtException(Thread thread, Throwable ex)
			 {
			 	Game.AddLog("--------- Logging Exception Handler -------------");
			 	printStackTrace(ex);
			 	breakpoint();
			 	// Only the main thread's exception is passed on to the default handler; on any
			 	// other thread it stops after logging.
			 	if (thread == Looper.getMainLooper().getThread() && Thread.getDefaultUncaughtExceptionHandler() != null)
			 		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
			 }
		 }
		 
	public static final boolean DEBUG_WAITFORDEBUGGER = false;
	public static final boolean DEBUG_FILELOGGING = false;
	public static final boolean DEBUG_PERSONAL = false;
	public static final boolean DEBUG_NETWORKTHREAD = false;
	public static final boolean DEBUG_LOADFROMFILESYSTEM = false;
	public static final boolean DEBUG_MAIN = false;
	public static final boolean DEBUG_ADDLOG = false;
	public static final boolean DEBUG_ADDLOGFINALIZE = false;
	public static final boolean DEBUG_CHECK_GL_ERROR = false;
	public static final boolean DEBUG_TRACE = false;
	public static final boolean STREAM_ENABLED = true;
	public static final boolean SOUND_ENABLED = true;
	public static final boolean USENATIVERENDERER = true;

	public GameThread mGameThread = null;
	public GLView mGLView = null;
	public MainRenderer mMainRenderer = null;
	public NativeGLSurfaceView mNativeGLView = null;
	public NativeRenderer mNativeRenderer = null;
	public TextManager mTextManager = null;
	public TextureManager mTextureManager = null;
	public SpriteManager mSpriteManager = null;
	public UIContainerManager mUIContainerManager = null;
	public UIControllerManager mUIControllerManager = null;
	
	/**
	 * Read by the game thread through getAbortState on every frame; once it is true the frame loop
	 * ends.
	 */
	private Boolean mAbortState = false;
	private static XMLHandler mEngineValues;

	public static boolean mFirstTime = true;

    /**
     * Incremented in onCreate and decremented by markfinalize; waitForFinalize polls until it is
     * back to 1.
     */
    private static Integer mNumInstances = 0;
    public static JNI mJNI = null;
    public static SoundEngine mSoundEngine = null;
    public static StreamPlayer mStreamPlayer = null;

	/**
	 * 1 means the log panel is shown and 0 means hidden; it changes only through ToggleLogFrame.
	 */
	private static int mLogVisible = 1;
	private static ScrollView mLogScroll = null;
	private static TextView mLogWindow = null;
	private static Button mRunLuaButton = null;
	private static EditText mLuaText = null;
	private static long mLogLastClickTime = 0;
	/**
	 * Accumulates every logged line while DEBUG_ADDLOG is on; the log views are refreshed from it
	 * and accessed under its lock.
	 */
	public static String mLog = "Begin Log\n";
	private static Handler mLogHandler = null;
	private static FileWriter mLogFile = null;

	public static long mInitialTime = 0;

	/**
	 * Frame clock, advanced once per frame by updateFrameTimeMS from the game loop.
	 */
	static int mFrameTime;
	static int mFrameDelta;
	static	int mFrameIndex;
	public static int mProfileStartTime = 0;
	public static int mProfileLength = 0;
	
	private ProgressDialog mProgressDialog = null;
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null)
			{
				// Sent by setProgressMessage: a text updates the dialog, and null dismisses it and
				// clears the field.
				if (msg.what==0)
				{
					String string = (String) msg.obj;
					if (string!=null)
					{
						if (mProgressDialog != null)
						{
							mProgressDialog.setMessage(string);
						}
					}
					else
					{
						if (mProgressDialog != null)
						{
							AddLog("ProgressDialog shutdown");
							mProgressDialog.dismiss();
							
							mProgressDialog = null;
						}
						else
						{
							AddLog("ProgressDialog shutdown called twice?!");
						}
					}
				}
				else if (msg.what==1)
				{
					synchronized(mLog)
					{
						if (mLogWindow != null)
						{
							boolean isTextAtBottom = false;
							// Checked before the text is replaced, so longer text does not change
							// whether the view was at the end.
							if (mLogScroll.getScrollY() + mLogScroll.getHeight() >= mLogWindow.getHeight()) 
							{
								isTextAtBottom = true;
							}
							
							mLogWindow.setText(mLog);
							
							// Keep following the end of the log if it was already shown
							if(isTextAtBottom)
							{
								// Posted so that the scroll runs after the view has taken the new
								// text and its new height.
								mLogScroll.post(new Runnable() 
								{
									@Override
									public void run() 
									{
										synchronized(mLog)
										{
											if (mLogScroll != null && mLogWindow != null)
											{
												mLogScroll.scrollTo(0, mLogWindow.getHeight());
											}
										}
									}
								});
							}
						}
					}
				}
				else if (msg.what == 2)
				{
					if (mLogScroll != null)
					{
						if (mLogVisible == 0)
						{
							mLogScroll.setVisibility(View.GONE );
							mLuaText.setVisibility(View.GONE );
							mRunLuaButton.setVisibility(View.GONE );
						}
						else
						{
							mLogScroll.setVisibility(View.VISIBLE );
							mLuaText.setVisibility(View.VISIBLE );
							mRunLuaButton.setVisibility(View.VISIBLE );
						}
					}
				}
			}
		}
	};

	public void onCreate(Bundle savedInstanceState, Activity activity)
	{
		// mInitialTime is static and set only on the first creation in the process, so getTimeMS
		// counts from then across recreated activities.
		if (mFirstTime)
		{
			mInitialTime = SystemClock.uptimeMillis();
			mFirstTime = false;
		}
		
		AddLog("onCreate");

		OpenLog();
		
		AndroidPlatform.setActivity(activity);

		{
			Thread t = Thread.currentThread();
			// Installed on the calling thread, which runs onCreate; the game thread installs its
			// own in run.
			t.setUncaughtExceptionHandler(new LoggingExceptionHandler());
		}

		AddLog("INTENT VIEW : '"+activity.getIntent()+"'");
		AddLog("INTENT VIEW : '"+activity.getIntent().getAction().toString()+"'");

		if (savedInstanceState==null)
		{
			AddLog("onCreate SIS is null");
		}
		else
		{
			AddLog("onCreate SIS is nonnull");
		}
		
		System.gc();
		
		// Loaded once from the raw engine resource; onDestroy clears it, so the next onCreate
		// reloads it.
		if (mEngineValues==null) mEngineValues = new XMLHandler(activity, R.raw.engine, "");
		AndroidPlatform.mbUseDropbox=false;
		// Either the engine value "true" or a use_dropbox intent extra turns dropbox paths on;
		// otherwise the flag is reset to false on each creation.
		if ("true".equals(getEngineValue("use_dropbox"))) AndroidPlatform.mbUseDropbox = true;
		if (
			(activity.getIntent().getExtras() != null) &&
				(activity.getIntent().getExtras().getBoolean("use_dropbox",false) == true)
			)
		{
			AndroidPlatform.mbUseDropbox=true;			
		}
		
		if (USENATIVERENDERER)
		{
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.setContentView(R.layout.rl_layout_nr_nolog);
			mNativeGLView = activity.findViewById(R.id.glview);    // native GL surface view
			mNativeRenderer = mNativeGLView.mRenderer;
			
			if(mJNI==null) 
		    {
				mJNI = new JNI();  
		    }
			
			// The JNI object is kept across instances, but its thread-local storage is reset and
			// it is rebound to the new activity and views on every creation.
			mJNI.ResetThreadLocalStorage();
			mJNI.setActivity(activity,mNativeGLView,mNativeRenderer);
			
		}
		
		// Stays up until the game thread calls setProgressMessage(null) after waitForFinalize.
		mProgressDialog = ProgressDialog.show(activity, "Working..", "Initializing App", true,false);
		
		if (SOUND_ENABLED)
		{
			if (mSoundEngine==null)
				mSoundEngine = new SoundEngine(10);
			
			mSoundEngine.SetActivity(activity);
		}
	
		if (STREAM_ENABLED)
		{
			if (mStreamPlayer==null)
				mStreamPlayer = new StreamPlayer();
			
			mStreamPlayer.SetActivity(activity);
		}
	
			// Started only after JNI, renderer and players are bound, because run uses mJNI and
			// mNativeRenderer straight away.
			mGameThread = new GameThread(this);
			mGameThread.start();
			System.gc();
		synchronized(Game.class) 
		{ 
			// With an older instance still counted, the new thread's waitForFinalize waits for it
			// for up to about one second.
			mNumInstances++;
		}

		// Set last, so log refresh messages reach the views only once creation is complete.
		mLogHandler = mHandler;
		AddLog("Game OnCreate");
	}

	public void onDestroy()
	{
		
		AddLog("OnDestroy");

		
		try
		{
			synchronized(mAbortState)
			{
				// Set before abort so that the woken game thread sees the flag and leaves its
				// loop; join then waits for run to return.
				mAbortState = true;
			}
			
			AddLog("Shutting down GameThread");
			
			if (mGameThread != null)
			{
				mGameThread.abort();
				mGameThread.join();
			}
			
			AddLog("Shutting down GameThread Done");
			
		}
		catch (InterruptedException e)
		{
			printStackTrace(e);
		}

		// Clears the thread's Game reference after it has stopped.
		mGameThread.Shutdown();
		mGameThread = null;
		mTextManager=null;
		mUIContainerManager=null;
		mEngineValues=null;
		
		if (mProgressDialog != null )
		{
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		
		if (mGLView!=null)
		{
			mGLView.Shutdown();
		}
		
		if (mNativeGLView!=null)
		{
			mNativeGLView.Shutdown();
		}
		
		mGLView=null;
		mMainRenderer=null;
		
		// Cleared under the log lock so the posted scroll runnable and the handler see either all
		// views or none.
		synchronized(mLog)
		{	
			mLogWindow = null;
			mLogScroll = null;
			mLogHandler = null;
		}
		
		AndroidPlatform.setActivity(null);
		mJNI.setActivity(null,null,null);
			
		AddLog("onDestroy End");

	}
	
	@Override
	public boolean getAbortState()
	{
		synchronized(mAbortState)
		{	
			return(mAbortState);				
		}
	}
	
	public static void markfinalize()
	{
		synchronized(Game.class) 
		{ 
			mNumInstances--;
		};
	}

	 /**
	  * Polls up to 10 times at 100 ms, about one second in all, forcing a GC on the 5th and 10th
	  * poll; it returns early when the count is 1 or on interrupt, and after a timeout it only
	  * logs and returns.
	  */
	 public static void waitForFinalize()
	 {
	 	int numPolls=0;
		while (numPolls < 10)
		{
			synchronized(Game.class) 
			{
				if (mNumInstances == 1)
				{
			 		AddLog("Game finalize detected after counts "+numPolls);
			 		return;			
				}
			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				printStackTrace(e);
				return;
			}
			++numPolls;
			if (numPolls%5 ==0) 
			{
				System.gc();
			}
		}

	 	AddLog("Timeout on Game finalize");
	 	
	 }
	 
	public void onResume()
	{
		if (STREAM_ENABLED)
			if (mStreamPlayer != null) mStreamPlayer.onResume();
		
		if (mGameThread.mDebugNetworkThread != null) mGameThread.mDebugNetworkThread.OnResume();
		if (mGameThread != null) mGameThread.OnResume();
		// Views resume after the game thread, while onPause pauses them first, the reverse order.
		if (mNativeGLView!=null) mNativeGLView.onResume();
		if (mGLView!=null) mGLView.onResume();    
	}

	public void onPause()
	{
		if (mGLView!=null) mGLView.onPause();
		if (mNativeGLView!=null) mNativeGLView.onPause();
		if (mGameThread != null) mGameThread.OnPause();
		if (mGameThread.mDebugNetworkThread != null) mGameThread.mDebugNetworkThread.OnPause();
		if (STREAM_ENABLED)
			if (mStreamPlayer != null) mStreamPlayer.onPause();
	}

	public static void OpenLog()
	{
		if (DEBUG_FILELOGGING)
		{
			try
			{
				mLogFile = new FileWriter(Environment.getExternalStorageDirectory() + "/log.txt", true);
			}
			catch (IOException e)
			{
				printStackTrace(e);
			}
		}
	}

	public static void breakpoint()
	{
		AddLog("Breakpoint");
	}
	
	public static void printStackTrace(Throwable e)
	{
		AddLog(e.toString());
		for (StackTraceElement element : e.getStackTrace())
		{
			AddLog("\tat " + element);
		}
	}

	public static void AddLogFinalize(String str)
	{
		if (DEBUG_ADDLOGFINALIZE)
		{
			AddLog(str);
		}
	}
	

	public static void AddLog(String str)
	{
		// Each line always goes to logcat; it goes to the screen buffer only with DEBUG_ADDLOG,
		// and to the file only if OpenLog opened it.
		Log.i("Game", str);

		if (DEBUG_ADDLOG)
		{
			synchronized(mLog)
			{
				mLog += str + "\n";
				if (mLogHandler != null)
				{
					mLogHandler.sendMessage(mLogHandler.obtainMessage(1, null));
				}
			}
		}

		if (mLogFile != null)
		{
			try
			{
				mLogFile.write(str + "\n");
				mLogFile.flush();
			}
			catch (IOException e)
			{
				Log.w("Game", e);
			}
		}
	}
		
	/**
	 * display -1 toggles and any other value sets the state directly; e.g. with mLogVisible 1 and
	 * display -1 the state becomes 0. Nothing changes, not even the stored state, when there is no
	 * handler or no change.
	 */
	public static void ToggleLogFrame(int display)
	{
		synchronized(mLog)
		{	
			int nVisible;
			
			nVisible = 1-mLogVisible;
			if (display != -1) nVisible = display;

	        if(mLogHandler!=null)
	        {
				if(mLogVisible!=nVisible)
				{
					mLogVisible = nVisible;
					Message msg = mLogHandler.obtainMessage(2, null);
					mLogHandler.sendMessage(msg);
				}
			}
			
		}
	}
	

	/**
	 * Posts a progress message to the UI thread; a null text dismisses the progress dialog.
	 * */
	@Override
	public void setProgressMessage(String text)
	{
		if (mHandler!=null)
		{
			mHandler.sendMessage(mHandler.obtainMessage(0, text));
		}
	}
	
	static public int getTimeMS()
	{
	   // Milliseconds since the first onCreate, cut down to an int.
	   return( (int) (SystemClock.uptimeMillis() - mInitialTime) );
	   
	}
	
	static public void updateFrameTimeMS()
	{
		int newTime = getTimeMS();
		mFrameDelta = newTime - mFrameTime;
		// A gap over 200 ms, such as after a pause, counts as only 32 ms; e.g. frame time 1000 and
		// now 1500 gives delta 500, replaced by 32, so the frame time becomes 1032 and from then
		// on lags getTimeMS.
		if (mFrameDelta > 200)
		{
			mFrameDelta = 32;
		}
		mFrameTime += mFrameDelta;
		++mFrameIndex;
	}

	static public int getFrameTimeMS()
	{
	   return( mFrameTime );
	}
	

	static public int getFrameDeltaMS()
	{
	   return( mFrameDelta );
	}

	static public int getFrameIndex()
	{
	   return( mFrameIndex );
	}

	public static void startProfile()
	{
	    mProfileStartTime = getTimeMS();
	}

	public static void endProfile()
	{
	    // Meaningful only after startProfile; the length is in milliseconds.
	    mProfileLength = getTimeMS() - mProfileStartTime;
	}
	
	public static String getEngineValue(String key)
	{
		// Needs the values loaded by onCreate; they are null again after onDestroy.
		return(mEngineValues.readXmlValue(key));
	}

	public static boolean runningOnEmulator()
	{
	    // Compares the device model with the emulator model name "sdk".
	    return Build.MODEL.equals("sdk");
	}


}
