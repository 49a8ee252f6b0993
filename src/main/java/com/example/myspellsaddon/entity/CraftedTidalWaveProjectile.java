/*
 * A projectile that weaves sideways as it flies, reflects off the first block it hits, and
 * explodes on an entity hit or a second block hit. The explosion damages living entities other
 * than the owner in a cube around it. On the server side, m_8119_ records the direction and speed
 * on the first call with non-zero velocity. After that, each call rebuilds the velocity from the
 * stored values plus a sine offset before the superclass runs. bounce replaces the stored
 * direction, speed and phase, so the weave restarts along the reflected path.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.List;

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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Crafted Tidal Wave projectile.
 *
 * A projectile that travels with a sinusoidal path (like a wave rolling forward),
 * bounces once off a block, and explodes with an AoE on contact with an entity
 * or on its second block hit.
 *
 * Params (via configure()):
 *   damage, radius,
 *   amplitude (wave offset size), frequency (wave speed),
 *   mainVisual, mainVisualScale,
 *   particle,
 *   school,
 *   damageOverTime, dotDurationTicks, dotTickInterval
 */
public class CraftedTidalWaveProjectile extends CraftedVisualProjectile {

    protected Item  visualItem;
    protected float damage    = 10f;
    protected float radius    = 2f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int     dotDurationTicks = 60;
    protected int     dotTickInterval  = 10;
    protected double  amplitude = 0.4;   // wave offset size
    /**
     * Multiplied by wavePhaseTicks inside sin, so 0.3 gives one full side-to-side cycle about
     * every 21 calls (2π / 0.3).
     */
    protected double  frequency = 0.3;   // phase advancement per tick
    protected ParamValues particleValues;

    /**
     * The base heading and speed that the weave is built on. Velocity is rebuilt from them on each
     * call, so the speed stays at waveSpeed instead of drifting.
     */
    private Vec3   waveDirection;
    private double waveSpeed;
    private int    wavePhaseTicks = 0;
    private boolean hasBounced = false;

    public CraftedTidalWaveProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTidalWaveProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TIDAL_WAVE.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.damage    = values.getFloat("damage", 10f);
        this.radius    = values.getFloat("radius", 2f);
        // configure reads amplitude and frequency as floats and widens them into the double
        // fields.
        this.amplitude = values.getFloat("amplitude", 0.4f);
        this.frequency = values.getFloat("frequency", 0.3f);
        this.visualItem = SpellMakerUtil.resolveItem(
                values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school          = values.getString("school", "irons_spellbooks:fire");
        this.damageOverTime  = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval  = values.getInt("dotTickInterval", 10);
        this.particleValues = values;
    }

    @Override protected Item m_7881_() { return Items.f_42452_; }

    @Override protected float m_7139_() { return 0.0f; }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // The 1.0E-6 threshold avoids normalising a zero vector. Until velocity becomes
            // non-zero, no weave is applied, and only the first qualifying call sets these values.
            if (waveDirection == null && m_20184_().m_82556_() > 1.0E-6) {
                waveDirection = m_20184_().m_82541_();
                waveSpeed     = m_20184_().m_82553_();
            }

            if (waveDirection != null) {
                wavePhaseTicks++;

                Vec3[] basis = GrenadeMath.perpendicularBasis(waveDirection);
                // Example: amplitude 0.4, frequency 0.3 and phase 5 give sin(1.5) ≈ 0.997, so
                // sideOffset ≈ 0.399.
                double sideOffset = Math.sin(wavePhaseTicks * frequency) * amplitude;
                // The offset is added along the second vector from GrenadeMath.perpendicularBasis
                // after dividing by max(1, waveSpeed), so at waveSpeed 2 the 0.399 above becomes
                // about 0.2. Normalising and then rescaling by waveSpeed changes only the heading,
                // never the speed.
                Vec3 newVelDir = waveDirection
                        .m_82549_(basis[1].m_82490_(sideOffset / Math.max(1.0, waveSpeed)))
                        .m_82541_();

                m_20256_(newVelDir.m_82490_(waveSpeed));
            }
        }

        // Runs on both sides after the rewrite, so the superclass sees the steered velocity.
        super.m_8119_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        if (m_9236_().f_46443_) return;

        // Any entity hit, living or not, explodes immediately.
        if (result instanceof EntityHitResult) {
            explode((ServerLevel) m_9236_());
            m_146870_();
        } else if (result instanceof BlockHitResult blockHit) {
            // The first block hit only bounces; hasBounced makes the next block hit explode.
            if (!hasBounced) {
                hasBounced = true;
                bounce(blockHit);
            } else {
                explode((ServerLevel) m_9236_());
                m_146870_();
            }
        }
    }

    private void bounce(BlockHitResult blockHit) {
        Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
        Vec3 velocity = m_20184_();

        double dot = velocity.m_82526_(normal);
        // The velocity has normal times twice dot taken away and is then scaled by 0.8. Example:
        // velocity (0,-1,0), normal (0,1,0) and dot -1 give (0,-1,0) minus (0,-2,0), which is
        // (0,1,0), scaled to (0,0.8,0).
        Vec3 reflected = velocity.m_82546_(normal.m_82490_(2 * dot)).m_82490_(0.8);
        m_20256_(reflected);

        // Moves the projectile 0.05 along normal, off the struck surface.
        m_6034_(m_20185_() + normal.f_82479_ * 0.05,
                m_20186_() + normal.f_82480_ * 0.05,
                m_20189_() + normal.f_82481_ * 0.05);

        // If the reflection leaves almost no velocity, the old direction, speed and phase are kept
        // rather than normalising a zero vector.
        if (reflected.m_82556_() > 1.0E-6) {
            this.waveDirection  = reflected.m_82541_();
            this.waveSpeed      = reflected.m_82553_();
            this.wavePhaseTicks = 0;
        }
    }

    private void explode(ServerLevel serverLevel) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();

        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(serverLevel, x, y, z, particleValues, particle);
            } else {
                // The fallback spawns 12 particles spread 0.3 × radius per axis, which is 0.6 for
                // the default radius of 2.
                serverLevel.m_8767_(particle, x, y, z, 12, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }

        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // An axis-aligned cube, 4 blocks per side at the default radius, so entities in the
        // corners beyond the radius are still hit.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // When owner is null, the filter lets every living entity through.
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, area, e -> e != owner);
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(serverLevel, this, owner, target, damage,
                    school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
