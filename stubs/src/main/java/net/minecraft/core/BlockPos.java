// Stand-in for Minecraft 1.20.1's net.minecraft.core.BlockPos: only what They Are Legion and the stand-in game call.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos m_274446_(Vec3 p) {
        return m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    // 26 bits x, 26 bits z, 12 bits y
    public long m_121878_() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }

    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }

    public BlockPos m_7494_() { return m_6630_(1); }

    public BlockPos m_7495_() { return m_6625_(1); }

    public BlockPos m_121945_(Direction d) { return m_7918_(d.x, d.y, d.z); }

    public BlockPos m_7949_() { return this; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
