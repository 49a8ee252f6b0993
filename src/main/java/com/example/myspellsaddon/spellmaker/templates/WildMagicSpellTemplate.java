/*
 * Casts one randomly chosen other spell template with that template's default parameters, after a
 * particle burst at the caster. The pool comes from HybridSpellTemplate.availableComponents(). It
 * leaves out this template, any template with id "hybrid" and, unless allowMovement is set, every
 * MOVEMENT template.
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

public class WildMagicSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "wild_magic"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Wild Magic"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:witch", "Roll Particle"),
                ParamDef.boolParam("allowMovement", false, "Allow Rolling Movement / Teleport Effects")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        boolean allowMovement = values.getBoolean("allowMovement", false);

        List<SpellMakerTemplate> pool = new ArrayList<>();
        for (SpellMakerTemplate t : HybridSpellTemplate.availableComponents()) {
            // Leaving out this template keeps a roll from picking wild magic again and chaining
            // further rolls.
            if (t.id().equals(id()) || t.id().equals("hybrid")) continue;
            if (!allowMovement && t.category() == TemplateCategory.MOVEMENT) continue;
            pool.add(t);
        }
        // When filtering leaves nothing, the cast ends with no particles and no effect.
        if (pool.isEmpty()) return;

        // The index comes from the level's random source, with the pool size as the bound.
        SpellMakerTemplate picked = pool.get(level.f_46441_.m_188503_(pool.size()));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:witch"));
        if (particle != null) {
            level.m_8767_(particle, caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(), 20, 0.4, 0.6, 0.4, 0.03);
        }
        try {
            // The picked template gets its own defaults rather than this spell's values. Any
            // exception it throws is caught and dropped, so a failing roll ends the cast without
            // an effect.
            picked.cast(level, caster, ParamValues.defaultsFor(picked));
        } catch (Exception ignored) {
        }
    }
}
