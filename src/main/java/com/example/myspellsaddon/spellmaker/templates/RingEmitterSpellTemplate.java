/*
 * Builds a ring emitter pod and launches it, while the ring behaviour lives in the pod. cast
 * creates a CraftedRingEmitterPodProjectile, passes the whole ParamValues to its configure, sets
 * its model id and hands it to ImpactSpellTemplate.launch. Nothing here reads the pulse, ring or
 * finale parameters listed in params; they reach the pod only through configure.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedRingEmitterPodProjectile;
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
 * Launches a ring emitter pod that periodically fires expanding rings damaging anything inside
 * their band, ending with a final blast.
 */
public class RingEmitterSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "ring_emitter"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Ring Emitter"; }

    @Override
    public List<ParamDef> params() {
        // The listed defaults are what a player sees and edits. This class reads none of them
        // directly, so any key renamed here must also be renamed wherever the pod reads it.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:conduit", "Visual"),
                ParamDef.particleParam("particle", "minecraft:sonic_boom", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("pulseIntervalTicks", 12, "Ticks Between Rings"),
                ParamDef.intParam("durationTicks", 100, "How Long the Pod Emits"),
                ParamDef.floatParam("ringRange", 8.0f, "How Far Each Ring Travels"),
                ParamDef.intParam("ringLifeTicks", 12, "Ticks a Ring Takes to Reach Full Range"),
                ParamDef.floatParam("ringBand", 1.2f, "Ring Damage Band Thickness"),
                ParamDef.floatParam("ringDamage", 5.0f, "Damage Per Ring"),
                ParamDef.floatParam("finaleRadius", 5.0f, "Final Blast Radius"),
                ParamDef.floatParam("finaleDamage", 12.0f, "Final Blast Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override takes the cast, no pod is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        CraftedRingEmitterPodProjectile pod =
                new CraftedRingEmitterPodProjectile(level, caster);
        pod.configure(values);
        // The key falls back to an empty string when the values do not contain it.
        pod.setModelId(values.getString("mainVisualModel", ""));
        // Configuration and the model id are both set before the pod is passed to the shared
        // launch routine.
        ImpactSpellTemplate.launch(level, caster, pod);
    }
}
