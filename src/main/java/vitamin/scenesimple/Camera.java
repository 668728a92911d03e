package vitamin.scenesimple;

import vitamin.math.Frustum;
import vitamin.math.Matrix;
import vitamin.math.Quaternion;
import vitamin.math.Vector3;

public class Camera {

	// type (free camera = 0, target camera = 1)
	public static final int FREE = 0;
	public static final int TARGET = 1;
	public String _type;//FREE, target
	
	// properties
	Matrix _localMatrix; // for free camera
	Matrix _targetLocalMatrix; // for target camera
	
	Matrix _viewMatrix;
	
	public Vector3 _position;
	public Vector3 _target;
	public Vector3 _up;
	
	Quaternion _orientation; // for free camera
	
	float _fovy;

	/**
	 * _name and _parentName identify this camera and its parent node by name; nothing in this
	 * class resolves them.
	 */
	public String _name;
	public String _parentName;
	
	public String _targetName; // for target camera
	public String _targetParentName;
	
	
	float _focalLength;
	
	float _nearPlane;
	float _farPlane;

	// additional properties (for render purpose)
	Matrix _projMatrix; 
	Frustum _frustum;
	
	int width;
	int height;
	
	float aperture;
	float eyesep;

	public Vector3 _dir;
	
	/**
	 * Vectors are allocated up front so callers can write into them without null checks; matrices,
	 * orientation and frustum start null.
	 */
	public Camera(){
		_position = new Vector3();
		_target= new Vector3();
		_up = new Vector3();
		_dir = new Vector3();
	}
}
