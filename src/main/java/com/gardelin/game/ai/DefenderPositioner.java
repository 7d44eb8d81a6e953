package com.gardelin.game.ai;

import com.scene.SceneNode;
import com.gardelin.game.combatant.ActorMotion;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.Ball;
import com.gardelin.game.engine.GameScreen;

import java.util.Random;

/**
 * Scene node that moves the defending combatant through a fixed set of
 * formation spots during a round.
 * 
 * @see SceneNode
 * @see Combatant
 * @see Ball
 */
public final class DefenderPositioner extends SceneNode {
	// Progress of the defender logic:
	// 0 = wait for the round to begin
	// 1 = follow the spawn point and check the pass count
	// 2 = idle
	// 3 = moving to a new formation position
	private byte phase = 0;

	// Predefined formation positions.
	private float[] defenderSpots = {
			-55f, -80f, // start formation
			0f, -43f, // formation stage A
			55f, -80f // formation stage B
	};

	// Counter raised elsewhere; when it reaches 3 the defender moves on to
	// the next formation stage.
	public static short passCount = 0;

	// Which formation stage is active (0..3).
	public static byte stage = 0;

	public static boolean inPosition = false;

	public static boolean secondPass = false;
	/**
	 * Dereferenced in phase 1 and in the stage-3 branch, so it must be assigned before the round
	 * starts.
	 */
	public Ball ball;

	// Shared random generator (taken from the defending combatant).
	private static Random random = null;

	// Set when the round has started.
	public static boolean ready = false;

	public static boolean waiting = false;

	public DefenderPositioner(Combatant combatant) {
		super(1, combatant);
		// random is static: the most recently built instance sets it for all, and detach() clears
		// it for all. After that raiseTallies() fails until another instance is built.
		random = combatant.random;
	}

	// Initialize defensive formation logic.
	// This prepares the defense for a new round:
	// - resets pass count
	// - resets formation stage
	// - updates the global mask
	// - moves the defender to the starting coverage position
	public final void init() {

		// Reset pass count
		passCount = 0;
		stage = 0;
		inPosition = false;
		secondPass = false;

		ready = false;
		waiting = false;

		Combatant.fullMask &= ~0x2000;
		Combatant.fullMask &= ~0x1000;
		Combatant.fullMask &= ~0x10010;
		Combatant.fullMask &= ~0x220;
		Combatant.fullMask &= ~0x84;
		Combatant.fullMask &= ~0x108;
		Combatant.fullMask |= 0x40040;

		// --- Initialize formation data and reset movement state ---

		Combatant defender;

		(defender = (Combatant) this.scene).updateTransformWith((byte) 8);

		// An inactive defender is only moved to the origin; phase and tallies keep their old
		// values.
		if (defender.active) {

			defender.setPosition3D(defenderSpots[0], 0, defenderSpots[1]);

			defender.updateTransform(Ball.spawnPoint[0], Ball.spawnPoint[2]);

			// Restore idle animation state
			defender.resumeIdle();
			stage = 0;
			passCount = 0;
			phase = 0;
			// clean tallies
			for (int i = 0; i < defender.tallies.length; i++) {
				defender.tallies[i] = 0;
			}
			return;
		}
		defender.setPosition3D(0, 0, 0);

	}

	/**
	 * Update node for scene graph (called per frame).
	 * 
	 * @return null
	 */
	public final SceneNode step() {
		Combatant defender;
		ActorMotion motion;
		GameScreen phaseController;

		// Get motion controller and screen.
		motion = (defender = (Combatant) this.scene).mover;
		phaseController = (GameScreen) defender.context;

		// If defender is not active, stop all special behavior.
		if (!defender.active) {
			defender.waiting = false;
			return null;
		}

		// State machine for defensive positioning.
		switch (phase) {
			case 0:
				// Wait until the screen is in phase 4 and moves on to phase 2.
				if (phaseController.phase == 4 && phaseController.nextPhase == 2) {
					this.phase++;
					ready = true;
					waiting = false;
				}
				return null;

			case 1:
				if (stage != 3) {
					// Keep aiming at the spawn point
					motion.faceToward(Ball.spawnPoint[0], Ball.spawnPoint[2]);
					// A landed ball is handed back to the defender and its flags cleared, so
					// each landing is handled once.
					if (ball.landed) {
						ball.giveTo(defender);
						ball.ready = false;
						ball.landed = false;
						defender.resumeIdle();
					}
					if (defender.tier == 1 && defender.currentTrack.id == 8) {
						defender.enterHit();
					}
				}
				// Continues to the stage checks after the switch, as does phase 2; phases 0 and 3
				// return early.
				break;

			case 2:
				break;

			case 3:

				// Wait until defender reaches the formation target.
				if ((motion.dirtyFlags & 0x4) != 0) {
					motion.faceToward(Ball.spawnPoint[0], Ball.spawnPoint[2]);
					motion.targetReached = true;
					this.phase = 1;
					defender.tier = 2;
					// tier ends as 2 unless team is 2.
					if ((defender.team == 2)) {
						defender.tier = 1;
						return null;
					}
				}
				return null;

			default:
				return null;
		}

		// Stage 3 is reached when a third group of passes arrives at stage 2. The round then ends
		// on the next landing while on track 3.
		if (stage == 3) {

			// Last stage: end the round once the ball has landed.
			if (defender.currentTrack.id == 3 && ball.landed) {

				if ((defender.team == 2)) {
					phaseController.nextPhase = 5;

				} else {
					phaseController.nextPhase = 3;
				}
				ball.landed = false;
			}
			// Phase 2 re-enters this branch on every update until the screen changes phase.
			this.phase = 2;

		} else if ((defender.currentTrack.id != 3 && defender.currentTrack.id != 8)
				|| passCount < 3) {
			// Stays in phase 1 until three passes have been counted while on track 3 or 8.
			this.phase = 1;
		} else {
			passCount = 0; // reset passing counter

			// Move defender to next predefined coverage position
			if (++stage == 1) {
				// Stage 1 heads to (0, -43) and stage 2 to (55, -80); the step from 2 to 3 moves
				// nothing.
				defender.moveTowardPoint(this.defenderSpots[2], this.defenderSpots[3]);
				this.phase = 3;

			} else if (stage == 2) {
				defender.moveTowardPoint(this.defenderSpots[4], this.defenderSpots[5]);
				this.phase = 3;

			}

			defender.tier = 1;
		}
		return null;
	}

	// Raises the defender's tallies at random for the current stage and
	// stores their sum in tallies[0].
	public static void raiseTallies(Combatant defender) {

		// nextInt(4) gives 0..3. The slot of the current stage can only rise and later slots are
		// rerolled. Stage 3 changes nothing and only recomputes the sum.
		if (stage == 0) {
			int roll;
			roll = random.nextInt(4);

			if (roll >= defender.tallies[1]) {
				defender.tallies[1] = roll;
			}

			defender.tallies[2] = random.nextInt(4);
			defender.tallies[3] = random.nextInt(4);
		} else if (stage == 1) {
			int roll;
			roll = random.nextInt(4);
			if (roll >= defender.tallies[2]) {
				defender.tallies[2] = roll;
			}

			defender.tallies[3] = random.nextInt(4);
		} else if (stage == 2) {
			int roll;

			roll = random.nextInt(4);
			if (roll > defender.tallies[3]) {
				defender.tallies[3] = roll;
			}
		}

		// Calculate the total score by summing all tally values.
		int totalScore = 0;
		totalScore += defender.tallies[1]; // Add tally[1] to the total score

		totalScore += defender.tallies[2]; // Add tally[2] to the total score

		totalScore += defender.tallies[3]; // Add tally[3] to the total score

		// Example at stage 1 with tallies 2, 1, 3: rolls 0 and 2 keep slot 2 at 1 and set slot 3
		// to 2, so the sum is 5. The largest possible sum is 9.
		defender.tallies[0] = totalScore;
	}

	public final void leave() {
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
	 * Called upon removed from scene; releases references.
	 */
	public final void detach() {
		super.detach();
		this.ball = null;
		random = null;

	}

}
