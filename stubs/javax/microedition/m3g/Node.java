// Stand-in for JSR-184 (javax.microedition.m3g) Node: parent link and getTransformTo with real math; alignment and rendering flags are only stored.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public static final int NONE = 144;
    public static final int Z_AXIS = 148;

    Node parent;
    boolean renderingEnabled = true;
    Node zRef, yRef;
    int zTarget = NONE, yTarget = NONE;

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
        this.zRef = zRef;
        this.zTarget = zTarget;
        this.yRef = yRef;
        this.yTarget = yTarget;
    }

    /**
     * Writes into transform the matrix taking this node's local coordinates into target's; false
     * (transform untouched) when the two are not in the same scene graph.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        Transform fromThis = new Transform();
        Node root = toAncestor(target, fromThis);
        if (root == target) {
            transform.set(fromThis);
            return true;
        }
        Transform fromTarget = new Transform();
        if (target.toAncestor(root, fromTarget) != root) {
            return false;
        }
        fromTarget.invert();
        fromTarget.postMultiply(fromThis);
        transform.set(fromTarget);
        return true;
    }

    // Accumulates the composites from this node up to stop, or up to the root (the root's own excluded); returns the node reached.
    private Node toAncestor(Node stop, Transform out) {
        Transform c = new Transform();
        Node n = this;
        while (n != stop && n.parent != null) {
            n.getCompositeTransform(c);
            c.postMultiply(out);
            out.set(c);
            n = n.parent;
        }
        return n;
    }
}
