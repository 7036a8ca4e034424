#version 110
// Full-screen pass for DOFEffectLite: Effect.drawQuad sends the same UVs on units 0 and 1.
void main()
{
    gl_TexCoord[0] = gl_MultiTexCoord0;
    gl_TexCoord[1] = gl_MultiTexCoord1;
    gl_Position = ftransform();
}
