/*
 * Applies a one-shot pull and damage on the cast tick. Every entity gathered around the caster
 * gets a horizontal nudge toward the caster's feet plus a small lift, then takes flat damage.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Whirlwind Pull — drags every enemy within the pull radius toward the caster
 * and damages them. Implemented as direct velocity nudges on each cast, so no
 * lingering state is needed.
 */
public class WhirlwindPullSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "whirlwind_pull";
    }

    @Override
    public String displayName() {
        return "Whirlwind Pull";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Pull Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("collisionThickness", 6.0f, "Pull Radius"),
                ParamDef.floatParam("pullStrength", 0.4f, "How Hard Targets Get Pulled In"),
                ParamDef.floatParam("damage", 5.0f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        Vec3 center = caster.m_20182_();
        // The parameter named collisionThickness is used as the pull radius, and the same value
        // sizes the particle spread below.
        float radius = values.getFloat("collisionThickness", 6.0f);
        float pull = values.getFloat("pullStrength", 0.4f);
        float damage = values.getFloat("damage", 5.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:sweep_attack"));
        if (particle != null) {
            // Places eight particles half a block up, spread over 30% of the radius horizontally.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                    8, radius * 0.3, 0.3, radius * 0.3, 0.02);
        }

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            Vec3 diff = center.m_82546_(target.m_20182_());
            // Targets within 0.01 blocks of the caster (squared length under 1e-4) get no
            // horizontal pull, which avoids normalising a near-zero vector. Otherwise the pull has
            // length pullStrength, e.g. 0.4.
            Vec3 toward = diff.m_82556_() < 1.0e-4 ? Vec3.f_82478_ : diff.m_82541_().m_82490_(pull);
            // The vertical part of the pull is discarded, and a fixed 0.05 upward is added to
            // every target's current velocity instead, even for a target standing on the caster.
            target.m_20256_(target.m_20184_().m_82520_(toward.f_82479_, 0.05, toward.f_82481_));
            // Marks the entity so the changed velocity is sent to clients.
            target.f_19864_ = true;
            // Damage is applied after the velocity change, once per target per cast.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
