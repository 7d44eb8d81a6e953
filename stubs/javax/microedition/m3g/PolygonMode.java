// Stand-in for JSR-184 (javax.microedition.m3g) PolygonMode: stores its settings; draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;

    int culling = CULL_BACK;
    boolean perspectiveCorrection;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
