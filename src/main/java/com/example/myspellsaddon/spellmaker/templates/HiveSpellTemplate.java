/*
 * Builds one CraftedHiveProjectile for the caster and passes it the whole ParamValues through
 * configure, along with the mainVisualModel string as its model id. It then hands the projectile
 * to ImpactSpellTemplate.launch. The rise, fire-interval, burst and homing params declared here
 * are never read in this class; they reach the projectile only through configure(values).
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedHiveProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** SUMMON: launches one hive projectile configured from the spell's values; the hive fires
 *  homing bolts. */
public class HiveSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "hive"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Hive"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is fixed-size and the shared spell-only params
        // are appended next.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("damage", 6.0f, "Homing Bolt Damage"),
                ParamDef.floatParam("radius", 1.5f, "Homing Bolt Radius"),
                ParamDef.floatParam("turnStrength", 0.3f, "Homing Bolt Turn Strength (0-1)"),
                ParamDef.intParam("homingLifetimeTicks", 80, "Homing Bolt Lifetime (ticks)"),
                ParamDef.intParam("riseDurationTicks", 100, "Rise Duration (ticks)"),
                ParamDef.floatParam("riseSpeed", 0.05f, "Rise Speed (blocks/tick)"),
                ParamDef.intParam("fireIntervalTicks", 10, "Fire Interval (ticks)"),
                ParamDef.intParam("projectilesPerBurst", 1, "Homing Bolts Per Burst"), ParamDef.boolParam("damageOverTime", false, "Damage Over Time"), ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"), ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true return ends the cast before any hive is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        CraftedHiveProjectile hive = new CraftedHiveProjectile(level, caster);
        hive.configure(values);
        // mainVisualModel is not among the params declared above; when it is absent, the
        // empty-string default is passed.
        hive.setModelId(values.getString("mainVisualModel", ""));
        // Placement and launch velocity are left to ImpactSpellTemplate.launch; nothing here sets
        // position or motion.
        ImpactSpellTemplate.launch(level, caster, hive);
    }
}
