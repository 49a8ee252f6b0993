package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
 * Rubi's Mercy (BORDERLANDS) — an instant line hit along the caster's view that damages targets
 * and heals the caster, plus a decorative bolt flung down the same ray.
 *
 * <p>Hits resolve server-side at cast time against living entities along the view line (see
 * {@link SpellMakerUtil#gatherAlongLine}). Damage is {@code baseDamage} plus
 * {@code lowHealthBonusDamage} scaled by the target's missing-health fraction. The caster is healed
 * by that damage times a fraction that climbs as the target gets weaker: {@code baseHealPercent}
 * against a full-health target, up to {@code baseHealPercent + lowHealthBonusHealPercent} against
 * one at 0% health. Healing goes through {@code heal(float)} on the caster directly.
 *
 * <p>The bolt is a {@link CraftedBlockBoltProjectile} with zero impact stats and no gravity; it is
 * discarded after roughly the time it needs to cover {@code range}.
 */
public class RubisMercySpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "rubis_mercy"; }

    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }

    @Override public String displayName() { return "Rubi's Mercy"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:redstone_block", "Bolt Block Visual"),
                ParamDef.particleParam("particle", "minecraft:heart", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 22f, "Range"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Bolt Collision Thickness"),
                ParamDef.floatParam("boltSpeed", 2f, "Visual Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("baseDamage", 4f, "Damage vs a Full-Health Target"),
                ParamDef.floatParam("lowHealthBonusDamage", 14f, "Bonus Damage vs a Target at 0% Health (scales with missing HP%)"),
                ParamDef.floatParam("baseHealPercent", 0.10f, "Fraction of Damage Dealt Healed vs Full-Health Target"),
                ParamDef.floatParam("lowHealthBonusHealPercent", 0.90f, "Extra Heal Fraction vs a Near-Dead Target"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range = values.getFloat("range", 22f);
        // The lower bound stops a zero or negative thickness from making the line probe hit
        // nothing.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.5f));
        String school = values.getString("school", "irons_spellbooks:holy");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:heart"));

        Vec3 from = caster.m_146892_();
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(range));

        // Draw the beam line.
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, 8);
        }

        float baseDamage = values.getFloat("baseDamage", 4f);
        float bonusDamage = values.getFloat("lowHealthBonusDamage", 14f);
        float baseHealPct = values.getFloat("baseHealPercent", 0.10f);
        float bonusHealPct = values.getFloat("lowHealthBonusHealPercent", 0.90f);

        // Sweep the line before spawning the projectile so the hit is instant and never depends on the bolt.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            // A max health of zero or less would make a zero divisor, so it counts as no missing
            // health.
            float missingFraction = target.m_21233_() <= 0f
                    ? 0f
                    : 1f - Math.max(0f, Math.min(1f, target.m_21223_() / target.m_21233_()));
            // With defaults, a target at half health takes 4 + 14 × 0.5 = 11 damage, and the heal
            // fraction is 0.10 + 0.90 × 0.5 = 0.55.
            float damage = baseDamage + (bonusDamage * missingFraction);
            float healPct = baseHealPct + (bonusHealPct * missingFraction);

            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // The heal uses the computed damage, not what was actually dealt after armour or
            // immunity; in the example above the caster gets 6.05 back.
            caster.m_5634_(damage * healPct);
        }

        // Decorative bolt down the same ray with zero impact stats; the line sweep above does the
        // actual damage. It is removed after its expected flight time.
        float boltSpeed = Math.max(0.05f, values.getFloat("boltSpeed", 2f));
        // Flight time plus two ticks of slack; with the defaults, 22 / 2 = 11, plus 2 gives 13
        // ticks.
        int boltLifeTicks = Math.max(1, Math.round(range / boltSpeed) + 2);

        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(values, "boltBlockVisual", "minecraft:redstone_block");
        // Zero impact stats keep the bolt from dealing a second hit on top of the line sweep.
        bolt.setImpactStats(0f, 0f, null);
        // No gravity keeps the bolt on the same straight ray the sweep used.
        bolt.m_20242_(true);
        bolt.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        bolt.m_6686_(
                caster.m_20154_().f_82479_, caster.m_20154_().f_82480_, caster.m_20154_().f_82481_,
                boltSpeed, 0f);
        level.m_7967_(bolt);

        DelayedTaskScheduler.schedule(() -> {
            // The bolt may already be removed, for example after hitting a block, so it is only
            // discarded while it is still present.
            if (!bolt.m_213877_()) {
                bolt.m_146870_();
            }
        }, boltLifeTicks);
    }
}
