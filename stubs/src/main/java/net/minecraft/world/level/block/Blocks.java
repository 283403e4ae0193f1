// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// The game's destroy speeds and light levels; AIR, BEDROCK, WATER, RED_BED, OAK_PLANKS and IRON_DOOR are for the stand-in game.
public final class Blocks {
    /**
     * Blocks are only gathered into ALL, in declaration order, and enter a registry once
     * registerAll runs, unlike the game, whose Blocks registers each one as its field is set.
     */
    private static final Map<String, Block> ALL = new LinkedHashMap<>();
    public static final Block AIR = block("air", 0F, 0, 0, false), BEDROCK = full("bedrock", -1F), WATER = block("water", 100F, 0, 0, false),
            RED_BED = reg("red_bed", new BedBlock()), OAK_PLANKS = full("oak_planks", 2F), IRON_DOOR = block("iron_door", 5F, 1, 0, false),
            f_50069_ = full("stone", 1.5F), f_50122_ = full("granite", 1.5F), f_50228_ = full("diorite", 1.5F),
            f_50334_ = full("andesite", 1.5F), f_152550_ = full("deepslate", 3F), f_152496_ = full("tuff", 1.5F),
            f_152497_ = full("calcite", 0.75F), f_152537_ = full("dripstone_block", 1.5F), f_50440_ = full("grass_block", 0.6F),
            f_50493_ = full("dirt", 0.5F), f_50546_ = full("coarse_dirt", 0.5F), f_152549_ = full("rooted_dirt", 0.5F),
            f_152481_ = block("dirt_path", 0.65F, 1, 0, false), f_50093_ = block("farmland", 0.6F, 1, 0, false),
            f_50599_ = full("podzol", 0.5F), f_50195_ = full("mycelium", 0.6F), f_152544_ = full("moss_block", 0.1F),
            f_220864_ = block("mud", 0.5F, 1, 0, false), f_50129_ = full("clay", 0.6F), f_49994_ = full("gravel", 0.6F),
            f_49992_ = full("sand", 0.5F), f_49993_ = full("red_sand", 0.5F), f_50062_ = full("sandstone", 0.8F),
            f_50394_ = full("red_sandstone", 0.8F), f_50134_ = full("netherrack", 0.4F), f_50137_ = full("basalt", 1.25F),
            f_50730_ = full("blackstone", 1.5F), f_50125_ = block("snow", 0.1F, 0, 0, false), f_50127_ = full("snow_block", 0.2F),
            f_152499_ = block("powder_snow", 0.25F, 0, 0, false), f_50126_ = full("ice", 0.5F), f_50354_ = full("packed_ice", 0.5F),
            f_50568_ = full("blue_ice", 2.8F),
            f_50087_ = block("chest", 2.5F, 1, 0, true), f_50325_ = block("trapped_chest", 2.5F, 1, 0, true),
            f_50618_ = block("barrel", 2.5F, 2, 0, true), f_50265_ = block("ender_chest", 22.5F, 1, 7, true),
            f_50091_ = full("crafting_table", 2.5F), f_50255_ = block("brewing_stand", 0.5F, 1, 1, true),
            f_50322_ = block("anvil", 5F, 1, 0, false), f_50323_ = block("chipped_anvil", 5F, 1, 0, false),
            f_50324_ = block("damaged_anvil", 5F, 1, 0, false), f_50623_ = block("grindstone", 2F, 1, 0, false),
            f_50094_ = reg("furnace", new AbstractFurnaceBlock()), f_50619_ = reg("smoker", new AbstractFurnaceBlock()),
            f_50620_ = reg("blast_furnace", new AbstractFurnaceBlock()),
            f_50683_ = block("campfire", 2F, 1, 15, true), f_50684_ = block("soul_campfire", 2F, 1, 10, true),
            f_50081_ = block("torch", 0F, 0, 14, false), f_50082_ = block("wall_torch", 0F, 0, 14, false),
            f_50139_ = block("soul_torch", 0F, 0, 10, false), f_50140_ = block("soul_wall_torch", 0F, 0, 10, false),
            f_50174_ = block("redstone_torch", 0F, 0, 7, false), f_50123_ = block("redstone_wall_torch", 0F, 0, 7, false),
            f_50681_ = block("lantern", 3.5F, 1, 15, false), f_50682_ = block("soul_lantern", 3.5F, 1, 10, false),
            f_50144_ = block("jack_o_lantern", 1F, 2, 15, false), f_50386_ = block("sea_lantern", 0.3F, 2, 15, false);

    private static Block reg(String name, Block block) {
        ALL.put(name, block);
        return block;
    }

    private static Block block(String name, float destroySpeed, int shape, int light, boolean blockEntity) {
        return reg(name, new Block(destroySpeed, shape, light, blockEntity, Map.of()));
    }

    private static Block full(String name, float destroySpeed) { return block(name, destroySpeed, 2, 0, false); }

    // Called once by BuiltInRegistries to fill its BLOCK registry.
    public static void registerAll(Registry<Block> registry) {
        ResourceKey<Registry<Block>> key = ResourceKey.createRegistryKey(new ResourceLocation("block"));
        ALL.forEach((name, block) -> registry.register(ResourceKey.m_135785_(key, new ResourceLocation(name)), block));
    }
}
