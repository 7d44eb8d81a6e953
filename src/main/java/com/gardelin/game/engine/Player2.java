package com.gardelin.game.engine;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

import com.gardelin.engine.scene.WrappedScene;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.menu.MenuScreen;

/**
 * Character select (scene 3): the highlighted character turning in its own world under the
 * MenuScreen overlay. The overlay reports through action (1 highlight moved, 2 chosen, 3 leave)
 * and selection (0..4, an index into GameScreen.characterFiles).
 */
public final class Player2 extends WrappedScene {
   /** Written by MenuScreen.load: the preview's corner and a second anchor. */
   public short playerSlotX, playerSlotY, gameSlotX, gameSlotY;
   /** Written by MenuScreen.load while GameEngine.useLayoutOffsets: text rows 12 to 15. */
   public int layoutX1, layoutY1, layoutX2, layoutX3, layoutY3, layoutX4;
   public byte action, selection;
   private World world;
   private Combatant shown;
   private int angle;
   private int next;

   public Player2(GameEngine engine) {
      super(engine, new MenuScreen(engine));
      ((MenuScreen) this.inner).setPlayer(this);
   }

   /** Loads the first character; the overlay has loaded before. */
   public final void loadSelf() {
      this.show(this.selection);
      this.mode = 2;
   }

   public final void handleInput(int steps) {
      switch (this.action) {
      case 1:
         this.show(this.selection);
         break;
      case 2:
         GameEngine.playerCharacter = this.selection;
         this.next = 4;
         this.mode = 3;
         break;
      case 3:
         this.next = 2;
         this.mode = 3;
         break;
      default:
      }
      this.action = 0;
      if (this.shown != null && this.shown.skinnedMesh != null) {
         this.angle = (this.angle + 3 * steps) % 360;
         this.shown.skinnedMesh.setOrientation(this.angle, 0.0F, 1.0F, 0.0F);
      }
   }

   /** A fresh world with a camera and the type-3 (display-only) combatant of the character. */
   private void show(int character) {
      this.releaseShown();
      this.world = new World();
      Camera camera = new Camera();
      camera.setPerspective(45.0F, this.engine.canvas.getWidth() / 230.0F, 1.0F, 1000.0F);
      camera.setTranslation(0.0F, 90.0F, 300.0F);
      this.world.addChild(camera);
      this.world.setActiveCamera(camera);
      // controller kind -1: no match controller
      this.shown = new Combatant(this, (byte) 3, (byte) -1, (byte) 0);
      try {
         this.shown.load(GameScreen.characterFiles[character]);
         this.world.addChild(this.shown.skinnedMesh);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   private void releaseShown() {
      if (this.shown != null) {
         this.shown.release();
         this.shown = null;
      }
   }

   public final void drawSelf(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.engine.canvas.getWidth(), this.engine.canvas.getHeight());
      Graphics3D g3d = Graphics3D.getInstance();
      g3d.bindTarget(g);
      try {
         g3d.setViewport(this.playerSlotX, this.playerSlotY, this.engine.canvas.getWidth(), ((GameEngine) this.engine).viewHeight);
         g3d.render(this.world);
      } finally {
         g3d.releaseTarget();
      }
   }

   /** Teardown: hands the next scene (4 the match, 2 the main menu) to the engine. */
   public final void teardownSelf() {
      this.visible = false;
      this.releaseShown();
      this.world = null;
      this.engine.nextScene = this.next;
   }
}
