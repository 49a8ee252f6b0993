/*
 * Projectile that, after riseDurationTicks server steps, spawns a ring of CraftedStarBolt
 * projectiles at its position and removes itself. configure stores the ParamValues that
 * splitIntoStar later reads for the ring shape and passes on to every bolt, so it must run before
 * the split for any bolts to appear. While flying, it sends a small puff of riseParticle every
 * second step. Ring size, radii alternation and bolt speeds are read only at split time, not at
 * configure time.
 */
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

/**
 * Flies for a configurable number of ticks, then splits into a ring of
 * {@link CraftedStarBolt} projectiles fired outward and downward in
 * evenly-spaced radial arms.
 */
public class CraftedStarfallProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected ParticleOptions riseParticle;
    protected float riseSpeed = 0.4f;
    protected int riseDurationTicks = 15;
    protected ParamValues values;
    private int ticksAlive = 0;

    public CraftedStarfallProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedStarfallProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_STARFALL.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.values = values;

        this.visualItem = SpellMakerUtil.resolveItem(
                values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1f));

        this.riseParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("riseParticle", "minecraft:crit"), this.visualItem);

        this.riseSpeed = values.getFloat("riseSpeed", 0.4f);
        // Clamped to at least 1, so the split happens no earlier than the first server-side step.
        this.riseDurationTicks = Math.max(1, values.getInt("riseDurationTicks", 15));
    }

    protected net.minecraft.world.item.Item m_7881_() { return Items.f_42452_; }

    @Override
    protected float m_7139_() { return 0f; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;

        ServerLevel serverLevel = (ServerLevel) m_9236_();
        ticksAlive++;

        // Three particles with a tight 0.05 spread every second step leave a trail behind the
        // rising projectile.
        if (riseParticle != null && ticksAlive % 2 == 0) {
            serverLevel.m_8767_(riseParticle, m_20185_(), m_20186_(), m_20189_(),
                    3, 0.05, 0.05, 0.05, 0.01);
        }

        // Removal follows the split attempt even when splitIntoStar spawned nothing.
        if (ticksAlive >= riseDurationTicks) {
            splitIntoStar(serverLevel);
            m_146870_();
        }
    }

    private void splitIntoStar(ServerLevel level) {
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // Without a living owner or values no bolts spawn, yet the caller still removes this projectile.
        if (owner == null || values == null) return;

        // At least two points, so a configured 0 or 1 becomes 2.
        int points = Math.max(2, values.getInt("starPoints", 5));
        float outerRadius = values.getFloat("starOuterRadius", 4f);
        float innerRadius = values.getFloat("starInnerRadius", 1.8f);
        boolean alternate = values.getBoolean("alternateRadii", true);
        float outSpeed = values.getFloat("boltOutwardSpeed", 0.5f);
        float fallSpeed = values.getFloat("boltFallSpeed", 0.1f);

        // A random fraction times 360 degrees rotates the whole ring on each cast; angleStep
        // splits the circle evenly, so five points sit 72 degrees apart.
        double baseAngle = Math.toRadians(f_19796_.m_188501_() * 360f);
        double angleStep = (Math.PI * 2) / points;

        for (int i = 0; i < points; i++) {
            double angle = baseAngle + angleStep * i;
            // With alternateRadii on, even indexes use outerRadius and odd ones innerRadius; with
            // an odd count the first and last are both outer, so five points go outer, inner,
            // outer, inner, outer.
            boolean isOuter = !alternate || (i % 2 == 0);
            float pointRadius = isOuter ? outerRadius : innerRadius;

            double dirX = Math.cos(angle);
            double dirZ = Math.sin(angle);

            CraftedStarBolt bolt = new CraftedStarBolt(level, owner);
            bolt.configure(values);
            // Each bolt copies this projectile's model id after configure has applied its own
            // visual.
            bolt.setModelId(getModelId());
            bolt.m_6034_(m_20185_(), m_20186_(), m_20189_());

            // Inner points travel outward proportionally slower than outer ones.
            double reach = pointRadius / Math.max(outerRadius, 0.01f);
            // Velocity is set directly with no random part, so the arms keep their exact angular
            // spacing.
            bolt.m_20334_(dirX * outSpeed * reach, -fallSpeed, dirZ * outSpeed * reach);

            level.m_7967_(bolt);
        }
    }
}
