/*
 * Java side of a bridge to native code: it declares the native entry points and offers int- and
 * String-returning methods for files, sounds, streams, web links, textures and device queries.
 * setActivity must run first, since most methods go through mActivity, mNativeGLView or
 * mNativeRenderer. Textures take two steps: JNILoadTexture decodes a bitmap into mBitmapMap, then
 * JNIRGenerateTexture uploads it to GL and records the name in mTextureIDMap. JNIRUnLoadTexture
 * and JNIRFreeTexture undo each step separately. UpdateInput snapshots touch state from the view
 * and orientation values written by the sensor listener, each under its own lock.
 */
package com.Game.JNI;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.Game.AndroidPlatform;
import com.Game.Engine.NativeGLSurfaceView;
import com.Game.Engine.NativeRenderer;
import com.Game.Game;
import com.Game.Utils.Assert;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class JNI  { 
	
	private Activity mActivity=null; 
	private NativeGLSurfaceView mNativeGLView=null; 
	private NativeRenderer mNativeRenderer=null; 

	/**
	 * Decoded bitmaps keyed by the name passed to JNILoadTexture; every access synchronizes on the
	 * map itself.
	 */
	HashMap<String, Bitmap> mBitmapMap=new HashMap<String, Bitmap>(); 
	/**
	 * GL texture names keyed by filestem, added by JNIRGenerateTexture and removed by
	 * JNIRFreeTexture; guarded by its own monitor.
	 */
	HashMap<String, Integer> mTextureIDMap=new HashMap<String, Integer>(); 
	/**
	 * One-element arrays reused on every call as the out and in buffers that glGenTextures and
	 * glDeleteTextures need.
	 */
	int[] mTextureToAdd=new int[1]; 
	int[] mTextureToDelete=new int[1]; 
	
	public void setActivity( Activity act, NativeGLSurfaceView ngv, NativeRenderer nr ){
		mActivity=act;
		mNativeGLView=ngv; 
		mNativeRenderer=nr;
	}
	
	public native void LuaStacktrace(); 
	public native void ResetThreadLocalStorage(); 

	public native void RunStartupScript(); 

	public native void nativeInit(); 
	public native void nativeDone(); 
	public native void nativeResize(int w, int h);
	public native void nativeSwap();
	public native void nativeRender(); 
	
	public native void InitGame(); 
	public native void UpdateGame(); 
	public native void UpdateLua(String script, String args); 

	public native void RefreshTextureID(String path, int id); 
			
	public String JNIGetIntent(  ){
		
		Game.AddLog( "JNIGetIntent" );
		
		return mActivity.getIntent().getAction().toString();
	}

	public String JNIGetPhoneModel() {
	    // Manufacturer and model joined by a single space.
	    return Build.MANUFACTURER + " " + Build.MODEL;  
	}

	public int JNIOpenWebpage( String webpage ) {
		Game.AddLog( "OpenWebPage " + webpage );

		// Launch any intents
		try {
			// A URI no installed app can handle is ignored, so the result is 0 either way.
			mActivity.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( webpage )) );
		} catch (ActivityNotFoundException ex) {}
		
		return 0;
	}
	
	public int JNIOpenMarketplace( String appName ) {
		Game.AddLog( "OpenMarketplace " + appName );

		// Launch any intents
		try {
			// Tries the market: scheme first; if no app handles it, the web URL below is opened
			// instead. That second call is outside the try, so its ActivityNotFoundException
			// reaches the caller.
			mActivity.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appName) ) );
		} catch (ActivityNotFoundException ex) {
			//try to started google play with url. if google play app not installed on phone
			mActivity.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=" + appName ) ) );
		}		
		
		return 0;
	}

	/**
	 * Counts any device whose telephony service reports no phone radio as a tablet.
	 */
	public static boolean isTablet(Context context) 
	{
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}
		else
		{
			return false;	
		}		
	}
	
	/**
	 * True only for the XLARGE screen-size bucket at one of the four listed densities. For
	 * example, an XLARGE screen at DENSITY_LOW gives false. The context is cast to Activity, so a
	 * plain Context fails here.
	 */
	public static boolean isTabletDevice(Context activityContext) {
	    // Verifies if the Generalized Size of the device is XLARGE to be
	    // considered a Tablet
	    boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout 
	            & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

	    // If XLarge, checks if the Generalized Density is at least MDPI
	    // (160dpi)
	    if (xlarge) {
	        DisplayMetrics metrics = new DisplayMetrics();
	        Activity activity = (Activity) activityContext;
	        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	        if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
	                || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
	                || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
	                || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

	            // Yes, this is a tablet!
	        	return true;
	        }
	    }

	    // No, this is not a tablet!
	    return false;
	}
		
	/**
	 * The argument is ignored; the result is 1 for a tablet by isTabletDevice, otherwise 0.
	 */
	public int JNIIsLargeScreen( int temp ){		

		return( isTabletDevice(mActivity) ? 1 : 0 );
	}		

	public String JNIGetAndroidName()
	{
		return Game.getEngineValue("android_debug_name");
	}

	public int JNIGetFileSize(String filename) {
		return AndroidPlatform.getSize(filename);
	}
	
	public byte[] JNILoadFile(String filename) {
		Game.AddLog( "LoadFile filename : " + filename  );
		
		// Load the file as a stream
		InputStream istream = AndroidPlatform.openFileFromActivity(filename, "raw");
		Assert.msg( istream, "istream is NULL (This is a missing file or can be caused by USB storage being switched on)" );

		Boolean use_fast_version = true;

		// Write the contents of the file to byte array
		if( use_fast_version ){
			try ( DataInputStream dis = new DataInputStream( istream ) )
		    {
				// available() is taken as the whole file size, and readFully fills the array
				// however many reads that takes.
				int size = istream.available();
				// If the stream ends before size bytes, readFully throws EOFException, an
				// IOException, and the method returns null.
				byte[] bytes = new byte[size];
				dis.readFully(bytes);
				return bytes;
			} 
		    catch (IOException e) 
		    {
				e.printStackTrace();
				// The stream is partly read, so no whole file can come of it.
				return null;
			}
		}

		// Write the contents of the file to byte array
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Byte-by-byte copy until read() returns -1; the output buffer grows as needed.
		try ( BufferedInputStream bis = new BufferedInputStream( istream ) ) {
			int result = bis.read();
			while ( result != -1 ) {
				byte b = (byte)result;
				buf.write( b );
				result = bis.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read that fails partway gives no file rather than part of one.
			return null;
		}

		// The bytes that have been read (note no size header is returned)
		return buf.toByteArray();
	}
	
	
	public int JNIWriteLog( String log_string ){
		Game.AddLog( log_string );
		return( 0 );
	}	

	public int JNIAddSound( String resource_string ){
		Game.mSoundEngine.addSound( resource_string );
		return( 0 );
	}	

	public int JNIPlaySound( String resource_string, int volume ){
		// Volume is a percentage scaled to 0..1, so 50 becomes 0.5f.
		Game.mSoundEngine.play( resource_string, volume/100.0f, 0 );
		return( 0 );
	}	

	public int JNIPlayStream( String resource_string, int volume ){
		Game.mStreamPlayer.PlayStream( resource_string, volume/100.0f );
		return( 0 );
	}	

	public int JNIPauseStream( String resource_string, int pause ){
		Game.mStreamPlayer.PauseStream( resource_string, pause );
		return( 0 );
	}	
	
	public int JNISetStreamVolume( String resource_string, int volume ){
		Game.mStreamPlayer.SetVolume( resource_string, volume/100.0f );
		return( 0 );
	}	
	public int JNIStopStream( String resource_string ){
		Game.mStreamPlayer.StopStream( resource_string );
		return( 0 );
	}	

	public int JNIToggleLog( int display ){
		Game.ToggleLogFrame( display);
		return( 0 );
	}	
	
    /**
     * The argument is ignored; System.gc only requests a collection.
     */
    public int JNIJavaGC( int noarg ){
		System.gc( );
		return( 0 );
	}

	/**
	 * Returns 1 both when the name is already cached and after a fresh decode. decodeStream gives
	 * null for data it cannot decode, and that null is stored as the entry.
	 */
	public int JNILoadTexture( String filename ){
		Game.AddLog( "JNILoadTexture " + filename );
 
		// The lock is released while decoding, so two concurrent calls for one name can both
		// decode; the later put replaces the earlier bitmap.
		synchronized( mBitmapMap ) {
			if( mBitmapMap.containsKey( filename ) == true ){
				return( 1 );
			}
		}

		// Load the file as a stream 
		InputStream istream = AndroidPlatform.openFileFromActivity(filename, "drawable" );
		Assert.msg( istream , "istream is NULL" );
		
		BitmapFactory.Options options=new BitmapFactory.Options(); 
		
		Bitmap b=BitmapFactory.decodeStream( istream, null, options );
		try {
			istream.close();
		} catch (IOException e) {
		}
				
		synchronized( mBitmapMap ) {
			mBitmapMap.put( filename, b ); 
		}

		return( 1 );
	}
	
	/**
	 * Reads the bitmap cached by JNILoadTexture under the same key, so that call has to come
	 * first.
	 */
	public int JNIGetTextureWidth( String filestem ){
		synchronized( mBitmapMap ) {
			Bitmap b=mBitmapMap.get( filestem ); 
			return( b.getWidth() );
		}
	}
	public int JNIGetTextureHeight( String filestem ){
		synchronized( mBitmapMap ) {
			Bitmap b=mBitmapMap.get( filestem ); 
			return( b.getHeight() );
		}
	}
	
	/**
	 * Returns the new GL texture name, or -1 when no bitmap is cached for filestem. The GL handle
	 * is read under the renderer's lock, but the GL calls run after it is released. Those calls
	 * need a current GL context on the calling thread. The bitmap stays cached after upload.
	 */
	public int JNIRGenerateTexture( String filestem ){
		GL10 gl;
	
		synchronized( mNativeRenderer.mGLLock ) { 
			gl=mNativeRenderer.mGL;
		}
		
		Bitmap b=null; 
		synchronized( mBitmapMap) {
			b=mBitmapMap.get( filestem );
		}
		if( b == null ) {		
			return -1; 
		}
	
		// Writes one fresh texture name into mTextureToAdd[0].
		gl.glGenTextures( 1, mTextureToAdd, 0 );			
		int nt=mTextureToAdd[0];
		
		Assert.msg( nt != -1, "Bad texture ID returned" );

		gl.glBindTexture( GL10.GL_TEXTURE_2D, nt );

		// Nearest-neighbour filtering, repeat wrapping
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, 		 GL10.GL_REPEAT ); 					
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,          GL10.GL_REPEAT );						

		// Uploads the bitmap as mip level 0 in its own format. No mipmaps are needed because both
		// filters are nearest.
		GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, b, 0 );

		synchronized( mTextureIDMap ) {
			// Generating again for the same stem replaces the stored name, so the earlier texture
			// is no longer reachable through this map.
			mTextureIDMap.put( filestem, nt );
		}

		return nt; 
	}
	
	/**
	 * Drops only the cached bitmap; any GL texture made from it stays in mTextureIDMap until
	 * JNIRFreeTexture.
	 */
	public int JNIRUnLoadTexture( String filestem ){
		synchronized( mBitmapMap ) {
			mBitmapMap.remove( filestem );
		}	
		return( 0 );
	}
	
	/**
	 * Lookup and removal happen together under the map lock, and the GL delete runs outside it. An
	 * unknown stem issues no GL call; the result is 0 in every case.
	 */
	public int JNIRFreeTexture( String filestem ){
		Integer i;
		synchronized( mTextureIDMap ) {
			i=mTextureIDMap.get( filestem );
			if( i != null ) {
				mTextureIDMap.remove( filestem );
			}
		}
		if( i != null ) {
			GL10 gl;
			synchronized( mNativeRenderer.mGLLock ) { 
				gl=mNativeRenderer.mGL;
			}		
			mTextureToDelete[0]=i.intValue();
			gl.glDeleteTextures( 1, mTextureToDelete, 0 );			
		}		
		return( 0 );
	}

	/**
	 * Reads an app-private file as UTF-8 in 256-char chunks. s is only set after the whole read
	 * succeeds, so a missing file or read error returns "".
	 */
	public String JNILoadPrivateFile( String filename ){
		int len;
		char[] buf = new char[256];
		StringBuilder builder = new StringBuilder();
		String s="";
		try ( InputStreamReader inputStreamReader = new InputStreamReader(mActivity.openFileInput(filename), "UTF-8") ) {
			while ((len = inputStreamReader.read(buf, 0, buf.length)) >= 0) {
				builder.append(buf, 0, len);
			}
			s=builder.toString();
		} catch (FileNotFoundException e) {
	      		return( s );
		} catch (IOException e) {
	      		return( s );
		}		
		return s;
	}

	/**
	 * Returns 0 on success, 1 if the file cannot be opened and 2 if writing or closing fails.
	 * MODE_PRIVATE replaces any existing content.
	 */
	public int JNISavePrivateFile( String filename, String text ){
		int ret=0; 
	    try ( OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mActivity.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8") ) {
			outputStreamWriter.write(text);
		} catch (FileNotFoundException e) {
	      		ret=1;
		} catch (IOException e) {
	      		ret=2;
		}
		return( ret );
	}
	
	/**
	 * Does nothing, sensor copy included, until a view has been set.
	 */
	public void UpdateInput(){
		
		if( mNativeGLView != null ){
			
			synchronized( mNativeGLView ) {
				// Copied together under the view's monitor, so the snapshot is consistent with any
				// writer that locks the same object.
				mPressed = mNativeGLView.mPressed;  
				mPressX =mNativeGLView.mPressX;  
				mPressY= mNativeGLView.mPressY;  
				mPressOX=mNativeGLView.mPressOX; 
				mPressOY=mNativeGLView.mPressOY; 
				
				mMultiPressed = mNativeGLView.mMultiPressed;  
				mMultiPressX = mNativeGLView.mMultiPressX;  
				mMultiPressY = mNativeGLView.mMultiPressY;  
			}

			// Copy the latest sensor values written by the listener
			synchronized( mSensorEventListener ) {
				mSensorAzimuth=mSyncSensorAzimuth;
				mSensorPitch=mSyncSensorPitch;
				mSensorRoll=mSyncSensorRoll;
				mSensorValid=mSyncSensorValid;
			}				
		}		
	}
	
	
	/**
	 * Snapshot fields that only UpdateInput refreshes.
	 */
	public float mPressX; 
	public float mPressY;
	
	public float mPressOX; 
	public float mPressOY;
	
	public float mMultiPressX; 
	public float mMultiPressY;
	
	public int mPressed=0;
	public int mMultiPressed=0;
	
	public float mSensorAzimuth, mSensorPitch, mSensorRoll; 
	/**
	 * 0 until UpdateInput copies a first sensor event; nothing in this class sets it back to 0.
	 */
	public int mSensorValid=0;
	
	// Low level system access
	SensorManager mSensorManager;
	Sensor mSensor;	
	/**
	 * 1 only after a successful registerListener; StopOrientationListener clears it.
	 */
	int mSensorRunning = 0;
	
	// Eagerly duplicates values from callbacks.
	float mSyncSensorAzimuth, mSyncSensorPitch, mSyncSensorRoll; 
	int mSyncSensorValid=0;

	/**
	 * Setting mSensorManager to null makes a second call do nothing. Exceptions from unregistering
	 * are swallowed. The last sensor values and valid flag stay as they were.
	 */
	public void StopOrientationListener(){
		mSensorRunning = 0;
		
		try {
			if( mSensorManager != null && mSensorEventListener != null ){
				mSensorManager.unregisterListener( mSensorEventListener );
				mSensorManager=null; 
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Uses the first rotation-vector sensor. With none, no listener is registered and
	 * mSensorRunning keeps its old value.
	 */
	public void StartOrientationListener(Activity activity){
	
		mSensorManager=(SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		
		List<Sensor> sensors = mSensorManager.getSensorList( Sensor.TYPE_ROTATION_VECTOR );
	    if (sensors.size() > 0) {
	        mSensor = sensors.get(0);
	        
	        if( mSensorManager.registerListener( mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL )){
            	mSensorRunning=1; 
	        } else {
	        	mSensorRunning=0; 
	        }
	    }
	}		
			
	//Called on the UI thread. 
	private SensorEventListener mSensorEventListener=new SensorEventListener() {
		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy ) {
		}
		
		@Override
		public void onSensorChanged( SensorEvent event ) {
	    	
	    	// Depending on memory barriers this function is probably a valid place for 
	    	// mutiple threads to be executing. Enforce consistency with mutex.
	    	synchronized( this ){
	    		// For a rotation-vector sensor, values[0..2] are the x, y and z components of the
	    		// rotation vector, stored here under these three names.
	    		mSyncSensorAzimuth=event.values[0];
				mSyncSensorPitch=event.values[1];
				mSyncSensorRoll=event.values[2];
				
				// Marks that at least one event has arrived, for UpdateInput to pass on as
				// mSensorValid.
				mSyncSensorValid=1; 
	    	}
		}
	};	
}
