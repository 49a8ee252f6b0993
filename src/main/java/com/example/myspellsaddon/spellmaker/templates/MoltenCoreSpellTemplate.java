package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedMoltenCoreBoltProjectile;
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
 * Molten Core — launches a core bolt that erupts, lobbing gobs which leave burning patches.
 * The bolt itself is configured from these params and launched via {@link ImpactSpellTemplate}.
 */
public class MoltenCoreSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "molten_core"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Molten Core"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:magma_cream", "Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                // The core's eruption cadence and lifetime.
                ParamDef.intParam("eruptIntervalTicks", 15, "Ticks Between Eruptions"),
                ParamDef.intParam("durationTicks", 120, "How Long It Erupts"),
                // How many gobs go up per eruption and how far from the core they land.
                ParamDef.intParam("gobsPerErupt", 2, "Gobs Lobbed Per Eruption (1-8)"),
                ParamDef.floatParam("eruptRadius", 6f, "How Far Gobs Land From the Core"),
                // Stats of the burning patch each gob leaves behind.
                ParamDef.floatParam("patchRadius", 2f, "Burning Patch Radius"),
                ParamDef.intParam("patchLingerTicks", 40, "How Long a Patch Burns"),
                ParamDef.floatParam("patchDamage", 2f, "Patch Damage Per Tick"),
                ParamDef.intParam("patchTickInterval", 10, "Patch Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Every eruption, gob and patch param is read by the bolt itself in configure; this method
        // only builds and launches it.
        CraftedMoltenCoreBoltProjectile bolt = new CraftedMoltenCoreBoltProjectile(level, caster);
        bolt.configure(values);
        // An empty model id is passed when mainVisualModel is unset, which is a separate key from
        // the mainVisual item param.
        bolt.setModelId(values.getString("mainVisualModel", ""));
        // Aiming and spawning are shared with the impact template, so this spell flies exactly
        // like a plain impact bolt.
        ImpactSpellTemplate.launch(level, caster, bolt);
    }
}
