/*
 * Fires a fan of impact projectiles by queuing one delayed task per shot, spaced by index times
 * the stagger, so the shots leave in turn across an arc. cast first gives the shared override
 * helper a chance to take over. Otherwise it clamps the count, converts the degree parameters to
 * radians and works out each shot's yaw offset up front. Each queued task reads the caster's
 * facing only when it fires, so turning mid-sweep carries the rest of the arc with it, and a dead
 * caster skips the shot.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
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
import net.minecraft.world.phys.Vec3;

/**
 * Cascade Fan — sweeps a stream of shots across an arc ahead of the caster over time
 * (sprays left-to-right by default, or sweeps there and back with {@code pingPong}),
 * capped at {@link #MAX_COUNT} shots.
 */
public class CascadeFanSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on shots: count is clamped into 1..32 before any task is queued, so a request
     * for 40 yields 32 and 0 yields 1.
     */
    private static final int MAX_COUNT = 32;

    @Override public String id() { return "cascade_fan"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Cascade Fan"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0F, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0F, "Explosion Radius"),
                ParamDef.intParam("count", 12, "Number of Shots (capped at 32)"),
                ParamDef.floatParam("spreadDegrees", 90.0F, "Sweep Arc Width (degrees)"),
                ParamDef.intParam("sweepStaggerTicks", 2, "Ticks Between Shots"),
                ParamDef.boolParam("pingPong", false, "Sweep Back the Other Way After Reaching the End"),
                ParamDef.floatParam("pitchDegrees", 0.0F, "Fixed Vertical Angle of the Fan"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared entity and spell parameter definitions are appended after this template's
        // own.
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // A bound entity or spell replaces the fan entirely.
        float damage = v.getFloat("damage", 6.0F);
        float radius = v.getFloat("radius", 2.0F);
        String school = v.getString("school", "irons_spellbooks:fire");
        net.minecraft.core.particles.ParticleOptions particle =
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        // Damage, radius, school and particle are resolved before this call because the override
        // helper needs them; when it returns true, no shots are scheduled.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v, damage, radius, school, particle)) return;

        int count = Math.min(MAX_COUNT, Math.max(1, v.getInt("count", 12)));
        double spread = Math.toRadians(v.getFloat("spreadDegrees", 90.0F));
        // A floor of 1 means each shot i is queued at its own delay i * stagger, e.g. 0, 2, 4
        // ticks at the default.
        int stagger = Math.max(1, v.getInt("sweepStaggerTicks", 2));
        boolean pingPong = v.getBoolean("pingPong", false);
        double pitch = Math.toRadians(v.getFloat("pitchDegrees", 0.0F));

        for (int i = 0; i < count; i++) {
            // Map the shot index to a fraction 0..1 across the sweep (there and back if ping-ponging).
            double frac;
            // Ping-pong example, count 5: half = 2, giving fractions 0, 0.5, 1, 0.5, 0, so the arc
            // runs out and back. Counts of 1 or 2 use the linear mapping instead.
            if (pingPong && count > 2) {
                double half = (count - 1) / 2.0;
                frac = i <= half ? (i / half) : (2.0 - (i / half));
            } else {
                // One shot gets 0.5, which is yaw 0, straight ahead. Count 3 with a 90 degree
                // spread gives fractions 0, 0.5, 1, so yaw offsets of -45, 0 and +45 degrees.
                frac = count == 1 ? 0.5 : (double) i / (count - 1);
            }
            // Yaw offset from the caster's facing: -spread/2 .. +spread/2.
            double yaw = (frac - 0.5) * spread;

            DelayedTaskScheduler.schedule(() -> {
                if (!caster.m_6084_()) return;
                Vec3 axis = caster.m_20154_().m_82541_();
                Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
                // When the caster looks straight up or down, facing × world-up is near zero, so
                // the world X axis is used to build the side axis instead.
                if (right.m_82556_() < 0.0001) right = axis.m_82537_(new Vec3(1, 0, 0));
                right = right.m_82541_();
                // Recomputing up from right and facing keeps all three axes mutually perpendicular
                // for the rotation below.
                Vec3 up = right.m_82537_(axis).m_82541_();
                // Rotate the facing around the up axis by yaw, then tilt by the fixed pitch.
                Vec3 dir = axis.m_82490_(Math.cos(yaw) * Math.cos(pitch))
                        .m_82549_(right.m_82490_(Math.sin(yaw)))
                        .m_82549_(up.m_82490_(Math.sin(pitch)))
                        .m_82541_();
                // The projectile starts half a block ahead of the eyes along the unrotated facing.
                Vec3 start = caster.m_146892_().m_82549_(axis.m_82490_(0.5));
                CraftedImpactProjectile pr = new CraftedImpactProjectile(level, caster);
                pr.configure(v); pr.setModelId(v.getString("mainVisualModel", ""));
                pr.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
                // Zero inaccuracy means the only spread between shots is the computed yaw.
                pr.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4F, 0F);
                level.m_7967_(pr);
            }, i * stagger);
        }
    }
}
