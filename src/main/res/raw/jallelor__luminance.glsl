uniform sampler2D tDiffuse;
varying vec2 vUv;

void main() {
    float l = dot(texture2D(tDiffuse, vUv).rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(vec3(l), 1.0);
}
