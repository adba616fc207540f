package com.Game.Engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.os.SystemClock;

import com.Game.Game;
import com.muzhiwan.embed.sdk.PopUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// ---------------------------------------------------------------------------------------------

public class NativeRenderer implements GLSurfaceView.Renderer {

// ---------------------------------------------------------------------------------------------

   // We keep track of the latest GL interface at all times (behind a mutex),
   // and access that from the game thread when need.
   public Object mGLLock = new Object();
   public GL10 mGL = null;

   private boolean mSwapRequested = false;

   private Object mGameThreadLock = new Object();

// ---------------------------------------------------------------------------------------------

   public NativeRenderer(Context ctx){
      Game.AddLog("NativeRenderer Start");
   }

// ---------------------------------------------------------------------------------------------
   @Override
   public void onSurfaceCreated(GL10 gl,EGLConfig config){
      Game.AddLog("OnSurfaceCreated Start");
      // TODO: Lower our priority even further?
      Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_DISPLAY);

      // The game thread reads mGL while onSurfaceChanged may replace it here, so both writes hold
      // mGLLock.
      synchronized(mGLLock){
         mGL = gl;
      }

      Game.AddLog("OnSurfaceCreated2");

      // This runs on the GL thread each time a surface is created, so native init may run more
      // than once per process.
      Game.mJNI.nativeInit();

      Game.AddLog("OnSurfaceCreated End");
   }

// ---------------------------------------------------------------------------------------------

   @Override
   public void onSurfaceChanged(GL10 gl, int w, int h) {

      synchronized(mGLLock){
         mGL = gl;
      }

      Game.AddLog("OnSurfaceChanged "+w+", "+h);

      Game.mJNI.nativeResize(w, h);

      Game.AddLog("OnSurfaceChanged End");
   }

// ---------------------------------------------------------------------------------------------
   // This doesn't actually wait if we're aborting (app is being destroyed), and instead just returns.
   public void WaitForSwap(Game game){
      final long nInitialTime = SystemClock.uptimeMillis();
      
      // The flag is set under the same lock Swap uses, so a request made just before a frame is
      // not missed.
      synchronized(mGameThreadLock){
         mSwapRequested = true;
         // On abort the flag stays set, so the next Swap still calls nativeSwap, but nobody waits
         // for it.
         if(game.getAbortState()) return;
         try{
            // Waits again on a wakeup that came before the swap or abort cleared the request.
            while(mSwapRequested) mGameThreadLock.wait();
         }catch(InterruptedException e){
            Game.AddLog("InterruptedException in UpdateAndWaitForSwap");
         }
      }

      // Any time the swap wait takes more than half a second, warn in the log.
      final long nFinishTime = SystemClock.uptimeMillis();
      // For example, a 600 ms wait is logged.
      if((nFinishTime-nInitialTime>500)||(nFinishTime-nInitialTime<0)) {
         Game.AddLog("Excessive time in WaitForSwap (slow renderer?) "+(nFinishTime-nInitialTime));
      }
   }

// ---------------------------------------------------------------------------------------------
   // Called on the Renderer thread
   public void Swap(){
      synchronized(mGameThreadLock) {
         // With no pending request, the frame renders without a native swap and no thread is
         // woken.
         if(mSwapRequested) {
            Game.mJNI.nativeSwap();
            mSwapRequested = false;
            mGameThreadLock.notify();
         }
      }
   }

// ---------------------------------------------------------------------------------------------
   public void AbortWaitForSwap(){
      // Wakes a waiting game thread without calling nativeSwap, and only if a request is pending.
      synchronized(mGameThreadLock) {
         if (mSwapRequested) {
            mSwapRequested = false;
            mGameThreadLock.notify();
         }
      }
   }
// ---------------------------------------------------------------------------------------------
   // Called on the GL thread, wake up the other thread
   @Override
   public void onDrawFrame(GL10 gl) {

      // Swapping before nativeRender releases the game thread at the start of the frame, not after
      // rendering.
      Swap();

      Game.mJNI.nativeRender();

	  PopUtils.capture(gl);
   }

// ---------------------------------------------------------------------------------------------
}
