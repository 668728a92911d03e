/*
 * An abstract shader whose subclasses keep the GL, a type code and a name in these fields and
 * supply enabling, disabling and parameter setters. ShaderManager enables one by index and
 * forwards matrix parameters to the active one. In ShaderGLSL each setter looks the name up in the
 * program, so enable() must come before any setter.
 */
package vitamin;

import javax.media.opengl.GL;

/**
 * A shader that ShaderManager holds: type 0 is GLSL, type 1 is Cg.
 */
public abstract class Shader {
	GL _gl;
	int _type;
	String _name;

	/**
	 * ShaderGLSL.load() sets the vertex and fragment flags from whether each file was read and
	 * compiled; it never sets the geometry flag, so that flag stays false.
	 */
	boolean _vertexShaderEnabled;
	boolean _fragmentShaderEnabled;
	boolean _geometryShaderEnabled;

	public abstract void enable();

	public abstract void disable();

	public abstract void setTextureParameter(String param, int val);

	public abstract void setParameter1d(String param, double x);

	public abstract void setParameter1f(String param, float x);

	public abstract void setParameter1i(String param, int x);

	public abstract void setParameter2f(String param, float x, float y);

	public abstract void setParameter3f(String param, float x, float y, float z);

	public abstract void setParameter3fv(String param, float[] v);

	public abstract void setParameter4f(String param, float x, float y, float z, float w);

	public abstract void setParameter4fv(String param, float[] v);

	public abstract void setParameter4x4d(String param, double[] v);

	public abstract void setParameter4x4f(String param, float[] v);

	/**
	 * matrix is a VGLMatrix matrix constant and matrixType one of its matrixType constants;
	 * ShaderGLSL reads the matrix from GL at call time, so it follows the current transform.
	 */
	public abstract void setParameter4x4f(String semanticName, int matrix, int matrixType);

	public abstract void setParameter4x4fBySemantic(String semanticName, int matrix, int matrixType);

	public abstract void setMatrixParameterSemantic(String param, int matrix, int matrixType);

	public abstract void setMatrixParameterSemantic(String param, float[] m);

	public abstract void setParameterSemantic(String param, float x);

	public abstract void setParameterSemantic(String param, float x, float y);

	public abstract void setParameterSemantic(String param, float x, float y, float z);

	public abstract void setParameterSemantic(String param, float x, float y, float z, float w);
}
