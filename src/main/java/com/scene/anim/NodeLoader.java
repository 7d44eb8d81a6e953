package com.scene.anim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Object3D;

import com.scene.Scene;

/**
 * Reads a .sao resource into a Scene. The format, big-endian as DataInputStream reads it:
 * <pre>
 * 4 bytes            passed over
 * UTF   model        model resource name, for linkResource
 * UTF   skin         skin image name, for linkResource
 * int   groupCount   becomes groupCount
 * int   highestId    becomes highestId
 * groupCount x {
 *   int id           becomes the group's id
 *   int lastFrame    becomes length
 *   int trackCount
 *   trackCount x {
 *     int targetId       user ID of the target node under createRoot()
 *     int property       AnimationTrack property, e.g. 275 TRANSLATION
 *     int interpolation  KeyframeSequence interpolation, e.g. 176 LINEAR, 180 STEP
 *     int components     components per keyframe, e.g. 3 for a translation
 *     int duration       sequence duration
 *     int keyframeCount
 *     keyframeCount x { int time; components x float value }
 *   }
 * }
 * </pre>
 */
public class NodeLoader {

    /** Number of groups. */
    public int groupCount;
    /** Highest group id. */
    public int highestId;
    /** The controller given to every track when the scene's isEnabled() is true. */
    public AnimationController controller;

    /** Throws IOException when the resource is missing or cut short. */
    public void load(Scene scene, String path) throws IOException {
        InputStream raw = getClass().getResourceAsStream(path);
        if (raw == null) {
            throw new IOException("missing resource " + path);
        }
        DataInputStream in = new DataInputStream(raw);
        try {
            // the first four bytes are passed over
            in.readInt();
            scene.linkResource(in.readUTF(), in.readUTF());
            Object3D root = scene.createRoot();
            groupCount = in.readInt();
            highestId = in.readInt();
            controller = new AnimationController();
            scene.onEnterNode(this);
            for (int g = 0; g < groupCount; g++) {
                TrackGroup group = scene.newGroup();
                group.id = in.readInt();
                group.length = in.readInt();
                group.state = 0;
                group.scene = scene;
                int count = in.readInt();
                group.tracks = new Vector(count * 2);
                for (int t = 0; t < count; t++) {
                    int targetId = in.readInt();
                    int property = in.readInt();
                    int interpolation = in.readInt();
                    int components = in.readInt();
                    int duration = in.readInt();
                    int keyframes = in.readInt();
                    KeyframeSequence sequence =
                            new KeyframeSequence(keyframes, components, interpolation);
                    for (int k = 0; k < keyframes; k++) {
                        int time = in.readInt();
                        float[] value = new float[components];
                        for (int c = 0; c < components; c++) {
                            value[c] = in.readFloat();
                        }
                        sequence.setKeyframe(k, time, value);
                    }
                    sequence.setDuration(duration);
                    sequence.setValidRange(0, keyframes - 1);
                    group.tracks.addElement(root != null ? root.find(targetId) : null);
                    group.tracks.addElement(new AnimationTrack(sequence, property));
                }
                AnimationController c =
                        scene.isEnabled() ? controller : scene.createController(group);
                if (c != null) {
                    group.bindController(c);
                }
                scene.onGroupLoaded(group);
            }
            scene.onExitNode(this);
        } finally {
            in.close();
        }
    }
}
