package com.Game.Engine.nvtristrip;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns a triangle list into a single triangle strip. Strips grow across the edges that
 * neighbouring faces share, and degenerate triangles join them into one, so every triangle is
 * drawn once with its winding kept.
 */
public class TriStrip {

	private HashMap<Long, EdgeInfo> m_edges=new HashMap<Long, EdgeInfo>();
	private int m_nextTestStripId=0;

	/**
	 * indices holds three vertices per triangle. Triangles with a repeated vertex draw nothing and
	 * are left out. The result is always one group.
	 */
	public PrimitiveGroup[] generateStrips (int[] indices)
	{
		ArrayList<FaceInfo> faces=new ArrayList<FaceInfo>();
		for (int i=0; i+2<indices.length; i+=3)
		{
			int v0=indices[i], v1=indices[i+1], v2=indices[i+2];
			if (v0==v1 || v1==v2 || v2==v0) continue;

			FaceInfo face=new FaceInfo(v0, v1, v2);
			addFaceToEdge(face, v0, v1);
			addFaceToEdge(face, v1, v2);
			addFaceToEdge(face, v2, v0);
			faces.add(face);
		}

		ArrayList<Integer> strip_indices=new ArrayList<Integer>();
		for (FaceInfo face : faces)
		{
			if (face.m_used) continue;

			// Try a strip from each edge of the face and keep the longest
			StripStartInfo best=null;
			int best_length=0;
			int[][] face_edges={ { face.m_v0, face.m_v1 }, { face.m_v1, face.m_v2 }, { face.m_v2, face.m_v0 } };
			for (int[] face_edge : face_edges)
			{
				EdgeInfo edge=m_edges.get(edgeKey(face_edge[0], face_edge[1]));
				StripStartInfo info=new StripStartInfo(face, edge, face.follows(edge.m_v0, edge.m_v1));
				int length=buildStrip(info, false).size();
				if (length>best_length)
				{
					best=info;
					best_length=length;
				}
			}

			ArrayList<Integer> strip=buildStrip(best, true);
			if (!strip_indices.isEmpty())
			{
				// Degenerate triangles join the strips; the new one must start on an even
				// triangle so its winding is kept.
				strip_indices.add(strip_indices.get(strip_indices.size()-1));
				strip_indices.add(strip.get(0));
				if (strip_indices.size()%2==1) strip_indices.add(strip.get(0));
			}
			strip_indices.addAll(strip);
		}

		int[] result=new int[strip_indices.size()];
		for (int i=0; i<result.length; i++) result[i]=strip_indices.get(i);
		return new PrimitiveGroup[] { new PrimitiveGroup(result) };
	}

	/**
	 * Walks from the start face across shared edges while the next face is free and fits the
	 * strip's alternating winding. Only a committed strip marks its faces as used.
	 */
	private ArrayList<Integer> buildStrip (StripStartInfo start, boolean commit)
	{
		int strip_id=m_nextTestStripId++;
		FaceInfo face=start.m_startFace;
		int first=start.m_toV1 ? start.m_startEdge.m_v0 : start.m_startEdge.m_v1;
		int second=start.m_toV1 ? start.m_startEdge.m_v1 : start.m_startEdge.m_v0;

		ArrayList<Integer> strip=new ArrayList<Integer>();
		strip.add(first);
		strip.add(second);
		strip.add(face.thirdVertex(first, second));
		take(face, strip_id, commit);

		while (true)
		{
			int a=strip.get(strip.size()-2), b=strip.get(strip.size()-1);
			FaceInfo next=m_edges.get(edgeKey(a, b)).otherFace(face);
			if (next==null || next.m_used || next.m_testStripId==strip_id) break;

			// Odd triangles of a strip are drawn with their first two vertices swapped
			boolean odd=(strip.size()-2)%2==1;
			if (!(odd ? next.follows(b, a) : next.follows(a, b))) break;

			strip.add(next.thirdVertex(a, b));
			take(next, strip_id, commit);
			face=next;
		}
		return strip;
	}

	private void take (FaceInfo face, int strip_id, boolean commit)
	{
		face.m_testStripId=strip_id;
		if (commit) face.m_used=true;
	}

	private void addFaceToEdge (FaceInfo face, int v0, int v1)
	{
		Long key=edgeKey(v0, v1);
		EdgeInfo edge=m_edges.get(key);
		if (edge==null)
		{
			edge=new EdgeInfo(v0, v1);
			m_edges.put(key, edge);
		}
		if (edge.m_face0==null) edge.m_face0=face;
		else if (edge.m_face1==null) edge.m_face1=face;
	}

	private static Long edgeKey (int v0, int v1)
	{
		return ((long) Math.min(v0, v1) << 32) | (Math.max(v0, v1) & 0xffffffffL);
	}
};
