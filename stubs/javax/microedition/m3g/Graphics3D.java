// Stand-in for JSR-184 (javax.microedition.m3g) Graphics3D: a singleton that stores its target and viewport; renders nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    Object target;
    int viewX, viewY, viewWidth, viewHeight;
    World lastRendered;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        this.target = target;
    }

    // any values are accepted (lenient; JSR-184 rejects a non-positive size)
    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        lastRendered = world;
    }

    public void releaseTarget() {
        target = null;
    }
}
