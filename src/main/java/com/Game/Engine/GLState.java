/*
 * Keeps one process-wide GL10 handle in static fields and caches the last texture bind and color
 * sent through it. Redundant binds and color changes are skipped, and viewport and orthographic
 * values are stored where other code can read them. setGL must run whenever the handle changes, so
 * the cache never describes an earlier context.
 */
package com.Game.Engine;

import com.Game.Utils.Assert;

import javax.microedition.khronos.opengles.GL10;

public final class GLState
{
    /**
     * Both constructors overwrite the shared static handle, so every instance sees the same GL;
     * neither resets the cached state the way setGL does.
     */
    public GLState(GL10 gl)
    {
        sGL = gl;
    }

    public GLState()
    {
        sGL = null;
    }

    /**
     * The cached values describe the state of the previous handle; resetting them makes the next
     * bindTexture call reach GL instead of being skipped against a stale match.
     */
    public static final void setGL(GL10 gl)
    {
        sGL = gl;
        sLastBoundTexture = -1;

        mR = -1;
        mG = -1;
        mB = -1;
        mA = -1;

        mOrthoL = 0.0f;
        mOrthoR = 0.0f;
        mOrthoB = 0.0f;
        mOrthoT = 0.0f;
        mOrthoN = 0.0f;
        mOrthoF = 0.0f;

        mViewportX = 0;
        mViewportY = 0;
        mViewportW = 0;
        mViewportH = 0;
    }

    public static final GL10 getGL()
    {
        return sGL;
    }

    /**
     * -1 is the "nothing bound" sentinel set by setGL, so it is rejected as a texture name. The
     * cache ignores target: binding name 5 to a second target right after binding it to the first
     * is skipped.
     */
    public static final void bindTexture(int target, int texture)
    {
        Assert.msg(texture != -1, "Tried to bind to invalid texture");
        if(sLastBoundTexture != texture)
        {
            sGL.glBindTexture(target, texture);
            sLastBoundTexture = texture;
        }
    }

    public static void glViewport(int x, int y, int width, int height)
    {
        mViewportX = x;
        mViewportY = y;
        mViewportW = width;
        mViewportH = height;
        sGL.glViewport(x, y, width, height);
    }

    public static void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar)
    {
        mOrthoL = left;
        mOrthoR = right;
        mOrthoB = bottom;
        mOrthoT = top;
        mOrthoN = zNear;
        mOrthoF = zFar;
        sGL.glOrthof(left, right, bottom, top, zNear, zFar);
    }

    public static void glColor4x(int r, int g, int b, int a)
    {
        // All four channels must match the cache to skip the call, so changing only alpha still
        // reaches GL.
        if(mR != r ||
           mG != g ||
           mB != b ||
           mA != a)
        {
            mR = r;
            mG = g;
            mB = b;
            mA = a;
            sGL.glColor4x(r, g, b, a);
        }
    }

    private static int mR;
    private static int mG;
    private static int mB;
    private static int mA;

    /**
     * These are written only by glOrthof and setGL; GL calls made directly on the handle do not
     * update them.
     */
    public static float mOrthoL;
    public static float mOrthoR;
    public static float mOrthoB;
    public static float mOrthoT;
    public static float mOrthoN;
    public static float mOrthoF;

    public static int mViewportX;
    public static int mViewportY;
    public static int mViewportW;
    public static int mViewportH;

    private static GL10 sGL;
    private static int sLastBoundTexture;
}
