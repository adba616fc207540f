/*
 * Runs the game loop on its own thread. At start it waits for earlier Game instances to be
 * finalized, dismisses the progress dialog, initializes the native game and runs the startup
 * script. Each frame it advances the frame clock, applies any pending Lua update, updates input
 * and game, and waits for the renderer's swap. Other threads reach it through triggerUpdateLua,
 * which hands over a script under m_updateLuaLock; OnPause and OnResume, which use this object's
 * monitor checked in Yield; and abort, which wakes any wait so the loop can see Game's abort flag.
 */
package com.Game;

import android.os.SystemClock;
import android.util.Log;

import com.Game.Engine.Network.DebugNetworkThread;
import com.Game.Engine.UI.UIContainerManager;

public class GameThread extends Thread
{
	public int mFrameLengthGT;
	public int mFrameStartGT;
	Game mGame = null;

	
	/**
	 * Guards the two pending fields below; a second trigger before the next frame overwrites the
	 * first, so only the latest script is applied.
	 */
	public Object m_updateLuaLock = new Object();
	public String m_updateLuaString = null;
	public String m_updateLuaFilename = null;
	
	public DebugNetworkThread mDebugNetworkThread = null;
	public UIContainerManager.UIContainer mRootWindow = null;

	
	public GameThread(Game game)
	{
		mGame = game;
		Game.AddLog("GameThread constructor");
	}

	// ----------------------------------------------
	// Run the startup script
	// ----------------------------------------------
	public void RunStartupScript()
	{		
		mGame.mJNI.RunStartupScript();
	}


	// ----------------------------------------------
	// Main game loop
	// ----------------------------------------------
	Boolean mPaused = false;
	@Override
	public void run()
	{
        Thread t;

        t = Thread.currentThread();
        t.setName("GameThread");

        t.setUncaughtExceptionHandler(mGame.new LoggingExceptionHandler());
    	android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_DISPLAY);

        Log.w(getClass().getName(), "Running");

    	// Blocks for up to about a second while a previous Game instance is still counted.
    	Game.waitForFinalize();
        
    	
		// A null message dismisses the progress dialog posted by Game.onCreate.
		mGame.setProgressMessage(null);
    	
    	
		mGame.mJNI.InitGame();
		RunStartupScript();

        long last;
        long t0;
        long gcTime = 1000;

        
        last = SystemClock.uptimeMillis();
		System.gc();
		// Times the forced GC and logs when it took more than gcTime milliseconds.
		long t1 = SystemClock.uptimeMillis();
		if (t1-last > gcTime)
		{
			Game.AddLog("Stalled for "+(t1-last));
		}
		
		t0 = SystemClock.uptimeMillis();
		
		
		if (Game.DEBUG_NETWORKTHREAD)
		{
			// Host, port and name come from engine values; a non-numeric debug_port makes parseInt
			// throw here.
			mDebugNetworkThread = new DebugNetworkThread(this, Game.getEngineValue("debug_host"),
					Integer.parseInt(Game.getEngineValue("debug_port")), false, Game.getEngineValue("android_debug_name"));
			mDebugNetworkThread.start();
		}
		
		// and the frame loop
	    Yield();
		while (!mGame.getAbortState()) 
		{
			String updateLuaString;
			String updateLuaFilename;
			
			Game.updateFrameTimeMS();
			
			// Taken and cleared under the lock so each triggered update is applied exactly once.
			synchronized(m_updateLuaLock)
			{
				updateLuaString = m_updateLuaString;
				updateLuaFilename = m_updateLuaFilename;
				m_updateLuaString = null;
				m_updateLuaFilename = null;
			}
			
			if (updateLuaString != null)
			{
				mGame.mJNI.UpdateLua(updateLuaFilename,updateLuaString);
			}
			
			mGame.mJNI.UpdateInput();
			mGame.mJNI.UpdateGame();
		
			// Blocks until the renderer swaps; abort releases this wait during shutdown.
			mGame.mNativeRenderer.WaitForSwap(mGame);

	    	// Blocks here while paused, so pausing takes effect only at the end of a frame.
	    	Yield();	        
		}

		try
		{
			// The debug thread is stopped only after the frame loop has ended.
			if(mDebugNetworkThread != null)
			{
				mDebugNetworkThread.abort();
				mDebugNetworkThread.join();
				
				mDebugNetworkThread = null;
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	public void triggerUpdateLua(String filename, String updateLuaString)
	{
		synchronized(m_updateLuaLock)
		{
			m_updateLuaString = updateLuaString;
			m_updateLuaFilename = filename;
		}
	}
	
	public void abort() 
	{
		if(mGame.mMainRenderer != null) mGame.mMainRenderer.AbortWaitForSwap();
		if(mGame.mNativeRenderer != null) mGame.mNativeRenderer.AbortWaitForSwap();
		// Clears the pause flag and notifies, so a loop parked in Yield wakes and rechecks the
		// abort state.
		OnResume();
   }
	
	public void Shutdown()
	{
		 mGame = null;
	}

	@Override
	protected void finalize() throws Throwable 
	{
	     super.finalize();
	    	Game.AddLogFinalize("GameThread finalize");
	}

	public void OnResume()
	{
	    synchronized(this) 
	    {
	    	mPaused = false;
	    	notify();
		}
	}
	
	public void Yield() 
	{
	    synchronized(this) 
	    {
	    	// Waits once, with no loop, so any wake-up, even with mPaused still set, lets the
	    	// frame loop continue.
	    	if(mPaused)
	    	{
	    		try 
	    		{
					this.wait();
				} catch (InterruptedException e) 
				{
					Game.AddLog("Debug Thread Interrupted");
				}
	    	}
		}
	}
	
	public void OnPause()
	{
	    synchronized(this) 
	    {
	    	// Only sets the flag; the game thread stops at its next Yield, after the current frame
	    	// finishes.
	    	mPaused = true;
		}
	}
}
