/*
 * Cast returns early if tryBoundSpellOverride returns true. Otherwise it finds an aim point by
 * clipping a maxRange ray from m_146892_ along the look vector against block colliders. It solves
 * a launch velocity from a constant-gravity model so the arc peaks at arcHeight and ends at that
 * point, and applies it to the caster once. It then schedules the slam on DelayedTaskScheduler for
 * the rounded flight time. The slam reads the caster's position when it runs, so it hits around
 * wherever the caster actually is at that moment.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ballistic leap toward the look target that slams on landing. */
public class LeapSlamSpellTemplate implements SpellMakerTemplate {
    // Gravity per tick used to predict the leap arc.
    private static final double GRAVITY = 0.08;

    @Override public String id() { return "leap_slam"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Leap Slam"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("maxRange", 10f, "Max Range"),
            ParamDef.floatParam("arcHeight", 3f, "Arc Peak Height"),
            ParamDef.floatParam("damage", 20f, "Landing Damage"),
            ParamDef.floatParam("radius", 4f, "Landing Radius"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float maxRange = v.getFloat("maxRange", 10f);
        float arcHeight = v.getFloat("arcHeight", 3f);
        float damage = v.getFloat("damage", 20f);
        float radius = v.getFloat("radius", 4f);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("particle", "minecraft:cloud"));

        // Resolve the look target.
        Vec3 from = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        Vec3 to = from.m_82549_(look.m_82490_(maxRange));
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, caster));
        // When the ray hits nothing, the target is the full-range end of the ray, even if that
        // point is in mid-air.
        Vec3 targetPos = hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : to;
        Vec3 start = caster.m_20182_();

        // Set a one-time launch impulse and let gravity carry the caster: vy0 reaches the desired
        // peak height (peak = vy0^2 / (2g)), and horizontal velocity covers dx/dz over the total
        // airtime so the caster lands at targetPos.
        double dx = targetPos.f_82479_ - start.f_82479_;
        double dz = targetPos.f_82481_ - start.f_82481_;
        double dy = targetPos.f_82480_ - start.f_82480_;
        // The peak must be at least half a block above the target, so a raised target stays
        // reachable. For example, dy 4 with arcHeight 3 lifts the peak to 4.5.
        double peakHeight = Math.max(arcHeight, dy + 0.5);
        // On flat ground with defaults (dy 0, peak 3): vy0 = sqrt(0.48) ≈ 0.693, tUp ≈ 8.66, tDown
        // ≈ 8.66 and totalTicks ≈ 17.3. A 10-block dx then gives vx ≈ 0.577 per tick.
        double vy0 = Math.sqrt(2.0 * GRAVITY * peakHeight);
        // Time to reach the peak, then free-fall time from the peak down to the target height.
        double tUp = vy0 / GRAVITY;
        double fallDist = peakHeight - dy;
        // peakHeight is at least dy + 0.5, so fallDist is at least 0.5 here and tDown is positive.
        double tDown = fallDist > 0 ? Math.sqrt(2.0 * fallDist / GRAVITY) : 0;
        // The floor of one tick keeps dx and dz from being divided by a smaller flight time.
        double totalTicks = Math.max(tUp + tDown, 1.0);
        double vx = dx / totalTicks;
        double vz = dz / totalTicks;

        caster.m_20334_(vx, vy0, vz);
        caster.f_19864_ = true;
        caster.f_19789_ = 0;
        if (particle != null) {
            level.m_8767_(particle, start.f_82479_, start.f_82480_ + 0.2, start.f_82481_, 15, 0.3, 0.2, 0.3, 0.05);
        }

        // Schedule the slam at the predicted landing tick.
        int landTicks = Math.max(1, (int) Math.round(totalTicks));
        DelayedTaskScheduler.schedule(() -> {
            // Read when the task runs rather than using targetPos, so a blocked or shortened
            // flight slams where the caster stands.
            Vec3 landPos = caster.m_20182_();
            if (particle != null) {
                level.m_8767_(particle, landPos.f_82479_, landPos.f_82480_ + 0.2, landPos.f_82481_,
                    30, radius * 0.4, 0.3, radius * 0.4, 0.05);
            }
            // The area is a cube with half-size radius, not a sphere, so its corners reach about
            // 1.73 × radius from the landing point.
            AABB area = new AABB(landPos.f_82479_ - radius, landPos.f_82480_ - radius, landPos.f_82481_ - radius,
                landPos.f_82479_ + radius, landPos.f_82480_ + radius, landPos.f_82481_ + radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    e -> e != caster && e.m_6084_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            }
        }, landTicks);
    }
}
