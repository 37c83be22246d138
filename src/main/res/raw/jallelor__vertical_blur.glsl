uniform sampler2D tDiffuse;
uniform float v;
varying vec2 vUv;

void main() {
    vec2 d = vec2(0.0, v);
    vec4 sum = texture2D(tDiffuse, vUv) * 0.2042;
    sum += (texture2D(tDiffuse, vUv - d) + texture2D(tDiffuse, vUv + d)) * 0.1802;
    sum += (texture2D(tDiffuse, vUv - 2.0 * d) + texture2D(tDiffuse, vUv + 2.0 * d)) * 0.1238;
    sum += (texture2D(tDiffuse, vUv - 3.0 * d) + texture2D(tDiffuse, vUv + 3.0 * d)) * 0.0663;
    sum += (texture2D(tDiffuse, vUv - 4.0 * d) + texture2D(tDiffuse, vUv + 4.0 * d)) * 0.0276;
    gl_FragColor = sum;
}
