/*
 * Picks the living entity nearest the caster within range, launches it upward, then hits it a set
 * number of times at a fixed tick interval, each hit adding lift so it stays airborne. After the
 * last rising strike a finisher drives it downward with heavy damage. `strike` carries the hit
 * index as an argument and reschedules itself through `DelayedTaskScheduler`, so no state is kept
 * on the template.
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

/** TEMPLATE: juggle_combo — Launch Up + Multi-hits + Downward
 *  Automatically finds the nearest target in range to juggle
 */
public class JuggleComboSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on rising strikes, applied when the cast clamps `hitCount`.
     */
    private static final int MAX_HITS = 10;

    @Override public String id() { return "juggle_combo"; }

    @Override public TemplateCategory category() {
        return TemplateCategory.COMBO;
    }
    @Override public String displayName() { return "Juggle Combo"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("hitParticle",    "minecraft:crit",         "Hit Particle"),
                ParamDef.particleParam("finisherParticle","minecraft:sweep_attack", "Finisher Particle"),
                ParamDef.schoolParam ("school",           "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam  ("range",            6f,   "Target Range"),
                ParamDef.floatParam  ("launchStrength",   0.9f, "Initial Launch-Up Strength"),
                ParamDef.intParam    ("hitCount",         4,    "Number of Rising Strikes (capped at 10)"),
                ParamDef.intParam    ("hitIntervalTicks", 4,    "Ticks Between Strikes"),
                ParamDef.floatParam  ("hitDamage",        4f,   "Damage Per Rising Strike"),
                ParamDef.floatParam  ("hitLift",          0.3f, "Re-Lift Per Strike"),
                ParamDef.floatParam  ("finisherDamage",   12f,  "Downward Finisher Damage"),
                ParamDef.floatParam  ("finisherDownForce",2f,   "Downward Velocity on the Finisher"),
                ParamDef.boolParam   ("damageOverTime",   false, "Damage Over Time"),
                ParamDef.intParam    ("dotDurationTicks", 60,  "DoT Duration (ticks)"),
                ParamDef.intParam    ("dotTickInterval",  10,  "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // Check if casting a bound spell
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return; // Bound spell handled the cast
        }

        // Otherwise, cast the juggle combo as usual
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(),
                values.getFloat("range", 6f), caster);
        // With nothing in range the cast does nothing at all.
        if (target == null) return;

        // Kick them up
        target.m_20334_(target.m_20184_().f_82479_ * 0.3, values.getFloat("launchStrength", 0.9f),
                target.m_20184_().f_82481_ * 0.3);
        target.f_19864_ = true;
        target.f_19789_ = 0;

        // The count is clamped to 0..10; with 0 the first `strike` call goes straight to the
        // finisher.
        int hits = Math.min(MAX_HITS, Math.max(0, values.getInt("hitCount", 4)));
        int interval = Math.max(1, values.getInt("hitIntervalTicks", 4));
        // The first strike runs in the same tick as the launch.
        strike(level, caster, values, target, 0, hits, interval);
    }

    /**
     * Call `i` is a rising strike while `i < hits` and the finisher when `i == hits`; the combo
     * stops early if caster or target fails `m_6084_()`.
     */
    private void strike(ServerLevel level, LivingEntity caster, ParamValues values,
                        LivingEntity target, int i, int hits, int interval) {
        if (!caster.m_6084_() || !target.m_6084_()) return;
        String school = values.getString("school", "irons_spellbooks:evocation");
        if (i >= hits) {
            // Finisher: heavy downward damage
            float finisherDamage = values.getFloat("finisherDamage", 12f);
            float down = values.getFloat("finisherDownForce", 2f);
            ParticleOptions fp = SpellMakerUtil.resolveParticle(
                    values.getResourceLocation("finisherParticle", "minecraft:sweep_attack"));
            if (fp != null) level.m_8767_(fp, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 12, 0.4, 0.4, 0.4, 0.05);
            // The finisher keeps 20% of horizontal speed and sets vertical speed to the negated
            // down force.
            target.m_20334_(target.m_20184_().f_82479_ * 0.2, -down,
                    target.m_20184_().f_82481_ * 0.2);
            target.f_19864_ = true;
            SpellMakerUtil.applyDamage(level, caster, caster, target, finisherDamage, school, values);
            return;
        }

        float hitDamage = values.getFloat("hitDamage", 4f);
        float lift = values.getFloat("hitLift", 0.3f);
        ParticleOptions hp = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("hitParticle", "minecraft:crit"));
        if (hp != null) level.m_8767_(hp, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                target.m_20189_(), 8, 0.3, 0.3, 0.3, 0.03);
        SpellMakerUtil.applyDamage(level, caster, caster, target, hitDamage, school, values);
        // Downward speed is discarded before lift is added, so a target falling at -0.5 with lift
        // 0.3 is set to rise at 0.3, and horizontal drift is halved.
        target.m_20334_(target.m_20184_().f_82479_ * 0.5,
                Math.max(target.m_20184_().f_82480_, 0.0) + lift, target.m_20184_().f_82481_ * 0.5);
        target.f_19864_ = true;
        target.f_19789_ = 0;

        // With 4 hits every 4 ticks, strikes land on ticks 0, 4, 8 and 12 and the finisher on tick
        // 16.
        DelayedTaskScheduler.schedule(() -> strike(level, caster, values, target, i + 1, hits, interval), interval);
    }
}
