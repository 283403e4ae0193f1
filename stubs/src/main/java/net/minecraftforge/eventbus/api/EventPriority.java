// Stand-in for Forge 47's net.minecraftforge.eventbus.api.EventPriority: listeners run in this order (only the two the mod names).
package net.minecraftforge.eventbus.api;

public enum EventPriority { NORMAL, LOWEST }
