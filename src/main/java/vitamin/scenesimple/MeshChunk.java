package vitamin.scenesimple;

import java.util.ArrayList;

/**
 * The triangles of a mesh that share one material.
 */
public class MeshChunk {
	/**
	 * Links back to the mesh these triangles come from.
	 */
	public Mesh _owner;
	public Material _mat;
	public int _numOfVertices;
	public int _numOfTris;
	public int _numOfIndices;
	public ArrayList<Triangle> _triList = new ArrayList<Triangle>();
	public ArrayList<Integer> _indexList = new ArrayList<Integer>();
}
