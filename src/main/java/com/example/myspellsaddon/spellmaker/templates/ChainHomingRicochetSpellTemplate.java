/*
 * Fires a homing bolt from 1.2 blocks above the caster toward a living entity found near it, and
 * moves the bolt one step per tick through scheduled callbacks. When a step arrives, the code
 * damages an area, picks another unhit entity near the arrival point and starts a new leg. All
 * chain state travels in method arguments: position, heading, the set of hit targets, the hit
 * index and the leg tick. The chain stops when the caster or target fails the `m_6084_` check,
 * when the hit cap is reached, when no new target is found, or when a leg runs out of ticks.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ChainHomingRicochetSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "chain_homing_ricochet"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Chain Homing Ricochet"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("boltParticle", "minecraft:electric_spark", "Bolt Particle"),
            ParamDef.particleParam("chainParticle", "minecraft:crit", "Chain Hit Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
            ParamDef.floatParam("acquireRange", 20f, "Target Acquire Range"),
            ParamDef.floatParam("boltSpeed", 1.8f, "Bolt Speed (Blocks/Tick)"),
            ParamDef.floatParam("turnStrength", 0.35f, "Turn Strength (0-1)"),
            ParamDef.intParam("maxLegTicks", 30, "Max Ticks Per Leg"),
            ParamDef.intParam("maxChainHits", 6, "Max Chain Hits"),
            ParamDef.floatParam("baseDamage", 4f, "Base Hit Damage"),
            ParamDef.floatParam("damagePerHit", 2.5f, "Extra Damage Per Chain Hit"),
            ParamDef.floatParam("collisionRadius", 1.3f, "Bolt Collision Thickness")));
        // Shared spell-only parameters are appended after this template's own, so they always
        // follow it in the list.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override handles the cast, no bolt is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        ParticleOptions bolt = SpellMakerUtil.resolveParticle(values.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        ParticleOptions chain = SpellMakerUtil.resolveParticle(values.getResourceLocation("chainParticle", "minecraft:crit"));
        Vec3 origin = caster.m_20182_().m_82520_(0, 1.2, 0);
        // A fresh, empty exclude set means the first target can be any living entity except the
        // caster.
        LivingEntity first = acquireNext(level, caster, origin, values.getFloat("acquireRange", 20f), new HashSet<>());
        if (first == null) return;
        // The first heading points straight from the origin at the raised target position, so the
        // first step starts already aimed.
        Vec3 initialHeading = first.m_20182_().m_82520_(0, 1.0, 0).m_82546_(origin).m_82541_();
        // The chain starts at hit index 0, which means base damage only, and at leg tick 0.
        homeToward(level, caster, values, origin, initialHeading, first, new HashSet<>(), bolt, chain, 0, 0);
    }

    // Steer the bolt toward `target` one tick at a time, then recurse toward the next target.
    private void homeToward(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 pos,
                             Vec3 heading, LivingEntity target, Set<LivingEntity> hitAlready,
                             ParticleOptions bolt, ParticleOptions chain, int hitIndex, int tick) {
        // This check runs on every tick, so a leg can end silently mid-flight and start no further
        // legs.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        // Aim at roughly center-mass rather than feet, so the bolt visually connects.
        Vec3 targetPos = target.m_20182_().m_82520_(0, 1.0, 0);
        double speed = values.getFloat("boltSpeed", 1.8f);
        // Speed and turn strength are reread on every step. The step's position, heading and
        // arrived flag drive everything below.
        HomingStepUtil.Step step = HomingStepUtil.step(pos, heading, targetPos, speed, values.getFloat("turnStrength", 0.35f));
        Vec3 nextPos = step.position;

        if (bolt != null) level.m_8767_(bolt, nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_, 8, 0.1, 0.1, 0.1, 0.01);

        if (step.arrived) {
            // Damage grows linearly with the hit index. With the defaults, hits 0, 1, 2 and 5 deal
            // 4, 6.5, 9 and 16.5.
            float damage = values.getFloat("baseDamage", 4f) + hitIndex * values.getFloat("damagePerHit", 2.5f);
            if (chain != null) level.m_8767_(chain, nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_, 22, 0.3, 0.3, 0.3, 0.03);
            // Damage goes to whatever `damageArea` covers within `collisionRadius` of the arrival
            // point, not to the target alone.
            BranchingParticleUtil.damageArea(level, caster, nextPos, values.getFloat("collisionRadius", 1.3f), damage, values.getString("school", "irons_spellbooks:lightning"));

            // Each leg gets its own copy of the set, so a pending callback never sees the set
            // change under it.
            Set<LivingEntity> updatedHits = new HashSet<>(hitAlready);
            updatedHits.add(target);
            int maxHits = Math.max(1, values.getInt("maxChainHits", 6));
            // With `maxChainHits` of 6, hit indices 0 to 5 land, which is six hits. A value below
            // 1 is treated as 1, so at least one hit lands.
            if (hitIndex + 1 >= maxHits) return;
            // Only chosen targets are excluded, so an entity caught in an earlier area hit can
            // still become the next target.
            LivingEntity nextTarget = acquireNext(level, caster, nextPos, values.getFloat("acquireRange", 20f), updatedHits);
            if (nextTarget == null) return;
            Vec3 nextHeading = nextTarget.m_20182_().m_82520_(0, 1.0, 0).m_82546_(nextPos).m_82541_();
            // The next leg starts one tick later from the arrival point, with its leg tick reset
            // to 0.
            DelayedTaskScheduler.schedule(() -> homeToward(level, caster, values, nextPos, nextHeading, nextTarget,
                updatedHits, bolt, chain, hitIndex + 1, 0), 1);
            return;
        }
        int maxTicks = Math.max(1, values.getInt("maxLegTicks", 30));
        // A step runs before this check, so with the default of 30 a leg takes at most 31 steps.
        // At 1.8 blocks per tick that is about 56 blocks before the bolt gives up.
        if (tick >= maxTicks) return;
        DelayedTaskScheduler.schedule(() -> homeToward(level, caster, values, nextPos, step.heading, target,
            hitAlready, bolt, chain, hitIndex, tick + 1), 1);
    }

    /**
     * Returns the first match in query order, not the nearest. The search box is a cube, so its
     * corners reach past `range`.
     */
    private LivingEntity acquireNext(ServerLevel level, LivingEntity caster, Vec3 pos, double range, Set<LivingEntity> exclude) {
        return level.m_6443_(LivingEntity.class,
                new AABB(pos.f_82479_ - range, pos.f_82480_ - range, pos.f_82481_ - range, pos.f_82479_ + range, pos.f_82480_ + range, pos.f_82481_ + range),
                e -> e != caster && e.m_6084_() && !exclude.contains(e))
            .stream().findFirst().orElse(null);
    }
}
