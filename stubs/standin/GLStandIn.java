/*
 * Stand-in for the OpenGL renderer: JOGL 1.1.1's native libraries are not served for this
 * machine. It is a GLContext that makes itself current, so JOGL's own GLU reaches it, and its GL
 * records each call as text instead of drawing. It answers only what a caller needs in order to
 * go on: fresh names, successful compile and link, uniform locations, a complete framebuffer
 * and the extension list it holds. Anything else returns 0, false or null and writes nothing.
 */
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawable;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

public class GLStandIn extends GLContext {
	private static Class<?> _glClass;

	private GL _gl;
	private final List<String> _calls = new ArrayList<String>();
	private final Map<String, Integer> _uniforms = new HashMap<String, Integer>();
	private String _extensions = "";
	private int _nextName = 1;

	public GLStandIn() {
		try {
			_gl = (GL) glClass().getConstructor().newInstance();
			_gl.getClass().getField("handler").set(_gl, (InvocationHandler) (proxy, method, args) -> {
				Object result = answer(method, args == null ? new Object[0] : args);
				_calls.add(method.getName() + "(" + text(args) + ")");
				return result;
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		makeCurrent();
	}

	private static synchronized Class<?> glClass() {
		if (_glClass == null) {
			_glClass = new ByteBuddy().subclass(Object.class).implement(GL.class).name("standin.RecordingGL")
					.defineField("handler", InvocationHandler.class, Visibility.PUBLIC)
					.method(ElementMatchers.isDeclaredBy(GL.class))
					.intercept(InvocationHandlerAdapter.toField("handler").withoutMethodCache())
					.make().load(GLStandIn.class.getClassLoader()).getLoaded();
		}
		return _glClass;
	}

	/** Works out what a call returns, and fills the arrays and buffers it is meant to fill. */
	protected Object answer(Method method, Object[] args) {
		String name = method.getName();
		if (name.startsWith("glGen") && args.length >= 2) {
			int n = (Integer) args[0];
			for (int i = 0; i < n; i++) {
				write(args[1], args.length > 2 ? (Integer) args[2] + i : i, _nextName++);
			}
		} else if (name.startsWith("glCreateShader") || name.startsWith("glCreateProgram")) {
			return _nextName++;
		} else if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv") || name.equals("glGetObjectParameterivARB"))
				&& (args[1].equals(GL.GL_COMPILE_STATUS) || args[1].equals(GL.GL_LINK_STATUS))) {
			// Compile and link status are always GL_TRUE here, while a real driver reports whether
			// compiling or linking actually succeeded.
			write(args[2], args.length > 3 ? (Integer) args[3] : 0, GL.GL_TRUE);
		} else if (name.startsWith("glGetUniformLocation")) {
			Integer location = _uniforms.get(args[1]);
			if (location == null) {
				location = _uniforms.size();
				_uniforms.put((String) args[1], location);
			}
			return location;
		} else if (name.equals("glCheckFramebufferStatusEXT")) {
			// The framebuffer always reads as complete, while real OpenGL reports the bound
			// framebuffer's actual status.
			return GL.GL_FRAMEBUFFER_COMPLETE_EXT;
		} else if (name.equals("glGetString") && args[0].equals(GL.GL_EXTENSIONS)) {
			return _extensions;
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == float.class) return 0f;
		if (type == double.class) return 0d;
		if (type == short.class) return (short) 0;
		if (type == byte.class) return (byte) 0;
		return null;
	}

	private static void write(Object target, int index, int value) {
		if (target instanceof int[]) ((int[]) target)[index] = value;
		else if (target instanceof IntBuffer) ((IntBuffer) target).put(((IntBuffer) target).position() + index, value);
	}

	private static String text(Object[] args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; args != null && i < args.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(value(args[i]));
		}
		return sb.toString();
	}

	private static String value(Object arg) {
		if (arg instanceof Buffer) {
			Buffer b = ((Buffer) arg).duplicate();
			Object content = Array.newInstance(arg instanceof FloatBuffer ? float.class : arg instanceof IntBuffer ? int.class
					: arg instanceof DoubleBuffer ? double.class : arg instanceof ShortBuffer ? short.class : byte.class, b.remaining());
			if (b instanceof FloatBuffer) ((FloatBuffer) b).get((float[]) content);
			else if (b instanceof IntBuffer) ((IntBuffer) b).get((int[]) content);
			else if (b instanceof DoubleBuffer) ((DoubleBuffer) b).get((double[]) content);
			else if (b instanceof ShortBuffer) ((ShortBuffer) b).get((short[]) content);
			else if (b instanceof ByteBuffer) ((ByteBuffer) b).get((byte[]) content);
			return value(content);
		}
		if (arg != null && arg.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(arg); i++) {
				if (i > 0) sb.append(", ");
				sb.append(value(Array.get(arg, i)));
			}
			return sb.append("]").toString();
		}
		return String.valueOf(arg);
	}

	/** The calls recorded so far, each as "name(arg, arg)". */
	public List<String> getCalls() {
		return _calls;
	}

	public void clearCalls() {
		_calls.clear();
	}

	/** Sets the space-separated list that glGetString(GL_EXTENSIONS) returns. */
	public void setExtensions(String extensions) {
		_extensions = extensions;
	}

	public GL getGL() {
		return _gl;
	}

	public void setGL(GL gl) {
		_gl = gl;
	}

	public int makeCurrent() {
		setCurrent(this);
		return CONTEXT_CURRENT;
	}

	public void release() {
		setCurrent(null);
	}

	public GLDrawable getGLDrawable() {
		// Returns null, whereas a real JOGL context returns the drawable it renders to.
		return null;
	}

	/**
	 * Copies nothing, whereas a real context copies the state bits named by mask from source.
	 */
	public void copy(GLContext source, int mask) {
	}

	public void destroy() {
	}

	public boolean isSynchronized() {
		return false;
	}

	public void setSynchronized(boolean isSynchronized) {
	}
}
