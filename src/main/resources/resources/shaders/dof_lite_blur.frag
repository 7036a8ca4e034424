#version 110
// One separable pass of the DOFEffectLite blur; uvScale.xy is one texel along the pass axis.
uniform sampler2D image0;      // colour
uniform sampler2D depthImage;  // depth buffer, 0..1
uniform vec3 uvScale;
uniform float minFocus, minFocus2, minFocus3, minFocus4; // near planes, nearer each step
uniform float maxFocus, maxFocus2, maxFocus3, maxFocus4; // far planes, farther each step
uniform float farFactor;       // far / (far - near)
uniform float farNearFactor;   // far * near / (far - near)
uniform float animateEffectPercent; // -1 = full effect, else 0..1

// 0 at a, 1 at b (either direction).
float ramp(float z, float a, float b)
{
    return clamp((z - a) / (b - a), 0.0, 1.0);
}

void main()
{
    vec2 uv = gl_TexCoord[0].st;
    float d = texture2D(depthImage, gl_TexCoord[1].st).r;
    float z = farNearFactor / (farFactor - d); // eye distance

    // 0 inside [minFocus, maxFocus], rising to 1 at minFocus4 / maxFocus4.
    float blur = (ramp(z, minFocus, minFocus2) + ramp(z, minFocus2, minFocus3) + ramp(z, minFocus3, minFocus4)
                + ramp(z, maxFocus, maxFocus2) + ramp(z, maxFocus2, maxFocus3) + ramp(z, maxFocus3, maxFocus4)) / 3.0;
    if (animateEffectPercent >= 0.0)
        blur *= animateEffectPercent;

    // 9-tap box along the pass axis, radius 0 (in focus) up to 8 texels.
    vec2 offset = uvScale.xy * (2.0 * min(blur, 1.0));
    vec4 sum = vec4(0.0);
    for (int i = -4; i <= 4; i++)
        sum += texture2D(image0, uv + float(i) * offset);
    gl_FragColor = vec4(sum.rgb / 9.0, 1.0);
}
