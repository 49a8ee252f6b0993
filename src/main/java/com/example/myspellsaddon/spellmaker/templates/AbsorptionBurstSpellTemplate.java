/*
 * On cast, gives the caster a main effect built from the absorption settings, then an optional
 * second configurable effect, then a particle burst around the caster. params() lists the editable
 * keys with their defaults, and cast reads the same keys back from ParamValues with matching
 * fallback defaults, so a renamed key or changed default must be changed in both places. If the
 * bound-spell override handles the cast, none of this runs.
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class AbsorptionBurstSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "absorption_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Absorption Burst"; }

    /**
     * Builds a fresh mutable list on each call; unlike the ward template, it does not append the
     * shared spell-only parameters.
     */
    @Override
    public List<ParamDef> params() {
        return new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:totem_of_undying", "Particle"),
                ParamDef.intParam("absorptionAmplifier", 1, "Absorption Amplifier (0 = 1 shield heart)"),
                ParamDef.intParam("absorptionDurationTicks", 200, "Absorption Duration (ticks)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:resistance", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 100, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Negative amplifiers clamp to 0 and durations clamp to at least 1 tick, so an amplifier
        // of -3 becomes 0 and a duration of 0 becomes 1.
        int absorptionAmplifier = Math.max(0, values.getInt("absorptionAmplifier", 1));
        int absorptionDurationTicks = Math.max(1, values.getInt("absorptionDurationTicks", 200));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19617_, absorptionDurationTicks, absorptionAmplifier, false, true));

        // A null result from resolving the configured id skips the whole secondary step; the main
        // effect above has already been applied either way.
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("secondaryEffect", "minecraft:resistance"));
        if (secondary != null) {
            int secondaryDurationTicks = Math.max(1, values.getInt("secondaryDurationTicks", 100));
            int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));
            caster.m_7292_(new MobEffectInstance(secondary, secondaryDurationTicks, secondaryAmplifier, false, true));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:totem_of_undying"));
        if (particle != null) {
            // Spawns 20 particles at the caster's y plus half of m_20206_, with spread 0.4, 0.6
            // and 0.4 on x, y and z and speed 0.02.
            level.m_8767_(particle, caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.5, caster.m_20189_(), 20, 0.4, 0.6, 0.4, 0.02);
        }
    }
}
