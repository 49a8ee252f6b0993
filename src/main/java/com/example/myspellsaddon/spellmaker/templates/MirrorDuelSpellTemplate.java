/*
 * Marks one entity found near the caster's aim for reflected damage. cast finds the rival through
 * acquire, and if none is found it only messages a player caster. Otherwise it registers the rival
 * with MirrorDuelTracker using a clamped fraction and duration. It then optionally adds two
 * effects lasting the same duration, shows particles on the rival and reports the terms to a
 * player caster. The reflection itself is left to MirrorDuelTracker; this template only sets the
 * mark.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.MirrorDuelTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * SPELLMAKER: "Mirror Duel" — acquires one nearby enemy (around the aimed
 * point, then ahead of the caster) and marks it as the Rival: for a
 * configurable duration, it takes back a fraction of the damage it deals.
 * Also optionally tags the Rival with a glow and a Weakness debuff so the
 * duel is obvious to everyone, not just the caster.
 */
public class MirrorDuelSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "mirror_duel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Mirror Duel";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchanted_hit", "Mark Particle"),
                ParamDef.floatParam("acquireRange", 16.0F, "Range to Mark an Enemy"),
                ParamDef.floatParam("reflectPercent", 0.6F, "Fraction of Its Own Damage It Takes Back (0-1)"),
                ParamDef.intParam("durationTicks", 160, "Mark Duration (ticks)"),
                ParamDef.boolParam("glowMark", true, "Make the Marked Enemy Glow"),
                ParamDef.boolParam("applyWeakness", true, "Also Sap the Marked Enemy With Weakness"),
                ParamDef.intParam("weaknessAmplifier", 1, "Weakness Amplifier (0 = Weakness I)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        float acquireRange = values.getFloat("acquireRange", 16.0F);
        // Null when neither of acquire's two searches finds anything.
        LivingEntity rival = acquire(level, caster, acquireRange);
        if (rival == null) {
            // Only players are told about the failure; other casters end silently.
            if (caster instanceof Player player) {
                player.m_5661_(Component.m_237113_("Mirror Duel: no enemy in range."), true);
            }
            return;
        }

        // Floored at 1 tick; the mark and both optional effects use this same value.
        int durationTicks = Math.max(1, values.getInt("durationTicks", 160));
        // Clamped to 0..1: a setting of 1.5 becomes 1.0, and -0.2 becomes 0.
        float reflectPercent = Math.max(0.0F, Math.min(1.0F, values.getFloat("reflectPercent", 0.6F)));
        MirrorDuelTracker.mark(rival, reflectPercent, durationTicks);

        if (values.getBoolean("glowMark", true)) {
            rival.m_7292_(new MobEffectInstance(MobEffects.f_19619_, durationTicks, 0, false, false, true));
        }
        if (values.getBoolean("applyWeakness", true)) {
            // Negative values floor at 0; by the parameter's label 0 is Weakness I, so the default
            // of 1 gives level II.
            int amplifier = Math.max(0, values.getInt("weaknessAmplifier", 1));
            rival.m_7292_(new MobEffectInstance(MobEffects.f_19613_, durationTicks, amplifier, false, true, true));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:enchanted_hit"));
        if (particle != null) {
            // The burst is centred at 60% of the rival's m_20206_ above its m_20186_ value.
            level.m_8767_(particle, rival.m_20185_(), rival.m_20186_() + rival.m_20206_() * 0.6, rival.m_20189_(),
                    24, 0.35, 0.5, 0.35, 0.03);
        }
        if (caster instanceof Player player) {
            // The percent is rounded (0.6 shows as 60), and seconds use integer division, so 160
            // ticks shows as 8s and 30 ticks as 1s.
            player.m_5661_(Component.m_237113_("Mirror Duel: " + rival.m_7755_().getString()
                    + " will take back " + Math.round(reflectPercent * 100) + "% of the damage it deals for "
                    + (durationTicks / 20) + "s."), true);
        }
    }

    /**
     * Free aim first (aimed point → small bubble), then look half the range
     * ahead of the caster and search again, so the crosshair doesn't have to
     * be exactly on the target.
     */
    private static LivingEntity acquire(ServerLevel level, LivingEntity caster, float range) {
        // First pass: a 3-block search around the point getTargetedPoint returns for the full
        // range.
        Vec3 aimPoint = SpellMakerUtil.getTargetedPoint(level, caster, range);
        LivingEntity atAim = SpellMakerUtil.findNearestLiving(level, aimPoint, 3.0, caster);
        if (atAim != null) {
            return atAim;
        }
        // Fallback centre is half the range out along m_20154_ from m_146892_, searched with a
        // radius of half the range; with range 16 that covers 8 blocks either side of a point 8
        // blocks ahead.
        Vec3 forward = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(range * 0.5));
        return SpellMakerUtil.findNearestLiving(level, forward, range * 0.5, caster);
    }
}
