package com.Game.Engine;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import stubs.GLStandIn;

/**
 * Test helper: the GL stand-in with each call's name and arguments recorded; without VBOs it names
 * no extension.
 */
public class GLCalls {
    public final List<String> calls = new ArrayList<String>();
    public final List<Object[]> arguments = new ArrayList<Object[]>();
    public final GL11 gl;

    public GLCalls(boolean vbo) {
        GL11 standIn = GLStandIn.create();
        gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, (proxy, method, args) -> {
            calls.add(method.getName());
            arguments.add(args);
            if (!vbo && method.getName().equals("glGetString") && (Integer) args[0] == GL10.GL_EXTENSIONS) return "";
            return method.invoke(standIn, args);
        });
    }

    public int count(String name) {
        return Collections.frequency(calls, name);
    }

    /** The arguments of each call to the named method, in order. */
    public List<Object[]> arguments(String name) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (int index = 0; index < calls.size(); index++) {
            if (calls.get(index).equals(name)) found.add(arguments.get(index));
        }
        return found;
    }
}
