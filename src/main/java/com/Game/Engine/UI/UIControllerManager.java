/*
 * Tweens the properties of UI elements over time. Each element has at most one UIController in
 * mControllers; CreateUIController returns the existing one reset, or one from the free pool, or a
 * new one. The caller then sets a duration with SetTimeTarget and one or more property targets.
 * Each Update advances every controller from the frame clock, writes the values through the
 * element's setters and Update, and returns finished controllers to the pool. Destroying an
 * element also sends its controller back through DestroyUIController.
 */
package com.Game.Engine.UI;

import com.Game.Game;
import com.Game.Utils.Assert;
import com.Game.Utils.FastArrayList;

import java.util.HashMap;
import java.util.Iterator;

public class UIControllerManager 
{
	/**
	 * Controllers released by finished tweens or destroyed elements, reused before new ones are
	 * allocated.
	 */
	FastArrayList<UIController> mFreeControllers;
	
	HashMap<UIContainerManager.UIElement, UIController> mControllers;
	
	public UIControllerManager()
	{
		mFreeControllers = new FastArrayList<UIController>();
		
		mControllers = new HashMap<UIContainerManager.UIElement, UIController>();
	}
	
	
	public class UIController
	{
		/**
		 * Easing curves picked by mMovementType; any other value acts as linear.
		 */
		public static final int MOVE_LINEAR = 0;
		public static final int MOVE_SMOOTH = 1;
		public static final int MOVE_SMOOTHEND = 2;
		public static final int MOVE_SMOOTHSTART = 3;
		
		/**
		 * Property codes stored in mPropType. PROP_TOTAL sizes the per-property arrays, so one
		 * controller can hold at most six targets.
		 */
		public static final int PROP_X = 0;
		public static final int PROP_Y = 1;
		public static final int PROP_Z = 2;
		public static final int PROP_ALPHA = 3;
		public static final int PROP_SCALE = 4;
		public static final int PROP_ROT = 5;
		public static final int PROP_TOTAL = 6;
		
		int mStartTime;
		int mEndTime;
		int mTotalTime;
		
		int mNumEnabledProps;
		int [] mPropType = new int[PROP_TOTAL];
		
		/**
		 * Fractional properties are held as ints scaled by 10000, e.g. alpha 0.5 as 5000.
		 */
		int [] mStartProp = new int[PROP_TOTAL];
		int [] mEndProp = new int[PROP_TOTAL];
		int [] mCurrentProp = new int[PROP_TOTAL];
		int [] mTotalProp = new int[PROP_TOTAL];			
		
		int mMovementType;
		
		UIContainerManager.UIElement mElement;
		
		/**
		 * Needed for the tween to run, because reset sets mEndTime to -1, which update skips and
		 * finished treats as never ending. A total_time of 0 puts the end at the start, so the
		 * first update jumps straight to the targets.
		 */
		public void SetTimeTarget(int total_time)
		{
			mStartTime = Game.getFrameTimeMS();
			mTotalTime = total_time;
			mEndTime = mStartTime + total_time;			
		}
		
		public void SetMovementType(int movement_type)
		{
			mMovementType = movement_type;				
		}		
		
		/**
		 * The start value is read from the element now, so the element must already hold its
		 * starting value.
		 */
		public void SetXTarget(int x)
		{
			SetPropTarget(PROP_X, mElement.GetPosX(), x);
		}
		
		public void SetYTarget(int y)
		{
			SetPropTarget(PROP_Y, mElement.GetPosY(), y);			
		}
		
		public void SetZTarget(int z)
		{
			SetPropTarget(PROP_Z, mElement.GetZ(), z);
		}
		
		public void SetAlphaTarget(float alpha)
		{		
			// The cast truncates after scaling, so alpha 0.12345 is stored as 1234.
			SetPropTarget(PROP_ALPHA, (int)(mElement.GetAlpha() * 10000), (int)(alpha * 10000));
		}

		public void SetScaleTarget(float scale)
		{
			SetPropTarget(PROP_SCALE, (int)(mElement.GetScale() * 10000), (int)(scale * 10000));
		}
		
		public void SetRotTarget(float rot)
		{
			SetPropTarget(PROP_ROT, (int)(mElement.GetRot() * 10000), (int)(rot * 10000));
		}
		
		/**
		 * Reuses the slot already holding prop_type, so setting X twice replaces the first target;
		 * otherwise it appends at mNumEnabledProps. The difference is stored so update only
		 * multiplies.
		 */
		private void SetPropTarget(int prop_type, int start, int end)
		{
			int prop_id = 0;
			
			for(;prop_id < mNumEnabledProps;prop_id++)
			{
				if (mPropType[prop_id] == prop_type)
				{
					break;
				}
			}
			
			if (prop_id == mNumEnabledProps)
			{
				mNumEnabledProps++;
			}
			
			mCurrentProp[prop_id] = start;
			mStartProp[prop_id] = start;
			mEndProp[prop_id] = end;
			mTotalProp[prop_id] = end - start;
			mPropType[prop_id] = prop_type;			
		}
		
		/**
		 * Interpolates from elapsed frame time. With 1000 ms total and 500 ms gone, fraction is
		 * 0.5: linear and MOVE_SMOOTH give 0.5, MOVE_SMOOTHEND 0.75, MOVE_SMOOTHSTART 0.25.
		 */
		public void update()
		{
			if (mEndTime != -1)
			{			
				int frame_time = Game.getFrameTimeMS();
				float fraction = (float)(frame_time - mStartTime)/mTotalTime;
				
				// At or past the end the fraction is pinned to 1, so the exact targets are written
				// and nothing overshoots.
				if (frame_time >= mEndTime)
				{
					fraction = 1.0f;
				}
				else
				{
					switch(mMovementType)
					{
					case MOVE_SMOOTH:				
						fraction = fraction * fraction * (3.0f - 2.0f * fraction);
						break;
						
					case MOVE_SMOOTHEND:
						fraction = 1.0f - (1.0f - fraction) * (1.0f - fraction);
						break;
						
					case MOVE_SMOOTHSTART:
						fraction = fraction * fraction;
						break;
					}
				}
				
				for(int prop_id = 0;prop_id < mNumEnabledProps;prop_id++)
				{			
					// Truncating cast: X from 100 to 200 at fraction 0.5 gives 150.
					mCurrentProp[prop_id] = (int)(mStartProp[prop_id] + mTotalProp[prop_id] * fraction);
					
					switch(mPropType[prop_id])
					{
					case PROP_X:
						mElement.SetPosX(mCurrentProp[prop_id]);
						break;
						
					case PROP_Y:
						mElement.SetPosY(mCurrentProp[prop_id]);
						break;
						
					case PROP_Z:
						mElement.SetZ(mCurrentProp[prop_id]);
						break;
						
					case PROP_ALPHA:
						mElement.SetAlpha((float)mCurrentProp[prop_id]/10000);
						break;
						
					case PROP_SCALE:
						mElement.SetScale((float)mCurrentProp[prop_id]/10000);
						break;
						
					case PROP_ROT:
						mElement.SetRot((float)mCurrentProp[prop_id]/10000);
						break;						
					}
				}
				
				// Lets the element react to the new values; a TextElement queues its relayout
				// here.
				mElement.Update();
			}
		}
		
		/**
		 * Clears targets and timing but keeps mElement. Stale array entries past mNumEnabledProps
		 * are ignored.
		 */
		public void reset()
		{
			mMovementType = MOVE_LINEAR;
			mNumEnabledProps = 0;
			mEndTime = -1;			
		}
		
		/**
		 * True only once the frame time is past mEndTime; a controller with no time target never
		 * finishes.
		 */
		public boolean finished()
		{			
			return Game.getFrameTimeMS() > mEndTime && mEndTime != -1;
		}
	}
	
	/**
	 * Returns whether the element had a controller. The pooled controller may later go to another
	 * element, so references to it should be dropped.
	 */
	public boolean DestroyUIController(UIContainerManager.UIElement element)
	{
		UIController controller = mControllers.get(element);
		
		if (controller != null)
		{
			mControllers.remove(element);
			
			mFreeControllers.add(controller);
			
			return	true;		
		}
		
		return false;
	}
	
	public UIController GetUIController(UIContainerManager.UIElement element)
	{
		return mControllers.get(element);
	}
	
	/**
	 * Calling this again for an element with a running tween resets that tween instead of adding a
	 * second controller.
	 */
	public UIController CreateUIController(UIContainerManager.UIElement element)
	{
		// See if one already exists
		UIController controller = mControllers.get(element);
		
		if (controller != null)
		{
			controller.reset();
		}
		else
		{
			if (mFreeControllers.size() > 0)
			{
				controller = mFreeControllers.pop();
			}
			else
			{
				controller = new UIController();
			}
			
			controller.reset();
			controller.mElement = element;
			
			mControllers.put(element, controller);
		}
		
		return controller;
	}
	
	/**
	 * Each controller is updated before it is tested, so a finished one has already written its
	 * end values. iter.remove drops it from the map without breaking the iteration.
	 */
	public void Update()
	{
		if (mControllers.size() != 0)
		{
			Iterator<UIContainerManager.UIElement> iter = mControllers.keySet().iterator();
			
			while (iter.hasNext())
			{
				UIContainerManager.UIElement element = iter.next();
			
				UIController controller = mControllers.get(element);
				
				controller.update();

				if (controller.finished())
				{
					// remove from map and add to free list
					iter.remove();		
					
					mFreeControllers.add(controller);
				}			
			}
		}
	}
	
	/**
	 * Matching is exact and case-sensitive; an unknown name is reported through Assert.msg, and
	 * movement keeps its MOVE_LINEAR start value.
	 */
	public static int GetMovementTypeFromString(String movement_type)
	{
		int movement = UIController.MOVE_LINEAR;
					
		if (movement_type.compareTo("smooth") == 0)
		{
			movement = UIController.MOVE_SMOOTH;
		}
		else if (movement_type.compareTo("linear") == 0)	
		{
			movement = UIController.MOVE_LINEAR;
		}
		else if (movement_type.compareTo("smoothend") == 0)
		{
			movement = UIController.MOVE_SMOOTHEND;
		}
		else if (movement_type.compareTo("smoothstart") == 0)
		{
			movement = UIController.MOVE_SMOOTHSTART;
		}
		else
		{
			Assert.msg("Invalid movement type " + movement_type);
		}
		
		return movement;
	}
}
