package vitamin;

/**
 * A sampler state defines the resampling behavoir of a sampler.
 *
 * NEAREST	nearest neighbor magnification and minification
 * LINEAR	linear magnification and minification
 * BILINEAR 	bilinear magnification and minification
 * TRILINEAR 	trilinear magnification and minification
 * BILINEAR_ANISO 	bilinear anisotropic filtering
 * TRILINEAR_ANISO 	trilinear anisotropic filtering
 */
enum Filter
{
	/**
	 * Declaration order fixes each ordinal, from NEAREST at 0 to TRILINEAR_ANISO at 5; reordering
	 * changes any stored ordinal.
	 */
	NEAREST, LINEAR, BILINEAR, TRILINEAR, BILINEAR_ANISO, TRILINEAR_ANISO;
}
