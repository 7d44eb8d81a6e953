// Stand-in for JSR-184 (javax.microedition.m3g) Group: child list with parent links; only the members this game calls.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    public Group() {
    }

    // A child that already has a parent Group is moved here (lenient; JSR-184 throws).
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child.parent == this) {
            return;
        }
        if (child instanceof World) {
            throw new IllegalArgumentException("a World cannot be a child");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is this group or one of its ancestors");
            }
        }
        if (child.parent instanceof Group) {
            ((Group) child.parent).children.removeElement(child);
        } else if (child.parent != null) {
            throw new IllegalArgumentException("child is a skeleton of another node");
        }
        children.addElement(child);
        child.parent = this;
    }

    Object3D[] references() {
        Object3D[] refs = new Object3D[children.size()];
        children.copyInto(refs);
        return refs;
    }
}
