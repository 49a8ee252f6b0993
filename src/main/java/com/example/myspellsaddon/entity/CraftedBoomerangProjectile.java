package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Homing boomerang built on {@link CraftedVisualProjectile}.
 *
 * <p>Each tick we steer the projectile toward its caster. Once within
 * {@code arrivalRadius} of the caster the projectile despawns. It also
 * despawns when the caster is missing or dead, or after
 * {@code maxLifetimeTicks}.</p>
 *
 * <p>Blocks bounce it off at half restitution without removing it. The first
 * entity other than the caster takes damage and despawns the projectile.</p>
 */
public class CraftedBoomerangProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage          = 8f;
    protected String school         = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks   = 60;
    protected int dotTickInterval    = 10;

    /** 0..1 lerp weight applied to the desired-direction vector each tick. Higher = snappier homing. */
    protected double turnStrength   = 0.16;
    protected int    maxLifetimeTicks = 60;     // 3 seconds
    protected double arrivalRadius   = 1.2;

    private static final float BOUNCE_RESTITUTION = 0.5f;

    private int ticksAlive = 0;

    public CraftedBoomerangProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBoomerangProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_BOOMERANG.get(), shooter, level);
    }

    public void configure(ParamValues p) {
        this.damage        = p.getFloat("damage", 8f);
        this.school        = p.getString("school", "irons_spellbooks:fire");
        this.visualItem    = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, p.getFloat("mainVisualScale", 1f));
        this.damageOverTime   = p.getBoolean("damageOverTime", false);
        this.dotDurationTicks = p.getInt("dotDurationTicks", 60);
        this.dotTickInterval  = p.getInt("dotTickInterval", 10);
        this.turnStrength    = p.getFloat("turnStrength", 0.16f);
        // At least 1 tick, so a zero or negative setting cannot remove the projectile before its
        // first tick.
        this.maxLifetimeTicks = Math.max(1, p.getInt("maxLifetimeTicks", 60));
        // Compared as a squared distance in tick, so 1.2 becomes 1.44.
        this.arrivalRadius   = p.getFloat("arrivalRadius", 1.2f);
    }

    @Override
    protected Item m_7881_() {
        // Placeholder default item; the visual is set in configure().
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        // Gravity still acts on the boomerang, and the steering has to counter it each tick.
        return 0.02f;
    }

    @Override
    public void m_8119_() {
        // Counted on both sides, but only the server acts on it.
        ticksAlive++;

        if (!this.m_9236_().f_46443_) {
            LivingEntity caster = (this.m_19749_() instanceof LivingEntity le) ? le : null;
            // Without a live caster there is no homing target, so the projectile is removed
            // instead of drifting.
            if (caster == null || !caster.m_6084_()) { this.m_146870_(); return; }

            // Despawn once within arrivalRadius of the caster or when the
            // lifetime runs out.
            if (this.m_20280_(caster) <= arrivalRadius * arrivalRadius
                    || ticksAlive >= maxLifetimeTicks) {
                this.m_146870_();
                return;
            }

            // Re-aim toward caster. Keep the actual speed so the projectile
            // doesn't slow down or speed up as turnStrength curves the path.
            steerToward(caster);
        }

        // Call super AFTER steering so the movement + collision detection use
        // the corrected velocity vector. If we collide mid-flight, super's
        // onHitBlock/onHitEntity will still run and the entity may discard —
        // our steering math is wrapped up before then.
        super.m_8119_();
    }

    /**
     * Pull the current velocity vector a fraction of the way toward the caster
     * direction. Preserves speed (magnitude) so the boomerang's "return energy"
     * is constant regardless of how much it curves.
     */
    private void steerToward(LivingEntity caster) {
        Vec3 toCaster = caster.m_20191_().m_82399_().m_82546_(this.m_20182_());
        // A squared distance below 0.01 means the projectile is within 0.1 blocks; normalizing
        // there would be unstable.
        if (toCaster.m_82556_() < 0.01) return;
        Vec3 desiredDir = toCaster.m_82541_();

        Vec3 currentVel = this.m_20184_();
        double speed    = currentVel.m_82553_();
        if (speed < 0.01) {
            // Nearly stopped: give it a kick toward the caster so the
            // boomerang actually moves.
            this.m_20256_(desiredDir.m_82490_(0.4));
            return;
        }
        Vec3 currentDir = currentVel.m_82541_();

        // Lerp directions, then re-normalize and scale back to the original
        // speed.
        Vec3 blended = currentDir.m_82490_(1.0 - turnStrength)
                                  .m_82549_(desiredDir.m_82490_(turnStrength))
                                  .m_82541_();
        this.m_20256_(blended.m_82490_(speed));
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (this.m_9236_().f_46443_) return;
        // Don't eat the caster; pass through them, arrival is handled in tick.
        Entity hitEntity = hit.m_82443_();
        // Compared by identity with the owner, so other entities are still damaged even when the
        // owner is not a living entity.
        if (hitEntity == this.m_19749_()) return;
        if (hitEntity instanceof LivingEntity living && this.m_9236_() instanceof ServerLevel sl) {
            LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
            SpellMakerUtil.applyDamage(sl, this, owner, living, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
        // Despawn on the first non-caster entity hit.
        this.m_146870_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Only block hits are intercepted; entity hits continue through super into onHitEntity.
        if (result instanceof BlockHitResult blockHit) {
            // Bounce off blocks without despawning.
            Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            Vec3 v = this.m_20184_();
            double dot = v.m_82526_(normal);
            Vec3 reflected = v.m_82546_(normal.m_82490_(2.0 * dot)).m_82490_(BOUNCE_RESTITUTION);
            this.m_20256_(reflected);
            // The projectile is pushed from its current position, not from the hit point, which
            // differs from the block bolt.
            this.m_6034_(this.m_20185_() + normal.f_82479_ * 0.05,
                         this.m_20186_() + normal.f_82480_ * 0.05,
                         this.m_20189_() + normal.f_82481_ * 0.05);
        } else {
            super.m_6532_(result);
        }
    }
}
