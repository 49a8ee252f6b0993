/*
 * Cast first lets SpellMakerUtil.tryBoundSpellOverride take over. Otherwise it heals the caster by
 * a base amount plus a bonus that scales with max minus current, and spawns the chosen particle
 * when it resolves. It then compares current over max against desperationFraction. Only at or
 * below that ratio does it push every living entity gathered within novaRadius away from the
 * caster and add a MobEffectInstance to the caster. The ratio uses the health read before the
 * heal.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Heals the caster more the more health is missing; at low health it also knocks nearby
 * entities away and grants resistance.
 */
public class LastStandSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "last_stand"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Last Stand"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:heart", "Particle"),
            ParamDef.floatParam("baseHeal", 2f, "Base Heal (half-hearts)"),
            ParamDef.floatParam("bonusHealPerMissingHalf", 0.5f, "Extra Heal Per Half-Heart Missing"),
            ParamDef.floatParam("desperationFraction", 0.35f, "Health Fraction That Triggers the Full Response"),
            ParamDef.floatParam("novaRadius", 4.0f, "Emergency Knockback Radius"),
            ParamDef.floatParam("novaKnockback", 1.0f, "Emergency Knockback Strength"),
            ParamDef.intParam("resistTicks", 100, "Resistance Duration on the Full Response"),
            ParamDef.intParam("resistAmplifier", 1, "Resistance Amplifier")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float max = caster.m_21233_();
        float cur = caster.m_21223_();
        // The clamp at zero keeps a current value above max from lowering the heal. With defaults,
        // max 20 and cur 6 give 14 missing, so heal = 2 + 14 × 0.5 = 9.
        float missingHalves = Math.max(0, max - cur);
        float heal = v.getFloat("baseHeal", 2f) + missingHalves * v.getFloat("bonusHealPerMissingHalf", 0.5f);
        caster.m_5634_(heal);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("particle", "minecraft:heart"));
        if (particle != null) {
            level.m_8767_(particle, caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(),
                20, 0.4, 0.8, 0.4, 0.02);
        }

        // Uses cur as captured before the heal, so the check sees health as it was at cast time;
        // max > 0 guards the division. With max 20 and fraction 0.35, cur 6 (ratio 0.3) triggers
        // the response and cur 8 (0.4) does not.
        boolean desperate = max > 0 && cur / max <= v.getFloat("desperationFraction", 0.35f);
        if (!desperate) return;

        float novaRadius = v.getFloat("novaRadius", 4.0f);
        float kb = v.getFloat("novaKnockback", 1.0f);
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), novaRadius, caster)) {
            Vec3 away = target.m_20182_().m_82546_(caster.m_20182_());
            // A target almost exactly at the caster's position gives a near-zero vector that
            // cannot be normalised. The fixed (0, 0.3, 0) is used instead, and since only its x
            // and z feed the push below, that target is moved only upward.
            away = away.m_82556_() < 1.0e-4 ? new Vec3(0, 0.3, 0) : away.m_82541_();
            // away is normalised in 3D, so its x and z shrink when the target is far above or
            // below the caster. The vertical push is always a fixed 0.3 × kb whatever the
            // direction.
            target.m_20256_(target.m_20184_().m_82520_(
                away.f_82479_ * kb, 0.3 * kb, away.f_82481_ * kb));
            target.f_19864_ = true;
        }
        // Duration is floored at 1 and amplifier at 0, so zero or negative settings still build a
        // valid effect.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
            Math.max(1, v.getInt("resistTicks", 100)),
            Math.max(0, v.getInt("resistAmplifier", 1)), false, true));
    }
}
