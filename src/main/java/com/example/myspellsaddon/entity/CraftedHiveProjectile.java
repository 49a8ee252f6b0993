package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime hive of HIVE. Thrown, it settles where it first hits something (or where it is after
 * {@link #MAX_FLIGHT_TICKS}), deals no damage itself, and then rises straight up at
 * {@code riseSpeed} for {@code riseDurationTicks}. Every {@code fireIntervalTicks} while rising it
 * fires {@code projectilesPerBurst} {@link CraftedHomingProjectile}s, configured from the same
 * values, at the nearest living entity other than its owner within {@link #TARGET_RANGE}; with
 * none in range it holds fire. It is gone when the rise ends.
 */
public class CraftedHiveProjectile extends CraftedVisualProjectile {

    private static final int MAX_FLIGHT_TICKS = 100;
    private static final double TARGET_RANGE = 16;
    private static final float BOLT_SPEED = 0.7f;
    private static final int MAX_BURST = 8;

    private ParamValues values;
    private Item visualItem;
    private ParticleOptions particle;
    private int riseDurationTicks = 100;
    private float riseSpeed = 0.05f;
    private int fireIntervalTicks = 10;
    private int projectilesPerBurst = 1;

    private boolean settled = false;
    private Vec3 pos;
    private int flightTicks = 0;
    private int riseTicks = 0;

    public CraftedHiveProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedHiveProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_HIVE.get(), shooter, level);
    }

    /**
     * Reads the rise and fire timing (durations and interval at least 1 tick, 1-8 bolts a burst)
     * and keeps the values for the homing bolts.
     */
    public void configure(ParamValues v) {
        this.values = v;
        // The durations and the interval are at least 1 tick, so the modulo below never divides by
        // zero.
        this.riseDurationTicks = Math.max(1, v.getInt("riseDurationTicks", 100));
        this.riseSpeed = v.getFloat("riseSpeed", 0.05f);
        this.fireIntervalTicks = Math.max(1, v.getInt("fireIntervalTicks", 10));
        this.projectilesPerBurst = Math.max(1, Math.min(MAX_BURST, v.getInt("projectilesPerBurst", 1)));
        this.visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"), visualItem);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    /** Whether the hive has settled and is rising. */
    public boolean isSettled() {
        return settled;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The hive settles only once, on its first hit, and not on the client side.
        if (!m_9236_().f_46443_ && !settled) settle();
    }

    private void settle() {
        settled = true;
        // From here on the stored position alone drives the hive's movement.
        pos = anchor();
    }

    @Override
    public void m_8119_() {
        if (!settled) {
            super.m_8119_();
            // Flight counts only while the hive is unsettled and still present. After 100 ticks it
            // settles wherever it is, even in mid-air.
            if (!m_9236_().f_46443_ && !m_213877_() && !settled && ++flightTicks >= MAX_FLIGHT_TICKS) settle();
            return;
        }
        // Once settled, the parent tick no longer runs and the hive moves only by this step. The
        // defaults, 0.05 over 100 ticks, lift it 5 blocks.
        pos = pos.m_82520_(0, riseSpeed, 0);
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // The position moves on both sides, but counting, particles, firing and removal happen
        // only on the server side.
        if (m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) m_9236_();
        riseTicks++;
        // Particles appear every 4th rising tick.
        if (particle != null && riseTicks % 4 == 0) {
            level.m_8767_(particle, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, 2, 0.2, 0.2, 0.2, 0.01);
        }
        // With the defaults the hive fires at rising ticks 10, 20, and so on up to 100: ten
        // bursts. The last burst comes before removal.
        if (riseTicks % fireIntervalTicks == 0) fire(level);
        if (riseTicks >= riseDurationTicks) m_146870_();
    }

    private void fire(ServerLevel level) {
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // Without a living owner or configured values, the hive holds fire.
        if (owner == null || values == null) return;
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, TARGET_RANGE, owner);
        if (target == null) return;
        Vec3 from = pos.m_82520_(0, 0.3, 0);
        // The bolts aim from 0.3 above the hive toward the centre of the target's box.
        Vec3 dir = target.m_20191_().m_82399_().m_82546_(from);
        for (int i = 0; i < projectilesPerBurst; i++) {
            CraftedHomingProjectile bolt = new CraftedHomingProjectile(level, owner);
            // Each bolt reads the hive's own values, so the homing settings come from the same
            // spell.
            bolt.configure(values);
            bolt.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            // A little spread, so the bolts of one burst do not fly as one.
            bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, BOLT_SPEED, i == 0 ? 0f : 8f);
            level.m_7967_(bolt);
        }
    }
}
