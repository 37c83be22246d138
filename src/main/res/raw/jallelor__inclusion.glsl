uniform sampler2D tDiffuse;
uniform float threshold;
uniform vec2 uWindow;
varying vec2 vUv;

void main() {
    float c = texture2D(tDiffuse, vUv).r;
    float strongest = 0.0;
    for (int i = -1; i <= 1; i++) {
        for (int j = -1; j <= 1; j++) {
            strongest = max(strongest, texture2D(tDiffuse, vUv + vec2(float(i), float(j)) / uWindow).r);
        }
    }
    // A weak edge is kept only when it touches a strong one.
    float strong = threshold * 0.9;
    float edge = max(float(c >= strong), float(c > 0.25 && strongest >= strong));
    gl_FragColor = vec4(vec3(edge), 1.0);
}
