/*
 * Stand-in for JOGL's Cg program handle: NVIDIA's Cg runtime and JOGL's Cg natives can't be had
 * here. It holds the program's source and the profile it was created for.
 */
package com.sun.opengl.cg;

public class CGprogram {
	public final String _source;
	public final int _profile;

	CGprogram(String source, int profile) {
		_source = source;
		_profile = profile;
	}
}
