/*
 * Fires a horizontal fan of CraftedSplitProjectile bombs from just in front of the caster's eyes,
 * each configured from the same ParamValues. params lists the bomb, split and damage-over-time
 * settings and then appends the shared entity-and-spell settings. cast reads damage, radius,
 * school and particle first, because tryEntityOrSpellOverride needs them to decide whether an
 * entity or bound-spell form replaces the bombs. Otherwise the bomb count is clamped, a sideways
 * axis is built from the look direction, and one bomb is spawned per evenly spaced angle across
 * the fan width.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSplitProjectile;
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
 * Fires a fan of bombs that split into secondaries.
 */
public class ClusterSplitSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on the bomb count, used both to clamp fanCount in cast and in the parameter's
     * label.
     */
    private static final int MAX_FAN = 10;

    @Override public String id() { return "cluster_split"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Cluster Split"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
            ParamDef.itemParam("secondaryVisual", "minecraft:snowball", "Secondary Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("damage", 10.0F, "Primary Damage"),
            ParamDef.floatParam("radius", 2.5F, "Primary Radius"),
            ParamDef.intParam("splitCount", 3, "Secondaries Per Bomb"),
            ParamDef.floatParam("secondaryDamage", 6.0F, "Secondary Damage"),
            ParamDef.floatParam("secondaryRadius", 1.8F, "Secondary Radius"),
            ParamDef.intParam("fanCount", 4, "Number of Bombs (capped at " + MAX_FAN + ")"),
            ParamDef.floatParam("fanSpreadDegrees", 60.0F, "Total Fan Width (degrees)"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        float damage = v.getFloat("damage", 10.0F);
        float radius = v.getFloat("radius", 2.5F);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));

        // When this returns true an entity or bound-spell form has already handled the cast, and
        // no bombs are spawned.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v, damage, radius, school, particle)) return;

        // fanCount is clamped to the range 1..MAX_FAN: a stored 0 becomes 1 and 25 becomes 10.
        int fanCount = Math.min(MAX_FAN, Math.max(1, v.getInt("fanCount", 4)));
        double fanSpreadRadians = Math.toRadians(v.getFloat("fanSpreadDegrees", 60.0F));

        Vec3 look = caster.m_20154_().m_82541_();
        // perpendicular (flat) direction to spread the bombs out
        Vec3 right = look.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // A look direction at or near straight up or down leaves the first product with a squared
        // length under 0.0001, so the x axis is used instead to get a usable sideways axis.
        if (right.m_82556_() < 0.0001) right = look.m_82537_(new Vec3(1.0, 0.0, 0.0));
        right = right.m_82541_();

        Vec3 eyePos = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        for (int i = 0; i < fanCount; i++) {
            // -1 .. +1 ratio across the fan
            double t = fanCount == 1 ? 0.0 : (2.0 * i / (fanCount - 1)) - 1.0;
            // With the default 60 degrees the outer bombs sit at ±30 degrees and the inner ones at
            // ±10 degrees, so the full width is split symmetrically around the look direction.
            double angle = t * fanSpreadRadians / 2.0;
            // Mixing look by cos(angle) and the sideways axis by sin(angle) turns the direction by
            // angle within the plane of those two vectors, so the bombs fan sideways.
            Vec3 dir = look.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle))).m_82541_();

            CraftedSplitProjectile bomb = new CraftedSplitProjectile(level, caster);
            bomb.configure(v);
            bomb.setModelId(v.getString("mainVisualModel", ""));
            bomb.m_6034_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);
            // Every bomb is launched at a fixed speed of 1.4F with a final argument of 0.0F; no
            // parameter changes the launch speed.
            bomb.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4F, 0.0F);
            level.m_7967_(bomb);
        }
    }

}
