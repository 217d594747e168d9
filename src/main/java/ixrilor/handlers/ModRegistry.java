/*
 * Registers the mod's still water, flowing water, fountain and drain blocks on Forge's registry
 * events, plus item forms of the fountain and drain. It also rewires two vanilla objects by
 * reflection: Forge's water fluid is pointed at the still water block, and the vanilla water
 * bucket at the flowing one. Forge fires block registration before item registration, and the item
 * handler relies on the static block fields that the block handler fills.
 */
package ixrilor.handlers;

import ixrilor.Ixrilor;
import ixrilor.block.BlockDrain;
import ixrilor.block.BlockIxrilorFlowingWater;
import ixrilor.block.BlockIxrilorWater;
import ixrilor.block.BlockFountain;

import java.lang.reflect.Field;

import net.minecraft.block.Block;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemBucket;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

@Mod.EventBusSubscriber(modid = "ixrilor")
public class ModRegistry {

	public static BlockFountain FOUNTAIN;
	public static BlockDrain DRAIN;

	/**
	 * This is kept between the two events only so that registerItemEvent can put it into the water
	 * bucket.
	 */
	private static BlockIxrilorFlowingWater flowingWater;

	@SubscribeEvent
	public static void registerBlockEvent(RegistryEvent.Register<Block> event) {
		BlockIxrilorWater water = new BlockIxrilorWater();
		event.getRegistry().register(water);

		flowingWater = new BlockIxrilorFlowingWater();
		event.getRegistry().register(flowingWater);

		FOUNTAIN = new BlockFountain();
		event.getRegistry().register(FOUNTAIN);

		DRAIN = new BlockDrain();
		event.getRegistry().register(DRAIN);

		bindForgeWater(water);
	}

	// Points Forge's water fluid at Ixrilor's water block by setting its private block field through reflection.
	private static void bindForgeWater(Block water) {
		// A failed lookup is logged and not rethrown, so loading goes on with Forge's water fluid
		// not bound to this block.
		try {
			Field block = Fluid.class.getDeclaredField("block");
			block.setAccessible(true);
			block.set(FluidRegistry.WATER, water);
		}
		catch (ReflectiveOperationException ex) {
			Ixrilor.LOGGER.error("Could not bind Forge's water fluid to Ixrilor water", ex);
		}
	}

	@SubscribeEvent
	public static void registerItemEvent(RegistryEvent.Register<Item> event) {
		ReflectionHelper.setPrivateValue(ItemBucket.class, (ItemBucket) Items.field_151131_as, flowingWater, "containedBlock", "field_77876_a"); // Bucket contains flowing instead of still water

		// Each item block takes its block's registry name, so registerBlockEvent must already have
		// set these fields.
		event.getRegistry().register(new ItemBlock(FOUNTAIN).setRegistryName(FOUNTAIN.getRegistryName()));
		event.getRegistry().register(new ItemBlock(DRAIN).setRegistryName(DRAIN.getRegistryName()));
	}

}
