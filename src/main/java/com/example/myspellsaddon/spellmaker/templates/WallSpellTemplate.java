/*
 * Builds a straight row of effect and damage zones across the caster's horizontal facing
 * direction, a set distance in front of them. params() lists the editable settings plus the shared
 * spell-only ones, and cast() reads them back by the same keys and defaults, clamping the counts
 * and effect values first. Each segment emits particles, then applies the chosen effect and school
 * damage to every living entity other than the caster inside a cube around it. A bound-spell
 * override, when it reports success, replaces the whole cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wall — summons a perpendicular wall of particles/damage zones in front of the caster.
 */
public class WallSpellTemplate implements SpellMakerTemplate
{
    @Override public String id() { return "wall"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Wall"; }

    @Override
    public List<ParamDef> params()
    {
        // Keys here must match the keys read in cast, and the defaults are repeated there as
        // fallbacks, so changing one side alone makes the editor and the cast disagree.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 0.0f, "Damage Per Zone (0 = none)"),
                ParamDef.mobEffectParam("effect", "minecraft:slowness", "Effect (optional)"),
                ParamDef.intParam("effectDurationTicks", 60, "Effect Duration (ticks)"),
                ParamDef.intParam("effectAmplifier", 0, "Effect Amplifier"),
                ParamDef.intParam("segmentCount", 5, "Segment Count"),
                ParamDef.floatParam("segmentSpacing", 1.5f, "Segment Spacing"),
                ParamDef.floatParam("segmentRadius", 1.2f, "Segment Radius"),
                ParamDef.floatParam("wallDistance", 3.0f, "Distance In Front Of Caster")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values)
    {
        // When the override handles the cast, nothing below runs and no wall appears.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float damage = values.getFloat("damage", 0.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        MobEffect effect = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("effect", "minecraft:slowness"));
        // Duration is floored at 1 tick, the amplifier at 0, and segmentCount at 1, so a zero or
        // negative count still gives one zone at the centre.
        int effectDurationTicks = Math.max(1, values.getInt("effectDurationTicks", 60));
        int effectAmplifier = Math.max(0, values.getInt("effectAmplifier", 0));
        int segmentCount = Math.max(1, values.getInt("segmentCount", 5));
        float segmentSpacing = values.getFloat("segmentSpacing", 1.5f);
        float segmentRadius = values.getFloat("segmentRadius", 1.2f);
        float wallDistance = values.getFloat("wallDistance", 3.0f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:cloud"));

        Vec3 look = caster.m_20154_();
        // The centre is measured from the caster's feet position along the horizontal look
        // direction, so the wall stays at the caster's ground level.
        Vec3 center = caster.m_20182_().m_82549_(
                new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(wallDistance));
        // Perpendicular direction on the XZ plane
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();
        // Offsets i - half centre the row on center: with 5 segments half is 2, so offsets run -2
        // to 2 and with spacing 1.5 the zones sit at -3, -1.5, 0, 1.5 and 3 blocks along right;
        // with 4 segments half is 1.5, giving -1.5, -0.5, 0.5 and 1.5.
        double half = (segmentCount - 1) / 2.0;
        for (int i = 0; i < segmentCount; i++)
        {
            Vec3 point = center.m_82549_(right.m_82490_((i - half) * segmentSpacing));
            if (particle != null)
            {
                // Particles are raised half a block and spread over 0.3 of the radius sideways, so
                // they fill only part of the zone and play no part in the hit test.
                level.m_8767_(particle, point.f_82479_, point.f_82480_ + 0.5, point.f_82481_, 10,
                        segmentRadius * 0.3, 0.5, segmentRadius * 0.3, 0.01);
            }
            // The hit area is a cube of side 2 * segmentRadius, not a sphere, and neighbouring
            // cubes overlap when spacing is under twice the radius (defaults 1.5 < 2.4), so an
            // entity in an overlap is hit once per segment.
            AABB area = new AABB(
                    point.f_82479_ - segmentRadius, point.f_82480_ - segmentRadius, point.f_82481_ - segmentRadius,
                    point.f_82479_ + segmentRadius, point.f_82480_ + segmentRadius, point.f_82481_ + segmentRadius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area, e -> e != caster))
            {
                if (effect != null)
                {
                    target.m_7292_(new MobEffectInstance(effect, effectDurationTicks, effectAmplifier, false, true));
                }
                // A damage of 0 or less skips damage only, and the effect is still applied.
                if (damage > 0.0f)
                {
                    // The caster is passed in both source positions, and the school id chooses the
                    // damage source.
                    target.m_6469_(SpellMakerUtil.resolveDamageSource(level, caster, caster, school), damage);
                }
            }
        }
    }
}
