/*
 * Loads one camera for the current GameEngine.gameVariant, puts it under its own Group in the
 * world, and moves that group each frame. follow chooses the group and the combatant to track.
 * moveToward eases the group toward the player's x and z, runs a short vertical shake while
 * GameScreen.shakeRequested is set, and then calls rotateToward to turn the group toward the
 * ball's spawn point. setCamera activates a camera with the rig's shared perspective values.
 */
package com.gardelin.game.engine;

import java.io.IOException;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

import com.gardelin.game.combatant.Combatant;
import com.gardelin.math.VectorMath;

public final class CameraRig {

    private GameScreen scene;
    /**
     * Both ids become the resource path "/" plus the number, from which the camera is loaded.
     */
    private short sideCameraId;
    public Camera sideCamera;
    private short defaultCameraId;
    public Camera mainCamera;

    // projection parameters shared by both cameras
    private float fov;
    private float aspect;
    private float nearPlane;
    private float farPlane;

    // buffers for turning the camera group toward the spawn point
    private float[] offset;
    private float[] previousDirection;
    private float[] forward;
    private float[] crossAxis;
    private float[] quaternion;
    /**
     * Accumulated rotation of the group. Each rotateToward multiplies in the latest turn, and the
     * whole product becomes the group's transform.
     */
    private Transform rotation;

    // per-frame follow shift and current group translation
    private float shiftX;
    private float shiftY;
    private float shiftZ;
    private Group cameraGroup;
    private Group sideCameraGroup;
    /**
     * Group translation read at the start of moveToward, before this frame's shift.
     */
    private float[] position;

    // camera shake state
    private short shakeTicks;
    private float shakeOffset;
    private float shakeDecay;
    /**
     * Starting offset of each shake; it is restored when a shake ends.
     */
    private static float shakeAmplitude;
    private byte shaking;

    /**
     * Variants 0 and 2 track playerA with the main group. Variant 1 tracks whichever player is
     * active, preferring playerA, with the side group. Any other variant leaves the camera still.
     */
    public final void follow() {
        if (GameEngine.gameVariant == 0) {
            this.moveToward(this.cameraGroup, this.scene.playerA);
            return;
        }
        if (GameEngine.gameVariant == 1) {
            if (this.scene.playerA.active) {
                this.moveToward(this.sideCameraGroup, this.scene.playerA);
                return;
            }
            this.moveToward(this.sideCameraGroup, this.scene.playerB);
            return;
        } else {
            if (GameEngine.gameVariant == 2) {
                this.moveToward(this.cameraGroup, this.scene.playerA);
                return;
            }
            return;
        }
    }

    /**
     * Puts the group back at the origin. Variant 1 faces the spawn point from the origin, and the
     * others align the group's Z axis with playerA's skinned mesh.
     */
    public final void center() {
        if (GameEngine.gameVariant == 1) {
            this.sideCameraGroup.setTranslation(0.0f, 0.0f, 0.0f);
            this.rotateToward(this.sideCameraGroup, 0.0f, 0.0f);
            return;
        }
        this.cameraGroup.setTranslation(0.0f, 0.0f, 0.0f);
        this.cameraGroup.setAlignment(this.scene.playerA.skinnedMesh, Node.Z_AXIS, null, Node.NONE);
    }

    private void moveToward(final Group translatable, final Combatant player) {
        this.shiftX = 0.0f;
        this.shiftY = 0.0f;
        this.shiftZ = 0.0f;
        final float targetX = player.position[0];
        final float targetZ = player.position[2];
        translatable.getTranslation(this.position);
        final float gapX = targetX - this.position[0];
        final float gapZ = targetZ - this.position[2];
        final float gapY = 0.0f - this.position[1];
        // Gaps within 1 unit are ignored, and larger gaps close by a quarter each frame. For
        // example, a gap of 10 moves 2.5 and leaves 7.5.
        if (gapX < -1.0f || gapX > 1.0f) {
            this.shiftX = gapX * 0.250000f;
        }
        if (gapZ < -1.0f || gapZ > 1.0f) {
            // shiftY holds the z move and shiftZ the y move, which is why translate below passes
            // them in the order shiftX, shiftZ, shiftY.
            this.shiftY = gapZ * 0.250000f;
        }
        if (gapY < -1.0f || gapY > 1.0f) {
            this.shiftZ = gapY * 0.250000f;
        }

        // while a shake is requested: vibrate once and jitter vertically for up to 12 frames
        if (GameScreen.shakeRequested) {
            // The device vibrates only once per shake, on a frame with input pressed.
            if (this.scene.context.input.pressed && this.shaking == 0) {
                this.scene.display.vibrate(60);
                this.shaking = 1;
            }
            // Frames 1 to 11 flip and shrink the offset, and frame 12 ends the shake. Translations
            // add up: starting from 6, the group moves -4.8 and then +3.84, a net -0.96. The
            // follow shift is skipped while shaking.
            if (++this.shakeTicks < 12) {
                this.shakeOffset = -this.shakeOffset * this.shakeDecay;
                translatable.translate(0.0f, this.shakeOffset, 0.0f);
            } else {
                this.shaking = 0;
                this.shakeTicks = 0;
                GameScreen.shakeRequested = false;
                this.shakeOffset = CameraRig.shakeAmplitude;
            }
        } else {
            this.shaking = 0;
            translatable.translate(this.shiftX, this.shiftZ, this.shiftY);
        }

        if (GameEngine.gameVariant == 1) {
            // This uses the position read before this frame's translate.
            this.rotateToward(translatable, this.position[0], this.position[2]);
            return;
        }
        // turn toward the spawn point only while the offset from it lies mostly along z
        final float dx = this.position[0] - Ball.spawnPoint[0];
        final float dz = this.position[2] - Ball.spawnPoint[2];
        final float dzSquared = dz * dz;
        // This condition means |dz| >= 2|dx|. For example, dx 5 and dz 10 gives 100 >= 100, so the
        // group turns.
        final float threshold = (dx * dx + dz * dz) * 0.800000f;
        if (dzSquared >= threshold) {
            this.rotateToward(translatable, this.position[0], this.position[2]);
        }
    }

    /**
     * Turns by the angle between the previous facing and the new direction from (x, z) to the
     * spawn point in the xz plane.
     */
    private void rotateToward(final Group translatable, final float x, final float z) {
        // copy the previous facing so the rotation delta can be measured
        this.previousDirection[0] = this.forward[0];
        this.previousDirection[1] = this.forward[1];
        this.previousDirection[2] = this.forward[2];

        // y is zeroed so that the turn stays in the xz plane, about the y axis.
        this.offset[0] = Ball.spawnPoint[0] - x;
        this.offset[1] = 0.0f;
        this.offset[2] = Ball.spawnPoint[2] - z;

        VectorMath.normalize(this.offset, this.forward);
        // Both vectors are unit length (forward starts at (0, 0, -1) and is normalised each call),
        // so the dot product is the cosine of the turn.
        final float angle = VectorMath.dot(this.previousDirection, this.forward);
        VectorMath.cross(this.previousDirection, this.forward, this.crossAxis);

        // The sign of the cross product's y component picks the turn direction. For example, going
        // from (0, 0, -1) to (1, 0, 0) gives -1, so the angle is negative, and a -90 degree turn
        // about y does take -z to +x.
        final int turnSign = ((this.previousDirection[2] * this.forward[0] - this.previousDirection[0] * this.forward[2]) < 0.0f) ? 1 : 0;
        float clamped;
        // Rounding can push the dot product just outside [-1, 1], which would make the square
        // roots below invalid.
        if (angle > 1.0f) {
            clamped = 1.0f;
        } else if (angle < -1.0f) {
            clamped = -1.0f;
        } else {
            clamped = angle;
        }
        // Near-parallel directions are treated as no turn at all.
        if (clamped >= 0.999999) {
            clamped = 1.0f;
        }
        // Half-angle forms: sin(a/2) = sqrt((1 - cos a) / 2) and cos(a/2) = sqrt((1 + cos a) / 2).
        // For example, cos 0 gives 0.7071 for both, which is a 90 degree turn.
        final float scaledAngle = (float)Math.sqrt((1.0f - clamped) * 0.5);

        this.quaternion[0] = 0.0f;
        this.quaternion[1] = ((turnSign != 0) ? (-scaledAngle) : scaledAngle);
        this.quaternion[2] = 0.0f;
        this.quaternion[3] = (float)Math.sqrt((clamped + 1.0f) * 0.5);
        this.rotation.postRotateQuat(this.quaternion[0], this.quaternion[1], this.quaternion[2], this.quaternion[3]);

        translatable.setTransform(this.rotation);
    }

    /**
     * Every camera gets the same 48 degree field of view, 1:1 aspect ratio and 1 to 800 depth
     * range.
     */
    public final void setCamera(final Camera camera) {
        this.scene.world.setActiveCamera(camera);
        camera.setPerspective(this.fov, this.aspect, this.nearPlane, this.farPlane);
    }

    public final void release() {
        this.scene = null;
        this.sideCamera = null;
        this.mainCamera = null;
        this.offset = null;
        this.previousDirection = null;
        this.forward = null;
        this.crossAxis = null;
        this.quaternion = null;
        this.rotation = null;
        this.cameraGroup = null;
        this.sideCameraGroup = null;
        this.position = null;
    }

    public CameraRig(final GameScreen scene) {
        this.scene = null;
        this.sideCameraId = 2016;
        this.sideCamera = null;
        this.defaultCameraId = 2008;
        this.mainCamera = null;
        this.fov = 48.0f;
        this.aspect = 1.0f;
        this.nearPlane = 1.0f;
        this.farPlane = 800.0f;
        this.offset = new float[] { 0.0f, 0.0f, 0.0f };
        this.previousDirection = new float[] { 0.0f, 0.0f, 0.0f };
        // Initial facing is -z; the first rotateToward measures its turn from here.
        this.forward = new float[] { 0.0f, 0.0f, -1.0f };
        this.crossAxis = new float[] { 0.0f, 0.0f, 0.0f };
        this.quaternion = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
        this.rotation = null;
        this.shiftX = 0.0f;
        this.shiftY = 0.0f;
        this.shiftZ = 0.0f;
        this.cameraGroup = null;
        this.sideCameraGroup = null;
        this.position = new float[] { 0.0f, 0.0f, 0.0f };
        this.shakeTicks = 0;
        // Replaced by shakeAmplitude at the end of the constructor.
        this.shakeOffset = 4.5f;
        this.shakeDecay = 0.80000f;
        this.shaking = 0;
        this.scene = scene;
        try {
            if (GameEngine.gameVariant == 0) {
                this.mainCamera = (Camera)Loader.load("/" + this.defaultCameraId)[0];
                // The camera sits 25 units back inside its group, so turning the group swings the
                // camera around the group's origin.
                this.mainCamera.translate(0.0f, 0.0f, 25.0f);
                (this.cameraGroup = new Group()).addChild(this.mainCamera);
                scene.world.addChild(this.cameraGroup);
            } else if (GameEngine.gameVariant == 2) {
                this.mainCamera = (Camera)Loader.load("/" + this.defaultCameraId)[0];
                (this.cameraGroup = new Group()).addChild(this.mainCamera);
                scene.world.addChild(this.cameraGroup);
            } else if (GameEngine.gameVariant == 1) {
                this.sideCamera = (Camera)Loader.load("/" + this.sideCameraId)[0];
                // The side camera sits 70 units back, so it orbits widely when its group turns.
                this.sideCamera.translate(0.0f, 0.0f, 70.0f);
                (this.sideCameraGroup = new Group()).addChild(this.sideCamera);
                scene.world.addChild(this.sideCameraGroup);
            } else if (GameEngine.gameVariant == 3) {
                this.mainCamera = (Camera)Loader.load("/" + this.defaultCameraId)[0];
                (this.cameraGroup = new Group()).addChild(this.mainCamera);
                scene.world.addChild(this.cameraGroup);
            }
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
        this.rotation = new Transform();
        this.shakeOffset = CameraRig.shakeAmplitude;
    }

    static {
        CameraRig.shakeAmplitude = 6.0f;
    }
}
