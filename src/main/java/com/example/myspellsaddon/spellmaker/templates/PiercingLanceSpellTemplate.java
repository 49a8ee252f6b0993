/*
 * Defines a beam template that damages living entities along a straight line from the caster in
 * the same tick it is cast. Unless a bound spell takes over, cast() builds the line from the
 * caster's start point along its facing, draws it with particles if the particle resolves, and
 * applies damage with the configured school to each gathered entity. There is no block trace and
 * no wind-up, so walls do not shorten the line.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The instant version of Phase Lance: a hitscan ray that hits everything in a line, no telegraph. */
public class PiercingLanceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "piercing_lance"; }
    @Override public String displayName() { return "Piercing Lance"; }
    @Override
    public List<ParamDef> params() {
        // The range, thickness and damage defaults match the fallbacks read in cast, so change
        // them together.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 25.0f, "Range"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Beam Collision Thickness"),
                ParamDef.floatParam("damage", 12.0f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If a bound spell is set, it replaces this cast and nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float range = values.getFloat("range", 25.0f);
        // The gather width never drops below 0.05; for example, 0 or -1 becomes 0.05.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.5f));
        float damage = values.getFloat("damage", 12.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));

        Vec3 from = caster.m_146892_();
        // The end point is the start offset by the facing vector scaled by range, with no trace
        // against blocks.
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(range));
        // A fixed 10 samples regardless of range, so longer beams get sparser particles.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, from, to, 10);

        // The list from gatherAlongLine is used as returned, with no set to merge repeated
        // entries.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
