package com.gardelin.game.menu;

/**
 * Device switch of the loading and character-select screens: the alternate label placement and
 * the plain yes/no labels of the character-select dialog.
 */
public final class DeviceProfile {
   public static boolean altLayout = false;
}
