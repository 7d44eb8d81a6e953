/*
 * Drives one animated court player. It loads a skinned M3G model and its texture, and receives
 * animation track groups through loader callbacks. Each tick it advances an external controller,
 * the active behavior state in actions, the main and overlay animation tracks, and the ActorMotion
 * mover, whose position, velocity and facing arrays it shares. Each instance is paired with a
 * rival Combatant: linkOpponent aliases the rival's position, step, heading and next position, and
 * methods such as decideAction and pickStance write the rival's actionId, which its own
 * updateApproach and decideBehavior then act on. Input comes through static masks that loadMasks
 * copies from GameEngine, and the static stanceBits, lowFrame and highFrame are shared by all
 * instances. The class also keeps score digits and tallies, and linkOpponent reads ball.position,
 * so bindBall must run before it.
 */
package com.gardelin.game.combatant;

import com.scene.graph.Scene;
import com.scene.SceneNode;
import com.scene.anim.NodeLoader;
import com.scene.anim.TrackGroup;
import com.gardelin.math.VectorMath;
import com.gardelin.engine.scene.WrappedScene;
import com.gardelin.game.ai.DefenderPositioner;
import com.gardelin.game.ai.DunkController;
import com.gardelin.game.ai.ShotTracker;
import com.gardelin.game.motion.behavior.AttackBehavior;
import com.gardelin.game.motion.behavior.AttackState;
import com.gardelin.game.motion.behavior.ChaseBehavior;
import com.gardelin.game.motion.behavior.GroundState;
import com.gardelin.game.motion.behavior.MoveState;
import com.gardelin.game.motion.behavior.WalkBehavior;
import com.gardelin.game.engine.AnimatedCopy;
import com.gardelin.game.engine.Ball;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.GameScreen;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;

/**
 * Extends Scene so the loader can call back into it through createRoot, newGroup, onEnterNode,
 * onGroupLoaded, onExitNode and createController while a model's animation data is read.
 */
public final class Combatant extends Scene {
    /**
     * This frame's pressed key bits after masking by fullMask. It is static, so every instance
     * sees the same value, and each constructor call resets it to 0.
     */
    public static int buttonMask = 0;
    /**
     * Released and held key bits for this frame, filled by loadMasks together with buttonMask and
     * read by hasAttackFlag and computeStanceBits.
     */
    private static int releaseMask = 0;
    private static int holdMask = 0;
    /**
     * All ones by default so every key bit passes loadMasks. updateApproach case 21 narrows it for
     * variant 2, and the constructor restores -1.
     */
    public static int fullMask = -1;
    /**
     * variant and tier both take the value passed to the four-argument constructor. tier 2 lets
     * updateHeading skip repeated updates within one frame and lets rollOutcome force a zero roll.
     */
    public byte variant;
    public byte tier;
    public SkinnedMesh skinnedMesh;
    public Group skeleton;
    public Mesh shadowMesh;
    /**
     * For type 1 the loader fills this array by track id (tracks[t.id]), so a track's id is also
     * its index.
     */
    public AnimatedCopy[] tracks;
    public boolean waiting;
    public boolean locked = false;
    public boolean engaged;
    public boolean active;
    public boolean dodging;
    public boolean flanking;
    public boolean blocked;
    public boolean ready;
    /**
     * The paired opponent. Most AI methods read it without a null check, so it must be set, and
     * linkOpponent run, before any decision tick.
     */
    public Combatant rival;
    /**
     * stage.frameCount at the last heading update, used by updateHeading to detect a second call
     * in the same frame.
     */
    private long lastTick;
    /**
     * Unit direction in x and z from Ball.spawnPoint to this combatant, written by updateHeading.
     * Entry 1 is never written here.
     */
    public float[] heading = {0.0F, 0.0F, 0.0F};
    /**
     * distance and distSq measure from Ball.spawnPoint, not from the rival. decideBehavior may
     * overwrite the rival's copies directly when it places the rival.
     */
    public float distance = 0.0F;
    public float distSq;
    private float invDist;
    public Group root;
    /**
     * currentTrack is the main animation. overlayTrack, when set, plays over it and decides the
     * pose and when the end is reached. pendingTrack replaces currentTrack, and queuedTrack
     * becomes the overlay, on the next tick.
     */
    public AnimatedCopy currentTrack;
    public AnimatedCopy overlayTrack;
    public AnimatedCopy pendingTrack;
    public AnimatedCopy queuedTrack;
    private AnimationController mainAnim;
    private AnimationController secondaryAnim;
    public WrappedScene context;
    public byte type;
    /**
     * Behavior states by slot: 0 AttackState, 1 ChaseBehavior, 2 GroundState, 3 WalkBehavior, 4
     * MoveState, 5 AttackBehavior. Only type 1 fills it, and the enter and start methods queue
     * these slots through nextState.
     */
    public SceneNode[] actions;
    /**
     * A state requested for the next switch. switchToNext moves it into activeState and clears it.
     */
    public SceneNode nextState;
    private SceneNode activeState;
    /**
     * Multiplies the frame count in moveWithFlags before truncation to int. Being just above 1
     * keeps whole counts intact: 3 frames give 3.00003, which truncates to 3.
     */
    public float timeScale;
    /**
     * Optional external controller chosen by controllerKind. It is stepped before the behavior
     * state on every moveWithFlags call.
     */
    private SceneNode extCtrl;
    public ActorMotion mover;
    /**
     * Shared with mover.position, so writes here move the mover's own position; entries 0 and 2
     * are x and z.
     */
    public float[] position;
    private float[] nextPos;
    private float[] moveTarget;
    /**
     * Shared with mover.velocity. It is the per-tick displacement that applyMovement clamps and
     * applies, and that stepToward sets.
     */
    public float[] step;
    public float[] forward;
    private float[] side;
    private float[] aimDir;
    /**
     * rivalPos, rivalStep, rivalForward and rivalTarget alias the rival's position, step, forward
     * and nextPos arrays after linkOpponent, so writing rivalStep changes the rival's own step.
     */
    private float[] rivalPos;
    private float[] rivalStep;
    private float[] rivalForward;
    private float[] rivalTarget;
    /**
     * The point that inRangeWindow projects onto a direction and side axis to test its corridor.
     */
    public float forwardX;
    public float forwardZ;
    private float[] goal;
    /**
     * retreatDir and sideDir are a unit direction and its side axis, rebuilt by canRetreat (toward
     * the spawn point) or tryReposition (toward goal). sidestep reuses whichever was built last.
     */
    private float[] retreatDir;
    private float[] sideDir;
    private float retreatDist;
    private float[] ballPos;
    /**
     * Side effects of inRangeWindow: the lateral and forward projections from the most recent
     * test, read later by sidestep and strafe.
     */
    private float lateralOffset;
    private float forwardOffset;
    /**
     * Compared against squared thresholds such as 256 (16 squared), 1024 (32 squared) and 1225 (35
     * squared), so it acts as a squared gap. closingRate only has its sign tested.
     */
    public float closingRate;
    public float facingDot;
    public boolean alerted;
    public boolean targeted;
    public boolean aimed;
    private boolean collided;
    public boolean moved;
    public boolean transformDirty;
    public boolean finishing;
    /**
     * Shared across instances. enterHit ORs in 2, while enterKnockdown and enterStun overwrite it
     * with 1 or 4.
     */
    public static byte stanceBits;
    /**
     * z of Ball.spawnPoint captured once at class load. Placement points are built on rays from
     * (0, laneOffset).
     */
    private static float laneOffset;
    /**
     * angleBand is 1..5 from classifyRange. mirroredBand maps the negative side to 10 - band, so
     * it runs 6..9 there.
     */
    private byte angleBand;
    private byte mirroredBand;
    private boolean mirrored;
    /**
     * Zone flags set by updateZones and read by headToGoal and updateApproach. They keep their
     * last values until updateZones runs again.
     */
    private boolean inOuterRange = false;
    private boolean inMidRange = false;
    private boolean inInnerRange = false;
    private float zoneDistSq = 0.0F;
    /**
     * Drives the switches in updateApproach, decideBehavior and updateBehavior. The rival's
     * decideAction and the stance pickers also write it. 10 is the idle value set by the
     * constructor.
     */
    public byte actionId;
    /**
     * Compared against 225 (15 squared) in tryClaimAttack and 144 (12 squared) in tryStartAttack,
     * so it holds a squared gap.
     */
    public float rivalGapSq;
    public float closing;
    /**
     * Set by moveWithFlags. Bit 1 means no x motion, bit 2 means no z motion, and 3 also marks a
     * track with flag 1; computeTargetPos then keeps nextPos on position.
     */
    private byte moveFlags;
    /**
     * Half the length of track id 0, set in onExitNode. The stance pickers compare the current
     * frame against it.
     */
    private int halfFrame;
    /**
     * waitFrames is a random 3..10 set by startWait. waitCounter counts updateApproach calls in
     * case 30.
     */
    private int waitFrames;
    private int waitCounter;
    private Ball ball;
    public String[] labels = {"0", "0", "0", "0", "0"};
    /**
     * Decimal digits of the score: ones, tens, hundreds. updateScore carries them and writes the
     * sum into tallies[0].
     */
    public int[] counterDigits = {0, 0, 0};
    public int[] tallies = {0, 0, 0, 0, 0};
    private boolean extraPending = false;
    public Random random;
    public GameScreen stage;
    /**
     * Frame window [lowFrame, highFrame) on the rival's track 21 in which prepareGuard lets a
     * guard flank. onExitNode sets it from track 22, and being static, the last type 1 load wins.
     */
    private static int lowFrame;
    private static int highFrame;
    /**
     * Consecutive count raised in markRivalHit. rollOutcome guarantees success once it exceeds 2.
     */
    private int streak;

    static {
        stanceBits = 0;
        // Read once when the class loads, so later changes to Ball.spawnPoint[2] do not shift the
        // line points built from laneOffset.
        laneOffset = Ball.spawnPoint[2];
        lowFrame = 0;
        highFrame = 0;
    }

    /**
     * Every construction resets the static masks, stance bits and frame window, so creating a
     * combatant also clears the input state seen by existing ones.
     */
    public Combatant(WrappedScene context, byte type, byte controllerKind) {
        this.context = context;
        this.type = type;
        buttonMask = 0;
        releaseMask = 0;
        holdMask = 0;
        fullMask = -1;
        stanceBits = 0;
        lowFrame = 0;
        highFrame = 0;
        tracks = null;
        currentTrack = null;
        overlayTrack = null;
        pendingTrack = null;
        queuedTrack = null;
        rival = null;
        shadowMesh = null;
        // The mover must exist before the aliases below are taken from its arrays.
        mover = new ActorMotion(this);
        waiting = false;
        engaged = false;
        root = null;
        mainAnim = null;
        secondaryAnim = null;
        timeScale = 1.00001F;
        heading = new float[3];
        distance = 0.0F;
        random = new Random();
        // Type 1 gets all six states and starts in ChaseBehavior. Type 3 gets a lone ChaseBehavior
        // with actions left null. Any other type has no active state, so moveWithFlags cannot run
        // for it.
        switch (type) {
            case 1:
                actions = new SceneNode[6];
                actions[5] = new AttackBehavior(this);
                actions[4] = new MoveState(this);
                actions[3] = new WalkBehavior(this);
                actions[1] = new ChaseBehavior(this);
                actions[2] = new GroundState(this);
                actions[0] = new AttackState(this);
                activeState = actions[1];
                break;
            case 3:
                activeState = new ChaseBehavior(this);
                break;
            default:
                break;
        }
        // Kinds 0, 1 and 2 pick a ShotTracker, DefenderPositioner or DunkController; any other
        // value leaves no controller, which bindBall and linkOpponent do not allow.
        switch (controllerKind) {
            case 0:
                extCtrl = new ShotTracker(this);
                break;
            case 1:
                extCtrl = new DefenderPositioner(this);
                break;
            case 2:
                extCtrl = new DunkController(this);
                break;
            default:
                extCtrl = null;
                break;
        }

        // These four are shared with the mover's arrays rather than copied, so mover updates and
        // this class's edits see each other.
        position = mover.position;
        step = mover.velocity;
        forward = mover.quaternion;
        side = mover.side;
        nextPos = new float[3];
        goal = new float[3];
        moveTarget = new float[3];
        retreatDir = new float[3];
        sideDir = new float[3];
        actionId = 10;
        alerted = false;
        finishing = false;
        // The rival arrays stay null until linkOpponent binds them. applyMovement and the
        // placement code need them.
        rivalPos = null;
        rivalStep = null;
        rivalForward = null;
        lastTick = 0L;
        stage = null;
    }

    /**
     * Same as the three-argument constructor, then stores the variant, which also becomes the
     * tier.
     */
    public Combatant(WrappedScene context, byte type, byte controllerKind, byte variant) {
        this(context, type, controllerKind);
        this.variant = variant;
        tier = variant;
    }

    /** Copies the source's tracks onto this combatant and poses the skeleton at frame 0. */
    public final void cloneTracks(Combatant source) {
        // Each copy is built with this combatant as owner. New main and secondary controllers
        // replace any earlier ones before the skeleton is posed.
        int trackCount = source.tracks.length;
        tracks = new AnimatedCopy[source.tracks.length];
        for (int i = 0; i < trackCount; i++) {
            tracks[i] = new AnimatedCopy(this, source.tracks[i]);
        }
        mainAnim = new AnimationController();
        secondaryAnim = new AnimationController();
        skeleton.animate(0);
    }

    /**
     * Masks this frame's engine key sets through fullMask. -1 passes every key, and
     * updateApproach case 21 narrows it to 262208 only.
     */
    public static void loadMasks() {
        buttonMask = GameEngine.keyState & fullMask;
        releaseMask = GameEngine.releasedKeys & fullMask;
        holdMask = GameEngine.heldKeys & fullMask;
    }

    /**
     * Commits queued and pending tracks at frame state. A queued track becomes the overlay, a null
     * queue drops any overlay, and pendingTrack replaces currentTrack with the main controller
     * rewound to 0. Callers only invoke it while pendingTrack is set.
     */
    private void playPendingInternal(int state) {
        if (queuedTrack != null) {
            if (overlayTrack != null) {
                // When the queued track is already the overlay it stays attached, avoiding a
                // second attach of the same tracks.
                if (overlayTrack != queuedTrack) {
                    overlayTrack.detachTracks();
                    overlayTrack = queuedTrack;
                    overlayTrack.attachTracks();
                }
            } else {
                overlayTrack = queuedTrack;
                overlayTrack.attachTracks();
            }

            overlayTrack.state = state;
            queuedTrack = null;
        } else if (overlayTrack != null) {
            overlayTrack.detachTracks();
            overlayTrack = null;
        }

        // When pendingTrack equals currentTrack, only the frame is reset below and the controller
        // keeps its binding.
        if (pendingTrack != currentTrack) {
            if (currentTrack != null) {
                currentTrack.detachTracks();
            }

            currentTrack = pendingTrack;
            currentTrack.attachTracks();
            currentTrack.bindController(mainAnim);
            mainAnim.setPosition(0.0F, 0);
        }

        // lastPosition must be read from the freshly posed skeleton before mover.clearDelta(), so
        // the mover works from this pose's translation.
        currentTrack.state = state;
        skeleton.animate(currentTrack.state);
        skeleton.getTranslation(mover.lastPosition);
        mover.clearDelta();
        pendingTrack = null;
    }

    /**
     * Makes queuedTrack the overlay at frame 0 while the main controller stays at the current
     * track's frame. It then applies root motion from the new pose, so the overlay starts from
     * where the main track stands. Needs queuedTrack and currentTrack set.
     */
    private void startOverlayInternal(int phase) {
        if (overlayTrack != null) {
            overlayTrack.detachTracks();
        }

        overlayTrack = queuedTrack;
        overlayTrack.attachTracks();
        mainAnim.setPosition(currentTrack.state, 0);
        overlayTrack.state = 0;
        skeleton.animate(0);
        skeleton.getTranslation(VectorMath.tempVec1);
        mover.applyRootMotion(VectorMath.tempVec1);
        queuedTrack = null;
    }

    /**
     * Advances the current (and overlay) track by the given number of frames and
     * signals the active state when a track runs past its end.
     */
    public final void tick(int steps) {
        // A pending or queued track is committed on its own tick, and the steps given to this call
        // are not applied, so a track switch uses one tick.
        if (pendingTrack != null) {
            playPendingInternal(0);
            return;
        }
        if (queuedTrack != null) {
            startOverlayInternal(0);
            return;
        }
        // With an overlay, its length and frame decide when the end is passed, even if the main
        // track is shorter.
        int limit = currentTrack.length;
        int state = currentTrack.state;
        if (overlayTrack != null) {
            limit = overlayTrack.length;
            state = overlayTrack.state;
        }
        if ((state += steps) > limit) {
            // When the main track runs out and has no flag 8, the active state gets signal 5 and
            // the extra frames carry into the next track. For example, length 40, frame 38
            // and 5 steps give total 43, so a pending track starts at frame 3.
            int total = currentTrack.state + steps;
            int carry = 0;
            if (total > currentTrack.length && (currentTrack.flags & 8) == 0) {
                activeState.signal(5);
                carry = total - currentTrack.length;
                if (nextState != null) {
                    switchToNext();
                }
            } else if (overlayTrack != null) {
                // The overlay passed its end while the main track did not. Without flag 8 on the
                // overlay the state gets signal 4 and may queue the next state; with flag 8 the
                // main track simply keeps advancing.
                currentTrack.state = total;
                if ((overlayTrack.flags & 8) == 0) {
                    activeState.signal(4);
                    carry = 0;
                    if (nextState != null) {
                        switchToNext();
                    }
                } else {
                    currentTrack.state = total;
                    skeleton.animate(total);
                }
            }

            // A signal handler may have requested tracks. Without a pending track, a queued
            // overlay starts now or the tick ends with the track left past its end.
            if (pendingTrack == null) {
                if (queuedTrack != null) {
                    startOverlayInternal(0);
                }
                return;
            }
            playPendingInternal(carry);
        } else {
            // Normal advance: the main frame always moves, but the pose comes from the overlay
            // frame when one is playing.
            currentTrack.state += steps;
            if (overlayTrack != null) {
                overlayTrack.state = state;
                skeleton.animate(state);
            } else {
                skeleton.animate(currentTrack.state);
            }

            // The new pose's root translation feeds the mover, which turns it into this tick's
            // motion.
            skeleton.getTranslation(VectorMath.tempVec1);
            mover.applyRootMotion(VectorMath.tempVec1);
        }
    }

    /** Moves the shadow mesh under the current position. */
    private void updateShadow() {
        shadowMesh.setTranslation(position[0], 0.0F, position[2]);
    }

    /**
     * True when any bit of 262208 appears in this frame's released keys. In game variant 1 it also
     * sets DefenderPositioner.secondPass.
     */
    public static boolean hasAttackFlag() {
        if ((releaseMask & 262208) != 0) {
            if (GameEngine.gameVariant == 1) {
                DefenderPositioner.secondPass = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns stanceBits after ORing in 2 when a key in 262208 is pressed this frame, else 0.
     * Because it returns all of stanceBits, a caller testing for exactly 2 sees a match only when
     * no other stance bit is set.
     */
    public static byte updateStance() {
        if ((buttonMask & 262208) != 0) {
            if (GameEngine.gameVariant == 1) {
                DefenderPositioner.inPosition = true;
            }

            return stanceBits |= 2;
        }
        return 0;
    }

    /** Combines the held and pressed direction keys into direction bits. */
    public final byte computeStanceBits() {
        // Held keys first: 544 gives bit 8 and 65552 gives bit 4, cancelling to 0 when both are
        // held; 132 gives bit 2 and 264 gives bit 1, also cancelling in pairs.
        byte status = 0;
        if ((holdMask & 544) != 0)
            status = 8;
        if ((holdMask & 65552) != 0) {
            if ((status & 8) != 0)
                status = 0;
            else
                status = 4;
        }
        if ((holdMask & 132) != 0)
            status |= 2;
        if ((holdMask & 264) != 0) {
            if ((status & 2) != 0)
                status &= -3;
            else
                status |= 1;
        }
        // Pressed keys build gate the same way, while set clears the held bit of the opposite
        // direction. Holding 544 (8) and pressing 65552 gives gate 4 with bit 8 cleared, so the
        // result is 4.
        byte out = status;
        int pressed = buttonMask;
        byte gate = 0;
        byte set = -1;
        if ((pressed & 544) != 0) {
            gate = 8;
            set = -5;
        }
        if ((pressed & 65552) != 0) {
            if ((gate & 8) != 0)
                gate = 0;
            else
                gate = 4;
            set &= -9;
        }
        if ((pressed & 132) != 0) {
            gate |= 2;
            set &= -2;
        }
        if ((pressed & 264) != 0) {
            if ((gate & 2) != 0)
                gate &= -3;
            else
                gate |= 1;
            set &= -3;
        }
        return (byte) (gate | set & out);
    }

    /** Swaps the current behavior state to the one queued on `nextState`. */
    private void switchToNext() {
        // The old state's leave runs before the new state's init. Clearing nextState afterwards
        // stops the next tick from switching again.
        activeState.leave();
        activeState = nextState;
        activeState.init();
        nextState = null;
    }

    /**
     * Predicts this combatant's next spot. The rival's decideBehavior calls it so that
     * rivalTarget, which aliases nextPos, and the heading and distance it reads are up to date.
     */
    private void computeTargetPos() {
        // moveFlags 3 means neither axis moves, so the prediction is the current spot and heading
        // stays as it was.
        if (moveFlags == 3) {
            nextPos[0] = position[0];
            nextPos[2] = position[2];
            return;
        }
        nextPos[0] = position[0] + step[0];
        nextPos[2] = position[2] + step[2];
        updateHeading(nextPos);
    }

    /**
     * Applies step to position for tracks without flag 1. Each axis whose target leaves x in [-70,
     * 70] or z in [-135, 0] has its step zeroed, e.g. x 69 with step 2 reaches 71, so step[0]
     * becomes 0. When both axes are out, nothing moves.
     */
    public final void applyMovement() {
        collided = false;
        moved = false;
        float newX = position[0] + step[0];
        float newZ = position[2] + step[2];
        byte clamp = 0;
        if (newX < -70.0F || newX > 70.0F) {
            step[0] = 0.0F;
            clamp = 1;
        }
        if (newZ > 0.0F || newZ < -135.0F) {
            step[2] = 0.0F;
            clamp |= 2;
        }
        if (clamp == 3)
            return;
        if ((currentTrack.flags & 0x1) == 0) {
            // The skeleton's x/z translation is reset to 0, keeping only the y of lastPosition. The
            // world position is carried by skinnedMesh instead.
            skeleton.setTranslation(0.0F, mover.lastPosition[1], 0.0F);
            newX = position[0] + step[0];
            newZ = position[2] + step[2];
            // Uses rivalPos, so linkOpponent must have run. The gap is measured from the target
            // spot, not the current one.
            float deltaX = newX - rivalPos[0];
            float deltaZ = newZ - rivalPos[2];
            float wantDist = deltaX * deltaX + deltaZ * deltaZ;
            boolean free;
            // A move is refused when it ends within 6 units of the rival (36 squared) and its
            // squared gap is not above closing. With closing 20, a gap of 25 passes and a gap of
            // 16 is blocked, and the step is zeroed.
            if (wantDist <= 36.0F && !(wantDist > closing)) {
                collided = true;
                free = false;
            } else {
                free = true;
            }
            if (free) {
                // Mesh and position move by the same delta so the rendered model and the logical
                // spot stay together, then heading and shadow follow.
                skinnedMesh.translate(step[0], 0.0F, step[2]);
                position[0] += step[0];
                position[2] += step[2];
                moved = true;
                updateHeading(position);
                updateShadow();
                // While blocked and holding a ready ball, stepping outside the isOutOfRange area
                // clears ball.ready.
                if (blocked && ball.ready && isOutOfRange()) {
                    ball.ready = false;
                    return;
                }
            } else {
                step[0] = 0.0F;
                step[2] = 0.0F;
            }
        }
    }

    /** Recomputes heading and distance from the given point to the goal. */
    private void updateHeading(float[] newPos) {
        // For tier 2, a second call in the same frame while the rival waits keeps the first
        // result. stage must be set, since frameCount is read on every call.
        if (lastTick == stage.frameCount
                && tier == 2
                && rival.waiting)
            return;
        heading[0] = newPos[0] - Ball.spawnPoint[0];
        heading[2] = newPos[2] - Ball.spawnPoint[2];
        distSq = heading[0] * heading[0] + heading[2] * heading[2];
        // At the spawn point itself the heading stays zero and distance and invDist are 0, so
        // nothing divides by zero.
        if (distSq != 0.0F) {
            distance = (float) Math.sqrt(distSq);
            invDist = 1.0F / distance;
            heading[0] *= invDist;
            heading[2] *= invDist;
        } else {
            distance = 0.0F;
            invDist = 0.0F;
        }
        lastTick = stage.frameCount;
    }

    /** Advances controllers, states and animation by one tick. */
    public final void moveWithFlags(int frames) {
        // Frames are scaled and truncated, e.g. timeScale 1.5 with 3 frames gives 4.5, which
        // becomes 4.
        int scaled = (int) (timeScale * frames);
        System.currentTimeMillis();
        // Order per tick: controller, then either a pending switch or a state step (a switch the
        // step queues is applied at once), then controller rebind, animation, mover and transform.
        if (extCtrl != null)
            extCtrl.step();
        if (nextState != null) {
            switchToNext();
        } else {
            activeState.step();
            if (nextState != null)
                switchToNext();
        }
        if (currentTrack != null)
            currentTrack.bindController(mainAnim);
        tick(scaled);
        mover.update();
        transformDirty = false;
        // transformDirty tells callers whether skinnedMesh received a new transform this tick.
        if ((mover.dirtyFlags & 0x1) != 0) {
            skinnedMesh.setTransform(mover.transform);
            transformDirty = true;
        }
        moveFlags = 0;
        // moveFlags is rebuilt for the next applyMovement and computeTargetPos. An axis with zero
        // step, or one whose target leaves the court, gets its bit and its step zeroed; flag 1
        // tracks get 3.
        if ((currentTrack.flags & 0x1) == 0) {
            if (step[0] == 0.0F) {
                moveFlags |= 1;
            } else if (position[0] + step[0] < -70.0F || position[0] + step[0] > 70.0F) {
                step[0] = 0.0F;
                moveFlags |= 1;
            }
            // A z step that stays inside returns with bit 2 clear. For example z -134.5 with step
            // -1 reaches -135.5, so step[2] is zeroed and bit 2 is set.
            if (step[2] != 0.0F) {
                if (position[2] + step[2] > 0.0F || position[2] + step[2] < -135.0F) {
                    step[2] = 0.0F;
                    moveFlags |= 2;
                }
                return;
            }
            moveFlags |= 2;
        } else {
            moveFlags = 3;
        }
    }

    /** Picks the direction bits for this tick from the position band and sets the rival's plan. */
    public final byte decideAction(byte currentBits) {
        // Acts only while closing is at most 256; otherwise the bits pass through unchanged. z
        // above -44 sends the rival to 2, -80 < z <= -44 is handled here, and deeper spots go to
        // chooseStance.
        if (closing <= 256.0F) {
            byte oldBits = currentBits;
            float pX = position[0];
            float pZ = position[2];
            byte status;
            if (pZ > -44.0F) {
                rival.actionId = 2;
                status = oldBits;
            } else if (pZ > -100.0F) {
                if (pZ > -80.0F) {
                    if ((oldBits & 0x4) != 0) {
                        // x exactly 0 is nudged positive so the centre counts as the right side.
                        if (pX == 0.0F)
                            pX += 1.0E-4F;
                        // With bit 4 and bit 2 clear on the right side: x 15 sends the rival to 1
                        // and returns 5, x 45 sends it to 3, faces (75, -85) and returns 16, and x
                        // 70 sends it to 4. The left side mirrors this with bit 1.
                        if (pX > 0.0F) {
                            if ((oldBits & 0x2) == 0) {
                                if (pX <= 20.0F) {
                                    rival.actionId = 1;
                                    status = 5;
                                } else if (pX <= 60.0F) {
                                    rival.actionId = 3;
                                    mover.faceToward(75.0F, -85.0F);
                                    status = 16;
                                } else {
                                    rival.actionId = 4;
                                    status = oldBits;
                                }
                            } else {
                                status = oldBits;
                            }
                        } else if ((oldBits & 0x1) == 0) {
                            if (pX >= -20.0F) {
                                rival.actionId = 1;
                                status = 6;
                            } else if (pX >= -60.0F) {
                                rival.actionId = 3;
                                mover.faceToward(-75.0F, -85.0F);
                                status = 16;
                            } else {
                                rival.actionId = 4;
                                status = oldBits;
                            }
                        } else {
                            status = oldBits;
                        }
                    } else {
                        // Without bit 4, bit 8 sends the rival to 2. Bits 2 or 1 within 20 of
                        // centre send it to 6 once the current track reaches halfFrame, else to 5.
                        if ((oldBits & 0x8) != 0) {
                            rival.actionId = 2;
                        } else if ((oldBits & 0x2) != 0) {
                            if (-20.0F <= pX && pX <= 20.0F) {
                                if (currentTrack.state >= halfFrame) {
                                    rival.actionId = 6;
                                } else {
                                    rival.actionId = 5;
                                }
                            } else {
                                rival.actionId = 5;
                            }
                        } else if ((oldBits & 0x1) != 0) {
                            if (-20.0F <= pX && pX <= 20.0F) {
                                if (currentTrack.state >= halfFrame) {
                                    rival.actionId = 6;
                                } else {
                                    rival.actionId = 5;
                                }
                            } else {
                                rival.actionId = 5;
                            }
                        }
                        status = oldBits;
                    }
                } else {
                    status = chooseStance(pX, pZ, oldBits);
                }
            } else {
                status = chooseStance(pX, pZ, oldBits);
            }
            currentBits = status;
        }
        return currentBits;
    }

    /**
     * Only asks the mover to turn when the chosen bits differ from its current facing.
     */
    public final void handleAction() {
        byte newBits;
        if ((newBits = decideAction(mover.facing)) != mover.facing)
            mover.requestDirection(newBits);
    }

    private boolean startWait() {
        // Track 8 is left playing; any other track returns to the idle state.
        if (currentTrack.id != 8)
            resumeIdle();
        // moveTarget is pinned here so later isNear(position, moveTarget) checks hold until a new
        // target is set.
        moveTarget[0] = position[0];
        moveTarget[2] = position[2];
        // nextInt(8) + 3 gives 3..10. Case 30 compares the counter before incrementing, so 3
        // releases on the fifth call.
        waitFrames = random.nextInt(8) + 3;
        waitCounter = 0;
        actionId = 30;
        return true;
    }

    private boolean tryRangeAction() {
        float rivalDist;
        // With the rival within 16, this combatant hits at once when nearer than 32, else it needs
        // heading z below 0.18 and a 50% roll.
        if ((rivalDist = rival.distance) <= 16.0F) {
            if (distance >= 32.0F) {
                if (heading[2] >= 0.18F)
                    return false;
                if (random.nextInt(100) >= 50)
                    return false;
            }
        } else {
            // Farther rivals need heading z below 0.18, a 20% roll, and then a distance chance
            // doubled when closing is at most 400. A rival at 40 with closing 300 gives 20% of
            // 14%, about 2.8%.
            if (heading[2] >= 0.18F)
                return false;
            if (random.nextInt(100) >= 20)
                return false;
            int factor = 1;
            if (closing <= 400.0F)
                factor = 2;
            int chance;
            if (rivalDist <= 32.0F) {
                chance = 20;
            } else if (rivalDist <= 50.0F) {
                chance = 7;
            } else if (rivalDist <= 64.0F) {
                chance = 5;
            } else if (rivalDist <= 80.0F) {
                chance = 3;
            } else {
                chance = 1;
            }
            if (random.nextInt(100) >= chance * factor)
                return false;
        }
        enterHit();
        actionId = 13;
        return true;
    }

    /**
     * Checks the zones from updateZones, inner first. In the outer zone it walks to goal; a roll
     * of 20 or less enters the hit state with action 13, up to 30 ends in action 18, anything
     * higher in 17.
     */
    private boolean headToGoal() {
        // Relies on updateZones having run. Inner and mid are never both set, and either one
        // implies outer.
        if (inInnerRange) {
            enterStun();
            actionId = 15;
            return true;
        }
        if (inMidRange) {
            enterKnockdown();
            actionId = 14;
            return true;
        }
        if (inOuterRange) {
            moveTowardPoint(goal[0], goal[2]);
            moveTarget[0] = goal[0];
            moveTarget[2] = goal[2];
            int roll;
            // nextInt(100) gives 0..99, so 21 values enter the hit, 10 end in 18 and 69 end in 17.
            if ((roll = random.nextInt(100)) <= 20) {
                enterHit();
                actionId = 13;
            } else if (roll <= 30) {
                actionId = 18;
            } else {
                actionId = 17;
            }
            return true;
        }
        return false;
    }

    /** True when the x and z components of both points differ by at most 0.1. */
    private boolean isNear(float[] a, float[] b) {
        float aX = a[0];
        float aZ = a[2];
        float bX = b[0];
        float bZ = b[2];

        if (aX - bX < -0.1F)
            return false;
        if ((aX - bX > 0.1F))
            return false;
        if ((aZ - bZ < -0.1F))
            return false;
        if ((aZ - bZ > 0.1F))
            return false;
        return true;
    }

    /**
     * True when x and z are each within 0.0001 of zero; entry 1 is ignored.
     */
    private static boolean isZero(float[] v) {
        if (v[0] > 0.0001F) {
            return false;
        }
        if (v[0] < -0.0001F) {
            return false;
        }
        if (v[2] > 0.0001F) {
            return false;
        }
        if (v[2] < -0.0001F) {
            return false;
        }
        return true;
    }

    /**
     * The mover's followingParent flag is set after the walk request, marking a walk that chases a
     * target.
     */
    private void moveTo(float[] goal) {
        moveTowardPoint(goal[0], goal[2]);
        mover.followingParent = true;
    }

    /**
     * Moving moveTarget onto goal means arrival there is later seen through isNear(position,
     * moveTarget).
     */
    private void returnToGoal() {
        moveTarget[0] = goal[0];
        moveTarget[2] = goal[2];
        moveTo(moveTarget);
    }

    /**
     * True when the forward vector lies inside the lateral band (-range, range) of
     * the side axis and strictly between 0 and depth along the direction axis.
     */
    private boolean inRangeWindow(float[] actorDir, float[] actorSide, float range, float depth) {
        // lateralOffset is stored before any test and forwardOffset only once the lateral test
        // passes, so after a false return forwardOffset may hold an older value.
        lateralOffset = forwardX * actorSide[0] + forwardZ * actorSide[2];
        if (lateralOffset <= -range)
            return false;
        if (lateralOffset >= range)
            return false;
        forwardOffset = forwardX * actorDir[0] + forwardZ * actorDir[2];
        if (forwardOffset >= depth)
            return false;
        if (forwardOffset <= 0.0F)
            return false;
        return true;
    }

    /**
     * Tests the corridor along the mover's own facing and side axes, with half-width 8.5 and depth
     * equal to the negated mover.radius.
     */
    private boolean inCloseRange() {
        float depth = 0.0F - mover.radius;
        return inRangeWindow(mover.quaternion, mover.side, 8.5F, depth);
    }

    /** Checks the window along the direction back from the goal. */
    private boolean canRetreat() {
        // retreatDir is the negated heading, pointing from here toward the spawn point. Depth is
        // the current distance, so the corridor ends at the spawn point and has half-width 8.
        retreatDir[0] = -heading[0];
        retreatDir[1] = 0.0F;
        retreatDir[2] = -heading[2];
        retreatDist = distance;
        VectorMath.cross(retreatDir, ActorMotion.upAxis, sideDir);
        return inRangeWindow(retreatDir, sideDir, 8.0F, retreatDist);
    }

    /**
     * Classifies the heading's x component into a band (1..5, 5 = straight on),
     * storing the raw band and the band mirrored for the negative side.
     */
    public final int classifyRange() {
        // Works on heading x: within 0.173 is band 5, up to 0.5 band 4, 0.77 band 3, 0.94 band 2,
        // beyond that band 1. Heading x -0.6 gives band 3 and mirroredBand 7.
        float val = heading[0];
        if (val >= -0.173 && val <= 0.173) {
            angleBand = 5;
            mirrored = false;
            return 5;
        }
        mirrored = false;
        if (val < 0.0F) {
            val = -val;
            mirrored = true;
        }
        if (val <= 0.77F) {
            if (val <= 0.5F) {
                angleBand = 4;
            } else {
                angleBand = 3;
            }
        } else if (val <= 0.94F) {
            angleBand = 2;
        } else {
            angleBand = 1;
        }
        if (mirrored) {
            mirroredBand = (byte) (10 - angleBand);
        } else {
            mirroredBand = angleBand;
        }

        return angleBand;
    }

    private void strafe() {
        // Forward offset 0 keeps the sidestep on the lateral axis unless closing exceeds 256,
        // where the last forward projection is added.
        if (closing <= 64.0F) {
            sidestep(0.0F);
        } else if (closing <= 256.0F) {
            if (distance >= 75.0F) {
                sidestep(0.0F);
            } else {
                sidestep(0.0F);
            }
        } else {
            sidestep(forwardOffset);
        }
    }

    /**
     * Steps sideways by a random 12..18 units, retrying the other side when the
     * first target would leave the court.
     */
    private void sidestep(float offsetZ) {
        // offset is a random 12..18. A negative lateral projection first tries the + side, a
        // positive one the - side, and exactly 0 picks by a coin flip. With lateral -3 and offset
        // 15, the first try is 12 and the other -18.
        float offset = 12.0F + random.nextFloat() * 6.0F;
        float firstLateral, otherLateral;
        if (lateralOffset < 0.0F) {
            firstLateral = lateralOffset + offset;
            otherLateral = lateralOffset - offset;
        } else if (!(lateralOffset > 0.0F) && random.nextInt(100) >= 50) {
            firstLateral = lateralOffset + offset;
            otherLateral = lateralOffset - offset;
        } else {
            firstLateral = lateralOffset - offset;
            otherLateral = lateralOffset + offset;
        }
        // The target is built from whichever retreatDir and sideDir were computed last, so
        // canRetreat or tryReposition must run first in the same decision.
        float delta1z = firstLateral * retreatDir[0] + offsetZ * retreatDir[2];
        float delta1x = firstLateral * sideDir[0] + offsetZ * sideDir[2];
        moveTarget[0] = delta1x + position[0];
        moveTarget[2] = delta1z + position[2];
        float newX = moveTarget[0];
        float newZ = moveTarget[2];
        boolean out = false;
        // Bounds use <= and >=, so a target exactly on the edge counts as out. The other side is
        // then used as is, and applyMovement clamps its steps later.
        if (newX <= -70.0F || newX >= 70.0F || newZ <= -135.0F || newZ >= 0.0F) out = true;
        if (out) {
            float delta2z = otherLateral * retreatDir[0] + offsetZ * retreatDir[2];
            float delta2x = otherLateral * sideDir[0] + offsetZ * sideDir[2];
            moveTarget[0] = delta2x + position[0];
            moveTarget[2] = delta2z + position[2];
        }
        moveTo(moveTarget);
        mover.followingParent = true;
    }

    /**
     * When the window toward the goal is closed, this tries the goal zones, else walks back to
     * goal and evades. When it is open, it tries the range action, then startWait when patrolling,
     * otherwise strafe.
     */
    private void decideApproach(boolean patrol) {
        if (!canRetreat()) {
            if (headToGoal())
                return;
            returnToGoal();
            // targetReached is raised after the walk request so the mover treats the walk back to
            // goal as a settled target.
            mover.targetReached = true;
            return;
        }
        if (tryRangeAction())
            return;
        if (patrol) {
            startWait();
            return;
        }
        strafe();
    }

    /** Default decision when this combatant has no active task. */
    private void decideState(boolean patrol, boolean checkZones) {
        // On reaching moveTarget: stop when it is the goal, else pick a new move.
        if (isNear(position, moveTarget)) {
            if (isNear(moveTarget, goal))
                return;
            decideApproach(patrol);
            return;
        }
        // Standing still after a blocked move tries the range action, then waits when patrolling
        // or strafes otherwise.
        if (isZero(step) && collided) {
            if (!tryRangeAction()) {
                if (patrol) {
                    startWait();
                    return;
                }
                strafe();
            }
            return;
        }
        if (inCloseRange()) {
            decideApproach(patrol);
            return;
        }
        // With checkZones, a closed window toward the spawn point lets the goal zones take over.
        if (checkZones && !canRetreat()) {
            headToGoal();
        }
    }

    private void tryReposition() {
        // Same corridor test as canRetreat but aimed at goal from here, with half-width 8.5. Below
        // a squared distance of 0.00001 the combatant counts as at goal and returns there
        // directly.
        retreatDir[0] = goal[0] - position[0];
        retreatDir[1] = 0.0F;
        retreatDir[2] = goal[2] - position[2];
        float distSq = retreatDir[0] * retreatDir[0] + retreatDir[2] * retreatDir[2];
        boolean inWindow;
        if (distSq < 1.0E-5F) {
            retreatDist = 0.0F;
            inWindow = false;
        } else {
            retreatDist = (float) Math.sqrt(distSq);
            float invDist = 1.0F / retreatDist;
            retreatDir[0] *= invDist;
            retreatDir[2] *= invDist;
            VectorMath.cross(retreatDir, ActorMotion.upAxis, sideDir);
            inWindow = inRangeWindow(retreatDir, sideDir, 8.5F, retreatDist);
        }
        if (!inWindow) {
            returnToGoal();
            return;
        }
        // Inside the corridor it sidesteps, using the forward projection only when closing exceeds
        // 64.
        if (closing <= 64.0F) {
            sidestep(0.0F);
            return;
        }
        sidestep(forwardOffset);
    }

    public final void handleApproach() {
        // Repositions on reaching an intermediate target, when no step is planned, or when the
        // close-range window holds; otherwise the current walk continues.
        if (isNear(position, moveTarget)) {
            if (isNear(moveTarget, goal))
                return;
            tryReposition();
            return;
        }
        if (isZero(step)) {
            tryReposition();
            return;
        }
        if (inCloseRange()) {
            tryReposition();
        }
    }

    private void checkPressure() {
        // Raises rival.alerted when the corridor toward the spawn point is open and closing is
        // below 256. Nothing here clears it.
        if (canRetreat() && closing < 256.0F) {
            rival.alerted = true;
        }
    }

    private boolean avoidRival() {
        // Returns true when the corridor is closed. When it is open it starts a wait, so actionId
        // is already 30 when the caller breaks out.
        if (canRetreat()) {
            startWait();
            return false;
        }
        return true;
    }

    public final void updateBehavior() {
        // 19 and 22 follow the ball through updateAction. 20 walks to goal, then faces the spawn
        // point and idles with finishing set. 23 and 34 only keep facing the ball.
        switch (actionId) {
            case 19:
                updateAction();
                return;
            case 20:
                if (atGoal()) {
                    finishing = true;
                    mover.faceToward(Ball.spawnPoint[0], Ball.spawnPoint[2]);
                    enterIdle();
                    actionId = 10;
                    return;
                }
                handleApproach();
                return;
            case 22:
                updateAction();
                return;
            case 23:
                mover.faceToward(ball.position[0], ball.position[2]);
                return;
            case 34:
                mover.faceToward(ball.position[0], ball.position[2]);
                break;
            default:
                break;
        }
    }

    /** Main decision tick for a combatant guarding the rival. */
    public final void decideBehavior() {
        // Action 32 freezes all guarding decisions.
        if (actionId == 32)
            return;
        int mode;
        // Mode 1 shadows the rival. It needs the rival's corridor to the spawn point open and
        // either both far out (rival >= 100, self >= 75) or this combatant no more than 20 closer
        // than the rival: rival 60, self 45 gives mode 1. Mode 0 charges instead.
        if (rival.canRetreat()) {
            if (rival.distance >= 100.0F) {
                if (distance >= 75.0F) {
                    mode = 1;
                } else {
                    mode = 0;
                }
            } else if (distance >= rival.distance - 20.0F) {
                mode = 1;
            } else {
                mode = 0;
            }
        } else {
            mode = 0;
        }
        int residual;
        if (mode != 0) {
            // The casts assume the rival is in ChaseBehavior while its track 8 plays.
            if (rival.currentTrack.id == 8) {
                ChaseBehavior chase = (ChaseBehavior) rival.activeState;
                if (chase.stepCount >= 2)
                    chase.stepCount = 0;
            }
            if (actionId == 31) {
                chaseRival();
                actionId = 2;
            }
            // Holding only turns toward the rival. It needs the rival on track 0, its forward x
            // and z entries aligned with aimDir (dot above 0.5), and the rival at most margin
            // farther out. Self at 50 gives margin 32, so a rival at 80 (gap 30) holds.
            if (rival.currentTrack.id == 0) {
                int hold;
                if (rivalForward[0] * aimDir[0] + rivalForward[2] * aimDir[2] > 0.5F) {
                    float margin = 20.0F;
                    if (distance >= 80.0F) {
                        margin = 48.0F;
                    } else if (distance >= 40.0F) {
                        margin = 32.0F;
                    }
                    if (rival.distance - distance <= margin) {
                        hold = 1;
                    } else {
                        hold = 0;
                    }
                } else {
                    hold = 0;
                }
                if (hold != 0) {
                    residual = 2;
                } else {
                    residual = 0;
                }
            } else {
                residual = 0;
            }
        } else {
            planCharge();
            residual = 1;
        }
        if (residual == 1) {
            handleApproach();
            return;
        }
        if (residual == 2) {
            if (rival.moved)
                mover.faceToward(rivalPos[0], rivalPos[2]);
            return;
        }
        // A claim is tried only off tracks 13 and 14, with the rival on track 8 after at least 5
        // moves. nextInt(10) >= 7 gives a 30% chance, a successful claim also taunts, and a return
        // value of 1 ends the tick.
        int claim;
        if (currentTrack.id != 13 && currentTrack.id != 14) {
            int roll;
            if (rival.currentTrack.id == 8
                    && ((ChaseBehavior) rival.activeState).moveCount >= 5) {
                ((ChaseBehavior) rival.activeState).moveCount = 0;
                if (random.nextInt(10) >= 7) {
                    roll = 1;
                } else {
                    roll = 0;
                }
            } else {
                roll = 0;
            }
            if (roll == 0) {
                claim = 2;
            } else {
                aimed = false;
                int result;
                if ((result = tryClaimAttack()) != 2)
                    enterTaunt();
                claim = result;
            }
        } else {
            claim = 2;
        }
        if (claim != 2)
            return;
        // actionId here was usually written by the rival's decideAction or the stance pickers.
        // Each case places this combatant on the ray from (0, laneOffset) along aimDir, which is
        // the rival's live heading.
        if (rival.currentTrack.id == 0) {
            switch (actionId) {
                // Both comparisons leave distMod equal to this combatant's distance, so it keeps
                // its radius. The rival is pushed to 12 beyond, through its distance, distSq and
                // step.
                case 1: {
                    rival.computeTargetPos();
                    float[] ownSpot = VectorMath.tempVec1;
                    float[] rivalSpot = VectorMath.tempVec2;
                    float distMod = rival.distance;
                    if (distMod > 75.0F)
                        distMod = 75.0F;
                    if (distMod > distance) {
                        distMod = distance;
                    } else if (distMod < distance) {
                        distMod = distance;
                    }
                    ownSpot[0] = distMod * aimDir[0];
                    ownSpot[2] = distMod * aimDir[2] + laneOffset;
                    distMod = distMod + 12.0F;
                    rivalSpot[0] = distMod * aimDir[0];
                    rivalSpot[2] = distMod * aimDir[2] + laneOffset;
                    rival.distance = distMod;
                    rival.distSq = distMod * distMod;
                    stepToward(VectorMath.tempVec1);
                    mover.faceToward(rivalSpot[0], rivalSpot[2]);
                    rivalStep[0] = rivalSpot[0] - rivalPos[0];
                    rivalStep[2] = rivalSpot[2] - rivalPos[2];
                    return;
                }
                // Rival at 60 gives a random 48.8..54.4, capped at 48. If self is at 50 that falls
                // below it, so it is reset to 72.2..74.2, then limited to 3 above own distance:
                // 53. Break lets updateBehavior run too.
                case 2: {
                    rival.computeTargetPos();
                    float distMod = rival.distance - 16.0F
                            + (random.nextFloat() + 3.0F) * (random.nextFloat() + 1.6F);
                    if (distMod > rival.distance - 12.0F)
                        distMod = rival.distance - 12.0F;
                    if (distMod > 100.0F)
                        distMod = 100.0F - (random.nextFloat() + 1.0F) * 2.5F;
                    if (distMod < distance && distMod < 75.0F)
                        distMod = 75.0F - (random.nextFloat() + 0.4F) * 2.0F;
                    if (distMod - distance > 3.0F) {
                        distMod = distance + 3.0F;
                    } else if (distMod - distance < -3.0F) {
                        distMod = distance - 3.0F;
                    }
                    VectorMath.tempVec1[0] = distMod * aimDir[0];
                    VectorMath.tempVec1[2] = distMod * aimDir[2] + laneOffset;
                    stepToward(VectorMath.tempVec1);
                    mover.faceToward(rivalTarget[0], rivalTarget[2]);
                    break;
                }
                // Cases 3 and 4 stand 12 inside the rival on its ray. Case 3 then continues into
                // updateBehavior; case 4 returns.
                case 3:
                    rival.computeTargetPos();
                    placeAtDistance(VectorMath.tempVec1);
                    stepToward(VectorMath.tempVec1);
                    mover.faceToward(rivalTarget[0], rivalTarget[2]);
                    break;
                case 4:
                    rival.computeTargetPos();
                    placeAtDistance(VectorMath.tempVec1);
                    stepToward(VectorMath.tempVec1);
                    mover.faceToward(rivalTarget[0], rivalTarget[2]);
                    return;
                // Stands 12 inside the rival, never beyond 75 from the line origin.
                case 5: {
                    rival.computeTargetPos();
                    float distMod = rival.distance - 12.0F;
                    if (distMod > 75.0F)
                        distMod = 75.0F;
                    VectorMath.tempVec1[0] = distMod * aimDir[0];
                    VectorMath.tempVec1[2] = distMod * aimDir[2] + laneOffset;
                    stepToward(VectorMath.tempVec1);
                    mover.faceToward(rivalTarget[0], rivalTarget[2]);
                    return;
                }
                // Stands 11.7 inside the rival but never nearer than its own current distance, and
                // moves the rival to 12 beyond that spot.
                case 6: {
                    rival.computeTargetPos();
                    float distMod = rival.distance - 12.0F + 0.3F;
                    if (distMod > 75.0F)
                        distMod = 75.0F;
                    if (distMod < distance)
                        distMod = distance;
                    VectorMath.tempVec1[0] = distMod * aimDir[0];
                    VectorMath.tempVec1[2] = distMod * aimDir[2] + laneOffset;
                    distMod = distMod + 12.0F;
                    rivalTarget[0] = distMod * aimDir[0];
                    rivalTarget[2] = distMod * aimDir[2] + laneOffset;
                    rival.distance = distMod;
                    rival.distSq = distMod * distMod;
                    stepToward(VectorMath.tempVec1);
                    rivalStep[0] = rivalTarget[0] - rivalPos[0];
                    rivalStep[2] = rivalTarget[2] - rivalPos[2];
                    mover.faceToward(rivalTarget[0], rivalTarget[2]);
                    return;
                }
                // Like case 1, but the rival's new spot is written into rivalTarget, its nextPos,
                // before the step is set.
                case 7: {
                    rival.computeTargetPos();
                    float distMod = rival.distance;
                    if (distMod > 75.0F)
                        distMod = 75.0F;
                    if (distMod > distance) {
                        distMod = distance;
                    } else if (distMod < distance) {
                        distMod = distance;
                    }
                    VectorMath.tempVec1[0] = distMod * aimDir[0];
                    VectorMath.tempVec1[2] = distMod * aimDir[2] + laneOffset;
                    distMod = distMod + 12.0F;
                    rivalTarget[0] = distMod * aimDir[0];
                    rivalTarget[2] = distMod * aimDir[2] + laneOffset;
                    rival.distance = distMod;
                    rival.distSq = distMod * distMod;
                    rivalStep[0] = rivalTarget[0] - rivalPos[0];
                    rivalStep[2] = rivalTarget[2] - rivalPos[2];
                    stepToward(VectorMath.tempVec1);
                    mover.faceToward(rivalTarget[0], rivalTarget[2]);
                    return;
                }
                // previous is read before computeTargetPos so the rival's outward motion can be
                // detected. When the rival moved out it is followed at 6 inside; otherwise the
                // current radius is kept.
                case 8: {
                    float previous = rival.distance;
                    rival.computeTargetPos();
                    float distMod;
                    if (rival.distance > previous) {
                        distMod = rival.distance - 6.0F;
                    } else {
                        distMod = distance;
                    }
                    VectorMath.tempVec1[0] = distMod * aimDir[0];
                    VectorMath.tempVec1[2] = distMod * aimDir[2] + laneOffset;
                    distMod = distMod + 12.0F;
                    rivalTarget[0] = distMod * aimDir[0];
                    rivalTarget[2] = distMod * aimDir[2] + laneOffset;
                    rivalStep[0] = rivalTarget[0] - rivalPos[0];
                    rivalStep[2] = rivalTarget[2] - rivalPos[2];
                    rival.distance = distMod;
                    rival.distSq = distMod * distMod;
                    stepToward(VectorMath.tempVec1);
                    mover.faceToward(rivalTarget[0], rivalTarget[2]);
                    return;
                }
                // Returns to ChaseBehavior unless state id 1 is already active.
                case 9:
                    if (activeState.id != 1)
                        nextState = actions[1];
                    return;
                default:
                    break;
            }
        }
        // Also reached when the rival is not on track 0, or after cases 2 and 3.
        updateBehavior();
    }

    /** Tick state machine driven by actionId. */
    public final void updateApproach() {
        switch (actionId) {
            case 10:
                return;
            // Case 11 waits until moveTarget is reached or mover dirty bit 4 is raised, then
            // decides with zone checks and moves on to 29.
            case 11:
                if (isNear(position, moveTarget) ||
                        (mover.dirtyFlags & 4) != 0) {
                    decideState(false, true);
                    actionId = 29;
                    return;
                }
                break;
            case 12:
                return;
            // Cases 12 and 13 do nothing; 14 and 15 only watch for pressure on the rival.
            case 13:
                return;
            case 14:
                checkPressure();
                return;
            case 15:
                checkPressure();
                return;
            // At the spawn point (stopped, within 5) it sets the goal there and enters knockdown
            // 14. With the corridor closed, a mid-zone spot does the same; otherwise it decides
            // while patrolling.
            case 17:
                if (isZero(step) && distance <= 5.0F) {
                    setGoal(Ball.spawnPoint);
                    enterKnockdown();
                    actionId = 14;
                    return;
                }
                if (avoidRival()) {
                    if (inMidRange) {
                        setGoal(Ball.spawnPoint);
                        enterKnockdown();
                        actionId = 14;
                        return;
                    }
                    decideState(true, false);
                    return;
                }
                break;
            // Same as 17 but with stun and action 15, triggered by the inner zone.
            case 18:
                if (isZero(step) && distance <= 5.0F) {
                    setGoal(Ball.spawnPoint);
                    enterStun();
                    actionId = 15;
                    return;
                }
                if (avoidRival()) {
                    if (inInnerRange) {
                        setGoal(Ball.spawnPoint);
                        enterStun();
                        actionId = 15;
                        return;
                    }
                    decideState(true, false);
                    return;
                }
                break;
            // Walks toward goal until isNear reports arrival, then idles facing (0, -34).
            case 21:
                if (atGoal()) {
                    // Variant 2 sets flagA and flagB and narrows fullMask to 262208 before
                    // waiting in 27. Other variants restart the move counter for 25.
                    if (variant == 2) {
                        GameScreen.flagA = true;
                        GameScreen.flagB = true;
                        actionId = 27;
                        fullMask = 262208;
                    } else {
                        actionId = 25;
                        ((ChaseBehavior) actions[1]).moveCount = 0;
                    }
                    enterIdle();
                    mover.faceToward(0.0F, -34.0F);
                    return;
                }
                handleApproach();
                return;
            case 25:
                // moveCount is incremented on every call, whether or not the rival is finishing.
                // The special starts once the old count is at least 7, so on the eighth call or
                // later.
                if (((ChaseBehavior) actions[1]).moveCount++ >= 7 &&
                        rival.finishing) {
                    enterSpecial();
                    actionId = 10;
                    rival.finishing = false;
                    return;
                }
                break;
            case 26:
                // Counts like case 25 but needs no finishing rival, then enters the hit state.
                if (((ChaseBehavior) actions[1]).moveCount++ >= 7) {
                    enterHit();
                    rival.finishing = false;
                    actionId = 10;
                    return;
                }
                break;
            case 27:
                // Waits for a press in 262208 through updateStance while the rival is finishing;
                // stanceBits must hold only bit 2 for the test to match.
                if (updateStance() == 2 && rival.finishing) {
                    enterSpecial();
                    rival.finishing = false;
                    actionId = 10;
                    return;
                }
                break;
            case 29:
                // Stopped within 3 of the spawn point: nextInt(100) <= 40 gives 41% stun and
                // otherwise knockdown.
                if (isZero(step) && distance <= 3.0F) {
                    if (random.nextInt(100) <= 40) {
                        enterStun();
                        actionId = 15;
                        return;
                    }
                    enterKnockdown();
                    actionId = 14;
                    return;
                }
                decideState(true, true);
                return;
            case 30:
                // With waitFrames 3 the counter reads 0, 1, 2, 3, then 4 > 3, so the fifth call
                // moves on to 11.
                if (waitCounter++ > waitFrames) {
                    actionId = 11;
                    return;
                }
                break;
            case 35:
                // Ends the evade walk once outside the isOutOfRange area by waiting with the spawn
                // point as goal.
                if (isOutOfRange()) {
                    startWait();
                    setGoal(Ball.spawnPoint);
                    return;
                }
                handleApproach();
                return;
            default:
                // Every other action, such as 19, 20, 22, 23 or 31, goes to updateBehavior.
                updateBehavior();
                break;
        }
    }

    /** Sets goal position and turns the mover toward it. */
    public final void setGoal(float[] newGoal) {
        goal[0] = newGoal[0];
        goal[2] = newGoal[2];
        // moveTarget is reset to the current spot so the next isNear(position, moveTarget) check
        // succeeds and triggers a fresh decision toward the new goal.
        moveTarget[0] = position[0];
        moveTarget[2] = position[2];
        mover.faceToward(newGoal[0], newGoal[2]);
    }

    private boolean isOutOfRange() {
        // Outside means |x| >= 50 or z > -60. Between -80 and -60 it is inside only within 20 of
        // (0, -80): (15, -70) gives 325 <= 400 and is inside, (18, -65) gives 549 and is outside.
        // Any z at or below -80 with |x| < 50 is inside.
        if (position[0] <= -50.0F) return true;
        if (position[0] >= 50.0F) return true;
        if (position[2] <= -80.0F) return false;
        if (position[2] > -60.0F) return true;
        float dz = position[2] + 80.0F;
        float lengthSq = dz * dz + position[0] * position[0];
        if (lengthSq > 400.0F) return true;
        return false;
    }

    public final void planEvade() {
        // Action 22 walks to (0, -76) under 21 and, unless finishing or the rival already has 20,
        // sends the rival to (0, -34) with action 20.
        if (actionId == 22) {
            walkToGoal(0.0F, -76.0F, (byte) 21);
            if (!finishing &&
                    rival.actionId != 20) {
                rival.waiting = false;
                rival.engaged = false;
                rival.setGoalAndAction(0.0F, -34.0F, (byte) 20);
                return;
            }
        } else {
            // The rival waits only while the ball is chasing, and both sides drop engaged. Without
            // a ready ball this combatant returns to the spawn point under action 11.
            if (ball.chasing) {
                rival.waiting = true;
            } else {
                rival.waiting = false;
            }
            rival.engaged = false;
            engaged = false;
            if (!ball.ready) {
                resumeIdle();
                walkToGoal(Ball.spawnPoint[0], Ball.spawnPoint[2], (byte) 11);
                return;
            }
            byte rivalBand = rival.angleBand;
            byte ownBand = angleBand;

            // Near the basket (z >= -80), on a different band from the rival or farther out than
            // it, the goal is 60 further along its own heading.
            if (position[2] >= -80.0F && (
                    rivalBand != ownBand ||
                            distance >= rival.distance)) {
                goal[0] = position[0] + heading[0] * 60.0F;
                goal[2] = position[2] + heading[2] * 60.0F;
            } else if (position[0] * rival.position[0] < 0.0F) {
                if (position[0] > 0.0F) {
                    goal[0] = position[0] + 60.0F;
                } else {
                    goal[0] = position[0] - 60.0F;
                }
                goal[2] = position[2];
            } else {
                if (position[0] >= 0.0F) {
                    if (position[0] >= rival.position[0]) {
                        goal[0] = position[0] + 60.0F;
                    } else {
                        goal[0] = position[0] - 120.0F;
                    }
                } else if (position[0] <= rival.position[0]) {
                    goal[0] = position[0] - 60.0F;
                } else {
                    goal[0] = position[0] + 120.0F;
                }
                goal[2] = position[2];
            }

            walkToGoal(goal[0], goal[2], (byte) 35);
        }
    }

    private void updateAction() {
        int residual;
        // Only once ball.done is set does an attack get tried. Result 2 evades, and any nonzero
        // result ends the update.
        if (!ball.done) {
            residual = 0;
        } else {
            int result;
            if ((result = tryStartAttack()) == 2) {
                planEvade();
            }
            residual = result;
        }
        if (4 == residual) {
            return;
        }
        if (residual != 0) {
            return;
        }
        // The goal follows the ball's current spot. Once it matches and this combatant is there,
        // it idles.
        if (!isNear(goal, ballPos)) {
            setGoal(ballPos);
        } else if (atGoal()) {
            enterIdle();
            return;
        }
        handleApproach();
    }

    private boolean atGoal() {
        if (isNear(position, goal)) {
            return true;
        }
        return false;
    }

    /**
     * Writes the point 12 inside the rival on its ray from (0, laneOffset).
     */
    private void placeAtDistance(float[] out) {
        float distMod = rival.distance - 12.0F;
        out[0] = distMod * aimDir[0];
        out[2] = distMod * aimDir[2] + laneOffset;
    }

    private void stepToward(float[] goal) {
        // step holds the full remaining offset, not one tick's worth. Offsets within sqrt(0.2),
        // about 0.45, change no state.
        step[0] = goal[0] - position[0];
        step[2] = goal[2] - position[2];
        float distSq = step[0] * step[0] + step[2] * step[2];
        if (distSq <= 0.2F) return;
        // Clears bits 1 and 8, then sets bit 1, so bit 8 ends cleared and bit 1 set.
        mover.flags &= ~9;
        mover.flags |= 1;
        mover.moveMode = 32;
        // Already in MoveState: off track 6 it re-queues itself with phase 3, and on track 6 it
        // only clears moving. From any other state MoveState is queued with phase 3.
        if (activeState.id == 4) {
            if (currentTrack.id != 6) {
                nextState = activeState;
                ((MoveState) nextState).phase = 3;
                return;
            }
            if (currentTrack.id == 6) {
                ((MoveState) activeState).moving = false;
                return;
            }
        } else {
            nextState = actions[4];
            ((MoveState) nextState).phase = 3;
        }
    }

    private boolean isFrontal() {
        // facingDot of 0.93 is the cosine of about 21.6 degrees. Frontal also needs this combatant
        // no farther from the spawn point than the rival.
        if (facingDot >= 0.93F) {
            if (distance > rival.distance) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void planCharge() {
        float reach;
        // With the rival within 28 of the spawn point, the goal is a fixed spot 12 from it. The
        // side x of 0.766 is flipped by the rival's mirroredBand and z is offset by 7.68, and once
        // already aimed there it just faces the rival.
        if ((reach = rival.distance - 20.0F) <= 8.0F) {
            float sideX;
            if (rival.mirroredBand >= 5) {
                sideX = -0.766F;
            } else {
                sideX = 0.766F;
            }
            goal[0] = sideX * 12.0F + Ball.spawnPoint[0];
            goal[2] = 0.64F * 12.0F + Ball.spawnPoint[2];
            if (isNear(goal, moveTarget)) {
                mover.faceToward(rival.position[0], rival.position[2]);
            }
        } else if (rival.distance > 75.0F) {
            // A far rival's reach is capped below 100 with jitter, giving 95..97.5.
            if (reach >= 100.0F) {
                reach = 100.0F - (random.nextFloat() + 1.0F) * 2.5F;
            }
            goal[0] = reach * aimDir[0];
            goal[2] = reach * aimDir[2] + laneOffset;
        } else {
            goal[0] = reach * aimDir[0];
            goal[2] = reach * aimDir[2] + laneOffset;
        }

        // Only the goal and action 31 are set; no state change happens here.
        setGoalAndAction(goal[0], goal[2], (byte) 31);
    }

    private boolean canPounce() {
        // Also needs closing within 1024 (32 squared) and a negative closingRate.
        if (isFrontal() && closing <= 1024.0F && closingRate < 0.0F)
            return true;
        return false;
    }

    public final void rollPounce() {
        // nextInt(20) <= 18 accepts 19 of 20 values, so 95% of valid chances dodge. nextInt(10) <=
        // 2 makes 30% of dodges flank, and ready is cleared in every case.
        if (canPounce() &&
                random.nextInt(20) <= 18) {
            dodging = true;
            actionId = 33;
            enterAvoid();
            if (random.nextInt(10) <= 2) {
                flanking = true;
            } else {
                flanking = false;
            }
        } else {
            dodging = false;
            flanking = false;
        }
        ready = false;
    }

    /**
     * Returns 1 when the claim succeeds and 2 otherwise. It needs the rival holding the ball on
     * track key 8 or 0, closingRate at most 0 and rivalGapSq below 225 (15 * 15). Both streaks
     * reset and the ball is reattached to this combatant; the ball is only marked ready inside
     * range.
     */
    private int tryClaimAttack() {
        rival.targeted = false;
        aimed = false;
        int rivalKey = rival.currentTrack.id;
        if (rival.blocked && (rivalKey == 8 || rivalKey == 0)) {
            if (closingRate > 0.0F) return 2;
            if (rivalGapSq >= 225.0F) return 2;
            streak = 0;
            rival.streak = 0;
            // The ball is released and cleared before being given to this combatant and detached.
            ball.releaseAttachment();
            ball.clearTarget();
            ball.giveTo(this);
            ball.detach();
            rival.targeted = true;
            aimed = true;
            if (!isOutOfRange()) {
                ball.ready = true;
            }
            return 1;
        }
        return 2;
    }

    /** Picks the direction bits when the position is well off to one side. */
    private byte pickStance(float x, float z, byte mask, byte inwardBit, byte outwardBit) {
        // With the inward bit held it keeps inward plus 8 while z is at least -90 or before
        // halfFrame, later just 8. Every other branch sends the rival to 5 and keeps the bits.
        if ((mask & inwardBit) != 0) {
            if (z >= -90.0F) {
                rival.actionId = 5;
                return (byte) (inwardBit | 8);
            }
            if (currentTrack.state <= halfFrame) {
                rival.actionId = 5;
                return (byte) (inwardBit | 8);
            }
            rival.actionId = 5;
            return 8;
        }
        if ((mask & 8) != 0) {
            if (currentTrack.state <= halfFrame) {
                if (x < 0.0F) {
                    x = -x;
                }
                if (x <= 60.0F) {
                    rival.actionId = 5;
                } else {
                    rival.actionId = 5;
                }
            } else {
                rival.actionId = 5;
            }
        } else if ((mask & 0x4) != 0) {
            if (currentTrack.state <= halfFrame) {
                if (x < 0.0F) {
                    x = -x;
                }
                if (x <= 60.0F) {
                    rival.actionId = 5;
                } else {
                    rival.actionId = 5;
                }
            } else {
                rival.actionId = 5;
            }
        } else if ((mask & outwardBit) != 0) {
            rival.actionId = 5;
        }
        return mask;
    }

    /** Picks the direction bits when the position is slightly off to one side. */
    private byte pickStanceSide(float z, byte mask, byte inwardBit, byte outwardBit) {
        // Inward bit with a front bit (4 or 8) keeps only the front bits. Without one it drops to
        // 8 once deep (z <= -125) or past halfFrame, else keeps 8 with inward.
        if ((mask & inwardBit) != 0) {
            byte frontBits = (byte) (mask & 0xc);
            if (frontBits != 0) {
                rival.actionId = 5;
                return frontBits;
            }
            if (z <= -125.0F) {
                rival.actionId = 5;
                return 8;
            } else if (currentTrack.state >= halfFrame) {
                rival.actionId = 5;
                return 8;
            } else {
                rival.actionId = 5;
                return (byte) (8 | inwardBit);
            }
        } else if ((mask & 8) != 0) {
            if (currentTrack.state >= halfFrame) {
                rival.actionId = 7;
                return 8;
            } else {
                rival.actionId = 7;
                return 8;
            }
        } else if ((mask & outwardBit) != 0) {
            rival.actionId = 5;
        } else if ((mask & 0x4) != 0) {
            if (currentTrack.state >= halfFrame) {
                rival.actionId = 7;
                return 4;
            } else {
                rival.actionId = 7;
                return 4;
            }
        }
        return mask;
    }

    private byte defaultStance(byte mask) {
        // The central strip (|x| < 20) sends the rival to 8 and leaves the bits unchanged.
        rival.actionId = 8;
        return mask;
    }

    private byte chooseStance(float x, float z, byte mask) {
        // x 40 goes to pickStance with inward bit 2, x -25 to pickStanceSide with inward bit 1,
        // and x 0 to defaultStance.
        if (x >= 0.0F) {
            if (x >= 35.0F) return pickStance(x, z, mask, (byte) 2,
                    (byte) 1);
            if (x >= 20.0F) return pickStanceSide(z, mask, (byte) 2,
                    (byte) 1);
            return defaultStance(mask);
        }
        if (x <= -35.0F) return pickStance(x, z, mask, (byte) 1,
                (byte) 2);
        if (x <= -20.0F) return pickStanceSide(z, mask, (byte) 1,
                (byte) 2);
        return defaultStance(mask);
    }

    /**
     * Squared gaps in x and z. rivalPos and ballPos are bound by linkOpponent, so it must run
     * first.
     */
    public final float distToRivalSq() {
        float dx = position[0] - rivalPos[0];
        float dz = position[2] - rivalPos[2];
        return dx * dx + dz * dz;
    }

    public final float distToBallSq() {
        float dx = position[0] - ballPos[0];
        float dz = position[2] - ballPos[2];
        return dx * dx + dz * dz;
    }

    /**
     * Sets flagC in every case. When not chasing, both streaks reset. When chasing from out
     * of range, or as holder, own streak grows and the rival's resets. The ball is attached last.
     */
    private void markRivalHit() {
        // A chase that ends from a spot in range by a non-bonusA holder leaves the streaks and
        // readiness as they were.
        GameScreen.flagC = true;
        if (!ball.chasing) {
            ball.ready = false;
            streak = 0;
            rival.streak = 0;
        } else if (isOutOfRange() || stage.bonusA == this) {
            ball.ready = false;
            rival.waiting = true;
            streak++;
            rival.streak = 0;
        }
        ball.giveTo(this);
    }

    /** Returns 0 when nothing happens, 1..3 for the started action and 4 when either side is busy. */
    private int tryStartAttack() {
        if (!active && !rival.active) {
            // Needs both sides idle and the squared gap below 144, a 12 unit gap. A reversed ball
            // in phase 2 held by another is ignored.
            if (rivalGapSq >= 144.0F) return 0;
            if (ball.reversed && stage.bonusA != this &&
                    stage.nextPhase == 2) return 0;
            // Ball state 1 at or above spawn height gives a guard (1), lower gives idle (2). State
            // 5 starts AttackBehavior mode 1 facing the ball (3).
            if (ball.state == 1) {
                if (ball.position[1] >= Ball.spawnPoint[1]) {
                    markRivalHit();
                    enterGuard();
                    return 1;
                }
                markRivalHit();
                resumeIdle();
                return 2;
            }
            if (ball.state == 5) {
                markRivalHit();
                mover.faceToward(ball.position[0], ball.position[2]);
                nextState = actions[5];
                ((AttackBehavior) nextState).attackState = 1;
                return 3;
            }
            return 0;
        }
        return 4;
    }

    private void prepareGuard() {
        // flanking and rival.blocked are reset, then set only when a pounce is possible during the
        // rival's track 21 frames in [lowFrame, highFrame). With the window 80..120, frame 90
        // qualifies.
        flanking = false;
        rival.blocked = false;
        ready = true;
        TrackGroup rivalTrack;
        if (canPounce() && (rivalTrack = rival.currentTrack).id == 21
                && rivalTrack.state >= lowFrame && rivalTrack.state < highFrame) {
            flanking = true;
            rival.blocked = true;
        }
        enterAvoid();
    }

    public final boolean handleInput() {
        // Only keys in 262208 pressed this frame act. It returns true when one of the waiting,
        // engaged or chasing paths handled them.
        if ((buttonMask & 262208) != 0) {
            if (waiting) {
                if (rival.activeState.id != 0) {
                    tryClaimAttack();
                    enterTaunt();
                    return true;
                }
                prepareGuard();
                return true;
            }
            if (engaged) {
                int result;
                // Results 1..3 set flagC and, with a chasing ball, put the rival into waiting with
                // action 31. Results 0 and 4 fall back to guard.
                if ((result = tryStartAttack()) != 0 && result != 4) {
                    GameScreen.flagC = true;
                    if (ball.chasing) {
                        rival.waiting = true;
                        rival.actionId = 31;
                    }
                } else {
                    enterGuard();
                }
                return true;
            }
            if (ball.chasing) {
                if (rival.activeState.id == 0) {
                    prepareGuard();
                } else {
                    enterGuard();
                }
                return true;
            }
        }
        return false;
    }

    public final boolean isOutOfReach() {
        // Out of reach when farther from the spawn point than the rival or when closing is at
        // least 1225, a 35 unit gap.
        if (distance > rival.distance) {
            return true;
        }
        if (closing >= 1225.0F) {
            return true;
        }
        return false;
    }

    public final void enterIdle() {
        nextState = actions[1];
    }

    /**
     * Queues GroundState and turns the mover by the given direction bits at normal speed.
     */
    public final void startChase(byte direction) {
        nextState = actions[2];
        mover.requestDirection(direction);
        mover.speedScale = 1.0F;
    }

    public final void startChaseSimple() {
        nextState = actions[2];
        mover.moveMode = 1;
        mover.speedScale = 1.0F;
    }

    private void walkToGoal(float goalX, float goalZ, byte action) {
        // Like setGoal, moveTarget is reset to the current spot. GroundState gets the mover flags
        // with bit 8 before the mover's own flags get it, so both carry bit 8.
        goal[0] = goalX;
        goal[2] = goalZ;
        moveTarget[0] = position[0];
        moveTarget[2] = position[2];
        nextState = actions[2];
        mover.moveToward(goalX, goalZ);
        ((GroundState) actions[2]).pendingInput = (byte) (mover.flags | 8);
        mover.flags |= 8;
        mover.moveMode = 1;
        mover.speedScale = 1.0F;
        actionId = action;
    }

    public final void setGoalAndAction(float goalX, float goalZ, byte action) {
        // Stores only the goal and action; the walk itself starts from updateApproach or
        // decideBehavior on later ticks.
        actionId = action;
        goal[0] = goalX;
        goal[2] = goalZ;
        moveTarget[0] = position[0];
        moveTarget[2] = position[2];
    }

    /** Walks toward an arena point. */
    public final void moveTowardPoint(float x, float z) {
        // While track 0 plays, the active state is cast to GroundState and kept running with end
        // cleared and timeScale restored; otherwise GroundState is queued.
        if (currentTrack.id == 0) {
            ((GroundState) activeState).end = false;
            timeScale = 1.00001F;
        } else {
            nextState = actions[2];
        }
        ((GroundState) actions[2]).pendingInput = (byte) (mover.flags | 8);
        mover.flags |= 8;
        mover.moveMode = 1;
        mover.speedScale = 1.0F;
        mover.moveToward(x, z);
    }

    public final void resumeIdle() {
        nextState = actions[1];
    }

    public final void chaseRival() {
        nextState = actions[4];
        ((MoveState) nextState).phase = 1;
        mover.faceToward(rival.position[0], rival.position[2]);
    }

    public final void enterHit() {
        // Keeps other stance bits while adding 2, unlike enterKnockdown and enterStun, which
        // overwrite them.
        mover.faceToward(Ball.spawnPoint[0], Ball.spawnPoint[2]);
        nextState = actions[0];
        stanceBits |= 2;
        mover.targetReached = true;
    }

    public final void enterKnockdown() {
        nextState = actions[0];
        stanceBits = 1;
    }

    public final void enterStun() {
        nextState = actions[0];
        stanceBits = 4;
    }

    private void enterSpecial() {
        // AttackBehavior modes used here are 1, 4, 8, 16, 32 and 64, one bit each.
        nextState = actions[5];
        ((AttackBehavior) nextState).attackState = 16;
    }

    public final void enterFinisher() {
        nextState = actions[5];
        ((AttackBehavior) nextState).attackState = 32;
    }

    public final void enterFinisher2() {
        nextState = actions[5];
        ((AttackBehavior) nextState).attackState = 64;
    }

    /** Measures how far the root moves along z over the whole track and flags the track. */
    private void measureTrack(AnimatedCopy trackCopy) {
        // The track is attached only for the measurement; onExitNode re-poses frame 0 afterwards.
        // Root z moving from 2 to -30 gives speed 32.
        trackCopy.attachTracks();
        skeleton.animate(0);
        skeleton.getTranslation(VectorMath.tempVec1);
        float startZ = VectorMath.tempVec1[2];
        skeleton.animate(trackCopy.length);
        skeleton.getTranslation(VectorMath.tempVec1);
        trackCopy.detachTracks();
        float travel = VectorMath.tempVec1[2] - startZ;
        if (travel < 0.0F)
            travel = -travel;
        trackCopy.speed = travel;
        trackCopy.flags |= 4;
    }

    public final void setPosition3D(float x, float y, float z) {
        // The y argument is ignored and forced to 0. The heading update needs stage set.
        mover.setPosition(x, 0.0F, z);
        skinnedMesh.setTranslation(x, 0.0F, z);
        updateHeading(position);
    }

    public final void updateTransform(float targetX, float targetZ) {
        // dirtyFlags is cleared afterwards, so a later moveWithFlags does not apply the same
        // transform again.
        mover.faceToward(targetX, targetZ);
        mover.applyRotation();
        if ((mover.dirtyFlags & 0x1) != 0)
            skinnedMesh.setTransform(mover.transform);
        mover.dirtyFlags = 0;
    }

    public final void updateTransformWith(byte input) {
        mover.requestDirection(input);
        mover.applyRotation();
        if ((mover.dirtyFlags & 0x1) != 0) {
            skinnedMesh.setTransform(mover.transform);
        }
        mover.dirtyFlags = 0;
    }

    /** Binds the rival's vectors, links all states and the controller, and places the shadow. */
    public final void linkOpponent() {
        if (rival != null) {
            // These are references, so placements in decideBehavior track the rival's live heading
            // and position, and writes to rivalStep or rivalTarget land in the rival itself.
            rivalPos = rival.position;
            rivalStep = rival.step;
            rivalForward = rival.forward;
            aimDir = rival.heading;
            rivalTarget = rival.nextPos;
        }
        // Requires bindBall first, type 1 states and a controller; extCtrl is dereferenced without
        // a check here.
        ballPos = ball.position;
        actions[5].link();
        actions[4].link();
        actions[3].link();
        actions[1].link();
        actions[2].link();
        actions[0].link();
        extCtrl.link();
        extCtrl.init();
        activeState.init();
        updateShadow();
    }

    public final void release() {
        // After release nearly every field is null, so no other method may be called on this
        // object.
        skinnedMesh = null;
        skeleton = null;
        shadowMesh = null;
        rival = null;
        root = null;
        currentTrack = null;
        overlayTrack = null;
        pendingTrack = null;
        queuedTrack = null;
        mainAnim = null;
        secondaryAnim = null;
        context = null;

        if (actions != null) {
            for (int i = 0; i < actions.length; i++) {
                actions[i].release();
                actions[i] = null;
            }
        }

        if (tracks != null) {
            // Each group loses its scene and node links and its track list is emptied before the
            // slot is cleared.
            for (int i = 0; i < tracks.length; i++) {
                TrackGroup copy = tracks[i];
                copy.scene = null;
                copy.node = null;
                if (copy.tracks != null) {
                    copy.tracks.removeAllElements();
                    copy.tracks = null;
                }
                tracks[i] = null;
            }
        }
        actions = null;
        nextState = null;
        activeState = null;
        tracks = null;
        context = null;
        skeleton = null;
        root = null;
        if (extCtrl != null) {
            extCtrl.release();
            extCtrl = null;
        }
        mover.release();
        mover = null;
        position = null;
        nextPos = null;
        moveTarget = null;
        step = null;
        forward = null;
        side = null;
        aimDir = null;
        rivalPos = null;
        rivalStep = null;
        rivalForward = null;
        rivalTarget = null;
        goal = null;
        retreatDir = null;
        sideDir = null;
        ballPos = null;
        ball = null;
        random = null;
        stage = null;
    }

    public final Object3D createRoot() {
        return skeleton;
    }

    public final TrackGroup newGroup() {
        // Supplies AnimatedCopy instances to the loader, which onGroupLoaded then casts back.
        return new AnimatedCopy();
    }

    /**
     * Type 1 stores each group at index id, so id must be below groupCount. Each group
     * advances the progress bar by 2.
     */
    public final void onGroupLoaded(TrackGroup t) {
        switch (type) {
            case 1: {
                ((GameScreen) context).context.setProgress(
                        ((GameScreen) context).startCountdown + 2,
                        ((GameScreen) context).startCountdown);
                ((GameScreen) context).startCountdown += 2;
                tracks[t.id] = (AnimatedCopy) t;
                break;
            }
            case 3: {
                // Type 3 shows the loaded group at once as the current track at frame 0.
                currentTrack = (AnimatedCopy) t;
                skeleton.animate(0);
                return;
            }
            default:
                break;
        }
    }

    public final void onEnterNode(NodeLoader n) {
        // Type 1 sizes tracks from the node's groupCount before its groups arrive, and creates the
        // controllers that createController hands out.
        if (type == 1) {
            mainAnim = new AnimationController();
            secondaryAnim = new AnimationController();
            tracks = new AnimatedCopy[n.groupCount];
        }
    }

    public final void onExitNode(NodeLoader n) {
        switch (type) {
            case 1: {
                // Post-processes every slot by id, so each slot must have been filled. Track 0
                // sets halfFrame, 22 sets the 80..length window, ids with flag 1 skip step
                // movement, and 5, 6, 9 and 24 are measured.
                for (int i = 0; i < tracks.length; i++) {
                    AnimatedCopy copy = tracks[i];
                    switch (copy.id) {
                        case 0: halfFrame = copy.length >> 1;
                            break;
                        case 22: lowFrame = 80;
                            highFrame = copy.length;
                            break;
                        case 21: copy.flags |= 1;
                            break;
                        case 4: copy.flags |= 1;
                            break;
                        case 3: copy.flags |= 1;
                            break;
                        case 8: copy.flags |= 1;
                            break;
                        case 13: copy.flags |= 1;
                            break;
                        case 14: copy.flags |= 1;
                            break;
                        case 15: copy.flags |= 1;
                            break;
                        case 16: copy.flags |= 1;
                            break;
                        case 17: copy.flags |= 1;
                            break;
                        case 25: copy.flags |= 32;
                            break;
                        case 10: copy.flags |= 32;
                            break;
                        case 28: copy.flags |= 1;
                            break;
                        case 27: copy.flags |= 1;
                            break;
                        case 5:
                            measureTrack(copy);
                            break;
                        case 6:
                            measureTrack(copy);
                            break;
                        case 9:
                            measureTrack(copy);
                            break;
                        case 24:
                            measureTrack(copy);
                            break;
                        default:
                            break;
                    }
                }
                skeleton.animate(0);
                break;
            }
            case 3: {
                // Type 3 takes the loader's controller as its main one and attaches the single
                // loaded track.
                mainAnim = n.controller;
                currentTrack.attachTracks();
                return;
            }
            default:
                break;
        }
    }

    public final void linkResource(String modelAsset, String skinAsset) {
        try {
            // A failed load is printed and execution continues.
            skinnedMesh = (SkinnedMesh) Loader.load(modelAsset)[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
        skeleton = skinnedMesh.getSkeleton();
        Appearance app = skinnedMesh.getAppearance(0);
        try {
            // The skin image is wrapped as an RGB Image2D texture. FUNC_REPLACE makes the texture
            // color replace the material color.
            Image img = Image.createImage(skinAsset);
            Image2D img2d = new Image2D(Image2D.RGB, img);
            Texture2D tex = new Texture2D(img2d);
            app.setTexture(0, tex);
            tex.setBlending(Texture2D.FUNC_REPLACE);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        if (type == 3) {
            app.setLayer(10);
        }
        // Type 1 also looks up the node with user ID 109 as root and takes compositing and polygon
        // modes from the screen.
        if (type == 1) {
            skeleton = skinnedMesh.getSkeleton();
            skeleton.find(106);
            root = (Group) skeleton.find(109);
            GameScreen gs = (GameScreen) context;
            app.setLayer(10);
            app.setCompositingMode(gs.alphaBlendMode);
            app.setPolygonMode(gs.polygonMode);
        }
    }

    public final void loadShadow() {
        try {
            shadowMesh = (Mesh) Loader.load("/8003")[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
        GameScreen gs = (GameScreen) context;
        // The shadow is added to the screen's world, and its texture is picked by the team value.
        gs.world.addChild(shadowMesh);
        if (team == 1) {
            gs.applyTexture((short) 8005, shadowMesh, (byte) 6);
            return;
        }
        gs.applyTexture((short) 8004, shadowMesh, (byte) 6);
    }

    public final boolean isEnabled() {
        // Loader callback; type 1 reports false, every other type true.
        if (type == 1) {
            return false;
        }
        return true;
    }

    public final AnimationController createController(TrackGroup trackState) {
        // Ids 1, 2, 22 and 23 use the secondary controller, the other ids 0..29 the main one, and
        // any other id gets null.
        switch (trackState.id) {
            case 0:
                return mainAnim;
            case 1:
                return secondaryAnim;
            case 2:
                return secondaryAnim;
            case 3:
                return mainAnim;
            case 4:
                return mainAnim;
            case 5:
                return mainAnim;
            case 6:
                return mainAnim;
            case 7:
                return mainAnim;
            case 8:
                return mainAnim;
            case 9:
                return mainAnim;
            case 10:
                return mainAnim;
            case 11:
                return mainAnim;
            case 12:
                return mainAnim;
            case 13:
                return mainAnim;
            case 14:
                return mainAnim;
            case 15:
                return mainAnim;
            case 16:
                return mainAnim;
            case 17:
                return mainAnim;
            case 18:
                return mainAnim;
            case 19:
                return mainAnim;
            case 20:
                return mainAnim;
            case 21:
                return mainAnim;
            case 22:
                return secondaryAnim;
            case 23:
                return secondaryAnim;
            case 24:
                return mainAnim;
            case 25:
                return mainAnim;
            case 26:
                return mainAnim;
            case 27:
                return mainAnim;
            case 28:
                return mainAnim;
            case 29:
                return mainAnim;
            default:
                return null;
        }
    }

    public final void bindBall(Ball b) {
        // Needs type 1's states and a controller. Only a controller with id 1 is cast to
        // DefenderPositioner and receives the ball.
        ball = b;
        ((ChaseBehavior) actions[1]).ball = b;
        ((GroundState) actions[2]).ball = b;
        ((AttackState) actions[0]).ball = b;
        ((WalkBehavior) actions[3]).ball = b;
        ((AttackBehavior) actions[5]).ball = b;

        if (extCtrl.id == 1) {
            ((DefenderPositioner) extCtrl).ball = b;
        }
    }

    /** Enter walk state 1. */
    private void enterAvoid() {
        // WalkBehavior.mode is static, so setting it affects every combatant's walk state.
        nextState = actions[3];
        WalkBehavior.mode = 1;
    }

    /** Enter walk state 2. */
    private void enterGuard() {
        nextState = actions[3];
        WalkBehavior.mode = 2;
    }

    /** Enter walk state 4. */
    private void enterTaunt() {
        nextState = actions[3];
        WalkBehavior.mode = 4;
    }

    public final void enterTauntLoop() {
        nextState = actions[5];
        ((AttackBehavior) nextState).attackState = 8;
    }

    public final void enterBlock() {
        nextState = actions[5];
        ((AttackBehavior) nextState).attackState = 4;
    }

    /** Flags which distance zones around the goal the current position lies in. */
    public final void updateZones() {
        // In front of the lane line (z > laneOffset) zones are circles around (0, laneOffset):
        // outer radius 65 (4225), mid 40 (1600), and no inner zone. Behind it they are strips:
        // outer |x| < 65, mid |x| < 40, inner |x| < 20. x 10 at 30 in front gives 1000, outer and
        // mid.
        float x = position[0];
        float z = position[2];
        inOuterRange = false;
        inMidRange = false;
        inInnerRange = false;
        if (z > laneOffset) {
            zoneDistSq = z - laneOffset;
            zoneDistSq = zoneDistSq * zoneDistSq + x * x;
            if (!(zoneDistSq < 4225.0F)) {
                return;
            }
            inOuterRange = true;
            if (!(zoneDistSq < 1600.0F)) {
                return;
            }
        } else {
            if (!(x > -65.0F) || !(x < 65.0F)) {
                return;
            }
            inOuterRange = true;
            if (!(x > -40.0F) || !(x < 40.0F)) {
                return;
            }
            if (x > -20.0F && x < 20.0F) {
                inInnerRange = true;
                return;
            }
        }
        inMidRange = true;
    }

    public final boolean notifyController() {
        // Signals 6 to the controller if there is one; the result is false either way.
        if (extCtrl != null) {
            extCtrl.signal(6);
            return false;
        }
        return false;
    }

    public final void updateRivalPhase() {
        // Sends the rival to action 23 only while the context's action code is 4 and the screen's
        // next phase is 6.
        if (context.actionCode == 4 && ((GameScreen) context).nextPhase == 6) {
            rival.actionId = 23;
        }
    }

    /** Rolls whether the attempt succeeds and which outcome kind it gets. */
    public final void rollOutcome(AttackState shot) {
        boolean rivalFrontal = rival.isFrontal();
        int missChance;
        int nearLimit;
        int midLimit;
        // z above -30 gives no miss and limits of -1, so the result is always 3. Between -45 and
        // -30 the miss chance is 3. Down to -60 it is 8 if the rival is frontal, else 15, with
        // near and mid limits rolled.
        if (position[2] >= -60.0F) {
            if (position[2] > -30.0F) {
                missChance = 0;
                nearLimit = -1;
                midLimit = -1;
            } else if (position[2] > -45.0F) {
                missChance = 3;
                nearLimit = 20;
                midLimit = 30;
            } else if (rivalFrontal) {
                missChance = 8;
                if (random.nextInt(100) > 80) {
                    nearLimit = 20;
                    midLimit = 30;
                } else {
                    nearLimit = 40;
                    midLimit = 50;
                }
            } else {
                missChance = 15;
                if (random.nextInt(100) > 30) {
                    nearLimit = 40;
                    midLimit = 55;
                } else {
                    nearLimit = 50;
                    midLimit = 60;
                }
            }
        } else {
            int band = angleBand;
            if (mirrored) {
                band = 10 - band;
            }
            // Behind -60 the miss chance is 15 or 35 down to -100 and 35 or 65 deeper, depending
            // on whether the rival is frontal, with limits 65 and 80.
            if (position[2] >= -100.0F) {
                if (rivalFrontal) {
                    missChance = 15;
                } else {
                    missChance = 35;
                }
                nearLimit = 65;
                midLimit = 80;
            } else {
                if (rivalFrontal) {
                    missChance = 35;
                } else {
                    missChance = 65;
                }
                if (distance > 40.0F) {
                    if (band > 2) {
                        nearLimit = 65;
                        midLimit = 80;
                    } else {
                        nearLimit = 65;
                        midLimit = 80;
                    }
                } else {
                    nearLimit = 65;
                    midLimit = 80;
                }
            }
        }
        int successChance;
        // More than 2 in a row guarantees success. roll <= successChance counts 0..99, so miss 15
        // gives 86 of 100 values.
        if (streak <= 2) {
            successChance = 100 - missChance;
        } else {
            successChance = 100;
        }
        int roll = random.nextInt(100);
        // For tier 2, current track frames 201..309 force a zero roll, which always succeeds.
        if (tier == 2 && currentTrack.state < 310 && currentTrack.state > 200) {
            roll = 0;
        }
        if (roll <= successChance) {
            shot.success = true;
        } else {
            shot.success = false;
        }
        int kind;
        // kind up to nearLimit gives 1 or 2, up to midLimit gives 5 or, on a miss, 6 or 7 by a
        // coin flip, and above that 3 or 4.
        if ((kind = random.nextInt(100)) <= nearLimit) {
            if (shot.success) {
                shot.result = 1;
                return;
            }
            shot.result = 2;
            return;
        }
        if (kind <= midLimit) {
            if (shot.success) {
                shot.result = 5;
                return;
            }
            if (random.nextInt(2) < 1) {
                shot.result = 6;
                return;
            }
            shot.result = 7;
            return;
        }
        if (shot.success) {
            shot.result = 3;
            return;
        }
        shot.result = 4;
    }

    public final void recordScore() {
        // Variant 1 adds 1 point. It counts in tallies[2] or [3] by the positioner's waiting flag,
        // or in tallies[1] when the positioner is ready.
        if (GameEngine.gameVariant == 1) {
            counterDigits[0]++;
            if (!DefenderPositioner.ready) {
                if (DefenderPositioner.waiting) {
                    tallies[2]++;
                    return;
                }
                tallies[3]++;
                return;
            }
        } else {
            if (GameEngine.gameVariant == 0) {
                // Variant 0 adds 2 points. A pending bonus absorbs the tally, else tallies[2]
                // counts it.
                counterDigits[0] += 2;
                if (extraPending) {
                    extraPending = false;
                    return;
                }
                tallies[2]++;
                return;
            }
            // Other variants add 1: shot type 3 counts in tallies[3], 4 in tallies[2], any other
            // in tallies[1].
            counterDigits[0]++;
            if (DunkController.shotType == 3) {
                tallies[3]++;
                return;
            }
            if (DunkController.shotType == 4) {
                tallies[2]++;
                return;
            }
        }
        tallies[1]++;
    }

    public final void recordBonus() {
        // Marks the next variant 0 score to skip its tally. Variants other than 2 also count
        // tallies[1] now.
        extraPending = true;
        if (GameEngine.gameVariant != 2) {
            tallies[1]++;
        }
    }

    public final void recordHit() {
        tallies[3]++;
    }

    public final void markGuarded() {
        tallies[4]++;
    }

    /** Carries the counter digits and computes the total into tallies[0]. */
    public final void updateScore() {
        // One carry per digit per call, so ones must stay below 20 between calls. Digits {12, 9,
        // 0} become {2, 0, 1}, and tallies[0] is 102.
        if (counterDigits[0] >= 10) {
            counterDigits[0] = counterDigits[0] - 10;
            counterDigits[1]++;
        }

        if (counterDigits[1] >= 10) {
            counterDigits[1] = counterDigits[1] - 10;
            counterDigits[2]++;
        }

        tallies[0] = counterDigits[0] + counterDigits[1] * 10 + counterDigits[2] * 100;
    }
}
