uniform sampler2D tDiffuse;
uniform float threshold;
uniform vec2 uWindow;
varying vec2 vUv;

float lum(float x, float y) {
    return texture2D(tDiffuse, vUv + vec2(x, y) / uWindow).r;
}

void main() {
    float tl = lum(-1.0, 1.0);
    float t = lum(0.0, 1.0);
    float tr = lum(1.0, 1.0);
    float l = lum(-1.0, 0.0);
    float r = lum(1.0, 0.0);
    float bl = lum(-1.0, -1.0);
    float b = lum(0.0, -1.0);
    float br = lum(1.0, -1.0);
    vec2 g = vec2(tr + 2.0 * r + br - tl - 2.0 * l - bl,
                  tl + 2.0 * t + tr - bl - 2.0 * b - br);
    float magnitude = length(g) * threshold;
    // Gradient direction rounded to the nearest of the eight neighbours, stored in 0..1.
    vec2 dir = vec2(0.0);
    if (magnitude > 0.0) {
        float a = floor(atan(g.y, g.x) / 0.785398 + 0.5) * 0.785398;
        dir = floor(vec2(cos(a), sin(a)) + 0.5);
    }
    gl_FragColor = vec4(magnitude, dir * 0.5 + 0.5, 1.0);
}
