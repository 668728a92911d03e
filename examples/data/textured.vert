// Transforms the vertex as the fixed pipeline does and passes its colour and texture coordinate on.
void main()
{
	gl_TexCoord[0] = gl_MultiTexCoord0;
	gl_FrontColor = gl_Color;
	gl_Position = ftransform();
}
