uniform sampler2D tDiffuse;
uniform float scaleX;
uniform float scaleY;
uniform float viewportOffset;
varying vec2 vUv;

void main() {
    vec2 uv = (vUv - 0.5) * vec2(scaleX, scaleY) + 0.5;
    uv.x += viewportOffset * (1.0 - scaleX) * 0.5;
    gl_FragColor = texture2D(tDiffuse, uv);
}
