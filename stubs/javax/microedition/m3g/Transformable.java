// Stand-in for JSR-184 (javax.microedition.m3g) Transformable: real translation, orientation, scale, matrix and composite T*R*S*M.
package javax.microedition.m3g;

/**
 * Stores a translation, a unit quaternion, a per-axis scale and a generic matrix.
 * getCompositeTransform starts from T and multiplies in R, S and the matrix. applyAnimated writes
 * animated values back, renormalising the quaternion and turning an all-zero one into the
 * identity.
 */
public abstract class Transformable extends Object3D {
    private float tx, ty, tz;
    private float qx, qy, qz, qw = 1.0f;
    private float sx = 1.0f, sy = 1.0f, sz = 1.0f;
    private final Transform matrix = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void translate(float tx, float ty, float tz) {
        this.tx += tx;
        this.ty += ty;
        this.tz += tz;
    }

    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException("length < 3");
        }
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    // angle in degrees; a zero angle gives the identity whatever the axis
    public void setOrientation(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            qx = qy = qz = 0.0f;
            qw = 1.0f;
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double half = Math.toRadians(angle) * 0.5;
        float s = (float) Math.sin(half) / len;
        qx = ax * s;
        qy = ay * s;
        qz = az * s;
        qw = (float) Math.cos(half);
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    // copies the generic matrix; null resets it to identity
    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    public void getCompositeTransform(Transform transform) {
        if (transform == null) {
            throw new NullPointerException();
        }
        float[] m = transform.m;
        transform.setIdentity();
        m[3] = tx;
        m[7] = ty;
        m[11] = tz;
        transform.mul(Transform.quatMatrix(qx, qy, qz, qw));
        transform.mul(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
        transform.mul(matrix.m);
    }

    void applyAnimated(int property, float[] v) {
        if (property == AnimationTrack.TRANSLATION) {
            setTranslation(v[0], v[1], v[2]);
        } else if (property == AnimationTrack.SCALE) {
            setScale(v[0], v[1], v[2]);
        } else if (property == AnimationTrack.ORIENTATION) {
            float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2] + v[3] * v[3]);
            if (len == 0.0f) {
                qx = qy = qz = 0.0f;
                qw = 1.0f;
            } else {
                qx = v[0] / len;
                qy = v[1] / len;
                qz = v[2] / len;
                qw = v[3] / len;
            }
        }
    }
}
