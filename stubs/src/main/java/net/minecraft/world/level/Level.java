// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: a flat world (bedrock, stone, dirt, grass block at y 63) whose
// changed blocks are kept in a map, its entities, collision and entity queries, heightmap, time and daylight.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Blocks come from fixed flat layers unless changed, and entities from one list, not chunks.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public final RandomSource f_46441_ = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registries;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long time;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registries) {
        this.dimension = dimension;
        this.registries = registries;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public RegistryAccess m_9598_() {
        return registries;
    }

    public long m_46467_() {
        return time;
    }

    /**
     * Day is ticks 0 to 12999 of each 24000; the game judges it by sky darkening instead.
     */
    public boolean isDay() {
        return time % 24000L < 13000L;
    }

    public int m_141937_() {
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    public int m_5736_() {
        return 63;
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        return Biome.PLAINS;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (y < -64 || y >= 320) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState changed = blocks.get(pos.m_121878_());
        if (changed != null) {
            return changed;
        }
        Block block = y == -64 ? Blocks.BEDROCK : y < 59 ? Blocks.f_50069_ : y < 63 ? Blocks.f_50493_ : y == 63 ? Blocks.f_50440_ : Blocks.AIR;
        return block.defaultBlockState();
    }

    /**
     * A new block entity is made per call; the game returns the stored one.
     */
    public BlockEntity m_7702_(BlockPos pos) {
        return m_8055_(pos).hasBlockEntity() ? new BlockEntity() : null;
    }

    public void setBlock(BlockPos pos, BlockState state) {
        if (pos.m_123342_() >= -64 && pos.m_123342_() < 320) {
            blocks.put(pos.m_121878_(), state);
            columnTops.merge(column(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        }
    }

    /**
     * The drop flag is ignored; the game drops the block's items when it is true.
     */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        if (m_8055_(pos).m_60795_()) {
            return false;
        }
        setBlock(pos, Blocks.AIR.defaultBlockState());
        return true;
    }

    private static long column(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    // The position above the highest block that has a collision shape or a fluid.
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        int x = pos.m_123341_(), z = pos.m_123343_();
        for (int y = Math.max(63, columnTops.getOrDefault(column(x, z), 63)); y >= -64; y--) {
            BlockPos at = new BlockPos(x, y, z);
            if (solidAt(at) || !m_6425_(at).m_76178_()) {
                return at.m_7494_();
            }
        }
        return new BlockPos(x, -64, z);
    }

    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_();
    }

    public boolean solidAt(BlockPos pos) {
        return !m_8055_(pos).m_60812_(this, pos).m_83281_();
    }

    public List<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (int x = Mth.m_14107_(box.f_82288_); x < Mth.m_14165_(box.f_82291_); x++) {
            for (int y = Mth.m_14107_(box.f_82289_); y < Mth.m_14165_(box.f_82292_); y++) {
                for (int z = Mth.m_14107_(box.f_82290_); z < Mth.m_14165_(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
                    if (!shape.m_83281_()) {
                        shapes.add(shape);
                    }
                }
            }
        }
        return shapes;
    }

    public boolean m_186437_(Entity entity, AABB box) {
        return !m_186434_(entity, box).isEmpty();
    }

    /**
     * Only blocks count here; the game also checks entities and the world border.
     */
    public boolean m_45756_(Entity entity, AABB box) {
        return m_186434_(entity, box).isEmpty();
    }

    public boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    public boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    /**
     * Always adds and returns true, even for an entity already present, unlike a game server
     * level.
     */
    public boolean m_7967_(Entity entity) {
        entities.add(entity);
        return true;
    }

    // A removed entity leaves the level's entities at once, as it leaves the game's entity storage.
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6443_(Entity.class, box, entity -> entity != except);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
