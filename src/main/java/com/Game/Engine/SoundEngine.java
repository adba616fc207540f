/*
 * Wraps one SoundPool on the music stream, storing sound ids under each resource name with its
 * extension stripped. addSound loads from the external path when AndroidPlatform reports the file
 * exists, otherwise from a raw resource. play scales each call's volume by the current music
 * volume. SetActivity must run before play, and before any raw-resource load, because it sets the
 * activity and audio manager they use. resetSounds replaces the pool and empties the map, so
 * sounds must be added again.
 */
package com.Game.Engine;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.Game.AndroidPlatform;
import com.Game.Game;

import java.util.HashMap;

public class SoundEngine {

   public boolean released = false; // true once release() has been called and the sound engine is no longer valid.
   int mSize;
   private SoundPool soundPool;
   private HashMap<String,Integer> soundPoolMap;
   private Activity mActivity;
   private AudioManager mAudioManager;
   private float mVolume;

    public SoundEngine(int size) {

        mSize = size;
        // Stream capacity is size plus 20, so a size of 10 allows 30 simultaneous streams.
        soundPool = new SoundPool(size + 20, AudioManager.STREAM_MUSIC, 40);
        soundPoolMap = new HashMap<String, Integer>();
    }

    public void SetActivity( Activity activity) {

        mActivity = activity;

        mAudioManager = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);

        // The float cast makes this a fractional ratio: music volume 7 of max 15 gives 0.467,
        // times 0.99 gives about 0.462.
        mVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolume *= 0.99f;
    }
    public  void addSound(String resource_string ) {

       // Strip the extension
       String stem_resource_string = resource_string.replaceFirst("\\....$", "");

       if( AndroidPlatform.exists(resource_string) == true ){ // check the sdcard
          String fileName_external = AndroidPlatform.getPath(resource_string);
          int soundId = soundPool.load(fileName_external, 1);
          // Keys are the stripped names, so play must be given "hit", not "hit.wav". Adding the
          // same stem again replaces the stored id.
          soundPoolMap.put( stem_resource_string, soundId );
       } else { // check Android res/raw folder
          int resID = mActivity.getResources().getIdentifier(stem_resource_string, "raw", Game.getEngineValue("project"));
          if( resID == 0 ){ // hopefully is a directory
             resID = mActivity.getResources().getIdentifier("dir_"+stem_resource_string, "raw", Game.getEngineValue("project"));
          }
          // A name found nowhere loads nothing, so play gives 0 for it.
          if( resID != 0 ){
             int soundId = soundPool.load(mActivity, resID, 1);
             soundPoolMap.put( stem_resource_string, soundId );
          }
       }
    }
    public  int play(String resource_string, float volume, int loop) {

        int streamID=0;
        if( soundPoolMap.containsKey( resource_string ) == true ){
            mVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mVolume *= 0.99f;
            int soundId = soundPoolMap.get( resource_string ).intValue();
            // With loop 0 the sound plays once, and with -1 it repeats until stopped. Priority and
            // playback rate are both 1.
            streamID = soundPool.play(soundId, mVolume*volume, mVolume*volume, 1, loop, 1f);
        }

      return streamID;
    }
    public  void stop(int streamID) {
        soundPool.setVolume(streamID, 0,0 ); // silences the stream instead of stopping it.
    }
    public  void release () {

        released = true;

        soundPool.release();
        soundPool=null;
        soundPoolMap=null;
    }
    public void resetSounds() {
        soundPool.release();
        soundPoolMap.clear();

        soundPool = new SoundPool(mSize+20, AudioManager.STREAM_MUSIC, 40);
    }
}
