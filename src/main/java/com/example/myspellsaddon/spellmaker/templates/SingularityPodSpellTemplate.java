/*
 * Builds a CraftedSingularityPodProjectile owned by the caster, hands it the whole parameter set
 * through configure, sets its model id, and fires it with ImpactSpellTemplate.launch. The pull,
 * trigger, collapse and damage values listed in params are not read by this class; the projectile
 * receives them through configure.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSingularityPodProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Launches a pod that pulls nearby enemies toward it for a while, then collapses in a blast -
 *  see {@link com.example.myspellsaddon.entity.CraftedSingularityPodProjectile}. */
public class SingularityPodSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "singularity_pod"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Singularity Pod"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:ender_pearl", "Visual"),
            ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
            ParamDef.floatParam("pullRadius", 6f, "Pull Radius"),
            ParamDef.floatParam("pullStrength", 0.3f, "Pull Force Per Tick"),
            ParamDef.intParam("pullDurationTicks", 60, "How Long It Pulls Before Collapsing"),
            ParamDef.floatParam("triggerRadius", 1.5f, "Distance That Triggers an Early Collapse"),
            ParamDef.floatParam("collapseRadius", 5f, "Collapse Blast Radius"),
            ParamDef.floatParam("damage", 16f, "Collapse Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result from the bound-spell override means no pod is created or launched.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        CraftedSingularityPodProjectile pod = new CraftedSingularityPodProjectile(level, caster);
        // configure and setModelId both run before launch, so the pod is fully set up by the time
        // it is fired.
        pod.configure(values);
        // The key read here is "mainVisualModel", not the "mainVisual" key declared in params; an
        // empty string is the fallback when it is absent.
        pod.setModelId(values.getString("mainVisualModel", ""));
        // Launching is delegated to ImpactSpellTemplate so this template shares its firing logic
        // rather than setting the pod's motion itself.
        ImpactSpellTemplate.launch(level, caster, pod);
    }
}
