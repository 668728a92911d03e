package vitamin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.media.opengl.GL;

import vitamin.math.Matrix;

/**
 * A GLSL program (OpenGL 2.0) made of a vertex and a fragment shader, each read from its file.
 * The setters look the uniform up by name in this program, which must be in use.
 */
public class ShaderGLSL extends Shader
{
	/** The program object */
	int _program;

	public ShaderGLSL(GL gl, String name)
	{
		_gl = gl;
		// Type 0 marks this shader as the GLSL kind.
		_type = 0;
		_name = name;
	}

	/**
	 * Reads, compiles and attaches both stages, then links the program. A stage whose file can't
	 * be read, or that fails to compile, is logged and left off.
	 */
	public void load(String vfile, String ffile)
	{
		// The program is made first so that attach() has something to attach the stages to.
		_program = _gl.glCreateProgram();
		// The flags record which stages were attached, and linking runs even if neither was.
		_vertexShaderEnabled = attach(GL.GL_VERTEX_SHADER, vfile);
		_fragmentShaderEnabled = attach(GL.GL_FRAGMENT_SHADER, ffile);

		_gl.glLinkProgram(_program);
		// A failed link is logged, not thrown, and _program keeps its id.
		checkStatus(_program, GL.GL_LINK_STATUS, "Failed to link " + _name);
	}

	boolean attach(int type, String file)
	{
		String source;
		try
		{
			// Decoded with the platform's default charset.
			source = new String(Files.readAllBytes(Paths.get(file)));
		}
		catch (IOException e)
		{
			System.err.println("(ShaderGLSL)  Couldn't read shader file: " + file);
			return false;
		}

		int shader = _gl.glCreateShader(type);
		// One string and a null lengths array, so GL takes the string whole.
		_gl.glShaderSource(shader, 1, new String[] { source }, (int[]) null, 0);
		_gl.glCompileShader(shader);
		// A stage that fails to compile is never attached, so the link sees only the stages that
		// compiled.
		if (!checkStatus(shader, GL.GL_COMPILE_STATUS, "Failed to compile " + file)) return false;
		_gl.glAttachShader(_program, shader);
		return true;
	}

	/** Logs the info log of a shader or program whose compile or link status query fails. */
	boolean checkStatus(int object, int pname, String message)
	{
		// Only GL_LINK_STATUS is treated as a program query; any other pname goes to the shader
		// queries.
		boolean program = pname == GL.GL_LINK_STATUS;
		int[] status = new int[1];
		if (program) _gl.glGetProgramiv(object, pname, status, 0);
		else _gl.glGetShaderiv(object, pname, status, 0);
		if (status[0] == GL.GL_TRUE) return true;

		// The log is cut at 4096 bytes, and length[0] is how many of them were written.
		byte[] log = new byte[4096];
		int[] length = new int[1];
		if (program) _gl.glGetProgramInfoLog(object, log.length, length, 0, log, 0);
		else _gl.glGetShaderInfoLog(object, log.length, length, 0, log, 0);
		System.err.println("(ShaderGLSL)  " + message + ": " + new String(log, 0, length[0]));
		return false;
	}

	int location(String param)
	{
		// Returns -1 for a name the program lacks, and GL ignores uniform calls at -1, so a
		// misspelt name changes nothing.
		return _gl.glGetUniformLocation(_program, param);
	}

	@Override
	public void enable()
	{
		_gl.glUseProgram(_program);
	}

	@Override
	public void disable()
	{
		// Program 0 returns GL to the fixed-function pipeline.
		_gl.glUseProgram(0);
	}

	@Override
	public void setTextureParameter(String param, int val)
	{
		// val is a texture unit number, such as 0 for GL_TEXTURE0, not a texture id.
		_gl.glUniform1i(location(param), val);
	}

	@Override
	public void setParameter1d(String param, double x)
	{
		// The double is narrowed to a float uniform.
		_gl.glUniform1f(location(param), (float) x);
	}

	@Override
	public void setParameter1f(String param, float x)
	{
		_gl.glUniform1f(location(param), x);
	}

	@Override
	public void setParameter1i(String param, int x)
	{
		_gl.glUniform1i(location(param), x);
	}

	@Override
	public void setParameter2f(String param, float x, float y)
	{
		_gl.glUniform2f(location(param), x, y);
	}

	@Override
	public void setParameter3f(String param, float x, float y, float z)
	{
		_gl.glUniform3f(location(param), x, y, z);
	}

	@Override
	public void setParameter3fv(String param, float[] v)
	{
		// A count of 1 reads v[0] to v[2].
		_gl.glUniform3fv(location(param), 1, v, 0);
	}

	@Override
	public void setParameter4f(String param, float x, float y, float z, float w)
	{
		_gl.glUniform4f(location(param), x, y, z, w);
	}

	@Override
	public void setParameter4fv(String param, float[] v)
	{
		// A count of 1 reads v[0] to v[3].
		_gl.glUniform4fv(location(param), 1, v, 0);
	}

	@Override
	public void setParameter4x4d(String param, double[] v)
	{
		float[] m = new float[16];
		// v must hold at least 16 values, and each is narrowed to float.
		for (int i = 0; i < 16; i++) m[i] = (float) v[i];
		setParameter4x4f(param, m);
	}

	/** Sets 16 floats in column-major order. */
	@Override
	public void setParameter4x4f(String param, float[] v)
	{
		// With false, GL does not transpose, so v must already be column-major.
		_gl.glUniformMatrix4fv(location(param), 1, false, v, 0);
	}

	/**
	 * Reads GL's modelview or projection matrix (see VGLMatrix), applies the identity, inverse,
	 * transpose or inverse transpose to it, and sets it.
	 */
	@Override
	public void setParameter4x4f(String semanticName, int matrix, int matrixType)
	{
		Matrix m = new Matrix();
		// Only matrixProjection picks the projection matrix; any other value reads the modelview.
		_gl.glGetFloatv(matrix == VGLMatrix.matrixProjection ? GL.GL_PROJECTION_MATRIX : GL.GL_MODELVIEW_MATRIX, m.getFloatBuffer());
		// The inverse comes before the transpose, so matrixTypeInverseTranspose gives the
		// transpose of the inverse. A singular matrix stays as it was read.
		if (matrixType == VGLMatrix.matrixTypeInverse || matrixType == VGLMatrix.matrixTypeInverseTranspose) m.inverse();
		if (matrixType == VGLMatrix.matrixTypeTranspose || matrixType == VGLMatrix.matrixTypeInverseTranspose) m.transpose();
		setParameter4x4f(semanticName, m.getArray());
	}

	@Override
	public void setParameter4x4fBySemantic(String semanticName, int matrix, int matrixType)
	{
		// For GLSL this is the same as setParameter4x4f, with the name used as the uniform's name.
		setParameter4x4f(semanticName, matrix, matrixType);
	}

	@Override
	public void setMatrixParameterSemantic(String param, int matrix, int matrixType)
	{
		setParameter4x4f(param, matrix, matrixType);
	}

	@Override
	public void setMatrixParameterSemantic(String param, float[] m)
	{
		setParameter4x4f(param, m);
	}

	@Override
	public void setParameterSemantic(String param, float x)
	{
		setParameter1f(param, x);
	}

	@Override
	public void setParameterSemantic(String param, float x, float y)
	{
		setParameter2f(param, x, y);
	}

	@Override
	public void setParameterSemantic(String param, float x, float y, float z)
	{
		setParameter3f(param, x, y, z);
	}

	@Override
	public void setParameterSemantic(String param, float x, float y, float z, float w)
	{
		setParameter4f(param, x, y, z, w);
	}
}
