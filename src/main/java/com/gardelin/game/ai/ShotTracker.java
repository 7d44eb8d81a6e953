package com.gardelin.game.ai;

import com.scene.SceneNode;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.Ball;
import com.gardelin.game.engine.GameScreen;

/**
 * Scene node that keeps the owner's distance and alignment to its rival up to
 * date and triggers pending block and evade actions.
 * 
 * @see SceneNode
 * @see Combatant
 */
public final class ShotTracker extends SceneNode {

    /** Screen the owner belongs to */
    private GameScreen screen;

    /** Cached vectors of the owner (start) and of its rival (end) */
    private float[] startPos;

    private float[] endPos;
    private float[] startForward;
    private float[] endForward;
    private float[] startDir;
    private float[] endDir;

    /** The owner and its rival */
    private Combatant owner;
    private Combatant otherOwner;

    /**
     * Constructor: initializes the node.
     * 
     * @param combatant Owner of this node
     */
    public ShotTracker(Combatant combatant) {

        super(0, combatant);
        screen = (GameScreen) combatant.context;
        owner = combatant;
    }

    /**
     * Caches the rival and the position, forward and heading arrays of owner
     * and rival.
     */
    public final void link() {

        // Must run before step(), which reads otherOwner and the cached arrays. Only references
        // are kept, so it has to run again whenever the rival changes.
        otherOwner = owner.rival;

        startPos = owner.position;
        endPos = otherOwner.position;
        startForward = owner.forward;
        endForward = otherOwner.forward;
        startDir = owner.heading;
        endDir = otherOwner.heading;

    }

    /**
     * Places the owner for a new round and clears its flags.
     */
    public final void init() {

        owner.updateTransformWith((byte) 8);

        if (owner.blocked) {
            owner.setPosition3D(0, 0, -52);

            owner.updateTransformWith((byte) 8);

            // Enter idle animation
            owner.resumeIdle();

            owner.updateTransform(Ball.spawnPoint[0], Ball.spawnPoint[2]);

            if (owner.variant == 1) {
                owner.actionId = 26;
            }
        } else {

            owner.setPosition3D(30, 0, -60);
            owner.updateTransformWith((byte) 4);
            owner.updateTransform(0, 0);
            owner.enterIdle();
            owner.actionId = 10;

        }

        // Reset state flags
        owner.engaged = false;
        owner.waiting = false;

    }

    /**
     * Pass-through getter.
     * 
     * @param i Unused parameter
     * @return Always 0
     */
    public final int signal(int i) {
        return 0;
    }

    /**
     * Per-frame update: recomputes distance, alignment and closing values
     * when owner or rival moved or rotated, then runs a pending block or
     * evade action.
     * 
     * @return null
     */
    public final SceneNode step() {

        // distToRivalSq() feeds classifyRange() first; closing is then overwritten below from
        // the cached positions.
        if (owner.moved || owner.rival.moved) {

            if (owner.moved) {

                // Recompute distance and range-band
                owner.closing = owner.distToRivalSq();
                owner.classifyRange();

                // Recompute the distance zones around the goal
                owner.updateZones();
            }

            // Recompute offset, distance and heading alignment
            owner.forwardX = endPos[0] - startPos[0];
            owner.forwardZ = endPos[2] - startPos[2];
            // Example: owner at x 0, z -52 and rival at x 30, z -60 give forwardX 30, forwardZ -8
            // and closing 900 + 64 = 964.
            owner.closing = owner.forwardX * owner.forwardX + owner.forwardZ * owner.forwardZ;
            // XZ dot product of the two headings.
            owner.facingDot = startDir[0] * endDir[0] + startDir[2] * endDir[2];
        }

        if (owner.transformDirty || otherOwner.transformDirty) {

            // XZ dot product of the two forward arrays, refreshed only when either side rotated.
            owner.closingRate = startForward[0] * endForward[0] + startForward[2] * endForward[2];
        }

        owner.rivalGapSq = owner.distToBallSq();

        // A pending hit wins over a claim in the same update. Each flag is cleared after use, so
        // its action starts once.
        if (owner.alerted) {
            owner.enterBlock();

            // Consume the flag
            owner.alerted = false;

        } else if (owner.targeted) {

            owner.enterTauntLoop();

            // Consume the flag
            owner.targeted = false;

            GameScreen.flagC = true;
        }

        return null;
    }

    public final void leave() {
    }

    /**
     * step() and link() must not run after this, since owner becomes null.
     */
    public final void detach() {

        super.detach();
        screen = null;
        startPos = null;
        endPos = null;
        startForward = null;
        endForward = null;

        startDir = null;
        endDir = null;

        owner = null;
        otherOwner = null;
    }
}
