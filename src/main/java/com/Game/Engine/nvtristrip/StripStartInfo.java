package com.Game.Engine.nvtristrip;

/**
 * Groups the starting face, edge and vertex choice for one strip.
 */
class StripStartInfo {

	protected FaceInfo m_startFace;
	protected EdgeInfo m_startEdge;
    protected boolean m_toV1;		// "first" vertex is v0 or v1 of edge

    public StripStartInfo (FaceInfo startFace, EdgeInfo startEdge, boolean toV1)
    {
    	m_startFace=startFace; 
    	m_startEdge=startEdge; 
    	m_toV1=toV1;
    }
	
};
