// Stand-in for Minecraft's Entity (host stub): position, motion, box, identity and flags.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private boolean removed, noGravity, invulnerable, invisible, customNameVisible;
    private Component customName;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;
    protected boolean onGround;

    /** tickCount */
    public int f_19797_;
    /** random */
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    /** entityData */
    protected final SynchedEntityData f_19804_;
    /** noPhysics */
    public boolean f_19794_;
    /** hurtMarked */
    public boolean f_19864_;
    /** fallDistance */
    public float f_19789_;
    /** invulnerableTime */
    public int f_19802_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    /** defineSynchedData */
    protected void m_8097_() {}

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {}

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {}

    public EntityType<?> m_6095_() { return type; }

    /** level */
    public Level m_9236_() { return level; }

    /** getId */
    public int m_19879_() { return id; }
    /** getUUID */
    public UUID m_20148_() { return uuid; }
    /** setUUID */
    public void m_20084_(UUID id) { uuid = id; }

    /** tick: plain entities only move by their motion; subclasses do more. */
    public void m_8119_() {
        // Fire only counts down here and never hurts, whereas the game's base tick damages a
        // burning entity about once a second.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (f_19802_ > 0) f_19802_--;
    }

    // ---- position and motion ----

    /** position */
    public Vec3 m_20182_() { return position; }
    /** getX */
    public double m_20185_() { return position.f_82479_; }
    /** getY */
    public double m_20186_() { return position.f_82480_; }
    /** getZ */
    public double m_20189_() { return position.f_82481_; }
    /** blockPosition */
    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        // Passengers move at once, one mount height up; the game places riders during its riding
        // tick instead.
        for (Entity p : passengers) p.m_6034_(x, y + m_20206_(), z);
    }

    /** setPos */
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    /** moveTo */
    public void m_6027_(double x, double y, double z) { m_6034_(x, y, z); }

    /** moveTo with rotation */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
        f_19789_ = 0;
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }
    /** setDeltaMovement */
    public void m_20256_(Vec3 v) { deltaMovement = v; }
    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    /** getYRot */
    public float m_146908_() { return yRot; }
    /** setYRot */
    public void m_146922_(float y) { yRot = y; }
    /** getXRot */
    public float m_146909_() { return xRot; }
    /** setXRot */
    public void m_146926_(float x) { xRot = Math.max(-90, Math.min(90, x)); }

    /** getLookAngle: the unit vector of the entity's yaw and pitch. */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /** Host: turns the entity to face a point. */
    public void lookAt(Vec3 point) {
        Vec3 d = point.m_82546_(m_146892_());
        m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        m_146926_((float) Math.toDegrees(-Math.atan2(d.f_82480_, Math.sqrt(d.m_165925_()))));
    }

    /** getEyeHeight */
    public float m_20192_() { return type.eyeHeight(); }
    /** getEyePosition */
    public Vec3 m_146892_() { return position.m_82520_(0, m_20192_(), 0); }
    /** getBbWidth */
    public float m_20205_() { return type.width(); }
    /** getBbHeight */
    public float m_20206_() { return type.height(); }

    /** getBoundingBox */
    public AABB m_20191_() {
        double w = m_20205_() / 2.0;
        return new AABB(position.f_82479_ - w, position.f_82480_, position.f_82481_ - w,
                position.f_82479_ + w, position.f_82480_ + m_20206_(), position.f_82481_ + w);
    }

    /** distanceToSqr */
    public double m_20280_(Entity other) { return position.m_82557_(other.position); }

    /** onGround */
    public boolean m_20096_() { return onGround; }

    /** isInWater: the host's world has no water. */
    public boolean m_20069_() { return false; }

    /** Host: moves by a delta, stopping on solid blocks below and beside. */
    protected void moveWithCollision(Vec3 delta) {
        if (f_19794_) {
            m_146884_(position.m_82549_(delta));
            return;
        }
        double x = position.f_82479_ + delta.f_82479_, z = position.f_82481_ + delta.f_82481_;
        if (level.isSolid(BlockPos.m_274561_(x, position.f_82480_ + 0.01, z))) {
            x = position.f_82479_;
            z = position.f_82481_;
            deltaMovement = new Vec3(0, deltaMovement.f_82480_, 0);
        }
        double y = position.f_82480_ + delta.f_82480_;
        onGround = false;
        if (delta.f_82480_ <= 0) {
            BlockPos below = BlockPos.m_274561_(x, y, z);
            if (level.isSolid(below)) {
                y = below.m_123342_() + 1;
                onGround = true;
                deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
            }
        }
        double dropped = position.f_82480_ - y;
        m_6034_(x, y, z);
        // checkFallDamage: a fall adds up until the landing, which may hurt.
        if (onGround) {
            if (f_19789_ > 0) m_142535_(f_19789_, 1.0f, m_269291_().m_268989_());
            f_19789_ = 0;
        } else if (dropped > 0) {
            f_19789_ += (float) dropped;
        }
    }

    /** causeFallDamage: plain entities take none. */
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) { return false; }

    // ---- life ----

    /** isAlive */
    public boolean m_6084_() { return !removed; }
    /** isRemoved */
    public boolean m_213877_() { return removed; }
    /** discard */
    public void m_146870_() { removed = true; }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /** damageSources */
    public DamageSources m_269291_() { return level.m_269111_(); }

    /** isInvulnerable */
    public boolean m_20147_() { return invulnerable; }
    /** setInvulnerable */
    public void m_20331_(boolean b) { invulnerable = b; }
    /** setNoGravity */
    public void m_20242_(boolean b) { noGravity = b; }
    /** isNoGravity */
    public boolean m_20068_() { return noGravity; }
    /** setInvisible */
    public void m_6842_(boolean b) { invisible = b; }
    /** setSecondsOnFire */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }

    // ---- names ----

    /** getName */
    public Component m_7755_() { return customName != null ? customName : Component.m_237113_(type.toShortString()); }
    /** getCustomName */
    public Component m_7770_() { return customName; }
    /** setCustomName */
    public void m_6593_(Component name) { customName = name; }
    /** setCustomNameVisible */
    public void m_20340_(boolean b) { customNameVisible = b; }

    // ---- riding ----

    /** getVehicle */
    public Entity m_20202_() { return vehicle; }

    /** startRiding */
    public boolean m_7998_(Entity mount, boolean force) {
        // Any current vehicle makes this fail and force is ignored, whereas the game's startRiding
        // first dismounts from the old vehicle and checks canRide unless forced.
        if (mount == this || vehicle != null) return false;
        vehicle = mount;
        mount.passengers.add(this);
        m_6034_(mount.m_20185_(), mount.m_20186_() + mount.m_20206_(), mount.m_20189_());
        return true;
    }

    public List<Entity> m_20197_() { return List.copyOf(passengers); }

    // ---- data ----

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Position is written as PosX, PosY and PosZ, not the game's three-double Pos list, and
        // motion, rotation, custom name and flags are not saved.
        tag.m_128347_("PosX", m_20185_());
        tag.m_128347_("PosY", m_20186_());
        tag.m_128347_("PosZ", m_20189_());
        tag.m_128362_("UUID", uuid);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** load */
    public void m_20258_(CompoundTag tag) {
        // A tag saved by the game, whose position sits in a Pos list, leaves the position
        // unchanged here.
        if (tag.m_128441_("PosX")) m_6034_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"));
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type.toShortString() + " #" + id + " at " + position + "]";
    }
}
