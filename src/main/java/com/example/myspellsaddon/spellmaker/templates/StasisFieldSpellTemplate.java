/*
 * Creates a stationary field at the aimed point that, for durationTicks ticks, damps the velocity
 * of living entities inside, reapplies a short slow effect and banks damage per entity, then on
 * the final tick releases each banked total, scaled by releaseMultiplier, on entities still
 * inside. cast resolves the center once and starts tick, which reschedules itself one tick later
 * through DelayedTaskScheduler. The center, the values and the banked map keyed by entity UUID are
 * shared across all ticks of one cast. If the caster stops being alive, the chain stops without a
 * collapse.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class StasisFieldSpellTemplate implements SpellMakerTemplate {

    public String id() { return "stasis_field"; }
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    public String displayName() { return "Stasis Field"; }

    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("fieldParticle", "minecraft:portal", "Field Particle"),
                ParamDef.particleParam("collapseParticle", "minecraft:flash", "Collapse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.mobEffectParam("slowEffect", "minecraft:slowness", "Slow Effect Applied Inside"),
                ParamDef.floatParam("aimRange", 20f, "Aim Range"),
                ParamDef.floatParam("radius", 4f, "Field Radius"),
                ParamDef.intParam("durationTicks", 60, "Field Duration (ticks)"),
                // Sticky resistance: fraction of each target's velocity kept per tick inside the field
                ParamDef.floatParam("velocityScale", 0.25f, "Velocity Kept Per Tick Inside (0-1)"),
                ParamDef.floatParam("bankPerTick", 0.6f, "Damage Banked Per Tick a Target Is Inside"),
                ParamDef.floatParam("releaseMultiplier", 1.5f, "Banked Damage Multiplier on Collapse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 20f));
        // Floored at 1 so at least one banking tick runs before the collapse.
        int duration = Math.max(1, values.getInt("durationTicks", 60));
        // A fresh map per cast, so banked damage never carries over between casts.
        tick(level, caster, values, center, 0, duration, new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                      int age, int duration, Map<UUID, Float> banked) {
        // Returning here skips the collapse, so anything banked so far is dropped.
        if (!caster.m_6084_()) return;

        float radius = values.getFloat("radius", 4f);
        ParticleOptions fieldParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("fieldParticle", "minecraft:portal"));
        if (fieldParticle != null) {
            // Particles spread over 40 percent of the radius around a point 1 block above the
            // center; radius 4 gives a spread of 1.6 on each axis.
            level.m_8767_(fieldParticle, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                    12, radius * 0.4, radius * 0.4, radius * 0.4, 0.01);
        }

        // Ages 0 through duration minus 1 bank damage and age equal to duration collapses, so
        // duration 60 means 60 banking ticks followed by one release tick.
        boolean collapsing = age >= duration;
        float velScale = values.getFloat("velocityScale", 0.25f);
        float bankPerTick = values.getFloat("bankPerTick", 0.6f);
        MobEffect slow = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("slowEffect", "minecraft:slowness"));
        String school = values.getString("school", "irons_spellbooks:ender");

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            if (collapsing) {
                // Only entities inside at collapse are paid out; one inside all 60 ticks at 0.6
                // banks 36, released as 54 at multiplier 1.5, while one that left earlier gets
                // nothing.
                float total = banked.getOrDefault(target.m_20148_(), 0f) * values.getFloat("releaseMultiplier", 1.5f);
                if (total > 0f) SpellMakerUtil.applyDamage(level, caster, caster, target, total, school, values);
                continue;
            }
            // Scale velocity relative to its current value each tick, so motion keeps decaying while inside.
            target.m_20256_(target.m_20184_().m_82490_(velScale));
            target.f_19864_ = true;
            // Lasts 10 ticks at amplifier 2 and is refreshed every tick, so it lapses about half a
            // second after a target leaves or the field ends.
            if (slow != null) target.m_7292_(new MobEffectInstance(slow, 10, 2, false, false));
            // The first tick stores bankPerTick and each later tick adds it again.
            banked.merge(target.m_20148_(), bankPerTick, Float::sum);
        }

        // The return ends the chain, so the collapse tick is always the last one.
        if (collapsing) {
            ParticleOptions collapseParticle = SpellMakerUtil.resolveParticle(
                    values.getResourceLocation("collapseParticle", "minecraft:flash"));
            if (collapseParticle != null) {
                level.m_8767_(collapseParticle, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                        1, 0, 0, 0, 0);
            }
            return;
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, center, age + 1, duration, banked), 1);
    }
}
