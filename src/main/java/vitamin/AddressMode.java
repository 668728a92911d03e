package vitamin;

/**
 *
 * An address mode defines the behavoir of a sampler when a texture coordinate surpasses the range [0, 1].
 *
 * WRAP
 * Defines a tiling behaviour.
 * So when a texture coordinate is > 1, its fractional part is used. The value 1.2 for a texture coordinate is equivalent to the value 0.2
 *
 * CLAMP
 * Texture coordinates greater than 1 are clamped to 1.0 and coordinates less than 0.0 are clamped to 0.0
 *
 * MIRROR
 * Defines a mirrored tiling behaviour. So when a texture coordinate is > 1, the fractional part of T is subtracted from 1.  The value 1.2 for a texture coordinate is equivalent to the value 0.8
 */
enum AddressMode
{
	/**
	 * NONE is listed apart from the three modes described above; no behaviour for it appears here,
	 * so callers must not assume it matches WRAP.
	 */
	NONE,
	WRAP,
	CLAMP,
	MIRROR
}
