/*
 * Provides the UI element tree that text and other widgets hang from. UIElement is the base: it
 * has no-op property setters and getters, a parent link, and a Destroy that frees the element's
 * animation controller and detaches it. UIContainer adds a child list, a relative position and a
 * lookup of the absolute position. SLContainer adds sprite lists keyed by texture name and sets
 * their render settings all at once. All are inner classes, so each instance is bound to one
 * manager and reaches the game's sprite, texture and controller managers through it.
 */
package com.Game.Engine.UI;

import com.Game.Engine.SpriteManager;
import com.Game.Engine.TextureManager;
import com.Game.Game;
import com.Game.Utils.FastArrayList;

import java.util.HashMap;
import java.util.Iterator;

public class UIContainerManager 
{
	Game mGame;
	
	public UIContainerManager(Game game)
	{
		mGame = game;
	}
	
	public class SLContainer extends UIContainer
	{		
		int mPosZ;
		
		/**
		 * One sprite list per texture name, created on first request.
		 */
		HashMap<String, SpriteManager.SpriteList> mSpriteListMap;
		
		public SLContainer(int posx, int posy, int posz, UIContainer parent)
		{
			super(posx, posy, parent);
			
			mPosZ = 0;
			
			mSpriteListMap = new HashMap<String, SpriteManager.SpriteList>();
		}
		
		/**
		 * posz is used only when the list is first created; a later call with another z returns
		 * the existing list unchanged. New lists start at alpha 1.0 with DEFAULT_MAX_SPRITES
		 * capacity.
		 */
		public SpriteManager.SpriteList GetSpriteList(String texture_name, int posz)
		{
			SpriteManager.SpriteList spritelist = mSpriteListMap.get(texture_name);
			
			if (spritelist == null)
			{
				TextureManager.Texture texture = mGame.mTextureManager.FindTexture(texture_name);
				spritelist = mGame.mSpriteManager.CreateSpriteList(texture, posz, 1.0f,
						mGame.mSpriteManager.DEFAULT_MAX_SPRITES);
				
				mSpriteListMap.put(texture_name, spritelist);
			}
			
			return spritelist;
		}
		

		/**
		 * This and the following setters apply to every list created so far; lists created later
		 * start from their own defaults.
		 */
		public void SetAlpha(float alpha)
		{
			Iterator<String> iterator = mSpriteListMap.keySet().iterator();

			while (iterator.hasNext())
			{
				String key = iterator.next();
				SpriteManager.SpriteList spritelist = mSpriteListMap.get(key);
				
				spritelist.SetAlpha(alpha);			
			}			
		}

		@Override
		public void SetZ(int z)
		{
			Iterator<String> iterator = mSpriteListMap.keySet().iterator();

			while (iterator.hasNext())
			{
				String key = iterator.next();
				SpriteManager.SpriteList spritelist = mSpriteListMap.get(key);
				
				spritelist.SetZ(z);			
			}																			
		}
		
		public void SetViewport(int x, int y, int width, int height)
		{
			Iterator<String> iterator = mSpriteListMap.keySet().iterator();

			while (iterator.hasNext())
			{
				String key = iterator.next();
				SpriteManager.SpriteList spritelist = mSpriteListMap.get(key);
				
				spritelist.SetViewport(x, y, width, height);			
			}
		}
		
		
		public void SetOrtho(int left,int right, int bot, int top)
		{
			Iterator<String> iterator = mSpriteListMap.keySet().iterator();

			while (iterator.hasNext())
			{
				String key = iterator.next();
				SpriteManager.SpriteList spritelist = mSpriteListMap.get(key);
				
				spritelist.SetOrtho(left, right, bot, top);			
			}			
		}

	}
	
	public class UIContainer extends UIElement
	{	
		FastArrayList<UIElement> mElements;
		
		int posx = 0, posy = 0;
		
		/**
		 * Sets mParent and registers with the parent, so a child built this way removes itself
		 * from the parent's list when destroyed.
		 */
		public UIContainer(int posx, int posy, UIContainer parent)
		{
			super();
			
			mElements = new FastArrayList<UIElement>();
			
			this.posx = posx;
			this.posy = posy;
			
			this.mParent = parent;
			
			if (parent != null)
			{
				parent.AddElement(this);
			}
		}
		
		public void AddElement(UIElement element)
		{
			mElements.add(element);
		}
		
		public void RemoveElement(UIElement element)
		{
			mElements.remove_unordered_fast(element);
		}
		
		/**
		 * Destroying element 0 must remove it from mElements. UIElement.Destroy does this when the
		 * child's mParent is this container. A child placed here only through AddElement, with
		 * another mParent, would stay at index 0 and the loop would not end.
		 */
		public void Destroy()
		{
			while (mElements.size() > 0)
			{
				UIElement element = mElements.get(0);
				element.Destroy();
			}
			
			mElements.reset();
			
			super.Destroy();
		}
		
		/**
		 * Apart from position, a container's property getters return 0 and its setters do nothing.
		 */
		public int GetAlignment()
		{
			return 0;
		}

		public float GetAlpha()
		{
			return 0;
		}

		public int GetPosX()
		{
			return posx;
		}

		public int GetPosY()
		{
			return posy;
		}

		public float GetRot()
		{
			return 0;
		}

		public float GetScale()
		{
			return 0;
		}

		public int GetVisible()
		{
			return 0;
		}

		public int GetZ()
		{
			return 0;
		}

		public void SetAlignment(int alignment)
		{
			
		}

		public void SetAlpha(float alpha)
		{
			
		}

		public void SetPosX(int x)
		{
			posx = x;
		}

		public void SetPosY(int y)
		{
			posy = y; 
		}

		public void SetRot(float rot)
		{
			
		}

		public void SetScale(float scale)
		{
			
		}

		public void SetVisible(int pvisible)
		{
			
		}

		public void SetZ(int z)
		{
			
		}
		
		/**
		 * Passes Update to each direct child; child containers pass it on in turn.
		 */
		public void Update()
		{
			int count = mElements.size();
			
			for(int index = 0;index < count; index++)
			{
				UIElement element = mElements.get(index);
				
				element.Update();
			}
		}
		
		/**
		 * Sums posx up the parent chain: a container at 5 inside one at 10 inside a root at 0
		 * gives 15.
		 */
		public int GetAbsolutePosX()
		{
			return mParent == null ? posx : mParent.GetAbsolutePosX() + posx;
		}
		
		public int GetAbsolutePosY()
		{
			return mParent == null ? posy : mParent.GetAbsolutePosY() + posy;			
		}
	}
	
	public class UIElement
	{
		protected UIContainer mParent;
		
		public UIElement()
		{
			mParent = null;
		}
		
		/**
		 * Returns any controller animating this element to the pool, then detaches from the
		 * parent. Clearing mParent means a second Destroy leaves the parent alone.
		 */
		public void Destroy()
		{
			mGame.mUIControllerManager.DestroyUIController(this);
			
			if (mParent != null)
			{
				mParent.RemoveElement(this);
				mParent = null;
			}			
		}
		
		/**
		 * These property hooks are no-ops here; subclasses override the ones they support, and
		 * UIController calls them during tweens.
		 */
		public void SetScale(float scale)
		{
			
		}
		
		public void SetPosX(int x)
		{
			
		}
		
		public void SetPosY(int y)
		{
			
		}
		
		public void SetAlpha(float alpha)
		{
			
		}
		
		public void SetZ(int z)
		{
			
		}
		
		public void SetRot(float rot)
		{
			
		}
		
		public void SetAlignment(int alignment)
		{
			
		}
		
		public void Update()
		{
			
		}
		
		public float GetScale()
		{
			return 0;
		}
		
		public int GetPosX()
		{
			return 0;
		}
		
		public int GetPosY()
		{
			return 0;
		}

		public float GetAlpha()
		{
			return 0;
		}

		public int GetZ()
		{
			return 0;
		}

		public float GetRot()
		{
			return 0;
		}

		public int GetAlignment()
		{
			return 0;
		}

		public int GetVisible()
		{
			return 0;
		}
		
		public void SetVisible(int visible)
		{
			
		}
		
		public UIContainer GetContainer()
		{
			return mParent;
		}
		
		/**
		 * parent must be non-null, since AddElement is called on it. The element is first removed
		 * from any previous parent.
		 */
		public void SetContainer(UIContainer parent)
		{
			if (mParent != null)
			{
				mParent.RemoveElement(this);				
			}
			
			mParent = parent;
			
			mParent.AddElement(this);
		}
	}
	

}
