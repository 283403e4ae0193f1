/*
 * Decides whether a horde may damage a block, and if it may, how hard the block is to break.
 * environmentDamageDecision runs an ordered chain of rejection checks, and each check can end with
 * a BlockDamageDecision carrying a BlockDamageRejectReason. A block that passes every check gets a
 * DamageClass from its registry path and destroy speed, wrapped in an accepted BlockDamageProfile.
 * Player-placed tracking in HordeSavedData is consulted alongside the natural-terrain list, so
 * natural-looking blocks a player placed stay damageable. isConstructedWallSurface reuses that
 * terrain test to judge whether the blocks under a surface look built.
 */
package com.pelvodor.theyarelegion.simulation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class HordeBlockClassifier {
    private HordeBlockClassifier() {
    }

    /**
     * Collapses the decision to its profile, which is empty for every rejection, so the reason is
     * lost to callers of this method.
     */
    public static Optional<BlockDamageProfile> environmentDamageProfile(ServerLevel level, BlockPos pos, BlockState state) {
        return environmentDamageDecision(level, pos, state).profile();
    }

    /**
     * The first failing check names the reason, so the order decides what is reported; for
     * example, a block that has a block entity and a negative destroy speed reports BLOCK_ENTITY,
     * not UNBREAKABLE.
     */
    public static BlockDamageDecision environmentDamageDecision(ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.m_46749_(pos)) {
            return BlockDamageDecision.rejected(BlockDamageRejectReason.UNLOADED);
        }
        if (state.m_60795_()) {
            return BlockDamageDecision.rejected(BlockDamageRejectReason.AIR);
        }
        if (!state.m_60819_().m_76178_()) {
            return BlockDamageDecision.rejected(BlockDamageRejectReason.FLUID);
        }
        if (state.m_60812_(level, pos).m_83281_()) {
            return BlockDamageDecision.rejected(BlockDamageRejectReason.NO_COLLISION);
        }
        if (level.m_7702_(pos) != null) {
            return BlockDamageDecision.rejected(BlockDamageRejectReason.BLOCK_ENTITY);
        }

        // Only a negative value rejects; a destroy speed of exactly zero passes and, without a
        // name match, classify places it in FRAGILE.
        float destroySpeed = state.m_60800_(level, pos);
        if (destroySpeed < 0.0F) {
            return BlockDamageDecision.rejected(BlockDamageRejectReason.UNBREAKABLE);
        }

        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // A null registry key becomes an empty path, which matches no protected or name rule, so
        // such a block is classified by hardness alone.
        String path = key == null ? "" : key.m_135815_();
        if (isProtectedPath(path)) {
            return BlockDamageDecision.rejected(BlockDamageRejectReason.PROTECTED);
        }
        // Natural terrain is rejected only when it is not recorded as player-placed; player-placed
        // terrain continues, and both flags are kept in the profile.
        boolean playerPlaced = HordeSavedData.get(level).isPlayerPlacedBlock(pos);
        boolean naturalTerrain = isLikelyNaturalTerrainBlock(state);
        if (naturalTerrain && !playerPlaced) {
            return BlockDamageDecision.rejected(BlockDamageRejectReason.NATURAL_TERRAIN);
        }

        DamageClass damageClass = classify(path, destroySpeed);
        return BlockDamageDecision.accepted(new BlockDamageProfile(
                damageClass.label,
                damageClass.multiplier,
                naturalTerrain,
                playerPlaced
        ));
    }

    /**
     * Applies the NATURAL_TERRAIN test on its own, without the loaded, air, fluid, collision,
     * block entity or protection checks.
     */
    public static boolean isNaturalTerrainNotPlayerPlaced(ServerLevel level, BlockPos pos, BlockState state) {
        return isLikelyNaturalTerrainBlock(state) && !HordeSavedData.get(level).isPlayerPlacedBlock(pos);
    }

    /**
     * Depth is clamped to at least 1, so a verticalDepth of 0 or -3 still scans one block below
     * the surface.
     */
    public static boolean isConstructedWallSurface(ServerLevel level, BlockPos surface, int verticalDepth) {
        int depth = Math.max(1, verticalDepth);
        // When the saved data already records nearby construction under the surface, the block
        // scan is skipped.
        if (HordeSavedData.get(level).hasPlayerPlacedConstructionNear(surface.m_7495_(), 2, depth, 1)) {
            return true;
        }

        // Scans downward starting one block below the surface; air, collisionless and
        // natural-terrain blocks are skipped, and the first other block counts as construction.
        for (int dy = 1; dy <= depth; dy++) {
            BlockPos blockPos = surface.m_6625_(dy);
            BlockState state = level.m_8055_(blockPos);
            if (state.m_60795_() || state.m_60812_(level, blockPos).m_83281_() || isLikelyNaturalTerrainBlock(state)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Pure membership test against a fixed list of Blocks constants, with no tag or name matching,
     * so any block outside the list is not treated as natural terrain.
     */
    public static boolean isLikelyNaturalTerrainBlock(BlockState state) {
        return state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_50546_)
                || state.m_60713_(Blocks.f_152549_)
                || state.m_60713_(Blocks.f_152481_)
                || state.m_60713_(Blocks.f_50093_)
                || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_50195_)
                || state.m_60713_(Blocks.f_152544_)
                || state.m_60713_(Blocks.f_220864_)
                || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_49992_)
                || state.m_60713_(Blocks.f_49993_)
                || state.m_60713_(Blocks.f_50062_)
                || state.m_60713_(Blocks.f_50394_)
                || state.m_60713_(Blocks.f_50069_)
                || state.m_60713_(Blocks.f_50122_)
                || state.m_60713_(Blocks.f_50228_)
                || state.m_60713_(Blocks.f_50334_)
                || state.m_60713_(Blocks.f_152550_)
                || state.m_60713_(Blocks.f_152496_)
                || state.m_60713_(Blocks.f_152497_)
                || state.m_60713_(Blocks.f_152537_)
                || state.m_60713_(Blocks.f_50134_)
                || state.m_60713_(Blocks.f_50137_)
                || state.m_60713_(Blocks.f_50730_)
                || state.m_60713_(Blocks.f_50125_)
                || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50126_)
                || state.m_60713_(Blocks.f_50354_)
                || state.m_60713_(Blocks.f_50568_);
    }

    /**
     * Uses substring matching, so a path containing any of these words anywhere is protected; only
     * "_bed" must appear at the end.
     */
    private static boolean isProtectedPath(String path) {
        return path.contains("bedrock")
                || path.contains("barrier")
                || path.contains("command_block")
                || path.contains("structure_block")
                || path.contains("jigsaw")
                || path.contains("end_portal")
                || path.contains("nether_portal")
                || path.contains("reinforced_deepslate")
                || path.endsWith("_bed");
    }

    // Name matches win in this order; hardness only decides for unmatched blocks.
    private static DamageClass classify(String path, float destroySpeed) {
        // FRAGILE is tested before WOOD, so a path such as "bamboo_planks" matches "bamboo" here
        // and never reaches the planks rule.
        if (path.contains("leaves") || path.contains("glass") || path.contains("pane") || path.contains("bamboo") || path.contains("scaffolding")) {
            return DamageClass.FRAGILE;
        }
        // Doors and trapdoors count as wood only when the path lacks "iron" and "copper"; those
        // paths reach the METAL rule instead.
        if (path.contains("log") || path.contains("wood") || path.contains("planks") || path.contains("fence")
                || ((path.contains("door") || path.contains("trapdoor")) && !path.contains("iron") && !path.contains("copper"))
                || path.contains("ladder") || path.contains("sign")) {
            return DamageClass.WOOD;
        }
        // "sand" is excluded when the path contains "sandstone", so sandstone falls through to the
        // STONE rule via its "stone" or "sandstone" match.
        if (path.contains("dirt") || path.contains("grass_block") || (path.contains("sand") && !path.contains("sandstone")) || path.contains("gravel")
                || path.contains("clay") || path.contains("mud") || path.contains("snow")) {
            return DamageClass.EARTH;
        }
        // METAL is tested before STONE, so "deepslate_diamond_ore" matches "diamond" and becomes
        // METAL rather than STONE.
        if (path.contains("iron") || path.contains("copper") || path.contains("gold") || path.contains("diamond")
                || path.contains("netherite") || path.contains("anvil")) {
            return DamageClass.METAL;
        }
        if (path.contains("stone") || path.contains("cobble") || path.contains("brick") || path.contains("deepslate")
                || path.contains("blackstone") || path.contains("concrete") || path.contains("terracotta")
                || path.contains("basalt") || path.contains("sandstone")) {
            return DamageClass.STONE;
        }
        // Hardness bands apply only to unmatched paths: up to 0.6 is FRAGILE, up to 1.5 is WOOD,
        // and up to 3.0 is STONE. For example, a destroy speed of 2.0 gives STONE with a
        // multiplier of 4.5.
        if (destroySpeed <= 0.6F) {
            return DamageClass.FRAGILE;
        }
        if (destroySpeed <= 1.5F) {
            return DamageClass.WOOD;
        }
        if (destroySpeed <= 3.0F) {
            return DamageClass.STONE;
        }
        return DamageClass.METAL;
    }

    /**
     * The label becomes the profile name and the multiplier is copied into the profile;
     * multipliers rise from FRAGILE to METAL.
     */
    private enum DamageClass {
        FRAGILE("fragile", 0.45D),
        WOOD("wood", 1.0D),
        EARTH("earth", 1.35D),
        STONE("stone", 4.5D),
        METAL("metal", 12.0D);

        private final String label;
        private final double multiplier;

        DamageClass(String label, double multiplier) {
            this.label = label;
            this.multiplier = multiplier;
        }
    }

    public record BlockDamageProfile(
            String name,
            double multiplier,
            boolean naturalTerrain,
            boolean playerPlaced
    ) {
    }

    /**
     * The two factories set exactly one component, and accepted() tests only whether the profile
     * is present.
     */
    public record BlockDamageDecision(
            BlockDamageProfile acceptedProfile,
            BlockDamageRejectReason rejection
    ) {
        public static BlockDamageDecision accepted(BlockDamageProfile profile) {
            return new BlockDamageDecision(profile, null);
        }

        public static BlockDamageDecision rejected(BlockDamageRejectReason reason) {
            return new BlockDamageDecision(null, reason);
        }

        public boolean accepted() {
            return acceptedProfile != null;
        }

        public Optional<BlockDamageProfile> profile() {
            return Optional.ofNullable(acceptedProfile);
        }
    }

    /**
     * Each label is a camelCase string exposed through label(), separate from the constant name.
     */
    public enum BlockDamageRejectReason {
        UNLOADED("unloaded"),
        AIR("air"),
        FLUID("fluid"),
        NO_COLLISION("noCollision"),
        BLOCK_ENTITY("blockEntity"),
        UNBREAKABLE("unbreakable"),
        PROTECTED("protected"),
        NATURAL_TERRAIN("naturalTerrain");

        private final String label;

        BlockDamageRejectReason(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }
}
