/*
 * Marches a beam point forward in fixed steps from the caster's eye, bending its heading toward a
 * fixed point, well, that is computed once at cast time, and draws a particle segment and damages
 * living entities along each step. cast builds well from axis, a sideways vector right, and the
 * wellDistance and wellOffset values, puffs wellParticle there, then starts march with zero
 * distance, step 0 and an empty hit set. march performs one step and re-queues itself through
 * DelayedTaskScheduler with delay 1, passing on the new position, heading, distance and step
 * count. The same hit set is shared by every step of one cast, so each entity is damaged at most
 * once per beam.
 */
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
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Vector-physics beam: marches a point forward step by step, bending its direction toward a gravity
 *  well placed ahead of and beside the caster, and damages each entity it touches once. Each step is
 *  run as a separate task scheduled one tick after the previous one. */
public class SingularityLanceSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on steps regardless of range: with stepSize 0.6 a 30-block range needs 50 steps,
     * but stepSize 0.2 would need 150, so the beam stops after 120 steps at 24 blocks.
     */
    private static final int MAX_STEPS = 120;

    @Override public String id() { return "singularity_lance"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Singularity Lance"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Particle"),
            ParamDef.particleParam("wellParticle", "minecraft:portal", "Gravity Well Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
            ParamDef.floatParam("range", 30f, "Total Beam Path Length"),
            ParamDef.floatParam("stepSize", 0.6f, "Beam March Step (blocks/step)"),
            ParamDef.floatParam("wellDistance", 8f, "Gravity Well Distance Ahead"),
            ParamDef.floatParam("wellOffset", 3f, "Gravity Well Offset to the Side (+right / -left)"),
            ParamDef.floatParam("bendStrength", 1.2f, "How Hard the Well Bends the Beam"),
            ParamDef.floatParam("beamThickness", 0.5f, "Beam Collision Thickness"),
            ParamDef.floatParam("damage", 9f, "Damage Per Contact"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result means the bound-spell override handled the cast, so no well or beam is
        // produced.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 axis = caster.m_20154_().m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        // When right fails the m_82556_ check against 0.0001, the (1, 0, 0) reference replaces (0,
        // 1, 0) so the side offset still gets a usable direction before it is normalised.
        if (right.m_82556_() < 0.0001) right = axis.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();

        Vec3 eye = caster.m_146892_();
        Vec3 well = eye.m_82549_(axis.m_82490_(values.getFloat("wellDistance", 8f)))
            .m_82549_(right.m_82490_(values.getFloat("wellOffset", 3f)));
        ParticleOptions wellParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("wellParticle", "minecraft:portal"));
        if (wellParticle != null) {
            level.m_8767_(wellParticle, well.f_82479_, well.f_82480_, well.f_82481_, 12, 0.2, 0.2, 0.2, 0.02);
        }
        march(level, caster, values, well, eye, axis, 0, 0, new HashSet<>());
    }

    private void march(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 well,
                       Vec3 pos, Vec3 dir, double traveled, int step, Set<UUID> hit) {
        // Each step rechecks the caster through m_6084_ and the step cap, so a beam already in
        // flight stops as soon as either fails.
        if (!caster.m_6084_() || step >= MAX_STEPS) return;
        float range = values.getFloat("range", 30f);
        if (traveled >= range) return;

        // Floored at 0.05 so a zero or negative setting still adds to traveled and the range check
        // can end the march.
        float stepSize = Math.max(0.05f, values.getFloat("stepSize", 0.6f));
        float bend = values.getFloat("bendStrength", 1.2f);
        float thickness = values.getFloat("beamThickness", 0.5f);
        String school = values.getString("school", "irons_spellbooks:ender");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:end_rod"));

        // Pull the direction toward the gravity well, harder the closer the beam is to it.
        Vec3 toWell = well.m_82546_(pos);
        // dist is floored at 0.5 so the factor bend / dist stays bounded near the well: with bend
        // 1.2 it tops out at 2.4, against 0.15 when the point is 8 blocks away.
        double dist = Math.max(0.5, toWell.m_82553_());
        Vec3 accel = toWell.m_82541_().m_82490_(bend / dist);
        // The pull is weighted by stepSize before it joins dir, so smaller steps bend less each
        // but take more steps over the same path.
        Vec3 newDir = dir.m_82549_(accel.m_82490_(stepSize)).m_82541_();
        Vec3 next = pos.m_82549_(newDir.m_82490_(stepSize));

        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, pos, next, 2);
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, pos, next, caster, thickness)) {
            // hit.add returns false for a UUID already in the shared set, so an entity touched by
            // several segments is damaged only on the first.
            if (hit.add(t.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, values.getFloat("damage", 9f), school, values);
            }
        }

        // The lambda carries next, newDir and traveled + stepSize forward, so each scheduled step
        // resumes exactly where this one ended.
        DelayedTaskScheduler.schedule(() ->
            march(level, caster, values, well, next, newDir, traveled + stepSize, step + 1, hit), 1);
    }
}
