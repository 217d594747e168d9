/*
 * Default proxy whose hooks do nothing; ClientProxy overrides both of them.
 */
package ixrilor.proxy;

public class CommonProxy {

    public void preInit() { }

    public void handleWaterSection(int dimension, long key, byte[] heights) { }
}
