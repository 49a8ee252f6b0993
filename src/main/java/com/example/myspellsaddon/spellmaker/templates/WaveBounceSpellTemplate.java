/*
 * Fires a horizontal fan of CraftedWaveBounceProjectile entities from 0.5 in front of the caster's
 * eyes. cast reads damage, radius, school and particle first, because an entity or spell override
 * takes them and ends the cast. Otherwise each projectile gets its own angle within spreadAngle
 * and is configured from the full ParamValues. Amplitude and frequency are never read here; they
 * reach the projectiles only through configure.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedWaveBounceProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class WaveBounceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "wave_bounce"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }

    @Override
    public String displayName() {
        return "Wave Bounce";
    }

    @Override
    public List<ParamDef> params() {
        // These defaults match the fallbacks read in cast, so changing one needs the other changed
        // too; the shared entity-and-spell entries are appended after these.
        List<ParamDef> params = new java.util.ArrayList<>(java.util.List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10.0f, "Damage"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.intParam("projectileCount", 5, "Projectile Count"),
                ParamDef.floatParam("spreadAngle", 30.0f, "Spread Angle (degrees)"),
                ParamDef.floatParam("projectileSpeed", 0.5f, "Projectile Speed (slow)"),
                ParamDef.floatParam("amplitude", 0.4f, "Wave Amplitude"),
                ParamDef.floatParam("frequency", 0.3f, "Wave Frequency"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(com.example.myspellsaddon.spellmaker.SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 10.0f);
        float radius = values.getFloat("radius", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = com.example.myspellsaddon.spellmaker.SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        // Returns before any projectile is spawned when an override handles the cast.
        if (com.example.myspellsaddon.spellmaker.SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values,
                damage, radius, school, particle)) return;

        // The count is limited by Mth.m_14045_ with bounds 1 and 40; the single-projectile case is
        // handled in the loop.
        int projectileCount = Mth.m_14045_(values.getInt("projectileCount", 5), 1, 40);
        float spreadAngle = values.getFloat("spreadAngle", 30.0f);
        float speed = values.getFloat("projectileSpeed", 0.5f);

        Vec3 look = caster.m_20154_();
        Vec3 startPos = caster.m_146892_().m_82549_(look.m_82490_(0.5)); // 0.5 blocks in front of eyes

        // horizontal vector perpendicular to the look direction, used to fan the projectiles out
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();

        for (int i = 0; i < projectileCount; i++) {
            // t spreads evenly from 0 to 1, and a single projectile uses 0.5 so it flies straight
            // along look. With 5 projectiles and 30 degrees, the offsets are -15, -7.5, 0, 7.5 and
            // 15 degrees.
            double t = projectileCount == 1 ? 0.5 : (double) i / (projectileCount - 1);
            double offsetDeg = (t - 0.5) * spreadAngle; // -spread/2 to +spread/2
            double rad = Math.toRadians(offsetDeg);

            // Mixes look and right by the cosine and sine of the offset and normalizes, so every
            // direction in the fan lies in the plane of those two vectors.
            Vec3 direction = look.m_82490_(Math.cos(rad)).m_82549_(right.m_82490_(Math.sin(rad))).m_82541_();

            // Each projectile gets the model id from mainVisualModel, defaulting to an empty
            // string; projectileSpeed is passed as the launch speed with 0f as the last argument.
            CraftedWaveBounceProjectile projectile = new CraftedWaveBounceProjectile(level, caster);
            projectile.configure(values);
            projectile.setModelId(values.getString("mainVisualModel", ""));
            projectile.m_6034_(startPos.f_82479_, startPos.f_82480_, startPos.f_82481_);
            projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0f);
            level.m_7967_(projectile);
        }
    }
}
