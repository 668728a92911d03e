package vitamin;

import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;

import vitamin.math.Matrix;
import vitamin.math.Vector3;
import vitamin.math.Vector4;
import vitamin.scenesimple.MMLoader;
import vitamin.scenesimple.Scene;

public class VGL
{
	public final static float BLACK = 0.0f;
	public final static float WHITE = 1.0f;

	public static final int PROJECTION = 0;
	public static final int MODELVIEW = 1;
	public static final int TEXTURE = 2;

	// ------------------------------------------------------------------------
	private static VGL _singleton;
	private boolean _debugMode;	

	private VGLext _extensions;
	private boolean vSyncEnabled;

	// ------------------------------------------------------------------------
	boolean _useProcessing;

	private PApplet _parent;
	private GL _gl;
	private GLU _glu;

	public float _r;
	public float _g;
	public float _b;
	public float _a;

	boolean _flipV;

	private float _uScale;
	private float _vScale;

	private float _uOffset;
	private float _vOffset;

	private ShaderManager _shaderMan;
	private int _numTextures;
	private Map<Integer, VTexture> _texturePool;

	Matrix _projMatrix;
	Matrix _viewMatrix;
	Matrix _transposeProjMatrix;
	Matrix _transposeViewMatrix;
	
	// ------------------------------------------------------------------------
	private VGL()
	{
		// Every handle is null here, so drawing calls fail until init() supplies a GL object.
		init(null, null, null, false);
	}
	
	// ------------------------------------------------------------------------
	public VGL(PApplet parent)
	{
		init(parent, ((PGraphicsOpenGL) parent.g).gl, ((PGraphicsOpenGL) parent.g).glu, true);
	}

	// ------------------------------------------------------------------------
	public VGL(PApplet parent, boolean debugMode)
	{
		init(parent, ((PGraphicsOpenGL) parent.g).gl, ((PGraphicsOpenGL) parent.g).glu, true, debugMode);
	}

	// ------------------------------------------------------------------------
	public VGL(GL gl, GLU glu)
	{
		init(null, gl, glu, false);
	}

	// ------------------------------------------------------------------------
	public VGL(GL gl, GLU glu, boolean debugMode)
	{
		init(null, gl, glu, false, debugMode);
	}

	// ------------------------------------------------------------------------
	public void init(PApplet parent, GL gl, GLU glu, boolean useProcessingGL)
	{
		_useProcessing = useProcessingGL;
		// This four-argument form always turns debug mode off and skips setting the log file.
		_debugMode = false;

		if (useProcessingGL)
		{
			_parent = parent;
			_gl = gl;
			_glu = glu;
		}
		else
		{
			_parent = null;
			_gl = gl;
			_glu = glu;
		}

		_uScale = 1.0f;
		_vScale = 1.0f;
		_flipV = false;

		_uOffset = 0.0f;
		_vOffset = 0.0f;

		_r = 1.0f;
		_g = 1.0f;
		_b = 1.0f;
		_a = 1.0f;

		_extensions = new VGLext(this);

		// The shader manager keeps the GL object given here; setGL() later does not update it.
		_shaderMan = new ShaderManager(_gl);
	}
	
	// ------------------------------------------------------------------------
	/*
	 * Initialize the VGL structure. The init() function must be called before 
	 * utilize any other method in the class.  
	 */
	public void init(PApplet parent, GL gl, GLU glu, boolean useProcessingGL, boolean debugMode)
	{
		_useProcessing = useProcessingGL;
		_debugMode = debugMode;
		// The log file name is set only when debug mode is on.
		if(debugMode) VLogger.getSingleton().setFileName("vitamin.txt");
		
		if (useProcessingGL)
		{
			_parent = parent;
			_gl = gl;
			_glu = glu;
		}
		else
		{
			_parent = null;
			_gl = gl;
			_glu = glu;
		}

		_uScale = 1.0f;
		_vScale = 1.0f;
		_flipV = false;

		_uOffset = 0.0f;
		_vOffset = 0.0f;

		_r = 1.0f;
		_g = 1.0f;
		_b = 1.0f;
		_a = 1.0f;

		_extensions = new VGLext(this);

		_shaderMan = new ShaderManager(_gl);
	}

	/** Returns the GL object associated to the renderer */
	// ------------------------------------------------------------------------
	public GL gl()
	{
		return _gl;
	}

	/** Returns the GLU object associated to the renderer */
	// ------------------------------------------------------------------------
	public GLU glu()
	{
		return _glu;
	}

	/** Sets the GL object associate to the renderer */
	// ------------------------------------------------------------------------
	public void setGL(GL gl)
	{
		_gl = gl;
	}

	/** Sets the GLU object associate to the renderer */
	// ------------------------------------------------------------------------
	public void setGLU(GLU glu)
	{
		_glu = glu;
	}

	/**
	 * Call this before you use the VGL renderer. Usually within the draw() function.
	 */
	// ------------------------------------------------------------------------
	public void begin()
	{
		// The renderer counts as uninitialised only when it has no parent, no GL and no GLU.
		if (_parent == null && _gl == null && _glu == null) { System.err.println("(VGL)  Renderer hasn't been initialized. init() must be called before use."); return; }

		if (_useProcessing)
		{
			_glu = ((PGraphicsOpenGL) _parent.g).glu;
			// In Processing mode the GL object is fetched again on every begin(), because the one
			// handed to init() may not be the one that is current for this frame.
			_gl = ((PGraphicsOpenGL) _parent.g).beginGL();

		}
	}

	/**
	 * Call this before you use the VGL renderer. Usually within the draw() function.
	 */
	// ------------------------------------------------------------------------
	public void begin(GL gl)
	{
		if (_parent == null && _gl == null && _glu == null) { System.err.println("(VGL)  Renderer hasn't been initialized. init() must be called before use."); return; }

		if (_useProcessing)
		{
			_glu = ((PGraphicsOpenGL) _parent.g).glu;
			// The GL passed in is stored only in Processing mode; otherwise the argument is
			// ignored and the GL given at construction is kept.
			_gl = gl;
		}
	}

	/**
	 * Call this at the end the VGL processing.
	 */
	// ------------------------------------------------------------------------
	public void end()
	{
		// endGL() must be paired with the beginGL() done in begin(); if begin(GL) was used
		// instead, no beginGL() took place.
		if (_useProcessing)
		{
			((PGraphicsOpenGL) _parent.g).endGL();
		}
	}

	/**
	 * Sets the background color for the viewport.
	 */
	// ------------------------------------------------------------------------
	public void background(float c)
	{
		_gl.glClearColor(c, c, c, 1.0f);
		_gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * Sets the background color for the viewport.
	 */
	// ------------------------------------------------------------------------
	public void background(float r, float g, float b)
	{
		_gl.glClearColor(r, g, b, 1.0f);
		_gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * Sets the background color for the viewport.
	 */
	// ------------------------------------------------------------------------
	public void background(float r, float g, float b, float a)
	{
		_gl.glClearColor(r, g, b, a);
		_gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
	}	

	// ------------------------------------------------------------------------
	/**
	 * Sets up an orthogonal matrix. The function defines a clipping volume 
	 * both positive and negative along the Z axis.
	 */
	public void ortho(float left, float right, float top, float bottom, float near, float far)
	{
		_gl.glMatrixMode(GL.GL_PROJECTION);
		_gl.glLoadIdentity();
		// Parameters arrive as (top, bottom) but glOrtho takes (bottom, top), so they are swapped
		// here; callers pass top before bottom, and swapping this order flips the vertical axis.
		_gl.glOrtho(left, right, bottom, top, near, far);
		_gl.glMatrixMode(GL.GL_MODELVIEW);
		_gl.glLoadIdentity();
	}

	/**
	 * Sets up an orthogonal matrix. This function is the same as glOrtho(-1, 1, -1, 1, -1, 1)
	 */
	public void ortho()
	{
		// The arguments here are left, right, top, bottom, near, far, so top is 1 and bottom is -1
		// before the swap inside ortho.
		ortho(-1, 1, 1, -1, -1, 1);
	}

	// ------------------------------------------------------------------------
	/**
	 * Sets up an orthogonal matrix with a clipping volume from -1 to 1 along the Z axis
	 * and stores the resulting projection and view matrices.
	 */
	public void ortho(float left, float right, float top, float bottom)
	{
		_gl.glMatrixMode(GL.GL_PROJECTION);
		_gl.glLoadIdentity();
		// The argument order is swapped to (bottom, top) for glOrtho, as in the six-argument
		// overload; near and far are fixed at -1 and 1.
		_gl.glOrtho(left, right, bottom, top, -1, 1);
		_gl.glMatrixMode(GL.GL_MODELVIEW);
		_gl.glLoadIdentity();

		// The cached projection and view matrices are refreshed only by this overload,
		// perspective() and camera(); the six-argument ortho() leaves them unchanged.
		_projMatrix = getProjMatrix();
		_viewMatrix = getViewMatrix();
	}

	// ------------------------------------------------------------------------
	/**
	 * Sets up a perspective matrix.
	 */
	public void perspective(float fovy, float aspect, float nearZ, float farZ)
	{
		_gl.glMatrixMode(GL.GL_PROJECTION);
		_gl.glLoadIdentity();
		_glu.gluPerspective(fovy, aspect, nearZ, farZ);
		// Only the projection is cached; the matrix mode stays PROJECTION afterwards, so later
		// transform calls change the projection until setViewMode() or camera() switches back.
		_projMatrix = getProjMatrix();
	}

	// ------------------------------------------------------------------------
	/**
	 * Define a viewing transformation.
	 */
	public void camera(float ex, float ey, float ez, float tx, float ty, float tz, float ux, float uy, float uz)
	{
		_gl.glMatrixMode(GL.GL_MODELVIEW);
		_gl.glLoadIdentity();
		_glu.gluLookAt(ex, ey, ez, tx, ty, tz, ux, uy, uz);
		_viewMatrix = getViewMatrix();
	}

	// ------------------------------------------------------------------------
	/**
	 * Define a viewing transformation.
	 */
	public void camera(Vector3 e, Vector3 t, Vector3 u)
	{
		_gl.glMatrixMode(GL.GL_MODELVIEW);
		_gl.glLoadIdentity();
		_glu.gluLookAt(e.x, e.y, e.z, t.x, t.y, t.z, u.x, u.y, u.z);
		_viewMatrix = getViewMatrix();
	}

	/** Set up the viewport */
	// ------------------------------------------------------------------------
	public void viewport(int width, int height)
	{
		viewport(0, 0, width, height);
	}	

	// ------------------------------------------------------------------------
	public void viewport(int x, int y, int width, int height)
	{
		_gl.glViewport(x, y, width, height);
	}

	/** Load the identity matrix. Replaces the current matrix with the identity matrix. */
	public void identity()
	{
		identity(MODELVIEW);
	}

	/** Load the identity matrix. parameter specifies which matrix is the current matrix.  */
	public void identity(int mode)
	{
		switch (mode)
		{
		case PROJECTION:
			_gl.glMatrixMode(GL.GL_PROJECTION);
			_gl.glLoadIdentity();
			break;
		case MODELVIEW:
			_gl.glMatrixMode(GL.GL_MODELVIEW);
			_gl.glLoadIdentity();
			break;
		case TEXTURE:
			_gl.glMatrixMode(GL.GL_TEXTURE);
			_gl.glLoadIdentity();
			break;
		default:
			System.err.println("(VGL)  identity: parameter is not supported");
			break;
		}

	}

	// ------------------------------------------------------------------------
	/** Set the current matrix to the projection matrix  */
	public void setProjectionMode()
	{
		_gl.glMatrixMode(GL.GL_PROJECTION);
	}

	/** Set the current matrix to the view matrix  */
	public void setViewMode()
	{
		_gl.glMatrixMode(GL.GL_MODELVIEW);
	}

	/** Clear projection matrix (set to identity) */
	public void clearProjectionMatrix()
	{
		_gl.glMatrixMode(GL.GL_PROJECTION);
		_gl.glLoadIdentity();
	}

	/** Clear view matrix (set to identity) */
	public void clearViewMatrix()
	{
		_gl.glMatrixMode(GL.GL_MODELVIEW);
		_gl.glLoadIdentity();
	}

	public void setMatrixState(int mode)
	{
		switch (mode)
		{
		case PROJECTION:
			_gl.glMatrixMode(GL.GL_PROJECTION);
			break;
		case MODELVIEW:
			_gl.glMatrixMode(GL.GL_MODELVIEW);
			break;
		case TEXTURE:
			_gl.glMatrixMode(GL.GL_TEXTURE);
			break;
		default:
			System.err.println("(VGL)  setMatrixState: parameter is not supported");
			break;
		}
	}

	// ------------------------------------------------------------------------
	/** Read the current matrix that was set using setMatrixState function. */
	public Matrix getMatrix(int type)
	{
		// The identity is loaded first, so an unsupported type returns the identity matrix rather
		// than uninitialised data.
		Matrix m = new Matrix();
		m.identity();

		switch (type)
		{
		case PROJECTION:
			_gl.glGetFloatv(GL.GL_PROJECTION_MATRIX, m.getFloatBuffer() );
			break;
		case MODELVIEW:
			_gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, m.getFloatBuffer() );
			break;
		case TEXTURE:
			_gl.glGetFloatv(GL.GL_TEXTURE_MATRIX, m.getFloatBuffer() );
			break;
		default:
			System.err.println("(VGL)  getMatrix: parameter is not supported");
			break;
		}
		
		return m;
	}

	/** Return the projection matrix */
	public Matrix getProjMatrix()
	{
		return getMatrix(PROJECTION);
	}

	/** Return the view matrix */
	public Matrix getViewMatrix()
	{
		return getMatrix(MODELVIEW);
	}

	/** Return the texture matrix */
	public Matrix getTextureMatrix()
	{
		return getMatrix(TEXTURE);
	}

	/** Return the transpose of the projection matrix */
	public Matrix getTransposeProjMatrix()
	{
		// Unlike getMatrix, this does not load the identity first; every entry is overwritten by
		// the GL query.
		Matrix m = new Matrix();
		_gl.glGetFloatv(GL.GL_TRANSPOSE_PROJECTION_MATRIX, m.getFloatBuffer());
		return m;
	}

	/** Return the transpose of the view matrix */
	public Matrix getTransposeViewMatrix()
	{
		Matrix m = new Matrix();
		_gl.glGetFloatv(GL.GL_TRANSPOSE_MODELVIEW_MATRIX, m.getFloatBuffer());
		return m;
	}

	/** Return the transpose of the projection matrix */
	public float[] getTransposeProjMatrixArray()
	{
		float[] m = new float[16];
		_gl.glGetFloatv(GL.GL_TRANSPOSE_PROJECTION_MATRIX, m, 0);
		return m;
	}

	/** Return the transpose of the view matrix */
	public float[] getTransposeViewMatrixArray()
	{
		float[] m = new float[16];
		_gl.glGetFloatv(GL.GL_TRANSPOSE_MODELVIEW_MATRIX, m, 0);
		return m;
	}


	public void translate(float x, float y)
	{
		_gl.glTranslatef(x, y, 0);
	}

	public void translate(float x, float y, float z)
	{
		_gl.glTranslatef(x, y, z);
	}

	public void translate(Vector3 v)
	{
		_gl.glTranslatef(v.x, v.y, v.z);
	}

	public void translate(Vector4 v)
	{
		_gl.glTranslatef(v.x, v.y, v.z);
	}

	/**
	 * This rotates about the unnormalised (1,1,1) axis; glRotatef normalises the axis itself.
	 */
	public void rotate(float a)
	{
		_gl.glRotatef(a, 1.0f, 1.0f, 1.0f);
	}

	public void rotate(float a, float x, float y, float z)
	{
		_gl.glRotatef(a, x, y, z);
	}

	public void rotate(float a, Vector3 v)
	{
		_gl.glRotatef(a, v.x, v.y, v.z);
	}

	/**
	 * The w component holds the angle in degrees, and x, y, z give the axis.
	 */
	public void rotate(Vector4 v)
	{
		_gl.glRotatef(v.w, v.x, v.y, v.z);
	}

	public void rotateX(float a)
	{
		_gl.glRotatef(a, 1.0f, 0.0f, 0.0f);
	}

	public void rotateY(float a)
	{
		_gl.glRotatef(a, 0.0f, 1.0f, 0.0f);
	}

	public void rotateZ(float a)
	{
		_gl.glRotatef(a, 0.0f, 0.0f, 1.0f);
	}

	public void scale(float sx, float sy, float sz)
	{
		_gl.glScalef(sx, sy, sz);
	}

	public void scale(float s)
	{
		_gl.glScalef(s, s, s);
	}

	/** Load the matrix specified by the parameter m.  */
	public void loadMatrix(DoubleBuffer m)
	{
		_gl.glLoadMatrixd(m);
	}

	/** Load the matrix specified by the parameter m.  */
	public void loadMatrix(FloatBuffer m)
	{
		_gl.glLoadMatrixf(m);
	}

	/** Load the matrix specified by the parameter m.  */
	public void loadMatrix(Matrix m)
	{
		_gl.glLoadMatrixf(m.getFloatBuffer());
	}

	public void multMatrix(DoubleBuffer m)
	{
		_gl.glMultMatrixd(m);
	}

	public void multMatrix(FloatBuffer m)
	{
		_gl.glMultMatrixf(m);
	}

	/**
	 * Multiply the current matrix by the m matrix.
	 */
	public void multMatrix(Matrix m)
	{
		// Wrapping _M passes the array as it is to glMultMatrixf, so it is read in column-major
		// order.
		FloatBuffer fb = FloatBuffer.wrap(m._M);
		_gl.glMultMatrixf(fb);
	}

	public void pushMatrix()
	{
		_gl.glPushMatrix();
	}

	public void popMatrix()
	{
		_gl.glPopMatrix();
	}

	public void enableBlend()
	{
		_gl.glEnable(GL.GL_BLEND);
	}

	public void disableBlend()
	{
		_gl.glDisable(GL.GL_BLEND);
	}

	public void setBlend(boolean f)
	{
		if (f)
			_gl.glEnable(GL.GL_BLEND);
		else
			_gl.glDisable(GL.GL_BLEND);
	}

	public void setAlphaBlend()
	{
		_gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
	}

	public void setAdditiveBlend()
	{
		_gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
	}

	public void setOneBlend()
	{
		_gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);
	}

	public void enableLighting(boolean f)
	{
		if (f)
			_gl.glEnable(GL.GL_LIGHTING);
		else
			_gl.glDisable(GL.GL_LIGHTING);
	}

	public void enableTexture(boolean f)
	{
		if (f)
			_gl.glEnable(GL.GL_TEXTURE_2D);
		else
			_gl.glDisable(GL.GL_TEXTURE_2D);
	}

	/** Enable/Disable the depth test */
	public void setDepthWrite(boolean f)
	{
		if (f) 
		{
			_gl.glEnable(GL.GL_DEPTH_TEST); 
		}
		else 
		{
			_gl.glDisable(GL.GL_DEPTH_TEST); 
		}		 
	}

	public void setDepthMask(boolean f)
	{
		_gl.glDepthMask(f);
	}

	/**
	 * fill only stores the colour; it is applied per vertex by quad, rect and line with no vertex
	 * colours, and is never sent to GL directly.
	 */
	public void fill(float c)
	{
		_r = c;
		_g = c;
		_b = c;
		_a = 1.0f;
	}

	public void fill(float c, float a)
	{
		_r = c;
		_g = c;
		_b = c;
		_a = a;
	}

	public void fill(float r, float g, float b)
	{
		_r = r;
		_g = g;
		_b = b;
		_a = 1.0f;
	}

	public void fill(float r, float g, float b, float a)
	{
		_r = r;
		_g = g;
		_b = b;
		_a = a;
	}

	/**
	 * The quad is centred on (posx, posy) with half-size s, so s=1 covers -1..1. The texture scale
	 * applies but not the offset or _flipV.
	 */
	public void quad(float posx, float posy, float z, float s)
	{
		_gl.glBegin(GL.GL_QUADS);
		_gl.glColor4f(_r, _g, _b, _a);
		_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
		_gl.glTexCoord2f(0.0f * _uScale, 0.0f * _vScale); // V1
		_gl.glVertex3f(posx + (-1f*s), posy + (1f*s), z );

		_gl.glColor4f(_r, _g, _b, _a);
		_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
		_gl.glTexCoord2f(1.0f * _uScale, 0.0f * _vScale); // V2
		_gl.glVertex3f(posx + (1f*s), ( posy +(1f*s)), z );

		_gl.glColor4f(_r, _g, _b, _a);
		_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
		_gl.glTexCoord2f(1.0f * _uScale, 1.0f * _vScale); // V3
		_gl.glVertex3f(posx + (1f*s), posy + (-1f*s), z );

		_gl.glColor4f(_r, _g, _b, _a);
		_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
		_gl.glTexCoord2f(0.0f * _uScale, 1.0f * _vScale); // V4
		_gl.glVertex3f(posx + (-1f*s), posy + (-1f*s), z );
		_gl.glEnd();
	}

	public void quad(float s)
	{
		quad(0, 0, 0, s);
	}

	/**
	 * The quad is centred on (posx, posy) and spans 2*sx by 2*sy; for example sx=1, sy=2 gives a 2
	 * by 4 rectangle. _flipV swaps V between the top and bottom edges.
	 */
	public void rect(float posx, float posy, float z, float sx, float sy)
	{
		if (_flipV)
		{
			_gl.glBegin(GL.GL_QUADS);
			_gl.glColor4f(_r, _g, _b, _a);
			_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
			_gl.glTexCoord2f(0.0f * _uScale + _uOffset, 1.0f * _vScale + _vOffset*-1); // V1
			_gl.glVertex3f(posx + (-1f*sx), posy + (-1f*sy), z );

			_gl.glColor4f(_r, _g, _b, _a);
			_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
			_gl.glTexCoord2f(1.0f * _uScale + _uOffset, 1.0f * _vScale + _vOffset*-1); // V2
			_gl.glVertex3f(posx + (1f*sx), ( posy +(-1f*sy)), z );

			_gl.glColor4f(_r, _g, _b, _a);
			_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
			_gl.glTexCoord2f(1.0f * _uScale + _uOffset, 0.0f * _vScale + _vOffset*-1); // V3
			_gl.glVertex3f(posx + (1f*sx), posy + (1f*sy), z );

			_gl.glColor4f(_r, _g, _b, _a);
			_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
			_gl.glTexCoord2f(0.0f * _uScale + _uOffset, 0.0f * _vScale + _vOffset*-1); // V4
			_gl.glVertex3f(posx + (-1f*sx), posy + (1f*sy), z );
			_gl.glEnd();

		}
		else 
		{
			_gl.glBegin(GL.GL_QUADS);
			_gl.glColor4f(_r, _g, _b, _a);
			_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
			_gl.glTexCoord2f(0.0f * _uScale + _uOffset, 0.0f * _vScale + _vOffset); // V1
			_gl.glVertex3f(posx + (-1f*sx), posy + (-1f*sy), z );

			_gl.glColor4f(_r, _g, _b, _a);
			_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
			_gl.glTexCoord2f(1.0f * _uScale + _uOffset, 0.0f * _vScale + _vOffset); // V2
			_gl.glVertex3f(posx + (1f*sx), ( posy +(-1f*sy)), z );

			_gl.glColor4f(_r, _g, _b, _a);
			_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
			_gl.glTexCoord2f(1.0f * _uScale + _uOffset, 1.0f * _vScale + _vOffset); // V3
			_gl.glVertex3f(posx + (1f*sx), posy + (1f*sy), z );

			_gl.glColor4f(_r, _g, _b, _a);
			_gl.glNormal3f( 0.0f, 0.0f, 1.0f);
			_gl.glTexCoord2f(0.0f * _uScale + _uOffset, 1.0f * _vScale + _vOffset); // V4
			_gl.glVertex3f(posx + (-1f*sx), posy + (1f*sy), z );
			_gl.glEnd();
		}
	}

	/**
	 * Unlike the five-argument rect, this one anchors the quad at its corner (posx, posy), spans
	 * sx by sy at z=0, and ignores texture offsets and _flipV.
	 */
	public void rect(float posx, float posy, float sx, float sy)
	{		
		_gl.glBegin(GL.GL_QUADS);
		_gl.glNormal3f( 0.0f, 0.0f, 1.0f);

		_gl.glColor4f(_r, _g, _b, _a);
		_gl.glTexCoord2f(0.0f * _uScale, 0.0f * _vScale); // V1
		_gl.glVertex3f(posx + (0f*sx), posy + (0f*sy), 0.0f );

		_gl.glColor4f(_r, _g, _b, _a);
		_gl.glTexCoord2f(1.0f * _uScale, 0.0f * _vScale); // V2
		_gl.glVertex3f(posx + (1f*sx), posy + (0f*sy), 0.0f );

		_gl.glColor4f(_r, _g, _b, _a);
		_gl.glTexCoord2f(1.0f * _uScale, 1.0f * _vScale); // V3
		_gl.glVertex3f(posx + (1f*sx), posy + (1f*sy), 0.0f );

		_gl.glColor4f(_r, _g, _b, _a);
		_gl.glTexCoord2f(0.0f * _uScale, 1.0f * _vScale); // V4
		_gl.glVertex3f(posx + (0f*sx), posy + (1f*sy), 0.0f );
		_gl.glEnd();
	}

	/**
	 * The arguments go to the centred five-argument rect, so the size drawn is 2*sx by 2*sy, not
	 * sx by sy.
	 */
	public void rect(float sx, float sy)
	{
		rect(0, 0, 0, sx, sy);
	}

	/**
	 * The grid is centred on (x, y), spanning wid by hei. The loops draw yCells strips of
	 * xCells+1 vertex columns, so xCells=yCells=4 covers 4 by 4 cells. A cell count of zero makes
	 * the step sizes infinite.
	 */
	public void drawGrid(float x, float y, float z, float wid, float hei, int xCells, int yCells)
	{
		int i, j;		
		Vector3 p1 = new Vector3();
		Vector3 p2 = new Vector3();

		float xstep = wid / xCells;
		float ystep = hei / yCells;

		float invXCells = 1.0f / xCells;
		float invYCells = 1.0f / yCells;

		float u, v1, v2;

		for (j = 0; j < yCells; j++) 
		{
			_gl.glBegin(GL.GL_QUAD_STRIP); 
			{
				for (i = 0; i <= xCells; i++) 
				{
					p1.set( (x + i * xstep) - (wid * 0.5f), (y + j * ystep) - (hei * 0.5f), z);
					p2.set( (x + i * xstep) - (wid * 0.5f), (y + (j + 1) * ystep) - (hei * 0.5f), z);
					u = i * invXCells * _uScale + _uOffset;
					v1 = j * invYCells * _vScale + _vOffset;
					v2 = (j + 1) * invYCells * _vScale + _vOffset;
					// The colour is forced to opaque white here; fill() has no effect on the grid.
					_gl.glColor4f(1, 1, 1, 1); 
					_gl.glNormal3f(0.0f, 0.0f, 1.0f);
					_gl.glTexCoord2f(u, v1); 
					_gl.glVertex3f(p1.x, p1.y, p1.z);
					_gl.glColor4f(1, 1, 1, 1); 
					_gl.glNormal3f(0.0f, 0.0f, 1.0f);
					_gl.glTexCoord2f(u, v2); 
					_gl.glVertex3f(p2.x, p2.y, p2.z);
				}
			}
			_gl.glEnd();
		}
	}

	/** Scale the texture coordinates of the geometry. */
	public void texCoordScale(float uScale, float vScale)
	{
		_uScale = uScale;
		_vScale = vScale;
	}

	/** Offset the texture coordinates of the geometry. */
	public void texCoordOffset(float uo, float vo)
	{
		_uOffset = uo;
		_vOffset = vo;
	}

	public void line(Vector3 p1, Vector3 p2)
	{
		_gl.glBegin(GL.GL_LINES);
		_gl.glColor4f( _r, _g, _b, _a);
		_gl.glVertex3f( p1.x, p1.y, p1.z );
		_gl.glVertex3f( p2.x, p2.y, p2.z);
		_gl.glEnd();
	}

	public void line(Vector3 p1, Vector3 p2, float i1, float i2)
	{
		_gl.glBegin(GL.GL_LINES);
		// The intensity is also used as alpha, so i1=0.5 gives (0.5, 0.5, 0.5, 0.5).
		_gl.glColor4f(i1, i1, i1, i1);
		_gl.glVertex3f( p1.x, p1.y, p1.z );
		_gl.glColor4f(i2, i2, i2, i2);
		_gl.glVertex3f( p2.x, p2.y, p2.z);
		_gl.glEnd();
	}

	public void line(Vector3 p1, Vector3 p2, float r1, float g1, float b1, float a1, float r2, float g2, float b2, float a2)
	{
		_gl.glBegin(GL.GL_LINES);
		_gl.glColor4f(r1, g1, b1, a1);
		_gl.glVertex3f( p1.x, p1.y, p1.z );
		_gl.glColor4f(r2, g2, b2, a2);
		_gl.glVertex3f( p2.x, p2.y, p2.z);
		_gl.glEnd();
	}

	public void line(Vector3 p1, Vector3 p2, Vector4 col1, Vector4 col2)
	{
		_gl.glBegin(GL.GL_LINES);
		_gl.glColor4f(col1.x, col1.y, col1.z, col1.w);
		_gl.glVertex3f( p1.x, p1.y, p1.z );
		_gl.glColor4f(col2.x, col2.y, col2.z, col2.w);
		_gl.glVertex3f( p2.x, p2.y, p2.z);
		_gl.glEnd();
	}

	public void line(float p1x, float p1y, float p1z, float p2x, float p2y, float p2z)
	{
		_gl.glBegin(GL.GL_LINES);
		_gl.glColor4f( _r, _g, _b, _a);
		_gl.glVertex3f( p1x, p1y, p1z );
		_gl.glVertex3f( p2x, p2y, p2z);
		_gl.glEnd();
	}

	/**
	 * Any value not listed, including future enum values, falls back to GL_POINTS.
	 */
	public void beginShape(eFaceType ft)
	{
		switch (ft)
		{
		case POINTS:
			_gl.glBegin(GL.GL_POINTS);
			break;
		case LINES:
			_gl.glBegin(GL.GL_LINES);
			break;
		case TRIANGLES:
			_gl.glBegin(GL.GL_TRIANGLES);
			break;
		case QUADS:
			_gl.glBegin(GL.GL_QUADS);
			break;
		case LINE_STRIP:
			_gl.glBegin(GL.GL_LINE_STRIP);
			break;
		case TRIANGLE_STRIP:
			_gl.glBegin(GL.GL_TRIANGLE_STRIP);
			break;
		case QUAD_STRIP:
			_gl.glBegin(GL.GL_QUAD_STRIP);
			break;
		default:
			_gl.glBegin(GL.GL_POINTS);
		}
	}

	public void endShape()
	{
		_gl.glEnd();
	}		

	public void vertex(float x, float y, float z)
	{
		_gl.glVertex3f(x, y, z);
	}

	public void vertex(Vector3 v)
	{
		_gl.glVertex3f(v.x, v.y, v.z);
	}

	public boolean isvSyncEnabled()
	{
		return vSyncEnabled;
	}	

	/** Set the Vertical Sync*/
	public void setVSync(boolean val)
	{
		vSyncEnabled = val;                
		int flag = 1;
		if (!val) flag = 0;                
		// A swap interval of 1 waits for the vertical blank and 0 does not; the flag is stored
		// even if the driver ignores the request.
		_gl.setSwapInterval(flag);
	}		

	// ------------------------------------------------------------------------
	// Shader functions
	// ------------------------------------------------------------------------

	/** Add an effect file to the shader manager.*/
	public int addEffectFromFile(String effectFilename)
	{
		// The filename is passed twice, once as the effect name and once as the path, so the name
		// and file are the same.
		return _shaderMan.addEffect(effectFilename, effectFilename);
	}	

	/** Add shader files (.vert and .frag) to the shader manager.
	 * @param vfile specifies the vertex shader source file (.vert)
	 * @param ffile specifies the fragment shader source file (.frag)
	 *  */
	public int addShaderFromFile(String vfile, String ffile)
	{
		// The vertex file name also serves as the shader's name.
		return _shaderMan.addShader(vfile, vfile, ffile);
	}

	/** Set a shader as active to be use fot any geometry defined after its call. 
	 * Notice that you need to initialize the shader manager and then create shaders from files.
	 * @param idx specifies the shader index.
	 *  */
	public void setShader( int idx )
	{
		_shaderMan.enable(idx);
	}	

	/** Call this function to enable one shader. 
	 * @param idx specifies the shader index.
	 * Call  setShader before define the geometry to support that shader.
	 * @see setShader */
	public void enableShader(int idx)
	{
		_shaderMan.enable(idx);
	}

	/** All geometry defined after this call will not have any shader. */
	public void disableShader()
	{
		_shaderMan.disable();
	}

	/** Set texture parameter to the active shader. For instance, if a shader has a sampler2D called "texDiffuse",
	 *  The call should look like setTextureParameter( "texDiffuse", 0);  
	 * @param param
	 * @param val */
	public void setTextureParameter( String param, int val)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.getActiveShader().setTextureParameter(param, val);
	}

	/** Set a 1 floating point paramter. For example, if the uniform defined in the shader
	 * s defined as "uniform float maxHeight;" the method call should be:
	 * setParameter1f("maxHeight", val);
	 *  @see setTextureParameter
	 *  @see setParameter2f
	 *  @see setParameter3f
	 *  @see setParameter4f
	 * @param param holds the name of the parameter in the shader.
	 * @param val float value.*/
	public void setParameter1f(String param, float val)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.getActiveShader().setParameter1f(param, val);
	}
	/** Set a 2 floating point paramter. For example, if the uniform defined in the shader
	 * s defined as "uniform vec2 constants;" the method call should be:
	 * setParameter2f("constants", x,y);
	 *  @see setTextureParameter
	 *  @see setParameter2f
	 *  @see setParameter3f
	 *  @see setParameter4f
	 * @param param holds the name of the parameter in the shader.
	 * @param x, y floating values.*/
	public void setParameter2f(String param, float x, float y)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.getActiveShader().setParameter2f(param, x, y);
	}	

	/** Set a 3 floating point paramter. For example, if the uniform defined in the shader
	 * s defined as "uniform vec3 position;" the method call should be:
	 * setParameter3f("position", x,y,z);
	 *  @see setTextureParameter
	 *  @see setParameter2f
	 *  @see setParameter3f
	 *  @see setParameter4f
	 * @param param name in shader description.
	 * @param x , y , z floating values.*/
	public void setParameter3f(String param, float x, float y, float z)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.getActiveShader().setParameter3f(param, x, y, z);
	}

	/** Set a 3 floating point paramter. For example, if the uniform defined in the shader
	 * s defined as "uniform vec3 position;" the method call should be:
	 * setParameter3f("position", v);
	 *  @see setTextureParameter
	 *  @see setParameter2f
	 *  @see setParameter3f
	 *  @see setParameter4f
	 * @param param name in shader description.
	 * @param v vector.*/
	public void setParameter3f(String param, Vector3 v)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.getActiveShader().setParameter3f(param, v.x, v.y, v.z);
	}	

	/** Set a 4 floating point paramter. For example, if the uniform defined in the shader
	 * s defined as "uniform vec4 color;" the method call should be:
	 * setParameter4f("color", x,y,z,w);
	 *  @see setTextureParameter
	 *  @see setParameter2f
	 *  @see setParameter3f
	 *  @see setParameter4f
	 * @param param name in shader description.
	 * @param x , y , z floating values.
	 * @param w floating values. */
	public void setParameter4f(String param, float x, float y, float z, float w)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.getActiveShader().setParameter4f(param, x, y, z, w);
	}

	/** Set a 4 floating point paramter. For example, if the uniform defined in the shader
	 * s defined as "uniform vec4 color;" the method call should be:
	 * setParameter4f("color", v);
	 *  @see setTextureParameter
	 *  @see setParameter2f
	 *  @see setParameter3f
	 *  @see setParameter4f
	 * @param param name in shader description.
	 * @param v vector units. */
	public void setParameter4f(String param, Vector4 v)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.getActiveShader().setParameter4f(param, v.x, v.y, v.z, v.w);
	}

	/** Set a 4x4 matrix paramter for the modelview or projection matrix. 
	 * 	@param param name in shader description.
	 *  @param matrix value. Accepts, VMatrix.matrixMOdelView, VMatrix.matrixProjection.
	 *  @param matrixType values. Accepts VMatrix.matrixTypeIdentity, VMatrix.matrixTypeInverse, VMatrix.matrixTypeTranspose, VMatrix.matrixTypeInverseTranspose
	 * 
	 * For instance, if we want to set the modelview matrix in a uniform varaible we need to know 
	 * how it is called in the shader, let said the uniform variable is "mdvM4x4". Then we 
	 * need to call the method with:
	 * 
	 * setParameter4x4fBySemantic("mdvM4x4", VMatrix.matrixMOdelView, VMatrix.matrixTypeIdentity);  
	 */
	public void setParameter4x4fBySemantic(String param, int matrix, int matrixType)
	{
		// Each shader setter is a silent no-op when no shader is active.
		if (_shaderMan.getActiveShader() != null) _shaderMan.setMatrixParameterSemantic(param, matrix, matrixType);
	}	

	/** Set a 4x4 matrix file specifying the uniform semantic (if any i.e. modelview, projection)
	 * 	@param param name in shader description.
	 *  @param matrix (accepts VGLMatrix.matrixModelView, VGLMatrix.matrixProjection and any user defined semantic)
	 *  @param matrixType (accepts VGLMatrix.matrixTpeidentity, VGLMatrix.matrixTypeInverse, VGLMatrix.matrixTypeTranspose, VGLMatrix.matrixTypeInverseTranspose)
	 * 
	 * For instance, if we want to set the modelview matrix in a uniform varaible we need to know 
	 * how it is called in the shader, let said the uniform variable is "mdvM4x4". Then we 
	 * need to call the method with:
	 * 
	 * setMatrixParameterSemantic("mdvM4x4", VGLMatrix.matrixModelView, VGLMatrix.matrixTypeIdentity);  
	 */
	public void setMatrixParameterSemantic(String param, int matrix, int matrixType)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.setMatrixParameterSemantic(param, matrix, matrixType);
	}	

	/** Set an array of floating points (16) in column major order
	 * 	@param param name in shader description.
	 *  @param v data.
	 *  */
	public void setMatrixParameterSemantic(String param, float[] v)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.setMatrixParameterSemantic(param, v);
	}	

	/** Set a 4x4 matrix parameter. */
	public void setParameter4x4f(String param, int matrix, int matrixType)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.setParameter4x4f(param, matrix, matrixType);
	}

	/** Set a 4x4 matrix parameter. */
	public void setParameter4x4f(String param, Matrix m)
	{
		if (_shaderMan.getActiveShader() != null) _shaderMan.getActiveShader().setParameter4x4f(param, m.getArray());
	}

	/** Gets the current active shader.*/
	public Shader getActiveShader()
	{
		return _shaderMan.getActiveShader();
	}		

	// ------------------------------------------------------------------------
	// Texture Functions
	// ------------------------------------------------------------------------

	/** Create a new texture from an image file. If the texture creation is successful the function return an index
	 * that represent the texture.
	 * @param filename specify the image name. 
	 *  */
	public int createTexture(String filename)
	{
		// Texture IDs come from _numTextures, which only grows, so IDs are never reused after
		// removal. The pool is created lazily on first use.
		if (_texturePool == null) _texturePool = new HashMap<Integer, VTexture>();

		VTexture tex = new VTexture(_gl);

		tex.loadImageFromFile(VStringUtil.dataPath(filename), true);

		try
		{
			// HashMap.put does not throw here, so the catch branch is not reached in practice.
			// When it returns, 0 cannot be told apart from the first valid ID.
			_texturePool.put(_numTextures, tex);
			final int texID = _numTextures;

			_numTextures++;
			return texID;
		}
		catch (Exception e)
		{
			System.err.println("(VGL)  Failed to load texture: " + filename);
			return 0;
		}					
	}
	
	/** Create a render target */
	public int createRenderTarget(int target, int w, int h, int format, VSamplerState sampler)
	{
		if (_texturePool == null) _texturePool = new HashMap<Integer, VTexture>();

		VTexture tex = new VTexture(_gl);

		tex.create(target, w, h, format, sampler);

		try
		{
			_texturePool.put(_numTextures, tex);

			final int texID = _numTextures;
			_numTextures++;
			return texID;
		}
		catch (Exception e)
		{
			System.err.println("(VGL) Failed to create texture!");
			return 0;
		}
	}	
	
	/** Create a depth texture render target */
	public int createRenderDepth( int w, int h, int format, VSamplerState sampler)
	{
		if (_texturePool == null) _texturePool = new HashMap<Integer, VTexture>();

		VTexture tex = new VTexture(_gl);

		tex.createDepth(w, h, format, sampler);

		try
		{
			_texturePool.put(_numTextures, tex);

			final int texID = _numTextures;
			_numTextures++;
			return texID;
		}
		catch (Exception e)
		{
			System.err.println("(VGL) Failed to create texture!");
			return 0;
		}
	}		

	/** Create a new texture from an image file. If the texture creation is successful the function return an index
	 * that represent the texture.
	 * @param filename specify the image name. 
	 *  */
	public int addTexture(String filename)
	{
		// A pool that exists but is empty is replaced, while _numTextures keeps counting, so IDs
		// continue from the old value.
		if (_texturePool == null || _texturePool.size() <= 0) 
			_texturePool = new HashMap<Integer, VTexture>();

		VTexture tex = null;

		// In Processing mode the path is resolved against the sketch's data folder; otherwise
		// VStringUtil supplies the data path.
		if(_useProcessing)
			tex = new VTexture(_gl, _parent.dataPath(filename));		
		else
			tex = new VTexture(_gl, VStringUtil.dataPath(filename));

		try
		{
			_texturePool.put(_numTextures, tex);
			final int texID = _numTextures;
			_numTextures++;
			return texID;
		}
		catch (Exception e)
		{
			System.err.println("(VGL) Failed to load texture: " + filename);
			return 0;
		}
	}

	public void removeTexture(int texid)
	{
		// An unknown ID, or a call before any texture exists, ends in a NullPointerException. The
		// entry stays in the pool after its GL object is deleted.
		VTexture tex = _texturePool.get(texid);

		if (tex._targetID != 0)
		{
			// Renderbuffers and textures need different delete calls; the kind is chosen by
			// _targetID.
			if (tex._targetID == GL.GL_RENDERBUFFER_EXT)
			{
				int tmp[] = new int[1];
				tmp[0] = tex.getId();
				_gl.glDeleteRenderbuffersEXT(1, tmp, 0);
			}
			else
			{
				int tmp[] = new int[1];
				tmp[0] = tex.getId();
				_gl.glDeleteTextures(1, tmp, 0);					
			}
			tex._id = 0;
		}
	}

	// ------------------------------------------------------------------------
	// Scene loading
	// ------------------------------------------------------------------------		
	public Scene loadScene(String filename)
	{
		if(filename == null)
		{
			System.out.println("(VGL) Scene filename is null. Try with a real filename");
			return null;
		}
		
		// The extension is the text after the last dot and is compared case-sensitively, so
		// "scene.MM" is not recognised. A name without a dot is tested whole.
		String[] ext = filename.split("\\.");
		
		if(ext[ext.length-1].equals("3ds"))
		{
			System.err.println("(VGL)  3ds file format is not supported yet.");
			return null;
		}
		else if(ext[ext.length-1].equals("mm"))
		{
			Scene scene = new Scene(_gl);
			MMLoader mm = new MMLoader(_gl);
			boolean res = mm.load(filename, scene);
			// A failed load returns null, the same as an unsupported extension.
			if(!res) return null;
			return scene;
		}
		
		

		return null;
	}

	public void release()
	{
		// Clearing the pool drops references but does not delete the GL textures; call
		// removeTexture for each one first. _numTextures is not reset.
		if(_texturePool != null) _texturePool.clear();
		if(_shaderMan != null) _shaderMan.release();

		_parent = null;
		_gl = null;
		_glu = null;
	}

	public boolean checkExtension(String ext)
	{
		return _extensions.checkExtension(ext);
	}

	public ShaderManager getShaderManager()
	{
		return _shaderMan;
	}		

	public PApplet getParent()
	{
		return _parent;
	}	

	public void setFlipV(boolean f)
	{
		_flipV = f;
	}
	
	public boolean DEBUG()
	{
		return _debugMode;
	}

	public static VGL getSingleton()	
	{
		// The singleton is built with null GL objects and is not thread-safe; init() must be
		// called on it before use.
		if(_singleton == null) _singleton = new VGL();
		return _singleton;
	}
	
	@Override
    public Object clone() throws CloneNotSupportedException
    {
    	// Cloning is refused so the singleton can never be copied.
    	throw new CloneNotSupportedException();
    }

}
