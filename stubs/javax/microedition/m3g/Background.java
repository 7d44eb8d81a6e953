// Stand-in for JSR-184 (javax.microedition.m3g) Background: stores its clear flags; draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    boolean colorClear = true, depthClear = true;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}
