/*
 * Fires a block-visual bolt from the caster along the look direction and moves it step by step,
 * bending its path according to the school. cast builds a frame of forward, right and up vectors,
 * then spawns the bolt. Each tick, boltTravel works out the straight-line position at the old and
 * new distance and offsets both through applyDrift. It then sets the bolt's motion to the
 * difference and damages entities along that segment. A shared hit set means each entity takes
 * damage once per bolt. The chain ends when caster.m_6084_() is false, bolt.m_213877_() is true,
 * or the distance reaches range.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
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
import net.minecraft.world.phys.Vec3;

public class OmensDriftSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "omens_drift";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "Omen's Drift";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:amethyst_block", "Bolt Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School (also drives the flight pattern)"),
                ParamDef.floatParam("range", 22f, "Range"),
                ParamDef.floatParam("speed", 1.0f, "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 8.0f, "Damage on Hit"),
                ParamDef.floatParam("driftAmplitude", 1.2f, "Drift Amplitude (weave width / spiral radius / droop strength)"),
                ParamDef.floatParam("driftPeriodTicks", 12f, "Ticks Per Full Weave/Spiral Cycle"),
                ParamDef.floatParam("zigzagJumpDegrees", 50.0f, "Max Random Jump Angle for Lightning's Zigzag"),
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
        Vec3 origin = caster.m_146892_();
        Vec3 forward = caster.m_20154_().m_82541_();
        // When forward's vertical component exceeds 0.99 in magnitude, the X axis is used as the
        // reference instead of world up. A reference almost parallel to forward would give no
        // stable sideways direction.
        Vec3 worldUp = Math.abs(forward.f_82480_) > 0.99D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = forward.m_82537_(worldUp).m_82541_();
        // right and up are built from forward so the three form a frame. All drift offsets below
        // are measured along right and up.
        Vec3 up = right.m_82537_(forward).m_82541_();

        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(values, "boltBlockVisual", "minecraft:amethyst_block");
        // Impact stats are set to zero and null; in this spell, damage is applied by boltTravel's
        // line check.
        bolt.setImpactStats(0f, 0f, null);
        bolt.m_20242_(true);
        bolt.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        level.m_7967_(bolt);

        // Shared across every tick of this bolt, so an entity crossed by several segments is
        // damaged only once.
        Set<LivingEntity> hit = new HashSet<>();
        boltTravel(level, caster, values, bolt, origin, forward, right, up, 0, hit);
    }

    private void boltTravel(ServerLevel level, LivingEntity caster, ParamValues values,
                            CraftedBlockBoltProjectile bolt, Vec3 origin, Vec3 forward, Vec3 right, Vec3 up,
                            double traveled, Set<LivingEntity> hit) {
        // Checked again on each scheduled run, because the caster or bolt may change between
        // ticks.
        if (!caster.m_6084_() || bolt.m_213877_()) return;
        float range = values.getFloat("range", 22f);
        if (traveled >= range) {
            bolt.m_146870_();
            return;
        }
        // These floors keep each step at least 0.05 blocks and the hit tube at least 0.1 thick. A
        // period under 1 becomes 1, which keeps the divisions in applyDrift away from zero.
        float speed = Math.max(0.05f, values.getFloat("speed", 1.0f));
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 0.5f));
        float amplitude = values.getFloat("driftAmplitude", 1.2f);
        float period = Math.max(1f, values.getFloat("driftPeriodTicks", 12f));
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        // Clamped to range so the last step ends exactly at range. With range 22 and speed 1, the
        // bolt takes 22 steps.
        double nextTraveled = Math.min(range, traveled + speed);
        Vec3 straightPos = origin.m_82549_(forward.m_82490_(nextTraveled));
        Vec3 pos = applyDrift(school, straightPos, right, up, forward, nextTraveled, amplitude, period, values, level);
        // The previous position is recomputed from traveled instead of being stored. This works
        // because applyDrift depends only on distance and the fixed frame, so it returns the same
        // point as last tick.
        Vec3 prevStraight = origin.m_82549_(forward.m_82490_(traveled));
        Vec3 prevPos = applyDrift(school, prevStraight, right, up, forward, traveled, amplitude, period, values, level);

        // Keep the bolt entity's motion in sync with the drifting path.
        bolt.m_20256_(pos.m_82546_(prevPos));

        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, prevPos, pos, 4);
        }
        float damage = values.getFloat("damage", 8f);
        // Entities within thickness of the segment from prevPos to pos are gathered. hit.add
        // returns false for any already struck, which skips them.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, prevPos, pos, caster, thickness)) {
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        // Ending here avoids scheduling one more tick whose only effect would be to remove the
        // bolt.
        if (nextTraveled >= range) {
            bolt.m_146870_();
            return;
        }
        // One tick between steps, so the bolt covers speed blocks per tick.
        DelayedTaskScheduler.schedule(() -> boltTravel(level, caster, values, bolt, origin, forward, right, up, nextTraveled, hit), 1);
    }

    private Vec3 applyDrift(String school, Vec3 straightPos, Vec3 right, Vec3 up, Vec3 forward, double traveled,
                            float amplitude, float period, ParamValues values, ServerLevel level) {
        // A null school, or one matching none of the four keywords, keeps the straight path. The
        // checks are substring matches in order, so a school containing both fire and ice uses
        // fire.
        if (school == null) return straightPos;
        if (school.contains("fire")) {
            // The droop grows with the square of distance. With amplitude 1.2, period 12 and 24
            // blocks traveled, it is 1.2 * 4 * 0.05 = 0.24 blocks.
            double droop = amplitude * Math.pow(traveled / Math.max(1.0D, period), 2.0D) * 0.05D;
            return straightPos.m_82492_(0.0D, droop, 0.0D);
        }
        if (school.contains("ice")) {
            // A sideways sine weave whose cycle is measured in distance traveled. With period 12
            // one cycle takes 12 blocks, so the full offset of amplitude is reached at 3 blocks.
            double wave = amplitude * Math.sin(Math.PI * 2.0D * traveled / period);
            return straightPos.m_82549_(right.m_82490_(wave));
        }
        if (school.contains("lightning")) {
            // Pseudo-random sideways jump derived from the distance traveled.
            double seed = Math.sin(traveled * 12.9898D) * 43758.5453D;
            double frac = seed - Math.floor(seed);
            double jump = (frac * 2.0D - 1.0D) * amplitude;
            return straightPos.m_82549_(right.m_82490_(jump));
        }
        if (school.contains("nature")) {
            double angle = Math.PI * 2.0D * traveled / period;
            // The spiral radius grows linearly from zero to amplitude over the first 2 * period
            // blocks (24 with period 12), then stays at amplitude. Cos is applied along right and
            // sin along up, so the bolt circles its straight line.
            double radius = amplitude * Math.min(1.0D, traveled / (period * 2.0f));
            return straightPos.m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
        }
        return straightPos;
    }
}
