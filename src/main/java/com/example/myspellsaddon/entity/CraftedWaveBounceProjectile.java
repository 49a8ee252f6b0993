/*
 * Flies along a straight heading while swinging its velocity sideways on a sine curve, reflects
 * off the first block it hits, and on an entity hit or a second block hit damages every living
 * entity in a cube around itself. configure reads all settings from a ParamValues snapshot. The
 * heading and speed are captured from the first nonzero motion seen past the f_46443_ check and
 * replaced by the reflected motion after the bounce, when the sine phase restarts. Steering keeps
 * the speed constant; the bounce scales it by 0.8.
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

public class CraftedWaveBounceProjectile extends CraftedVisualProjectile {

    protected Item            visualItem;
    protected float           damage    = 10f;
    protected float           radius    = 2.0f;
    protected ParticleOptions particle;
    protected String          school              = "irons_spellbooks:fire";
    protected boolean         damageOverTime      = false;
    protected int             dotDurationTicks    = 60;
    protected int             dotTickInterval     = 10;
    protected double          amplitude           = 0.4;   // sine-wave amplitude
    protected double          frequency           = 0.3;   // radians per tick
    protected ParamValues particleValues;

    /**
     * Unit heading the wave swings around; it stays null until the motion is first nonzero, and no
     * steering happens while it is null.
     */
    private Vec3   waveDirection;
    private double waveSpeed;
    private int    wavePhaseTicks = 0;
    /**
     * Allows exactly one reflection; any later block hit explodes.
     */
    private boolean hasBounced    = false;

    public CraftedWaveBounceProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedWaveBounceProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_WAVE_BOUNCE.get(), shooter, level);
    }

    public void configure(ParamValues pv) {
        this.damage          = pv.getFloat("damage",            10f);
        this.radius          = pv.getFloat("radius",            2.0f);
        this.amplitude       = pv.getFloat("amplitude",         0.4f);
        this.frequency       = pv.getFloat("frequency",         0.3f);
        this.visualItem  = SpellMakerUtil.resolveItem(pv.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, pv.getFloat("mainVisualScale", 1.0f));
        this.particle    = SpellMakerUtil.resolveParticle(
                pv.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school          = pv.getString("school", "irons_spellbooks:fire");
        this.damageOverTime  = pv.getBoolean("damageOverTime", false);
        this.dotDurationTicks = pv.getInt("dotDurationTicks", 60);
        this.dotTickInterval  = pv.getInt("dotTickInterval", 10);
        this.particleValues   = pv;
    }

    @Override protected Item  m_7881_()  { return Items.f_42452_; }
    @Override protected float m_7139_()  { return 0.0f; }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // Requiring a squared length above 1e-6 avoids normalising a zero vector.
            if (waveDirection == null && this.m_20184_().m_82556_() > 1e-6) {
                waveDirection = this.m_20184_().m_82541_();
                waveSpeed     = this.m_20184_().m_82553_();
            }
            if (waveDirection != null) {
                wavePhaseTicks++;
                // Perpendicular basis for sine oscillation
                Vec3[] basis = GrenadeMath.perpendicularBasis(waveDirection);
                double offset = Math.sin(wavePhaseTicks * frequency) * amplitude;
                // The sideways offset is divided by the speed (never by less than 1), the sum is
                // renormalised and then rescaled to waveSpeed, so only the direction changes.
                // Example: amplitude 0.4, frequency 0.3, phase 5 gives sin(1.5)·0.4 ≈ 0.399; at
                // speed 2 about 0.2 is added sideways to the unit heading. The direction is
                // rebuilt from waveDirection each pass, so the swings do not add up.
                Vec3 desired = waveDirection.m_82549_(basis[0].m_82490_(offset / Math.max(1, waveSpeed))).m_82541_();
                this.m_20256_(desired.m_82490_(waveSpeed));
            }
        }
        // Steering runs first, so super.m_8119_() sees the steered velocity.
        super.m_8119_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        if (m_9236_().f_46443_) return;
        // Any entity hit ends the flight at once; only block hits can bounce.
        if (result instanceof EntityHitResult) {
            explode((ServerLevel) m_9236_());
            this.m_146870_();
        } else if (result instanceof BlockHitResult bhr) {
            if (!hasBounced) {
                hasBounced = true;
                bounce(bhr);
            } else {
                explode((ServerLevel) m_9236_());
                this.m_146870_();
            }
        }
    }

    private void bounce(BlockHitResult bhr) {
        // Reflect off surface normal then continue the wave
        Vec3 normal   = Vec3.m_82528_(bhr.m_82434_().m_122436_());
        Vec3 incoming = this.m_20184_();
        double dot    = incoming.m_82526_(normal);
        // Mirror formula v − 2(v·n)n, then scaled by 0.8. Falling at (0,−1,0) onto a face with
        // normal (0,1,0) gives dot −1 and leaves at (0,0.8,0).
        Vec3 reflected = incoming.m_82546_(normal.m_82490_(2 * dot)).m_82490_(0.8);
        this.m_20256_(reflected);
        // Nudge away from surface
        this.m_6034_(this.m_20185_() + normal.f_82479_ * 0.05, this.m_20186_() + normal.f_82480_ * 0.05, this.m_20189_() + normal.f_82481_ * 0.05);

        // A near-zero rebound keeps the old heading, speed and phase; otherwise the wave restarts
        // from phase 0 along the reflected direction at the reduced speed.
        if (reflected.m_82556_() > 1e-6) {
            waveDirection  = reflected.m_82541_();
            waveSpeed      = reflected.m_82553_();
            wavePhaseTicks = 0;
        }
    }

    private void explode(ServerLevel sl) {
        double cx = this.m_20185_(), cy = this.m_20186_(), cz = this.m_20189_();
        if (particle != null) {
            // With no snapshot the fallback is 12 particles spread by 0.3 of the radius on every
            // axis.
            if (particleValues != null)
                SpellMakerUtil.sendParticleBurst(sl, cx, cy, cz, particleValues, particle);
            else
                sl.m_8767_(particle, cx, cy, cz, 12, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
        }
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        // Cube of half-width radius centred on the projectile; the filter leaves out the owner.
        AABB aoe = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        List<LivingEntity> targets = sl.m_6443_(
                LivingEntity.class, aoe, e -> e != owner);
        for (LivingEntity t : targets) {
            SpellMakerUtil.applyDamage(sl, this, owner, t, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
