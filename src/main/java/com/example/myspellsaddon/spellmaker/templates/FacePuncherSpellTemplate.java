/*
 * Launches one projectile along the caster's direction and watches it from two sides. cast builds
 * and spawns the fist, attaches a hit callback, then starts watchRange, which re-schedules itself
 * each tick until the fist is gone, the caster check fails, or the distance from origin reaches
 * range. When the check on a hit target passes, the hit callback applies knockback, removes the
 * fist and calls impact for area damage at the fist's position. Every parameter is read from the
 * same ParamValues, using the keys and defaults declared in params().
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A block "fist" flies out along the caster's look direction. On hitting an
 * entity it deals damage and knockback; if the target survives, the fist is
 * removed and explodes at its current position. A fist that reaches its max
 * range is simply removed.
 */
public class FacePuncherSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "face_puncher"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Face-Puncher"; }

    @Override
    public List<ParamDef> params() {
        // The defaults here are repeated in every getFloat and getString call below, so a default
        // changed here must also be changed at those calls.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("fistBlockVisual", "minecraft:iron_block", "Fist Block Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Fist Trail Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:poof", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 20f, "Max Range"),
                ParamDef.floatParam("speed", 1.2f, "Fist Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 9f, "Damage Per Punch"),
                ParamDef.floatParam("knockbackStrength", 1.6f, "Knockback Strength"),
                ParamDef.floatParam("explosionRadius", 2.5f, "Stop-Point Explosion Radius (if the target survives)"),
                ParamDef.floatParam("explosionDamage", 6f, "Stop-Point Explosion Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override returns true, no fist is built and nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        final Vec3 origin = caster.m_146892_();
        final Vec3 dir = caster.m_20154_();
        // Keeps the speed positive: 0 or -1 becomes 0.05 blocks per tick.
        final float speed = Math.max(0.05f, values.getFloat("speed", 1.2f));
        // Range is not clamped. Because watchRange runs right after spawning, a range of 0 or less
        // removes the fist on its first check.
        final float range = values.getFloat("range", 20f);

        CraftedBlockBoltProjectile fist = new CraftedBlockBoltProjectile(level, caster);
        fist.configure(values, "fistBlockVisual", "minecraft:iron_block");
        // These are the same keys and defaults that impact() reads, so the projectile and the
        // template agree on explosion damage and radius.
        fist.setImpactStats(values.getFloat("explosionDamage", 6f), values.getFloat("explosionRadius", 2.5f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("impactParticle", "minecraft:poof")));
        fist.m_20242_(true);
        fist.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:cloud")));

        fist.setOnEntityHit((lvl, hit) -> {
            // These values are read when the hit happens, not at cast time.
            String school = values.getString("school", "irons_spellbooks:nature");
            float punchDamage = values.getFloat("damage", 9f);
            float knockbackStrength = values.getFloat("knockbackStrength", 1.6f);
            SpellMakerUtil.applyDamage(lvl, caster, caster, hit, punchDamage, school, values);
            // Knockback and the explosion happen only when this check passes. The punch damage
            // above is applied either way.
            if (hit.m_6084_()) {
                // push the target along the punch direction, with a small upward lift
                Vec3 kb = dir.m_82490_(knockbackStrength);
                // Only the x and z of the scaled direction are used, and y is fixed at 0.3. For
                // example, dir (1,0,0) with strength 1.6 adds (1.6, 0.3, 0) to the current motion.
                hit.m_20256_(hit.m_20184_().m_82520_(kb.f_82479_, 0.3, kb.f_82481_));
                hit.f_19864_ = true;
                // detonate at the fist's current position
                Vec3 impactPoint = fist.m_20182_(); fist.m_146870_();
                // The impact point is captured before the fist is removed on the line above, so
                // the blast lands where the fist stopped.
                impact(lvl, caster, values, impactPoint);
            }
            // The callback returns true on both branches.
            return true;
        });

        fist.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        fist.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
        level.m_7967_(fist);
        // The watch has to start after the spawn. It keeps polling until the fist is removed by a
        // hit, by the range limit, or by other means.
        watchRange(level, caster, fist, origin, range);
    }

    /** Checks every tick how far the fist has travelled and removes it once it
     * reaches the max range. Stops when the caster dies or the fist is gone. */
    private void watchRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile fist, Vec3 origin, float range) {
        // These checks come first, so a fist that was already removed by a hit is never measured
        // or removed again.
        if (!caster.m_6084_() || fist.m_213877_()) return; // caster dead or fist already removed
        // The comparison uses >=, so with range 20 the fist is removed as soon as the measured
        // distance is exactly 20.
        if (fist.m_20182_().m_82554_(origin) >= range) {
            fist.m_146870_();
            return;
        }
        // Each re-check is one tick later and passes the same origin and range.
        DelayedTaskScheduler.schedule(() -> watchRange(level, caster, fist, origin, range), 1);
    }

    private void impact(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        ParticleOptions impactParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("impactParticle", "minecraft:poof"));
        // The particle is skipped when the id resolves to null, but the damage below still
        // applies.
        if (impactParticle != null) {
            level.m_8767_(impactParticle, point.f_82479_, point.f_82480_, point.f_82481_, 12, 0.3, 0.2, 0.3, 0.03);
        }
        float damage = values.getFloat("explosionDamage", 6f);
        float radius = values.getFloat("explosionRadius", 2.5f);
        String school = values.getString("school", "irons_spellbooks:nature");
        // Every entity returned for this point and radius takes explosionDamage once, with the
        // caster acting as both the source and the attacker.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        }
    }
}
