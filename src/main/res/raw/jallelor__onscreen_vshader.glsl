uniform mat4 uTransformM;
uniform mat4 uOrientationM;
attribute vec2 aPosition;
varying vec2 vTexCoord;

void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    vTexCoord = (uTransformM * ((uOrientationM * gl_Position + 1.0) * 0.5)).xy;
}
