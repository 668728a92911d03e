// Modulates the vertex colour by the diffuse texture.
uniform sampler2D texDiffuse;

void main()
{
	gl_FragColor = gl_Color * texture2D(texDiffuse, gl_TexCoord[0].st);
}
