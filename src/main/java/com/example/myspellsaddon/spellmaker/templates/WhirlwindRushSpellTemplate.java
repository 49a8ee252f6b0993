/*
 * Moves the caster forward in equal steps, one per tick, while blade arms spin around it and
 * damage what they cross. cast splits dashDistance over dashTicks and starts rush at age 0 with an
 * empty map. Each rush call moves the caster, sweeps every arm for hits and then schedules itself
 * one tick later with age + 1. The chain ends after dashTicks steps or when the caster check at
 * its top fails. A single last-hit map is created per cast and passed to every step, so hit
 * cooldowns carry across ticks.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class WhirlwindRushSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "whirlwind_rush"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Whirlwind Rush"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Blade Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("dashDistance", 8f, "Total Dash Distance"),
                ParamDef.intParam("dashTicks", 8, "Ticks the Dash Takes"),
                ParamDef.floatParam("bladeReach", 3f, "Blade Arm Length"),
                ParamDef.intParam("armCount", 4, "Number of Blade Arms"),
                ParamDef.floatParam("spinSpeed", 60f, "Spin Speed (deg/tick)"),
                ParamDef.floatParam("bladeThickness", 0.5f, "Blade Collision Thickness"),
                ParamDef.floatParam("bladeDamage", 5f, "Damage Per Blade Contact"),
                ParamDef.intParam("hitCooldownTicks", 6, "Per-Entity Hit Cooldown"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to at least 1 so the division below never divides by zero; the defaults of 8
        // blocks over 8 ticks give 1 block per step.
        int dashTicks = Math.max(1, values.getInt("dashTicks", 8));
        float perTick = values.getFloat("dashDistance", 8f) / dashTicks;
        rush(level, caster, values, 0, dashTicks, perTick, new HashMap<>());
    }

    private void rush(ServerLevel level, LivingEntity caster, ParamValues values, int age, int dashTicks, float perTick, Map<UUID, Integer> lastHit) {
        // The check runs before any movement, so at most dashTicks steps run, for ages 0 through
        // dashTicks - 1.
        if (!caster.m_6084_() || age >= dashTicks) return;
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When the horizontal part is near zero, as when looking straight up or down, a fixed (0,
        // 0, 1) direction is used so each step still has a heading.
        flat = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // A step stops short of a block ahead; the blades still spin where the caster stands.
        Vec3 next = SpellMakerUtil.stopAtBlocks(level, caster, caster.m_20182_(),
                caster.m_20182_().m_82549_(flat.m_82490_(perTick)));
        caster.m_6021_(next.f_82479_, next.f_82480_, next.f_82481_);

        float reach = values.getFloat("bladeReach", 3f);
        // At least two arms, spread evenly over a full turn, so the default four sit 90 degrees
        // apart.
        int armCount = Math.max(2, values.getInt("armCount", 4));
        float spin = values.getFloat("spinSpeed", 60f);
        float thickness = values.getFloat("bladeThickness", 0.5f);
        float damage = values.getFloat("bladeDamage", 5f);
        int cooldown = Math.max(0, values.getInt("hitCooldownTicks", 6));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:sweep_attack"));
        // The pivot is raised above the caster's position by half of the value from m_20206_(),
        // and every arm tip stays at that same height.
        Vec3 c = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);

        for (int arm = 0; arm < armCount; arm++) {
            // The angle advances spin degrees per age, and each arm is offset by its share of a
            // full turn: with spin 60 and 4 arms, arm 1 at age 2 sits at 120 + 90 = 210 degrees.
            double theta = Math.toRadians(age * spin) + (2 * Math.PI * arm) / armCount;
            Vec3 tip = c.m_82520_(Math.cos(theta) * reach, 0, Math.sin(theta) * reach);
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, c, tip, 5);
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, c, tip, caster, thickness)) {
                Integer last = lastHit.get(t.m_20148_());
                // Skips a target hit fewer than cooldown ages ago: with cooldown 6, a target hit
                // at age 1 can be hit again from age 7. The map is updated inside the arm loop, so
                // with any cooldown above 0 a target crossed by two arms in one step takes damage
                // only once; with cooldown 0 it takes damage from each arm.
                if (last != null && (age - last) < cooldown) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
                lastHit.put(t.m_20148_(), age);
            }
        }

        // The same lastHit map is handed on so the next step sees earlier hits.
        DelayedTaskScheduler.schedule(() -> rush(level, caster, values, age + 1, dashTicks, perTick, lastHit), 1);
    }
}
