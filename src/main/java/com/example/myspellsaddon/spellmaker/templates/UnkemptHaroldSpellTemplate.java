/*
 * Fires a block-styled projectile along dir. When it reports an impact point, it spawns a flat
 * ring of smaller projectiles there, spread evenly around the vertical axis. Direct hits from
 * either kind deal damage through SpellMakerUtil, while the projectiles' own impact stats are set
 * to zero. Range is enforced from outside the projectile: each watch method reschedules itself one
 * tick later through DelayedTaskScheduler, and it discards its projectile once the distance value
 * from the start point reaches the range. A watch also stops for good once its check on the caster
 * or the projectile fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Unkempt Harold — fire a crafted block bullet straight ahead; on impact it
 * bursts into a ring of crafted block sub-bullets radiating outward in every
 * horizontal direction. Bullets past their max range are discarded.
 */
public class UnkemptHaroldSpellTemplate implements SpellMakerTemplate {

    /**
     * This is the upper bound on ring sub-bullets; releaseRing clamps ringBulletCount into the
     * range 1 to 16.
     */
    private static final int MAX_RING_BULLETS = 16;

    @Override public String id() { return "unkempt_harold"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Unkempt Harold"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("mainBlockVisual", "minecraft:iron_block", "Main Bullet Block Visual"),
            ParamDef.itemParam("ringBlockVisual", "minecraft:gold_block", "Ring Sub-Bullet Block Visual"),
            ParamDef.particleParam("bulletParticle", "minecraft:crit", "Main Bullet Particle"),
            ParamDef.particleParam("ringParticle", "minecraft:end_rod", "Ring Sub-Bullet Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("mainRange", 30.0f, "Main Bullet Max Range"),
            ParamDef.floatParam("mainSpeed", 2.2f, "Main Bullet Speed (blocks/tick)"),
            ParamDef.floatParam("mainDamage", 10.0f, "Main Bullet Impact Damage"),
            ParamDef.intParam("ringBulletCount", 8, "Sub-Bullets in the Ring (capped at 16)"),
            ParamDef.floatParam("ringSpeed", 0.8f, "Ring Sub-Bullet Speed (blocks/tick)"),
            ParamDef.floatParam("ringRange", 8.0f, "Ring Sub-Bullet Max Range"),
            ParamDef.floatParam("ringDamage", 6.0f, "Ring Sub-Bullet Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        // Speed has a floor of 0.05, so a zero or negative setting still launches the bullet with
        // some movement.
        float speed = Math.max(0.05f, values.getFloat("mainSpeed", 2.2f));
        float range = values.getFloat("mainRange", 30.0f);

        CraftedBlockBoltProjectile bullet = new CraftedBlockBoltProjectile(level, caster);
        bullet.configure(values, "mainBlockVisual", "minecraft:iron_block");
        // The projectile's own impact stats are zero and null, so the damage here comes from the
        // direct-hit callback below.
        bullet.setImpactStats(0.0f, 0.0f, null);
        bullet.m_20242_(true);
        bullet.setTrailParticle(SpellMakerUtil.resolveParticle(
            values.getResourceLocation("bulletParticle", "minecraft:crit")));
        // The school is read when the hit happens, from the same values object captured at cast
        // time.
        bullet.setOnDirectHit((serverLevel, target) -> {
            String school = values.getString("school", "irons_spellbooks:evocation");
            SpellMakerUtil.applyDamage(serverLevel, caster, caster, target,
                values.getFloat("mainDamage", 10.0f), school, values);
        });
        // The ring spawns at whatever point the projectile reports, using the level and caster
        // captured here.
        bullet.setOnImpact(point -> releaseRing(level, caster, values, point));
        bullet.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        bullet.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0);
        level.m_7967_(bullet);
        // Starts the per-tick range check right after spawning; origin stays fixed as the
        // reference for every distance test.
        watchMainRange(level, caster, bullet, origin, range);
    }

    private void watchMainRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile bullet,
                                Vec3 origin, float range) {
        // The loop ends without discarding anything once either check on the caster or the bullet
        // fails.
        if (!caster.m_6084_() || bullet.m_213877_()) return;
        // The distance is taken straight from the launch point, not along the path. With the
        // defaults of 30 range and 2.2 speed, a straight flight reaches 30 after about 14 ticks.
        if (bullet.m_20182_().m_82554_(origin) >= range) {
            bullet.m_146870_();
            return;
        }
        // The check repeats one tick later, and each call schedules at most one follow-up, so
        // every bullet has a single live watcher.
        DelayedTaskScheduler.schedule(() -> watchMainRange(level, caster, bullet, origin, range), 1);
    }

    private void releaseRing(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center) {
        // The count is clamped to 1 to 16: 0 gives 1 bullet and 40 gives 16.
        int count = Math.min(MAX_RING_BULLETS, Math.max(1, values.getInt("ringBulletCount", 8)));
        float ringSpeed = Math.max(0.05f, values.getFloat("ringSpeed", 0.8f));
        float ringRange = values.getFloat("ringRange", 8.0f);

        for (int i = 0; i < count; i++) {
            // The angles are evenly spaced in radians. With 8 bullets each step is 2π/8, placing
            // them at 0°, 45°, 90° and so on.
            double angle = i * Math.PI * 2.0 / count;
            // The y component is 0, so ring bullets fly level whatever surface the main bullet
            // struck.
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            CraftedBlockBoltProjectile ring = new CraftedBlockBoltProjectile(level, caster);
            ring.configure(values, "ringBlockVisual", "minecraft:gold_block");
            ring.setImpactStats(0.0f, 0.0f, null);
            ring.m_20242_(true);
            ring.setTrailParticle(SpellMakerUtil.resolveParticle(
                values.getResourceLocation("ringParticle", "minecraft:end_rod")));
            ring.setOnDirectHit((serverLevel, target) -> {
                String school = values.getString("school", "irons_spellbooks:evocation");
                SpellMakerUtil.applyDamage(serverLevel, caster, caster, target,
                    values.getFloat("ringDamage", 6.0f), school, values);
            });
            // Every ring bullet starts at the same center point, the reported impact point.
            ring.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
            ring.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, ringSpeed, 0);
            level.m_7967_(ring);
            // Each ring bullet gets its own watcher, measured from center against ringRange. With
            // the defaults of 8 range and 0.8 speed, that is about 10 ticks of straight flight.
            watchRingRange(level, caster, ring, center, ringRange);
        }
    }

    private void watchRingRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile ring,
                                Vec3 center, float ringRange) {
        if (!caster.m_6084_() || ring.m_213877_()) return;
        if (ring.m_20182_().m_82554_(center) >= ringRange) {
            ring.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchRingRange(level, caster, ring, center, ringRange), 1);
    }
}
