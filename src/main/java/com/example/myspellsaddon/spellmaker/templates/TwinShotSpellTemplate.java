/*
 * Fires the Twin Shot spell: cast() reads damage, radius, school and particle for the shared
 * entity-or-spell override, and if none takes over it spawns two CraftedImpactProjectiles side by
 * side. Both start half a block ahead of the eyes, shifted sideways by laneOffset in opposite
 * directions, and are shot along the same look vector so their paths stay parallel.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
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
 * "Twin Shot" — launches two {@link CraftedImpactProjectile}s in the same instant, offset
 * {@code laneOffset} to either side of the caster's facing direction, flying in parallel.
 */
public class TwinShotSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "twin_shot"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Twin Shot"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10.0f, "Damage Per Bolt"),
                ParamDef.floatParam("radius", 2.5f, "Radius"),
                ParamDef.floatParam("laneOffset", 0.75f, "Half-Distance Between the Two Bolts"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 10.0f);
        float radius = values.getFloat("radius", 2.5f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        // laneOffset is half the gap: the default 0.75 puts the bolts 1.5 blocks apart.
        float laneOffset = values.getFloat("laneOffset", 0.75f);
        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 right;
        // When looking nearly straight up or down the horizontal look is close to zero length, so
        // the fixed X axis is used as the sideways direction instead.
        if (flatLook.m_82556_() < 1.0e-4) {
            right = new Vec3(1, 0, 0);
        } else {
            // Crossing the flat heading with world up gives a horizontal perpendicular; facing +Z
            // it yields (-1, 0, 0). It is normalised, so the offset does not shrink as the caster
            // pitches.
            right = flatLook.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        }
        Vec3 eyeStart = caster.m_146892_().m_82549_(look.m_82490_(0.5));

        // side takes only -1 and +1, giving exactly two bolts mirrored about the look line, so the
        // sign of right does not matter.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 start = eyeStart.m_82549_(right.m_82490_(laneOffset * side));
            CraftedImpactProjectile bolt = new CraftedImpactProjectile(level, caster);
            bolt.configure(values);
            bolt.setModelId(values.getString("mainVisualModel", ""));
            bolt.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            // Speed is fixed at 1.4 with no inaccuracy; only the start points differ between the
            // two bolts.
            bolt.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.4f, 0.0f);
            level.m_7967_(bolt);
        }
    }
}
