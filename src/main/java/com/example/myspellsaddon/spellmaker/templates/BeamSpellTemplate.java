/*
 * Deals an instant straight-line hit from the caster's eye position out to maxRange, once the
 * bound-spell override has declined the cast. cast gathers living entities in a padded box around
 * the segment. It keeps those whose bounding-box center lies within beamRadius of the segment, as
 * measured by distanceToSegment, and damages each once with the configured school and
 * damage-over-time settings. It then draws a particle line. Nothing in the cast checks for blocks,
 * so terrain does not shorten the beam.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
 * Straight beam: instantly damages all living entities within beamRadius of the line
 * from the caster's eyes along their look, and draws a particle line along it.
 */
public class BeamSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "beam";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Beam";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle",          "minecraft:crit",         "Particle"),
                ParamDef.schoolParam(  "school",            "irons_spellbooks:fire",  "School"),
                ParamDef.floatParam(   "damage",            20.0F,                    "Damage"),
                ParamDef.floatParam(   "maxRange",          20.0F,                    "Max Range"),
                ParamDef.floatParam(   "beamRadius",        0.75F,                    "Beam Radius"),
                ParamDef.boolParam(    "damageOverTime",    false,                    "Damage Over Time"),
                ParamDef.intParam(     "dotDurationTicks",  60,                       "DoT Duration (ticks)"),
                ParamDef.intParam(     "dotTickInterval",   10,                       "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // None of these values is clamped. A zero maxRange collapses the segment to the eye point,
        // which distanceToSegment handles.
        float   damage          = values.getFloat("damage", 20.0F);
        String  school          = values.getString("school", "irons_spellbooks:fire");
        float   maxRange         = values.getFloat("maxRange", 20.0F);
        float   beamRadius       = values.getFloat("beamRadius", 0.75F);
        boolean damageOverTime    = values.getBoolean("damageOverTime", false);
        int     dotDurationTicks  = values.getInt("dotDurationTicks", 60);
        int     dotTickInterval   = values.getInt("dotTickInterval", 10);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        Vec3 from = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        Vec3 to   = from.m_82549_(look.m_82490_(maxRange));

        // Capsule AABB approximation for entity gather
        AABB sweep = new AABB(from, to).m_82400_(beamRadius);
        // The box spans from and to, grown by beamRadius on every side, so it holds every point
        // within beamRadius of the segment. It is only a coarse filter; the exact test is in the
        // loop. The caster and entities failing the alive check are excluded.
        List<LivingEntity> candidates = level.m_6443_(
                LivingEntity.class, sweep,
                e -> e != caster && e.m_6084_());

        for (LivingEntity target : candidates) {
            // Only the target's bounding-box center is tested, so a large entity whose body
            // crosses the beam but whose center lies farther than beamRadius is not hit.
            Vec3 tc = target.m_20191_().m_82399_();
            if (distanceToSegment(tc, from, to) <= beamRadius) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage,
                        school, damageOverTime, dotDurationTicks, dotTickInterval);
            }
        }

        // The particle count is twice the range, with a floor of 4: maxRange 20 gives 40 points
        // and maxRange 1 gives 4. The int cast truncates fractional counts.
        SpellMakerUtil.spawnParticleLine(level, particle, from, to, (int) Math.max(4, maxRange * 2));
    }

    /**
     * Returns the distance from p to the closest point of segment a-b. Projecting p-a onto ab and
     * dividing by the squared length gives t. t is clamped to 0..1, so points past either end
     * measure to that endpoint. Example: a=(0,0,0), b=(10,0,0), p=(12,1,0) gives 120/100=1.2,
     * clamped to 1, so the distance is to (10,0,0), about 2.24.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3   ab = b.m_82546_(a);
        double ll = ab.m_82556_();
        // A near-zero squared length means a and b coincide, and dividing by it would blow up, so
        // the distance to a is returned instead.
        if (ll < 1e-6) return p.m_82554_(a);
        double t  = Math.max(0, Math.min(1, p.m_82546_(a).m_82526_(ab) / ll));
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }
}
