/*
 * Resolves game file names either to packaged Android raw resources or to paths on external
 * storage. openFile, getSize and openFileFromActivity look a name up as a resource through the
 * stored activity. getPath and exists instead build a path on external storage, whose directory
 * engine value is chosen by mbUseDropbox. setActivity must be called before any resource lookup,
 * because every lookup goes through mActivity, and getEngineValue must already have its values
 * loaded.
 */
package com.Game;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.Game.Utils.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidPlatform 
{
	public static Activity mActivity = null;
	/**
	 * Set by Game.onCreate; when true, getPath uses the dropbox_dir engine value instead of
	 * project_dir.
	 */
	public static Boolean mbUseDropbox = false;
	
    public static void setActivity(Activity activity)
    {
    	mActivity = activity;
    }
    
    public static InputStream openFile(String fileName)
    {
    	return(openFileFromActivity(fileName,"raw"));
    }
    
    public static String getPath(String fileName)
    {
    	String fileName_external;
    	
    	// The parts are joined as they are, with no separator added, so the engine value must
    	// carry its own slashes; e.g. with project_dir "/proj/" and "a.txt" the result is the
    	// storage root plus "/proj/a.txt".
    	if (mbUseDropbox) fileName_external = Environment.getExternalStorageDirectory() + Game.getEngineValue("dropbox_dir")+fileName;
		else fileName_external = Environment.getExternalStorageDirectory() + Game.getEngineValue("project_dir")+fileName;		
		return(fileName_external);
    }

    public static boolean exists(String fileName)
    {
		// Checks external storage only, unlike getSize and openFile, which read packaged
		// resources, so the two can disagree for the same name.
		return(new File(getPath(fileName)).exists());
    }

	public static int getSize(String fileName)
	{
		InputStream istream;
		istream = openFileFromActivity(fileName,"raw");
		// A name with no matching resource makes openFileFromActivity return null.
		Assert.msg(istream,"istream is NULL");
		int i=0;
		try {
			// The size is the stream's available() count; if that throws, 0 is returned.
			i=istream.available();
			istream.close();
		} catch (IOException e) {
		}
		return(i);
	}
    
    public static FileInputStream openFileStreamFromActivity(String fileName, String dir)
    {
		
		int resID;
		
		
		FileInputStream in;

		//Pull off the resource type from the file name;
		//eg 'SS_currency.png' becomes 'SS_currency'

		String stem_resource_string = fileName.replaceFirst("\\....$","");

		// getIdentifier returns 0 when no resource of that name and type exists in the project
		// package.
		resID = mActivity.getResources().getIdentifier(stem_resource_string, dir, Game.getEngineValue("project"));

		if (resID != 0)
		{
			// Opened through a file descriptor so a FileInputStream can be returned; a failure to
			// create the stream gives null.
			AssetFileDescriptor fd=mActivity.getResources().openRawResourceFd(resID);
		
	        try
			{
				in=fd.createInputStream();
			}
			catch (IOException e)
			{
				in=null;
			}
			
			if (in != null)
			{	
			    return(in);
			}
		}
		
    	return(null);
    	
    }
    
    public static InputStream openFileFromActivity(String fileName, String dir)
    {
		int resID;
		
		
		InputStream in;

		//Pull off the resource type from the file name;
		//eg 'SS_currency.png' becomes 'SS_currency'

		String stem_resource_string = fileName.replaceFirst("\\....$","");
		// The raw "dir_" name is tried first, with only the first dot replaced; e.g. "levels.xml"
		// is looked up as "dir_levels_xml", and "a.b.c" as "dir_a_b.c".
		resID = mActivity.getResources().getIdentifier("dir_"+fileName.replaceFirst("\\.","_"), "raw", Game.getEngineValue("project"));
		if (resID==0)
		{
			// Fallback to the stem, which only drops an extension of exactly three characters
			// after the last dot, so "a.jpeg" stays unchanged.
			resID = mActivity.getResources().getIdentifier(stem_resource_string, dir, Game.getEngineValue("project"));
		}

		if (resID != 0)
		{
			in = mActivity.getResources().openRawResource(resID);
			
			if (in != null)
			{	
			    return(in);
			}
		}
		
    	return(null);
    	
    }
    
}
