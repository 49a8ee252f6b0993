/*
 * Builds a ring of particle bars around an aimed point that grow upward each tick, curl their tops
 * toward the centre near full height, and then hold as a sealed cage. cast works out the grow and
 * total durations once and starts tick at age 0. Each tick redraws every bar, damages whoever a
 * bar touches on interval ticks, pulls targets at the rim inward once sealed, and reschedules
 * itself one tick later with age + 1. All state travels in the arguments, so separate casts share
 * nothing.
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

public class RisingCageSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "rising_cage";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Rising Cage";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("barParticle", "minecraft:end_rod", "Bar Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18f, "Aim Range"),
                ParamDef.floatParam("cageRadius", 3f, "Cage Radius"),
                ParamDef.intParam("barCount", 10, "Number of Bars"),
                ParamDef.floatParam("maxHeight", 4f, "Full Bar Height"),
                ParamDef.floatParam("growRate", 0.15f, "Height Added Per Tick"),
                ParamDef.floatParam("domeStartFraction", 0.7f,
                        "Height Fraction Where Bars Curl Inward"),
                ParamDef.intParam("holdTicks", 80, "How Long the Sealed Cage Lasts"),
                ParamDef.floatParam("barThickness", 0.4f, "Bar Collision Thickness"),
                ParamDef.floatParam("touchDamage", 3f, "Damage for Touching a Bar"),
                ParamDef.intParam("damageIntervalTicks", 8, "Bar Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 centre = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18f))
                .m_82520_(0, 0.1, 0);
        float maxHeight = values.getFloat("maxHeight", 4f);
        // growRate is floored at 0.02 here so growTicks stays finite.
        float growRate = Math.max(0.02f, values.getFloat("growRate", 0.15f));
        // With defaults, 4 / 0.15 = 26.67, rounded up to 27 grow ticks; holdTicks is floored at 1,
        // so total is 27 + 80 = 107.
        int growTicks = (int) Math.ceil(maxHeight / growRate);
        int total = growTicks + Math.max(1, values.getInt("holdTicks", 80));

        tick(level, caster, values, centre, 0, growTicks, total);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 centre,
                      int age, int growTicks, int total) {
        // A failing caster.m_6084_() check or reaching total ends the step without rescheduling,
        // which stops the whole chain.
        if (!caster.m_6084_() || age >= total) return;

        float cageRadius = values.getFloat("cageRadius", 3f);
        int barCount = Math.max(4, values.getInt("barCount", 10));
        float maxHeight = values.getFloat("maxHeight", 4f);
        float growRate = values.getFloat("growRate", 0.15f);
        float domeStart = values.getFloat("domeStartFraction", 0.7f);
        float thickness = values.getFloat("barThickness", 0.4f);
        float touchDamage = values.getFloat("touchDamage", 3f);
        int dmgInterval = Math.max(1, values.getInt("damageIntervalTicks", 8));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions barParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("barParticle", "minecraft:end_rod"));

        // Height grows linearly with age up to maxHeight; at age 10 with rate 0.15 a bar is 1.5
        // blocks tall.
        float curHeight = Math.min(maxHeight, growRate * age);
        float frac = curHeight / maxHeight;
        // Above the dome start the bar tops lean toward the centre line
        double curl = frac > domeStart ? (frac - domeStart) / (1f - domeStart) : 0.0;
        // sealed becomes true at age growTicks, 27 with defaults, and stays true through the hold
        // phase.
        boolean sealed = age >= growTicks;
        // With the default interval of 8, damage lands on ages 0, 8, 16 and so on; the floor of 1
        // keeps the modulo from dividing by zero.
        boolean damageThisTick = (age % dmgInterval) == 0;

        for (int i = 0; i < barCount; i++) {
            double angle = (Math.PI * 2.0 * i) / barCount;
            Vec3 foot = centre.m_82520_(Math.cos(angle) * cageRadius, 0, Math.sin(angle) * cageRadius);
            // curl shrinks the top's radius: at frac 0.85 with domeStart 0.7, curl is 0.15 / 0.3 =
            // 0.5, so tops sit at half the cage radius, and at full height curl is 1 and every top
            // meets over the centre.
            Vec3 top = centre.m_82520_(Math.cos(angle) * cageRadius * (1.0 - curl), curHeight,
                    Math.sin(angle) * cageRadius * (1.0 - curl));
            if (barParticle != null) {
                // Three particles per block of height with a floor of four, so a 4-block bar gets
                // 12.
                SpellMakerUtil.spawnParticleLine(level, barParticle, foot, top,
                        Math.max(4, (int) (curHeight * 3)));
            }
            if (damageThisTick) {
                // Each bar gathers on its own, so a target touching two bars in one damage tick is
                // damaged once per bar.
                for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, foot, top, caster, thickness)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, touchDamage, school, values);
                }
            }
        }

        if (sealed) {
            // Push anyone near the bars back toward the centre
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, centre, cageRadius + 1.5f, caster)) {
                // The centre is given the target's own height, making this a horizontal distance.
                double dist = target.m_20182_().m_82554_(new Vec3(centre.f_82479_, target.m_20186_(), centre.f_82481_));
                // Only targets beyond cageRadius - 0.4, which is 2.6 blocks at the default radius,
                // are pushed; the search itself reaches 1.5 past the bars.
                if (dist > cageRadius - 0.4) {
                    Vec3 inward = new Vec3(centre.f_82479_ - target.m_20185_(), 0, centre.f_82481_ - target.m_20189_());
                    // A target standing on the centre line has no inward direction and is skipped.
                    if (inward.m_82556_() > 1.0E-4) {
                        inward = inward.m_82541_().m_82490_(0.4);
                        // Horizontal motion is replaced by the inward push while the vertical
                        // component is kept.
                        target.m_20334_(inward.f_82479_, target.m_20184_().f_82480_, inward.f_82481_);
                        target.f_19864_ = true;
                    }
                }
            }
        }

        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, values, centre, age + 1, growTicks, total), 1);
    }
}
