/*
 * Drops a comet onto the point the caster aims at, animated over several server ticks. cast finds
 * the impact point, places the start spawnHeight above it and trailBack behind it along the
 * reversed horizontal look direction, and then calls dive with age 0. Each dive call draws trail
 * particles at an eased point between start and impact and reschedules itself one tick later
 * through DelayedTaskScheduler. Once age reaches diveTicks, it draws the impact burst and damages
 * the targets within impactRadius instead of rescheduling. A bound spell override, when
 * tryBoundSpellOverride reports one, replaces the whole cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
 * A comet that dives from the sky onto the aimed point.
 */
public class CometDiveSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "comet_dive"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Comet Dive"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.particleParam("trailParticle", "minecraft:flame", "Comet Trail Particle"),
            ParamDef.particleParam("impactParticle", "minecraft:explosion", "Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("aimRange", 24.0F, "Aim Range"),
            ParamDef.floatParam("spawnHeight", 16.0F, "Comet Spawn Height Above Impact"),
            ParamDef.floatParam("trailBack", 6.0F, "How Far Back the Comet Starts (arc slant)"),
            ParamDef.intParam("diveTicks", 14, "Ticks for the Dive"),
            ParamDef.floatParam("impactRadius", 4.0F, "Impact Blast Radius"),
            ParamDef.floatParam("damage", 22.0F, "Impact Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // The impact point comes from SpellMakerUtil.getTargetedPoint, limited by aimRange, which
        // is 24 by default.
        Vec3 impact = SpellMakerUtil.getTargetedPoint(level, caster, v.getFloat("aimRange", 24.0F));
        Vec3 look = caster.m_20154_();
        // comet approaches from behind and above so its arc slants toward the target
        Vec3 flatBack = new Vec3(-look.f_82479_, 0.0, -look.f_82481_);
        // The vertical part of look is dropped. When looking straight up or down the remaining
        // horizontal vector is close to zero (squared length under 0.0001), so a fixed (0, 0, -1)
        // direction is used instead.
        flatBack = flatBack.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, -1.0) : flatBack.m_82541_();
        // With the defaults, the start is 16 blocks above the impact point and 6 blocks along
        // flatBack, so the comet's path slants toward the target.
        Vec3 start = impact.m_82520_(0.0, v.getFloat("spawnHeight", 16.0F), 0.0)
                .m_82549_(flatBack.m_82490_(v.getFloat("trailBack", 6.0F)));

        // Clamping diveTicks to at least 1 keeps the division by diveTicks in dive from dividing
        // by zero.
        int diveTicks = Math.max(1, v.getInt("diveTicks", 14));
        // Age 0 runs the first step immediately, inside this cast call.
        dive(level, caster, v, start, impact, 0, diveTicks);
    }

    /**
     * Runs one step of the dive per call, and each step schedules the next with age + 1. All steps
     * share the same start, impact and ParamValues, so parameter values are read again on every
     * tick.
     */
    private void dive(ServerLevel level, LivingEntity caster, ParamValues v,
                      Vec3 start, Vec3 impact, int age, int diveTicks) {
        // If the caster is no longer passing m_6084_, the chain stops here: no further steps are
        // scheduled and no impact occurs.
        if (!caster.m_6084_()) return;
        // quadratic ease-in so it accelerates downward like gravity
        double t = Math.min(1.0, (double) age / diveTicks);
        double eased = t * t;
        Vec3 pos = start.m_165921_(impact, eased);

        ParticleOptions trail = SpellMakerUtil.resolveParticle(v.getResourceLocation("trailParticle", "minecraft:flame"));
        if (trail != null) {
            level.m_8767_(trail, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.15, 0.15, 0.15, 0.02);
        }

        // Including age == diveTicks means diveTicks + 1 steps run in total, and the last step
        // draws its trail at the impact point before applying damage.
        if (age >= diveTicks) {
            float radius = v.getFloat("impactRadius", 4.0F);
            String school = v.getString("school", "irons_spellbooks:fire");
            ParticleOptions impactParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("impactParticle", "minecraft:explosion"));
            if (impactParticle != null) {
                level.m_8767_(impactParticle, impact.f_82479_, impact.f_82480_ + 0.5, impact.f_82481_, 12, radius * 0.3, 0.3, radius * 0.3, 0.05);
            }
            // The caster is passed to gatherInRadius alongside the impact point and the radius,
            // and then passed twice to applyDamage for each target.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, impact, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("damage", 22.0F), school, v);
            }
            return;
        }

        // A delay of 1 schedules the next step one tick later, keeping the comet moving along its
        // path.
        DelayedTaskScheduler.schedule(() -> dive(level, caster, v, start, impact, age + 1, diveTicks), 1);
    }

}
