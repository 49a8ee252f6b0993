/*
 * Defines a trick-shot template that fires one or more pellet projectiles, with settings for the
 * pellets, their arc, the arc pellets and damage over time. params() lists this template's own
 * settings and then appends the shared projectile-count and entity/spell groups. cast() reads
 * damage, radius, school and particle, and lets a configured entity or spell take over the cast.
 * Otherwise it gives launchMultiple a factory that builds a fresh pellet for each launch.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedPelletProjectile;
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

/**
 * A spread of pellet projectiles with configurable arc width/duration, a distance before the arc
 * pellets spawn, and optional damage-over-time via configure().
 */
public class PelletArcSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "pellet_arc"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Pellet Arc"; }
    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable and the shared groups
        // are appended below. The damage, radius, school and particle defaults here match the
        // fallbacks cast() passes to ParamValues, so change them together.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10f, "Damage"),
                ParamDef.floatParam("radius", 2.0f, "Radius"),
                ParamDef.floatParam("spawnDistance", 5.0f, "Distance Before Arc Pellets Spawn"),
                ParamDef.floatParam("arcAmplitude", 1.5f, "Arc Width"),
                ParamDef.intParam("arcDurationTicks", 20, "Arc Duration (ticks)"),
                ParamDef.floatParam("childDamage", 6.0f, "Arc Pellet Damage"),
                ParamDef.floatParam("childRadius", 1.5f, "Arc Pellet Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.projectileCountParams());
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 10f);
        float radius = values.getFloat("radius", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        // A true result means the override handled the cast and no pellets are launched. Damage,
        // radius, school and particle are read first only because the helper needs them.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;
        // The supplier runs once per pellet, so each launch gets its own entity.
        SpellMakerUtil.launchMultiple(level, caster, values, () -> {
            CraftedPelletProjectile m = new CraftedPelletProjectile(level, caster);
            // configure receives the full parameter set, so the spawn distance, arc, arc-pellet
            // and DoT values are never read in cast itself.
            m.configure(values);
            m.setModelId(values.getString("mainVisualModel", ""));
            return m;
        });
    }
}
