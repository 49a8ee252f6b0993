/*
 * Heals the caster and then a chain of nearby living entities, each heal smaller than the last.
 * cast keeps a visited list, seeded with the caster, and asks nearestUnvisited for the closest
 * entity around the last healed position. Each hop multiplies the heal by falloff, draws a
 * particle line from the previous position and heals through healAndShow. The chain ends after the
 * clamped jump count or as soon as no unvisited entity lies within jumpRange.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
 * Heals the caster, then jumps to the nearest not-yet-healed entity in range
 * for up to {@code jumpCount} jumps (capped at 12), multiplying the heal by
 * {@code falloff} on each jump.
 */
public class ChainHealSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_JUMPS = 12;

    @Override
    public String id() {
        return "chain_heal";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UTILITY;
    }

    @Override
    public String displayName() {
        return "Chain Heal";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:heart", "Particle"),
                ParamDef.floatParam("healAmount", 10f, "Base Heal Amount"),
                ParamDef.intParam("jumpCount", 4, "Jump Count"),
                ParamDef.floatParam("jumpRange", 8f, "Jump Range"),
                ParamDef.floatParam("falloff", 0.75f, "Heal Falloff Per Jump")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        float healAmount = values.getFloat("healAmount", 10f);
        // Clamped to the range 0 to MAX_JUMPS. Example: −3 becomes 0, so only the caster is
        // healed, and 20 becomes 12.
        int jumpCount = Math.min(MAX_JUMPS, Math.max(0, values.getInt("jumpCount", 4)));
        float jumpRange = values.getFloat("jumpRange", 8f);
        float falloff = values.getFloat("falloff", 0.75f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:heart"));

        List<LivingEntity> visited = new ArrayList<>();
        // Adding the caster first keeps the chain from jumping back to it, whatever gatherInRadius
        // returns.
        visited.add(caster);
        LivingEntity current = caster;
        Vec3 currentPos = caster.m_20182_();
        float currentHeal = healAmount;

        healAndShow(level, current, currentHeal, particle);

        for (int i = 0; i < jumpCount; i++) {
            LivingEntity next = nearestUnvisited(level, currentPos, jumpRange, caster, visited);
            if (next == null) {
                break;
            }
            // The falloff is applied before each jump's heal, so the caster receives the full
            // amount. Example: base 10 and falloff 0.75 give 10, then 7.5, then 5.625, then about
            // 4.22.
            currentHeal *= falloff;
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, currentPos, next.m_20182_(), 8);
            }
            healAndShow(level, next, currentHeal, particle);
            visited.add(next);
            // Each jump measures its range from the entity just healed, not from the caster, so
            // the chain can travel up to jumpCount × jumpRange from the start.
            currentPos = next.m_20182_();
        }
    }

    private void healAndShow(ServerLevel level, LivingEntity target, float amount, ParticleOptions particle) {
        // A heal amount of zero or less skips the heal call but still shows particles.
        if (amount > 0f) {
            target.m_5634_(amount);
        }
        if (particle != null) {
            level.m_8767_(particle, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    8, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /**
     * Returns the closest candidate by squared distance, skipping anything already visited, or
     * null if none is left. With equal distances the first candidate in gatherInRadius order is
     * kept, because the comparison is strict.
     */
    private LivingEntity nearestUnvisited(ServerLevel level, Vec3 origin, double radius, LivingEntity caster, List<LivingEntity> visited) {
        LivingEntity nearest = null;
        double nearestDistSqr = Double.MAX_VALUE;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, origin, radius, caster)) {
            if (visited.contains(candidate)) {
                continue;
            }
            double distSqr = candidate.m_20182_().m_82557_(origin);
            if (distSqr < nearestDistSqr) {
                nearestDistSqr = distSqr;
                nearest = candidate;
            }
        }
        return nearest;
    }
}
