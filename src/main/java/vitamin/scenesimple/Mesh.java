/*
 * Holds indexed triangle geometry and draws it with OpenGL immediate mode. Vertices and index
 * triples are appended through addVertex and addTriangle, and computeNormals then derives face and
 * vertex normals from them. ComputeTBNMatrix builds per-vertex tangents from texture coordinates
 * and reads each vertex's _normal, so it belongs after computeNormals. processChunks groups
 * triangles by material into _chunkList; the multi-material branches of renderChunks and
 * renderChunksRaw read that list by sub-material index, so it must run after setMaterial and
 * before those calls.
 */
package vitamin.scenesimple;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;

import vitamin.VTexture;
import vitamin.math.Matrix;
import vitamin.math.Vector2;
import vitamin.math.Vector3;

/**
 * Object here is a scene class in this package: it supplies the _name and _localMatrix fields that
 * the constructors assign.
 */
public class Mesh extends Object {

	/**
	 * Copied from the material's _name by setMaterial.
	 */
	String _matName;
	Material _mat;
	
	/**
	 * Each list is created by the first add call. Triangles store positions in this list, so the
	 * insertion order of vertices fixes what each triangle index means.
	 */
	ArrayList<Vertex> _vertexList;
	ArrayList<Triangle> _triangleList;
	/**
	 * Unit face normals in the same order as _triangleList, rebuilt by every computeNormals call.
	 */
	ArrayList<Vector3> _triNormals;

	/**
	 * Reported by isVisible; this class never assigns it.
	 */
	boolean _isVisble;
	
	// triangle strip
	boolean _hasTriStrip;
	/**
	 * Indices sent in order as one GL_TRIANGLE_STRIP by renderStrips; debug prints its length only
	 * when _hasTriStrip is true.
	 */
	int[] _triStripList; // indexing to _vertexList

	// chunk list by material
	ArrayList<MeshChunk> _chunkList;
	
	/**
	 * All lists start null, so getVertexCount, getTriangleCount, debug and the render methods
	 * throw NullPointerException until at least one vertex and one triangle are added.
	 */
	public Mesh() {
		super();
		_name = "Mesh";

		_hasTriStrip = false;
		_vertexList = null;
		_triangleList = null;
		_triNormals = null;
		_chunkList=null;
		
		_localMatrix = new Matrix();
	}

	public Mesh(String name) {
		super();
		
		_name = name;
		
		_hasTriStrip = false;
		_vertexList = null;
		_triangleList = null;
		_triNormals = null;
		_chunkList=null;
		
		_localMatrix = new Matrix();
	}
	
	public void addVertex(float x,float y,float z){
		// Every addVertex overload repeats this lazy allocation so a mesh without vertices keeps a
		// null list.
		if(_vertexList==null){
			_vertexList = new ArrayList<Vertex>();
		}
		Vertex v = new Vertex(x,y,z);
		_vertexList.add(v);
	}
	
	public void addVertex(Vector3 p){
		if(_vertexList==null){
			_vertexList = new ArrayList<Vertex>();
		}
		Vertex v = new Vertex(p);
		_vertexList.add(v);
	}
	
	public void addVertex(Vector3 p, Vector3 n, Vector2 tex) {
		if(_vertexList==null){
			_vertexList = new ArrayList<Vertex>();
		}
		Vertex v = new Vertex(p,n,tex);
		_vertexList.add(v);
	}
	
	/**
	 * The list keeps a reference to v itself, so later changes to v are visible through the mesh.
	 */
	public void addVertex(Vertex v){
		if(_vertexList==null){
			_vertexList = new ArrayList<Vertex>();
		}
		_vertexList.add(v);		
	}
	
	/**
	 * Indices are not range-checked here; a bad index surfaces later as IndexOutOfBoundsException
	 * in computeNormals or rendering.
	 */
	public void addTriangle(int a,int b, int c){
		if(_triangleList==null){
			_triangleList = new ArrayList<Triangle>();
		}
		Triangle t = new Triangle(a,b,c);
		_triangleList.add(t);
	}
	
	public void addTriangle(Triangle t){
		if(_triangleList==null){
			_triangleList = new ArrayList<Triangle>();
		}
		
		_triangleList.add(t);
	}	
	
	/**
	 * mat._name is read at once, so a null argument throws NullPointerException.
	 */
	public void setMaterial(Material mat){
		_mat = mat;
		_matName=_mat._name;
	}	
	
	/**
	 * Each face normal is e1 × e0 with e0 = p1 − p0 and e1 = p2 − p0; swapping the operands would
	 * negate every normal and flip the facing direction.
	 */
	public void computeNormals() {
		Vector3 p0, p1, p2, e0, e1, normal;

		
		// The unnormalized cross product has length equal to twice the triangle's area, so summing
		// these copies per vertex gives larger faces more pull.
		Vector3[] tmpNormals = new Vector3[ _triangleList.size() ];
		
		// A new list on each call keeps repeated calls from appending duplicate face normals.
		_triNormals = new ArrayList<Vector3>();
			
		for (int i = 0; i < _triangleList.size(); i++) {
			Triangle f = _triangleList.get(i);

			p0 = _vertexList.get(f._a)._position;
			p1 = _vertexList.get(f._b)._position;
			p2 = _vertexList.get(f._c)._position;
			e0 = Vector3.sub(p1, p0);
			e1 = Vector3.sub(p2, p0);
			normal = Vector3.cross(e1, e0);
						
			// keep the unnormalized face normal for vertex averaging
			tmpNormals[i] = normal.copy();
			
			normal.normalize();
			_triNormals.add(normal);
		}

		// add normals
		Vector3 n = new Vector3();
		int num=0;
		// Each vertex scans every triangle for membership, so the cost is vertices × triangles;
		// 1000 vertices and 2000 triangles make 2,000,000 tests.
		for (int vi = 0; vi < _vertexList.size(); vi++) {

			Vertex vertex = _vertexList.get(vi);

			// n is one shared vector reset for each vertex; storing a copy below keeps vertices
			// from all pointing at the same object.
			n.set(0, 0, 0);
			
			for (int fi = 0; fi < _triangleList.size(); fi++) {
				Triangle f = _triangleList.get(fi);
				if ((vi == f._a) || (vi == f._b) || (vi == f._c)) {
					num++;
					
					n.add( tmpNormals[fi] );
				}
			}
			
			// Scaling only changes the length of n; the normalize that follows removes it, so the
			// direction comes from the summed face normals alone. A vertex used by no triangle
			// reaches normalize with n = (0,0,0).
			if(num>1){
				n.mul(1f/num);
			}
			n.normalize();
			
			vertex._normal = n.copy();
		}
		
		tmpNormals = null;
	}
	
	boolean ComputeTBNMatrix(){
	
		// One accumulator per vertex, indexed like _vertexList, so a vertex shared by several
		// triangles sums the tangent of each of them.
		Vector3 [] tan1 = new Vector3[ _vertexList.size() ];
		Vector3 [] tan2 = new Vector3[ _vertexList.size() ];
	
		for(int i=0;i<_vertexList.size();i++){
			tan1[i] = new Vector3();
			tan2[i] = new Vector3();
		}
		
		int fi = 0;
		for(fi=0;fi<_triangleList.size();fi++){
			Triangle t = _triangleList.get(fi); 			
			int idxA = t._a;
			int idxB = t._b;
			int idxC = t._c;
	
			Vertex vert1= _vertexList.get( t._a );
			Vertex vert2= _vertexList.get( t._b );
			Vertex vert3= _vertexList.get( t._c );
						
			Vector3 v1 = vert1._position.copy();
			Vector3 v2 = vert2._position.copy();
			Vector3 v3 = vert3._position.copy();
			
			Vector2 w1 = vert1.getTexCoord();
			Vector2 w2 = vert2.getTexCoord();
			Vector2 w3 = vert3.getTexCoord();

			// Edge deltas from the first corner: (x1,y1,z1) = v2 − v1 and (x2,y2,z2) = v3 − v1; s
			// and t below are the matching texture-coordinate deltas.
			float x1 = v2.x - v1.x;
			float x2 = v3.x - v1.x;
			float y1 = v2.y - v1.y;
			float y2 = v3.y - v1.y;
			float z1 = v2.z - v1.z;
			float z2 = v3.z - v1.z;

			float s1 = w2.x - w1.x;
			float s2 = w3.x - w1.x;
			float t1 = w2.y - w1.y;
			float t2 = w3.y - w1.y;

			float Px=x1;
			float Py=y1;
			float Pz=z1;
			
			float Qx=x2;
			float Qy=y2;
			float Qz=z2;
			
			// r inverts the determinant of the 2×2 UV delta matrix. For UVs (0,0), (1,0), (0,1):
			// s1=1, t1=0, s2=0, t2=1, r=1, and T equals the edge v2 − v1, the direction in which u
			// grows. When the UV deltas are collinear the determinant is 0, and float division
			// yields an infinite r instead of throwing.
			float r = 1.0f / (s1 * t2 - s2 * t1);
			Vector3 T = new Vector3( (t2*Px-t1*Qx)*r , (t2*Py-t1*Qy)*r,(t2*Pz-t1*Qz)*r );
			Vector3 B = new Vector3( (-s2*Px+s1*Qx)*r , (-s2*Py+s2*Qy)*r ,(-s2*Pz+s2*Qz)*r);			
			
			// The same T goes to all three corners; the sums are normalized only after the
			// projection in the loop below.
			tan1[idxA].add(T);
			tan1[idxB].add(T);
			tan1[idxC].add(T);
			
			tan2[idxA].add(B);
			tan2[idxB].add(B);
			tan2[idxC].add(B);
		}
		

		int vi=0;
		for (vi = 0; vi < _vertexList.size(); vi++) {
			Vector3 T ;
			
			T = tan1[vi];
			// Gram-Schmidt against the vertex normal N: newT = T - N*(N·T).
			Vector3 N =  _vertexList.get(vi)._normal;

			float fDot = N.dot(T);
			Vector3 newT= T.copy();//(T - N * Dot(N, T));
			
			Vector3 Ntmp = Vector3.mul(N, fDot);			
			newT.sub(Ntmp);
			
			// With a unit N=(0,0,1) and T=(2,0,1): the dot is 1, newT=(2,0,0), and after
			// normalizing it is (1,0,0), perpendicular to N.
			newT.normalize();			

			// renderChunksRaw later sends this tangent as the texture-unit-1 coordinate of each
			// vertex.
			_vertexList.get(vi).setTangent(newT.x,newT.y,newT.z);			
		}		
					
		tan1 = null;
		tan2 = null;
		
		return true;
	}	
	
	/**
	 * Rebuilds _chunkList from scratch; needs _mat, _vertexList and _triangleList set. MULTI makes
	 * one chunk per sub-material index and takes triangles whose _matId equals it: with 3
	 * sub-materials and matIds [0,2,2,5], chunk 0 gets t0, chunk 1 is empty, chunk 2 gets t1 and
	 * t2, and t3 joins no chunk.
	 */
	public void processChunks(){

		_chunkList = new ArrayList<MeshChunk>();
				
		if(_mat._type == Material.eMaterialType.STANDARD){			
			MeshChunk mc= new MeshChunk();			
			mc._owner=this;
			mc._mat = _mat;
			// These counts are set only in this branch; the MULTI branch below does not assign
			// them.
			mc._numOfVertices=_vertexList.size();
			mc._numOfTris=_triangleList.size();
			mc._numOfIndices=_triangleList.size()*3;
			
			int i=0;
			Triangle t;
			
			for(i=0;i<_triangleList.size();i++){
				t = _triangleList.get(i);
				// Triangles are shared with the mesh, not copied; the index list flattens each one
				// to three ints in a, b, c order.
				mc._triList.add(t);
				
				mc._indexList.add(t._a);
				mc._indexList.add(t._b);
				mc._indexList.add(t._c);					
			}
			_chunkList.add(mc);
			return;
		}else if(_mat._type == Material.eMaterialType.MULTI){

			MultiMaterial mmat = (MultiMaterial)_mat;
			int mi=0;
			for(mi=0;mi<mmat._numSubMaterials;mi++){
				MeshChunk mc= new MeshChunk();			
				mc._owner=this;
				// The cast throws ClassCastException if a sub-material is not a StandardMaterial.
				mc._mat=(StandardMaterial)mmat._matList.get(mi);
				
				int i=0;
				Triangle t;
				// Each sub-material rescans the whole triangle list, so the cost is sub-materials
				// × triangles.
				for(i=0;i<_triangleList.size();i++){
					t = _triangleList.get(i);					
					if(mi==t._matId){
						mc._triList.add(t);
	
						mc._indexList.add(t._a);
						mc._indexList.add(t._b);
						mc._indexList.add(t._c);
					}
				}
				
				// Empty chunks are still added so that chunk i always matches sub-material i,
				// which the render methods index by.
				_chunkList.add(mc);				
			}			
		}		
	}
	
	/**
	 * The STANDARD branch draws _triangleList directly and never reads _chunkList; the MULTI
	 * branch draws _chunkList.get(i) for each sub-material, so it needs processChunks first.
	 */
	public void renderChunks(GL gl){
		if(_mat==null){
			return;
		}
		
		if(_mat._type == Material.eMaterialType.STANDARD){
			
			boolean hasTex=true;
			
			StandardMaterial smat = (StandardMaterial)_mat;
			
			// If fetching the first texture throws, as on an empty list, texturing is turned off,
			// texture 0 is bound and no texture coordinates are sent. A null first entry leaves
			// GL_TEXTURE_2D enabled with whatever texture was bound before.
			try{
				VTexture tex = smat._texList.get(0);
				gl.glEnable(gl.GL_TEXTURE_2D);
				if(tex!=null){
					gl.glBindTexture(gl.GL_TEXTURE_2D, tex.getId());
				}	
				hasTex=true;
			}catch(Exception e){
				hasTex=false;
				gl.glDisable(gl.GL_TEXTURE_2D);
				gl.glBindTexture(gl.GL_TEXTURE_2D, 0);
			}
			

			// glMaterialfv takes the four RGBA floats through a FloatBuffer; _specularLevel is
			// passed unscaled as GL_SHININESS, which OpenGL accepts in the range 0 to 128.
			float emis[] 		={ smat._emissive.x,smat._emissive.y,smat._emissive.z,smat._emissive.w };
			float amb[]    		={ smat._ambient.x,smat._ambient.y,smat._ambient.z,smat._ambient.w };
			float diff[]    	={ smat._diffuse.x,smat._diffuse.y,smat._diffuse.z,smat._diffuse.w };
			float spec[]    	={ smat._specular.x,smat._specular.y,smat._specular.z,smat._specular.w };
			float shininess[]	={ smat._specularLevel };
			
			FloatBuffer fb = FloatBuffer.wrap(emis);
			gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_EMISSION, fb);
			fb = FloatBuffer.wrap(amb);
			gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, fb);
			fb = FloatBuffer.wrap(diff);
			gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_DIFFUSE, fb);
			fb = FloatBuffer.wrap(spec);
			gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, fb);
			fb = FloatBuffer.wrap(shininess);
			gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS, fb);
						
			int i=0;
			Triangle t;
			Vertex v0;
			Vertex v1;
			Vertex v2;			

			//render triangles
			gl.glBegin(gl.GL_TRIANGLES);
			// Per vertex, color, normal and texture coordinate are set before glVertex3f, because
			// glVertex3f emits the vertex with the current attribute values.
			for(i=0;i<_triangleList.size();i++){
				t = _triangleList.get(i);
				
				v0=_vertexList.get(t._a);
				v1=_vertexList.get(t._b);
				v2=_vertexList.get(t._c);

				gl.glColor4f(v0._color.x, v0._color.y, v0._color.z, v0._color.w);
				gl.glNormal3f(v0._normal.x,v0._normal.y,v0._normal.z);
				if(hasTex)gl.glTexCoord2f(v0._texCoord.x,v0._texCoord.y);								
				gl.glVertex3f(v0._position.x,v0._position.y,v0._position.z);
				
				gl.glColor4f(v1._color.x, v1._color.y, v1._color.z, v1._color.w);
				gl.glNormal3f(v1._normal.x,v1._normal.y,v1._normal.z);
				if(hasTex)gl.glTexCoord2f(v1._texCoord.x,v1._texCoord.y);								
				gl.glVertex3f(v1._position.x,v1._position.y,v1._position.z);				
								
				gl.glColor4f(v2._color.x, v2._color.y, v2._color.z, v2._color.w);
				gl.glNormal3f(v2._normal.x,v2._normal.y,v2._normal.z);
				if(hasTex)gl.glTexCoord2f(v2._texCoord.x,v2._texCoord.y);								
				gl.glVertex3f(v2._position.x,v2._position.y,v2._position.z);			
			}
			gl.glEnd();
			
		}else if(_mat._type == Material.eMaterialType.MULTI){
			
			MultiMaterial mmat = (MultiMaterial)_mat;
			int i=0;
			// glBindTexture and glEnable are not allowed between glBegin and glEnd, so each
			// sub-material sets its state first and then opens its own glBegin/glEnd pair.
			for(i=0;i<mmat._numSubMaterials;i++){
				StandardMaterial smat = (StandardMaterial)mmat._matList.get(i);

				boolean hasTex=false;
				
				try{
					VTexture tex = smat._texList.get(0);
					gl.glEnable(gl.GL_TEXTURE_2D);
					if(tex!=null){
						gl.glBindTexture(gl.GL_TEXTURE_2D, tex.getId());
					}
					hasTex=true;					
				}catch(Exception e){
					hasTex=false;
					gl.glDisable(gl.GL_TEXTURE_2D);
					gl.glBindTexture(gl.GL_TEXTURE_2D, 0);
				}

				float emis[] 		={ smat._emissive.x,smat._emissive.y,smat._emissive.z,smat._emissive.w };
				float amb[]    		={ smat._ambient.x,smat._ambient.y,smat._ambient.z,smat._ambient.w };
				float diff[]    	={ smat._diffuse.x,smat._diffuse.y,smat._diffuse.z,smat._diffuse.w };
				float spec[]    	={ smat._specular.x,smat._specular.y,smat._specular.z,smat._specular.w };
				float shininess[]	={ smat._specularLevel };
				
				FloatBuffer fb = FloatBuffer.wrap(emis);
				gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_EMISSION, fb);
				fb = FloatBuffer.wrap(amb);
				gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, fb);
				fb = FloatBuffer.wrap(diff);
				gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_DIFFUSE, fb);
				fb = FloatBuffer.wrap(spec);
				gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, fb);
				fb = FloatBuffer.wrap(shininess);
				gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS, fb);
								
				// Relies on processChunks having built one chunk per sub-material in the same
				// order.
				MeshChunk mc = _chunkList.get(i);				
				int ti=0;
				Triangle t;
				Vertex v0 ,v1 ,v2;
				
				gl.glBegin(gl.GL_TRIANGLES);
				for(ti=0;ti<mc._triList.size();ti++){
					t = mc._triList.get(ti);
					
					v0 = _vertexList.get(t._a);
					v1 = _vertexList.get(t._b);
					v2 = _vertexList.get(t._c);
					
					gl.glColor4f(v0._color.x, v0._color.y, v0._color.z, v0._color.w);
					gl.glNormal3f(v0._normal.x,v0._normal.y,v0._normal.z);
					if(hasTex)gl.glTexCoord2f(v0._texCoord.x,v0._texCoord.y);								
					gl.glVertex3f(v0._position.x,v0._position.y,v0._position.z);
					
					gl.glColor4f(v1._color.x, v1._color.y, v1._color.z, v1._color.w);
					gl.glNormal3f(v1._normal.x,v1._normal.y,v1._normal.z);
					if(hasTex)gl.glTexCoord2f(v1._texCoord.x,v1._texCoord.y);								
					gl.glVertex3f(v1._position.x,v1._position.y,v1._position.z);
					
					gl.glColor4f(v2._color.x, v2._color.y, v2._color.z, v2._color.w);
					gl.glNormal3f(v2._normal.x,v2._normal.y,v2._normal.z);
					if(hasTex)gl.glTexCoord2f(v2._texCoord.x,v2._texCoord.y);								
					gl.glVertex3f(v2._position.x,v2._position.y,v2._position.z);																									
				}				
				gl.glEnd();
			}
		}		
	}
	

	/**
	 * Same texture handling as renderChunks but sets no material colors. Only the MULTI branch
	 * sends tangents, so it needs ComputeTBNMatrix to have filled them.
	 */
	public void renderChunksRaw(GL gl){
		if(_mat==null){
			return;
		}
		
		if(_mat._type == Material.eMaterialType.STANDARD){
			
			boolean hasTex=true;
			
			StandardMaterial smat = (StandardMaterial)_mat;
			
			try{
				VTexture tex = smat._texList.get(0);
				gl.glEnable(gl.GL_TEXTURE_2D);
				if(tex!=null){
					gl.glBindTexture(gl.GL_TEXTURE_2D, tex.getId());
				}	
				hasTex=true;
			}catch(Exception e){
				hasTex=false;
				gl.glDisable(gl.GL_TEXTURE_2D);
				gl.glBindTexture(gl.GL_TEXTURE_2D, 0);
			}
						
			int i=0;
			Triangle t;
			Vertex v0;
			Vertex v1;
			Vertex v2;			

			//render triangles
			gl.glBegin(gl.GL_TRIANGLES);
			for(i=0;i<_triangleList.size();i++){
				t = _triangleList.get(i);
				
				v0=_vertexList.get(t._a);
				v1=_vertexList.get(t._b);
				v2=_vertexList.get(t._c);

				gl.glColor4f(v0._color.x, v0._color.y, v0._color.z, v0._color.w);
				gl.glNormal3f(v0._normal.x,v0._normal.y,v0._normal.z);
				if(hasTex)gl.glTexCoord2f(v0._texCoord.x,v0._texCoord.y);									
				gl.glVertex3f(v0._position.x,v0._position.y,v0._position.z);
				
				gl.glColor4f(v1._color.x, v1._color.y, v1._color.z, v1._color.w);
				gl.glNormal3f(v1._normal.x,v1._normal.y,v1._normal.z);				
				if(hasTex)gl.glTexCoord2f(v1._texCoord.x,v1._texCoord.y);								
				gl.glVertex3f(v1._position.x,v1._position.y,v1._position.z);				
								
				gl.glColor4f(v2._color.x, v2._color.y, v2._color.z, v2._color.w);
				gl.glNormal3f(v2._normal.x,v2._normal.y,v2._normal.z);
				if(hasTex)gl.glTexCoord2f(v2._texCoord.x,v2._texCoord.y);								
				gl.glVertex3f(v2._position.x,v2._position.y,v2._position.z);			
			}
			gl.glEnd();
			
		}else if(_mat._type == Material.eMaterialType.MULTI){
			
			MultiMaterial mmat = (MultiMaterial)_mat;
			int i=0;
			for(i=0;i<mmat._numSubMaterials;i++){
				StandardMaterial smat = (StandardMaterial)mmat._matList.get(i);

				boolean hasTex=false;
				
				try{
					VTexture tex = smat._texList.get(0);
					gl.glEnable(gl.GL_TEXTURE_2D);
					if(tex!=null){
						gl.glBindTexture(gl.GL_TEXTURE_2D, tex.getId());
					}
					hasTex=true;					
				}catch(Exception e){
					hasTex=false;
					gl.glDisable(gl.GL_TEXTURE_2D);
					gl.glBindTexture(gl.GL_TEXTURE_2D, 0);
				}
				
				MeshChunk mc = _chunkList.get(i);				
				int ti=0;
				Triangle t;
				Vertex v0 ,v1 ,v2;
				
				gl.glBegin(gl.GL_TRIANGLES);
				for(ti=0;ti<mc._triList.size();ti++){
					t = mc._triList.get(ti);
					
					v0 = _vertexList.get(t._a);
					v1 = _vertexList.get(t._b);
					v2 = _vertexList.get(t._c);
					
					gl.glColor4f(v0._color.x, v0._color.y, v0._color.z, v0._color.w);
					gl.glNormal3f(v0._normal.x,v0._normal.y,v0._normal.z);
					if(hasTex)gl.glTexCoord2f(v0._texCoord.x,v0._texCoord.y);								
					// Sets the current texture-unit-1 coordinate to the tangent before glVertex3f
					// captures it.
					gl.glMultiTexCoord3f(gl.GL_TEXTURE1, v0._tangent.x, v0._tangent.y, v0._tangent.z);					
					gl.glVertex3f(v0._position.x,v0._position.y,v0._position.z);
										
					gl.glColor4f(v1._color.x, v1._color.y, v1._color.z, v1._color.w);
					gl.glNormal3f(v1._normal.x,v1._normal.y,v1._normal.z);
					if(hasTex)gl.glTexCoord2f(v1._texCoord.x,v1._texCoord.y);								
					gl.glMultiTexCoord3f(gl.GL_TEXTURE1, v1._tangent.x, v1._tangent.y, v1._tangent.z);
					gl.glVertex3f(v1._position.x,v1._position.y,v1._position.z);					
					
					gl.glColor4f(v2._color.x, v2._color.y, v2._color.z, v2._color.w);
					gl.glNormal3f(v2._normal.x,v2._normal.y,v2._normal.z);
					if(hasTex)gl.glTexCoord2f(v2._texCoord.x,v2._texCoord.y);								
					gl.glMultiTexCoord3f(gl.GL_TEXTURE1, v2._tangent.x, v2._tangent.y, v2._tangent.z);					
					gl.glVertex3f(v2._position.x,v2._position.y,v2._position.z);																													
				}				
				gl.glEnd();
			}
		}		
	}	
	
	/**
	 * Draws _triangleList without changing material or texture state; texture coordinates are
	 * always sent.
	 */
	public void render(GL gl) {
		//render triangles
		int i=0;
		Triangle t;
		Vertex v0;
		Vertex v1;
		Vertex v2;		
		
		gl.glBegin(gl.GL_TRIANGLES);
		for(i=0;i<_triangleList.size();i++){
			t = _triangleList.get(i);
			
			v0=_vertexList.get(t._a);
			v1=_vertexList.get(t._b);
			v2=_vertexList.get(t._c);

			// Forces opaque white for every vertex instead of the vertex _color.
			gl.glColor4f(1, 1, 1, 1);
			gl.glTexCoord2f(v0._texCoord.x,v0._texCoord.y);
			gl.glNormal3f(v0._normal.x,v0._normal.y,v0._normal.z);
			gl.glVertex3f(v0._position.x,v0._position.y,v0._position.z);

			gl.glColor4f(1, 1, 1, 1);
			gl.glTexCoord2f(v1._texCoord.x,v1._texCoord.y);
			gl.glNormal3f(v1._normal.x,v1._normal.y,v1._normal.z);
			gl.glVertex3f(v1._position.x,v1._position.y,v1._position.z);				
							
			gl.glColor4f(1, 1, 1, 1);
			gl.glTexCoord2f(v2._texCoord.x,v2._texCoord.y);
			gl.glNormal3f(v2._normal.x,v2._normal.y,v2._normal.z);
			gl.glVertex3f(v2._position.x,v2._position.y,v2._position.z);							
		}	
		
		gl.glEnd();

	}
	
	/**
	 * Needs _triStripList set; _hasTriStrip is not checked. n indices give n − 2 triangles:
	 * indices 0,1,2,3 form (0,1,2) and then (2,1,3), because OpenGL reverses the order of every
	 * second strip triangle to keep the winding consistent. No color is sent, so the current GL
	 * color applies.
	 */
	public void renderStrips(GL gl) {
		//render triangle strips
		int i=0;
		
		gl.glBegin(gl.GL_TRIANGLE_STRIP);
		// Each strip index is sent once, in order.
		for(i=0;i<_triStripList.length;i++){
			int j=_triStripList[i];
		
			
			Vertex v0 = _vertexList.get(j);
			
			gl.glNormal3f(v0._normal.x,v0._normal.y,v0._normal.z);
			gl.glTexCoord2f(v0._texCoord.x,v0._texCoord.y);			
			gl.glVertex3f(v0._position.x,v0._position.y,v0._position.z);		
			
			
		}
		gl.glEnd();		
	}	
	
	
	/**
	 * Draws each normal as a translucent magenta line from the position to position + normal ×
	 * scal; lighting and texturing stay disabled after it returns.
	 */
	public void renderVertexNormals(GL gl,float scal){
		
	    gl.glDisable(gl.GL_LIGHTING);
		gl.glDisable(gl.GL_TEXTURE_2D);		
		
		//render vertex normals
		int i=0;
		Vertex v0;
		for(i=0;i<_vertexList.size();i++){
			v0=_vertexList.get(i);

			Vector3 N = Vector3.mul(v0._normal, scal);			
		
			gl.glBegin(gl.GL_LINES);
			gl.glColor4f(1, 0, 1, 0.75f);
			gl.glVertex3f(v0._position.x,v0._position.y,v0._position.z);
			gl.glVertex3f(v0._position.x+N.x,v0._position.y+N.y,v0._position.z+N.z);
			gl.glEnd();										
		}	
		
	}	
	
	/**
	 * Prints names and counts to standard output; throws NullPointerException when either list was
	 * never created.
	 */
	public void debug() {
		System.out.println("(Mesh)  ----------------------------");
		System.out.println("(Mesh)  mesh name: "+ _name);
		System.out.println("(Mesh)  num of vertices: "+ _vertexList.size());
		System.out.println("(Mesh)  num of triangles: "+ _triangleList.size());
		if(_hasTriStrip){
			System.out.println("(Mesh)  num of tristrips: "+ _triStripList.length );
		}
		System.out.println("(Mesh)  ----------------------------\n");
	}
	
	public String getName(){
		return _name;
	}
	public boolean isVisible(){
		return _isVisble;
	}

	public int getVertexCount() {
		return _vertexList.size();
	}

	public int getTriangleCount() {
		return _triangleList.size();
	}
	
	/**
	 * Returns the stored Vertex itself, so edits change the mesh; an index out of range throws
	 * IndexOutOfBoundsException.
	 */
	public Vertex getVertex(int idx) {
		return _vertexList.get(idx);
	}
	
	public Triangle getTriangle(int idx) {
		return _triangleList.get(idx);
	}	
}
