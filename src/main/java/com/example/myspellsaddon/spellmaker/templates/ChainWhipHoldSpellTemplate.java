/*
 * Performs one whip pulse per `cast` call. It builds a line from the caster's `m_146892_` point
 * along `m_20154_` scaled to `range`, takes the first entity the line gather returns, draws
 * particles, damages it and adds a pull toward the caster to its motion. Nothing is kept between
 * pulses. Repetition and the 200-tick cap come from the cast type and `maxHoldTicks` reported to
 * the caller.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hold-to-cast: a chain whip that lashes out along the caster's view. Each
 * pulse damages the first entity on the line and tugs it toward the caster.
 */
public class ChainWhipHoldSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "chain_whip_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Chain Whip (Hold to Cast)"; }

    @Override public CastType castType() { return CastType.CONTINUOUS; }

    @Override
    public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("chainParticle", "minecraft:crit", "Chain Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 10f, "Chain Range"),
            ParamDef.floatParam("thickness", 0.5f, "Chain Collision Thickness"),
            ParamDef.floatParam("damagePerPulse", 1.5f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
            ParamDef.floatParam("pullStrength", 0.35f, "Pull-In Force Per Pulse")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 from = caster.m_146892_();
        float range = values.getFloat("range", 10f);
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(range));
        // The thickness never drops below 0.1, so the line gather always has some width.
        float thickness = Math.max(0.1f, values.getFloat("thickness", 0.5f));

        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions chainParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("chainParticle", "minecraft:crit"));

        List<LivingEntity> onLine = SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness);
        // When no entity is on the line, the pulse draws nothing and deals no damage.
        if (onLine.isEmpty()) return;
        LivingEntity target = onLine.get(0);
        if (chainParticle != null) SpellMakerUtil.spawnParticleLine(level, chainParticle, from, target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), 8);
        SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("damagePerPulse", 1.5f), school, values);

        float pullStrength = values.getFloat("pullStrength", 0.35f);
        // The vector runs from the target to the caster, so the pull is toward the caster.
        Vec3 toward = caster.m_20182_().m_82546_(target.m_20182_());
        // Skips the pull when the two positions nearly coincide, because normalizing a near-zero
        // vector would give no usable direction.
        if (toward.m_82556_() > 1.0E-4) {
            Vec3 pull = toward.m_82541_().m_82490_(pullStrength);
            // The pull is added to existing motion. Its vertical part is floored at 0 and scaled
            // by 0.4, so it never drags the target downward. For example, a caster level with the
            // target adds (0.35, 0, 0) at default strength.
            target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, Math.max(pull.f_82480_, 0.0) * 0.4, pull.f_82481_));
            target.f_19864_ = true;
        }
    }
}
