/*
 * The example: a sketch as a Processing 1.x user writes it, in setup() and draw(). Its main plays
 * the host's part with the stand-ins in stubs/: it sizes the sketch, gives it a PGraphicsOpenGL
 * over the GL stand-in, runs setup() and one draw(), then prints each mesh and the GL calls of
 * that frame. Run it with examples/ as the working directory.
 */
import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;
import standin.GLStandIn;
import vitamin.VGL;
import vitamin.scenesimple.Mesh;
import vitamin.scenesimple.Scene;

public class ExampleSketch extends PApplet {
	VGL vgl;
	Scene scene;
	int texture;
	int shader;

	public void setup() {
		vgl = new VGL(this);
		scene = vgl.loadScene(dataPath("scene.mm"));
		texture = vgl.addTexture("stone.png");
		shader = vgl.addShaderFromFile(dataPath("textured.vert"), dataPath("textured.frag"));
	}

	public void draw() {
		vgl.begin();
		vgl.background(0.2f);
		// The cast keeps the aspect from integer division: 320 / 240 gives 1.333 here, not 1.
		vgl.perspective(60, (float) width / height, 1, 100);
		vgl.camera(0, 2, 6, 0, 0, 0, 0, 1, 0);
		vgl.setShader(shader);
		vgl.setTextureParameter("texDiffuse", 0);
		scene.render();
		vgl.disableShader();
		vgl.end();
	}

	public static void main(String[] args) {
		GLStandIn renderer = new GLStandIn();
		ExampleSketch sketch = new ExampleSketch();
		// Sized before setup() and draw(); draw() reads width and height for the aspect ratio.
		sketch.width = 320;
		sketch.height = 240;
		sketch.g = new PGraphicsOpenGL(renderer);
		sketch.setup();
		// Cleared so that the printed calls are those of the single draw() and not of loading.
		renderer.clearCalls();
		sketch.draw();
		for (Mesh mesh : sketch.scene.getMeshes()) {
			mesh.debug();
		}
		for (String call : renderer.getCalls()) {
			System.out.println(call);
		}
	}
}
