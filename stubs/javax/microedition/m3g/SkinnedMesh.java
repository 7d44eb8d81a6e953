// Stand-in for JSR-184 (javax.microedition.m3g) SkinnedMesh: a Mesh with a skeleton Group (parent: the mesh); no skinning.
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {
    private final Group skeleton;

    SkinnedMesh(Appearance appearance, Group skeleton) {
        super(appearance);
        this.skeleton = skeleton;
        skeleton.parent = this;
    }

    public Group getSkeleton() {
        return skeleton;
    }

    Object3D[] references() {
        return new Object3D[] { skeleton };
    }
}
