// Stand-in for the game's net.minecraft.util.EnumHand (1.12.2).
package net.minecraft.util;

public enum EnumHand { MAIN_HAND, OFF_HAND }
