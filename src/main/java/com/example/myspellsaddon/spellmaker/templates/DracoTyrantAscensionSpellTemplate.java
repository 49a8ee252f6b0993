/*
 * Runs a two-phase delayed attack at the point given by SpellMakerUtil.getTargetedPoint. First
 * come wingbeat slams that circle and climb around that point, then repeated breath blasts
 * starting from it. cast() fixes the point once and calls ascend(), which reschedules itself
 * through DelayedTaskScheduler for each step. On the last step it hands off to breathe(), which
 * reschedules itself once per blast. Each scheduled call rereads its settings from the same
 * ParamValues and stops the chain once caster.m_6084_() is false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DracoTyrantAscensionSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "draco_tyrant_ascension"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Draco Tyrant Ascension"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("wingParticle", "minecraft:cloud", "Wingbeat Particle"),
                ParamDef.particleParam("breathParticle", "minecraft:flame", "Breath Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("ascentSteps", 5, "Ascent Circle Steps"),
                ParamDef.floatParam("circleRadius", 7.0F, "Ascent Circle Radius"),
                ParamDef.floatParam("wingbeatDamage", 6.0F, "Wingbeat Slam Damage"),
                ParamDef.intParam("stepDelayTicks", 9, "Ascent Step Delay"),
                ParamDef.floatParam("breathRange", 16.0F, "Breath Torrent Range"),
                ParamDef.floatParam("breathDamage", 9.0F, "Breath Tick Damage"),
                ParamDef.intParam("breathTicks", 5, "Breath Duration Ticks"),
                ParamDef.intParam("breathTickDelay", 4, "Breath Tick Delay")));
        p.addAll(SpellMakerUtil.spellOnlyParams()); return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The point is resolved once with reach 18 and captured by every later call, so the whole
        // attack stays anchored there wherever the caster moves.
        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 18.0F);
        var wing = SpellMakerUtil.resolveParticle(values.getResourceLocation("wingParticle", "minecraft:cloud"));
        var breath = SpellMakerUtil.resolveParticle(values.getResourceLocation("breathParticle", "minecraft:flame"));
        ascend(level, caster, values, c, wing, breath, 0);
    }

    private void ascend(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c, ParticleOptions wing,
                        ParticleOptions breath, int step) {
        if (!caster.m_6084_()) return;
        int steps = Math.max(1, values.getInt("ascentSteps", 5));
        double r = values.getFloat("circleRadius", 7.0F);
        // Steps are spread evenly around a full circle while climbing 1.5 per step from a base of
        // 2. With 5 steps and radius 7, step 0 is at angle 0 and height 2, and step 4 is at 288°
        // and height 8.
        double angle = step * Math.PI * 2.0 / steps;
        double height = 2.0 + step * 1.5;
        Vec3 pos = c.m_82520_(Math.cos(angle) * r, height, Math.sin(angle) * r);
        // A null particle only skips this visual; the slam damage below still applies.
        if (wing != null) level.m_8767_(wing, pos.f_82479_, pos.f_82480_, pos.f_82481_, 60, 1.0, 0.3, 1.0, 0.04);
        // The slam hits at the same angle and radius as the wingbeat, but at the anchor's own
        // height, over a radius of 2.2.
        BranchingParticleUtil.damageArea(level, caster, c.m_82520_(Math.cos(angle) * r, 0, Math.sin(angle) * r), 2.2F,
                values.getFloat("wingbeatDamage", 6.0F), values.getString("school", "irons_spellbooks:fire"));
        // The final step starts the breath in the same tick as its slam, without waiting a step
        // delay.
        if (step >= steps - 1) { breathe(level, caster, values, c, breath, 0); return; }
        // Delays below 1 are raised to 1, so a step never reruns in the same tick.
        DelayedTaskScheduler.schedule(() -> ascend(level, caster, values, c, wing, breath, step + 1), Math.max(1, values.getInt("stepDelayTicks", 9)));
    }

    private void breathe(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c, ParticleOptions breath, int tick) {
        if (!caster.m_6084_()) return;
        // The direction is read again on every blast, so each blast follows caster.m_20154_() at
        // that moment while still starting at the anchor.
        Vec3 look = caster.m_20154_();
        double range = values.getFloat("breathRange", 16.0F);
        Vec3 end = c.m_82520_(look.f_82479_ * range, look.f_82480_ * range, look.f_82481_ * range);
        // The path is drawn by interpolating from the anchor to end with m_165921_ over 30
        // samples.
        if (breath != null) BranchingParticleUtil.drawPath(level, breath, t -> c.m_165921_(end, t), 30);
        // The box spans start and end in x and z with a padding of 2. Its y range is fixed at 2
        // below to 4 above the anchor, whatever the height of end.
        var hit = level.m_6443_(LivingEntity.class, new AABB(Math.min(c.f_82479_, end.f_82479_) - 2, c.f_82480_ - 2, Math.min(c.f_82481_, end.f_82481_) - 2,
                Math.max(c.f_82479_, end.f_82479_) + 2, c.f_82480_ + 4, Math.max(c.f_82481_, end.f_82481_) + 2), e -> e != caster && e.m_6084_());
        for (LivingEntity target : hit) SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("breathDamage", 9.0F),
                values.getString("school", "irons_spellbooks:fire"), false, 0, 0);
        // breathe runs max(1, breathTicks) times in total; with the defaults that is five blasts,
        // 4 ticks apart.
        int ticks = Math.max(1, values.getInt("breathTicks", 5));
        if (tick >= ticks - 1) return;
        DelayedTaskScheduler.schedule(() -> breathe(level, caster, values, c, breath, tick + 1), Math.max(1, values.getInt("breathTickDelay", 4)));
    }
}
