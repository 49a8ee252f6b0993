/*
 * Casts a delayed artillery strike. cast finds the aimed point, draws a particle hull on the
 * caster's side of it, then hands off to fireCannon. fireCannon fires one cannon per call and
 * schedules its own next call until the last cannon schedules ram. Every step gets the same
 * ParamValues and the positions worked out once in cast, so the ship and target stay fixed even if
 * the caster moves. Each scheduled step first checks that the caster is alive, and a dead caster
 * ends the chain.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ghost Ship Assault
 *
 * A spectral ship, drawn as a particle hull, appears {@code shipDistance} back from the
 * targeted point towards the caster, then fires {@code cannonCount} cannons one after another
 * across the target area, each dealing its own per-cannon damage, followed by a final ram into
 * the targeted point.
 */
public class GhostShipAssaultSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "ghost_ship_assault"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MYTHIC; }

    @Override
    public String displayName() { return "Ghost Ship Assault"; }

    /**
     * The spell-only parameters are appended after the template's own, so the fixed List.of is
     * copied into a mutable ArrayList first.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("hullParticle",        "minecraft:soul_fire_flame", "Hull Outline Particle"),
            ParamDef.particleParam("cannonParticle",      "minecraft:smoke",            "Cannon Fire Particle"),
            ParamDef.schoolParam("school",                "irons_spellbooks:ender",     "School"),
            ParamDef.intParam("cannonCount",   6,   "Cannons Fired"),
            ParamDef.floatParam("shipDistance",14.0f,"Ship Distance From Caster"),
            ParamDef.floatParam("cannonSpacing",2.0f,"Cannon Spacing Along Hull"),
            ParamDef.floatParam("cannonDamage",6.0f,  "Per-Cannon Damage"),
            ParamDef.intParam("cannonDelayTicks",3,   "Delay Between Cannons"),
            ParamDef.intParam("ramDelayTicks",    8,   "Delay Before Ram"),
            ParamDef.floatParam("ramDamage",      24.0f,"Ram Damage"),
            ParamDef.floatParam("collisionRadius",1.5f, "Cannon Collision Thickness"),
            ParamDef.floatParam("ramCollisionRadius",3.5f,"Ram Collision Thickness")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 18.0f);
        Vec3 toCenter = c.m_82546_(caster.m_20182_());
        // flatDir keeps only the horizontal part of the caster-to-target vector and normalises it,
        // so aiming up or down does not tilt the ship. side is that direction turned a quarter
        // turn in the horizontal plane, and the hull and cannons are laid along it.
        Vec3 flatDir = new Vec3(toCenter.f_82479_, 0, toCenter.f_82481_).m_82541_();
        Vec3 side = new Vec3(-flatDir.f_82481_, 0, flatDir.f_82479_);

        double shipDist = values.getFloat("shipDistance", 14.0f);
        // The ship sits shipDistance back from the target towards the caster and 2 blocks up. With
        // the default 14 and a target 10 blocks away, it ends up about 4 blocks behind the caster.
        Vec3 shipCenter = c.m_82520_(flatDir.f_82479_ * -shipDist, 2.0, flatDir.f_82481_ * -shipDist);

        ParticleOptions hull = SpellMakerUtil.resolveParticle(values.getResourceLocation("hullParticle", "minecraft:soul_fire_flame"));
        ParticleOptions cannon = SpellMakerUtil.resolveParticle(values.getResourceLocation("cannonParticle", "minecraft:smoke"));

        // Hull outline: a horizontal streak of particles along the ship's side axis.
        if (hull != null) {
            // Steps of 0.8 over -6..6 give about 16 puffs spanning 12 blocks, centred on
            // shipCenter.
            for (double l = -6.0; l <= 6.0; l += 0.8) {
                Vec3 hullPos = shipCenter.m_82520_(side.f_82479_ * l, 0, side.f_82481_ * l);
                level.m_8767_(hull, hullPos.f_82479_, hullPos.f_82480_, hullPos.f_82481_, 4, 0.2, 0.3, 0.2, 0.01);
            }
        }

        fireCannon(level, caster, values, shipCenter, side, c, cannon, 0);
    }

    /**
     * count and spacing are re-read from values on every call, and count is at least 1, so a zero
     * or negative cannonCount still fires one cannon before the ram.
     */
    private void fireCannon(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 shipCenter, Vec3 side, Vec3 targetCenter, ParticleOptions cannon, int index) {
        if (!caster.m_6084_()) return;
        int count = Math.max(1, values.getInt("cannonCount", 6));
        double spacing = values.getFloat("cannonSpacing", 2.0f);
        // Centres the cannons on the hull. With 6 cannons and spacing 2, index 0 gets (0 - 2.5) *
        // 2 = -5 and index 5 gets +5.
        double offset = (index - (count - 1) / 2.0) * spacing;
        Vec3 muzzle = shipCenter.m_82520_(side.f_82479_ * offset, 0, side.f_82481_ * offset);
        // Impacts reuse the muzzle offset scaled by 0.4 and sit 1.2 below the target, so muzzles
        // spread over -5..5 land over -2..2.
        Vec3 impact = targetCenter.m_82520_(side.f_82479_ * offset * 0.4, -1.2, side.f_82481_ * offset * 0.4);

        if (cannon != null) {
            BranchingParticleUtil.drawPath(level, cannon, t -> muzzle.m_165921_(impact, t), 20);
            level.m_8767_(cannon, impact.f_82479_, impact.f_82480_, impact.f_82481_, 18, 0.3, 0.2, 0.3, 0.03);
        }
        // Damage is applied even when the cannon particle did not resolve; only the visuals depend
        // on it.
        BranchingParticleUtil.damageArea(level, caster, impact, values.getFloat("collisionRadius", 1.5f),
            values.getFloat("cannonDamage", 6.0f), values.getString("school", "irons_spellbooks:ender"));

        // Both delays are at least 1 tick. With defaults the cannons fire at ticks 0, 3, 6, 9, 12
        // and 15, and the ram comes at 23.
        if (index >= count - 1) {
            DelayedTaskScheduler.schedule(() -> ram(level, caster, values, shipCenter, targetCenter, cannon),
                Math.max(1, values.getInt("ramDelayTicks", 8)));
        } else {
            DelayedTaskScheduler.schedule(() -> fireCannon(level, caster, values, shipCenter, side, targetCenter, cannon, index + 1),
                Math.max(1, values.getInt("cannonDelayTicks", 3)));
        }
    }

    private void ram(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 shipCenter, Vec3 targetCenter, ParticleOptions cannon) {
        if (!caster.m_6084_()) return;
        if (cannon != null) {
            BranchingParticleUtil.drawPath(level, cannon, t -> shipCenter.m_165921_(targetCenter, t), 30);
        }
        float ramRadius = values.getFloat("ramCollisionRadius", 3.5f);
        // The box reaches ramCollisionRadius each way horizontally and runs from 2 below to 3
        // above the target; the default 3.5 makes it 7 by 5 by 7 blocks. The filter leaves out the
        // caster and dead entities.
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class,
            new AABB(targetCenter.f_82479_ - ramRadius, targetCenter.f_82480_ - 2.0, targetCenter.f_82481_ - ramRadius,
                targetCenter.f_82479_ + ramRadius, targetCenter.f_82480_ + 3.0, targetCenter.f_82481_ + ramRadius),
            e -> e != caster && e.m_6084_());
        for (LivingEntity target : hit) {
            // Each entity in the box takes ramDamage once, in the same school as the cannons.
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                values.getFloat("ramDamage", 24.0f), values.getString("school", "irons_spellbooks:ender"), false, 0, 0);
        }
    }
}
