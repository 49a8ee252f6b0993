/*
 * Spark projectile configured from spell-maker values that counts its own steps, bounces off
 * blocks by mirroring its velocity about the hit face's normal with damping and random jitter, and
 * damages each living entity at most once. configure sets the fields that the three overrides read
 * later; without it the field defaults apply and particle and visualItem stay null. The step
 * override ends the projectile with m_146870_ once ticksAlive reaches lifetimeTicks, and the
 * block-hit override ends it once bounceCount exceeds maxBounces, whichever happens first.
 * hitEntityIds is per-instance state kept across every entity hit of one projectile.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A projectile for electric-themed spells. Travels straight, bounces off solid
 * blocks with an added directional "jitter" so it zigzags, damages living
 * entities it hits (each at most once), and keeps bouncing until it expires
 * after a lifetime or a maximum bounce count is exceeded.
 */
public class CraftedSparkProjectile extends CraftedVisualProjectile {

    /**
     * Fraction of speed kept after each bounce: after three bounces a speed of 1.0 becomes 0.92
     * cubed, about 0.78, before jitter is added.
     */
    private static final float BOUNCE_RESTITUTION = 0.92f;

    protected Item visualItem;
    protected float damage = 6f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:lightning";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    protected int maxBounces = 6;
    protected int lifetimeTicks = 100;
    /**
     * Half-width of the random offset added to each velocity axis on a bounce; 0.15 gives an
     * offset from -0.15 up to just under 0.15 per axis.
     */
    protected float jitter = 0.15f;

    private int bounceCount = 0;
    private int ticksAlive = 0;
    /** Tracks living entities we've already hit so a single bounce-path doesn't
     *  multiply damage if we stay inside a target's hitbox across ticks. */
    private final Set<Integer> hitEntityIds = new HashSet<>();

    public CraftedSparkProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSparkProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_SPARK.get(), shooter, level);
    }

    /** Applies spell-maker param values directly. */
    public void configure(ParamValues values) {
        this.damage = values.getFloat("damage", 6f);
        // maxBounces is clamped to at least 0 and lifetimeTicks to at least 1, so with 0 bounces
        // the first block hit removes the projectile, and with a lifetime of 1 it is removed on
        // its first server-side step.
        this.maxBounces = Math.max(0, values.getInt("maxBounces", 6));
        this.lifetimeTicks = Math.max(1, values.getInt("lifetimeTicks", 100));
        this.jitter = values.getFloat("jitter", 0.15f);

        this.visualItem = SpellMakerUtil.resolveItem(
                values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1f));

        this.particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:electric_spark"), this.visualItem);

        this.school = values.getString("school", "irons_spellbooks:lightning");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);
    }

    protected net.minecraft.world.item.Item m_7881_() { return Items.f_42452_; }

    @Override
    protected float m_7139_() { return 0f; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counting, particles and removal run only when f_46443_ is false; the super call above
        // still runs either way.
        if (!m_9236_().f_46443_) {
            ticksAlive++;
            // ticksAlive % 2 == 0 sends a single particle with no spread every second step, at the
            // current position.
            if (particle != null && ticksAlive % 2 == 0) {
                ((ServerLevel) m_9236_()).m_8767_(particle, m_20185_(), m_20186_(), m_20189_(), 1, 0, 0, 0, 0);
            }
            if (ticksAlive >= lifetimeTicks) {
                m_146870_();
            }
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        // The bounce logic is skipped when f_46443_ is set, so bounceCount only advances on one
        // side.
        if (m_9236_().f_46443_) return;

        // The count rises before the check, so with maxBounces 6 the projectile reflects on hits
        // one through six and is removed on the seventh.
        bounceCount++;
        if (bounceCount > maxBounces) {
            m_146870_();
            return;
        }

        // Reflection is v - 2(v·n)n scaled by restitution: v = (1, -1, 0) meeting a face with
        // normal (0, 1, 0) gives dot -1 and reflected (1, 1, 0) * 0.92 = (0.92, 0.92, 0).
        Vec3 normal = Vec3.m_82528_(result.m_82434_().m_122436_());
        Vec3 velocity = m_20184_();
        double dot = velocity.m_82526_(normal);
        Vec3 reflected = velocity.m_82546_(normal.m_82490_(2.0 * dot)).m_82490_(BOUNCE_RESTITUTION);

        // Random directional jitter so the bounce path zigzags rather than
        // retracing the exact same angle each time.
        Vec3 jittered = reflected.m_82520_(
                (f_19796_.m_188500_() - 0.5) * 2.0 * jitter,
                (f_19796_.m_188500_() - 0.5) * 2.0 * jitter,
                (f_19796_.m_188500_() - 0.5) * 2.0 * jitter);

        m_20256_(jittered);
        // The position is nudged 0.05 along the normal, away from the hit face, so the next
        // movement does not start touching the same surface.
        m_6034_(m_20185_() + normal.f_82479_ * 0.05,
                m_20186_() + normal.f_82480_ * 0.05,
                m_20189_() + normal.f_82481_ * 0.05);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;
        // Non-living entities are ignored, and an id already in hitEntityIds is skipped even when
        // the same entity is met again after a later bounce.
        if (!(result.m_82443_() instanceof LivingEntity target)) return;
        if (hitEntityIds.contains(target.m_19879_())) return;
        // The owner is null when the shooter is missing or not living; because the owner test
        // comes before the add, the owner is never recorded in hitEntityIds.
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        if (target == owner) return;
        hitEntityIds.add(target.m_19879_());
        // Damage, school and damage-over-time settings come from configure or else from the field
        // defaults.
        SpellMakerUtil.applyDamage((ServerLevel) m_9236_(), this, owner, target, damage, school,
                damageOverTime, dotDurationTicks, dotTickInterval);
    }
}
