/*
 * Runs a per-tick loop that reschedules itself one tick ahead and fires a damage chain on every
 * `tickInterval`-th tick. The loop ends when the clamped channel length is reached or the caster
 * fails the `m_6084_` check. Each firing builds its own hit set, so the same entities can be
 * struck again on later firings. Parameters are reread on every tick and every firing rather than
 * captured once.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Channels for up to 200 ticks, firing a lightning chain every tickInterval
 * ticks. Each chain starts at the nearest enemy around the caster and jumps up
 * to chainCount times to the nearest not-yet-hit enemy within chainRadius.
 */
public class ChainLightningChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard upper bound on channel length, whatever the parameter says.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override public String id() { return "chain_lightning_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Chain Lightning Channel"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:electric_spark", "Chain Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
            ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
            ParamDef.intParam("tickInterval", 15, "Ticks Between Each Chain"),
            ParamDef.floatParam("initialRadius", 8f, "Initial Target Search Radius Around the Caster"),
            ParamDef.intParam("chainCount", 3, "Max Jumps Per Chain"),
            ParamDef.floatParam("chainRadius", 5f, "Jump Radius From the Previous Target"),
            ParamDef.floatParam("damagePerJump", 3f, "Damage Per Jump")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to 1 to 200. For example, 500 becomes 200 and 0 becomes 1.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        // Age 0 passes the modulo test, so the first chain fires at once.
        channelTick(level, caster, values, 0, channelTicks);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        // With `channelTicks` of 100, ages 0 to 99 run and age 100 ends the loop.
        if (!caster.m_6084_() || age >= channelTicks) return;
        int tickInterval = Math.max(1, values.getInt("tickInterval", 15));
        // With an interval of 15 over 100 ticks, chains fire at ages 0, 15, 30, 45, 60, 75 and 90,
        // which makes seven chains.
        if (age % tickInterval == 0) {
            fireChain(level, caster, values);
        }
        // The loop reschedules on every tick, including ticks that do not fire, so the age count
        // stays exact.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void fireChain(ServerLevel level, LivingEntity caster, ParamValues values) {
        float initialRadius = values.getFloat("initialRadius", 8f);
        float chainRadius = values.getFloat("chainRadius", 5f);
        int chainCount = Math.max(1, values.getInt("chainCount", 3));
        float damage = values.getFloat("damagePerJump", 3f);
        String school = values.getString("school", "irons_spellbooks:lightning");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:electric_spark"));

        Set<LivingEntity> hit = new HashSet<>();
        // The first target is searched around the caster's `m_20182_` position, but the first
        // particle line starts from `m_146892_`.
        LivingEntity current = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), initialRadius, caster);
        Vec3 previousPoint = caster.m_146892_();

        int jumps = 0;
        // The first target counts as a jump, so the default of 3 damages at most three entities
        // per chain.
        while (current != null && jumps < chainCount) {
            SpellMakerUtil.applyDamage(level, caster, caster, current, damage, school, values);
            hit.add(current);
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, previousPoint, current.m_20182_().m_82520_(0, current.m_20206_() * 0.5, 0), 6);
            // The next particle segment starts where this one ended, at the target raised by half
            // of `m_20206_`.
            previousPoint = current.m_20182_().m_82520_(0, current.m_20206_() * 0.5, 0);
            jumps++;

            // Find the nearest not-yet-hit enemy within chainRadius of this one.
            LivingEntity next = null;
            double bestDistSqr = Double.MAX_VALUE;
            // The search centres on the entity just hit, so reach is measured from it and not from
            // the caster.
            for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, current.m_20182_(), chainRadius, caster)) {
                if (hit.contains(candidate)) continue;
                double distSqr = candidate.m_20182_().m_82557_(current.m_20182_());
                if (distSqr < bestDistSqr) {
                    bestDistSqr = distSqr;
                    next = candidate;
                }
            }
            // A null `next` ends this chain early.
            current = next;
        }
    }
}
