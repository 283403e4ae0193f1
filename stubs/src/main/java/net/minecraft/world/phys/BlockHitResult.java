// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.BlockHitResult: only what They Are Legion and the stand-in game call.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    /**
     * Only the hit type is kept; the game's also holds location, face and block position.
     */
    public BlockHitResult(Type type) {
        super(type);
    }
}
