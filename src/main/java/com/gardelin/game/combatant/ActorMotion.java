/*
 * Turns requested headings and target points into a rotation about Y on an M3G Transform and a
 * horizontal velocity each frame. Callers post requests through requestDirection, faceToward,
 * moveToward or setTargetWithSpeed, which set bits in flags. update() then runs applyRotation once
 * for a pending 2 bit. With the 1 bit set, it makes velocity from speedScale times one component
 * of delta, filled by applyRootMotion, along either the stored heading or a unit vector to the
 * target. While the 4 bit is set, clampAxis trims each axis so the summed motion stops exactly on
 * the target offset. The shared VectorMath scratch arrays are overwritten during rotation.
 */
package com.gardelin.game.combatant;

import com.gardelin.math.VectorMath;
import javax.microedition.m3g.Transform;

/**
 * Tracks a combatant's heading and turns the per-frame position delta into a
 * velocity step, either along the current heading or toward a target point.
 */
public final class ActorMotion {

    /**
     * Last direction code applied by applyRotation; it is set to 0x10 after a turn toward a point,
     * so a later discrete request always differs and gets rebuilt.
     */
    public byte   facing;
    public float  speedScale;
    /**
     * Cleared at the start of each update; applyRotation sets bit 1 when the heading changed, and
     * update sets bit 4 when a clamped move or mode 0x20 ends.
     */
    public int    dirtyFlags;
    public byte   moveMode;
    public byte   flags;
    /**
     * Root position from the previous applyRootMotion call; delta is measured against it.
     */
    public float[] lastPosition;
    private float[] delta;
    /**
     * Horizontal perpendicular to the heading, recomputed by crossExceptY with upAxis each time
     * the heading changes.
     */
    public float[] side;

    private Combatant owner;

    // ---------------- heading and target state ----------------
    public float[] position;
    /**
     * Entries 0 and 2 hold the unit heading's x and z; no other entries are written here.
     */
    public float[] quaternion;
    private float dirX;
    private float dirZ;
    /**
     * 16 turns toward goalX/goalZ, 0x40 takes the Y-rotation branch, 32 leaves the heading alone,
     * and any other value is looked up in the direction table.
     */
    private byte  requestedDirection;
    private float speed;
    private float goalX;
    private float goalZ;
    /**
     * Endpoint that update moves toward; goalX/goalZ is only the point the heading faces.
     */
    private float targetX;
    private float targetZ;
    private float deltaX;
    private float deltaZ;
    private float distance;
    private float invDistance;
    private float distSq;

    /**
     * Only the 2 bit is set, so the next update turns the actor but produces no velocity unless
     * the 1 bit is already set.
     */
    public final void requestDirection(byte dir) {
        this.requestedDirection = dir;
        this.flags |= 2;
    }

    /**
     * Turn-only request: the 1 bit is not set, so update zeroes velocity after the turn.
     */
    public final void faceToward(float x, float z) {
        this.goalX = x;
        this.goalZ = z;
        this.requestedDirection = 16;
        this.flags |= 2;
        this.targetReached = false;
    }

    /**
     * The stored speed is later divided into the new distance: with speed 4 and a target 8 units
     * away, update sets speedScale to 2.
     */
    public final void setTargetWithSpeed(float x, float z, float speed) {
        this.targetX = this.goalX = x;
        this.targetZ = this.goalZ = z;
        this.requestedDirection = 16;
        this.speed = speed;
        this.flags |= 2 | 8 | 16;
        this.flags |= 1;
        this.targetReached = false;
    }

    /**
     * The 8 bit is not set here, so update skips its per-target setup and keeps the previous
     * moveX/moveZ, speed and clamping state.
     */
    public final void moveToward(float x, float z) {
        this.targetX = this.goalX = x;
        this.targetZ = this.goalZ = z;
        this.requestedDirection = 16;
        this.flags |= 2;
        this.flags |= 1;
        this.targetReached = false;
    }

    /**
     * Zeroing delta keeps a teleport from being treated as a frame's worth of motion.
     */
    public final void setPosition(float x, float y, float z) {
        this.position[0] = x;
        this.position[1] = y;
        this.position[2] = z;
        this.delta[0] = this.delta[1] = this.delta[2] = 0.0f;
    }

    public final void applyRotation() {
        // Turning toward a point: old heading is saved in tempVec1, the new unit heading is built,
        // and the transform is post-multiplied by the shortest rotation between them.
        if (requestedDirection == 16) {
            float tx = goalX, tz = goalZ;
            VectorMath.tempVec1[0] = quaternion[0];
            VectorMath.tempVec1[1] = quaternion[1];
            VectorMath.tempVec1[2] = quaternion[2];

            // build the current heading and distance to the target
            if (targetReached) {
                // Once the target is reached, the heading is the owner's heading negated, and the
                // owner's distance values are reused.
                quaternion[0] = -owner.heading[0];
                quaternion[2] = -owner.heading[2];
                distance = owner.distance;
                distSq = owner.distSq;
            } else {
                // Example: position (0, y, 0) and goal (3, 4) give distSq 25, distance 5 and
                // heading (0.6, 0.8).
                quaternion[0] = deltaX = tx - position[0];
                quaternion[2] = deltaZ = tz - position[2];
                distSq = deltaX * deltaX + deltaZ * deltaZ;
                if (distSq > 0.0f) {
                    distance = (float) Math.sqrt(distSq);
                    invDistance = 1.0f / distance;
                    quaternion[0] *= invDistance;
                    quaternion[2] *= invDistance;
                } else {
                    // Goal on the current position: the old heading is restored and no rotation or
                    // dirty flag is applied.
                    distance = 0.0f;
                    invDistance = 1.0f;
                    quaternion[0] = VectorMath.tempVec1[0];
                    quaternion[2] = VectorMath.tempVec1[2];
                    return;
                }
            }

            // rotate about Y onto the target heading by the shortest arc
            float dot = VectorMath.dot(VectorMath.tempVec1, quaternion);
            // Clamping keeps both sqrt arguments below non-negative despite rounding.
            if (dot > 1.0f) dot = 1.0f;
            else if (dot < -1.0f) dot = -1.0f;

            // dirX, dirZ, side and facing keep their previous values on this early return.
            if (dot >= 0.999999f) {
                // near-aligned: skip the rotation rebuild
                return;
            }

            // Sign of the Y component of old × new heading picks the turn direction.
            boolean neg = (VectorMath.tempVec1[2] * quaternion[0]
                           - VectorMath.tempVec1[0] * quaternion[2]) < 0.0f;
            // Half-angle terms from the cosine: dot 0 (a 90° turn) gives sinHalf 0.7071 and w
            // 0.7071.
            float sinHalf = (float) Math.sqrt((1.0f - dot) * 0.5);
            VectorMath.tempVec2[0] = 0.0f;
            VectorMath.tempVec2[1] = neg ? -sinHalf : sinHalf;
            VectorMath.tempVec2[2] = 0.0f;
            VectorMath.tempVec2[3] = (float) Math.sqrt((dot + 1.0f) * 0.5);

            // postRotateQuat accumulates, so the transform carries every earlier turn.
            transform.postRotateQuat(VectorMath.tempVec2[0], VectorMath.tempVec2[1],
                                     VectorMath.tempVec2[2], VectorMath.tempVec2[3]);

            dirX = quaternion[0];
            dirZ = quaternion[2];

            VectorMath.crossExceptY(quaternion, upAxis, side);
            dirtyFlags |= 1;
            facing = 0x10;
            return;
        }

        // Code 32 keeps the current heading and transform.
        if (requestedDirection != 32) {
            if (requestedDirection == 0x40) {
                // rotate the heading about the Y axis
                float rate = 0.0f;
                // The same Y rotation is applied to the heading vector and the transform, then
                // dirX/dirZ are read back by projecting on the x and z axes.
                VectorMath.tempTransform.setIdentity();
                VectorMath.tempTransform.postRotate(rate, 0.0f, 1.0f, 0.0f);
                VectorMath.tempTransform.transform(quaternion);
                transform.postRotate(rate, 0.0f, 1.0f, 0.0f);
                dirX = VectorMath.dot(quaternion, xAxis);
                dirZ = VectorMath.dot(quaternion, zAxis);
                dirtyFlags |= 1;
                return;
            }

            // The table rebuilds only when the code changes; heading is (sin angle, cos angle),
            // and each two-bit code is the diagonal of its single bits: 0x05 = 0x01 | 0x04 gives
            // 135° and (0.7071, -0.7071).
            byte dir = requestedDirection;
            if (facing != dir) {
                float angle = 0.0f;
                facing = dir;
                switch (facing) {
                    case 0x01: angle = 90.0f;  quaternion[0] =  1.0f; quaternion[2] =  0.0f; break;
                    case 0x02: angle = 270.0f; quaternion[0] = -1.0f; quaternion[2] =  0.0f; break;
                    case 0x04: angle = 180.0f; quaternion[0] =  0.0f; quaternion[2] = -1.0f; break;
                    case 0x05: angle = 135.0f; quaternion[0] =  0.70710677f; quaternion[2] = -0.70710677f; break;
                    case 0x06: angle = 225.0f; quaternion[0] = -0.70710677f; quaternion[2] = -0.70710677f; break;
                    case 0x08: angle = 0.0f;   quaternion[0] =  0.0f; quaternion[2] =  1.0f; break;
                    case 0x09: angle = 45.0f;  quaternion[0] =  0.70710677f; quaternion[2] =  0.70710677f; break;
                    case 0x0A: angle = 315.0f; quaternion[0] = -0.70710677f; quaternion[2] =  0.70710677f; break;
                    // An unlisted code keeps the heading but still resets the transform to
                    // identity below.
                    default: break;
                }
                dirX = quaternion[0];
                dirZ = quaternion[2];
                VectorMath.crossExceptY(quaternion, upAxis, side);
                // Discrete directions replace the transform outright, unlike the accumulated turn
                // above.
                transform.setIdentity();
                transform.postRotate(angle, 0.0f, 1.0f, 0.0f);
                dirtyFlags |= 1;
            }
        }
    }

    // ---------------- per-frame movement state ----------------
    public float[] velocity;
    /**
     * Offset from the position at setup to the target; clamping stops when the summed velocity
     * reaches it.
     */
    private float moveX;
    private float moveZ;
    private float normDirX;
    private float normDirZ;
    /**
     * Sum of clamped velocity since the last setup, per axis.
     */
    private float accumX;
    private float accumZ;
    private float step;

    /**
     * Sum of step while clamping is active; cleared at each per-target setup.
     */
    public float distanceTravelled;
    public float radius; // never written, so the depth 0 - radius in Combatant.inCloseRange is 0
    public boolean targetReached;
    public boolean followingParent;

    public final void update() {
        dirtyFlags = 0;

        // No request bits at all: the actor stands still.
        if (flags == 0) {
            velocity[0] = velocity[1] = velocity[2] = 0.0f;
            return;
        }

        // Clearing the 2 bit makes each rotation request run once; targetReached is cleared with
        // it.
        if ((flags & 2) != 0) {
            applyRotation();
            flags &= ~2;
            targetReached = false;
        }

        // Without the 1 bit, only the turn is processed.
        if ((flags & 1) == 0) {
            velocity[0] = velocity[1] = velocity[2] = 0.0f;
            return;
        }

        // Per-target setup, run once while the 8 bit is set.
        if ((flags & 8) != 0) {
            // clear per-target bookkeeping
            distanceTravelled = 0.0f;
            // Axis-done bits are cleared before being recomputed from the new offset.
            flags &= ~0x60;

            // Following the parent reuses the offset applyRotation last measured to the goal.
            if (followingParent) {
                moveX = deltaX;
                moveZ = deltaZ;
            } else if (moveMode == 0x40) {
                moveX = quaternion[0] * 0.0f;
                moveZ = quaternion[2] * 0.0f;
                targetX = position[0] + moveX;
                targetZ = position[2] + moveZ;
                moveMode = 1;
            } else {
                moveX = targetX - position[0];
                moveZ = targetZ - position[2];
            }

            accumX = accumZ = 0.0f;
            float ax = moveX < 0.0f ? -moveX : moveX;
            float az = moveZ < 0.0f ? -moveZ : moveZ;
            // An axis whose offset is under 0.1 counts as already done.
            if (ax < 0.1) flags |= 0x20;
            if (az < 0.1) flags |= 0x40;

            // Both axes done: movement, setup and rescale bits are dropped and speedScale becomes
            // 0.
            if ((flags & 0x60) == 0x60) {
                flags &= ~(0x01 | 0x08 | 0x10);
                this.speedScale = 0.0f;
            } else {
                flags |= 4;
                float oldSpeed = speed;
                if (followingParent) {
                    speed = distance;
                } else if (moveMode == 0x40) {
                    speed = 0.0f;
                } else {
                    // Offset length: moveX 3 and moveZ -4 give speed 5.
                    speed = (float) Math.sqrt(ax * ax + az * az);
                }

                if (moveMode == 4 || moveMode == 8 || (flags & 0x10) != 0) {
                    float newSpeed = speed;
                    // Rescale: speed 2.5 from setTargetWithSpeed and a new distance of 5 give
                    // speedScale 2; a near-zero distance stops the move instead.
                    if ((flags & 0x10) != 0) {
                        if (newSpeed > 0.0001f) {
                            this.speedScale = newSpeed / oldSpeed;
                        } else {
                            this.speedScale = 0.0f;
                            flags &= ~(0x08 | 0x01);
                        }
                        flags &= ~0x10;
                    }
                    // Modes 4 and 8 move along the unit offset instead of the heading.
                    if ((moveMode == 4 || moveMode == 8) && newSpeed > 0.0001f) {
                        float inv = 1.0f / newSpeed;
                        normDirX = moveX * inv;
                        normDirZ = moveZ * inv;
                    }
                }
                // Clearing the 8 bit keeps setup from running again for this target.
                flags &= ~0x08;
            }
            followingParent = false;
        }

        // Modes 1/2 step along the heading with delta[2]; modes 4/8 step along the unit offset
        // with the magnitude of delta[0], so speedScale 2 and delta[0] -0.5 give step 1.
        step = this.speedScale;
        switch (moveMode) {
            case 1: case 2:
                step *= delta[2];
                velocity[0] = step * dirX;
                velocity[2] = step * dirZ;
                break;
            case 4: case 8:
                step *= delta[0];
                if (step < 0.0f) step = -step;
                velocity[0] = step * normDirX;
                velocity[2] = step * normDirZ;
                break;
            default:
                break;
        }

        if ((flags & 4) != 0) {
            distanceTravelled += step;

            // Each axis is trimmed independently, so one axis can finish before the other.
            velocity[0] = clampAxis(accumX, velocity[0], moveX, (byte) 0x20);
            accumX += velocity[0];
            velocity[2] = clampAxis(accumZ, velocity[2], moveZ, (byte) 0x40);
            accumZ += velocity[2];

            // Both axes at the target: the move ends and dirtyFlags bit 4 reports it, while the 1
            // bit stays set.
            if ((flags & 0x60) == 0x60) {
                dirtyFlags |= 4;
                flags &= ~(0x04 | 0x08 | 0x20 | 0x40);
            }
        }

        // Mode 0x20 ends any clamped move on the frame it runs.
        if (moveMode == 0x20) {
            dirtyFlags |= 4;
            flags &= ~(0x04 | 0x08 | 0x20 | 0x40);
        }
    }

    /**
     * Returns the component unless adding it passes remaining, then sets flagBit and returns just
     * the rest: remaining 5, accumulated 4.5, component 1 give 0.5; negative offsets compare the
     * other way.
     */
    private float clampAxis(float accumulated, float component, float remaining, byte flagBit) {
        float newVal = accumulated + component;
        boolean overshoot;
        if (remaining < 0.0f) {
            overshoot = newVal < remaining;
        } else {
            overshoot = newVal > remaining;
        }
        if (overshoot) {
            flags |= flagBit;
            return remaining - accumulated;
        }
        return component;
    }

    /**
     * flags starts at 2, but with requestedDirection and facing both 0 the first applyRotation
     * finds nothing to change.
     */
    public ActorMotion(Combatant owner) {
        this.owner = owner;
        this.quaternion = new float[4];
        // The identity transform faces +Z, so the heading starts there too.
        this.quaternion[2] = 1.0f;
        this.side  = new float[3];
        this.position = new float[3];
        this.lastPosition = new float[3];
        this.delta     = new float[3];
        this.velocity   = new float[3];
        requestedDirection = 0;
        facing = 0;
        dirX = 1.0f;
        dirZ = 1.0f;
        flags = 2;
        speedScale = 1.0f;
        dirtyFlags = 0;
        targetReached = false;
        transform = new Transform();
    }

    /**
     * Delta is the root movement since the previous call; on the first call it is measured from
     * the origin.
     */
    public final void applyRootMotion(float[] pos) {
        delta[0] = pos[0] - lastPosition[0];
        delta[1] = pos[1] - lastPosition[1];
        delta[2] = pos[2] - lastPosition[2];
        System.arraycopy(pos, 0, lastPosition, 0, 3);
    }

    /**
     * With flags 0 the next update zeroes velocity; transform, position and heading vector are
     * left as they are.
     */
    public final void reset() {
        requestedDirection = 0;
        facing = 0;
        dirX = 1.0f;
        dirZ = 1.0f;
        flags = 0;
        speedScale = 1.0f;
        dirtyFlags = 0;
        targetReached = false;
    }

    public final void clearDelta() {
        delta[0] = delta[1] = delta[2] = 0.0f;
    }

    /**
     * Every array and the transform are dropped, so any method that indexes them afterwards throws
     * NullPointerException.
     */
    public final void release() {
        owner = null;
        quaternion = null;
        side = null;
        position = null;
        lastPosition = null;
        delta = null;
        velocity = null;
        transform = null;
    }

    // ---------------- static axes ----------------
    private static float[] xAxis = {1.0f, 0.0f, 0.0f};
    public static final float[] upAxis = {0.0f, 1.0f, 0.0f};
    /**
     * Projection axes for the 0x40 branch, together with xAxis.
     */
    private static float[] zAxis;
    static {
        float[] down = {0.0f, -1.0f, 0.0f};
        zAxis = new float[]{0.0f, 0.0f, 1.0f};
        float[] backward = {0.0f, 0.0f, -1.0f};
    }

    /**
     * Actor's Y rotation, accumulated by turns toward a point and replaced by discrete directions.
     */
    public Transform transform;
}
