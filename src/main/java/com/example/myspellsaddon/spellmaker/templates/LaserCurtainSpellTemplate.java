/*
 * Sweeps a row of vertical particle beams across a line centred on the aimed point. cast spaces
 * the columns evenly along a horizontal direction and delays each column's first tick by
 * advanceTicks more than the previous one, so they light one after another. Each runColumn call
 * draws its beam, damages nearby creatures on even ages, and reschedules itself one tick later. It
 * stops when the age reaches columnActiveTicks or the caster check fails. Columns run
 * independently of each other and re-read ParamValues on every tick.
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
import net.minecraft.world.phys.Vec3;

/**
 * Laser Curtain -- a sweeping wall of light: vertical beam columns light up one after another across a width you
 * choose, each column staying lit for a few ticks, and anyone within a lit column's radius takes damage every
 * other tick.
 */
public class LaserCurtainSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on columns; cast also raises the count to at least 2, keeping columns - 1 in the
     * spacing formula from being zero.
     */
    private static final int MAX_COLUMNS = 24;

    @Override
    public String id() {
        return "laser_curtain";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Laser Curtain";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 20.0f, "Aim Range"),
                ParamDef.floatParam("width", 10.0f, "Curtain Width"),
                ParamDef.floatParam("beamHeight", 5.0f, "Beam Height"),
                ParamDef.intParam("columns", 12, "Number of Columns (capped at " + MAX_COLUMNS + ")"),
                ParamDef.intParam("advanceTicks", 2, "Ticks Between Columns Lighting Up"),
                ParamDef.intParam("columnActiveTicks", 6, "How Long Each Column Stays Lit"),
                ParamDef.floatParam("columnRadius", 1.2f, "Damage Radius Under a Lit Column"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Column Contact"),
                ParamDef.boolParam("alignToAim", true, "Curtain Runs Left-Right Across Your Aim (else North-South)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        // Raised 0.1 so beams start slightly above the targeted point.
        Vec3 centre = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 20.0f))
                .m_82520_(0, 0.1, 0);
        int columns = Math.min(MAX_COLUMNS, Math.max(2, values.getInt("columns", 12)));
        float width = values.getFloat("width", 10.0f);
        Vec3 acrossDir;
        if (values.getBoolean("alignToAim", true)) {
            Vec3 look = caster.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
            // A near-vertical aim leaves a flattened vector too short to give a direction, so +Z
            // is used; the perpendicular of (x, 0, z) is then (-z, 0, x).
            flat = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
            acrossDir = new Vec3(-flat.f_82481_, 0, flat.f_82479_); // perpendicular to the aim
        } else {
            // Without alignment the curtain runs along the fixed +X axis regardless of where the
            // caster faces.
            acrossDir = new Vec3(1, 0, 0);
        }
        int advance = Math.max(1, values.getInt("advanceTicks", 2));

        // edge is one end of the curtain, half the width back from the centre along acrossDir.
        Vec3 edge = centre.m_82546_(acrossDir.m_82490_(width / 2.0f));
        for (int i = 0; i < columns; i++) {
            // Spacing is width / (columns - 1), so the first and last columns sit exactly at the
            // two ends; with width 10 and 12 columns they are about 0.91 apart, from -5 to +5
            // around the centre.
            Vec3 columnBase = edge.m_82549_(acrossDir.m_82490_(width * i / (columns - 1)));
            // Column i starts after i * advance ticks; with the defaults the last of 12 columns
            // starts at tick 22.
            DelayedTaskScheduler.schedule(
                    () -> runColumn(level, caster, values, columnBase, 0), i * advance);
        }
    }

    private void runColumn(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 base, int age) {
        int activeTicks = Math.max(1, values.getInt("columnActiveTicks", 6));
        // Each column runs for ages 0 through activeTicks - 1, one call per tick.
        if (!caster.m_6084_() || age >= activeTicks) {
            return;
        }
        float beamHeight = values.getFloat("beamHeight", 5.0f);
        float columnRadius = values.getFloat("columnRadius", 1.2f);
        float damage = values.getFloat("damage", 6.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:end_rod"));

        Vec3 top = base.m_82520_(0, beamHeight, 0);
        if (particle != null) {
            // Three particles per block of beam height, never fewer than 8; the default height 5
            // gives 15.
            SpellMakerUtil.spawnParticleLine(level, particle, base, top, Math.max(8, (int) (beamHeight * 3)));
        }
        // Damage lands only on even ages, so the default 6 active ticks give hits at ages 0, 2 and
        // 4, three per column. Nothing dedups across columns, and the default radius 1.2 is wider
        // than the 0.91 spacing, so a target can be inside two lit columns at once.
        if (age % 2 == 0) {
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, base, columnRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
            }
        }
        DelayedTaskScheduler.schedule(() -> runColumn(level, caster, values, base, age + 1), 1);
    }
}
