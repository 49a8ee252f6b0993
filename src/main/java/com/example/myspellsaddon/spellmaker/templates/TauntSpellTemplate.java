/*
 * Calls `m_6710_` with the caster on each `Mob` among the entities `gatherInRadius` finds around
 * the caster, after an optional particle burst placed 1.5 above the caster's `m_20186_` value.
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
import net.minecraft.world.entity.Mob;

public class TauntSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "taunt"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Taunt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:angry_villager", "Particle"),
                ParamDef.floatParam("radius", 10.0f, "Radius")
        ));
        // Spell-only parameters are appended here, so the initial list is copied into a mutable
        // `ArrayList`.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The default of 10 differs from Taunt Pulse's 8, and there is no clamp, so 0 or a
        // negative radius goes straight to `gatherInRadius`.
        float radius = values.getFloat("radius", 10.0f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:angry_villager"));
        // Skipping the burst when the particle id does not resolve leaves the taunt itself
        // unaffected.
        if (particle != null) {
            level.m_8767_(particle, caster.m_20185_(), caster.m_20186_() + 1.5, caster.m_20189_(),
                    12, 0.5, 0.5, 0.5, 0.02);
        }
        // Gathered entities that are not `Mob` instances, such as players, are ignored.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), radius, caster)) {
            if (target instanceof Mob mob) {
                mob.m_6710_(caster);   // Points the mob's aggro at the caster
            }
        }
    }
}
