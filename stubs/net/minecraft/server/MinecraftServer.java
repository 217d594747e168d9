// Stand-in for the game's net.minecraft.server.MinecraftServer (1.12.2): holds the player list.
package net.minecraft.server;

import net.minecraft.server.management.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();

    public PlayerList func_184103_al() { return playerList; }
}
