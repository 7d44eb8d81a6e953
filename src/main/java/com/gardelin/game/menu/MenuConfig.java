package com.gardelin.game.menu;

/**
 * Main-menu switch: the page title drawn 50 px left and 15 px up of its table position.
 */
public final class MenuConfig {
   public static boolean compactTitle = false;
}
