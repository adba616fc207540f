/*
 * Robolectric tests that build the renderer, sprite, texture, text and UI managers by hand on a
 * GameRun's game and drive them frame by frame against a GL that records every call. start() wires
 * the managers into the game, creates the surface and sizes it to 800 by 480, and adds two
 * textures from one font image; finish() ends the run after each test. frame() pairs the game
 * thread's Update and WaitForSwap with one drawFrame on the test thread, so each call stands for
 * one swapped frame. drawnQuad then reads back the corners that frame wrote for one sprite slot,
 * and the assertions check those numbers, GL call counts and the managers' fields.
 */
package com.Game.Engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.Game.AndroidPlatform;
import com.Game.Engine.UI.TextManager;
import com.Game.Engine.UI.UIContainerManager;
import com.Game.Engine.UI.UIControllerManager;
import com.Game.Game;
import com.TalraRix.Fallopio.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ShortBuffer;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

/**
 * The Java rendering path (sprites, text, UI and GLView's GL thread), created here as its caller
 * would create it, beside the running game.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * run owns the game; gl is shared by every frame of a test, so its call counts are totals
     * since start(), not per frame.
     */
    GameRun run;
    Game game;
    MainRenderer renderer;
    GLCalls gl = new GLCalls(true);

    @Before
    public void start() {
        run = new GameRun();
        game = run.game;
        // The managers are set on the game by hand, and the texture and sprite managers are taken
        // from the renderer, so the game and the renderer work on the same instances.
        game.mUIContainerManager = new UIContainerManager(game);
        game.mUIControllerManager = new UIControllerManager();
        renderer = new MainRenderer(game);
        game.mMainRenderer = renderer;
        game.mTextureManager = renderer.mTextureManager;
        game.mSpriteManager = renderer.mSpriteManager;
        // The surface is created first and then sized; the size is in place before any frame is
        // drawn.
        renderer.surfaceCreated(gl.gl);
        renderer.sizeChanged(gl.gl, 800, 480);
        // The same image is added under two names, giving two distinct textures;
        // uiTreeAndAnimation needs both for an SLContainer's two lists.
        renderer.mTextureManager.AddTexture(AndroidPlatform.openFile("sd_font.png"), "sd_font");
        renderer.mTextureManager.AddTexture(AndroidPlatform.openFile("sd_font.png"), "sd_font_2");
    }

    @After
    public void finish() {
        run.finish();
    }

    /** The game thread's update and wait, against one drawFrame on the GL side. */
    private void frame() throws Exception {
        // The game side runs on its own thread because WaitForSwap blocks until a frame is drawn;
        // the test thread spins until that thread parks, and only then draws, so Update has run
        // before drawFrame.
        Thread gameSide = new Thread(() -> {
            renderer.Update();
            renderer.WaitForSwap(game);
        });
        gameSide.start();
        while (gameSide.getState() != Thread.State.WAITING) Thread.yield();
        // The clock moves 40 ms before each draw, so successive frames see time pass.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        renderer.drawFrame(gl.gl);
        // Joining makes sure the game side has been released by the swap before the next frame()
        // starts a new one.
        gameSide.join();
    }

    private short[] drawnQuad(SpriteManager.SpriteList list, int slot) {
        // The private mReadBuffer index picks which of the list's render copies to read, the copy
        // the frame was drawn from.
        SpriteManager.RenderSpriteList drawn = list.mRenderSpriteList[(Integer) ReflectionHelpers.getField(renderer.mSpriteManager, "mReadBuffer")];
        ShortBuffer vertices = ReflectionHelpers.getField(drawn, "mVertexBuffer");
        // Each sprite takes 12 shorts, x, y and z for four corners, so slot n starts at n * 12;
        // elements 6 and 7 are the third corner, which carries the sprite's own position.
        short[] quad = new short[12];
        vertices.position(slot * 12);
        vertices.get(quad);
        // The position goes back to 0 so later reads of the buffer start from its head.
        vertices.position(0);
        return quad;
    }

    /** Textures made on the GL thread; sprites created, moved, rotated, hidden, destroyed. */
    @Test
    public void spritesAreDrawnDoubleBuffered() throws Exception {
        // The width is known as soon as the texture is added, but it is only generated, and its ID
        // logged, once a frame has been drawn.
        TextureManager.Texture font = renderer.mTextureManager.FindTexture("sd_font");
        assertEquals(64, font.mWidth);
        frame();
        assertTrue(font.mGenerated);
        assertTrue(GameRun.logged("RefreshTextureID sd_font " + font.mTextureID));

        SpriteManager sprites = renderer.mSpriteManager;
        // A sprite at x 10, y 20, 16 wide and 8 high: its corners span x 10 to 26 and y 20 to 28.
        SpriteManager.Sprite sprite = sprites.CreateSprite("sd_font", 10, 20, 0, 16, 8, 0, 0, 16, 8);
        SpriteManager.SpriteList list = sprite.factory;
        frame();
        assertArrayEquals(new short[] { 10, 28, 0, 26, 28, 0, 10, 20, 0, 26, 20, 0 }, drawnQuad(list, 0));
        // One draw call in all, because the first frame, before the sprite existed, drew nothing.
        assertEquals(1, gl.count("glDrawElements"));

        // Each change is followed by Update and then a frame, the order every step of this test
        // keeps before reading the quad.
        sprite.SetPos((short) 30, (short) 40);
        sprite.Update();
        frame();
        assertArrayEquals(new short[] { 30, 48, 0, 46, 48, 0, 30, 40, 0, 46, 40, 0 }, drawnQuad(list, 0));

        sprite.SetRot((float) (Math.PI / 2));
        sprite.Update();
        frame();
        // The edges are cut toward zero: 16 * sin gives 15 and -8 * sin gives -7.
        assertArrayEquals(new short[] { 23, 40, 0, 23, 55, 0, 30, 40, 0, 30, 55, 0 }, drawnQuad(list, 0));

        // A hidden sprite keeps its slot, written as twelve zeros, rather than leaving the list.
        sprite.SetVisible(0);
        sprite.Update();
        frame();
        assertArrayEquals(new short[12], drawnQuad(list, 0));

        // other takes slot 1; destroying the first sprite leaves one sprite in the list and moves
        // other into slot 0.
        SpriteManager.Sprite other = sprites.CreateSprite("sd_font", 100, 100, 0, 4, 4, 0, 0, 4, 4);
        frame();
        sprite.Destroy();
        frame();
        assertEquals(1, list.mRenderSpriteList[0].mNumBufferSprites);
        assertEquals(0, other.render_index);
        assertArrayEquals("the moved sprite's quad", new short[] { 100, 104, 0, 104, 104, 0, 100, 100, 0, 104, 100, 0 }, drawnQuad(list, 0));
        // Across every frame drawn, each glPushMatrix has a matching glPopMatrix.
        assertEquals("matrix pushes and pops", gl.count("glPushMatrix"), gl.count("glPopMatrix"));
    }

    /** A GL thread stopped while it waits for EGL leaves the one permit as it found it. */
    @Test
    public void glThreadStoppedBeforeEglKeepsOnePermit() throws Exception {
        // The test holds the single permit, so the new thread parks waiting for it; the interrupt
        // arrives while it is parked there.
        GLView.sEglSemaphore.acquire();
        GLThread thread = new GLThread(null, null);
        thread.start();
        while (thread.getState() != Thread.State.WAITING) Thread.yield();
        thread.interrupt();
        thread.join();
        // After the test hands back its own permit, exactly one must be available: the interrupted
        // thread neither kept a permit nor released one it never got.
        GLView.sEglSemaphore.release();
        assertEquals(1, GLView.sEglSemaphore.availablePermits());
    }

    /** A texture is made once, however many GL frames pass before the next update; removed and added again, it stays made. */
    @Test
    public void texturesAreMadeOncePerUpdate() throws Exception {
        renderer.mTextureManager.AddTexture(AndroidPlatform.openFile("sd_font.png"), "fresh");
        frame();
        // An extra drawFrame with no Update in between; the log must still show only one
        // RefreshTextureID for this texture.
        renderer.drawFrame(gl.gl);
        assertEquals(1, ShadowLog.getLogsForTag("Game").stream().filter(item -> item.msg.startsWith("RefreshTextureID fresh ")).count());

        TextureManager.Texture fresh = renderer.mTextureManager.FindTexture("fresh");
        // A removed texture is not generated by the next frame.
        renderer.mTextureManager.RemoveTexture(fresh);
        frame();
        assertFalse(fresh.mGenerated);
        // Added again, the same Texture object is generated once more after the following frames.
        renderer.mTextureManager.AddTexture(fresh);
        frame();
        frame();
        assertTrue(fresh.mGenerated);
    }

    /** A list at alpha 0.5 is drawn at 0.5 on every frame, though the colour is reset after each. */
    @Test
    public void translucentListKeepsItsAlpha() throws Exception {
        // The second argument is the list's depth and the third its alpha.
        SpriteManager.SpriteList list = renderer.mSpriteManager.CreateSpriteList(renderer.mTextureManager.FindTexture("sd_font"), 1, 0.5f, 4);
        list.CreateSprite(0, 0, 0, 4, 4, 0, 0, 4, 4);
        frame();
        frame();
        // Alpha 0.5 in 16.16 fixed point is 65536 / 2 = 0x8000; two frames must give two such
        // glColor4x calls, so the colour is sent again on each frame.
        assertEquals(2, gl.arguments("glColor4x").stream().filter(args -> (Integer) args[3] == 0x8000).count());
    }

    /** A sprite taken from the pool after one in a container was destroyed is drawn at its own position. */
    @Test
    public void pooledSpriteLeavesTheOldContainer() throws Exception {
        // The first sprite sits in a container at (10, 20) and is destroyed; the next CreateSprite
        // with the same arguments must be drawn at (1, 2), not (11, 22).
        SpriteManager.Sprite placed = renderer.mSpriteManager.CreateSprite("sd_font", 1, 2, 0, 4, 4, 0, 0, 4, 4);
        placed.SetContainer(game.mUIContainerManager.new UIContainer(10, 20, null));
        placed.Destroy();
        SpriteManager.Sprite fresh = renderer.mSpriteManager.CreateSprite("sd_font", 1, 2, 0, 4, 4, 0, 0, 4, 4);
        frame();
        assertEquals(1, drawnQuad(fresh.factory, fresh.render_index)[6]);
        assertEquals(2, drawnQuad(fresh.factory, fresh.render_index)[7]);
    }

    /** WaitForSwap holds the game thread until a frame swaps; AbortWaitForSwap lets it go without one. */
    @Test
    public void abortReleasesTheWaitingGameThread() throws Exception {
        // WaitForSwap alone, with no frame drawn; the thread parks until AbortWaitForSwap lets it
        // go.
        Thread gameSide = new Thread(() -> renderer.WaitForSwap(game));
        gameSide.start();
        while (gameSide.getState() != Thread.State.WAITING) Thread.yield();
        renderer.AbortWaitForSwap();
        // The 5 s bound turns a thread that stays blocked into a failed assertion rather than a
        // hung test.
        gameSide.join(5000);
        assertEquals(Thread.State.TERMINATED, gameSide.getState());
        // No frame was drawn, so the frame count stays at 0.
        assertEquals(0, renderer.mTotalFrames);
    }

    /** Sprite lists stay in descending depth order, also when a list's depth changes. */
    @Test
    public void spriteListsKeepDepthOrder() {
        SpriteManager sprites = renderer.mSpriteManager;
        TextureManager.Texture font = renderer.mTextureManager.FindTexture("sd_font");
        // Depths 5, 1, 3, 3 must be held as 5, 3, 3, 1; the two lists at depth 3 keep their
        // creation order.
        SpriteManager.SpriteList five = sprites.CreateSpriteList(font, 5, 1, 4);
        SpriteManager.SpriteList one = sprites.CreateSpriteList(font, 1, 1, 4);
        SpriteManager.SpriteList three = sprites.CreateSpriteList(font, 3, 1, 4);
        SpriteManager.SpriteList threeAgain = sprites.CreateSpriteList(font, 3, 1, 4);
        assertOrder(five, three, threeAgain, one);
        // Raising list one to depth 9 moves it to the front; the others keep their order.
        one.SetZ(9);
        assertOrder(one, five, three, threeAgain);
        sprites.DestroySpriteList(five);
        assertOrder(one, three, threeAgain);
    }

    private void assertOrder(SpriteManager.SpriteList... lists) {
        // The size is checked too, so a list left over or added twice also fails; elements are
        // compared by identity.
        assertEquals(lists.length, renderer.mSpriteManager.mSpriteListArray.size());
        for (int index = 0; index < lists.length; index++) {
            assertSame(lists[index], renderer.mSpriteManager.mSpriteListArray.get(index));
        }
    }

    /** GLState skips binds and colours that GL already has, until a new GL is set. */
    @Test
    public void glStateSkipsRepeatedCalls() {
        GLCalls calls = new GLCalls(true);
        GLState.setGL(calls.gl);
        // Trace: the second bind of texture 3 and the second colour (1, 2, 3, 4) are skipped,
        // giving one call each.
        GLState.bindTexture(GL10.GL_TEXTURE_2D, 3);
        GLState.bindTexture(GL10.GL_TEXTURE_2D, 3);
        GLState.glColor4x(1, 2, 3, 4);
        GLState.glColor4x(1, 2, 3, 4);
        assertEquals(1, calls.count("glBindTexture"));
        assertEquals(1, calls.count("glColor4x"));
        // New values reach GL, two calls each; setGL with the same GL then clears what is
        // remembered, so repeating 4 and (1, 2, 3, 5) calls again, three each.
        GLState.bindTexture(GL10.GL_TEXTURE_2D, 4);
        GLState.glColor4x(1, 2, 3, 5);
        GLState.setGL(calls.gl);
        GLState.bindTexture(GL10.GL_TEXTURE_2D, 4);
        GLState.glColor4x(1, 2, 3, 5);
        assertEquals(3, calls.count("glBindTexture"));
        assertEquals(3, calls.count("glColor4x"));
    }

    /** One sprite per visible glyph, kerning, newlines, alignment and scale; alignment names give their flags. */
    @Test
    public void textBecomesGlyphSprites() {
        TextManager text = new TextManager(game);
        TextManager.FontInfo font = text.RegisterFont("ui", renderer.mTextureManager.FindTexture("sd_font"));
        // Glyph A is 8 by 10, advances 9 and is drawn 2 higher; the space only advances 4.
        TextManager.CharInfo glyph = font.CreateCharInfo('A');
        glyph.sw = 8;
        glyph.sh = 10;
        glyph.kerning_x = 9;
        glyph.offset_y = 2;
        font.CreateCharInfo(' ').kerning_x = 4;

        TextManager.TextElement element = text.CreateTextElement("A A\nA", font, 100, 200, 0, 0, 1, 1);
        text.Update();
        SpriteManager.SpriteList list = ReflectionHelpers.getField(element, "m_spritelist");
        // Five characters give three sprites, because the space and the newline only move the pen.
        assertEquals(3, list.mNumSprites);
        // First A at x 100 and y 200 - 2 = 198; the second A at 100 + 9 + 4 = 113; the A after the
        // newline starts again at 100, 16 lower.
        int[][] positions = { { 100, 198 }, { 113, 198 }, { 100, 214 } };
        for (int index = 0; index < 3; index++) {
            assertEquals(positions[index][0], list.mRenderMapping[index].GetPosX());
            assertEquals(positions[index][1], list.mRenderMapping[index].GetPosY());
        }

        // Centred lines, the block ending at y 200, at twice the size; a code past the table draws nothing.
        element = text.CreateTextElement("AA\nA\u00ff\u4e00", font, 100, 200, 0, text.getAlignmentFromString("bottom_center"), 2, 1);
        text.Update();
        list = ReflectionHelpers.getField(element, "m_spritelist");
        assertEquals(3, list.mNumSprites);
        // At scale 2 an A advances 18, so the first line is 36 wide and centring on 100 puts it at
        // 82 and 100; the one-glyph second line is 18 wide and starts at 91.
        int[][] aligned = { { 82, 132 }, { 100, 132 }, { 91, 164 } };
        for (int index = 0; index < 3; index++) {
            assertEquals(aligned[index][0], list.mRenderMapping[index].GetPosX());
            assertEquals(aligned[index][1], list.mRenderMapping[index].GetPosY());
        }
        // The drawn width is sw 8 doubled by the scale.
        assertEquals((short) 16, (short) ReflectionHelpers.getField(list.mRenderMapping[0], "w"));

        String[] names = { "top_left", "top_center", "top_right", "center_left", "center_center", "center_right",
                "bottom_left", "bottom_center", "bottom_right" };
        // Each flag adds a vertical bit (top 8, center 16, bottom 32) to a horizontal one (left 1,
        // center 2, right 4); bottom_center is 32 + 2 = 34.
        int[] flags = { 9, 10, 12, 17, 18, 20, 33, 34, 36 };
        for (int index = 0; index < names.length; index++) {
            assertEquals(names[index], flags[index], text.getAlignmentFromString(names[index]));
        }
    }

    /** A text hidden and then shown again is drawn again. */
    @Test
    public void hiddenTextIsDrawnWhenShownAgain() {
        TextManager text = new TextManager(game);
        TextManager.FontInfo font = text.RegisterFont("ui", renderer.mTextureManager.FindTexture("sd_font"));
        font.CreateCharInfo('A').sw = 8;
        TextManager.TextElement element = text.CreateTextElement("AA", font, 0, 0, 0, 0, 1, 1);
        text.Update();
        // Each visibility change goes through element.Update and then text.Update before the text
        // is read.
        element.SetVisible(0);
        element.Update();
        text.Update();
        element.SetVisible(1);
        element.Update();
        text.Update();
        SpriteManager.SpriteList list = ReflectionHelpers.getField(element, "m_spritelist");
        assertEquals(2, list.mNumSprites);
    }

    /** Positions add up through containers; SLContainer reaches its lists; controllers animate. */
    @Test
    public void uiTreeAndAnimation() throws Exception {
        UIContainerManager ui = game.mUIContainerManager;
        UIContainerManager.UIContainer root = ui.new UIContainer(5, 7, null);
        UIContainerManager.UIContainer child = ui.new UIContainer(10, 20, root);
        // Container positions add up: 5 + 10 = 15 and 7 + 20 = 27.
        assertEquals(15, child.GetAbsolutePosX());
        assertEquals(27, child.GetAbsolutePosY());
        SpriteManager.Sprite placed = renderer.mSpriteManager.CreateSprite("sd_font", 1, 2, 0, 4, 4, 0, 0, 4, 4);
        placed.SetContainer(child);
        frame();
        // The sprite at (1, 2) in the child is drawn at 15 + 1 = 16 and 27 + 2 = 29.
        assertEquals(16, drawnQuad(placed.factory, placed.render_index)[6]);
        assertEquals(29, drawnQuad(placed.factory, placed.render_index)[7]);

        UIContainerManager.SLContainer layer = ui.new SLContainer(0, 0, 0, root);
        SpriteManager.SpriteList first = layer.GetSpriteList("sd_font", 2);
        SpriteManager.SpriteList second = layer.GetSpriteList("sd_font_2", 2);
        // Settings made on the SLContainer must reach both lists it handed out: alpha 0.5 as
        // 0x8000, depth 6, viewport width 300 and the ortho's fourth value, 200, as its top.
        layer.SetAlpha(0.5f);
        layer.SetZ(6);
        layer.SetViewport(1, 2, 300, 200);
        layer.SetOrtho(0, 300, 0, 200);
        for (SpriteManager.SpriteList list : new SpriteManager.SpriteList[] { first, second }) {
            assertEquals(0x8000, list.mA);
            assertEquals(6, list.mDepth);
            assertEquals(300, list.mViewportW);
            assertEquals(200, list.mOrthoT);
        }

        while (Game.getFrameTimeMS() != Game.getTimeMS()) run.frame();   // a frame clock that had fallen behind catches up
        UIControllerManager controllers = game.mUIControllerManager;
        String[] curves = { "linear", "smooth", "smoothend", "smoothstart" };
        // Each sprite goes from x 10 to 110 over 100 ms; after 50 ms linear and smooth are halfway
        // at 60, smoothend is ahead at 85 and smoothstart behind at 35.
        int[] halfway = { 60, 60, 85, 35 };
        SpriteManager.Sprite[] moving = new SpriteManager.Sprite[curves.length];
        for (int index = 0; index < curves.length; index++) {
            moving[index] = renderer.mSpriteManager.CreateSprite("sd_font", 10, 0, 0, 4, 4, 0, 0, 4, 4);
            UIControllerManager.UIController controller = controllers.CreateUIController(moving[index]);
            controller.SetMovementType(UIControllerManager.GetMovementTypeFromString(curves[index]));
            controller.SetXTarget(110);
            controller.SetTimeTarget(100);
        }
        // Advancing the clock and running a game frame gives the frame clock the new time before
        // the controllers update.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        run.frame();
        controllers.Update();
        for (int index = 0; index < curves.length; index++) {
            assertEquals(curves[index], halfway[index], moving[index].GetPosX());
        }
        // After 110 ms in all, past the 100 ms target, every sprite sits at 110 and its controller
        // is gone.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60));
        run.frame();
        controllers.Update();
        for (int index = 0; index < curves.length; index++) {
            assertEquals(110, moving[index].GetPosX());
            assertNull("finished", controllers.GetUIController(moving[index]));
        }
    }

    /** Moving a container, as a controller does, moves the sprites of a container nested in it. */
    @Test
    public void movingAContainerMovesNestedSprites() throws Exception {
        UIContainerManager.UIContainer outer = game.mUIContainerManager.new UIContainer(0, 0, null);
        SpriteManager.Sprite placed = renderer.mSpriteManager.CreateSprite("sd_font", 1, 2, 0, 4, 4, 0, 0, 4, 4);
        placed.SetContainer(game.mUIContainerManager.new UIContainer(10, 20, outer));
        frame();
        // Only the outer container moves and updates; the sprite is drawn at 50 + 10 + 1 = 61.
        outer.SetPosX(50);
        outer.Update();
        frame();
        assertEquals(61, drawnQuad(placed.factory, placed.render_index)[6]);
    }
}
