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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime projectile for MAGMA_ORB. A fire-charged ball that BOUNCES off
 * blocks and SPLIT-EXPLODES (AoE + fiery particle burst + several fragments
 * thrown outwards) after {@code splitBounceCount} bounces or on the FIRST
 * ENTITY HIT. Once it has split it is spent and removes itself.
 * <p>
 * Owner immunity: the entity hit and the split AoE both exclude the caster.
 */
public class CraftedMagmaOrbProjectile extends CraftedVisualProjectile {

    /**
     * Fraction of speed kept after each bounce. Example: 1.0 blocks/tick becomes 0.6, then 0.36.
     */
    private static final float BOUNCE_RESTITUTION = 0.6f;

    protected Item visualItem; // shared by the base and every split fragment
    protected float damage = 12f;
    protected float radius = 2f;                   // explosion radius
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    // Split after N bounces; the split shoots M fragments.
    protected int splitBounceCount = 3;
    protected int splitCount = 4;
    protected float splitDamage = 6f;
    protected float splitRadius = 1.5f;

    private int bounceCount = 0;
    /**
     * Guards every hit handler, so a hit that arrives after split in the same tick cannot split
     * twice.
     */
    private boolean hasSplit = false; // spent once split — ignores all further hits

    public CraftedMagmaOrbProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedMagmaOrbProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_MAGMA_ORB.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.damage = values.getFloat("damage", 12f);
        this.radius = values.getFloat("radius", 2f);
        // Clamped to at least 1, so a value of 0 or less still splits on the first block hit
        // instead of bouncing forever.
        this.splitBounceCount = Math.max(1, values.getInt("splitBounceCount", 3));
        this.splitCount = Math.max(1, values.getInt("splitCount", 4));
        this.splitDamage = values.getFloat("splitDamage", 6f);
        this.splitRadius = values.getFloat("splitRadius", 1.5f);
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, values.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"), visualItem);

        // Payload / DOT settings.
        this.school = values.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    /** Magma orb falls, so its bounces arc. */
    @Override
    protected float m_7139_() {
        // Non-zero gravity gives the bounces an arc; the ice spear uses 0.
        return 0.06f;
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        // The bounce is counted before the threshold check. With splitBounceCount 3, the orb
        // reflects on hits 1 and 2 and splits on hit 3.
        if (hasSplit || m_9236_().f_46443_) return;

        bounceCount++;
        if (bounceCount >= splitBounceCount) {
            split((ServerLevel) m_9236_());
            return;
        }

        // Bounce: reflect the velocity off the struck face with restitution.
        Vec3 n = Vec3.m_82528_(result.m_82434_().m_122436_());
        Vec3 v = m_20184_();
        double dot = v.m_82526_(n);
        // Example: v (0.5, −1, 0) hitting a floor with n (0, 1, 0) gives dot −1, reflects to (0.5,
        // 1, 0), then scales by 0.6 to (0.3, 0.6, 0).
        Vec3 reflected = v.m_82546_(n.m_82490_(2.0 * dot)).m_82490_(BOUNCE_RESTITUTION);
        m_20256_(reflected);
        // Nudge off the surface so it doesn't re-trigger the same hit next tick.
        m_6034_(m_20185_() + n.f_82479_ * 0.05, m_20186_() + n.f_82480_ * 0.05, m_20189_() + n.f_82481_ * 0.05);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        // Direct damage here is followed by the split AoE, so the struck entity, if it is inside
        // the radius, takes damage twice.
        if (hasSplit || m_9236_().f_46443_) return;

        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        if (result.m_82443_() instanceof LivingEntity living && living != owner) {
            SpellMakerUtil.applyDamage((ServerLevel) m_9236_(), this, owner, living, damage,
                    school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
        // First entity hit splits the orb regardless.
        split((ServerLevel) m_9236_());
    }

    private void split(ServerLevel serverLevel) {
        // Set first so that every re-entrant hit callback during this tick returns early.
        hasSplit = true;

        // 1) Split explosion — one-time AoE damage + a fiery particle burst.
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();
        if (particle != null) {
            serverLevel.m_8767_(particle, cx, cy, cz, 20, radius * 0.4, radius * 0.4, radius * 0.4, 0.05);
        }
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // A cube box of half-side radius; the owner is filtered out.
        AABB box = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, box, e -> e != owner)) {
            SpellMakerUtil.applyDamage(serverLevel, this, owner, target, damage,
                    school, damageOverTime, dotDurationTicks, dotTickInterval);
        }

        // 2) Spawn the split fragments instantly outwards (biased sideways +
        //    up). Only spawned if we have an owner to credit.
        if (owner != null) {
            for (int i = 0; i < splitCount; i++) {
                // Random direction on the horizontal circle. The horizontal speed h is in 0.6–1.0
                // and vy in 0.3–0.5, so fragments spread outward and slightly up.
                double a = serverLevel.f_46441_.m_188500_() * Math.PI * 2.0;
                double h = 0.6 + serverLevel.f_46441_.m_188500_() * 0.4;
                double vx = Math.cos(a) * h;
                double vz = Math.sin(a) * h;
                double vy = 0.3 + serverLevel.f_46441_.m_188500_() * 0.2;

                CraftedImpactProjectile frag = new CraftedImpactProjectile(serverLevel, owner);
                frag.visualItem = visualItem;
                // Fragments reuse the orb's visual and payload settings but take their own split
                // damage and radius.
                SpellMakerUtil.applyVisual(frag, frag.visualItem);
                frag.impactParticle = particle;
                frag.damage = splitDamage;
                frag.radius = splitRadius;
                frag.school = school;
                frag.damageOverTime = damageOverTime;
                frag.dotDurationTicks = dotDurationTicks;
                frag.dotTickInterval = dotTickInterval;
                frag.m_6034_(cx, cy, cz);
                // Speed factor 1 and zero inaccuracy keep the random vector as rolled; shoot
                // normalises it, so h and vy only set the direction.
                frag.m_6686_(vx, vy, vz, 1f, 0f);
                serverLevel.m_7967_(frag);
            }
        }

        // 3) The base orb is spent — remove it.
        this.m_146870_();
    }
}
