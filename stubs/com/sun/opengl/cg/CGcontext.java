/*
 * Stand-in for JOGL's Cg context handle: NVIDIA's Cg runtime and JOGL's Cg natives can't be had
 * here. It keeps the listing of the last program that failed to be created in it.
 */
package com.sun.opengl.cg;

public class CGcontext {
	String _lastListing;
}
