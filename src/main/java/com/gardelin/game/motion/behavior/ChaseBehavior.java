/*
 * Runs the chase state of a combatant, the state other behaviours return to. link caches action 4
 * as the move state, the rival, the actor's motion, tracks 3 and 8 and ball slot 4. init resets
 * counters, clears movement bits and picks the stop or chase track for type-1 actors. step runs
 * per frame for type-1 actors only, branching on blocked and tier. updateFacing turns the actor
 * toward its stance bits, or once already facing them, moves on to the move state or a chase.
 */
package com.gardelin.game.motion.behavior;

import com.scene.SceneNode;
import com.scene.anim.TrackGroup;
import com.gardelin.game.combatant.ActorMotion;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.AnimatedCopy;
import com.gardelin.game.engine.Ball;

/**
 * State node that moves the actor and updates its facing each frame.
 */
public final class ChaseBehavior extends SceneNode {

    /** Number of signal calls since the last init. */
    public int moveCount = 0;

    private Combatant actor;
    private Combatant rival;        // the actor's rival
    private ActorMotion motion;     // the actor's motion
    private int chaseTicks = 0;     // incremented each step() while blocked

    public Ball ball;

    /**
     * Action 4 cast to MoveState; entered with phase 3 when a waiting actor is within reach.
     */
    private MoveState stateData;
    private AnimatedCopy chaseAnim;   // track slot 3
    private AnimatedCopy stopAnim;    // track slot 8

    /** Number of signal calls since the last init. */
    public int stepCount;
    private int idleTicks;

    /** Ball slot 4. */
    private TrackGroup stopGroup;


    public ChaseBehavior(Combatant combatant) {
        super(1, combatant);
        this.actor = combatant;
    }

    public final void link() {
        stateData = (MoveState) actor.actions[4];
        rival = actor.rival;
        motion = actor.mover;
        chaseAnim = actor.tracks[3];
        stopAnim = actor.tracks[8];
        // ball must be assigned before link.
        stopGroup = ball.slots[4];
    }

    public final void init() {
        moveCount = 0;
        chaseTicks = 0;
        stepCount = 0;
        idleTicks = 0;

        motion.flags &= ~0x7D; // keep only bits 0x02 and 0x80

        // Only type-1 actors get a new track; other types just lose the queued one below.
        if (actor.type == 1) {
            if (actor.blocked) {
                actor.pendingTrack = stopAnim;
                // A blocked actor plays the stop track, attached to the ball with stopGroup.
                ball.attach(actor, actor.pendingTrack, stopGroup);
            } else {
                actor.pendingTrack = chaseAnim;
                actor.queuedTrack = null;
            }
        }

        actor.queuedTrack = null;
    }

    /**
     * Zero stance bits change nothing; different bits queue a turn for the next motion update;
     * matching bits act on the stance.
     */
    private void updateFacing() {
        byte bits = actor.computeStanceBits();
        byte facing = motion.facing;

        if (bits != 0) {
            if (bits != facing) {
                motion.requestDirection(bits);
            } else {
                if (actor.waiting) {
                    // A waiting actor within reach switches to the move state at phase 3;
                    // otherwise a chase starts.
                    if (!actor.isOutOfReach()) {
                        actor.nextState = stateData;
                        stateData.phase = 3;
                    } else {
                        actor.startChaseSimple();
                    }
                } else {
                    actor.startChaseSimple();
                }
            }
        }
    }

    public final SceneNode step() {
        // Actors of any other type never leave this state through step.
        if (actor.type != 1) {
            return null;
        }

        // While blocked, both tick counters grow once per frame.
        if (actor.blocked) {
            chaseTicks++;

            ChaseBehavior self2 = this;
            self2.idleTicks++;

            if (self2.actor.tier == 1) {
                self2.actor.updateApproach();
            } else {
                if (self2.rival.waiting) {
                    self2.rival.decideBehavior();
                }
                // A non-zero stance code ends the frame by returning nextState; codes 1, 2 and 4
                // first enter knockdown, hit or stun, and other codes set nothing.
                byte combat = Combatant.updateStance();
                if (combat != 0) {
                    switch (combat) {
                        case 1: self2.actor.enterKnockdown(); break;
                        case 2: self2.actor.enterHit();       break;
                        case 4: self2.actor.enterStun();      break;
                        default:                             break;
                    }
                    return self2.actor.nextState;
                }
                self2.updateFacing();
            }
        } else {
            ChaseBehavior self2 = this;

            if (self2.actor.tier == 1) {
                if (self2.actor.waiting) {
                    self2.actor.decideBehavior();
                } else {
                    self2.actor.updateBehavior();
                }
            } else if (self2.actor.tier == 2) {
                // Tier 2 gets facing and chase logic only when handleInput returns false; other
                // tiers do nothing here when unblocked.
                if (!self2.actor.handleInput()) {
                    self2.updateFacing();
                    // Chases only if waiting, no state change is pending, and closing is at most
                    // 1225.
                    if (self2.actor.waiting && self2.actor.nextState == null && 1225.0F >= self2.actor.closing) {
                        self2.actor.chaseRival();
                    }
                }
            }
        }

        // Returning null keeps this state.
        return null;
    }

    public final void leave() {
        // No-op.
    }

    /**
     * Ignores index and restarts the current track, so the chase track loops.
     */
    public final int signal(int index) {
        actor.pendingTrack = actor.currentTrack;
        moveCount++;
        stepCount++;
        return 0;
    }

    public final void detach() {
        super.detach();

        ball = null;
        actor = null;
        rival = null;
        motion = null;
        stateData = null;
        chaseAnim = null;
        stopAnim = null;
        stopGroup = null;
    }
}
