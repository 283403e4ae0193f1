// Stand-in for Forge 47's net.minecraftforge.fml.LogicalSide: the logical side of an event.
package net.minecraftforge.fml;

public enum LogicalSide { CLIENT, SERVER }
