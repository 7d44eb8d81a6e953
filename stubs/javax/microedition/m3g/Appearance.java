// Stand-in for JSR-184 (javax.microedition.m3g) Appearance: stores its settings; getTexture returns what setTexture stored.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private final Texture2D[] textures = new Texture2D[4];
    int layer;
    CompositingMode compositingMode;
    PolygonMode polygonMode;

    public Appearance() {
    }

    /**
     * Index 4 or more always fails here; JSR-184 bounds the index by the device's texture-unit
     * count.
     */
    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) {
            throw new IndexOutOfBoundsException("layer " + layer);
        }
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }
}
