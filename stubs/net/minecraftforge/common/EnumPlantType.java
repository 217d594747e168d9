// Stand-in for Forge's net.minecraftforge.common.EnumPlantType (1.12.2): the kinds of ground a plant needs.
package net.minecraftforge.common;

public enum EnumPlantType {
    Plains, Desert, Beach, Cave, Water, Nether, Crop
}
