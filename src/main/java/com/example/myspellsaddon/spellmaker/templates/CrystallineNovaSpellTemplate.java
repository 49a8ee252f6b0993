/*
 * Deals a one-tick burst of damage along short lines radiating in every direction from a point
 * above the caster. cast clamps the spike count to 2..32, asks fibSphere for each spike's base
 * direction, perturbs and renormalizes it, then draws and sweeps the line from the centre to the
 * tip. A single hit set spans all spikes, so each target takes the spike damage and the freeze
 * effect at most once per cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Crystalline Nova &mdash; instant-cast burst template. Fires a number of
 * damage lines evenly distributed across a sphere around the caster
 * (Fibonacci sphere sampling), each a few blocks long at a slightly
 * randomized angle, each line-swept for collision. Every target hit by
 * any spike also gets the freeze effect (defaulting to
 * {@code myspellsaddon:frozen}) in addition to the spell's school/DoT
 * settings.
 */
public class CrystallineNovaSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on spikes, applied in cast together with a floor of 2.
     */
    private static final int MAX_SPIKES = 32;

    @Override
    public String id() {
        return "crystalline_nova";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.INSTANT_CAST;
    }

    @Override
    public String displayName() {
        return "Crystalline Nova";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:snowflake", "Spike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.mobEffectParam("freezeEffect", "myspellsaddon:frozen", "Freeze Effect"),
                ParamDef.intParam("spikeCount", 16, "Number of Spikes (capped at 32)"),
                ParamDef.floatParam("spikeLength", 4.5f, "Spike Length"),
                ParamDef.floatParam("jitter", 0.3f, "Direction Jitter"),
                ParamDef.floatParam("heightOffset", 1.0f, "Burst Height Above Caster Feet"),
                ParamDef.floatParam("spikeThickness", 0.6f, "Spike Collision Thickness"),
                ParamDef.floatParam("damage", 9.0f, "Damage Per Spike"),
                ParamDef.intParam("freezeTicks", 40, "Freeze Duration on Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        // Out-of-range counts are clamped, e.g. 0 becomes 2 and 50 becomes 32, so fibSphere always
        // receives at least 2.
        int spikeCount = Math.min(MAX_SPIKES, Math.max(2, values.getInt("spikeCount", 16)));
        float spikeLength = values.getFloat("spikeLength", 4.5f);
        float jitter = values.getFloat("jitter", 0.3f);
        float thickness = values.getFloat("spikeThickness", 0.6f);
        float damage = values.getFloat("damage", 9.0f);
        // Freeze duration is floored at 1 tick.
        int freezeTicks = Math.max(1, values.getInt("freezeTicks", 40));
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:snowflake"));
        MobEffect freeze = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("freezeEffect", "myspellsaddon:frozen"));

        // The burst centre is heightOffset above the caster's position.
        Vec3 centre = caster.m_20182_().m_82520_(0, values.getFloat("heightOffset", 1.0f), 0);
        Set<LivingEntity> hit = new HashSet<>();
        // Each component of the base direction is shifted by (sample − 0.5)·2·jitter, so samples
        // between 0 and 1 give offsets between −jitter and +jitter; renormalizing afterwards keeps
        // every spike exactly spikeLength long.
        for (int i = 0; i < spikeCount; i++) {
            // Fibonacci-sphere direction for this spike: even distribution
            // over the sphere, no clumping at the poles.
            Vec3 dir = fibSphere(i, spikeCount)
                    .m_82520_((level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter,
                            (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter,
                            (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter)
                    .m_82541_();
            Vec3 tip = centre.m_82549_(dir.m_82490_(spikeLength));
            // Particle count is four per block with a floor of 6: a length of 4.5 gives 18.
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, centre, tip, Math.max(6, (int) (spikeLength * 4)));
            }
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, centre, tip, caster, thickness)) {
                // Only the first spike that reaches a target applies damage and freeze; later
                // spikes through the same target skip it.
                if (hit.add(t)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
                    if (freeze != null) {
                        // The effect lasts freezeTicks at amplifier 0, not ambient and with its
                        // icon visible, and is applied only when the effect id resolved.
                        t.m_7292_(new MobEffectInstance(freeze, freezeTicks, 0, false, true));
                    }
                }
            }
        }
    }

    /** I-th of {@code count} evenly distributed points on a unit sphere. */
    private static Vec3 fibSphere(int i, int count) {
        // y falls linearly from 1 at i = 0 to −1 at i = count − 1, so the first and last points
        // are the poles; a count of 1 puts its single point on the equator.
        double y = count <= 1 ? 0 : 1.0 - (2.0 * i / (count - 1.0));
        // r is the ring radius at that height, kept non-negative against rounding when y is ±1.
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        // The step π·(3 − √5) is the golden angle, about 2.39996 radians, which spreads
        // consecutive points around the vertical axis. For count 16 and i = 1: y ≈ 0.867, r ≈
        // 0.499 and theta ≈ 2.400, giving roughly (−0.368, 0.867, 0.337).
        double theta = Math.PI * i * (3.0 - Math.sqrt(5.0));
        // The point already has unit length, so normalizing only absorbs rounding error.
        return new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r).m_82541_();
    }
}
