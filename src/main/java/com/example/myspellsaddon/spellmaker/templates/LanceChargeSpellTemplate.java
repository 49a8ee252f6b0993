package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lance Charge: each tick moves the caster (or the living mount it rides)
 * forward horizontally along the caster's current look direction, snapping
 * to the ground below and stopping when a wall blocks the way. Every target
 * touched along the path is damaged and knocked back once per charge.
 *
 * <p>Speed is expressed in blocks per tick and the charge length in ticks
 * (the two multiply for travel distance).</p>
 */
public class LanceChargeSpellTemplate implements SpellMakerTemplate {
    /** Hard cap so a saved {@code chargeTicks} can't pull an enormous sweep. */
    private static final int MAX_TICKS = 20;
    /** Max vertical distance scanned downward for terrain under a forward step. */
    private static final double GROUND_SNAP_RANGE = 3.0;

    @Override public String id() { return "lance_charge"; }
    @Override public TemplateCategory category() { return TemplateCategory.MOVEMENT; }
    @Override public String displayName() { return "Lance Charge"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Charge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("chargeSpeed", 0.9f, "Charge Speed (blocks/tick)"),
                ParamDef.intParam("chargeTicks", 10, "Charge Duration (capped at 20)"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Charge Contact Thickness"),
                ParamDef.floatParam("chargeDamage", 6f, "Damage Per Target Along the Charge"),
                ParamDef.floatParam("knockbackStrength", 0.6f, "Sideways/Upward Knock on Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to 1..20, so travel is at most 20 times chargeSpeed blocks.
        int maxTicks = Math.min(MAX_TICKS, Math.max(1, values.getInt("chargeTicks", 10)));
        // Shared across all scheduled steps so each target is damaged and knocked back only once
        // per charge.
        Set<LivingEntity> hit = new HashSet<>();
        charge(level, caster, values, hit, 0, maxTicks);
    }

    private void charge(ServerLevel level, LivingEntity caster, ParamValues values,
                        Set<LivingEntity> hit, int tick, int maxTicks) {
        if (!caster.m_6084_() || tick >= maxTicks) return;

        // When riding a living mount the mount is moved instead, while direction still comes from
        // the caster's look.
        LivingEntity mover = caster.m_20202_() instanceof LivingEntity vehicle ? vehicle : caster;

        // Direction follows the caster's current look each tick, flattened to the horizontal.
        Vec3 prevPos = mover.m_20182_();
        Vec3 dir = caster.m_20154_();
        Vec3 flat = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // Looking straight up or down leaves a near-zero horizontal vector; it falls back to +Z
        // instead of normalizing zero.
        flat = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        float speed = Math.max(0.05f, values.getFloat("chargeSpeed", 0.9f));

        // Wall probe height is half the mover's height, floored at 0.5 so short movers still probe
        // above the ground.
        double eyeHeight = Math.max(0.5, mover.m_20206_() * 0.5);
        Vec3 flatNext = prevPos.m_82549_(flat.m_82490_(speed));

        HitResult wallHit = level.m_45547_(new ClipContext(
                prevPos.m_82520_(0.0, eyeHeight, 0.0),
                flatNext.m_82520_(0.0, eyeHeight, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mover));
        // Any block between the current and next step ends the whole charge; no further steps are
        // scheduled.
        if (wallHit.m_6662_() != HitResult.Type.MISS) return;

        // Y is snapped to terrain below the step so the charge follows slopes and drops of up to 3
        // blocks.
        Vec3 nextPos = new Vec3(flatNext.f_82479_, groundY(level, mover, flatNext), flatNext.f_82481_);
        mover.m_6021_(nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));
        // Damage line sits at 60% of the probe height between old and new positions, covering the
        // ground swept this tick.
        Vec3 damageFrom = prevPos.m_82520_(0.0, eyeHeight * 0.6, 0.0);
        Vec3 damageTo = nextPos.m_82520_(0.0, eyeHeight * 0.6, 0.0);
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, damageFrom, damageTo, 3);
        }

        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.2f));
        float damage = values.getFloat("chargeDamage", 6f);
        float knockback = values.getFloat("knockbackStrength", 0.6f);
        String school = values.getString("school", "irons_spellbooks:nature");
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(
                level, damageFrom, damageTo, caster, thickness)) {
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                // Knock pushes along the charge direction with an upward part 40% of its strength;
                // default 0.6 gives 0.24 upward.
                target.m_20256_(target.m_20184_()
                        .m_82549_(flat.m_82490_(knockback)).m_82520_(0.0, knockback * 0.4, 0.0));
                // Marks the velocity change so it is sent to clients.
                target.f_19864_ = true;
            }
        }

        DelayedTaskScheduler.schedule(
                () -> charge(level, caster, values, hit, tick + 1, maxTicks), 1);
    }

    /** Y of the first solid surface scanned from 1.5 above down to {@link #GROUND_SNAP_RANGE}
     *  below the point, or the point's own Y if nothing solid is hit. */
    private static double groundY(ServerLevel level, LivingEntity caster, Vec3 point) {
        // Scan starts 1.5 above the step so a small rise is found rather than leaving the mover
        // inside the block.
        Vec3 from = new Vec3(point.f_82479_, point.f_82480_ + 1.5, point.f_82481_);
        Vec3 to = new Vec3(point.f_82479_, point.f_82480_ - GROUND_SNAP_RANGE, point.f_82481_);
        HitResult hr = level.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() == HitResult.Type.MISS ? point.f_82480_ : hr.m_82450_().f_82480_;
    }
}
