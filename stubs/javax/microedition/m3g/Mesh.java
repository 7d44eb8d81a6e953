// Stand-in for JSR-184 (javax.microedition.m3g) Mesh: no geometry, one submesh's Appearance; made only by the stand-in Loader.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final Appearance[] appearances;

    Mesh(Appearance appearance) {
        appearances = new Appearance[] { appearance };
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
