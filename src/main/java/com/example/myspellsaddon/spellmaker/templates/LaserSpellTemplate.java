/*
 * Defines the "laser" template: params() lists the editable keys with defaults, and cast reads
 * damage, search radius, school and particle, offers them to
 * SpellMakerUtil.tryEntityOrSpellOverride, and only when that returns false builds a
 * CraftedLaserPodProjectile, hands it the whole ParamValues through configure and launches it with
 * ImpactSpellTemplate.launch.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedLaserPodProjectile;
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

/** Launches a crafted laser pod that fires at nearby targets at a configurable interval. */
public class LaserSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "laser"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Laser"; }

    @Override public List<ParamDef> params() {
        // An ArrayList copy is needed because List.of is immutable and the shared entity-and-spell
        // parameters are appended to it next; addAll on the List.of result would throw.
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Pod Visual"),
            ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("damage", 15f, "Damage Per Shot"),
            ParamDef.floatParam("searchRadius", 10f, "Target Search Radius"),
            ParamDef.intParam("activeDurationTicks", 160, "Active Duration (ticks)"),
            ParamDef.intParam("shotIntervalTicks", 40, "Shot Interval (ticks)"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // The fallbacks repeat the defaults declared in params(), so a missing key behaves the
        // same as an unedited one.
        float damage = v.getFloat("damage", 15f);
        float radius = v.getFloat("searchRadius", 10f);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("particle", "minecraft:end_rod"));

        // A true result means the override handled the cast, so no pod is created; the values read
        // above are passed in so the override can use them.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v, damage, radius, school, particle)) return;

        CraftedLaserPodProjectile projectile = new CraftedLaserPodProjectile(level, caster);
        // Keys such as shotIntervalTicks, activeDurationTicks and the DoT settings are never read
        // in cast; they reach the pod only through this call, which receives the full ParamValues.
        projectile.configure(v);
        projectile.setModelId(v.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, projectile);
    }
}
