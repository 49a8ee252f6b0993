/*
 * Fires a summon-category wisp-trail bolt whose behaviour comes from the parameters listed in
 * params(). cast() first gives the bound-spell override a chance; when it handles the cast, no
 * bolt is made. Otherwise the bolt receives the full ParamValues through configure, then its model
 * id, and only then does ImpactSpellTemplate.launch put it into the level.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedWispTrailBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class WispTrailSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "wisp_trail";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Wisp Trail";
    }

    @Override
    public List<ParamDef> params() {
        // List.of returns an immutable list, so it is wrapped in an ArrayList to allow the shared
        // spell-only parameters to be appended on the next step.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:glowstone_dust", "Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("dropIntervalTicks", 4, "Ticks Between Dropped Nodes"),
                ParamDef.intParam("nodeLifetimeTicks", 60, "How Long a Node Lasts After Being Dropped"),
                ParamDef.intParam("boltLifetimeTicks", 60, "How Long the Bolt Flies Before Stopping"),
                ParamDef.floatParam("linkThickness", 0.4f, "Link Line Collision Thickness"),
                ParamDef.floatParam("linkDamage", 3.0f, "Damage Per Link Contact"),
                ParamDef.intParam("damageIntervalTicks", 6, "Link Damage Interval"),
                ParamDef.intParam("hitCooldownTicks", 10, "Per-Entity Hit Cooldown"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // A true result means the override already handled this cast, so no bolt is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        CraftedWispTrailBoltProjectile bolt = new CraftedWispTrailBoltProjectile(level, caster);
        bolt.configure(v);
        // The model id comes from the mainVisualModel key, with an empty string when it is absent.
        bolt.setModelId(v.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, bolt);
    }
}
