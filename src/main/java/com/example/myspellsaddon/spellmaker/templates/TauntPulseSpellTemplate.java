/*
 * Calls `m_6710_` with the caster on each `Mob` inside a cube around the caster, after an optional
 * particle burst. Unlike Taunt it appends no spell-only parameters and picks mobs with an
 * axis-aligned box rather than `gatherInRadius`.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public class TauntPulseSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "taunt_pulse"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Taunt Pulse"; }
    @Override
    public List<ParamDef> params() {
        // The list is immutable and has no spell-only parameters appended.
        return List.of(
                ParamDef.particleParam("particle", "minecraft:angry_villager", "Particle"),
                ParamDef.floatParam("radius", 8.0f, "Radius"));
    }
    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float radius = values.getFloat("radius", 8.0f);
        double x = caster.m_20185_(), y = caster.m_20186_(), z = caster.m_20189_();
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:angry_villager"));
        // Particles are skipped when the id does not resolve; 12 are emitted at the caster's y
        // raised by `m_20206_`, spread 0.5/0.3/0.5.
        if (particle != null) level.m_8767_(particle, x, y + caster.m_20206_(), z, 12, 0.5, 0.3, 0.5, 0.02);
        // The box is a cube of side 2 × radius centered on the caster. With radius 8 it spans 16
        // blocks on each axis, and its corners lie about 13.9 blocks away.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // The filter excludes the caster itself and any mob failing `m_6084_`.
        for (Mob mob : level.m_6443_(Mob.class, area, m -> m != caster && m.m_6084_())) mob.m_6710_(caster);
    }
}
