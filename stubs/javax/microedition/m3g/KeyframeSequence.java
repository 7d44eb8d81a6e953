// Stand-in for JSR-184 (javax.microedition.m3g) KeyframeSequence: keyframes sampled with valid range, duration,
// CONSTANT/LOOP repeat, LINEAR/SLERP/STEP interpolation (SPLINE as LINEAR, SQUAD as SLERP).
package javax.microedition.m3g;

/**
 * Keyframe times and values are set one at a time, and sample turns a sequence time into a value.
 * When looping with a duration, it first wraps the time into the range 0 to duration. It then
 * finds the pair of valid keyframes around that time, wrapping from the last keyframe to the
 * first, and copies, interpolates linearly or slerps between them. A wrapped valid range counts
 * through the end of the array: first 3, last 1 with 5 keyframes gives 5-3+1+1 = 4 keys (3, 4, 0,
 * 1).
 */
public class KeyframeSequence extends Object3D {
    public static final int LINEAR = 176;
    public static final int SLERP = 177;
    public static final int SPLINE = 178;
    public static final int SQUAD = 179;
    public static final int STEP = 180;
    public static final int CONSTANT = 192;
    public static final int LOOP = 193;

    final int components;
    private final int interpolation;
    private final int[] times;
    private final float[][] values;
    private int duration;
    private int repeatMode = CONSTANT;
    private int validFirst, validLast;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        if (numKeyframes < 1 || numComponents < 1) {
            throw new IllegalArgumentException("no keyframes or components");
        }
        if (interpolation < LINEAR || interpolation > STEP) {
            throw new IllegalArgumentException("interpolation " + interpolation);
        }
        if ((interpolation == SLERP || interpolation == SQUAD) && numComponents != 4) {
            throw new IllegalArgumentException("SLERP/SQUAD need 4 components");
        }
        this.components = numComponents;
        this.interpolation = interpolation;
        times = new int[numKeyframes];
        values = new float[numKeyframes][numComponents];
        validLast = numKeyframes - 1;
    }

    public void setKeyframe(int index, int time, float[] value) {
        if (value == null) {
            throw new NullPointerException();
        }
        if (index < 0 || index >= times.length) {
            throw new IndexOutOfBoundsException("keyframe " + index);
        }
        if (time < 0 || value.length < components) {
            throw new IllegalArgumentException("negative time or short value");
        }
        times[index] = time;
        System.arraycopy(value, 0, values[index], 0, components);
    }

    public void setDuration(int duration) {
        if (duration <= 0) {
            throw new IllegalArgumentException("duration " + duration);
        }
        this.duration = duration;
    }

    public void setRepeatMode(int mode) {
        if (mode != CONSTANT && mode != LOOP) {
            throw new IllegalArgumentException("repeat mode " + mode);
        }
        repeatMode = mode;
    }

    public void setValidRange(int first, int last) {
        if (first < 0 || first >= times.length || last < 0 || last >= times.length) {
            throw new IndexOutOfBoundsException("valid range " + first + ".." + last);
        }
        validFirst = first;
        validLast = last;
    }

    // Writes the value at sequence time t into out[0..components-1]; LOOP without a duration acts as CONSTANT.
    void sample(float t, float[] out) {
        int n = times.length;
        int count = validFirst <= validLast ? validLast - validFirst + 1 : n - validFirst + validLast + 1;
        int first = validFirst, last = validLast;
        if (count == 1) {
            copy(first, out);
            return;
        }
        boolean loop = repeatMode == LOOP && duration > 0;
        float a0, a1;
        int ka, kb;
        if (loop) {
            t %= duration;
            if (t < 0) {
                t += duration;
            }
        }
        if (t < times[first] || t >= times[last]) {
            if (!loop) {
                copy(t < times[first] ? first : last, out);
                return;
            }
            // wrap segment: last keyframe to the first one a duration later
            ka = last;
            kb = first;
            a0 = times[last] - (t < times[first] ? duration : 0);
            a1 = times[first] + (t < times[first] ? 0 : duration);
        } else {
            int i = 0;
            while (i < count - 2 && t >= times[(first + i + 1) % n]) {
                i++;
            }
            ka = (first + i) % n;
            kb = (first + i + 1) % n;
            a0 = times[ka];
            a1 = times[kb];
        }
        if (interpolation == STEP || a1 <= a0) {
            copy(ka, out);
            return;
        }
        float s = (t - a0) / (a1 - a0);
        if (interpolation == SLERP || interpolation == SQUAD) {
            slerp(values[ka], values[kb], s, out);
        } else {
            for (int c = 0; c < components; c++) {
                out[c] = values[ka][c] + s * (values[kb][c] - values[ka][c]);
            }
        }
    }

    private void copy(int k, float[] out) {
        System.arraycopy(values[k], 0, out, 0, components);
    }

    private static void slerp(float[] p, float[] q, float s, float[] out) {
        float lp = norm(p), lq = norm(q);
        float dot = 0.0f;
        for (int c = 0; c < 4; c++) {
            dot += p[c] / lp * q[c] / lq;
        }
        float wp = 1.0f - s, wq = s;
        if (dot < 0.9995f && dot > -0.9995f) {
            double theta = Math.acos(dot);
            double sin = Math.sin(theta);
            wp = (float) (Math.sin((1.0f - s) * theta) / sin);
            wq = (float) (Math.sin(s * theta) / sin);
        }
        for (int c = 0; c < 4; c++) {
            out[c] = wp * p[c] / lp + wq * q[c] / lq;
        }
    }

    private static float norm(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2] + v[3] * v[3]);
        return l == 0.0f ? 1.0f : l;
    }
}
