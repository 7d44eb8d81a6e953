// Stand-in for JSR-184 (javax.microedition.m3g) Loader: reads no file; builds a fresh Camera ("/2008", "/2016")
// or a fresh SkinnedMesh (user ID 1, one Appearance, skeleton Group 100 > Group 106 > Group 109) per call.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        if (name.equals("/2008") || name.equals("/2016")) {
            return new Object3D[] { new Camera() };
        }
        Group skeleton = new Group();
        skeleton.setUserID(100);
        Group bone = new Group();
        bone.setUserID(106);
        skeleton.addChild(bone);
        Group root = new Group();
        root.setUserID(109);
        bone.addChild(root);
        SkinnedMesh mesh = new SkinnedMesh(new Appearance(), skeleton);
        mesh.setUserID(1);
        return new Object3D[] { mesh };
    }
}
