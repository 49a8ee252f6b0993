/*
 * Tags up to a capped number of enemies around the caster on cast, then runs a tick that
 * reschedules itself through DelayedTaskScheduler once per game tick, with age counting up from
 * zero. The tagged list and a one-element length array are shared by every scheduled tick, so each
 * tick sees the removals and the damage baseline left by the one before. Each tick draws pair
 * lines, nudges targets toward their average position and, on interval ticks, turns the drop in
 * total pairwise distance into damage.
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
 * Weaver Web (Summon) — tags a small set of nearby enemies, stretches "silk" lines
 * between each pair of them and pulls them toward their group centre every tick.
 * Every {@code damageIntervalTicks} the damage each target takes is
 * {@code baseDamage} plus {@code contractDamageScale} times the web length reeled in
 * since the previous damage tick. The web ends when the caster dies, the lifetime
 * runs out, or fewer than two tagged targets remain alive.
 */
public class WeaverWebSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_TARGETS_CAP = 10;

    @Override
    public String id() {
        return "weaver_web";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Weaver Web";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new java.util.ArrayList<>(List.of(
                ParamDef.particleParam("silkParticle", "minecraft:end_rod", "Silk Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("tagRadius", 12.0f, "Radius to Tag Enemies"),
                ParamDef.intParam("maxTargets", 5, "Max Tagged Enemies (capped at " + MAX_TARGETS_CAP + ")"),
                ParamDef.intParam("durationTicks", 60, "Web Lifetime (ticks)"),
                ParamDef.floatParam("contractStrength", 0.2f, "Pull to Group Centre Per Tick"),
                ParamDef.intParam("damageIntervalTicks", 8, "Damage Interval"),
                ParamDef.floatParam("baseDamage", 1.0f, "Base Damage Per Interval"),
                ParamDef.floatParam("contractDamageScale", 1.5f, "Extra Damage Per Block of Web Reeled In"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        // Clamps the request into [2, MAX_TARGETS_CAP], so 1 becomes 2 and 20 becomes 10. Targets
        // are taken in the order gatherInRadius returns them until the cap is met.
        int maxTargets = Math.min(MAX_TARGETS_CAP, Math.max(2, values.getInt("maxTargets", 5)));
        List<LivingEntity> tagged = new ArrayList<>();
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(),
                values.getFloat("tagRadius", 12.0f), caster)) {
            tagged.add(target);
            if (tagged.size() >= maxTargets) {
                break;
            }
        }
        // A web needs at least one pair, so a cast that finds zero or one target does nothing
        // further.
        if (tagged.size() < 2) {
            return;
        }

        int duration = Math.max(1, values.getInt("durationTicks", 60));
        // Held in a one-element array so the scheduled lambdas can update the baseline that damage
        // is measured against. It starts at the web's length on the cast tick.
        double[] lastWebLength = {totalWebLength(tagged)};
        tick(level, caster, values, tagged, lastWebLength, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<LivingEntity> tagged,
                      double[] lastWebLength, int age, int duration) {
        // Dead targets are dropped first. Removing one also removes its pairs from the total, so
        // the baseline is reset to stop that shortening from counting as reeled-in web.
        if (tagged.removeIf(e -> !e.m_6084_())) {
            lastWebLength[0] = totalWebLength(tagged);
        }
        // Ages run from 0 to duration - 1, so durationTicks 60 gives 60 ticks. The chain also
        // stops once the caster dies or only one target is left.
        if (!caster.m_6084_() || age >= duration || tagged.size() < 2) {
            return;
        }

        float contract = values.getFloat("contractStrength", 0.2f);
        int dmgInterval = Math.max(1, values.getInt("damageIntervalTicks", 8));
        float baseDamage = values.getFloat("baseDamage", 1.0f);
        float scale = values.getFloat("contractDamageScale", 1.5f);
        String school = values.getString("school", "irons_spellbooks:nature");

        ParticleOptions silk = SpellMakerUtil.resolveParticle(values.getResourceLocation("silkParticle", "minecraft:end_rod"));

        Vec3 centre = Vec3.f_82478_;
        for (LivingEntity e : tagged) {
            centre = centre.m_82549_(e.m_20182_());
        }
        // This is the average of the live targets' positions. The size check above guarantees at
        // least two, so the division never hits zero.
        centre = centre.m_82490_(1.0 / tagged.size());

        for (int i = 0; i < tagged.size(); i++) {
            for (int j = i + 1; j < tagged.size(); j++) {
                if (silk != null) {
                    // Each pair gets one line, drawn between mid-body points half of each entity's
                    // height above its feet.
                    SpellMakerUtil.spawnParticleLine(level, silk,
                            tagged.get(i).m_20182_().m_82520_(0, tagged.get(i).m_20206_() * 0.5, 0),
                            tagged.get(j).m_20182_().m_82520_(0, tagged.get(j).m_20206_() * 0.5, 0),
                            5);
                }
            }
            LivingEntity e = tagged.get(i);
            Vec3 toCentre = centre.m_82546_(e.m_20182_());
            // Squared-distance test: targets within 0.6 blocks of the centre are left alone, which
            // avoids normalising a near-zero vector.
            if (toCentre.m_82556_() > 0.6 * 0.6) {
                Vec3 pull = toCentre.m_82541_().m_82490_(contract);
                // Only the horizontal part of the pull, with length contractStrength, is added to
                // the current velocity, and this happens on every tick the target stays outside
                // 0.6 blocks.
                e.m_20256_(e.m_20184_().m_82520_(pull.f_82479_, 0, pull.f_82481_));
                e.f_19864_ = true;
            }
        }

        double newLength = totalWebLength(tagged);
        // Damage fires on ages that are non-zero multiples of the interval, e.g. 8, 16 and 24 for
        // damageIntervalTicks 8.
        if (age > 0 && age % dmgInterval == 0) {
            // Web that stretched is floored to zero rather than lowering damage below baseDamage.
            // Example: baseline 20, now 17, scale 1.5 and base 1 give 1 + 1.5 × 3 = 5.5.
            double reeledIn = Math.max(0.0, lastWebLength[0] - newLength);
            float dmg = baseDamage + scale * (float) reeledIn;
            for (LivingEntity e : tagged) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, dmg, school, values);
            }
            // The baseline moves only here and on target removal, so the reeled-in amount covers
            // the whole interval, not just the last tick.
            lastWebLength[0] = newLength;
        }

        DelayedTaskScheduler
                .schedule(() -> tick(level, caster, values, tagged, lastWebLength, age + 1, duration), 1);
    }

    /**
     * Sums every pairwise distance over n(n-1)/2 pairs, so 3 targets give 3 edges and 5 give 10.
     */
    private double totalWebLength(List<LivingEntity> tagged) {
        double total = 0;
        for (int i = 0; i < tagged.size(); i++) {
            for (int j = i + 1; j < tagged.size(); j++) {
                total += tagged.get(i).m_20182_().m_82554_(tagged.get(j).m_20182_());
            }
        }
        return total;
    }
}
