/*
 * Builds a timed ring-shaped cage of particle beams around an aimed point and damages living
 * entities that touch its bars or are caught by periodic inward crossfire. cast fixes the base
 * point once and starts a chain in which tick rebuilds the geometry from the parameters, draws and
 * tests every beam through drawBeam, then reschedules itself one tick later through
 * DelayedTaskScheduler. The chain ends when the age reaches the duration or m_6084_ is false for
 * the caster. drawBeam handles both particles and damage, and uses a hit set passed in by the
 * caller to deduplicate targets.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class PrismaticCageSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on the bar count: tick clamps pillarCount into 3..16, so a request of 40 builds
     * 16 bars.
     */
    private static final int MAX_PILLARS = 16;

    @Override public String id() { return "prismatic_cage"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Prismatic Cage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("barParticle", "minecraft:end_rod", "Cage Bar Particle"),
                ParamDef.particleParam("crossfireParticle", "minecraft:electric_spark", "Crossfire Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18f, "Aim Range"),
                ParamDef.floatParam("cageRadius", 3f, "Cage Radius"),
                ParamDef.floatParam("cageHeight", 4f, "Cage Height"),
                ParamDef.intParam("pillarCount", 8, "Number of Bars (capped at " + MAX_PILLARS + ")"),
                ParamDef.floatParam("barThickness", 0.4f, "Bar Collision Thickness"),
                ParamDef.floatParam("barDamage", 2f, "Damage for Touching a Bar"),
                ParamDef.intParam("durationTicks", 100, "Cage Lifetime (ticks)"),
                ParamDef.intParam("crossfireIntervalTicks", 12, "Ticks Between Crossfire Volleys"),
                ParamDef.floatParam("crossfireThickness", 0.5f, "Crossfire Beam Thickness"),
                ParamDef.floatParam("crossfireDamage", 5f, "Crossfire Damage Per Bar"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only parameters come after this template's own entries.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no cage is built and no tick chain
        // starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 base = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18f))
                .m_82520_(0, .1, 0);
        // The lower bound of 1 lets a zero or negative lifetime still run one tick.
        int duration = Math.max(1, values.getInt("durationTicks", 100));

        // The chain starts at age 0, and every later tick reuses this same base, so the cage stays
        // where it was placed.
        tick(level, caster, values, base, 0, duration);
    }

    /**
     * The parameters are read again from values on every tick instead of being cached in cast.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 base, int age, int duration) {
        if (!caster.m_6084_() || age >= duration) return;

        float radius = values.getFloat("cageRadius", 3f);
        float height = values.getFloat("cageHeight", 4f);
        // Clamped to 3..16, so 2 becomes 3 and 20 becomes 16.
        int pillars = Math.min(MAX_PILLARS, Math.max(3, values.getInt("pillarCount", 8)));
        float barThickness = values.getFloat("barThickness", .4f);
        float barDamage = values.getFloat("barDamage", 2f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions barParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("barParticle", "minecraft:end_rod"));

        // Compute cage geometry: a ring of vertical bar pillars + a top ring + a bottom ring
        Vec3[] feet = new Vec3[pillars];
        Vec3[] tops = new Vec3[pillars];
        for (int i = 0; i < pillars; i++) {
            // The bars are spaced evenly by angle around the base. With 8 pillars the step is π/4
            // (45°), so bar 2 sits at a quarter turn.
            double a = Math.PI * 2 * i / pillars;
            feet[i] = base.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            tops[i] = feet[i].m_82520_(0, height, 0);
        }

        // A new set is made each tick and shared by all 3 × pillars beams. An entity touching
        // several bars therefore takes bar damage once per damaging tick.
        Set<LivingEntity> barHit = new HashSet<>();
        // Bar damage applies only on ticks 0, 4, 8 and so on. Other ticks draw the bars without
        // testing for hits.
        boolean barDamageTick = age % 4 == 0;
        for (int i = 0; i < pillars; i++) {
            // The index wraps from the last bar to the first and closes both rings. With 8
            // pillars, bar 7 links to bar 0.
            int n = (i + 1) % pillars;
            // Vertical bar
            drawBeam(level, caster, values, feet[i], tops[i], barParticle, barThickness, barDamage, school, barHit, barDamageTick);
            // Bottom ring segment
            drawBeam(level, caster, values, feet[i], feet[n], barParticle, barThickness, barDamage, school, barHit, barDamageTick);
            // Top ring segment
            drawBeam(level, caster, values, tops[i], tops[n], barParticle, barThickness, barDamage, school, barHit, barDamageTick);
        }

        // Crossfire: every interval, beams from each bar's midpoint to the cage center.
        int cfInterval = Math.max(1, values.getInt("crossfireIntervalTicks", 12));
        // Age 0 also fires, so with an interval of 12 the volleys land on ticks 0, 12, 24 and so
        // on.
        if (age % cfInterval == 0) {
            float cfThickness = values.getFloat("crossfireThickness", .5f);
            float cfDamage = values.getFloat("crossfireDamage", 5f);
            ParticleOptions cfParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("crossfireParticle", "minecraft:electric_spark"));
            Vec3 mid = base.m_82520_(0, height * .5, 0);
            // This set is separate from barHit, so one entity can take both bar and crossfire
            // damage in the same tick. It takes crossfire damage only once per volley, even though
            // every crossfire beam ends at the center.
            Set<LivingEntity> cfHit = new HashSet<>();
            for (int i = 0; i < pillars; i++) {
                // Each beam starts at half the cage height above a bar's foot, the same height as
                // mid, so the crossfire beams are level.
                Vec3 from = feet[i].m_82520_(0, height * .5, 0);
                drawBeam(level, caster, values, from, mid, cfParticle, cfThickness, cfDamage, school, cfHit, true);
            }
        }

        // Each step schedules the next one with age + 1. The guard at the top of tick is the only
        // thing that ends the chain.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, base, age + 1, duration), 1);
    }

    private void drawBeam(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 a, Vec3 b, ParticleOptions particle, float thickness, float damage,
                          String school, Set<LivingEntity> hit, boolean doDamage) {
        if (particle != null) {
            // Particles are spawned at three per block of length, with a minimum of 4. A 4-block
            // vertical bar gets 12, and a ring chord of about 2.3 blocks (radius 3, 8 bars) gets
            // 6.
            SpellMakerUtil.spawnParticleLine(level, particle, a, b, Math.max(4, (int) (a.m_82554_(b) * 3)));
        }
        // On ticks without damage, the particles above are still drawn.
        if (!doDamage) return;
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // add returns false for an entity already in the set, so applyDamage runs at most once
            // per target for each set.
            if (hit.add(t)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
            }
        }
    }
}
