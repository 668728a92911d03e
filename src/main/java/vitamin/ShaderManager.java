package vitamin;

import java.util.ArrayList;

import javax.media.opengl.GL;

/**
 * Holds the shaders made through VGL, by index, and the one that is active.
 */
public class ShaderManager {
	GL _gl;
	ArrayList<Shader> _shaders = new ArrayList<Shader>();
	Shader _activeShader;

	public ShaderManager(GL gl) {
		_gl = gl;
	}

	/** Loads a GLSL shader from a .vert and a .frag file and returns its index. */
	public int addShader(String name, String vfile, String ffile) {
		ShaderGLSL shader = new ShaderGLSL(_gl, name);
		shader.load(vfile, ffile);
		_shaders.add(shader);
		// The index is the position in the list, and shaders are not removed one at a time, so
		// indices hold until release().
		return _shaders.size() - 1;
	}

	/** Loads a Cg effect whose vertex and fragment programs share one file and returns its index. */
	public int addEffect(String name, String file) {
		ShaderCG shader = new ShaderCG(_gl, name);
		shader.load(file, file);
		_shaders.add(shader);
		return _shaders.size() - 1;
	}

	public void enable(int idx) {
		// An index out of range throws IndexOutOfBoundsException from the list.
		_activeShader = _shaders.get(idx);
		_activeShader.enable();
	}

	public void disable() {
		// Makes no GL call when no shader is active.
		if (_activeShader != null) _activeShader.disable();
		_activeShader = null;
	}

	public Shader getActiveShader() {
		return _activeShader;
	}

	public void setMatrixParameterSemantic(String param, int matrix, int matrixType) {
		// Precondition: a shader has been enabled through enable(idx).
		_activeShader.setMatrixParameterSemantic(param, matrix, matrixType);
	}

	public void setMatrixParameterSemantic(String param, float[] v) {
		_activeShader.setMatrixParameterSemantic(param, v);
	}

	public void setParameter4x4f(String param, int matrix, int matrixType) {
		_activeShader.setParameter4x4f(param, matrix, matrixType);
	}

	public void release() {
		disable();
		// After release() every earlier index is out of range.
		_shaders.clear();
	}
}
