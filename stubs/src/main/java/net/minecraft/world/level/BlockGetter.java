// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    // Walks the blocks the segment passes through, in order, and hits the first one with a collision shape.
    default BlockHitResult m_45547_(ClipContext c) {
        // The result holds only a hit type, without the game's hit position, face or block, and
        // the context's block and fluid modes are ignored.
        Vec3 a = c.from;
        double[] start = {a.f_82479_, a.f_82480_, a.f_82481_};
        double[] d = {c.to.f_82479_ - start[0], c.to.f_82480_ - start[1], c.to.f_82481_ - start[2]};
        int[] cell = new int[3], end = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = Mth.m_14107_(start[i]);
            end[i] = Mth.m_14107_(start[i] + d[i]);
            step[i] = (int) Math.signum(d[i]);
            delta[i] = step[i] == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d[i]);
            next[i] = step[i] == 0 ? Double.MAX_VALUE : (step[i] > 0 ? cell[i] + 1 - start[i] : start[i] - cell[i]) * delta[i];
        }
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) {
                return new BlockHitResult(HitResult.Type.BLOCK);
            }
            int i = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            if (cell[0] == end[0] && cell[1] == end[1] && cell[2] == end[2] || next[i] > 1.0) {
                return new BlockHitResult(HitResult.Type.MISS);
            }
            cell[i] += step[i];
            next[i] += delta[i];
        }
    }
}
