package com.Game.Engine.nvtristrip;

/**
 * One triangle of the mesh, with its vertices in winding order.
 */
class FaceInfo {

	protected int m_v0, m_v1, m_v2;
	protected boolean m_used;		// already drawn by a strip
	protected int m_testStripId;	// the trial strip that holds it while strips are compared

	public FaceInfo (int v0, int v1, int v2)
	{
		m_v0=v0; 
		m_v1=v1; 
		m_v2=v2;
		m_testStripId=-1;
	}

	/**
	 * The vertex that is neither a nor b.
	 */
	public int thirdVertex (int a, int b)
	{
		if (m_v0!=a && m_v0!=b) return m_v0;
		if (m_v1!=a && m_v1!=b) return m_v1;
		return m_v2;
	}

	/**
	 * True when b comes straight after a in the winding, e.g. (v1, v2) and (v2, v0).
	 */
	public boolean follows (int a, int b)
	{
		return (m_v0==a && m_v1==b) || (m_v1==a && m_v2==b) || (m_v2==a && m_v0==b);
	}
};
