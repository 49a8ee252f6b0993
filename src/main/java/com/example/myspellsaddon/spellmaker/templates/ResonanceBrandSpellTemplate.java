/*
 * Damages the nearest living entity around a point two blocks ahead of the caster's eye, then
 * counts that hit as a stack in a static map keyed by the entity's UUID. Each entry pairs a stack
 * count with the game time it was last written. A stack carries over only while the previous write
 * is within the decay window; otherwise counting restarts at one. Reaching the threshold triggers
 * an area blast around the target that scales with stacks and deletes the entry, while a lower
 * count is written back with the current time. The static map is shared by every caster and every
 * parameter set of this template.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Resonance Brand (Target-Required): each cast damages the nearest enemy and
 * adds a "stack" to its resonance meter (tracked per-entity in server memory).
 * Once a mob's stacks reach the detonation threshold within their decay
 * window, they discharge in an AoE that scales with the stacks spent, then
 * stack tracking resets.
 */
public class ResonanceBrandSpellTemplate implements SpellMakerTemplate {

    /** uuid -> [stack count, last-updated gametime]. */
    private static final Map<UUID, long[]> BRANDS = new ConcurrentHashMap<>();

    @Override public String id() { return "resonance_brand"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Resonance Brand"; }

    @Override
    public List<ParamDef> params() {
        // Mutable copy so the shared spell-only parameters can be appended.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("stackParticle", "minecraft:witch", "Stack Particle"),
                ParamDef.particleParam("dischargeParticle", "minecraft:sonic_boom", "Discharge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("acquireRange", 16.0F, "Enemy Acquire Range"),
                ParamDef.floatParam("hitDamage", 3.0F, "Damage Per Application"),
                ParamDef.intParam("detonateStacks", 4, "Stacks Needed to Discharge"),
                ParamDef.intParam("stackDecayTicks", 120, "Stacks Reset If Not Refreshed Within This"),
                ParamDef.floatParam("dischargeRadius", 4.0F, "Discharge AoE Radius"),
                ParamDef.floatParam("dischargePerStack", 7.0F, "Discharge Damage Per Stack Spent"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The search centre is two blocks along the caster's facing from its eye, with
        // acquireRange as the search radius.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level,
                caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0)),
                values.getFloat("acquireRange", 16.0F), caster);
        // With no target nothing happens, and no stack entry is read or changed.
        if (target == null) return;

        String school = values.getString("school", "irons_spellbooks:lightning");
        // Direct damage is applied before the stack bookkeeping, so the detonating cast also deals
        // its normal hit.
        SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("hitDamage", 3.0F), school, values);

        long now = level.m_46467_();
        int decay = Math.max(1, values.getInt("stackDecayTicks", 120));
        long[] entry = BRANDS.get(target.m_20148_());
        // Example with decay 120: a stamp at 1000 read at 1100 is 100 ticks old, so the old count
        // is kept. Read at 1121 it is 121 ticks old, so the count restarts from 0 before the
        // increment below.
        long stacks = (entry != null && now - entry[1] <= decay) ? entry[0] : 0L;
        stacks++;

        ParticleOptions stackParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("stackParticle", "minecraft:witch"));
        if (stackParticle != null) {
            // Particle count grows with the stacks, 4 per stack, spawned just above the target's
            // head.
            level.m_8767_(stackParticle, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.3, target.m_20189_(),
                    (int) (4 * stacks), 0.3, 0.2, 0.3, 0.02);
        }

        // Clamped to at least 1. At 1, every cast detonates at once because stacks is already 1
        // here.
        int detonateStacks = Math.max(1, values.getInt("detonateStacks", 4));
        if (stacks >= detonateStacks) {
            float radius = values.getFloat("dischargeRadius", 4.0F);
            // Scales with the stacks being spent. For example, 4 stacks at 7 per stack gives 28
            // damage to each entity in the radius.
            float dmg = values.getFloat("dischargePerStack", 7.0F) * stacks;
            ParticleOptions dischargeParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("dischargeParticle", "minecraft:sonic_boom"));
            if (dischargeParticle != null) {
                level.m_8767_(dischargeParticle, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                        10, radius * 0.3, radius * 0.3, radius * 0.3, 0.05);
            }
            // The blast is centred on the target's position and uses the radius from
            // dischargeRadius.
            for (LivingEntity nearby : SpellMakerUtil.gatherInRadius(level, target.m_20182_(), radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, nearby, dmg, school, values);
            }
            // Removing the entry makes the next cast on this entity start again at one stack.
            BRANDS.remove(target.m_20148_());
        } else {
            // Each non-detonating cast rewrites the timestamp, so regular hits keep extending the
            // decay window.
            BRANDS.put(target.m_20148_(), new long[] {stacks, now});
        }
    }
}
