/*
 * Places a glyph at the point the caster aims at, redraws it every tick while it charges, and then
 * damages whatever lies near its lines. cast fixes the centre and starts telegraph, which
 * reschedules itself one tick at a time through DelayedTaskScheduler and calls ignite on its final
 * tick. telegraph and ignite both build their segment list with buildLines, so the lines drawn and
 * the lines tested for hits match. ignite keeps a hit set so that each entity is damaged only
 * once.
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

/**
 * RUNIC CIRCLE — inscribes a glyph at the aimed point, charges it, then ignites it.
 *
 * Phase 1 (telegraph, chargeTicks): the glyph — outer ring, inscribed polygon and radial rays — is drawn every tick,
 * growing denser as the circle charges.
 * Phase 2 (ignite): every glyph line flashes, and anything within lineThickness of any glyph line takes igniteDamage once.
 */
public class RunicCircleSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper cap on polygon sides; telegraph clamps sides to 3..12.
     */
    private static final int MAX_SIDES = 12;

    @Override public String id() { return "runic_circle"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Runic Circle"; }

    @Override
    public List<ParamDef> params() {
        // List.of is immutable, so it is copied into an ArrayList before the shared parameters are
        // appended.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("glyphParticle",  "minecraft:soul_fire_flame", "Glyph Particle"),
                ParamDef.particleParam("igniteParticle", "minecraft:end_rod",        "Ignite Beam Particle"),
                ParamDef.schoolParam  ("school",         "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam   ("aimRange",       18.0f, "Aim Range"),
                ParamDef.floatParam   ("radius",         4.0f,  "Glyph Radius"),
                ParamDef.intParam     ("sides",          6,     "Inscribed Polygon Sides (capped at 12)"),
                ParamDef.intParam     ("chargeTicks",    20,    "Telegraph Time Before Ignition"),
                ParamDef.floatParam   ("lineThickness",  0.5f,  "Glyph Line Collision Thickness"),
                ParamDef.floatParam   ("igniteDamage",   12.0f, "Damage for Standing on a Line at Ignition"),
                ParamDef.boolParam    ("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam     ("dotDurationTicks",60,   "DoT Duration (ticks)"),
                ParamDef.intParam     ("dotTickInterval", 10,   "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The centre is fixed at cast time, 0.12 above the targeted point, and stays in place for
        // the whole charge.
        Vec3 centre = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18.0f))
                .m_82520_(0, 0.12, 0);
        // Kept at 1 or more because telegraph divides by it when computing particle density.
        int charge = Math.max(1, values.getInt("chargeTicks", 20));
        telegraph(level, caster, values, centre, 0, charge);
    }

    /** Build glyph segments: outer ring, inscribed polygon chords, and radial rays to the center. */
    private List<Vec3[]> buildLines(Vec3 centre, float radius, int sides) {
        List<Vec3[]> lines = new ArrayList<>();
        // Polygon vertices lie on the ring itself, starting at angle 0, so the polygon is
        // inscribed and each radial ray ends on the ring.
        Vec3[] verts = new Vec3[sides];
        for (int i = 0; i < sides; i++) {
            double a = i * Math.PI * 2.0 / sides;
            verts[i] = centre.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius);
        }
        // The ring is drawn as straight chords. Radius 4 gives 32 segments, and any radius of 3 or
        // less uses the floor of 24.
        int ringSegs = Math.max(24, (int)(radius * 8));
        Vec3 prev = null;
        // The loop runs to ringSegs inclusive so that the last point repeats the first and the
        // ring closes. The first point only seeds prev.
        for (int i = 0; i <= ringSegs; i++) {
            double a = i * Math.PI * 2.0 / ringSegs;
            Vec3 pt = centre.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            if (prev != null) lines.add(new Vec3[]{prev, pt});
            prev = pt;
        }
        // The total segment count is ringSegs plus 2 per side, which is 32 + 12 = 44 with the
        // defaults.
        for (int i = 0; i < sides; i++) {
            // The modulo joins the last vertex back to vertex 0.
            lines.add(new Vec3[]{verts[i], verts[(i + 1) % sides]});   // polygon edge
            lines.add(new Vec3[]{centre, verts[i]});                    // radial ray
        }
        return lines;
    }

    private void telegraph(ServerLevel level, LivingEntity caster, ParamValues values,
                           Vec3 centre, int age, int charge) {
        // Once this check fails, the chain ends and ignite never runs.
        if (!caster.m_6084_()) return;
        // Radius and sides are re-read every tick, and the values from the final tick are the ones
        // passed to ignite.
        float radius = values.getFloat("radius", 4.0f);
        int sides = Math.min(MAX_SIDES, Math.max(3, values.getInt("sides", 6)));
        ParticleOptions glyph = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("glyphParticle", "minecraft:soul_fire_flame"));
        if (glyph != null) {
            // Density climbs from 1 to 4 over the charge. With charge 20, age 0 gives 1, age 10
            // gives 1 + (int)1.5 = 2, and age 20 gives 4.
            int density = 1 + (int)(3.0 * age / (double) charge);
            for (Vec3[] seg : buildLines(centre, radius, sides)) {
                SpellMakerUtil.spawnParticleLine(level, glyph, seg[0], seg[1], density);
            }
        }
        // The glyph is drawn for ages 0 through charge, and ignition happens on the same tick as
        // the last draw, so a charge of 20 means 21 drawn ticks.
        if (age >= charge) { ignite(level, caster, values, centre, radius, sides); return; }
        DelayedTaskScheduler.schedule(
                () -> telegraph(level, caster, values, centre, age + 1, charge), 1);
    }

    private void ignite(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 centre, float radius, int sides) {
        float thickness = values.getFloat("lineThickness", 0.5f);
        float damage = values.getFloat("igniteDamage", 12.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions ignite = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("igniteParticle", "minecraft:end_rod"));

        // Shared across all segments so that an entity touching several lines, for example at a
        // vertex, takes damage only once.
        Set<LivingEntity> hit = new HashSet<>();
        for (Vec3[] seg : buildLines(centre, radius, sides)) {
            if (ignite != null) {
                // Particle count scales with segment length at 4 per block, with a floor of 4. A
                // radial ray of length 4 gets 16, while a ring chord of about 0.79 falls back to
                // 4.
                SpellMakerUtil.spawnParticleLine(level, ignite, seg[0], seg[1],
                        Math.max(4, (int)(seg[0].m_82554_(seg[1]) * 4)));
            }
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, seg[0], seg[1], caster, thickness)) {
                // HashSet.add returns false for an entity already hit, which skips the damage
                // call.
                if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
            }
        }
    }
}
