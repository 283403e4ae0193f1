// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: only what They Are Legion and the stand-in game call.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    protected final Level level;
    private double x, y, z;
    private float yRot, xRot;
    private AABB box;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean removed, noGravity;
    protected boolean onGround;
    public float f_19789_;
    public boolean f_19812_;
    private int remainingFireTicks;
    public boolean onFireFlag;
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        m_6034_(0.0D, 0.0D, 0.0D);
    }

    public String typeId() {
        return type.id;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public double m_20188_() {
        return y + type.eyeHeight;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public AABB m_20191_() {
        return box;
    }

    public float m_20205_() {
        return type.width;
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double half = type.width / 2.0D;
        box = new AABB(x - half, y, z - half, x + half, y + type.height, z + half);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public void m_146870_() {
        removed = true;
        level.removeEntity(this);
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_5830_() {
        double half = type.width * 0.4D, eye = m_20188_();
        return level.m_186437_(this, new AABB(x - half, eye - 5.0E-7D, z - half, x + half, eye + 5.0E-7D, z + half));
    }

    /**
     * Fire immunity is not checked, while the game's isOnFire is false for a fire-immune entity.
     */
    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    /**
     * The game shortens this time for a living entity with Fire Protection, but no such reduction
     * happens here.
     */
    public void setSecondsOnFire(int seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    // Moves along y, then x, then z, each axis stopping at the first solid block in the way.
    public void m_6478_(MoverType type, Vec3 move) {
        // Every solid block counts as a full cube and the mover type is ignored, while the game
        // uses each block's collision shape, steps up ledges and moves along z before x when z is
        // the larger.
        double[] b = {box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_};
        double dy = collide(b, 1, move.f_82480_), dx = collide(b, 0, move.f_82479_), dz = collide(b, 2, move.f_82481_);
        onGround = move.f_82480_ < 0.0D && dy > move.f_82480_;
        m_6034_(x + dx, y + dy, z + dz);
    }

    private double collide(double[] b, int axis, double d) {
        if (d == 0.0D) {
            return 0.0D;
        }
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        int[] c = new int[3];
        for (c[axis] = Mth.m_14107_(Math.min(b[axis], b[axis] + d)); c[axis] <= Mth.m_14107_(Math.max(b[axis + 3], b[axis + 3] + d)); c[axis]++) {
            for (c[u] = Mth.m_14107_(b[u]); c[u] < Mth.m_14165_(b[u + 3]); c[u]++) {
                for (c[v] = Mth.m_14107_(b[v]); c[v] < Mth.m_14165_(b[v + 3]); c[v]++) {
                    if (level.solidAt(new BlockPos(c[0], c[1], c[2]))) {
                        if (d > 0.0D && c[axis] >= b[axis + 3] - 1.0E-7D) {
                            d = Math.min(d, c[axis] - b[axis + 3]);
                        } else if (d < 0.0D && c[axis] + 1 <= b[axis] + 1.0E-7D) {
                            d = Math.max(d, c[axis] + 1 - b[axis]);
                        }
                    }
                }
            }
        }
        b[axis] += d;
        b[axis + 3] += d;
        return d;
    }

    public void tick() {
        baseTick();
    }

    protected void baseTick() {
        // Fire immunity and lava are not looked at here; in the game a fire-immune entity sheds
        // four fire ticks a tick without damage, and burning deals no damage while in lava.
        if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0) {
                m_6469_(damageSource(DamageTypes.ON_FIRE, null), 1.0F);
            }
            remainingFireTicks--;
        }
        onFireFlag = remainingFireTicks > 0;
    }

    protected DamageSource damageSource(ResourceKey<DamageType> key, Entity attacker) {
        var type = level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(key);
        return attacker == null ? new DamageSource(type) : new DamageSource(type, attacker);
    }
}
