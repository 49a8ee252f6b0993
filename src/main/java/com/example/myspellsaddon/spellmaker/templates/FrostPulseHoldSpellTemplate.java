/*
 * Declares a continuous, hold-to-cast spell with a maximum hold of 200 ticks. Each call to cast is
 * a single pulse: it spawns particles at the caster's feet, then damages and optionally slows
 * every living entity gathered within the radius. How often cast is called while the spell is held
 * is decided outside this class.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Frost Pulse (Hold to Cast): a continuous cast that damages and slows
 * everything in a radius around the caster on each pulse.
 */
public class FrostPulseHoldSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "frost_pulse_hold";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.HOLD_TO_CAST;
    }

    @Override
    public String displayName() {
        return "Frost Pulse (Hold to Cast)";
    }

    /**
     * CONTINUOUS marks the spell as one that is held rather than fired once.
     */
    @Override
    public CastType castType() {
        return CastType.CONTINUOUS;
    }

    @Override
    public int maxHoldTicks() {
        return 200; // 10 seconds at 20 tps
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and addAll would throw on it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:snowflake", "Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("radius", 4.0f, "Pulse Radius"),
                ParamDef.floatParam("damagePerPulse", 1.5f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.mobEffectParam("slowEffect", "minecraft:slowness", "Slow Effect"),
                ParamDef.intParam("slowAmplifier", 1, "Slow Effect Amplifier"),
                ParamDef.intParam("slowDurationTicks", 40, "Slow Effect Duration (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, the pulse is skipped entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float radius = values.getFloat("radius", 4.0f);
        float damage = values.getFloat("damagePerPulse", 1.5f);
        String school = values.getString("school", "irons_spellbooks:ice");
        // Amplifiers count from 0, so the default 1 applies the effect at level II.
        int slowAmp = values.getInt("slowAmplifier", 1);
        int slowTicks = values.getInt("slowDurationTicks", 40);

        // If the effect id does not resolve, targets are still damaged but not slowed.
        MobEffect slowEffect = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("slowEffect", "minecraft:slowness"));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:snowflake"));

        if (particle != null) {
            // Thirty particles rise 0.1 above the feet, spread across half the radius horizontally
            // and 0.3 vertically, so a radius of 4 scatters them 2 blocks out.
            level.m_8767_(particle, caster.m_20185_(), caster.m_20186_() + 0.1, caster.m_20189_(), 30, radius * 0.5, 0.3, radius * 0.5, 0.01);
        }

        // Targets are gathered around the feet position, not the eyes, with the caster passed to
        // the gathering call.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            if (slowEffect != null) {
                // The effect is created as non-ambient with visible particles; each pulse hands
                // the target a fresh instance.
                target.m_7292_(new MobEffectInstance(slowEffect, slowTicks, slowAmp, false, true));
            }
        }
    }
}
