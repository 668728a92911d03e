package vitamin;

import com.sun.opengl.cg.CGcontext;
import com.sun.opengl.cg.CGprogram;
import com.sun.opengl.cg.CgGL;

import javax.media.opengl.GL;

/**
 *
 * Wraps the functionality of the Cg Hight Level Shader Language<br>
 *
 * The Cg language is built upon the ability to
 * program graphics hardware more directly.<br>
 */
public class ShaderCG extends Shader
{
	/** The context defines where the shaders live */
	CGcontext _context;

	/** Vertex profile*/
	int vertexProfile;

	/** Fragment profile*/
	int fragmentProfile;

	/** Geometry profile*/
	int geometryProfile;

	/** The vertex program*/
	CGprogram vertexProgram;

	/** The fragment program*/
	CGprogram fragmentProgram;

	/** The geometry program*/
	CGprogram geometryProgram;

	public ShaderCG(GL gl, String name)
	{
		_gl = gl;
		// Type 1 marks this shader as the Cg kind.
		_type = 1;
		_name = name;

		// Create the Cg context
		// ~~~~~~~~~~~~~~~~~~~~~
		_context = CgGL.cgCreateContext();
		// Registers the OpenGL state assignments with the context.
		CgGL.cgGLRegisterStates(_context);
		// Lets Cg bind and enable texture parameters when a program is bound, so the caller does
		// not have to.
		CgGL.cgGLSetManageTextureParameters(_context, true);

		vertexProgram = null;
		fragmentProgram = null;
		geometryProgram = null;
	}

	/**
	 * Chooses the first supported profile for each stage, preferring ARB profiles over the older
	 * vendor ones. If none is supported the field keeps its previous value.
	 */
	public void checkProfiles()
	{
		if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_ARBVP1))
		{
			vertexProfile = CgGL.CG_PROFILE_ARBVP1;
			System.out.println("CG_PROFILE_ARBVP1 supported");
		}
		else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_VP40))
		{
			vertexProfile = CgGL.CG_PROFILE_VP40;
			System.out.println("CG_PROFILE_VP40 supported");
		}
		else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_VP30))
		{
			vertexProfile = CgGL.CG_PROFILE_VP30;
			System.out.println("CG_PROFILE_VP30 supported");
		}
		else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_VP20))
		{
			vertexProfile = CgGL.CG_PROFILE_VP20;
			System.out.println("CG_PROFILE_VP20 supported");
		}

		if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_ARBFP1))
		{
			fragmentProfile = CgGL.CG_PROFILE_ARBFP1;
			System.out.println("CG_PROFILE_ARBFP1 supported");
		}
		else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_FP40))
		{
			fragmentProfile = CgGL.CG_PROFILE_FP40;
			System.out.println("CG_PROFILE_FP40 supported");
		}
		else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_FP30))
		{
			fragmentProfile = CgGL.CG_PROFILE_FP30;
			System.out.println("CG_PROFILE_FP30 supported");
		}
		else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_FP20))
		{
			fragmentProfile = CgGL.CG_PROFILE_FP20;
			System.out.println("CG_PROFILE_FP20 supported");
		}
	}

	/**
     * Loads a Shader file (.cg)  vertex and fragment shader separated from each other
     *
     * @param vfile Vertex shader
     * @param ffile Fragment shader
     */
	public void load(String vfile, String ffile)
	{
		// A null file name skips that stage; compile then loads only the programs that were loaded
		// successfully.
		if(vfile != null) loadVertexShader(vfile);
		if(ffile != null) loadFragmentShader(ffile);
		compile();
	}

	/**
     * Loads a Shader file (.cg)  vertex, fragment and geometry shader separated from each other
     *
     * @param vfile Vertex shader
     * @param ffile Fragment shader
     * @param gfile Geometry shader
     */
	public void load(String vfile, String ffile, String gfile)
	{
		// Stages load in the order vertex, fragment, geometry before compiling; a null name skips
		// a stage.
		if(vfile != null) loadVertexShader(vfile);
		if(ffile != null) loadFragmentShader(ffile);
		if(gfile != null) loadGeometryShader(gfile);
		compile();
	}

	/**
     * Loads a vertex shader program
     *
     * Retrieves the latest profile for vertex programs and creates the program with it
     * @param file File to load the shader from
     * @return true if the vertex program could be loaded
     */
	boolean loadVertexShader(String file)
	{
		// Find the best profile for the hardware
		// --------------------------------------
		vertexProfile = CgGL.cgGLGetLatestProfile(CgGL.CG_GL_VERTEX);
		// Even with an unknown profile a program is still created, but the stage stays disabled
		// below.
		if (vertexProfile == CgGL.CG_PROFILE_UNKNOWN)
		{
		    System.out.println("(ShaderCG)  Vertex profile could not be created");
		}
		else
		{
		    // set optimal program options based on profile (ie: optimal optimization settings)
			CgGL.cgGLSetOptimalOptions(vertexProfile);
		}
		// The program is created from Cg source in the shared context with the chosen profile; it
		// is null on failure.
		vertexProgram = CgGL.cgCreateProgramFromFile(_context, CgGL.CG_SOURCE, file, vertexProfile, null, null);

		// On a null program this logs the Cg error and the compiler listing.
		checkErrorInfo(file, vertexProgram);

		// A stage is enabled only if both the program and the profile are valid; compile, enable
		// and disable check this flag.
		_vertexShaderEnabled = (vertexProgram != null && vertexProfile != CgGL.CG_PROFILE_UNKNOWN);

		if(_vertexShaderEnabled)
		{
			System.out.println("(ShaderCG)  Loaded vertex program: " + file);
		}
		else
		{
			System.out.println("(ShaderCG)  Failed to loaded vertex program: " + file);
		}
    	return _vertexShaderEnabled;
	}

	/**
     * Loads a fragment shader program
     *
     * Retrieves the latest profile for fragment programs and creates the program with it<br>
     *
     * @param file File to load the shader from
     * @return true if the fragment program could be loaded
     */
	boolean loadFragmentShader(String file)
	{
		// Find the best profile for the hardware
		// --------------------------------------
		fragmentProfile = CgGL.cgGLGetLatestProfile(CgGL.CG_GL_FRAGMENT);
		// An unknown fragment profile is reported on standard error, unlike the vertex case.
		if (fragmentProfile == CgGL.CG_PROFILE_UNKNOWN)
		{
			System.err.println("(ShaderCG)  Fragment profile could not be created");
		}
		else
		{
		    // set optimal program options based on profile (ie: optimal optimization settings)
			CgGL.cgGLSetOptimalOptions(fragmentProfile);
		}
		fragmentProgram = CgGL.cgCreateProgramFromFile(_context, CgGL.CG_SOURCE, file, fragmentProfile, null, null);

		checkErrorInfo(file, fragmentProgram);

		// Enables the fragment stage only when program and profile are both valid.
		_fragmentShaderEnabled = (fragmentProgram != null && fragmentProfile != CgGL.CG_PROFILE_UNKNOWN);

		if(_fragmentShaderEnabled)
		{
			System.out.println("(ShaderCG)  Loaded fragment program: " + file);
		}
		else
		{
			System.err.println("(ShaderCG)  Failed to loaded fragment program: " + file);
		}
    	return _fragmentShaderEnabled;
	}

	/**
     * Loads a geometry shader program
     *
     * @param file File to load the shader from
     * @return true if the geometry program could be loaded
     */
	boolean loadGeometryShader(String file)
	{
		// Find the best profile for the hardware; 10 is Cg's CG_GL_GEOMETRY, which JOGL 1.1.1's CgGL
		// does not name. Where no geometry profile is supported it is CG_PROFILE_UNKNOWN.
		geometryProfile = CgGL.cgGLGetLatestProfile(10);
		geometryProgram = CgGL.cgCreateProgramFromFile(_context, CgGL.CG_SOURCE, file, geometryProfile, null, null);

		checkErrorInfo(file, geometryProgram);

		// A stage is enabled only if both the program and the profile are valid.
		_geometryShaderEnabled = (geometryProgram != null && geometryProfile != CgGL.CG_PROFILE_UNKNOWN);

		if(_geometryShaderEnabled)
		{
			System.out.println("(ShaderCG)  Loaded geometry program: " + file);
		}
		else
		{
			System.err.println("(ShaderCG)  Failed to loaded geometry program: " + file);
		}
    	return _geometryShaderEnabled;
	}

	/**
	 * Compiles the shader loaded into the GPU
	 */
	public void compile()
	{
        // Only stages whose load succeeded are sent to the GPU, so a failed stage is skipped
        // instead of passing a null program.
        if (_vertexShaderEnabled)
        {
           CgGL.cgGLLoadProgram(vertexProgram);
        }
        if (_fragmentShaderEnabled)
        {
        	CgGL.cgGLLoadProgram(fragmentProgram);
        }
        if (_geometryShaderEnabled)
        {
        	CgGL.cgGLLoadProgram(geometryProgram);
        }
	}

	/**
	 * Bind the loaded profiles into the cache for use and enable shading
	 */
	@Override
	public void enable()
	{
	       // Each enabled stage binds its program and then enables its profile; binding alone does
	       // not turn shading on.
	       if (_vertexShaderEnabled)
		   {
	    	   CgGL.cgGLBindProgram(vertexProgram);
	    	   CgGL.cgGLEnableProfile(vertexProfile);
		   }
		   if (_fragmentShaderEnabled)
		   {
			   CgGL.cgGLBindProgram(fragmentProgram);
			   CgGL.cgGLEnableProfile(fragmentProfile);
		   }
		   if (_geometryShaderEnabled)
		   {
			   CgGL.cgGLBindProgram(geometryProgram);
			   CgGL.cgGLEnableProfile(geometryProfile);
		   }
	}

	/**
	 * Disables shading
	 */
	@Override
	public void disable()
	{
	       // Only profiles enabled for stages that loaded are disabled, which mirrors enable.
	       if (_vertexShaderEnabled)
		   {
	    	   CgGL.cgGLDisableProfile(vertexProfile);
		   }
		   if (_fragmentShaderEnabled)
		   {
			   CgGL.cgGLDisableProfile(fragmentProfile);
		   }
		   if (_geometryShaderEnabled)
		   {
			   CgGL.cgGLDisableProfile(geometryProfile);
		   }
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param param: Parameter used to set value
     * @param val:   Parameter value
     */
	@Override
	public void setTextureParameter(String param, int val)
	{
	}

	/**
	 * Not implemented for Cg shaders; the call is ignored<br>
	 *
	 * @param param Parameter used to set value
	 * @param x First double value of vector
	 */
	@Override
	public void setParameter1d(String param, double x)
	{
	}

	/**
	 * Not implemented for Cg shaders; the call is ignored<br>
	 *
	 * @param param Parameter used to set value
	 * @param x First float value of vector
	 */
	@Override
	public void setParameter1f(String param, float x)
	{
	}

	/**
	 * Not implemented for Cg shaders; the call is ignored<br>
	 *
	 * @param param Parameter used to set value
	 * @param x First integer value of vector
	 */
	@Override
	public void setParameter1i(String param, int x)
	{
	}

	/**
	 * Not implemented for Cg shaders; the call is ignored<br>
	 *
	 * @param param Parameter used to set value
	 * @param x First float value of vector
	 * @param y Second float value of vector
	 */
	@Override
	public void setParameter2f(String param, float x, float y)
	{
	}

	/**
	 * Not implemented for Cg shaders; the call is ignored<br>
	 *
	 * @param param Parameter used to set value
	 * @param x First float value of vector
	 * @param y Second float value of vector
	 * @param z Third float value of vector
	 */
	@Override
	public void setParameter3f(String param, float x, float y, float z)
	{
	}

	/**
	 * Not implemented for Cg shaders; the call is ignored<br>
	 *
	 * @param param Parameter used to set value
	 * @param v Structure holding the float values that make up the parameter values
	 */
	@Override
	public void setParameter3fv(String param, float[] v)
	{
	}

	/**
	 * Not implemented for Cg shaders; the call is ignored<br>
	 *
	 * @param param Parameter used to set value
	 * @param x X component of the 4 part vector
	 * @param y Y component of the 4 part vector
	 * @param z Z component of the 4 part vector
	 * @param w W component of the 4 part vector
	 */
	@Override
	public void setParameter4f(String param, float x, float y, float z, float w)
	{
	}

	/**
	 * Not implemented for Cg shaders; the call is ignored<br>
	 *
	 * @param param Parameter used to set value
	 * @param v Structure holding the float values that make up the parameter values
	 */
	@Override
	public void setParameter4fv(String param, float[] v)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param param Parameter used to set value
     * @param v Matrix values
     */
	@Override
	public void setParameter4x4d(String param, double[] v)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param param Parameter used to set value
     * @param v Matrix values
     */
	@Override
	public void setParameter4x4f(String param, float[] v)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param semanticName Parameter used to set value
     * @param matrix Used to specify which row of the matrix is too be set<br>
     * @param matrixType allows including transpose
     */
	@Override
	public void setParameter4x4f(String semanticName, int matrix, int matrixType)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param semanticName Parameter used to set value
     * @param matrix Used to specify which row of the matrix is too be set<br>
     * @param matrixType allows including transpose
     */
	@Override
	public void setParameter4x4fBySemantic(String semanticName, int matrix, int matrixType)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param param Parameter used to set value
     * @param matrix Used to specify which row of the matrix is too be set<br>
     * @param matrixType allows including transpose
     */
	@Override
	public void setMatrixParameterSemantic(String param, int matrix, int matrixType)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param param Parameter used to set value
     * @param m Matrix values
     */
	@Override
	public void setMatrixParameterSemantic(String param, float[] m)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param param Parameter used to set value
     * @param x First float value of vector
     */
	@Override
	public void setParameterSemantic(String param, float x)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param param Parameter used to set value
     * @param x First float value of vector
     * @param y Second float value of vector
     */
	@Override
	public void setParameterSemantic(String param, float x, float y)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param param Parameter used to set value
     * @param x First float value of vector
     * @param y Second float value of vector
     * @param z Third float value of vector
     */
	@Override
	public void setParameterSemantic(String param, float x, float y, float z)
	{
	}

	/**
     * Not implemented for Cg shaders; the call is ignored<br>
     *
     * @param param Parameter used to set value
     * @param x X component of the 4 part vector
     * @param y Y component of the 4 part vector
     * @param z Z component of the 4 part vector
     * @param w W component of the 4 part vector
     */
	@Override
	public void setParameterSemantic(String param, float x, float y, float z, float w)
	{
	}

    /**
     * Does nothing when the program exists; otherwise it reads the last Cg error and the context's
     * compile listing, which explain why creation failed.
     */
    private void checkErrorInfo(String fn, CGprogram program)
    {
        if (program == null)
        {
			// Reading the error here returns the error raised by the failed create call, before
			// any later Cg call can replace it.
			int error = CgGL.cgGetError();
			System.out.println("(ShaderCG)  Cg error(s) in " + fn);
			System.out.println("(ShaderCG)  " + CgGL.cgGetErrorString(error));
			System.out.println("(ShaderCG)  " + CgGL.cgGetLastListing(_context));
		}
	}
}
