/*
 * A projectile that sticks to the first living entity or block it hits and explodes once, after
 * fuseTicks calls of m_8119_. The explosion damages every living entity except the owner inside a
 * cube around it. configure fills the tunables. m_6532_ sends hits to attachToEntity or
 * attachToBlock, which set stuck. From then on m_8119_ skips the superclass movement, keeps the
 * projectile at stuckOffset from its target and counts the fuse. explode runs on the server side
 * only, guarded by hasExploded, and is followed by m_146870_.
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
 * Crafted Sticky projectile (Sticky Bomb).
 *
 * Sticks to whatever it first hits — an entity or a block — and then detonates on a fuse.
 * It attaches directly to the first block or entity it touches.
 *
 * Params (via configure()):
 *   damage, radius, fuseTicks,
 *   mainVisual, mainVisualScale,
 *   particle,
 *   school,
 *   damageOverTime, dotDurationTicks, dotTickInterval
 */
public class CraftedStickyProjectile extends CraftedVisualProjectile {

    protected Item  visualItem;
    protected float damage  = 15f;
    protected float radius  = 3f;
    /**
     * Counted in calls of m_8119_ from spawn, not from attachment, so flight time uses up part of
     * the fuse; configure clamps it to at least 1.
     */
    protected int   fuseTicks = 50;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int     dotDurationTicks = 60;
    protected int     dotTickInterval  = 10;
    /**
     * Holds the whole configure input so explode can pass it to sendParticleBurst; when it is
     * null, explode falls back to a fixed spread of 14 particles.
     */
    protected ParamValues particleValues;

    private int ticksAlive = 0;
    private boolean hasExploded = false;
    private boolean stuck = false;
    private LivingEntity stuckToEntity = null;
    /**
     * Relative placement taken at attachment and added back to the target's coordinates on each
     * call while stuck. A block anchor never reads it, because the projectile stays in place once
     * its velocity is zeroed.
     */
    private Vec3 stuckOffset = Vec3.f_82478_;

    public CraftedStickyProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedStickyProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_STICKY.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.damage    = values.getFloat("damage", 15f);
        this.radius    = values.getFloat("radius", 3f);
        this.fuseTicks = Math.max(1, values.getInt("fuseTicks", 50));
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
    @Override protected float m_7139_() { return 0.05f; }

    @Override
    public void m_8119_() {
        // Before sticking, the superclass handles the update. Afterwards that call is skipped
        // entirely, which is why f_19797_ is advanced by hand below.
        if (!stuck) {
            super.m_8119_();
        } else {
            m_20256_(Vec3.f_82478_);
            if (stuckToEntity != null) {
                if (stuckToEntity.m_6084_()) {
                    m_6034_(stuckToEntity.m_20185_() + stuckOffset.f_82479_,
                            stuckToEntity.m_20186_() + stuckOffset.f_82480_,
                            stuckToEntity.m_20189_() + stuckOffset.f_82481_);
                } else {
                    // Target died — detonate immediately.
                    ticksAlive = fuseTicks;
                }
            }
            this.f_19797_ += 1;
        }

        // Counts on both sides, but only the branch where f_46443_ is false explodes. Example:
        // fuseTicks 50 fires on the 50th call. A dead target sets ticksAlive to 50 first, the
        // increment makes it 51, and the >= test passes on that same call.
        ticksAlive++;
        if (!m_9236_().f_46443_ && ticksAlive >= fuseTicks && !hasExploded) {
            // Set before exploding so the detonation happens at most once.
            hasExploded = true;
            explode((ServerLevel) m_9236_());
            m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Once stuck, further hits are ignored, so the first contact decides the anchor.
        if (m_9236_().f_46443_ || stuck) return;

        // An entity hit whose entity is not a LivingEntity matches neither branch, and the
        // projectile keeps flying.
        if (result instanceof EntityHitResult ehr && ehr.m_82443_() instanceof LivingEntity target) {
            attachToEntity(target);
        } else if (result instanceof BlockHitResult) {
            attachToBlock();
        }
    }

    /**
     * An empty body means the superclass's entity-hit handling does not run, so damage comes only
     * from explode.
     */
    @Override protected void m_5790_(EntityHitResult result) { }

    private void attachToEntity(LivingEntity target) {
        stuck = true;
        stuckToEntity = target;
        // stuckOffset is the result of m_82546_ with the target's m_20182_. m_8119_ adds its
        // components back to the target's coordinates, keeping the bomb at the same spot relative
        // to the target.
        stuckOffset = m_20182_().m_82546_(target.m_20182_());
        m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    private void attachToBlock() {
        // stuckToEntity is cleared, so m_8119_ only zeroes velocity and counts the fuse without
        // following anything.
        stuck = true;
        stuckToEntity = null;
        m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    private void explode(ServerLevel serverLevel) {
        // Read once so the particles and the damage cube share one centre.
        double x = m_20185_(), y = m_20186_(), z = m_20189_();

        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(serverLevel, x, y, z, particleValues, particle);
            } else {
                serverLevel.m_8767_(particle, x, y, z, 14, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }

        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // This is an axis-aligned cube, not a sphere. A radius of 3 spans 6 blocks per side, so
        // entities in the corners up to about 5.2 blocks away are included.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // Excludes the owner. When there is no LivingEntity owner, owner is null and the filter
        // lets every entity through.
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, area, e -> e != owner);
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(serverLevel, this, owner, target, damage,
                    school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
