/*
 * Loads textures as bitmaps on the game side and defers every GL upload and delete to the render
 * side through two RenderTextureArray buffers. Adding, reloading and removing only change
 * mTextureArray and the dirty and delete queues. update() copies these into the write buffer and
 * clears the queues, swap() exchanges the write and read buffers, and GenerateTextures on the GL
 * thread then uploads the dirty textures and deletes the removed ones in the read buffer. Each GL
 * name change is reported through Game.mJNI.RefreshTextureID, with -1 meaning the texture
 * currently has no GL name.
 */
package com.Game.Engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.Game.Game;
import com.Game.Utils.Assert;
import com.Game.Utils.FastArrayList;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager
{
	/**
	 * One buffer is filled by update() while the other is used for GL work.
	 */
	private static final int NUM_TEXTUREARRAY_BUFFERS = 2;
	//----------------------------------------------------------------------------------

	/* Temp Working Instances (Prevent Dynamic Allocation) */
	int[]	mTextureToAdd = new int[1];
	
	//----------------------------------------------------------------------------------
	
	public class Texture
	{
		/**
		 * -1 means no GL texture name is held; RefreshTextureID is sent this value after a free.
		 */
		public int		mTextureID		= -1;
		public String	mTextureName	= "";
		/**
		 * True only between a successful upload and the next delete of that GL name.
		 */
		public boolean	mGenerated		= false;
		public Bitmap	mBitmap			= null;
		public int		mWidth;
		public int		mHeight;

		/**
		 * Decodes the stream into mBitmap and records its size; the stream is closed even if
		 * decoding throws.
		 */
		public void LoadBitmap(InputStream input_stream)
		{
			Bitmap bitmap;
			try
			{
				bitmap = BitmapFactory.decodeStream(input_stream);
			}
			finally
			{
				try
				{
					input_stream.close();
				}
				catch(IOException e)
				{
					// Ignore.
					;
				}
			}

			// decodeStream returns null for data it cannot decode, so the result goes to
			// Assert.msg before it is used.
			Assert.msg(bitmap, "Failed to decode texture");
			
			mWidth	= bitmap.getWidth();
			mHeight = bitmap.getHeight();

			// Texture Size should be a power of 2
			int		nsize		= mWidth;

			// Halves while the size is above 2 and checks each step is even: 64 goes to 32, 16, 8,
			// 4, 2 and passes, while 24 goes to 12, 6, 3 and fails at 3.
			while(nsize > 2)
			{
				Assert.msg(nsize % 2 == 0, "Texture Size not a power of 2");
				nsize /= 2;
			}
			
			nsize	= mHeight;
			
			while(nsize > 2)
			{
				Assert.msg(nsize % 2 == 0, "Texture Size not a power of 2");
				nsize /= 2;
			}

			// The bitmap is kept after upload so that a freed texture can be uploaded again from
			// it.
			mBitmap = bitmap;
		}
	}

	//----------------------------------------------------------------------------------
	
	Game 						mGame = null;
	/**
	 * Game-side list of live textures; the two queues below hold textures waiting for upload and
	 * for GL deletion.
	 */
	FastArrayList<Texture>		mTextureArray			= new FastArrayList<Texture>();
	FastArrayList<Texture>		mDirtyTextureArray		= new FastArrayList<Texture>();
	FastArrayList<Texture>		mDeleteTextureArray		= new FastArrayList<Texture>();

	
	//---------------------------------------------------------------------------------------------------------------------------
	//	Double Buffer Storage for the TextureArray
	//---------------------------------------------------------------------------------------------------------------------------
	class RenderTextureArray
	{
		/**
		 * A snapshot taken by update(); the render side reads only these lists.
		 */
		FastArrayList<Texture>		mTextureArray			= new FastArrayList<Texture>();
		FastArrayList<Texture>		mDirtyTextureArray		= new FastArrayList<Texture>();
		FastArrayList<Texture>		mDeleteTextureArray		= new FastArrayList<Texture>();
		
		/* Temp Working Instances (Prevent Dynamic Allocation) */
		int[]	mTextureToDelete  = new int[1];

		//-------------------------------------------------------------------------------------------------------------------------
		//	Generate Textures
		//-------------------------------------------------------------------------------------------------------------------------
		public void GenerateTextures(GL10 gl, boolean force_refresh)
		{
			// Freeing re-queues every texture as dirty, so the loop below uploads all of them
			// again.
			if(force_refresh)
			{
				FreeTextures(gl);
			}

			// Make Dirty Textures
			FastArrayList<Texture>	dirty_texture_array = mDirtyTextureArray;
			
			// size() is read on every pass, and the list is only read inside the loop.
			for(int index = 0; index < dirty_texture_array.size(); index++)
			{
				Texture	current 				= dirty_texture_array.get(index);

				TextureManager.this.GenerateTexture(gl, current);
			}
			// Cleared so the same batch is not uploaded again on the next call.
			dirty_texture_array.clear();
			
			// Delete Removed Textures
			FastArrayList<Texture>	delete_texture_array = mDeleteTextureArray;
			// Runs after uploads, so a texture both reloaded and removed in one batch ends up
			// freed.
			for(int index = 0; index < delete_texture_array.size(); index++)
			{
				Texture	current 				= delete_texture_array.get(index);

				freeTexture(gl, current);
			}
			delete_texture_array.clear();
		}

		//-------------------------------------------------------------------------------------------------------------------------
		//	Free Textures
		//-------------------------------------------------------------------------------------------------------------------------
		public void freeTextures(GL10 gl)
		{
			FastArrayList<Texture>	texture_array	= mTextureArray;
			
			// Cleared first and then refilled with every texture, so each one appears once in the
			// dirty list.
			mDirtyTextureArray.clear();

			for(int index = 0; index < texture_array.size(); index++)
			{
				Texture	current 				= texture_array.get(index);
				
				freeTexture(gl, current);
				
				mDirtyTextureArray.add(current);
			}
		}

		private void freeTexture(GL10 gl, Texture current)
		{
			// A texture with no GL name is skipped but is still queued as dirty by the caller.
			if(current.mGenerated)
			{
				mTextureToDelete[0] = current.mTextureID;
				gl.glDeleteTextures(1, mTextureToDelete, 0);

				current.mTextureID = -1;
				current.mGenerated	= false;
				// Tells the native side the texture now has no GL name.
				Game.mJNI.RefreshTextureID(current.mTextureName, current.mTextureID);
			}
		}
	};

	//---------------------------------------------------------------------------------------------------------------------------

	RenderTextureArray[]			mRenderTextureArray	= new RenderTextureArray[NUM_TEXTUREARRAY_BUFFERS];
	/**
	 * Starts with write 0 and read 1; swap() exchanges them.
	 */
	private int						mWriteBuffer;
	private int						mReadBuffer;

	//---------------------------------------------------------------------------------------------------------------------------
	//	Constructor
	//---------------------------------------------------------------------------------------------------------------------------
	public TextureManager(Game game)
	{
		for(int index = 0; index < NUM_TEXTUREARRAY_BUFFERS; index++)
		{
			mRenderTextureArray[index] = new RenderTextureArray();
		}

		mWriteBuffer = 0;
		mReadBuffer  = 1;

		mGame		 = game;
		
		Game.AddLog("TextureManager constructor");
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		
		// Only logs; no GL names are freed here.
		Game.AddLogFinalize("TextureManager finalize");
	}

	//---------------------------------------------------------------------------------------------------------------------------
	//	Add Texture
	//---------------------------------------------------------------------------------------------------------------------------
	public void AddTexture(Texture texture)
	{
		// No duplicate check; adding the same texture twice lists it twice.
		mDirtyTextureArray.add(texture);
		mTextureArray.add(texture);
	}

	//---------------------------------------------------------------------------------------------------------------------------
	//	Add Texture - using input stream
	//---------------------------------------------------------------------------------------------------------------------------
	public void AddTexture(InputStream input_stream, String texture_name)
	{
		// The name match ignores case; a reload swaps in the new bitmap and re-queues the texture,
		// which keeps its GL name until GenerateTexture replaces it.
		Texture old_texture = FindTexture(texture_name);
		if(old_texture != null)
		{
			old_texture.LoadBitmap(input_stream);

			mDirtyTextureArray.add(old_texture);
		}
		else
		{
			Texture texture = new Texture();
			texture.mTextureName = texture_name;
			texture.LoadBitmap(input_stream);

			AddTexture(texture);
		}
	}
	
	//---------------------------------------------------------------------------------------------------------------------------
	//	Remove Texture
	//---------------------------------------------------------------------------------------------------------------------------
	public void RemoveTexture(Texture texture)
	{
		// Only drops the texture from the game list; its GL name is deleted once the delete queue
		// reaches the read buffer through update() and swap().
		mTextureArray.remove(texture);
		mDeleteTextureArray.add(texture);
	}
	
	//---------------------------------------------------------------------------------------------------------------------------
	//	FindTexture
	//---------------------------------------------------------------------------------------------------------------------------
	public Texture FindTexture(String texture_name)
	{
		Texture	current;

		for(int index = 0; index < mTextureArray.size(); index++)
		{
			current = mTextureArray.get(index);
			// The first case-insensitive match is returned.
			if(current.mTextureName.compareToIgnoreCase(texture_name) == 0)
			{
				return current;
			}
		}
		return null;
	}	

	//---------------------------------------------------------------------------------------------------------------------------
	//	Generate Texture
	//---------------------------------------------------------------------------------------------------------------------------
	private void GenerateTexture(GL10 gl, Texture texture)
	{
		// A regenerated texture's old GL name is deleted before a new one is made.
		if(texture.mGenerated)
		{
			mTextureToAdd[0] = texture.mTextureID;
			gl.glDeleteTextures(1, mTextureToAdd, 0);
			texture.mTextureID = -1;
			texture.mGenerated = false;
		}

		Game.AddLog("Generating Texture " + texture.mTextureName);
		
		// mTextureToAdd is a shared one-element array, so this method must not run on two threads
		// at once.
		gl.glGenTextures(1, mTextureToAdd, 0);
		texture.mTextureID = mTextureToAdd[0];

		Assert.msg(texture.mTextureID != -1, "Bad texture ID returned");
		
		// Bound through GLState so the parameter and upload calls below apply to this texture.
		GLState.bindTexture(GL10.GL_TEXTURE_2D, texture.mTextureID);
	
		// Set filtering
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
	
		// Repeat wrap modes
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	
		// GL_REPLACE makes the texture colour replace the incoming fragment colour.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		
		// Load the bitmap into this texture
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture.mBitmap, 0);

		texture.mGenerated	= true;
		// Sends the new GL name to the native side under the texture's name.
		Game.mJNI.RefreshTextureID(texture.mTextureName, texture.mTextureID);
	}
	
	public void GenerateTextures(GL10 gl, boolean force_refresh)
	{
		// Works on the read buffer, which update() does not touch until the next swap().
		mRenderTextureArray[mReadBuffer].GenerateTextures(gl, force_refresh);
	}
	
	public void FreeTextures(GL10 gl)
	{
		mRenderTextureArray[mReadBuffer].freeTextures(gl);
	}
	
	//---------------------------------------------------------------------------------------------------------------------------
	//	Swap Buffers
	//---------------------------------------------------------------------------------------------------------------------------
	public void swap()
	{
		// Call after update() so the freshly copied lists become the read buffer.
		int temp 	= mReadBuffer;
		mReadBuffer = mWriteBuffer;
		mWriteBuffer= temp;
	}
	
	//---------------------------------------------------------------------------------------------------------------------------
	//	Update - Copy Write TextureArray buffer to Render TextureArray buffer
	//---------------------------------------------------------------------------------------------------------------------------
	public void update()
	{
		// Replaces the write buffer's snapshot with the current lists, then clears the game-side
		// queues below so each change is handed over once.
		mRenderTextureArray[mWriteBuffer].mTextureArray.clear();
		mRenderTextureArray[mWriteBuffer].mTextureArray.addAll(mTextureArray);
		
		mRenderTextureArray[mWriteBuffer].mDirtyTextureArray.clear();
		mRenderTextureArray[mWriteBuffer].mDirtyTextureArray.addAll(mDirtyTextureArray);
		
		mRenderTextureArray[mWriteBuffer].mDeleteTextureArray.clear();
		mRenderTextureArray[mWriteBuffer].mDeleteTextureArray.addAll(mDeleteTextureArray);
		
		mDirtyTextureArray.clear();
		mDeleteTextureArray.clear();
	}
}
