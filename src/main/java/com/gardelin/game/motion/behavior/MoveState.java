/*
 * Moves a waiting combatant around its rival. init picks tracks from phase: 1 runs with zeroed
 * velocity, and 3 turns and then idles. For tier 2, step turns input direction bits into velocity
 * and faces the rival every step. signal counts frames and, once the turn finishes, hands off to
 * chaseRival. Other nodes set phase before switching here, and step sets nextState to this node to
 * re-enter with a new phase.
 */
package com.gardelin.game.motion.behavior;

import com.scene.SceneNode;
import com.gardelin.game.combatant.ActorMotion;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.AnimatedCopy;

/**
 * Movement node built with index 4. link() must run before init so velocity, actor, target and
 * the tracks are set.
 */
public final class MoveState extends SceneNode {
	
	private Combatant game;
	/**
	 * Refers to the combatant's own step array, so writes here move the combatant; only components
	 * 0 and 2 are written.
	 */
	private float[] velocity;
	private float[] target;
	private ActorMotion actor;
	private AnimatedCopy runAnim;
	private AnimatedCopy idleAnim;
	private AnimatedCopy turnAnim;
	private int frames;
	public byte phase;
	public boolean moving;
	
	
	public MoveState(Combatant c) {
		super(4, c);
		this.game=c;
		this.phase= 0;
	}
	
	public final void link(){
		velocity=game.step;
		actor=game.mover;
		// Keeps the rival's position array, so each step faces wherever the rival currently is.
		target=game.rival.position;		
		runAnim=game.tracks[4];		
		idleAnim=game.tracks[7];	
		turnAnim=game.tracks[6];
	}
	
	public final void init(){
		game.timeScale = 1.00001f;
		this.moving = false;
		this.frames = 0;
		// Phases other than 1 and 3 only get the resets above.
		switch (this.phase){
	    default:
	       break;
	
	      case 1:
	    	  game.pendingTrack=runAnim;
	    	  velocity[2] = 0.0f;
	    	  velocity[0] = 0.0f;
		      frames = 0;
		      break;
	      case 3:
		      game.pendingTrack = turnAnim;
		      game.queuedTrack=idleAnim;
		      actor.flags |= 1;
		      actor.speedScale = 1.5f;
		      break;          
		 }
	}	
	
	public final SceneNode step() {
		if(!game.waiting){
			game.enterIdle();		
		} else {
			// When turn track 6 reports dirty bit 4, the body stops at double time and moving is
			// set, so signal starts chasing.
			if((game.currentTrack.id==6)&&((actor.dirtyFlags & 4)!=0)){
				game.timeScale = 2.0f;
				actor.speedScale = 0.0f;
				this.moving = true;			
				
			}
				
			if(game.tier == 1) {
				game.decideBehavior();
			}else 
			if(game.tier == 2) {
				if(!game.handleInput()){
					final byte dir=game.computeStanceBits();
					if(dir!=0){
						// Single bits 1, 2, 4 and 8 give speed 3 on one axis; pairs give 1.5 on
						// both. For example, dir 9 is 1|8 and yields (1.5, 1.5). Other values keep
						// the old velocity.
						switch (dir) {
						case 1:
							this.velocity[0] = 3.0f;
							this.velocity[2] = 0.0f;
							break;

						case 2:
							this.velocity[0] = -3.0f;
							this.velocity[2] = 0.0f;
							break;						

						case 4:
							this.velocity[0] = 0.0f;
							this.velocity[2] = -3.0f;
							break;			
					
				
						case 8:
							this.velocity[0] = 0.0f;
							this.velocity[2] = 3.0f;
							break;
				
						
							
							case 6:
								this.velocity[0] = -1.5f;
								this.velocity[2] = -1.5f;
							break;
					
							case 10:
								this.velocity[0] = -1.5f;
								this.velocity[2] = 1.5f;
								break;
							case 9:
								this.velocity[0] = 1.5f;
								this.velocity[2] = 1.5f;
								break;
							case 5:
								this.velocity[0] = 1.5f;
								this.velocity[2] = -1.5f;
								break;
								
							default:
								break;
						}			

						// Out of reach starts a chase; otherwise the node re-enters once in phase
						// 3, and later steps only clear moving.
						if(game.isOutOfReach()){
							game.startChase(dir);
						}else		
							
							if (this.phase != 3) {
							this.phase = 3;
							game.nextState = this;
						
									
							actor.moveMode=32;
						} else {
							this.moving = false;
	
							actor.moveMode=32;
							 
						}
						
											 
						} else if (game.closing >= 1225.0f && frames >= 2) {
						// With no input, idling needs closing of at least 1225 and at least two
						// signals since init; otherwise the node re-enters once in phase 1.
						game.enterIdle();
					} else if (phase != 1) {
						this.phase = 1;
						game.nextState = this;
					}
				
				}
				// Runs for tier 2 on every step, whether or not handleInput handled something.
				actor.faceToward(target[0], target[2]);	
			
		
		}
				}	
			
		
		return null;
	}
			
	
	
	public final void leave() {
		game.timeScale = 1.00001f;
		// Zeroing velocity here stops the shared step vector from moving the combatant after this
		// node.
		velocity[2] = 0.0f;
		velocity[0] = 0.0f;
	}
	
	public final int signal(final int event) {
		// Counts signals since init, which reset it; step reads it before allowing idle.
		frames++;
		if(moving) {
		  game.chaseRival();
		} else {
			game.pendingTrack=game.currentTrack;
			game.queuedTrack=game.overlayTrack;
		}
		return 0;
	}

	@Override
	public final void detach() {
		super.detach();
		this.game = null;
		this.velocity = null;
		this.target =null;
		actor =null;
		this.runAnim =null;
		this.idleAnim =null;
		this.turnAnim =null;
	}  
	
}
