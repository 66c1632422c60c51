precision mediump float;
uniform sampler2D u_texture;
uniform vec2 u_resolution;
uniform vec4 u_time;
uniform vec3 u_touches[5];
uniform float u_intensities[5];
uniform vec4 u_colors[2];
uniform float u_floatparams[2];
uniform float u_scale;
varying vec2 v_texCoord;
varying vec4 v_color;

// A glow around each touch, its strength the touch's intensity, its colour pulsing between the
// two theme colours.
void main() {
    vec2 p = v_texCoord * u_resolution;
    float glow = 0.0;
    for (int i = 0; i < 5; i++) {
        float d = distance(p, u_touches[i].xy) / (u_floatparams[0] * u_scale);
        glow += u_intensities[i] * exp(-d * d);
    }
    float wave = 0.5 + 0.5 * sin(u_time.y * u_floatparams[1]);
    gl_FragColor = texture2D(u_texture, v_texCoord) * v_color + mix(u_colors[0], u_colors[1], wave) * glow;
}
