/*
 * Robolectric tests of the model pipeline and of TriStrip. A small VRML crate is parsed into
 * fixed-point buffers and stripped, saved to the app's files, loaded back through a stream that
 * returns at most three bytes per read, and drawn with recorded GL calls both with and without
 * buffer objects. stripTriangles and triangle turn a strip back into the triangles it draws,
 * written from their smallest corner, and the lists are sorted before comparison, so a strip is
 * judged only by which triangles it draws and their winding, not by its index order.
 */
package com.Game.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.Game.Engine.nvtristrip.PrimitiveGroup;
import com.Game.Engine.nvtristrip.TriStrip;
import com.Game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Two unit squares two units apart, each split into two triangles that share a diagonal (0-2
     * and 4-6); the squares share no vertex, so the stripper must join two pieces.
     */
    static final String VRML = "#VRML V2.0 utf8\n"
            + "Shape {\n"
            + "  appearance Appearance { texture ImageTexture { url \"crate.png\" } }\n"
            + "  geometry IndexedFaceSet {\n"
            + "    coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0, 0 1 0, 2 0 0, 3 0 0, 3 1 0, 2 1 0 ] }\n"
            + "    normal Normal { vector [ 0 0 1 ] }\n"
            + "    texCoord TextureCoordinate { point [ 0 0, 1 0, 1 0.25, 0 1 ] }\n"
            + "    coordIndex [ 0, 1, 2, -1, 0, 2, 3, -1, 4, 5, 6, -1, 4, 6, 7, -1 ]\n"
            + "    texCoordIndex [ 0, 1, 2, -1, 0, 2, 3, -1, 0, 1, 2, -1, 0, 2, 3, -1 ]\n"
            + "    normalIndex [ 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1 ]\n"
            + "  }\n"
            + "}\n";

    /** VRML loaded, stripped, saved and loaded back, then drawn through VBOs or client arrays. */
    @Test(timeout = 20000)
    public void loadsStripsSavesAndDrawsAModel() throws Exception {
        Model model = new Model("crate");
        model.loadModelFromVRML(new ByteArrayInputStream(VRML.getBytes("UTF-8")), 2.0f, new Game());
        assertEquals("crate.png", model.mTextureName);
        assertEquals(8, model.mNumVertices);
        assertEquals(4, model.mNumPolys);
        // Index 15 is x of vertex 5, (3, 0, 0): 3 in 16.16 fixed point times the scale 2 is
        // 393216.
        assertEquals(3 * 65536 * 2, model.mVertexBuffer.get(5 * 3));      // x of the sixth vertex, scaled
        // Index 5 is v of the third texture coordinate; 0.25 is flipped to 1 - 0.25 = 0.75.
        assertEquals((int) (0.75f * 65536), model.mTexBuffer.get(2 * 2 + 1));  // v of (1, 0.25), flipped
        // Index 2 is z of the one normal (0, 0, 1), 1.0 in fixed point.
        assertEquals(65536, model.mNormalBuffer.get(2));

        List<String> expected = new ArrayList<String>();
        int[] faces = { 0, 1, 2, 0, 2, 3, 4, 5, 6, 4, 6, 7 };
        float[] points = { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 2, 0, 0, 3, 0, 0, 3, 1, 0, 2, 1, 0 };
        for (int face = 0; face < faces.length; face += 3) {
            String[] corners = new String[3];
            for (int corner = 0; corner < 3; corner++) {
                int vertex = faces[face + corner];
                // Only x and y are compared, because every point has z 0.
                corners[corner] = (int) (points[vertex * 3] * 2 * 65536) + "," + (int) (points[vertex * 3 + 1] * 2 * 65536);
            }
            expected.add(triangle(corners));
        }
        short[] strip = new short[model.mNumStrippedIndices];
        model.mIndexBuffer.get(strip);
        // Buffer equality compares the elements from the position on, so the position goes back to
        // 0 before the buffers are compared below.
        model.mIndexBuffer.position(0);
        List<String> drawn = new ArrayList<String>();
        for (int[] triangle : stripTriangles(toInts(strip))) {
            String[] corners = new String[3];
            for (int corner = 0; corner < 3; corner++) {
                corners[corner] = model.mVertexBuffer.get(triangle[corner] * 3) + "," + model.mVertexBuffer.get(triangle[corner] * 3 + 1);
            }
            drawn.add(triangle(corners));
        }
        Collections.sort(expected);
        Collections.sort(drawn);
        assertEquals(expected, drawn);

        Context context = RuntimeEnvironment.getApplication();
        model.saveModel("crate.bin", context);
        Model copy = new Model("copy");
        // Read back three bytes at a time, as a compressed resource may give them (the timeout: a
        // failed Assert parks its thread).
        copy.loadModelFromBin(new FilterInputStream(context.openFileInput("crate.bin")) {
            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                // Capping each read at three bytes makes the loader cope with short reads instead
                // of assuming one read fills its request.
                return super.read(bytes, offset, Math.min(length, 3));
            }
        }, context);
        assertEquals(model.mNumIndices, copy.mNumIndices);
        assertEquals(model.mNumStrippedIndices, copy.mNumStrippedIndices);
        assertEquals(model.mNumVertices, copy.mNumVertices);
        // These compare the buffers' remaining contents, so the reload must reproduce every value,
        // not just the counts.
        assertEquals(model.mVertexBuffer, copy.mVertexBuffer);
        assertEquals(model.mNormalBuffer, copy.mNormalBuffer);
        assertEquals(model.mTexBuffer, copy.mTexBuffer);
        assertEquals(model.mIndexBuffer, copy.mIndexBuffer);

        // Only the texture's ID is set; draw is given ID 7 to bind.
        TextureManager.Texture texture = new TextureManager(null).new Texture();
        texture.mTextureID = 7;
        for (boolean vbo : new boolean[] { true, false }) {
            GLCalls calls = new GLCalls(vbo);
            GLState.setGL(calls.gl);
            Model drawnModel = new Model("drawn");
            // Each pass loads from a fresh copy of the saved bytes.
            drawnModel.loadModelFromBin(new ByteArrayInputStream(context.openFileInput("crate.bin").readAllBytes()), context);
            drawnModel.setTexture(texture);
            drawnModel.draw(calls.gl);
            assertEquals(vbo, drawnModel.mVBO);
            // With the recorder's extensions string emptied, no buffer objects are made and the
            // model draws from client arrays; either way the whole strip is one glDrawElements.
            assertEquals(vbo ? 4 : 0, calls.count("glGenBuffers"));
            assertEquals(1, calls.count("glDrawElements"));
        }
    }

    /** glBufferData is given each buffer's byte size; an extension name matches up to the string's end. */
    @Test
    public void buffersAndExtensionsAreSizedRight() throws Exception {
        Model model = new Model("crate");
        model.loadModelFromVRML(new ByteArrayInputStream(VRML.getBytes("UTF-8")), 1.0f, new Game());
        GLCalls calls = new GLCalls(true);
        model.generateHardwareBuffers(calls.gl);
        assertEquals(4, calls.count("glBufferData"));
        for (Object[] args : calls.arguments("glBufferData")) {
            Buffer buffer = (Buffer) args[2];
            // Two bytes per element for a ShortBuffer, four for the others: an 8-element int
            // buffer must be sent as 32 bytes.
            assertEquals((buffer instanceof ShortBuffer ? 2 : 4) * buffer.remaining(), args[1]);
        }
        // The name is absent; the next check finds a name that ends the string with no trailing
        // space.
        assertFalse(model.checkExtension("GL_OES_vertex_buffer_object", "GL_OES_byte_coordinates GL_OES_fixed_point"));
        assertTrue(model.checkExtension("GL_OES_fixed_point", "GL_OES_byte_coordinates GL_OES_fixed_point"));
    }

    /** Pieces that share no edge still come out as one strip that draws each triangle once. */
    @Test
    public void separatePiecesMakeOneStrip() {
        // Triangles (3, 4, 5) and (5, 4, 6) share edge 4-5; (0, 1, 2) and (7, 8, 9) stand alone,
        // so three pieces must be joined by degenerate triangles.
        int[] triangles = { 0, 1, 2, 3, 4, 5, 5, 4, 6, 7, 8, 9 };
        PrimitiveGroup[] groups = new TriStrip().generateStrips(triangles);
        assertEquals(1, groups.length);
        List<String> drawn = new ArrayList<String>();
        for (int[] triangle : stripTriangles(Arrays.copyOf(groups[0].indices, groups[0].numIndices))) {
            drawn.add(triangle(new String[] { "" + triangle[0], "" + triangle[1], "" + triangle[2] }));
        }
        Collections.sort(drawn);
        // 5 4 6 written from its smallest corner is 4 6 5.
        assertEquals(Arrays.asList("0 1 2", "3 4 5", "4 6 5", "7 8 9"), drawn);
    }

    /** The triangles a strip draws, odd ones with their first two corners swapped, degenerate ones left out. */
    static List<int[]> stripTriangles(int[] strip) {
        List<int[]> triangles = new ArrayList<int[]>();
        // Trace for strip 0 1 2 3: window 0 gives 0 1 2 and window 1, being odd, gives 2 1 3,
        // which keeps the same winding.
        for (int index = 0; index + 2 < strip.length; index++) {
            int a = strip[index], b = strip[index + 1], c = strip[index + 2];
            // A window with a repeated index draws nothing; these are the joins between pieces.
            if (a == b || b == c || a == c) continue;
            triangles.add(index % 2 == 0 ? new int[] { a, b, c } : new int[] { b, a, c });
        }
        return triangles;
    }

    /** A triangle's corners written from its smallest one, so that only the winding counts. */
    static String triangle(String[] corners) {
        // The corners are only rotated, never reordered, so two triangles compare equal only with
        // the same winding; strings compare as text, so "10" comes before "9".
        int first = 0;
        for (int corner = 1; corner < 3; corner++) {
            if (corners[corner].compareTo(corners[first]) < 0) first = corner;
        }
        return corners[first] + " " + corners[(first + 1) % 3] + " " + corners[(first + 2) % 3];
    }

    static int[] toInts(short[] values) {
        int[] ints = new int[values.length];
        for (int index = 0; index < values.length; index++) ints[index] = values[index];
        return ints;
    }
}
