#version 150

uniform sampler2D DiffuseSampler;
uniform float Intensity;

in vec2 texCoord;

out vec4 fragColor;

// Red and blue are sampled apart along the ray from the screen centre, more with Intensity.
void main() {
    vec2 off = (texCoord - 0.5) * 0.02 * Intensity;
    vec4 c = texture(DiffuseSampler, texCoord);
    fragColor = vec4(texture(DiffuseSampler, texCoord + off).r, c.g, texture(DiffuseSampler, texCoord - off).b, 1.0);
}
