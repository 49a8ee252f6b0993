/*
 * Removes mob effects from the living entities that level.m_6443_ finds in a cube centred on the
 * caster, after an optional particle burst. With harmfulOnly, which defaults to true, only effects
 * in the HARMFUL category are removed; otherwise every effect is removed. When
 * tryBoundSpellOverride returns true, that override replaces the whole cast and nothing here runs.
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
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public class CleanseSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "cleanse"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Cleanse"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
            ParamDef.floatParam("radius", 5.0F, "Radius"),
            ParamDef.boolParam("harmfulOnly", true, "Only Remove Harmful Effects")
        ));
        // Only spellOnlyParams is appended, so this template exposes no entity-form settings.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float radius = v.getFloat("radius", 5.0F);
        boolean harmfulOnly = v.getBoolean("harmfulOnly", true);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:end_rod"));

        double cx = caster.m_20185_();
        double cy = caster.m_20186_();
        double cz = caster.m_20189_();

        // resolveParticle can yield null, for example for an id it cannot resolve, and then the
        // burst is skipped while the cleanse still runs.
        if (particle != null) {
            // The horizontal spread scales with the radius: the default radius of 5 gives 2.0 on x
            // and z, with a fixed 1.0 on y.
            level.m_8767_(particle, cx, cy + 1.0, cz, 20, radius * 0.4, 1.0, radius * 0.4, 0.02);
        }

        // The area is a cube with half-width radius, not a sphere, so with radius 5 an entity near
        // a corner up to about 8.66 blocks away still qualifies.
        AABB area = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            // Effects are gathered into a separate list and removed afterwards, so the collection
            // returned by m_21220_ is not changed while it is being iterated.
            List<MobEffectInstance> toRemove = new ArrayList<>();
            for (MobEffectInstance inst : target.m_21220_()) {
                // With harmfulOnly false this check never skips, so beneficial and neutral effects
                // are removed as well.
                if (harmfulOnly && inst.m_19544_().m_19483_() != MobEffectCategory.HARMFUL) continue;
                toRemove.add(inst);
            }
            for (MobEffectInstance inst : toRemove) {
                target.m_21195_(inst.m_19544_());
            }
        }
    }

}
