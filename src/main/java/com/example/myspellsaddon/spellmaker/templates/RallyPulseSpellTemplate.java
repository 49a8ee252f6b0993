/*
 * Buffs the caster and its own summons at cast time. cast clamps its settings, shows one particle
 * burst, buffs the caster, then scans the radius and buffs only mobs whose persistent data names
 * the caster as summon owner. Both groups go through the private buff helper, so they receive
 * identical effects.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Cast-time buff pulse. Grants Absorption and Resistance to the caster and to every mob within
 * the radius that is tagged as one of the caster's summons.
 */
public class RallyPulseSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "rally_pulse"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.UTILITY; }

    @Override public String displayName() { return "Rally Pulse"; }

    @Override
    public List<ParamDef> params() {
        // The buff radius is stored under the key collisionThickness, and cast reads that key back
        // as the radius.
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:totem_of_undying", "Pulse Particle"),
            ParamDef.floatParam("collisionThickness", 8f, "Radius Allies Are Buffed Within"),
            ParamDef.intParam("buffDurationTicks", 100, "Buff Duration"),
            ParamDef.intParam("absorptionAmplifier", 0, "Absorption Amplifier"),
            ParamDef.intParam("resistanceAmplifier", 0, "Resistance Amplifier")
        ));
        // The shared spell settings follow these five entries.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = caster.m_20182_();
        float radius = values.getFloat("collisionThickness", 8f);
        // Duration is floored at 1 tick and both amplifiers at 0, so negative settings still
        // produce a valid minimal effect.
        int duration = Math.max(1, values.getInt("buffDurationTicks", 100));
        int absorbAmp = Math.max(0, values.getInt("absorptionAmplifier", 0));
        int resistAmp = Math.max(0, values.getInt("resistanceAmplifier", 0));
        ParticleOptions particle =
            SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:totem_of_undying"));

        if (particle != null) {
            // This sends one burst of 20 particles one block above the caster. Its two horizontal
            // spread arguments are 30% of the radius, which is 2.4 for the default 8.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 1, center.f_82481_, 20,
                radius * 0.3, 0.5, radius * 0.3, 0.02);
        }

        // The caster is buffed directly, because the test in the loop only matches Mob instances
        // tagged with the caster's UUID.
        buff(caster, duration, absorbAmp, resistAmp);
        // Buff only the caster's own summons, identified by the owner UUID in their persistent data.
        for (LivingEntity nearby : SpellMakerUtil.gatherInRadius(level, center, radius, null)) {
            // The key-presence test comes first and short-circuits, so the owner UUID is read only
            // from mobs that carry the key. gatherInRadius gets null for its exclusion, so this
            // test alone decides who is buffed.
            if (nearby instanceof Mob mob
                    && mob.getPersistentData().m_128403_("myspellsaddon:summonOwner")
                    && caster.m_20148_().equals(mob.getPersistentData().m_128342_("myspellsaddon:summonOwner"))) {
                buff(mob, duration, absorbAmp, resistAmp);
            }
        }
    }

    private static void buff(LivingEntity target, int duration, int absorbAmp, int resistAmp) {
        // Both effects share one duration and differ only in amplifier. For example,
        // absorptionAmplifier 1 with resistanceAmplifier 0 makes the first effect one level above
        // the second for the same 100 ticks.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration, absorbAmp, false, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, resistAmp, false, true));
    }
}
