package stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GPU, for the start and the tests, which play Android's GL thread with it:
 * glGenTextures and glGenBuffers hand out fresh ids, glGetString(GL_EXTENSIONS) names
 * GL_OES_vertex_buffer_object, and every other call does nothing.
 */
public final class GLStandIn {
    public static GL11 create() {
        final int[] next_id = { 1 };
        return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
                (proxy, method, args) -> {
                    String name = method.getName();
                    if ((name.equals("glGenTextures") || name.equals("glGenBuffers")) && args.length == 3) {
                        int count = (Integer) args[0];
                        int[] ids = (int[]) args[1];
                        for (int index = 0; index < count; index++) {
                            ids[(Integer) args[2] + index] = next_id[0]++;
                        }
                    } else if (name.equals("glGetString") && (Integer) args[0] == GL10.GL_EXTENSIONS) {
                        return "GL_OES_vertex_buffer_object";
                    } else if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (name.equals("equals")) {
                        return proxy == args[0];
                    } else if (name.equals("toString")) {
                        return "GLStandIn";
                    } else if (method.getReturnType() == boolean.class) {
                        return false;
                    } else if (method.getReturnType() == int.class) {
                        return 0;
                    }
                    // Here glGetIntegerv leaves its array untouched and glGetString gives null for
                    // anything but GL_EXTENSIONS, such as GL_VERSION, where a real GL driver fills
                    // in both.
                    return null;
                });
    }
}
