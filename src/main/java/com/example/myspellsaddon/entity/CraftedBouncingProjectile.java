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
 * Bouncing ball with a fuse.
 *
 * <p>Behavior:
 * <ul>
 *   <li>Reflects off block faces, keeping {@link #BOUNCE_RESTITUTION} of its velocity.</li>
 *   <li>Bounces back off entities without damaging them.</li>
 *   <li>After {@link #fuseTicks} elapses, explodes: spawns the impact particle
 *       burst, applies radius damage, and despawns.</li>
 *   <li>Slowly bleeds horizontal velocity when resting on a floor so it doesn't
 *       roll forever along flat ground.</li>
 * </ul>
 */
public class CraftedBouncingProjectile extends ThrowableItemProjectile {

    private static final float BOUNCE_RESTITUTION = 0.55f;

    protected Item visualItem;
    protected float damage             = 15f;
    protected float radius             = 3f;
    protected int   fuseTicks          = 40;
    protected ParticleOptions particle;
    protected String school            = "irons_spellbooks:fire";
    protected boolean damageOverTime   = false;
    protected int dotDurationTicks     = 60;
    protected int dotTickInterval      = 10;
    protected ParamValues particleValues;

    private int ticksAlive = 0;
    /**
     * Guards against a second explosion if tick runs again before the discard takes effect.
     */
    private boolean hasExploded = false;

    public CraftedBouncingProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBouncingProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_BOUNCING.get(), shooter, level);
    }

    public void configure(ParamValues p) {
        this.damage        = p.getFloat("damage", 15f);
        this.radius        = p.getFloat("radius", 3f);
        // At least 1 tick, so the fuse always allows one tick of flight.
        this.fuseTicks     = Math.max(1, p.getInt("fuseTicks", 40));
        this.visualItem    = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, p.getFloat("mainVisualScale", 1f));
        this.particle      = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school        = p.getString("school", "irons_spellbooks:fire");
        this.damageOverTime   = p.getBoolean("damageOverTime", false);
        this.dotDurationTicks = p.getInt("dotDurationTicks", 60);
        this.dotTickInterval  = p.getInt("dotTickInterval", 10);
        this.particleValues   = p;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        return 0.06f;
    }

    @Override
    public void m_8119_() {
        // Movement and collisions run first, so a bounce this tick happens before the fuse check.
        super.m_8119_();
        ticksAlive++;

        if (!this.m_9236_().f_46443_) {
            if (ticksAlive >= fuseTicks && !hasExploded) {
                hasExploded = true;
                explode((ServerLevel) this.m_9236_());
                this.m_146870_();
                return;
            }

            // Bleed horizontal velocity faster when on the ground so the ball
            // doesn't roll forever on flat floors.
            if (this.m_20096_()) {
                Vec3 v = this.m_20184_();
                // Keeping 90% per tick means horizontal speed halves in about 7 ticks on the
                // ground, while vertical speed is left as it is.
                this.m_20256_(v.m_82542_(0.9, 1.0, 0.9));
            }
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Bounce off blocks and entities. No damage, no fuse reset — the ball
        // only commits to an explosion when its fuse expires.
        if (result instanceof BlockHitResult blockHit) {
            bounce(blockHit);
        } else if (result instanceof EntityHitResult) {
            // With no face to use, the normalized velocity serves as the normal, which reverses
            // the ball along its path and scales it by restitution.
            bounceOffSurface(this.m_20184_().m_82541_());
        }
    }

    /**
     * Left empty so the inherited entity-hit handling does not run, because onHit no longer calls
     * super.
     */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        // Entity hits are handled by the bounce in onHit; nothing else happens here.
    }

    private void bounce(BlockHitResult blockHit) {
        Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
        bounceOffSurface(normal);
    }

    private void bounceOffSurface(Vec3 normal) {
        Vec3 v = this.m_20184_();
        // Reflect: v' = v - 2 * (v . n) * n, then scale by restitution.
        double dot = v.m_82526_(normal);
        Vec3 reflected = v.m_82546_(normal.m_82490_(2.0 * dot)).m_82490_(BOUNCE_RESTITUTION);
        this.m_20256_(reflected);
        // Push the ball slightly off the surface so it doesn't immediately
        // re-collide within the same tick and zero out.
        this.m_6034_(this.m_20185_() + normal.f_82479_ * 0.05,
                    this.m_20186_() + normal.f_82480_ * 0.05,
                    this.m_20189_() + normal.f_82481_ * 0.05);
    }

    private void explode(ServerLevel level) {
        double cx = this.m_20185_(), cy = this.m_20186_(), cz = this.m_20189_();

        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, particleValues, particle);
            } else {
                // The particle spread scales with the radius, so radius 3 gives a spread of 0.9
                // blocks on each axis.
                level.m_8767_(particle, cx, cy, cz, 14, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }

        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        var aabb = new AABB(
                cx - radius, cy - radius, cz - radius,
                cx + radius, cy + radius, cz + radius);
        // Damage uses the same cubic box around the ball's current position, excluding the owner.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, aabb, e -> e != owner);
        for (var t : targets) {
            SpellMakerUtil.applyDamage(level, this, owner, t, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
