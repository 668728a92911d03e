/*
 * Plain holder of texture sampling settings, with each integer field starting at -1 and _lod at 1.
 */
package vitamin;

public class VSamplerState {
	public int _minFilter = -1;
	public int _magFilter = -1;
	
	public int _wrapS = -1;
	public int _wrapT = -1;
	public int _wrapR = -1;
	
	public int _anisotropy = -1;
	public float _lod = 1.0f;
}
