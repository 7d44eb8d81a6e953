/*
 * Drives a combatant while it is on the ground. init starts the stand track and queues either the
 * block or the walk track, depending on game.blocked. step steers from input for tier 2 or from AI
 * calls for tier 1, and sets end once bit 4 of body.dirtyFlags appears. After that, signal chooses
 * chaseState or moveState in phase 3, or calls chaseRival for non-tier-1 waiting combatants.
 */
package com.gardelin.game.motion.behavior;

import com.scene.SceneNode;
import com.scene.anim.TrackGroup;
import com.gardelin.game.combatant.ActorMotion;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.AnimatedCopy;
import com.gardelin.game.engine.Ball;

/**
 * Ground-level node built with index 2. link() fills every cached reference, so it must run
 * after ball is set and before init, step or signal.
 */
public final class GroundState extends SceneNode {

	private Combatant game;
	/**
	 * One-shot flags that init ORs into body.flags and then clears, so a caller must set them
	 * before each entry.
	 */
	public byte pendingInput;
	private TrackGroup blockGroup;
	private Combatant rival;
	public boolean end;
	private ActorMotion body;
	private AnimatedCopy blockAnim;
	private AnimatedCopy standAnim;
	private AnimatedCopy walkAnim;
	private ChaseBehavior chaseState;
	public Ball ball;
	private MoveState moveState;

	public GroundState(Combatant c) {
		super(2, c);
		this.game=c;
		this.pendingInput = 0;
	}
	
	public final void link(){
		rival=game.rival;
		body=game.mover;
		moveState=(MoveState) game.actions[4];
		chaseState=(ChaseBehavior) game.actions[1];
		standAnim=game.tracks[0];
		blockAnim=game.tracks[2];
		walkAnim=game.tracks[1];
		blockGroup=ball.slots[2];
	}
	
	public final void init(){
		this.end=false;
		game.pendingTrack=standAnim;
		body.flags &= ~4;
		body.flags |= 1;
		body.flags |= this.pendingInput;
		// When blocked, the block track is attached to ball slot 2 and a tier 2 combatant acts at
		// once.
		if (game.blocked) {
			game.queuedTrack=blockAnim;
			ball.attach(game, blockAnim,blockGroup);
			if (game.tier == 2) game.handleAction();
		} else {

			game.queuedTrack=this.walkAnim;
		}
		this.pendingInput = 0;
	}	

	// Turns toward the input direction, or slows into idle when there is none.
	private void followInput() {
		byte dir = game.computeStanceBits();
		byte facing = body.facing;
		if (dir != 0) {
			if (dir != facing) {
				body.requestDirection(dir);
			}
			this.end = false;
			game.timeScale = 1.00001f;
			body.speedScale = 1.0f;
			body.moveMode = 1;
			body.flags |= 1;
		} else if (!this.end) {
			game.timeScale = 2.0f;
			body.speedScale = 0.3f;
			this.end = true;
		}
	}
	
	public final SceneNode step() {
		// Bit 4 of dirtyFlags ends the ground phase; setting end makes the next signal choose
		// the following state.
		if(((body.dirtyFlags & 4))!=0) {
			game.timeScale = 1.00001f;
			this.end = true;
			game.timeScale = 2.0f;
			// speedScale 0 halts the body, and a blocked tier 1 combatant updates its approach
			// once at this point.
			body.speedScale = 0.0f;
			if(game.tier == 1 && game.blocked) game.updateApproach();
		}
		
		// Only type 1 combatants are steered; for other types, a waiting tier 1 combatant just
		// decides its behavior.
		if(game.type == 1){
			
			if(game.blocked) {
				if (game.tier == 2) {
					// Replaces every body flag with bit 1 before the stance is read.
					body.flags = 1;
					byte stance = Combatant.updateStance();

					if (stance != 0) {
						// Stance 1 runs enterKnockdown and then enterStun through the
						// fall-through, 4 runs only enterStun and 2 runs enterHit. Any nonzero
						// stance returns game.nextState.
						switch (stance) {
						case 1:
							game.enterKnockdown();
							// fall through

						case 4:
							game.enterStun();
							break;

						case 2:
							game.enterHit();
							break;
						}

						return game.nextState;
					}
					
					if(rival.waiting) {
						byte dir = game.computeStanceBits();
						byte facing = body.facing;
						if (dir != 0) {
							if (game.blocked) {
								// While blocked, the input direction passes through decideAction
								// before it is compared with facing.
								dir = game.decideAction(dir);
								if (dir != facing) {
									body.requestDirection(dir);
								}
							} else {
								if (dir != facing) {
									body.requestDirection(dir);
								}
							}
							this.end = false;
							game.timeScale = 1.00001f;
							body.speedScale = 1.0f;
							body.moveMode = 1;
							body.flags |= 1;
						} else if (!this.end) {
							game.timeScale = 2.0f;
							body.speedScale = 0.3f;
							this.end = true;
						}
					}
				} else if ((body.dirtyFlags & 4) == 0) {
					// A blocked combatant other than tier 2 keeps approaching until dirty bit 4
					// shows.
					game.updateApproach();
				}
			} else{
					
				if (game.tier == 2) {
				
					// If handleInput handles nothing, a waiting combatant in reach moves to
					// moveState phase 3. A waiting one out of reach, or any non-waiting one,
					// steers from input.
					if (!game.handleInput()) {
						if (game.waiting){
							if(game.isOutOfReach()) {
								followInput();
							} else {
								this.game.nextState = this.moveState;
								moveState.phase = 3;
							}
						}else{			
							if (game.engaged) {
								followInput();
							}else{
								followInput();
							}
						}
					}

				} else if (game.tier == 1) {
					if (game.waiting) {
						game.decideBehavior();
					} else {
						game.updateBehavior();
					}
				}
				return null;
			}

			}else{
				if (game.waiting && game.tier == 1) {
					game.decideBehavior();
				}
			}
			
		return null;
	}
	
	
	public final void leave() {
		body.flags &= ~4;
		game.timeScale = 1.00001f;
		body.speedScale = 1.0f;
	}
	
	public final int signal(final int event) {
		// Once end is set, event is ignored and the next state depends on waiting and tier; event 5
		// only swaps tracks while the node is still running.
		if(end){
			// Once end is set, a waiting tier 1 combatant chases when out of reach and otherwise
			// turns in place through moveState phase 3.
			if(game.waiting){
				if(game.tier == 1) {
						if(this.game.isOutOfReach()){
							 this.game.nextState = this.chaseState;
						}else{
							game.nextState = this.moveState;
					        moveState.phase =3;
						}

				}else{
					game.chaseRival();
					
				}	
				
				game.timeScale = 1.00001f;
			}else{
				 this.game.nextState = this.chaseState;
				
			game.timeScale = 1.00001f;
			}
		}else if (event == 5) {
			// Event 5 replays the current and overlay tracks, and a blocked tier 2 combatant acts
			// again while its rival waits.
			game.pendingTrack=game.currentTrack;
			game.queuedTrack=game.overlayTrack;
			if (game.blocked) {
				if (game.tier == 2) {
					if (this.rival != null && this.rival.waiting) {
						game.handleAction();
					}
				}
			}
		}
		
		return 0;
	} 

	@Override
	public final void detach() {
		super.detach() ;
		ball=null;
		blockGroup = null;
		chaseState=null;
		game=null;
		rival = null;
		walkAnim = null;
		standAnim = null;
		blockAnim = null;
		body = null;
		moveState=null;
	}
	
}
