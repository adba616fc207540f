/*
 * Plays looping music streams, one MediaPlayer per resource string, held in mStreamMap. PlayStream
 * replaces any player already under that key, preferring an external .mp3 found through
 * AndroidPlatform and otherwise a raw resource from the project package. PauseStream tracks
 * per-stream pauses in mPausedStreamMap, while onPause and onResume pause and restart every
 * playing stream for the activity lifecycle. SetActivity must be called before PlayStream, and
 * Shutdown releases every player and drops the activity.
 */
package com.Game.Engine;

import android.app.Activity;
import android.media.MediaPlayer;

import com.Game.AndroidPlatform;
import com.Game.Game;
import com.Game.Utils.FastArrayList;

import java.util.Hashtable;
import java.util.Iterator;

public class StreamPlayer
{
	Activity 					mActivity;
	/**
	 * Keys are the resource strings exactly as passed in, not lowercased.
	 */
	Hashtable<String,MediaPlayer>mStreamMap 			= new Hashtable<String,MediaPlayer>();
	Hashtable<MediaPlayer,String>mPausedStreamMap 		= new Hashtable<MediaPlayer,String>();
	FastArrayList<MediaPlayer>	mPausedMediaPlayers		= new FastArrayList<MediaPlayer>();
	
	public void SetActivity(Activity activity)
	{
		mActivity = activity;
	}
	
	public void PlayStream(String resource_string, float volume)
	{
		Game.AddLog("Playing Stream File : " + resource_string);
		
		// Get the raw resource id for the stream from the resources of this application
		String lc_resource_string 			= resource_string.toLowerCase();
		// Removes a final dot plus exactly three characters: Music/Theme.OGG becomes
		// music/theme.ogg, then music/theme; an extension of any other length is kept.
		String stem_resource_string			= lc_resource_string.replaceFirst("\\....$", "");
		// getIdentifier returns 0 when no resource matches, which triggers the dir_ fallback
		// below.
		int resID = mActivity.getResources().getIdentifier(stem_resource_string, "raw", Game.getEngineValue("project"));
		if(resID == 0)
		{
			resID = mActivity.getResources().getIdentifier("dir_" + stem_resource_string, "raw", Game.getEngineValue("project"));
		}
				
		// The old player is stopped and released first, so replaying a key restarts it instead of
		// layering two players.
		MediaPlayer old_mp = mStreamMap.get(resource_string);
		if(old_mp != null)
		{
			old_mp.stop();
			old_mp.release();
			mStreamMap.remove(resource_string);
		}
		
		MediaPlayer mp;
		// The full lowercased name is used, so theme.ogg is looked up as theme.ogg.mp3.
		if(AndroidPlatform.exists(lc_resource_string + ".mp3"))
		{
			String fileName_external = AndroidPlatform.getPath(lc_resource_string + ".mp3");		
			
			mp = new MediaPlayer();
			try
			{
				mp.setDataSource(fileName_external);
				mp.prepare();
			}
			catch (Exception e)
			{
				// A file that can't be opened or prepared plays nothing.
				Game.printStackTrace(e);
				mp.release();
				return;
			}
		}
		else
		{
			// No external file and no matching resource: nothing is played and mStreamMap has no
			// entry for the key.
			if(resID == 0)
			{
				return;
			}
			
			mp = MediaPlayer.create(mActivity, resID);
		}
		
		mp.start();
		mp.setLooping(true);
		mp.setVolume(volume, volume);
		
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer completed_mp)
			{
				// Releases the finished player and removes its entry by identity, since the
				// callback only has the player and not its key.
				completed_mp.release();
	
				RemoveFromHash(completed_mp);
			}
		});
		
		mStreamMap.put(resource_string, mp);
	}
	
	public void StopStream(String resource_string)
	{
		Game.AddLog("Stopping Stream File : " + resource_string);

		MediaPlayer mp = mStreamMap.get(resource_string);
		if(mp != null)
		{
			mp.stop();
			mp.release();
			mStreamMap.remove(resource_string);
		}
	}

	/**
	 * A pause value of 1 pauses and any other value resumes; membership in mPausedStreamMap
	 * prevents a double pause and resumes only streams this method paused.
	 */
	public void PauseStream(String resource_string, int pause)
	{
		Game.AddLog("Pausing Stream File : " + resource_string);

		MediaPlayer mp = mStreamMap.get(resource_string);
		if(mp != null)
		{
			if (pause == 1)
			{
				if(!mPausedStreamMap.containsKey(mp))
				{
					mPausedStreamMap.put(mp, resource_string);
					mp.pause();
				}
			}
			else
			{
				if (mPausedStreamMap.containsKey(mp))
				{
					mPausedStreamMap.remove(mp);
					
					mp.start();
				}
			}
		}
	}
	
	public void SetVolume(String resource_string, float volume)
	{
		MediaPlayer mp = mStreamMap.get(resource_string);
		if(mp != null)
		{
			mp.setVolume(volume, volume);
		}
	}
	
	public void RemoveFromHash(MediaPlayer mp_remove)
	{
		Iterator<String> iter = mStreamMap.keySet().iterator();
		
		while(iter.hasNext())
		{
			String element 		= iter.next();
        		
			MediaPlayer mp		= mStreamMap.get(element);
        	
			// Compares by identity and stops right after removing, so the Hashtable iterator is
			// not advanced after the map changed.
			if(mp_remove == mp)
			{
				mStreamMap.remove(element);
				break;
			}
		}
	}
	
	public void Shutdown()
	{
		Iterator<String> iter = mStreamMap.keySet().iterator();
		
		while(iter.hasNext())
		{
			String element 		= iter.next();
        		
			MediaPlayer mp		= mStreamMap.get(element);
        	
			if(mp == null)
			{
				return;
			}        	
			
			mp.stop();
			mp.release();
		}
		
		mStreamMap.clear();
		mActivity = null;
	}

	/**
	 * Only players that are playing are recorded, so onResume does not restart streams that
	 * PauseStream paused.
	 */
	public void onPause()
	{
		mPausedMediaPlayers.reset();
		
		// Pause Media Players
		Iterator<String> iter = mStreamMap.keySet().iterator();
		
		while(iter.hasNext())
		{
			String element 		= iter.next();
        		
			MediaPlayer mp		= mStreamMap.get(element);
        	
			if(mp == null)
			{
				break;
			}        	
			
			if (mp.isPlaying())
			{
				mPausedMediaPlayers.add(mp);
				
				mp.pause();
			}
		}
	}

	public void onResume()
	{
		// Resume Media Players
		int size = mPausedMediaPlayers.size();
		for (int index = 0; index < size; index++)
		{
			MediaPlayer mp = mPausedMediaPlayers.get(index);
			
			mp.start();
		}
		
		// Clears the list so that a second onResume restarts nothing.
		mPausedMediaPlayers.reset();
	}
}
