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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Applies one configurable effect to every entity the area query returns in a cube around the
 * caster, after showing a particle cloud. params() appends the shared spell-only settings after
 * the template's own, and cast reads the own keys with the same defaults.
 */
public class AbsorptionWardSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "absorption_ward"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Absorption Ward"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:glow", "Particle"),
                ParamDef.floatParam("radius", 6.0F, "Radius"),
                ParamDef.mobEffectParam("effect", "minecraft:absorption", "Effect"),
                ParamDef.intParam("effectDurationTicks", 400, "Effect Duration (ticks)"),
                ParamDef.intParam("effectAmplifier", 0, "Effect Amplifier")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Radius is used unclamped both for the particle spread (radius times 0.4, so 2.4 at the
        // default 6) and for the half-width of the box.
        float radius = values.getFloat("radius", 6.0F);
        MobEffect effect = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("effect", "minecraft:absorption"));
        int effectDurationTicks = Math.max(1, values.getInt("effectDurationTicks", 400));
        int effectAmplifier = Math.max(0, values.getInt("effectAmplifier", 0));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:glow"));

        double x = caster.m_20185_(), y = caster.m_20186_(), z = caster.m_20189_();

        // Particles are shown even when the effect fails to resolve, because the null check on
        // effect comes after this.
        if (particle != null) {
            level.m_8767_(particle, x, y + 1.0, z, 24, radius * 0.4, 1.0, radius * 0.4, 0.02);
        }

        if (effect == null) return;

        // A cube, not a sphere: at radius 6 it spans 12 blocks on each axis, so its corners lie
        // about 10.4 blocks from the caster.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // Only entities for which m_6084_ returns true receive the effect.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            target.m_7292_(new MobEffectInstance(effect, effectDurationTicks, effectAmplifier, false, true));
        }
    }
}
