/*
 * Loads a textured triangle mesh and draws it with OpenGL ES 1.x. loadModelFromVRML parses
 * positions, normals, texture coordinates and their per-corner index lists from VRML text. It
 * merges them into one index per distinct corner, optionally turns the triangles into a single
 * strip, and fills direct native-order buffers with 16.16 fixed-point values. saveModel writes
 * those buffers and counts to a binary file, and loadModelFromBin reads them back in the same
 * order; both must run with the same mFastFormat value. draw uploads the buffers to hardware on
 * its first call when the VBO extension is present, and otherwise draws from the client-side
 * buffers.
 */
package com.Game.Engine;

import android.content.Context;
import android.util.Log;

import com.Game.Engine.nvtristrip.PrimitiveGroup;
import com.Game.Engine.nvtristrip.TriStrip;
import com.Game.Game;
import com.Game.Utils.Assert;
import com.Game.Utils.StringParse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Model
{
  /**
   * Triangle count, mNumIndices / 3 after a VRML load.
   */
  public int mNumPolys;
  public String mName;
  /**
   * Taken from the first url string after the ImageTexture block; draw binds the texture handed to
   * setTexture, not this name.
   */
  public String mTextureName;

  /**
   * Positions as 16.16 fixed-point ints, three per vertex; the capacity is exactly the element
   * count, which saving and uploading rely on.
   */
  public IntBuffer mVertexBuffer;
  public IntBuffer mTexBuffer;
  /**
   * Null when no normals were loaded; draw, saveModel and generateHardwareBuffers all test for
   * null to skip lighting and the normal data.
   */
  public IntBuffer mNormalBuffer;
  /**
   * Holds the strip indices when mStrip is set, otherwise the plain triangle list; it is drawn as
   * GL_UNSIGNED_SHORT.
   */
  public ShortBuffer mIndexBuffer;
  public TextureManager.Texture mTexture;

  /**
   * Length of the triangle-list index array, three per triangle.
   */
  public int mNumIndices;
  /**
   * Set by strip or by a binary load; a VRML load with mStrip off leaves it unchanged.
   */
  public int mNumStrippedIndices;

  public int mNumVertices;

  /**
   * Light values loaded into GL_LIGHT0 on every draw that has normals; a w of 1 in the position
   * makes a positional light at (10, 10, 0).
   */
  float[] mLightAmbient = { 0.2f, 0.2f, 0.2f, 1.0f };
  float[] mLightDiffuse = { 1.0f, 1.0f, 1.0f, 1.0f };
  float[] mLightPosition = { 10.0f, 10.0f, 0.0f, 1.0f };

  float[] mMatAmbient = { 1.0f, 1.0f, 1.0f, 1.0f };
  float[] mMatDiffuse = { 1.0f, 1.0f, 1.0f, 1.0f };

  /**
   * GL buffer names from glGenBuffers; zero means nothing has been uploaded, and mVertBufferIndex
   * alone is the flag that draw and generateHardwareBuffers check.
   */
  private int mVertBufferIndex;
  private int mTexBufferIndex;
  private int mNormalBufferIndex;
  private int mIndexBufferIndex;

  public boolean mStrip;
  /**
   * Cleared when the VBO extension is missing or glGenBuffers throws, after which draw uses client
   * arrays.
   */
  public boolean mVBO;
  /**
   * True writes and reads each buffer as a raw native-order byte dump; false uses
   * DataOutputStream's per-element big-endian form. A file must be read with the value it was
   * written with.
   */
  public boolean mFastFormat;

  /**
   * Progress and cancel contract; loadModelFromVRML calls methods of the same names on its Game
   * argument between stages.
   */
  public interface ProgressCallback
  {
    public void setProgressMessage(String message);
    public boolean getAbortState();
  }

  public Model(String name)
  {
    mNormalBuffer = null;

    mVertBufferIndex = 0;
    mTexBufferIndex = 0;
    mNormalBufferIndex = 0;
    mIndexBufferIndex = 0;

    // All three options default to on; callers change them before loading or drawing.
    mStrip = true;
    mVBO = true;
    mFastFormat = true;

    mName = name;
    Game.AddLog("Model constructor " + mName);
  }

  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    Game.AddLogFinalize("Model finalize " + mName);
  }

  /**
   * Each stage posts a message and returns early if abort is requested, so an aborted load can
   * leave counts set without matching buffers.
   */
  public void loadModelFromVRML(InputStream istream, float scale, Game callback)
  {
    // Fixed at true, so this method always reads and merges normals.
    boolean read_normals = true;

    int index;

    short indices[];
    float vertices[];
    float uvs[];
    float normals[] = null;

    short uvindices[];
    short normalindices[] = null;

    callback.setProgressMessage("Reading Vertices");
    if(callback.getAbortState()) return;


    // The sections are looked up in a fixed sequence: texture url, coordinates, normals, UVs, then
    // the coordIndex, texCoordIndex and normalIndex lists.
    StringParse input = new StringParse(istream); 

    // Pull out texture names
    input.jumpTo("texture ImageTexture {");
    input.jumpTo("url \"");
    Integer pos1 = input.getPos();
    input.jumpTo("\"");
    Integer pos2 = input.getPos();

    mTextureName = new String(input.m_string).substring(pos1, pos2 - 1);  // Index bounds!

    // Vertices
    input.jumpTo("Coordinate { point [");
    // The count sizes the array before the loop reads the same numbers in order.
    int num_items = input.countFloats();
    vertices = new float[num_items];

    index = 0;
    while(input.jumpFloat())
    {
      // Only positions are scaled; normals and UVs are kept as read.
      vertices[index++] = input.readFloat() * scale;
    }

    // Normals
    if(read_normals)
    {
    callback.setProgressMessage("Reading Normals");
    if(callback.getAbortState()) return;

      input.jumpTo("normal Normal { vector [");
      num_items = input.countFloats();
      normals = new float[num_items];

      index = 0;
      while(input.jumpFloat())
      {
        normals[index++] = input.readFloat();
      }
    }

    // UVs
    input.jumpTo("TextureCoordinate { point [");

    callback.setProgressMessage("Reading UVs");
    if(callback.getAbortState()) return;

    // The count covers both numbers of every pair, and each loop pass reads one pair.
    num_items = input.countFloats();
    uvs = new float[num_items];

    index = 0;
    while(input.jumpFloat())
    {
      uvs[index++] = input.readFloat();
      // The second coordinate is flipped, e.g. 0.25 becomes 0.75.
      uvs[index++] = 1.0f - input.readFloat();
    }

    // Indices
    callback.setProgressMessage("Reading Indices");
    if(callback.getAbortState()) return;


    input.jumpTo("coordIndex [");
    // Counts every number in the list, including the -1 that ends each face.
    int index_count = input.countFloats();
    // Each face must be a triangle written as four numbers (three corners plus the terminator),
    // e.g. 8 numbers give 2 triangles and 6 indices.
    int size = (index_count / 4) * 3;
    indices = new short[size];

    // The UV and normal index lists are used at the same positions, so they must have as many
    // entries as this one.
    mNumIndices = size;
    mNumPolys = mNumIndices / 3;

    // Index
    index = 0;
    while(input.jumpFloat())
    {
      indices[index++] = (short)input.readFloat();
      indices[index++] = (short)input.readFloat();
      indices[index++] = (short)input.readFloat();

      // Discards the face terminator.
      input.readFloat();
    }

    // UV indices
    callback.setProgressMessage("Reading UV Indices");
    if(callback.getAbortState()) return;

    // Parsed in the same four-numbers-per-face form as coordIndex.
    input.jumpTo("texCoordIndex [");
    index_count = input.countFloats();
    size = (index_count / 4) * 3;

    uvindices = new short[size];

    // Index
    index = 0;

    while(input.jumpFloat())
    {
      uvindices[index++] = (short)input.readFloat();
      uvindices[index++] = (short)input.readFloat();
      uvindices[index++] = (short)input.readFloat();

      input.readFloat();
    }

    // Normal indices
    if(read_normals)
    {
    callback.setProgressMessage("Reading Normal Indices");
    if(callback.getAbortState()) return;

      input.jumpTo("normalIndex [");
      index_count = input.countFloats();
      size = (index_count / 4) * 3;

      normalindices = new short[size];

      // Index
      index = 0;

      while(input.jumpFloat())
      {
        normalindices[index++] = (short)input.readFloat();
        normalindices[index++] = (short)input.readFloat();
        normalindices[index++] = (short)input.readFloat();

        input.readFloat();
      }
    }

    callback.setProgressMessage("Merging Vertices");
    if(callback.getAbortState()) return;

    // In the worst case every corner is distinct, so the new arrays are sized for mNumIndices
    // vertices and trimmed once the real count is known.
    short new_indices[] = new short[mNumIndices];
    float new_vertices[] = new float[mNumIndices * 3];    
    float new_uvs[] = new float[mNumIndices * 2];

    // Merge indices so we have one index for vertex position + texture coordinate pair
    if(read_normals)
    {
      float new_normals[] = new float[mNumIndices * 3];
      mNumVertices = merge_indices_with_normals(indices, uvindices, normalindices,
               vertices, uvs, normals,
               new_indices, new_vertices, new_uvs, new_normals);

      // Trimming makes each buffer's capacity equal its data length, which saveModel and
      // generateHardwareBuffers use as the element count.
      normals = new float[mNumVertices * 3];
      System.arraycopy(new_normals, 0, normals, 0, mNumVertices * 3);
    }
    else
      mNumVertices = merge_indices(indices, uvindices, vertices, uvs,
                 new_indices, new_vertices, new_uvs);

    indices = new_indices;

    vertices = new float[mNumVertices * 3];
    System.arraycopy(new_vertices, 0, vertices, 0, mNumVertices * 3);

    uvs = new float[mNumVertices * 2];
    System.arraycopy(new_uvs, 0, uvs, 0, mNumVertices * 2);

    // Stays null when stripping is off; it is only read in the strip branch below.
    short stripped_indices[] = null;
        
    if(mStrip)
    {
    callback.setProgressMessage("Stripping");
    if(callback.getAbortState()) return;

      stripped_indices = strip(indices);
    }

    callback.setProgressMessage("Generating Buffers");
    if(callback.getAbortState()) return;

    // float is 4 bytes, int is 4 bytes, short is 2 bytes
    ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4 );
    // Native order is needed because GL reads the buffer memory directly.
    vbb.order(ByteOrder.nativeOrder());
    mVertexBuffer = vbb.asIntBuffer();
    mVertexBuffer.put(convertToFixed(vertices));
    // Rewound so GL and the writers start at element 0.
    mVertexBuffer.position(0);

    if(read_normals)
    {
      ByteBuffer nbb = ByteBuffer.allocateDirect(normals.length * 4 );
      nbb.order(ByteOrder.nativeOrder());
      mNormalBuffer = nbb.asIntBuffer();
      mNormalBuffer.put(convertToFixed(normals));
      mNormalBuffer.position(0);
    }

    ByteBuffer tbb = ByteBuffer.allocateDirect(uvs.length * 4);
    tbb.order(ByteOrder.nativeOrder());
    mTexBuffer = tbb.asIntBuffer();
    mTexBuffer.put(convertToFixed(uvs));
    mTexBuffer.position(0);

    if(mStrip)
    {
      ByteBuffer ibb = ByteBuffer.allocateDirect(stripped_indices.length * 2 );
      ibb.order(ByteOrder.nativeOrder());
      mIndexBuffer = ibb.asShortBuffer();
      mIndexBuffer.put(stripped_indices);
      mIndexBuffer.position(0);
    }
    else
    {
      ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2 );
      ibb.order(ByteOrder.nativeOrder());
      mIndexBuffer = ibb.asShortBuffer();
      mIndexBuffer.put(indices);
      mIndexBuffer.position(0);
    }
  }

  /**
   * Converts to 16.16 fixed point by scaling by 65536 and truncating toward zero, e.g. 1.5 becomes
   * 98304 and -0.25 becomes -16384; values must stay within about ±32768.
   */
  private int[] convertToFixed(float[] fb)
  {
    int ib[] = new int[fb.length];

    for (int i = 0; i < fb.length; i++)
    {
       ib[i] = (int) (fb[i] * 65536);
    }

    return ib;
  }

  /**
   * Widens the first mNumIndices indices to ints for TriStrip, requires the result to be a single
   * strip, records its length in mNumStrippedIndices and narrows it back to shorts.
   */
  private short[] strip(short[] indices)
  {
    TriStrip tristrip = new TriStrip();

    int[] indices_int = new int[mNumIndices];

    for (int i = 0; i < mNumIndices; i++)
    {
      indices_int[i] = indices[i];
    }

    PrimitiveGroup[] prims = tristrip.generateStrips(indices_int);

    Assert.msg(prims.length == 1, "Expecting 1 Tristrip");

    mNumStrippedIndices = prims[0].numIndices;
    int num_stripped_indices = mNumStrippedIndices;

    int[] stripped_indices_int = prims[0].indices;

    short[] stripped_indices = new short[mNumStrippedIndices];

    for (int i = 0; i < num_stripped_indices; i++)
    {
      stripped_indices[i] = (short)stripped_indices_int[i];
    }

    return stripped_indices;
  }

  /**
   * Gives each distinct (position, UV) pair one new vertex number. The first occurrence appends
   * the pair's data and takes the next number, and later occurrences reuse it. The return value is
   * the number of merged vertices.
   */
  private int merge_indices(short[] indices, short[] uvindices, float[] vertices, 
                float[] uvs, short[] new_indices, float[] new_vertices, float[] new_uvs)
  {
    int num_verts = 0;
    HashMap<Integer, Integer> verts_map = new HashMap<Integer, Integer>();

    for(int index = 0; index < indices.length; ++index)
    {
      int vert_index = indices[index] * 3;
      int uv_index = uvindices[index] * 2;

      // The key uses the already multiplied offsets, e.g. position 2 and UV 5 give offsets 6 and
      // 10 and the key 6 * 65536 + 10 = 393226.
      Integer merged_indices = (vert_index << 16) + (uv_index << 0);

      boolean found = false;
      short index2 = 0;

      Integer item = verts_map.get(merged_indices);

      if(item != null)
      {
        found = true;
        // Merged vertex numbers are stored as shorts, matching the GL_UNSIGNED_SHORT index type.
        index2 = item.shortValue();
      }

      if(found)
      {
        // Reuse merged vertex
        new_indices[index] = index2;
      }
      else
      {
        verts_map.put(merged_indices, num_verts);

        new_vertices[num_verts * 3 + 0] = vertices[vert_index + 0];
        new_vertices[num_verts * 3 + 1] = vertices[vert_index + 1];
        new_vertices[num_verts * 3 + 2] = vertices[vert_index + 2];

        new_uvs[num_verts * 2 + 0] = uvs[uv_index + 0];
        new_uvs[num_verts * 2 + 1] = uvs[uv_index + 1];

        new_indices[index] = (short)num_verts;

        num_verts++;
      }
    }

    return num_verts;
  }

  /**
   * Same merge as merge_indices, but a corner matches an earlier one only when position, UV and
   * normal all match, and normals are copied alongside.
   */
  private int merge_indices_with_normals(short[] indices, short[] uvindices, short[] normalindices, float[] vertices,
                float[] uvs, float[] normals, short[] new_indices, float[] new_vertices, float[] new_uvs, float[] new_normals)
  {
    int num_verts = 0;
    HashMap<Long, Integer> verts_map = new HashMap<Long, Integer>();

    for(int index = 0; index < indices.length; ++index)
    {
      int vert_index = indices[index] * 3;
      int uv_index = uvindices[index] * 2;
      int normal_index = normalindices[index] * 3;

      // E.g. normal 1, position 2 and UV 5 give offsets 3, 6 and 10, and the key 3 * 2^32 + 6 *
      // 65536 + 10 = 12885295114.
      Long merged_indices = ((long)normal_index << 32) + ((long)vert_index << 16) + (uv_index << 0);

      boolean found = false;
      short index2 = 0;

      Integer item = verts_map.get(merged_indices);

      if(item != null)
      {
        found = true;
        index2 = item.shortValue();
      }

      if(found)
      {
        // Reuse merged vertex
        new_indices[index] = index2;
      }
      else
      {
        verts_map.put(merged_indices, num_verts);

        new_vertices[num_verts * 3 + 0] = vertices[vert_index + 0];
        new_vertices[num_verts * 3 + 1] = vertices[vert_index + 1];
        new_vertices[num_verts * 3 + 2] = vertices[vert_index + 2];

        new_uvs[num_verts * 2 + 0] = uvs[uv_index + 0];
        new_uvs[num_verts * 2 + 1] = uvs[uv_index + 1];

        new_normals[num_verts * 3 + 0] = normals[normal_index + 0];
        new_normals[num_verts * 3 + 1] = normals[normal_index + 1];
        new_normals[num_verts * 3 + 2] = normals[normal_index + 2];

        new_indices[index] = (short)num_verts;

        num_verts++;
      }
    }

    return num_verts;
  }

  /**
   * The app-private file holds four ints, the strip flag, the vertex buffer, an int 1 or 0 for
   * whether normals follow, the optional normal buffer, then the UV and index buffers. Each buffer
   * is preceded by its element count, in the order loadModelFromBin reads it.
   */
  public void saveModel(String filename, Context c)
  {
    // try-with-resources closes the file stream on success and on error.
    try (FileOutputStream ostream = c.openFileOutput(filename, Context.MODE_PRIVATE))
    {
      DataOutputStream data_output = new DataOutputStream(ostream);

      data_output.writeInt(mNumIndices);
      data_output.writeInt(mNumStrippedIndices);
      data_output.writeInt(mNumPolys);
      data_output.writeInt(mNumVertices);
      data_output.writeBoolean(mStrip);

      write_int_buffer(data_output, mVertexBuffer.capacity(), mVertexBuffer);

      if(mNormalBuffer != null)
      {
        data_output.writeInt(1);
        write_int_buffer(data_output, mNormalBuffer.capacity(), mNormalBuffer);
      }
      else
        data_output.writeInt(0);

      write_int_buffer(data_output, mTexBuffer.capacity(), mTexBuffer);
      write_short_buffer(data_output, mIndexBuffer.capacity(), mIndexBuffer);
    }
    catch(FileNotFoundException e)
    {
      // When the file can't be opened, the error is only printed.
      Game.printStackTrace(e);
    }
    catch(IOException e)
    {
      // I/O errors are printed and the incomplete file is deleted, so it is never loaded as a
      // whole model.
      Game.printStackTrace(e);
      c.deleteFile(filename);
    }
  }

  /**
   * Writes the element count, then the data either as one native-order byte block or as big-endian
   * floats one by one.
   */
  public void write_float_buffer(DataOutputStream data_output, int size, FloatBuffer buffer) throws IOException
  {
    data_output.writeInt(size);

    if(mFastFormat)
    {
      ByteBuffer byte_buffer = ByteBuffer.allocateDirect(size * 4);
      byte_buffer.order(ByteOrder.nativeOrder());
      FloatBuffer float_buffer = byte_buffer.asFloatBuffer();
      float_buffer.position(0);     
      // put advances the source position, so it is reset before and after to leave the buffer
      // usable for drawing.
      buffer.position(0);
      float_buffer.put(buffer);
      buffer.position(0);

      byte byte_array[] = new byte[size * 4];
      // The float view has its own position, so the byte buffer is still at 0 and this copies
      // every byte.
      byte_buffer.get(byte_array, 0, size * 4);
      data_output.write(byte_array);
    }
    else
    {
      // Absolute get leaves the buffer's position untouched.
      for(int index = 0; index < size; ++index)
        data_output.writeFloat(buffer.get(index));
    }
  }

  /**
   * Same scheme as write_float_buffer, with two bytes per element.
   */
  private void write_short_buffer(DataOutputStream data_output, int size, ShortBuffer buffer) throws IOException
  {
    data_output.writeInt(size);

    if(mFastFormat)
    {
      ByteBuffer byte_buffer = ByteBuffer.allocateDirect(size * 2);
      byte_buffer.order(ByteOrder.nativeOrder());
      ShortBuffer short_buffer = byte_buffer.asShortBuffer();
      short_buffer.position(0);     
      buffer.position(0);
      short_buffer.put(buffer);
      buffer.position(0);

      byte byte_array[] = new byte[size * 2];
      byte_buffer.get(byte_array, 0, size * 2);
      data_output.write(byte_array);
    }
    else
    {
      for(int index = 0; index < size; ++index)
        data_output.writeShort(buffer.get(index));
    }
  }

  /**
   * Same scheme as write_float_buffer, with four-byte ints.
   */
  public void write_int_buffer(DataOutputStream data_output, int size, IntBuffer buffer) throws IOException
  {
    data_output.writeInt(size);

    if(mFastFormat)
    {
      ByteBuffer byte_buffer = ByteBuffer.allocateDirect(size * 4);
      byte_buffer.order(ByteOrder.nativeOrder());
      IntBuffer int_buffer = byte_buffer.asIntBuffer();
      int_buffer.position(0);
      buffer.position(0);
      int_buffer.put(buffer);
      buffer.position(0);

      byte byte_array[] = new byte[size * 4];
      byte_buffer.get(byte_array, 0, size * 4);
      data_output.write(byte_array);
    }
    else
    {
      for(int index = 0; index < size; ++index)
        data_output.writeInt(buffer.get(index));
    }
  }

  public void loadModelFromBin(int resource_id, Context c)
  {
    // The stream is closed by the overload's try-with-resources.
    InputStream istream = c.getResources().openRawResource(resource_id);
    loadModelFromBin(istream, c);
  }

  /**
   * Reads fields in saveModel's order. When the normals flag is not 1, mNormalBuffer keeps
   * whatever it held before. An IOException is printed and can leave some fields loaded and others
   * not.
   */
  public void loadModelFromBin(InputStream istream, Context c)
  {
    try (DataInputStream data_input = new DataInputStream(istream))
    {
      mNumIndices = data_input.readInt();
      mNumStrippedIndices = data_input.readInt();
      mNumPolys = data_input.readInt();
      mNumVertices = data_input.readInt();
      mStrip = data_input.readBoolean();

      mVertexBuffer = read_int_buffer(data_input);
      int num_normals = data_input.readInt();

      if(num_normals == 1)
        mNormalBuffer = read_int_buffer(data_input);

      mTexBuffer = read_int_buffer(data_input);
      mIndexBuffer = read_short_buffer(data_input);

      // Trailing bytes would mean the file layout and this reader disagree.
      Assert.msg(data_input.available() == 0, "Expected EOF");
    }
    catch(IOException e)
    {
      Game.printStackTrace(e);
    }
  }

  /**
   * The fast path copies the bytes into a native-order buffer, out to a float array, then into a
   * fresh direct buffer that is returned at position 0.
   */
  public FloatBuffer read_float_buffer(DataInputStream data_input) throws IOException
  {
    int size = data_input.readInt();
    FloatBuffer buffer = null;

    // The element-by-element path reads big-endian values and fills the buffer with absolute puts.
    if(!mFastFormat)
    {
      ByteBuffer byte_buffer = ByteBuffer.allocateDirect(size * 4);
      byte_buffer.order(ByteOrder.nativeOrder());
      buffer = byte_buffer.asFloatBuffer();

      for(int index = 0; index < size; ++index)
        buffer.put(index, data_input.readFloat());

      buffer.position(0);
      return buffer;
    }

    byte bytes[] = new byte[size * 4];
    // readFully throws EOFException if the stream ends early.
    data_input.readFully(bytes, 0, size * 4);

    // Copy the bytes into a directly allocated buffer
    ByteBuffer byte_buffer = ByteBuffer.allocateDirect(size * 4);
    byte_buffer.order(ByteOrder.nativeOrder());

    byte_buffer.put(bytes);
    // The view made on the next line starts at the byte buffer's current position, so the rewind
    // after put is required.
    byte_buffer.position(0);

    FloatBuffer float_buffer = byte_buffer.asFloatBuffer();     
    float_buffer.position(0);

    float floats[] = new float[size];

    // Put the bytes buffer into floats
    float_buffer.get(floats, 0, size);

    // Into a directly allocated buffer to return
    ByteBuffer temp_bb = ByteBuffer.allocateDirect(size * 4);
    temp_bb.order(ByteOrder.nativeOrder());
    buffer = temp_bb.asFloatBuffer();
    buffer.put(floats);
    buffer.position(0);

    return buffer;
  }

  private ShortBuffer read_short_buffer(DataInputStream data_input) throws IOException
  {
    int size = data_input.readInt();

    ShortBuffer buffer = null;

    if(!mFastFormat)
    {
      ByteBuffer byte_buffer = ByteBuffer.allocateDirect(size * 2);
      byte_buffer.order(ByteOrder.nativeOrder());
      buffer = byte_buffer.asShortBuffer();

      for(int index = 0; index < size; ++index)
        buffer.put(index, data_input.readShort());

      buffer.position(0);
      return buffer;
    }

    byte bytes[] = new byte[size * 2];
    data_input.readFully(bytes, 0, size * 2);

    ByteBuffer byte_buffer = ByteBuffer.allocateDirect(size * 2);
    byte_buffer.order(ByteOrder.nativeOrder());
    // The view is made while the byte buffer is at 0, so it covers the bytes put into the shared
    // memory below.
    ShortBuffer short_buffer = byte_buffer.asShortBuffer();

    byte_buffer.put(bytes);
    byte_buffer.position(0);
    short_buffer.position(0);

    short shorts[] = new short[size];

    short_buffer.get(shorts);

    ByteBuffer temp_bb = ByteBuffer.allocateDirect(size * 2);
    temp_bb.order(ByteOrder.nativeOrder());
    buffer = temp_bb.asShortBuffer();
    buffer.put(shorts);
    buffer.position(0);

    return buffer;
  }

  public IntBuffer read_int_buffer(DataInputStream data_input) throws IOException
  {
    int size = data_input.readInt();
    IntBuffer buffer = null;

    if(!mFastFormat)
    {
      ByteBuffer byte_buffer = ByteBuffer.allocateDirect(size * 4);
      byte_buffer.order(ByteOrder.nativeOrder());
      buffer = byte_buffer.asIntBuffer();

      for(int index=0; index < size; ++index)
        buffer.put(index, data_input.readInt());

      buffer.position(0);
      return buffer;
    }   

    byte bytes[] = new byte[size * 4];
    data_input.readFully(bytes, 0, size * 4);

    ByteBuffer byte_buffer = ByteBuffer.allocateDirect(size * 4);
    byte_buffer.order(ByteOrder.nativeOrder());
    IntBuffer int_buffer = byte_buffer.asIntBuffer();

    byte_buffer.put(bytes);
    byte_buffer.position(0);
    int_buffer.position(0);

    int ints[] = new int[size];

    int_buffer.get(ints);

    ByteBuffer temp_bb = ByteBuffer.allocateDirect(size * 4);
    temp_bb.order(ByteOrder.nativeOrder());
    buffer = temp_bb.asIntBuffer();
    buffer.put(ints);
    buffer.position(0);

    return buffer;
  }

  /**
   * On the first call with VBOs on, this checks the extension, uploads the buffers and calls
   * itself once to draw by the chosen path. setTexture must have been called first, since mTexture
   * is dereferenced.
   */
  public void draw(GL10 gl)
  {
    if(mVBO)
    {
      if(mVertBufferIndex == 0)
      {
        // Assumes the context implements GL11; another context type would throw
        // ClassCastException.
        GL11 gl11 = (GL11)gl;

        boolean exists = checkGLExtension(gl11, "GL_OES_vertex_buffer_object");

        if(!exists)
          mVBO = false;
        else
          generateHardwareBuffers(gl);

        draw(gl);
      }
      else
      {
        GL11 gl11 = (GL11)gl;

        if(mNormalBuffer != null)
        {
          // The identity modelview makes the light position count in eye space whatever transform
          // is current; the pop restores it.
          gl.glPushMatrix();
          gl.glLoadIdentity();

          gl.glEnable(GL10.GL_LIGHTING);
          gl.glEnable(GL10.GL_LIGHT0);

          gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, mMatAmbient, 0);
          gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, mMatDiffuse, 0);

          gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, mLightAmbient, 0);
          gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, mLightDiffuse, 0);
          gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, mLightPosition, 0);

          gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
          gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mNormalBufferIndex);
          // With a buffer bound, the last argument is a byte offset into that buffer, not a
          // pointer.
          gl11.glNormalPointer(GL11.GL_FIXED, 0, 0);

          gl.glPopMatrix();
        }

        GLState.bindTexture(GL10.GL_TEXTURE_2D, mTexture.mTextureID);

        gl.glFrontFace(GL10.GL_CW);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
        gl11.glVertexPointer(3, GL11.GL_FIXED, 0, 0);

        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTexBufferIndex);
        gl11.glTexCoordPointer(2, GL11.GL_FIXED, 0, 0);

        // Binding the element buffer makes the 0 below an offset into it.
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);

        // The index count must match the buffer's contents: mNumStrippedIndices for a strip,
        // mNumIndices for a list.
        if(mStrip)
          gl11.glDrawElements(GL10.GL_TRIANGLE_STRIP, mNumStrippedIndices, GL10.GL_UNSIGNED_SHORT, 0);
        else
          gl11.glDrawElements(GL10.GL_TRIANGLES, mNumIndices, GL10.GL_UNSIGNED_SHORT, 0);

        // Unbind
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        // Unbinding lets later draws pass client-side arrays without their pointers being read as
        // buffer offsets.
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Only the normal array is disabled here; lighting and texturing stay enabled after
        // return.
        if(mNormalBuffer != null)
          gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
      }
    }
    else
    {
      if(mNormalBuffer != null)
      {
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);

        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, mMatAmbient, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, mMatDiffuse, 0);

        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, mLightAmbient, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, mLightDiffuse, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, mLightPosition, 0);

        gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
        // Client arrays pass the direct buffers themselves, which the loaders create in native
        // order.
        gl.glNormalPointer(GL10.GL_FIXED, 0, mNormalBuffer);

        gl.glPopMatrix();
      }

      GLState.bindTexture(GL10.GL_TEXTURE_2D, mTexture.mTextureID);

      gl.glFrontFace(GL10.GL_CW);
      gl.glEnable(GL10.GL_TEXTURE_2D);

      gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
      gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);

      if(mStrip)
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, mNumStrippedIndices, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
      else
        gl.glDrawElements(GL10.GL_TRIANGLES, mNumIndices, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);

      if(mNormalBuffer != null)
        gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
    }
  }

  public void setTexture(TextureManager.Texture texture)
  {
    mTexture = texture;
  }

  /**
   * Zeroes the names without deleting anything, so the next draw with VBOs on uploads the data
   * again.
   */
  public void forgetHardwareBuffers()
  {
    mVertBufferIndex = 0;
    mTexBufferIndex = 0;
    mNormalBufferIndex = 0;
    mIndexBufferIndex = 0;
  }

  /**
   * Deletes only when a vertex buffer was generated; a normal name of 0 is ignored by
   * glDeleteBuffers. Without a GL11 context, the names are forgotten without deletion.
   */
  public void freeHardwareBuffers(GL10 gl)
  {
    if(mVertBufferIndex != 0)
    {
      if(gl instanceof GL11)
      {
        GL11 gl11 = (GL11)gl;

        int[] buffer = new int[1];

        buffer[0] = mVertBufferIndex;
        gl11.glDeleteBuffers(1, buffer, 0);

        buffer[0] = mTexBufferIndex;
        gl11.glDeleteBuffers(1, buffer, 0);

        buffer[0] = mNormalBufferIndex;
        gl11.glDeleteBuffers(1, buffer, 0);

        buffer[0] = mIndexBufferIndex;
        gl11.glDeleteBuffers(1, buffer, 0);
      }

      forgetHardwareBuffers();
    }
  }

  /**
   * Walks the space-separated list and matches only whole tokens of equal length, so a name that
   * is a prefix of a longer one doesn't match. E.g. in "GL_A GL_OES_vertex_buffer_object", the
   * first token of length 4 is skipped and the second, length 27, matches.
   */
  public boolean checkExtension(String extName, String extString)
  {
    int extNameLen = extName.length();
    int n, end = extString.length();
    int p = 0;

    // Adding n + 1 moves past the token and its trailing space.
    for (p = 0; p < end; p+=n+1)
    {
        // n is the token length from p; -1 means the last token runs to the end of the string.
        n = extString.substring(p).indexOf(' ');
        if(n == -1)
        {
          n = end - p;
        }

        if(extNameLen == n)
        {
          String subst = extString.substring(p, p + n);
          if(subst.compareTo(extName) == 0)
            return true;
        }
    }

    return false;
  }

  public boolean checkGLExtension(GL11 gl, String extension)
  {
    return checkExtension(extension, gl.glGetString(GL10.GL_EXTENSIONS));
  }

  /**
   * Runs only while no vertex buffer exists and the context is GL11. If the first glGenBuffers
   * throws UnsupportedOperationException, mVBO is cleared and draw falls back to client arrays.
   */
  public void generateHardwareBuffers(GL10 gl)
  {
    if((mVertBufferIndex == 0) && (gl instanceof GL11))
    {
      GL11 gl11 = (GL11)gl;

      // Generate a hardware vertex buffer
      int[] buffer = new int[1];

      try
      {
        gl11.glGenBuffers(1, buffer, 0);
      }
      catch(UnsupportedOperationException e)
      {
        mVBO = false;
        return;
      }

      mVertBufferIndex = buffer[0];
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);

      // Sizes are in bytes, e.g. 100 vertices give 300 ints and 1200 bytes; the data is read from
      // the buffer's position, which the loaders leave at 0.
      int vertexSize = mVertexBuffer.capacity() * 4;
      gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertexSize, mVertexBuffer, GL11.GL_STATIC_DRAW);

      gl11.glGenBuffers(1, buffer, 0);
      mTexBufferIndex = buffer[0];
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTexBufferIndex);

      int texCoordSize = mTexBuffer.capacity() * 4;
      gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordSize, mTexBuffer, GL11.GL_STATIC_DRAW);

      // Unbinding keeps the array buffer binding from leaking into other drawing.
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

      // Models loaded without normals have no normal buffer
      if(mNormalBuffer != null)
      {
        gl11.glGenBuffers(1, buffer, 0);
        mNormalBufferIndex = buffer[0];
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mNormalBufferIndex);

        int normalCoordSize = mNormalBuffer.capacity() * 4;
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, normalCoordSize, mNormalBuffer, GL11.GL_STATIC_DRAW);

        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
      }

      gl11.glGenBuffers(1, buffer, 0);
      mIndexBufferIndex = buffer[0];
      gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);

      // short is 2 bytes
      int indexSize = mIndexBuffer.capacity() * 2;
      gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexSize, mIndexBuffer, GL11.GL_STATIC_DRAW);

      gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
  }

  /**
   * Logs the name, the four counts in the order indices, stripped indices, polygons and vertices,
   * then every element of each buffer as its raw fixed-point int.
   */
  public void OutputBuffers()
  {
    Log.w(getClass().getName(), "Model " + mName);

    Log.w(getClass().getName(), "Model " + mNumIndices);
    Log.w(getClass().getName(), "Model " + mNumStrippedIndices);
    Log.w(getClass().getName(), "Model " + mNumPolys);
    Log.w(getClass().getName(), "Model " + mNumVertices);

    Log.w(getClass().getName(), "Model Vertices");
    for(int index = 0; index < mVertexBuffer.capacity(); ++index)
      Log.w(getClass().getName(), "Model " + index + " " + mVertexBuffer.get(index));

    Log.w(getClass().getName(), "Model UVs");
    for(int index = 0; index < mTexBuffer.capacity(); ++index)
      Log.w(getClass().getName(), "Model " + index + " " + mTexBuffer.get(index));

    if(mNormalBuffer != null)
    {
      Log.w(getClass().getName(), "Model Normals");
      for(int index = 0; index < mNormalBuffer.capacity(); ++index)
        Log.w(getClass().getName(), "Model " + index + " " + mNormalBuffer.get(index));
    }

    Log.w(getClass().getName(), "Model Indices");
    for(int index = 0; index < mIndexBuffer.capacity(); ++index)
      Log.w(getClass().getName(), "Model " + index + " " + mIndexBuffer.get(index));
  }
}
