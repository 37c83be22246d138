uniform sampler2D tDiffuse;
uniform float upperThreshold;
uniform float lowerThreshold;
uniform float texelWidth;
uniform float texelHeight;
varying vec2 vUv;

void main() {
    vec3 c = texture2D(tDiffuse, vUv).rgb;
    vec2 d = (c.gb * 2.0 - 1.0) * vec2(texelWidth, texelHeight);
    float ahead = texture2D(tDiffuse, vUv + d).r;
    float behind = texture2D(tDiffuse, vUv - d).r;
    // Keep only local maxima along the gradient; strong edges become 1.0, weak ones 0.5.
    float m = c.r * float(c.r >= ahead && c.r >= behind);
    float edge = max(float(m >= upperThreshold), 0.5 * float(m >= lowerThreshold));
    gl_FragColor = vec4(vec3(edge), 1.0);
}
