/*
 * Defines the Tesla Rod spell: it declares the tunable parameters, and on cast builds a rod
 * projectile from them and launches it. The parameter list holds the rod's own entries (visual,
 * particle, school, first-zap damage, zap range and interval, active duration, chain jumps, range
 * and falloff, damage-over-time settings), followed by the shared spell-only entries. A cast
 * either gives way entirely to a bound spell override or configures the rod and hands it to the
 * launch helper from ImpactSpellTemplate.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTeslaRodProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Launches a {@link CraftedTeslaRodProjectile} configured from this spell's params: a rod that zaps a
 * target in range at intervals for its duration, with each zap chaining on to nearby entities.
 */
public class TeslaRodSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "tesla_rod"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Tesla Rod"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of returns an immutable list and the shared entries
        // are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:lightning_rod", "Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("damage", 6f, "First-Zap Damage"),
                ParamDef.floatParam("zapRange", 10f, "Range to Acquire a Zap Target"),
                ParamDef.intParam("zapIntervalTicks", 15, "Ticks Between Zaps"),
                ParamDef.intParam("durationTicks", 120, "How Long the Rod Stays Active"),
                ParamDef.intParam("chainJumps", 2, "Chain Jumps Per Zap (0-8)"),
                ParamDef.floatParam("chainRange", 6f, "Chain Jump Range"),
                ParamDef.floatParam("chainFalloff", 0.75f, "Damage Multiplier Per Jump"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only entries go after this template's own, so they always come last in
        // the list.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override handles the cast, returning here means no rod is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        CraftedTeslaRodProjectile rod = new CraftedTeslaRodProjectile(level, caster);
        // Configuration and the model id are applied before the rod is handed to launch.
        rod.configure(values);
        // Reads a key that params() does not declare, falling back to an empty string when it is
        // unset.
        rod.setModelId(values.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, rod);
    }
}
