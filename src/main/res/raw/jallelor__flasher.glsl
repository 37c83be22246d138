uniform sampler2D tDiffuse;
uniform vec3 nextRGB;
uniform vec3 lineRGB;
varying vec2 vUv;

void main() {
    float edge = texture2D(tDiffuse, vUv).r;
    gl_FragColor = vec4(mix(nextRGB, lineRGB, edge), 1.0);
}
