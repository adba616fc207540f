/*
 * Batches textured quads into sprite lists keyed by texture and depth, and draws each non-empty
 * list with a single glDrawElements call. Each SpriteList owns a fixed pool of Sprite objects and
 * a queue of dirty ones. update() writes dirty sprite geometry into the RenderSpriteList at
 * mWriteBuffer, while draw() reads the RenderSpriteList at mReadBuffer. swap() must run between
 * update() and draw() for new data to be drawn. Every change sets a counter to the buffer count,
 * so it is written into both buffer copies over two update passes.
 */
package com.Game.Engine;

import com.Game.Engine.UI.UIContainerManager;
import com.Game.Game;
import com.Game.Utils.Assert;
import com.Game.Utils.FastArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

// A tool for drawing sprites fast.

public final class SpriteManager {
	/**
	 * Buffer copies: update() writes one while draw() reads the other. Dirty counters are reset to
	 * this value so a change reaches both copies.
	 */
	private static final int NUM_RENDERSPRITELIST_BUFFERS = 2;
	/**
	 * Capacity given to lists made by FindSpriteList and to overflow lists chained by
	 * CreateSprite(SpriteList, ...).
	 */
	public final int DEFAULT_MAX_SPRITES = 64;

	/**
	 * Read only when a SpriteList is constructed, to set its default ortho and viewport.
	 * setViewSize does not update lists that already exist.
	 */
	public float mViewWidth = 0f;
	public float mViewHeight = 0f;
	public Game mGame;
	public TextureManager mTextureManager;
	/**
	 * Every registered list, kept sorted by AddSpriteList from highest to lowest depth. This order
	 * is the draw order.
	 */
	public FastArrayList<SpriteList> mSpriteListArray;
	/**
	 * Lists made through FindSpriteList, searched by texture and depth for reuse. Each of them is
	 * also in mSpriteListArray.
	 */
	public FastArrayList<SpriteList> mGenericSpriteListArray;
	/**
	 * mWriteBuffer and mReadBuffer index both the manager's RenderSpriteListArray and each list's
	 * RenderSpriteList pair. They start as 0 and 1 and are only exchanged by swap().
	 */
	private int mWriteBuffer;
	private int mReadBuffer;

	public RenderSpriteListArray[] mRenderSpriteListArray;

	public SpriteManager(Game game, TextureManager texture_manager) {
		mGame = game;
		mTextureManager = texture_manager;
		mSpriteListArray = new FastArrayList<SpriteList>();
		mGenericSpriteListArray = new FastArrayList<SpriteList>();
		mWriteBuffer = 0;
		mReadBuffer = 1;
				
		mRenderSpriteListArray = new RenderSpriteListArray[NUM_RENDERSPRITELIST_BUFFERS];
		for (int index = 0; index < NUM_RENDERSPRITELIST_BUFFERS; index++) {
			mRenderSpriteListArray[index] = new RenderSpriteListArray();
		}
		Game.AddLog("SpriteManager constructor");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Game.AddLogFinalize("SpriteManager finalize");
	}

	/**
	 * Pushes an identity matrix on both the projection and modelview stacks. endDrawing pops both,
	 * so the two calls must stay paired, as draw() does.
	 */
	public void beginDrawing(GL10 gl) {
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// shift by a fraction of a pixel
		gl.glTranslatef(0.375f, 0.375f, 0.f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LESS);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Exchanges the two indexes so the data written by the last update() becomes the data draw()
	 * reads.
	 */
	public void swap() {
		int temp = mReadBuffer;
		mReadBuffer = mWriteBuffer;
		mWriteBuffer = temp;
	}

	/**
	 * Lets each list write its pending changes, then snapshots the current list order for the
	 * write side. draw() then walks the same set of lists whose buffers were filled together.
	 */
	public void update() {
		// copy array to render buffer
		int num_spritelistarray = mSpriteListArray.size();
		FastArrayList<SpriteList> spritelistarray = mSpriteListArray;
		for (int index = 0; index < num_spritelistarray; index++) {
			SpriteList spritelist = spritelistarray.get(index);
			spritelist.UpdateDirtySprites();
		}

		// Clearing first keeps the snapshot an exact copy, so lists destroyed since the last pass
		// drop out.
		mRenderSpriteListArray[mWriteBuffer].mSpriteListArray.clear();
		mRenderSpriteListArray[mWriteBuffer].mSpriteListArray.addAll(mSpriteListArray);

	}

	public void updateNative() {
	}

	/**
	 * Only the read side is touched here: the list snapshot and each list's RenderSpriteList at
	 * mReadBuffer.
	 */
	public void draw(GL10 gl) {
		beginDrawing(gl);
		RenderSpriteListArray renderspritelistarray = mRenderSpriteListArray[mReadBuffer];
		int num_spritelistarray = renderspritelistarray.mSpriteListArray.size();
		FastArrayList<SpriteList> spritelistarray = renderspritelistarray.mSpriteListArray;
		for (int index = 0; index < num_spritelistarray; index++) {
			SpriteList spritelist = spritelistarray.get(index);
			RenderSpriteList renderspritelist = spritelist.mRenderSpriteList[mReadBuffer];
			// Empty lists are skipped entirely, with no texture bind or state change.
			if (renderspritelist.mNumBufferSprites > 0) {
				GLState.bindTexture(GL10.GL_TEXTURE_2D, renderspritelist.mTexture.mTextureID);
				// The list's ortho replaces the identity pushed in beginDrawing, and the pop below
				// restores it before the next list sets its own.
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glPushMatrix();
				gl.glLoadIdentity();
				GLState.glOrthof(renderspritelist.mOrthoL, renderspritelist.mOrthoR, renderspritelist.mOrthoB,
						renderspritelist.mOrthoT, 0.f, 1.f);
				GLState.glViewport(renderspritelist.mViewportX, renderspritelist.mViewportY, renderspritelist.mViewportW,
						renderspritelist.mViewportH);
				// Colour is 16.16 fixed point, where 0x10000 is 1.0, and it tints every sprite in
				// the list.
				GLState.glColor4x(renderspritelist.mR, renderspritelist.mG, renderspritelist.mB, renderspritelist.mA);
				renderspritelist.draw(gl);
				gl.glPopMatrix();
			}
		}
		endDrawing(gl);
	}

	/**
	 * Holds one buffer side's snapshot of the draw order.
	 */
	class RenderSpriteListArray {
		public FastArrayList<SpriteList> mSpriteListArray = new FastArrayList<SpriteList>();
	}

	/**
	 * Vertex, UV and index arrays for one list at one buffer index, allocated once at full
	 * capacity. Sprites occupy packed slots 0 to mNumBufferSprites-1.
	 */
	final class RenderSpriteList {
		private ShortBuffer mVertexBuffer;
		private FloatBuffer mTexBuffer;
		private ShortBuffer mIndexBuffer;
		int mNumBufferSprites;

		public TextureManager.Texture mTexture;
		public int mR;
		public int mG;
		public int mB;
		public int mA;
		public int mViewportX;
		public int mViewportY;
		public int mViewportW;
		public int mViewportH;
		public int mOrthoL;
		public int mOrthoR;
		public int mOrthoB;
		public int mOrthoT;

		/**
		 * Example: max_sprites 64 gives 256 vertices and 384 indices. That is 1536 bytes of shorts
		 * for positions, 2048 bytes of floats for UVs and 768 bytes of indices.
		 */
		public RenderSpriteList(int max_sprites) {
			int num_vertices = max_sprites * 4;
			int num_indices = max_sprites * 6;
			short[] vertices = new short[num_vertices * 3];
			float[] uvs = new float[num_vertices * 2];
			short[] indices = new short[num_indices];

			int index;
			for (index = 0; index < num_vertices; index++) {
				vertices[index * 3 + 0] = 0;
				vertices[index * 3 + 1] = 0;
				vertices[index * 3 + 2] = 0;
				uvs[index * 2 + 0] = 0;
				uvs[index * 2 + 1] = 0;
			}
			// Each quad's four vertices form triangles (0,1,2) and (1,2,3). These cover the
			// rectangle given UpdateCoords' corner order. The index buffer never changes after
			// this.
			for (index = 0; index < max_sprites; index++) {
				// Values above 32767 wrap negative as a Java short, but GL reads them as unsigned.
				// So index*4+3 must stay below 65536, which means at most 16384 sprites.
				indices[index * 6 + 0] = (short) ((index * 4 + 0));
				indices[index * 6 + 1] = (short) ((index * 4 + 1));
				indices[index * 6 + 2] = (short) ((index * 4 + 2));
				indices[index * 6 + 3] = (short) ((index * 4 + 1));
				indices[index * 6 + 4] = (short) ((index * 4 + 2));
				indices[index * 6 + 5] = (short) ((index * 4 + 3));
			}

			// GL pointer calls read direct buffers in the platform's byte order.
			ByteBuffer vbb = ByteBuffer.allocateDirect(num_vertices * 3 * 2);
			vbb.order(ByteOrder.nativeOrder());
			mVertexBuffer = vbb.asShortBuffer();
			mVertexBuffer.put(vertices);
			// put() advanced the position, so it is reset to 0 so that GL reads from the start.
			mVertexBuffer.position(0);

			ByteBuffer tbb = ByteBuffer.allocateDirect(num_vertices * 2 * 4);
			tbb.order(ByteOrder.nativeOrder());
			mTexBuffer = tbb.asFloatBuffer();
			mTexBuffer.put(uvs);
			mTexBuffer.position(0);

			ByteBuffer ibb = ByteBuffer.allocateDirect(num_indices * 2);
			ibb.order(ByteOrder.nativeOrder());
			mIndexBuffer = ibb.asShortBuffer();
			mIndexBuffer.put(indices);
			mIndexBuffer.position(0);

			mNumBufferSprites = 0;
		}

		/**
		 * Draws only the first mNumBufferSprites quads, 6 indices each. This is why live sprites
		 * must stay packed at the front.
		 */
		public void draw(GL10 gl) {
			gl.glVertexPointer(3, GL10.GL_SHORT, 0, mVertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, mNumBufferSprites * 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		}
	}

	/**
	 * Restores opaque white and pops the matrices pushed in beginDrawing. Depth testing and
	 * texturing stay enabled.
	 */
	public void endDrawing(GL10 gl) {
		GLState.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
		gl.glDisable(GL10.GL_BLEND);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	public void setViewSize(float width, float height) {
		mViewWidth = width;
		mViewHeight = height;
	}

	public SpriteList FindSpriteList(TextureManager.Texture texture) {
		return FindSpriteList(texture, 0);
	}

	/**
	 * Linear search matching texture by reference and depth by value. It returns the first match
	 * even when that list is full, because CreateSprite(SpriteList, ...) follows the overflow
	 * chain.
	 */
	public SpriteList FindSpriteList(TextureManager.Texture texture, int z) {
		int num_spritelistarray = mGenericSpriteListArray.size();
		for (int index = 0; index < num_spritelistarray; index++) {
			if ((mGenericSpriteListArray.get(index).mTexture == texture)
					&& (mGenericSpriteListArray.get(index).mDepth == z)) {
				return mGenericSpriteListArray.get(index);
			}
		}
		return CreateSpriteListGeneric(texture, z, DEFAULT_MAX_SPRITES);
	}

	/**
	 * Generic lists are always fully opaque and are registered for reuse by FindSpriteList.
	 */
	public SpriteList CreateSpriteListGeneric(TextureManager.Texture texture, int z, int max_sprites) {
		SpriteList new_spritelist = CreateSpriteList(texture, z, 1.f, max_sprites);
		mGenericSpriteListArray.add(new_spritelist);
		return new_spritelist;
	}

	/**
	 * One insertion-sort step that keeps depths descending. Example: with depths [5,3,1] and a new
	 * z=3, the 1 shifts right, then 3<=3 stops the walk, giving [5,3,new,1]. A list with depth
	 * larger than every other one lands at index 0.
	 */
	public void AddSpriteList(SpriteList spritelist) {
		int num_spritelistarray = mSpriteListArray.size();
		int z = spritelist.mDepth;

		mSpriteListArray.add(spritelist);
		for (int index = num_spritelistarray - 1; index >= 0; index--) {
			if (z <= mSpriteListArray.get(index).mDepth) {
				mSpriteListArray.set(index + 1, spritelist);
				num_spritelistarray++;
				return;
			}
			mSpriteListArray.set(index + 1, mSpriteListArray.get(index));
		}

		mSpriteListArray.set(0, spritelist);
	}

	/**
	 * The texture's name is passed on, and the SpriteList looks the texture up again by that name.
	 */
	public SpriteList CreateSpriteList(TextureManager.Texture texture, int z, float alpha, int max_sprites) {
		SpriteList new_spritelist = new SpriteList(texture.mTextureName, z, alpha, max_sprites);
		AddSpriteList(new_spritelist);
		return new_spritelist;
	}

	/**
	 * The list must be registered, or the assert fires. Removal from the generic array is allowed
	 * to find nothing.
	 */
	public void DestroySpriteList(SpriteList spritelist) {
		Assert.msg(mSpriteListArray.remove(spritelist), "DestroySpriteList failed");
		mGenericSpriteListArray.remove(spritelist);
	}

	/**
	 * A pooled quad owned by one SpriteList. Position setters only store values; Update() must
	 * follow for the change to reach the buffers.
	 */
	public class Sprite extends UIContainerManager.UIElement {
		/**
		 * render_index is the slot in the GL arrays and in mRenderMapping. dirty_index is the slot
		 * in mDirtySprites. A dirty_count of 0 means the sprite is not queued.
		 */
		SpriteList factory;
		int render_index;
		int dirty_index;
		int dirty_count;

		private short x;
		private short y;
		private short z;
		private short w;
		private short h;
		private int alignment;
		private float scale;
		float rot;
		private float tx;
		private float ty;
		private float tx2;
		private float ty2;
		private int visible;
		/**
		 * When nonzero, the next write pass rebuilds vertex_coords and texture_coords before
		 * copying them.
		 */
		int needs_update;

		/**
		 * Four corners of (x, y, z) shorts, and four (u, v) floats in the same corner order.
		 */
		short[] vertex_coords = new short[12];
		float[] texture_coords = new float[8];

		Sprite() {
			// Qualified super call, needed because UIElement is an inner class of
			// UIContainerManager.
			SpriteManager.this.mGame.mUIContainerManager.super();
		}

		/**
		 * Requests a coordinate rebuild and queues the sprite, so the next two update passes write
		 * it into both buffers.
		 */
		@Override
		public void Update() {
			needs_update = 1;
			factory.MarkSpriteAsDirty(this);
		}

		/**
		 * Returns the sprite to its list's pool before the base class teardown.
		 */
		@Override
		public void Destroy() {
			factory.DestroySprite(this);
			super.Destroy();
		}

		public void SetPos(short nx, short ny) {
			x = nx;
			y = ny;
		}

		public void SetPos(short nx, short ny, short nz) {
			x = nx;
			y = ny;
			z = nz;
		}

		/**
		 * Converts a pixel rectangle to normalized UVs, with ty on the lower edge and ty2 on the
		 * upper edge. Example: on a 256×256 texture, (32,64,16,16) gives tx 0.125, ty 0.3125, tx2
		 * 0.1875, ty2 0.25.
		 */
		public void SetUVs(float ix, float iy, float iw, float ih) {
			TextureManager.Texture texture = factory.mTexture;
			tx = ix / texture.mWidth;
			ty = (iy + ih) / texture.mHeight;
			tx2 = (ix + iw) / texture.mWidth;
			ty2 = iy / texture.mHeight;
		}

		/**
		 * The position is offset by the parent's absolute position and truncated to short, so sums
		 * beyond 32767 wrap.
		 */
		public void UpdateCoords() {
			short px = x, py = y;
			int ax = px;
			int ay = py;
			if (mParent != null) {
				ax += mParent.GetAbsolutePosX();
				ay += mParent.GetAbsolutePosY();
			}
			px = (short) (ax);
			py = (short) (ay);
			// With alignment > 0, (x, y) is the centre. Example: x=100, y=50, w=20, h=10, scale 2
			// gives dwx 40 and dhy 20. The quad then spans 80..120 by 40..60.
			if (rot == 0) {
				int dwx = (int) (w * scale);
				int dhy = (int) (h * scale);
				if (alignment > 0) {
					px -= dwx / 2;
					py -= dhy / 2;
				}
				short px2 = (short) (px + dwx);
				short py2 = (short) (py + dhy);
				// Corners are written in the order (px,py2), (px2,py2), (px,py), (px2,py), which
				// matches the fixed index pattern.
				vertex_coords[0] = px;
				vertex_coords[1] = py2;
				vertex_coords[2] = z;
				vertex_coords[3] = px2;
				vertex_coords[4] = py2;
				vertex_coords[5] = z;
				vertex_coords[6] = px;
				vertex_coords[7] = py;
				vertex_coords[8] = z;
				vertex_coords[9] = px2;
				vertex_coords[10] = py;
				vertex_coords[11] = z;
				texture_coords[0] = tx;
				texture_coords[1] = ty2;
				texture_coords[2] = tx2;
				texture_coords[3] = ty2;
				texture_coords[4] = tx;
				texture_coords[5] = ty;
				texture_coords[6] = tx2;
				texture_coords[7] = ty;
			} else {
				int dwx = (int) (w * scale * Math.cos(rot));
				int dwy = (int) (w * scale * Math.sin(rot));
				int dhx = (int) (-(h * scale) * Math.sin(rot));
				int dhy = (int) (h * scale * Math.cos(rot));
				if (alignment > 0) {
					px -= (dwx + dhx) / 2;
					py -= (dwy + dhy) / 2;
				}
				vertex_coords[0] = (short) (px + dhx);
				vertex_coords[1] = (short) (py + dhy);
				vertex_coords[2] = z;
				vertex_coords[3] = (short) (px + dwx + dhx);
				vertex_coords[4] = (short) (py + dwy + dhy);
				vertex_coords[5] = z;
				vertex_coords[6] = px;
				vertex_coords[7] = py;
				vertex_coords[8] = z;
				vertex_coords[9] = (short) (px + dwx);
				vertex_coords[10] = (short) (py + dwy);
				vertex_coords[11] = z;
				texture_coords[0] = tx;
				texture_coords[1] = ty2;
				texture_coords[2] = tx2;
				texture_coords[3] = ty2;
				texture_coords[4] = tx;
				texture_coords[5] = ty;
				texture_coords[6] = tx2;
				texture_coords[7] = ty;
			}
			// Cleared so that later passes for this sprite copy the stored coordinates without
			// recomputing them.
			needs_update = 0;
		}

		@Override
		public void SetScale(float pscale) {
			scale = pscale;
		}

		@Override
		public void SetPosX(int px) {
			x = (short) px;
		}

		@Override
		public void SetPosY(int py) {
			y = (short) py;
		}

		/**
		 * Opacity is held per list in SpriteList.mA, so a sprite always reports 1.
		 */
		@Override
		public float GetAlpha() {
			return 1.f;
		}

		@Override
		public int GetPosX() {
			return x;
		}

		@Override
		public int GetPosY() {
			return y;
		}

		@Override
		public float GetScale() {
			return scale;
		}

		@Override
		public int GetZ() {
			return z;
		}

		@Override
		public float GetRot() {
			return rot;
		}

		@Override
		public void SetAlpha(float alpha) {
		}

		@Override
		public void SetZ(int pz) {
			z = (short) pz;
		}

		@Override
		public void SetRot(float prot) {
			rot = prot;
		}

		@Override
		public int GetAlignment() {
			return alignment;
		}

		@Override
		public int GetVisible() {
			return visible;
		}

		@Override
		public void SetAlignment(int palignment) {
			alignment = palignment;
		}

		@Override
		public void SetVisible(int pvisible) {
			visible = pvisible;
		}
	}

	public class SpriteList {
		/**
		 * Next list in the overflow chain. It is created when this list's pool is full.
		 */
		SpriteList mNextSpriteList = null;

		TextureManager.Texture mTexture;
		int mMaxSprites;
		int mNumSprites;
		int mNumFreeSprites;
		int mNumDirtySprites;
		int mDepth;
		int mNativeSpriteListIndex = -1;
		int mNextSpriteListIndex;
		int mR;
		int mG;
		int mB;
		int mA;
		int mViewportX;
		int mViewportY;
		int mViewportW;
		int mViewportH;
		int mOrthoL;
		int mOrthoR;
		int mOrthoB;
		int mOrthoT;

		/**
		 * mSpriteList holds every pooled sprite. mFreeSprites is a stack of unused ones,
		 * mDirtySprites a packed queue, and mRenderMapping maps slots to sprites for the first
		 * mNumSprites entries.
		 */
		Sprite[] mSpriteList;
		Sprite[] mFreeSprites;
		Sprite[] mDirtySprites;
		Sprite[] mRenderMapping;
		RenderSpriteList[] mRenderSpriteList;
		/**
		 * Update passes still needed to rewrite this list into a buffer. Any change resets it to
		 * the buffer count.
		 */
		int spritelist_dirty_count;

		public SpriteList(String texture_name, int z, float alpha, int max_sprites) {
			mMaxSprites = max_sprites;
			mDepth = z;
			// Fixed point white. An alpha of 0.5 becomes 0x8000.
			mR = 0x10000;
			mG = 0x10000;
			mB = 0x10000;
			mA = (int) (0x10000 * alpha);
			mOrthoL = 0;
			mOrthoR = (int) (SpriteManager.this.mViewWidth);
			mOrthoB = 0;
			mOrthoT = (int) (SpriteManager.this.mViewHeight);
			mViewportX = 0;
			mViewportY = 0;
			mViewportW = (int) (SpriteManager.this.mViewWidth);
			mViewportH = (int) (SpriteManager.this.mViewHeight);
			mTexture = mTextureManager.FindTexture(texture_name);
			mNumSprites = 0;
			mNextSpriteListIndex = -1;

			mSpriteList = new Sprite[mMaxSprites];
			mFreeSprites = new Sprite[mMaxSprites];
			for (int i = 0; i < mMaxSprites; i++) {
				mSpriteList[i] = new Sprite();
				mFreeSprites[i] = mSpriteList[i];
			}
			mNumFreeSprites = mMaxSprites;
			mDirtySprites = new Sprite[mMaxSprites];
			mNumDirtySprites = 0;
			mRenderMapping = new Sprite[mMaxSprites];

			mRenderSpriteList = new RenderSpriteList[NUM_RENDERSPRITELIST_BUFFERS];
			for (int i = 0; i < NUM_RENDERSPRITELIST_BUFFERS; i++) {
				mRenderSpriteList[i] = new RenderSpriteList(mMaxSprites);
			}
			// Starts full so that both buffers receive the list state on the first two updates.
			spritelist_dirty_count = NUM_RENDERSPRITELIST_BUFFERS;
		}

		/**
		 * Pops a sprite from the free stack. tx, ty, tx2 and ty2 are pixel edges, and the vertical
		 * pair is swapped on storage just as SetUVs does.
		 */
		public Sprite CreateSprite(int x, int y, int z, int w, int h, float tx, float ty, float tx2, float ty2) {
			Assert.msg(mNumFreeSprites,"Out of Textures");

			mNumFreeSprites--;
			Sprite sprite = mFreeSprites[mNumFreeSprites];
			sprite.x = (short) x;
			sprite.y = (short) y;
			sprite.z = 0;
			sprite.w = (short) w;
			sprite.h = (short) h;
			sprite.scale = 1.f;
			sprite.tx = tx / mTexture.mWidth;
			sprite.ty = ty2 / mTexture.mHeight;
			sprite.tx2 = tx2 / mTexture.mWidth;
			sprite.ty2 = ty / mTexture.mHeight;
			sprite.rot = 0;
			sprite.dirty_count = 0;
			sprite.visible = 1;
			sprite.alignment = 0;
			sprite.needs_update = 0;
			sprite.factory = this;
			// Takes the next packed slot. Example: with 3 live sprites it gets render_index 3.
			sprite.render_index = mNumSprites;
			mRenderMapping[sprite.render_index] = sprite;
			mNumSprites++;
			sprite.Update();
			return sprite;
		}

		/**
		 * Both removals swap the last entry into the vacated slot. Example: with 5 sprites,
		 * destroying slot 1 moves slot 4's sprite there and marks it dirty so its quad is
		 * rewritten. Slot 4 is then no longer drawn.
		 */
		public void DestroySprite(Sprite sprite) {
			// add to free array
			mFreeSprites[mNumFreeSprites] = sprite;
			mNumFreeSprites++;

			// remove it from the dirty array
			if (sprite.dirty_count > 0) {
				// The last queued sprite takes this one's queue position.
				mNumDirtySprites--;
				Sprite remap_sprite = mDirtySprites[mNumDirtySprites];
				remap_sprite.dirty_index = sprite.dirty_index;
				mDirtySprites[remap_sprite.dirty_index] = remap_sprite;
			}

			// remove it from the render array size and copy the last
			mNumSprites--;
			if (sprite.render_index != mNumSprites) {
				Sprite remap_sprite = mRenderMapping[mNumSprites];
				remap_sprite.render_index = sprite.render_index;
				mRenderMapping[remap_sprite.render_index] = remap_sprite;
				MarkSpriteAsDirty(remap_sprite);
			}
			MarkSpriteListAsDirty();
		}

		/**
		 * Colour channels are stored as 16.16 fixed point, the same as alpha.
		 */
		public void SetRGB(float r, float g, float b) {
			mR = (int) (0x10000 * r);
			mG = (int) (0x10000 * g);
			mB = (int) (0x10000 * b);
			MarkSpriteListAsDirty();
		}

		public void SetAlpha(float alpha) {
			int new_alpha = (int) (0x10000 * alpha);
			if (mA != new_alpha) {
				mA = new_alpha;
				MarkSpriteListAsDirty();
			}
		}

		/**
		 * A depth change re-sorts the list by removing it and re-inserting it through
		 * AddSpriteList.
		 */
		public void SetZ(int z) {
			if (mDepth != z) {
				mDepth = z;
				mSpriteListArray.remove(this);
				AddSpriteList(this);
				MarkSpriteListAsDirty();
			}
		}

		public void SetViewport(int x, int y, int w, int h) {
			mViewportX = x;
			mViewportY = y;
			mViewportW = w;
			mViewportH = h;
			MarkSpriteListAsDirty();
		}

		public void SetOrtho(int l, int r, int b, int t) {
			mOrthoL = l;
			mOrthoR = r;
			mOrthoB = b;
			mOrthoT = t;
			MarkSpriteListAsDirty();
		}

		public void MarkSpriteListAsDirty() {
			spritelist_dirty_count = NUM_RENDERSPRITELIST_BUFFERS;
		}

		/**
		 * Restores the full pool in its original order. The render and dirty arrays are emptied by
		 * resetting their counts.
		 */
		public void DestroyAllSprites() {
			System.arraycopy(mSpriteList, 0, mFreeSprites, 0, mMaxSprites);
			mNumFreeSprites = mMaxSprites;
			mNumDirtySprites = 0;
			mNumSprites = 0;
			MarkSpriteListAsDirty();
		}

		/**
		 * A sprite is appended only when not already queued, so the queue holds no duplicates. Its
		 * count is reset either way so it is written twice more.
		 */
		public void MarkSpriteAsDirty(Sprite sprite) {
			if (sprite.dirty_count == 0) {
				mDirtySprites[mNumDirtySprites] = sprite;
				sprite.dirty_index = mNumDirtySprites;
				mNumDirtySprites++;
			}
			sprite.dirty_count = NUM_RENDERSPRITELIST_BUFFERS;
			MarkSpriteListAsDirty();
		}

		/**
		 * Runs only while the list is dirty. It copies the list state, then writes each queued
		 * sprite at render_index×12 shorts and render_index×8 floats. Example: slot 3 goes to
		 * offsets 36 and 24.
		 */
		private void UpdateDirtySprites() {
			if (spritelist_dirty_count != 0) {
				spritelist_dirty_count--;
				RenderSpriteList renderspritelist = mRenderSpriteList[mWriteBuffer];
				renderspritelist.mNumBufferSprites = mNumSprites;
				renderspritelist.mTexture = mTexture;
				renderspritelist.mR = mR;
				renderspritelist.mG = mG;
				renderspritelist.mB = mB;
				renderspritelist.mA = mA;
				renderspritelist.mViewportX = mViewportX;
				renderspritelist.mViewportY = mViewportY;
				renderspritelist.mViewportW = mViewportW;
				renderspritelist.mViewportH = mViewportH;
				renderspritelist.mOrthoL = mOrthoL;
				renderspritelist.mOrthoR = mOrthoR;
				renderspritelist.mOrthoB = mOrthoB;
				renderspritelist.mOrthoT = mOrthoT;

				ShortBuffer vertex_buffer = renderspritelist.mVertexBuffer;
				FloatBuffer tex_buffer = renderspritelist.mTexBuffer;
				int num_dirty_sprites = mNumDirtySprites;
				Sprite[] dirty_sprites = mDirtySprites;
				int num_still_dirty_sprites = 0;

				for (int index = 0; index < num_dirty_sprites; index++) {
					Sprite sprite = dirty_sprites[index];

					if (sprite.needs_update > 0) {
						sprite.UpdateCoords();
					}

					int index_offset = sprite.render_index * 12;
					if (sprite.visible > 0) {
						vertex_buffer.position(index_offset);
						vertex_buffer.put(sprite.vertex_coords);
						vertex_buffer.position(0);
						index_offset = sprite.render_index * 8;
						tex_buffer.position(index_offset);
						tex_buffer.put(sprite.texture_coords, 0, sprite.texture_coords.length);
						tex_buffer.position(0);
					} else {
						short[] zeroed_index_buffer = new short[12];
						vertex_buffer.position(index_offset);
						vertex_buffer.put(zeroed_index_buffer);
						vertex_buffer.position(0);
					}

					// keep dirty sprites at the front of array
					sprite.dirty_count--;
					// Compacts the queue in place. A sprite leaves the queue only after it has
					// been written into both buffers.
					if (sprite.dirty_count > 0) {
						dirty_sprites[num_still_dirty_sprites] = sprite;
						sprite.dirty_index = num_still_dirty_sprites;
						num_still_dirty_sprites++;
					}

				}
				mNumDirtySprites = num_still_dirty_sprites;
			}
		}
	}

	public Sprite CreateSprite(String texture_name, int x, int y, int z, int w, int h, float tx, float ty, float tw,
			float th) {
		TextureManager.Texture texture = mTextureManager.FindTexture(texture_name);
		Assert.msg(texture,"Texture not found");
		return CreateSprite(texture, x, y, z, w, h, tx, ty, tw, th);
	}

	public Sprite CreateSprite(TextureManager.Texture texture, int x, int y, int z, int w, int h, float tx, float ty,
			float tw, float th) {
		SpriteList spritelist = FindSpriteList(texture, z);
		return CreateSprite(spritelist, x, y, z, w, h, tx, ty, tw, th);
	}

	public Sprite CreateSprite(SpriteList spritelist, int x, int y, int z, int w, int h, float tx, float ty, float tw,
			float th) {
		while (spritelist.mNumFreeSprites == 0) {
			if (spritelist.mNextSpriteList == null) {
				spritelist.mNextSpriteList = CreateSpriteList(spritelist.mTexture, z, 1.f, DEFAULT_MAX_SPRITES);
				spritelist = spritelist.mNextSpriteList;
				break;
			}
			spritelist = spritelist.mNextSpriteList;
		}
		return spritelist.CreateSprite(x, y, z, w, h, tx, ty, tx + tw, ty + th);
	}
}
