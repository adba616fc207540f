package com.Game.Engine.nvtristrip;

/**
 * A run of indices to draw as one triangle strip.
 */
public class PrimitiveGroup {

	public int[] indices;
	public int numIndices;

	public PrimitiveGroup (int[] indices)
	{
		this.indices=indices; 
		numIndices=indices.length;
	}
};
