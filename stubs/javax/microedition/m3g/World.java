// Stand-in for JSR-184 (javax.microedition.m3g) World: a Group that stores its background and active camera; draws nothing.
package javax.microedition.m3g;

public class World extends Group {
    Background background;
    Camera activeCamera;

    public World() {
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }
}
