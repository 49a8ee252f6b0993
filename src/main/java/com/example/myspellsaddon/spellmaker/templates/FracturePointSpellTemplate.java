/*
 * Launches one first-generation fracture projectile along the caster's look direction. The
 * generation, shard, decay and delay parameters listed here are not read in this class, since only
 * the projectile receives the full values. Generation-one damage and radius are read up front so
 * they can be passed to the entity-or-spell override, and if the override takes the cast, no
 * projectile is fired.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedFracturePointProjectile;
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
 * Fracture Point: fires a single first-generation projectile along the caster's
 * look direction; shard generations are handled by the projectile itself.
 */
public class FracturePointSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "fracture_point";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GEOMETRY;
    }

    @Override
    public String displayName() {
        return "Fracture Point";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and addAll would throw on it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("maxGenerations", 3, "Max Generations"),
                ParamDef.intParam("shardsPerGeneration", 2, "Shards Per Generation"),
                ParamDef.intParam("delayBetweenGenerationsTicks", 8, "Delay Between Generations (ticks)"),
                ParamDef.floatParam("shardSpeed", 0.6f, "Shard Scatter Speed"),
                ParamDef.floatParam("gen1Damage", 8.0f, "Generation 1 Damage"),
                ParamDef.floatParam("damageDecayPerGeneration", 0.4f, "Damage Decay Per Generation (0-1)"),
                ParamDef.floatParam("gen1Radius", 1.5f, "Generation 1 Radius"),
                ParamDef.floatParam("radiusDecayPerGeneration", 0.3f, "Radius Decay Per Generation (0-1)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // In this method these generation-one values are used only as arguments to the override
        // call.
        float damage = values.getFloat("gen1Damage", 8.0f);
        float radius = values.getFloat("gen1Radius", 1.5f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        Vec3 look = caster.m_20154_();
        // Spawned half a block in front of the eyes, along the look direction.
        Vec3 start = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        // the first-generation projectile flies at 1.5x the shard speed
        float speed = values.getFloat("shardSpeed", 0.6f) * 1.5f;

        CraftedFracturePointProjectile original = new CraftedFracturePointProjectile(level, caster);
        // The 1 passes the generation number, marking this projectile as the first generation.
        original.configure(values, 1);
        original.setModelId(values.getString("mainVisualModel", ""));
        original.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Fired along the look vector with zero inaccuracy, so it follows the aim exactly.
        original.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0.0f);
        level.m_7967_(original);
    }
}
