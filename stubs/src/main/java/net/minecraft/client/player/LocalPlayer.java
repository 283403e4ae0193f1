// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer: marks that the client has joined a world.
package net.minecraft.client.player;

public class LocalPlayer {
}
