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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blink Strike (MELEE). Teleports the caster just behind the nearest living
 * entity to a point a little ahead of the caster's eyes, within
 * {@code range}, then deals an amplified "backstab" strike. If nothing
 * living is found, it degrades to a forward "free blink" of up to
 * {@code blankBlink} blocks instead of failing outright.
 */
public class BlinkStrikeSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "blink_strike";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MELEE;
    }

    @Override
    public String displayName() {
        return "Blink Strike";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Blink Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 14f, "Target Acquire Range"),
                ParamDef.floatParam("behindDistance", 1.5f, "How Far Behind the Target You Land"),
                ParamDef.floatParam("strikeDamage", 8f, "Strike Damage"),
                ParamDef.floatParam("backstabMultiplier", 2.0f, "Backstab Multiplier"),
                ParamDef.floatParam("blankBlink", 6f, "Forward Blink Distance With No Target"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:portal"));
        Vec3 fromPos = caster.m_20182_();
        // The nearest-entity search is centred 2 blocks ahead of the eyes, not on the caster.
        // Nearest therefore means nearest to that point.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level,
                caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0)),
                values.getFloat("range", 14f), caster);

        if (target == null) {
            Vec3 look = caster.m_20154_();
            // The free blink follows the full look vector, including pitch, starting from the
            // feet, so it can move the caster up or down, and stops short of the first block.
            Vec3 dest = SpellMakerUtil.stopAtBlocks(level, caster, fromPos,
                    fromPos.m_82549_(look.m_82490_(values.getFloat("blankBlink", 6f))));
            blinkParticles(level, particle, fromPos, dest);
            caster.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
            return;
        }

        Vec3 targetFlatLook = new Vec3(target.m_20154_().f_82479_, 0, target.m_20154_().f_82481_);
        // A target looking straight up or down has no horizontal facing; +Z is used instead.
        targetFlatLook = targetFlatLook.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : targetFlatLook.m_82541_();
        // The landing point is behind the target relative to its own facing, at the target's feet
        // height.
        Vec3 dest = target.m_20182_().m_82546_(targetFlatLook.m_82490_(values.getFloat("behindDistance", 1.5f)));
        blinkParticles(level, particle, fromPos, dest);
        // The caster is moved before damage is applied, so the strike originates from the new
        // position.
        caster.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);

        // The multiplier is always applied, whatever the target's orientation. The defaults give 8
        // * 2.0 = 16.
        float dmg = values.getFloat("strikeDamage", 8f) * values.getFloat("backstabMultiplier", 2.0f);
        SpellMakerUtil.applyDamage(level, caster, caster, target, dmg,
                values.getString("school", "irons_spellbooks:ender"), values);
    }

    private void blinkParticles(ServerLevel level, ParticleOptions particle, Vec3 from, Vec3 to) {
        if (particle == null) return;
        // Offset by 1 block so the burst centres on the body rather than the feet.
        level.m_8767_(particle, from.f_82479_, from.f_82480_ + 1.0, from.f_82481_, 16, 0.3, 0.6, 0.3, 0.02);
        level.m_8767_(particle, to.f_82479_, to.f_82480_ + 1.0, to.f_82481_, 16, 0.3, 0.6, 0.3, 0.02);
    }
}
