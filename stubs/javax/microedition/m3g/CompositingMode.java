// Stand-in for JSR-184 (javax.microedition.m3g) CompositingMode: stores its settings; draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    boolean alphaWrite = true, depthWrite = true, depthTest = true;

    public CompositingMode() {
    }

    /**
     * Any int is stored; JSR-184 throws IllegalArgumentException for an undefined mode.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }
}
