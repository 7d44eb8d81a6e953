// Stand-in for JSR-184 (javax.microedition.m3g) Graphics3D: a singleton that stores its target and viewport; it draws no 3-D.
// render(World) paints the viewport in one flat colour on the bound Graphics, standing for the court that a phone draws
// over the whole viewport every frame; the fill is extended to the Graphics' clip, so that the strip under the match's
// viewport, which nothing else draws every frame, keeps no earlier frame either.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    /** The colour that stands for the rendered 3-D view. */
    static final int VIEW_COLOR = 0x101828;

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
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            int color = g.getColor();
            g.setColor(VIEW_COLOR);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(color);
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
