/*
 * Turns strings into sprites drawn from a font texture. Fonts are registered by name as FontInfo
 * tables of per-character CharInfo entries, and CreateTextElement builds a TextElement, stores its
 * properties and puts it on the dirty list. Nothing is drawn until TextManager.Update runs. That
 * call runs each queued element's update() to lay out its glyphs as sprites in a SpriteManager
 * sprite list, then empties the queue. Text elements are UI elements, so containers supply their
 * parent offset and UI controllers can animate them, each tween step queuing the element again
 * through Update().
 */
package com.Game.Engine.UI;

import com.Game.Engine.SpriteManager;
import com.Game.Engine.TextureManager;
import com.Game.Game;
import com.Game.Utils.Assert;
import com.Game.Utils.FastArrayList;

import java.util.HashMap;

public class TextManager
{
	/**
	 * Every live TextElement; the TextElement constructor adds to it and Destroy removes from it.
	 */
	FastArrayList<TextElement> mTextElements;
	
	/**
	 * Elements waiting for layout. Each appears at most once, because Update() only adds while
	 * m_dirty is false, and TextManager.Update empties the list.
	 */
	FastArrayList<TextElement> mTextElementsDirtyList;
	
	int mNumFontInfos;
	
	final int MAX_NUM_FONTINFOS = 8;
	
	private Game mGame;
	
	public TextureManager mTextureManager;
	
	public SpriteManager mSpriteManager;
	
	
	public TextManager(Game game)
	{
		mTextElements = new FastArrayList<TextElement>();	
		
		mTextElementsDirtyList = new FastArrayList<TextElement>();
		
		mNumFontInfos = 0;
		
		mFontInfoMap = new HashMap<String, FontInfo>();
		
		mGame = game;
		
		// The game's sprite and texture managers are read only here, so they must already be set
		// on the game when this manager is built.
		mSpriteManager = game.mSpriteManager;
		
		mTextureManager = game.mTextureManager;
	}
	
	HashMap<String, FontInfo> mFontInfoMap;
	
	/**
	 * Registering a name again replaces the earlier FontInfo in the map. The returned FontInfo
	 * holds no characters until the caller adds them with CreateCharInfo.
	 */
	public FontInfo RegisterFont(String font_name, TextureManager.Texture texture)
	{
		FontInfo fontinfo = new FontInfo();
		
		fontinfo.texture = texture;
		
		mFontInfoMap.put(font_name, fontinfo);
		
		return fontinfo;
	}
	
	/**
	 * Returns null for a name that was never registered.
	 */
	FontInfo GetFontInfo(String font_name)
	{
		return mFontInfoMap.get(font_name);
	}
	
	/**
	 * A positioned string. Its setters only store values; the sprites are rebuilt later, when
	 * Update() queues it and TextManager.Update calls update().
	 */
	public class TextElement extends UIContainerManager.UIElement
	{
		/**
		 * Bit flags: one horizontal and one vertical flag are OR-ed into m_text_alignment. Left
		 * and top have no code of their own and apply whenever neither other flag of their axis is
		 * set.
		 */
		public static final int TEXTALIGN_H_LEFT = 1;
		public static final int TEXTALIGN_H_CENTER = 2;
		public static final int TEXTALIGN_H_RIGHT = 4;
		public static final int TEXTALIGN_V_TOP = 8;
		public static final int TEXTALIGN_V_CENTER = 16;
		public static final int TEXTALIGN_V_BOTTOM = 32;		
		
		/**
		 * Null until the first visible layout; its capacity is m_numsprites.
		 */
		SpriteManager.SpriteList m_spritelist; 
		
		FontInfo m_fontinfo;
		
		/**
		 * True while the element sits on the dirty list.
		 */
		boolean m_dirty;
		
		public int m_text_alignment;
		
		public String m_text;
		public short m_pos_x, m_pos_y, m_pos_z;
		public float m_scale;
		public float m_alpha;
		
		public int m_visible;
		
		public float m_rot;
		/**
		 * Only stored and returned by SetAlignment/GetAlignment; layout reads m_text_alignment
		 * instead.
		 */
		public int m_alignment;
		
		public int m_numsprites;
		
		public TextElement(FontInfo fontinfo)
		{
			// UIElement is an inner class of UIContainerManager, so the qualified super call
			// supplies the game's container manager as its enclosing instance.
			mGame.mUIContainerManager.super();
			
			m_spritelist = null;
			
			m_dirty = false;
			
			m_fontinfo = fontinfo;			
			
			m_visible = 1;
			
			mTextElements.add(this);
		}
		
		/**
		 * Positions are cast to short, so values outside -32768..32767 wrap. The final Update()
		 * queues the first layout.
		 */
		public void SetProps(String text, int pos_x, int pos_y, int pos_z, int text_alignment, 
								float scale, float alpha)
		{
			m_text = text;
			m_pos_x = (short) pos_x;
			m_pos_y = (short) pos_y;
			m_pos_z = (short) pos_z;
			m_text_alignment = text_alignment;
			m_scale = scale;
			m_alpha = alpha;
			
			Update();
		}
		
		/**
		 * Only stores the text; call Update() afterwards or the sprites keep showing the old
		 * string.
		 */
		public void SetText(String text)
		{
			m_text = text;
		}
		
		/**
		 * Releases the sprite list and leaves both manager lists before UIElement.Destroy frees
		 * any controller and detaches from the parent.
		 */
		public void Destroy()
		{
			if (m_spritelist != null)
			{
				mSpriteManager.DestroySpriteList(m_spritelist);
				m_spritelist = null;
			}
			
			mTextElements.remove_unordered_fast(this);
						
			mTextElementsDirtyList.remove_unordered_fast(this);
			
			super.Destroy();
		}
		
		/**
		 * Called by SetProps and by UI controllers after each tween step; the m_dirty check queues
		 * the element only once until it is laid out.
		 */
		@Override
		public void Update()
		{
			if (!m_dirty)
			{
				mTextElementsDirtyList.add(this);
				m_dirty = true;
			}			
		}
		
		/**
		 * Lays the text out as sprites; m_text must be non-null here. A hidden element keeps its
		 * sprite list but clears its sprites. Clearing m_dirty at the end lets the next Update()
		 * queue it again.
		 */
		public void update()
		{
			if (m_visible != 0)
			{						
				int num_chars = m_text.length();
				
				if (m_spritelist == null)
				{
					// Five spare slots let slightly longer text reuse the list: "Score" gets 10
					// slots, a later 10-character string still fits, and an 11-character one
					// recreates the list with 16.
					m_numsprites = num_chars + 5;
					
					m_spritelist = mSpriteManager.CreateSpriteList(m_fontinfo.texture, 
													m_pos_z, 
													m_alpha, 
													m_numsprites);
				}
				else if (num_chars > m_numsprites)
				{
					m_numsprites = num_chars + 5;
					
					if (m_spritelist != null)
					{
						mSpriteManager.DestroySpriteList(m_spritelist);
						m_spritelist = null;
					}
					
					m_spritelist = mSpriteManager.CreateSpriteList(m_fontinfo.texture, 
							m_pos_z, 
							m_alpha, 
							m_numsprites);					
				}
				else
				{				
					// On a reused list the old glyphs are dropped and alpha and z are reapplied,
					// since CreateSpriteList only receives them when a list is made.
					m_spritelist.DestroyAllSprites();
					m_spritelist.SetAlpha(m_alpha);
					m_spritelist.SetZ(m_pos_z);
				}
				
				short pos_x = m_pos_x;
				short pos_y = m_pos_y;
				
				// Offsets accumulate up the whole container chain: a parent at x 5 inside a
				// container at x 10 moves the text by 15.
				if (mParent != null)
				{
					pos_x += mParent.GetAbsolutePosX();
					pos_y += mParent.GetAbsolutePosY();
				}
				
				// Point that each new line is aligned to
				short line_start_x = pos_x;
				pos_x = LineStartX(line_start_x, 0);
				
				// A centred block starts half its lines back along the line direction, a bottom
				// one all of them, so that it ends at the position.
				int num_lines = 1;
				for (int index = 0;index < num_chars; index++)
				{
					if (m_text.charAt(index) == '\n') num_lines++;
				}
				// pos_y is a short, so these compound assignments truncate. Two lines with
				// mNewLineY 16 at scale 1 subtract 16 from pos_y when centred and 32 when
				// bottom-aligned.
				if ((m_text_alignment & TEXTALIGN_V_CENTER) != 0) pos_y -= num_lines * m_fontinfo.mNewLineY * m_scale / 2;
				if ((m_text_alignment & TEXTALIGN_V_BOTTOM) != 0) pos_y -= num_lines * m_fontinfo.mNewLineY * m_scale;
				
				SpriteManager.SpriteList spritelist = m_spritelist;
				
				// One sprite per visible glyph, wrapping on newlines
				for (int index = 0;index < num_chars; index++)
				{
					if (m_text.charAt(index) == '\n')
					{						
						// After a newline the start of the next line is measured from the
						// character after it, and pos_y advances by one scaled line height.
						pos_x = LineStartX(line_start_x, index + 1);
						
						pos_y += m_fontinfo.mNewLineY * m_scale;
					}
					else 
					{
						// Codes without a CharInfo, and codes past the table, are skipped without
						// moving the pen.
						CharInfo info = m_fontinfo.GetCharInfo(m_text.charAt(index));
						
						if (info != null)
						{
							// A glyph with zero width creates no sprite but still advances the pen
							// by its kerning_x below.
							if (info.sw != 0)
							{
								// Scaled offsets are added to x but subtracted from y. The sprite
								// is sw by sh times the scale and maps the texture rectangle tx,ty
								// to tx2,ty2.
								spritelist.CreateSprite((int) (pos_x + info.offset_x * m_scale), 
																(int) (pos_y - info.offset_y * m_scale), 
																0, 
																(int) (info.sw * m_scale), 
																(int) (info.sh * m_scale), 
																info.tx, 
																info.ty, 
																info.tx2, 
																info.ty2);
							}
							
							// pos_x is a short, so each scaled advance is truncated.
							pos_x += info.kerning_x * m_scale;
						}
					}
				}
			}
			else
			{
				if (m_spritelist != null)
				{
					m_spritelist.DestroyAllSprites();					
				}						
			}			
			m_dirty = false;
		}
		
		/**
		 * Where the line starting at index begins: at x when left-aligned, half its scaled width
		 * before x when centred and all of it before x when right-aligned.
		 */
		short LineStartX(short x, int index)
		{
			// The width is the unscaled sum of kerning_x up to the next newline. With three glyphs
			// of kerning 8 at scale 2 it is 24, so centred text starts at x - 24 and right-aligned
			// text at x - 48. If both bits are set, centre is checked first and wins.
			int width = 0;
			for (;index < m_text.length() && m_text.charAt(index) != '\n'; index++)
			{
				CharInfo info = m_fontinfo.GetCharInfo(m_text.charAt(index));
				if (info != null) width += info.kerning_x;
			}
			if ((m_text_alignment & TEXTALIGN_H_CENTER) != 0) return (short) (x - width * m_scale / 2);
			if ((m_text_alignment & TEXTALIGN_H_RIGHT) != 0) return (short) (x - width * m_scale);
			return x;
		}
		

		public void SetAlpha(float alpha)
		{
			m_alpha = alpha;
		}
		
		public void SetPos(int x, int y)
		{
			m_pos_x = (short) x;
			m_pos_y = (short) y;			
		}
		
		public void SetScale(float scale)
		{
			m_scale = scale;
		}
		
		public void SetZ(int z)
		{
			m_pos_z = (short) z;
		}
		
		public void SetPosX(int x)
		{
			m_pos_x = (short) x;
		}
		
		public void SetPosY(int y)
		{
			m_pos_y = (short) y;
		}
		
		public void SetRot(float rot)
		{
			m_rot = rot;			
		}
		
		public float GetAlpha()
		{
			return m_alpha;
		}
		
		public int GetPosX()
		{
			return m_pos_x;
		}
		
		public int GetPosY()
		{
			return m_pos_y;
		}
		
		public float GetScale()
		{
			return m_scale;
		}
		
		public int GetZ()
		{
			return m_pos_z;
		}		
		
		public float GetRot()
		{
			return m_rot;
		}
		
		public int GetAlignment()
		{
			return m_alignment;
		}
		
		public int GetVisible()
		{
			return m_visible;
		}		
		
		public void SetAlignment(int alignment)
		{
			m_alignment = alignment;
		}
		
		public void SetVisible(int pvisible)
		{
			m_visible = pvisible;			
		}		
	}
	
	/**
	 * One glyph: texture rectangle tx,ty to tx2,ty2, sprite size sw by sh, pen advance kerning_x
	 * and drawing offset offset_x, offset_y, all in unscaled units.
	 */
	public class CharInfo
	{
		public float tx, ty;
		public float tx2, ty2;		
		public short sw, sh;
		public short kerning_x;
		public short offset_x, offset_y;			
	}	
	
	public class FontInfo
	{
		TextureManager.Texture texture;
		/**
		 * Codes 0 to 254 have slots; GetCharInfo treats any higher code as missing.
		 */
		final int NUM_CHARS = 255;
		CharInfo[] chars;		
		short mNewLineY; 
		
		public FontInfo()
		{
			chars = new CharInfo[NUM_CHARS];
			
			// Line height used until SetNewLineY changes it.
			mNewLineY = 16;
		}
		
		/**
		 * A second call for the same char returns the existing entry, so repeated calls edit one
		 * CharInfo. ch must be below NUM_CHARS or the array index throws.
		 */
		public CharInfo CreateCharInfo(char ch)
		{
			if (chars[ch] == null)
			{
				chars[ch] = new CharInfo();				
			}
			
			return chars[ch];
		}
		
		/**
		 * Returns null for a code without a CharInfo or at or past NUM_CHARS.
		 */
		CharInfo GetCharInfo(char ch)
		{
			return ch < NUM_CHARS ? chars[ch] : null;
		}
		
		public void SetNewLineY(short newliney)
		{
			mNewLineY = newliney;
		}
	}	
	
	/**
	 * Creates the element and queues its first layout; nothing is drawn until the next
	 * TextManager.Update.
	 */
	public TextElement CreateTextElement(String text, 
										 FontInfo fontinfo, 
										 int pos_x, int pos_y, int pos_z, int alignment, 
										 float scale, float alpha)
	{
		TextElement textelement = new TextElement(fontinfo);
		
		textelement.SetProps(text, pos_x, pos_y, pos_z, alignment, scale, alpha);
		
		return textelement;
	}
	
	public void DestroyTextElement(TextElement textelement)
	{
		textelement.Destroy();
	}
	
	
	/**
	 * Lays out every queued element that is still dirty, then empties the queue. update() clears
	 * each m_dirty, so the next change queues the element again.
	 */
	public void Update()
	{
		int count = mTextElementsDirtyList.size();
		
		for(int index = 0;index < count; index++)
		{
			TextElement textelement = mTextElementsDirtyList.get(index);
			
			if (textelement.m_dirty)
			{
				textelement.update();
			}
		}	
		
		mTextElementsDirtyList.reset();
	}

	/**
	 * Only logs when the manager is collected.
	 */
	protected void finalize() throws Throwable
	{
		super.finalize();
		
		Game.AddLogFinalize("TextManager finalize");
	}
	
	/**
	 * Maps a name such as "bottom_right" to TEXTALIGN_H_RIGHT | TEXTALIGN_V_BOTTOM (4 | 32 = 36).
	 * Matching is exact and case-sensitive. An unknown name is reported through Assert.msg, and
	 * alignment keeps its top-left start value (1 | 8 = 9).
	 */
	public int getAlignmentFromString(String align)
	{
		int alignment = (TextElement.TEXTALIGN_H_LEFT | TextElement.TEXTALIGN_V_TOP);
		
		if (align.compareTo("top_left") == 0)
		{
			alignment = (TextElement.TEXTALIGN_H_LEFT | TextElement.TEXTALIGN_V_TOP);
		}
		else if (align.compareTo("top_center") == 0)
		{
			alignment = (TextElement.TEXTALIGN_H_CENTER | TextElement.TEXTALIGN_V_TOP);
		}
		else if (align.compareTo("top_right") == 0)
		{
			alignment = (TextElement.TEXTALIGN_H_RIGHT | TextElement.TEXTALIGN_V_TOP);
		}
		else if (align.compareTo("center_left") == 0)
		{
			alignment = (TextElement.TEXTALIGN_H_LEFT | TextElement.TEXTALIGN_V_CENTER);
		}
		else if (align.compareTo("center_center") == 0)
		{
			alignment = (TextElement.TEXTALIGN_H_CENTER | TextElement.TEXTALIGN_V_CENTER);
		}
		else if (align.compareTo("center_right") == 0)
		{
			alignment = (TextElement.TEXTALIGN_H_RIGHT | TextElement.TEXTALIGN_V_CENTER);
		}
		else if (align.compareTo("bottom_left") == 0)
		{
			alignment = (TextElement.TEXTALIGN_H_LEFT | TextElement.TEXTALIGN_V_BOTTOM);
		}
		else if (align.compareTo("bottom_center") == 0)
		{
			alignment = (TextElement.TEXTALIGN_H_CENTER | TextElement.TEXTALIGN_V_BOTTOM);
		}
		else if (align.compareTo("bottom_right") == 0)
		{
			alignment = (TextElement.TEXTALIGN_H_RIGHT | TextElement.TEXTALIGN_V_BOTTOM);
		}		
		else
		{
			Assert.msg(false, "Bad alignment string " + align);
		}
		
		return alignment;			
	}
}
