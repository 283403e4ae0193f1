// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.HitResult: only what They Are Legion and the stand-in game call.
package net.minecraft.world.phys;

public abstract class HitResult {
    private final Type type;

    protected HitResult(Type type) {
        this.type = type;
    }

    public Type m_6662_() { return type; }

    /**
     * No ENTITY here, unlike the game's HitResult.Type.
     */
    public enum Type { MISS, BLOCK }
}
