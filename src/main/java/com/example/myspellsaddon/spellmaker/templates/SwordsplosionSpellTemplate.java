/*
 * Launches one large block-bolt from the caster along `dir`, then splits it into a ring of smaller
 * bolts. The split happens at whichever comes first: the impact point, reported through the
 * `onImpact` callback, or the point where a range watcher finds the bolt has flown `bigRange`. The
 * watcher re-schedules itself on `DelayedTaskScheduler` with a delay of 1 and stops once the
 * caster fails `m_6084_` or the bolt reports `m_213877_`. Each small bolt gets its own watcher
 * that only detonates. All stages read one shared `ParamValues`, so visuals, particles and school
 * are common to every sword.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Swordsplosion!! — calls out a large sword (CraftedBlockBoltProjectile, whatever block the caster
 * picks) like a normal bolt. When it reaches its max range — or on impact, whichever comes first —
 * it explodes (its configured explosion AoE + damage) and splits into N smaller swords flying out
 * evenly spaced around a cone. Each small sword flies up to its own max range and explodes too
 * (smaller AoE/damage).
 *
 * All swords share the same visual block and an optional trail particle.
 */
public class SwordsplosionSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for `smallSwordCount`, applied in `splitIntoSmallSwords` and also spliced into
     * the parameter label so the UI text matches the clamp.
     */
    private static final int MAX_SMALL_SWORDS = 8;

    @Override public String id() { return "swordsplosion"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Swordsplosion!!"; }

    @Override
    public List<ParamDef> params() {
        // The defaults declared here repeat the fallback literals passed to
        // `getFloat`/`getInt`/`getResourceLocation` in `cast` and the helpers, so changing a
        // default means updating the matching literal in both places.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("swordBlockVisual", "minecraft:diamond_block", "Sword Block Visual"),
                ParamDef.particleParam("swordParticle", "minecraft:crit", "Sword Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion_emitter", "Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("bigRange", 25.0f, "Big Sword Max Range"),
                ParamDef.floatParam("bigSpeed", 1.5f, "Big Sword Travel Speed (blocks/tick)"),
                ParamDef.floatParam("bigExplosionRadius", 3.5f, "Big Sword Explosion AoE Radius"),
                ParamDef.floatParam("bigExplosionDamage", 16.0f, "Big Sword Explosion Damage"),

                ParamDef.intParam("smallSwordCount", 3, "Number of Small Swords Spawned on Impact (capped at " + MAX_SMALL_SWORDS + ")"),
                ParamDef.floatParam("smallSpreadDegrees", 45.0f, "Cone Spread of Small Swords"),
                ParamDef.floatParam("smallRange", 10.0f, "Small Sword Max Range"),
                ParamDef.floatParam("smallSpeed", 1.3f, "Small Sword Travel Speed (blocks/tick)"),
                ParamDef.floatParam("smallExplosionRadius", 2.0f, "Small Sword Explosion AoE Radius"),
                ParamDef.floatParam("smallExplosionDamage", 8.0f, "Small Sword Explosion Damage"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared spell-only parameters are appended after the template's own ones, which is
        // why the `List.of` result is copied into a mutable `ArrayList` first.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override handles the cast, none of this template's behaviour runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        // Speed is floored at 0.05 so a zero or negative setting still launches the bolt.
        // `bigRange` has no floor, so 0 or less satisfies the watcher's first distance check right
        // away.
        float speed = Math.max(0.05f, values.getFloat("bigSpeed", 1.5f));
        float bigRange = values.getFloat("bigRange", 25.0f);

        CraftedBlockBoltProjectile sword = new CraftedBlockBoltProjectile(level, caster);
        sword.configure(values, "swordBlockVisual", "minecraft:diamond_block");
        // Damage and radius here serve the impact path; the range path passes the same two values
        // to `detonate` itself.
        sword.setImpactStats(
                values.getFloat("bigExplosionDamage", 16.0f),
                values.getFloat("bigExplosionRadius", 3.5f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion_emitter")));
        sword.m_20242_(true); // no gravity: flies in a straight line
        sword.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("swordParticle", "minecraft:crit")));
        // The split uses `dir` captured at cast time rather than the bolt's heading at impact, so
        // the cone of small swords always centers on the original aim.
        sword.setOnImpact(point -> splitIntoSmallSwords(level, caster, values, point, dir));

        sword.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        sword.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0f);
        level.m_7967_(sword);

        // Max-range detonation: a sword that never hits anything still splits once it's flown far enough.
        watchBigRange(level, caster, values, sword, origin, dir, bigRange);
    }

    /**
     * Polls one scheduler step at a time, comparing the bolt's distance from `origin` with
     * `bigRange`. On reaching range it records the position, calls `m_146870_` on the bolt,
     * detonates with the big stats and splits at that point, then ends the chain by not
     * re-scheduling.
     */
    private void watchBigRange(ServerLevel level, LivingEntity caster, ParamValues values, CraftedBlockBoltProjectile sword, Vec3 origin, Vec3 dir, float bigRange) {
        if (!caster.m_6084_() || sword.m_213877_()) return;
        if (sword.m_20182_().m_82554_(origin) >= bigRange) {
            // The position is read before `m_146870_` so the explosion and split use the point
            // where the range check passed.
            Vec3 point = sword.m_20182_();
            sword.m_146870_();
            detonate(level, caster, values, point, values.getFloat("bigExplosionRadius", 3.5f), values.getFloat("bigExplosionDamage", 16.0f));
            splitIntoSmallSwords(level, caster, values, point, dir);
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchBigRange(level, caster, values, sword, origin, dir, bigRange), 1);
    }

    private void splitIntoSmallSwords(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point, Vec3 originalDir) {
        // Count is clamped to 1..`MAX_SMALL_SWORDS`: 0 or a negative value gives 1 sword, and 12
        // gives 8.
        int count = Math.min(MAX_SMALL_SWORDS, Math.max(1, values.getInt("smallSwordCount", 3)));
        float spreadDegrees = values.getFloat("smallSpreadDegrees", 45.0f);
        float smallSpeed = Math.max(0.05f, values.getFloat("smallSpeed", 1.3f));
        // `smallRange` is not floored; only speed gets the 0.05 minimum.
        float smallRange = values.getFloat("smallRange", 10.0f);

        // Orthonormal basis around originalDir, to lay out directions in a cone.
        Vec3 arbitrary = Math.abs(originalDir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // The reference axis switches to (1,0,0) when `|y|` is 0.99 or more. A reference almost
        // parallel to `originalDir` would give a near-zero `right` before normalizing and a
        // degenerate basis.
        Vec3 right = originalDir.m_82537_(arbitrary).m_82541_();
        Vec3 up = originalDir.m_82537_(right).m_82541_();

        for (int i = 0; i < count; i++) {
            // Azimuths spread the swords evenly around the cone: with count 3 they are 0, 120 and
            // 240 degrees.
            double azimuth = (2 * Math.PI * i) / count;
            double coneAngle = Math.toRadians(spreadDegrees);
            Vec3 offset = right.m_82490_(Math.cos(azimuth)).m_82549_(up.m_82490_(Math.sin(azimuth)));
            // Each direction tilts `originalDir` by the spread angle toward its own offset. At 45
            // degrees that is about 0.707 forward plus 0.707 sideways; at 0 every sword flies
            // along `originalDir`, and at 90 they fan out perpendicular to it.
            Vec3 smallDir = originalDir.m_82490_(Math.cos(coneAngle)).m_82549_(offset.m_82490_(Math.sin(coneAngle))).m_82541_();

            CraftedBlockBoltProjectile smallSword = new CraftedBlockBoltProjectile(level, caster);
            smallSword.configure(values, "swordBlockVisual", "minecraft:diamond_block");
            // Small swords take the small damage and radius but share the big sword's block
            // visual, trail and explosion particle. No `onImpact` callback is set on them, unlike
            // the big sword.
            smallSword.setImpactStats(
                    values.getFloat("smallExplosionDamage", 8.0f),
                    values.getFloat("smallExplosionRadius", 2.0f),
                    SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion_emitter")));
            smallSword.m_20242_(true);
            smallSword.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("swordParticle", "minecraft:crit")));
            smallSword.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
            smallSword.m_6686_(smallDir.f_82479_, smallDir.f_82480_, smallDir.f_82481_, smallSpeed, 0.0f);
            level.m_7967_(smallSword);

            // Each small sword's range is measured from the split point, not from the caster.
            watchSmallRange(level, caster, values, smallSword, point, smallRange);
        }
    }

    /**
     * Same polling as `watchBigRange`, but on reaching `smallRange` it only detonates with the
     * small stats and does not split.
     */
    private void watchSmallRange(ServerLevel level, LivingEntity caster, ParamValues values, CraftedBlockBoltProjectile smallSword, Vec3 origin, float smallRange) {
        if (!caster.m_6084_() || smallSword.m_213877_()) return;
        if (smallSword.m_20182_().m_82554_(origin) >= smallRange) {
            Vec3 point = smallSword.m_20182_();
            smallSword.m_146870_();
            detonate(level, caster, values, point, values.getFloat("smallExplosionRadius", 2.0f), values.getFloat("smallExplosionDamage", 8.0f));
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchSmallRange(level, caster, values, smallSword, origin, smallRange), 1);
    }

    /**
     * Emits the configured explosion particle, skipped when the id does not resolve, plus a fixed
     * `ParticleTypes.f_123747_` one. It then applies `damage` with `school` to each entity
     * `gatherInRadius` returns, passing `caster` as both source arguments.
     */
    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point, float radius, float damage) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("explosionParticle", "minecraft:explosion_emitter"));
        if (particle != null) level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);

        String school = values.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
