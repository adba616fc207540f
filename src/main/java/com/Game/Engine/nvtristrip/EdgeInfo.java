package com.Game.Engine.nvtristrip;

/**
 * An edge of the mesh and the (at most two) faces that share it.
 */
class EdgeInfo {

	protected int m_v0, m_v1;
	protected FaceInfo m_face0, m_face1;

	public EdgeInfo (int v0, int v1)
	{
		m_v0=v0; 
		m_v1=v1;
	}

	/**
	 * The face on the other side of this edge, or null when there is none.
	 */
	public FaceInfo otherFace (FaceInfo face)
	{
		return (face==m_face0) ? m_face1 : m_face0;
	}
};
