/*
 * A mesh vertex whose position, normal, tangent, colour and texture coordinate each live in a
 * vector that the vertex owns.
 */
package vitamin.scenesimple;

import vitamin.math.Vector2;
import vitamin.math.Vector3;
import vitamin.math.Vector4;

/**
 * The constructors copy the given vectors. The colour starts opaque white.
 */
public class Vertex {
	public Vector3 _position = new Vector3();
	public Vector3 _normal = new Vector3();
	/**
	 * Zero until setTangent is called.
	 */
	public Vector3 _tangent = new Vector3();
	public Vector4 _color = new Vector4(1, 1, 1, 1);
	public Vector2 _texCoord = new Vector2();

	public Vertex() {
	}

	public Vertex(float x, float y, float z) {
		_position.set(x, y, z);
	}

	public Vertex(Vector3 p) {
		_position.set(p);
	}

	public Vertex(Vector3 p, Vector3 n, Vector2 uv) {
		_position.set(p);
		_normal.set(n);
		_texCoord.set(uv.x, uv.y);
	}

	/**
	 * Returns the vertex's own vector, not a copy, so changing it moves the vertex.
	 */
	public Vector3 getPosition() {
		return _position;
	}

	public Vector2 getTexCoord() {
		return _texCoord;
	}

	public void setTangent(float x, float y, float z) {
		_tangent.set(x, y, z);
	}
}
