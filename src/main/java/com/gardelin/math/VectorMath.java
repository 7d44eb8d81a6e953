/*
 * Static helpers for three-component float vectors, plus shared scratch vectors and a Transform
 * that any caller may overwrite.
 */
package com.gardelin.math;

import javax.microedition.m3g.Transform;

public final class VectorMath {

  public static float[] tempVec1  = new float[]{0.0F, 0.0F, 0.0F, 0.0F};

  public static float[] tempVec2  = new float[]{0.0F, 0.0F, 0.0F, 0.0F};

  public static Transform tempTransform = new Transform();

  public static void normalize(float[] src, float[] dst) {
    float lenSq = src[0] * src[0] + src[1] * src[1] + src[2] * src[2];
    // A zero vector gives NaN components. dst may be src, because invLen is computed first and
    // each output reads only its own input slot.
    float invLen = (float) (1.0 / (float) Math.sqrt(lenSq));
    dst[0] = src[0] * invLen;
    dst[1] = src[1] * invLen;
    dst[2] = src[2] * invLen;
  }

  public static float dot(float[] a, float[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  public static void cross(float[] a, float[] b, float[] out) {
    // out must not be a or b, since out[0] is written before a[0] and b[0] are read. For example,
    // (1,0,0) × (0,1,0) = (0,0,1).
    out[0] = a[1] * b[2] - a[2] * b[1];
    out[1] = a[2] * b[0] - a[0] * b[2];
    out[2] = a[0] * b[1] - a[1] * b[0];
  }

  // writes only the x and z components of the cross product
  public static void crossExceptY(float[] a, float[] b, float[] out) {
    out[0] = a[1] * b[2] - a[2] * b[1];
    out[2] = a[0] * b[1] - a[1] * b[0];
  }
}
