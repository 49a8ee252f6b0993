/*
 * Moves a particle-only blade as a chain of one-tick scheduled steps that alternate between
 * outboundLeg, toward the target, and returnLeg, toward the caster. cast resolves both particles,
 * picks a target with acquireTarget, and starts the first outbound leg from 1.2 above the caster.
 * Each step advances through HomingStepUtil.step; an outbound arrival damages an area and hands
 * off to returnLeg, and a return arrival starts the next outbound leg with pass + 1. Position,
 * heading, pass and leg tick travel as arguments rather than fields, so concurrent casts share no
 * state.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Particle boomerang: a glowing blade picks the first living entity within
 * {@code acquireRange} of the caster and homes in on it, re-reading the
 * target's position each tick so moving targets are chased. On arrival it
 * damages everything within {@code collisionRadius}, flies back to the
 * caster, and then out to the same target again, for {@code passCount}
 * passes, growing stronger each pass (curse). Each leg gives up after
 * {@code maxLegTicks}.
 */
public class BoomerangCurseSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "boomerang_curse";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TRICK_SHOT;
    }

    @Override
    public String displayName() {
        return "Boomerang Curse";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("bladeParticle", "minecraft:soul_fire_flame", "Blade Particle"),
                ParamDef.particleParam("hitParticle", "minecraft:crit", "Hit Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("acquireRange", 18.0f, "Target Acquire Range"),
                ParamDef.floatParam("bladeSpeed", 1.6f, "Blade Speed (Blocks/Tick)"),
                ParamDef.floatParam("turnStrength", 0.3f, "Turn Strength (0-1)"),
                ParamDef.intParam("passCount", 3, "Number Of Passes"),
                ParamDef.floatParam("baseDamage", 5.0f, "Base Pass Damage"),
                ParamDef.floatParam("damagePerPass", 3.0f, "Extra Damage Per Pass"),
                ParamDef.intParam("maxLegTicks", 40, "Max Ticks Per Leg"),
                ParamDef.floatParam("collisionRadius", 1.4f, "Blade Collision Thickness")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        ParticleOptions blade = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("bladeParticle", "minecraft:soul_fire_flame"));
        ParticleOptions hit = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("hitParticle", "minecraft:crit"));

        Vec3 origin = caster.m_20182_().m_82520_(0, 1.2, 0);
        // acquireRange is the half-width of a cube around the origin, not a sphere radius.
        LivingEntity target = acquireTarget(level, caster, origin, values.getFloat("acquireRange", 18.0f));
        // Without a target the cast does nothing, and no blade particles appear.
        if (target == null) {
            return;
        }

        // The initial heading points from the origin to 1.0 above the target's position,
        // normalized.
        Vec3 initialHeading = target.m_20182_().m_82520_(0, 1.0, 0).m_82546_(origin).m_82541_();
        outboundLeg(level, caster, values, origin, initialHeading, target, blade, hit, 0, 0);
    }

    /**
     * Each call ends the whole spell if either the caster or the target fails m_6084_, so a target
     * that dies mid-flight takes no further hit.
     */
    private void outboundLeg(ServerLevel level, LivingEntity caster, ParamValues values,
            Vec3 currentPos, Vec3 heading, LivingEntity target, ParticleOptions blade, ParticleOptions hit,
            int pass, int tick) {
        if (!caster.m_6084_() || !target.m_6084_()) {
            return;
        }
        // The target's position is read again every tick, so the blade keeps steering toward a
        // moving target.
        Vec3 targetPos = target.m_20182_().m_82520_(0, 1.0, 0);
        HomingStepUtil.Step step = HomingStepUtil.step(currentPos, heading, targetPos,
                values.getFloat("bladeSpeed", 1.6f), values.getFloat("turnStrength", 0.3f));
        Vec3 nextPos = step.position;

        if (blade != null) {
            level.m_8767_(blade, nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_, 8, 0.1, 0.1, 0.1, 0.01);
        }

        if (step.arrived) {
            // Curse: each pass hits harder than the last.
            float damage = values.getFloat("baseDamage", 5.0f) + pass * values.getFloat("damagePerPass", 3.0f);
            if (hit != null) {
                level.m_8767_(hit, nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_, 25, 0.3, 0.3, 0.3, 0.03);
            }
            // damageArea is centred on the blade's position, so anything within the radius can be
            // hit, not only the target.
            BranchingParticleUtil.damageArea(level, caster, nextPos,
                    values.getFloat("collisionRadius", 1.4f), damage,
                    values.getString("school", "irons_spellbooks:ender"));

            int passes = Math.max(1, values.getInt("passCount", 3));
            // With passCount 3 the passes are 0, 1 and 2, and the spell ends after the hit on pass
            // 2 with no return flight; values below 1 count as 1.
            if (pass >= passes - 1) {
                return; // final pass done; blade vanishes
            }

            // The return leg starts one tick later, aimed straight at the caster's current
            // position at the same 1.2 offset used in cast.
            Vec3 returnHeading = caster.m_20182_().m_82520_(0, 1.2, 0).m_82546_(nextPos).m_82541_();
            DelayedTaskScheduler.schedule(() -> returnLeg(level, caster, values, nextPos, returnHeading,
                    target, blade, hit, pass, 0), 1);
            return;
        }

        // tick counts steps within the current leg and resets to 0 at each new leg; reaching the
        // limit ends the whole spell rather than just the leg.
        int maxTicks = Math.max(1, values.getInt("maxLegTicks", 40));
        if (tick >= maxTicks) {
            return;
        }
        DelayedTaskScheduler.schedule(() -> outboundLeg(level, caster, values, nextPos, step.heading,
                target, blade, hit, pass, tick + 1), 1);
    }

    /**
     * Checks only the caster each step; the target is checked only when the blade reaches the
     * caster.
     */
    private void returnLeg(ServerLevel level, LivingEntity caster, ParamValues values,
            Vec3 currentPos, Vec3 heading,
            LivingEntity target, ParticleOptions blade, ParticleOptions hit,
            int pass, int tick) {
        if (!caster.m_6084_()) {
            return;
        }
        Vec3 casterPos = caster.m_20182_().m_82520_(0, 1.2, 0);
        HomingStepUtil.Step step = HomingStepUtil.step(currentPos, heading, casterPos,
                values.getFloat("bladeSpeed", 1.6f), values.getFloat("turnStrength", 0.3f));
        Vec3 nextPos = step.position;

        if (blade != null) {
            level.m_8767_(blade, nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_, 8, 0.1, 0.1, 0.1, 0.01);
        }

        if (step.arrived) {
            // If the target died during the return, the blade stops at the caster without starting
            // another pass.
            if (target.m_6084_()) {
                Vec3 outHeading = target.m_20182_().m_82520_(0, 1.0, 0).m_82546_(nextPos).m_82541_();
                // pass is incremented only here, so the next outbound hit uses the larger damage.
                DelayedTaskScheduler.schedule(() -> outboundLeg(level, caster, values, nextPos, outHeading,
                        target, blade, hit, pass + 1, 0), 1);
            }
            return;
        }

        int maxTicks = Math.max(1, values.getInt("maxLegTicks", 40));
        if (tick >= maxTicks) {
            return;
        }
        DelayedTaskScheduler.schedule(() -> returnLeg(level, caster, values, nextPos, step.heading,
                target, blade, hit, pass, tick + 1), 1);
    }

    /**
     * Searches a cube of ±range around the origin, excludes the caster and entities failing
     * m_6084_, and takes the first entity in the order m_6443_ returns, which need not be the
     * nearest.
     */
    private LivingEntity acquireTarget(ServerLevel level, LivingEntity caster, Vec3 origin, double range) {
        AABB search = new AABB(origin.f_82479_ - range, origin.f_82480_ - range, origin.f_82481_ - range,
                origin.f_82479_ + range, origin.f_82480_ + range, origin.f_82481_ + range);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search,
                e -> e != caster && e.m_6084_());
        return candidates.stream().findFirst().orElse(null);
    }
}
