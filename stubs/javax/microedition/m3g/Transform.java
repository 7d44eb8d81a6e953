// Stand-in for JSR-184 (javax.microedition.m3g) Transform: a real 4x4 float matrix, only the members this game calls.
package javax.microedition.m3g;

/**
 * Keeps a row-major 4x4 float matrix in m. Each post-operation builds a right-hand factor, and mul
 * replaces m with m times that factor. A later post-operation is therefore applied to vectors
 * first.
 */
public class Transform {
    // row-major, column vectors: v' = M v
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    /**
     * Package-private here, as are invert and mul, whereas JSR-184 declares set(Transform) and
     * invert public, so code outside the package cannot call them.
     */
    void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void postMultiply(Transform transform) {
        if (transform == null) {
            throw new NullPointerException();
        }
        mul(transform.m);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        ax /= len; ay /= len; az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0f - c;
        mul(new float[] {
            t * ax * ax + c,      t * ax * ay - s * az, t * ax * az + s * ay, 0,
            t * ax * ay + s * az, t * ay * ay + c,      t * ay * az - s * ax, 0,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c,      0,
            0, 0, 0, 1 });
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (len == 0.0f) {
            throw new IllegalArgumentException("zero quaternion");
        }
        mul(quatMatrix(qx / len, qy / len, qz / len, qw / len));
    }

    public void transform(float[] vectors) {
        if (vectors == null) {
            throw new NullPointerException();
        }
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("length not a multiple of 4");
        }
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    // this = this * b
    void mul(float[] b) {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                m[r * 4 + c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
            }
        }
    }

    // unit quaternion (x, y, z, w) to a rotation matrix
    static float[] quatMatrix(float x, float y, float z, float w) {
        return new float[] {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w),     2 * (x * z + y * w),     0,
            2 * (x * y + z * w),     1 - 2 * (x * x + z * z), 2 * (y * z - x * w),     0,
            2 * (x * z - y * w),     2 * (y * z + x * w),     1 - 2 * (x * x + y * y), 0,
            0, 0, 0, 1 };
    }

    // this = this^-1 (Gauss-Jordan); ArithmeticException if singular, as JSR-184's invert
    void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        setIdentity();
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) {
                    p = r;
                }
            }
            if (a[p * 4 + c] == 0.0f) {
                throw new ArithmeticException("singular matrix");
            }
            for (int k = 0; k < 4; k++) {
                float t = a[c * 4 + k]; a[c * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
                t = m[c * 4 + k]; m[c * 4 + k] = m[p * 4 + k]; m[p * 4 + k] = t;
            }
            float d = a[c * 4 + c];
            for (int k = 0; k < 4; k++) {
                a[c * 4 + k] /= d;
                m[c * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != c) {
                    float f = a[r * 4 + c];
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[c * 4 + k];
                        m[r * 4 + k] -= f * m[c * 4 + k];
                    }
                }
            }
        }
    }
}
