// Stand-in for the game's net.minecraft.util.EnumActionResult (1.12.2).
package net.minecraft.util;

public enum EnumActionResult { SUCCESS, PASS, FAIL }
