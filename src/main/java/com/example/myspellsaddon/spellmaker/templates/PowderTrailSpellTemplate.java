/*
 * Lays out a straight line of charge positions ahead of the caster, then fires them through
 * delayed tasks. cast computes the positions and a shared detonated array, then schedules detonate
 * for index 0 once the fuse delay passes. Each detonate call marks its slot, damages entities
 * within the blast radius, and schedules every unfired charge within the sympathetic radius two
 * ticks later. It then calls advance, which schedules the next index after burnStepTicks. All
 * scheduled tasks share the two arrays, so a charge fired early is skipped when the sequential
 * chain reaches it, but the chain still moves past it.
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
 * A line of charges laid along the floor in front of the caster, lit in
 * sequence. Each charge that goes off can also set nearby charges off early
 * (a simple "sympathetic detonation" mechanic), so dense lines compound
 * instead of all firing on the fixed timer.
 */
public class PowderTrailSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for chargeCount, which also sets the size of the positions and detonated arrays.
     */
    private static final int MAX_CHARGES = 24;

    @Override
    public String id() {
        return "powder_trail";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Powder Trail";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("fuseParticle", "minecraft:crit", "Fuse Particle"),
                ParamDef.particleParam("blastParticle", "minecraft:explosion", "Blast Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("chargeCount", 8, "Number of Charges (capped at " + MAX_CHARGES + ")"),
                ParamDef.floatParam("spacing", 1.6f, "Distance Between Charges"),
                ParamDef.intParam("fuseTicks", 15, "Delay Before the First Charge Lights"),
                ParamDef.intParam("burnStepTicks", 4, "Ticks Between Consecutive Charges"),
                ParamDef.floatParam("blastRadius", 2.6f, "Blast Radius Per Charge"),
                ParamDef.floatParam("sympatheticRadius", 2.5f, "Range That Sets Nearby Charges Off Early"),
                ParamDef.floatParam("damage", 7.0f, "Damage Per Charge"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues vals) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, vals)) return;
        // Clamped to 1 to MAX_CHARGES: 0 gives one charge and 40 gives 24.
        int count = Math.min(MAX_CHARGES, Math.max(1, vals.getInt("chargeCount", 8)));
        float spacing = vals.getFloat("spacing", 1.6f);

        Vec3 look = caster.m_20154_();
        // Y is dropped so the line runs level even when the caster aims up or down.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When the horizontal part is almost zero, as when aiming nearly straight up or down, the
        // line falls back to +Z; otherwise it is normalised to unit length.
        if (flat.m_82556_() < 1e-4) flat = new Vec3(0, 0, 1); else flat = flat.m_82541_();
        // The first charge sits 1.5 blocks along the flat direction from m_20182_.
        Vec3 start = caster.m_20182_().m_82549_(flat.m_82490_(1.5));

        Vec3[] positions = new Vec3[count];
        boolean[] detonated = new boolean[count];
        ParticleOptions fuse = SpellMakerUtil.resolveParticle(vals.getResourceLocation("fuseParticle", "minecraft:crit"));
        for (int i = 0; i < count; i++) {
            // Charge i sits spacing * i past start: with the defaults 8 and 1.6, the last charge
            // is 1.5 + 11.2 = 12.7 blocks out.
            positions[i] = start.m_82549_(flat.m_82490_(spacing * i));
            if (fuse != null) {
                // Fuse particles are emitted only once, here at cast time, and not while the fuse
                // burns.
                level.m_8767_(fuse, positions[i].f_82479_, positions[i].f_82480_ + 0.1, positions[i].f_82481_,
                        4, 0.1, 0.05, 0.1, 0.01);
            }
        }

        // Floored at 1 tick, so the first charge never fires in the same call as cast.
        int fuseTicks = Math.max(1, vals.getInt("fuseTicks", 15));
        DelayedTaskScheduler.schedule(() -> detonate(level, caster, vals, positions, detonated, 0), fuseTicks);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues vals,
                           Vec3[] positions, boolean[] detonated, int index) {
        // Skipped cases still call advance so the chain keeps going. If the caster fails m_6084_,
        // each remaining index is reached in turn and skipped until the end.
        if (!caster.m_6084_() || index < 0 || index >= positions.length || detonated[index]) {
            advance(level, caster, vals, positions, detonated, index);
            return;
        }
        // Marked before the sympathetic scan so later tasks for this index, whether sequential or
        // sympathetic, take the skip path above.
        detonated[index] = true;

        float blastRadius = vals.getFloat("blastRadius", 2.6f);
        float damage = vals.getFloat("damage", 7.0f);
        String school = vals.getString("school", "irons_spellbooks:fire");
        Vec3 p = positions[index];

        // Each of these values is re-read from vals at every detonation.
        ParticleOptions blast = SpellMakerUtil.resolveParticle(vals.getResourceLocation("blastParticle", "minecraft:explosion"));
        if (blast != null) {
            // The blast spread is 0.3 of the blast radius: the default 2.6 gives 0.78 on each
            // horizontal axis.
            level.m_8767_(blast, p.f_82479_, p.f_82480_ + 0.4, p.f_82481_, 8, blastRadius * 0.3, 0.3, blastRadius * 0.3, 0.04);
        }
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, p, blastRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, vals);
        }

        // Sympathetic detonation: charges close to the one that just fired
        // get set off early, nearly instantly.
        float sympatheticRadius = vals.getFloat("sympatheticRadius", 2.5f);
        // Several charges can schedule the same index; the detonated check at the top lets only
        // the first of those tasks fire it.
        for (int i = 0; i < positions.length; i++) {
            if (detonated[i] || i == index) continue;
            if (positions[i].m_82554_(p) <= sympatheticRadius) {
                // Copied into a local because the lambda can only capture an effectively final
                // variable, and i changes.
                int idx = i;
                DelayedTaskScheduler.schedule(() -> detonate(level, caster, vals, positions, detonated, idx), 2);
            }
        }

        // advance runs even after a sympathetic detonation, so one index can start extra chains.
        // Those chains only reach charges already marked and stop at the end of the array.
        advance(level, caster, vals, positions, detonated, index);
    }

    private void advance(ServerLevel level, LivingEntity caster, ParamValues vals,
                          Vec3[] positions, boolean[] detonated, int lastIndex) {
        int next = lastIndex + 1;
        // The sequence ends after the last index; no task is scheduled past the array.
        if (next >= positions.length) return;
        // Re-read on every step and floored at 1, so consecutive charges are always at least a
        // tick apart.
        int step = Math.max(1, vals.getInt("burnStepTicks", 4));
        DelayedTaskScheduler.schedule(() -> detonate(level, caster, vals, positions, detonated, next), step);
    }
}
