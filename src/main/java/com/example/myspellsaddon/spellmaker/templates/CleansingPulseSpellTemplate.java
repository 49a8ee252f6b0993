/*
 * Casts an instant pulse that strips a fixed set of mob effects from every player that
 * level.m_6443_ finds in a cube around the caster, and heals those players. An optional particle
 * burst is drawn first. When tryBoundSpellOverride returns true, that override replaces the whole
 * cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class CleansingPulseSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "cleansing_pulse"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Cleansing Pulse"; }

    @Override
    public List<ParamDef> params() {
        // Only these three parameters are exposed, with no shared parameter list appended, and the
        // returned list is immutable.
        return List.of(
            ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
            ParamDef.floatParam("radius", 6.0F, "Radius"),
            ParamDef.floatParam("healAmount", 4.0F, "Heal Amount Alongside the Cleanse")
        );
    }

    /**
     * cast removes each of these seven effects from every player it reaches, whatever category the
     * effect has; effects not listed here stay in place.
     */
    private static final MobEffect[] CURED_EFFECTS = {
        MobEffects.f_19614_,
        MobEffects.f_19615_,
        MobEffects.f_19613_,
        MobEffects.f_19597_,
        MobEffects.f_19610_,
        MobEffects.f_19604_,
        MobEffects.f_19599_,
    };

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float radius = v.getFloat("radius", 6.0F);
        float healAmount = v.getFloat("healAmount", 4.0F);
        double cx = caster.m_20185_();
        double cy = caster.m_20186_();
        double cz = caster.m_20189_();
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:end_rod"));
        if (particle != null) {
            level.m_8767_(particle, cx, cy + 1, cz, 24, radius * 0.4, 1.0, radius * 0.4, 0.01);
        }
        AABB box = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        // Only Player instances passing the m_6084_ filter are affected, so other mobs in the cube
        // of half-width radius, which is 6 by default, keep their effects and get no heal.
        for (Player player : level.m_6443_(Player.class, box, LivingEntity::m_6084_)) {
            for (MobEffect eff : CURED_EFFECTS) {
                player.m_21195_(eff);
            }
            // A zero or negative healAmount skips healing, while the effect removal above still
            // happens.
            if (healAmount > 0) player.m_5634_(healAmount);
        }
    }

}
