/*
 * Fires a fan of CraftedBoomerangProjectile entities spread across a plane through the caster's
 * look direction. As with the single boomerang, tryEntityOrSpellOverride gets the cast first;
 * otherwise the blade count is clamped, a sideways axis is derived from the look vector, and the
 * blades are spaced evenly across the spread angle. Each blade is configured from the same values,
 * placed 0.5 blocks ahead along the look vector from the m_146892_ position, and added to the
 * level directly instead of going through a launch helper.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBoomerangProjectile;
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
 * An evenly spaced fan of {@link com.example.myspellsaddon.entity.CraftedBoomerangProjectile}s
 * spreading sideways from the caster's facing direction rather than a
 * single boomerang.
 *
 * <p>{@code damage} here is per individual blade, and {@code damageOverTime}
 * per individual blade too.</p>
 */
public class BoomerangVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * The upper limit for fanCount.
     */
    private static final int MAX_FAN = 12;

    @Override
    public String id() {
        return "boomerang_volley";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TRICK_SHOT;
    }

    @Override
    public String displayName() {
        return "Boomerang Volley";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Blade"),
                ParamDef.floatParam("turnStrength", 0.16f, "Return Curve Strength (0-1)"),
                ParamDef.intParam("maxLifetimeTicks", 60, "Max Lifetime (ticks)"),
                ParamDef.floatParam("arrivalRadius", 1.2f, "Arrival Radius"),
                ParamDef.intParam("fanCount", 5, "Number of Blades (capped at " + MAX_FAN + ")"),
                ParamDef.floatParam("fanSpreadDegrees", 70.0f, "Total Fan Width (degrees)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 6.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, 2.0f, school, particle)) {
            return;
        }

        // Clamped to 1..12 blades.
        int fanCount = Math.min(MAX_FAN, Math.max(1, values.getInt("fanCount", 5)));
        // Total fan width in radians, not clamped; the outermost blades sit at ±spread / 2.
        double spread = Math.toRadians(values.getFloat("fanSpreadDegrees", 70.0f));

        Vec3 look = caster.m_20154_().m_82541_();
        // right comes from the look vector and the world up vector and nearly vanishes when the
        // look is vertical, which is why its squared length is checked below.
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
        // Looking straight up or down: fall back to another axis for the fan plane.
        if (right.m_82556_() < 1.0E-4) {
            right = look.m_82537_(new Vec3(1, 0, 0));
        }
        right = right.m_82541_();
        Vec3 start = caster.m_146892_().m_82549_(look.m_82490_(0.5));

        for (int i = 0; i < fanCount; i++) {
            // t runs evenly from -1 to 1; five blades give t = -1, -0.5, 0, 0.5, 1, and with 70°
            // that is -35°, -17.5°, 0°, 17.5°, 35°. A single blade gets t = 0 and flies along the
            // look.
            double t = fanCount == 1 ? 0 : (2.0 * i / (fanCount - 1) - 1.0);
            double angle = t * spread / 2.0;
            // Rotates the look vector toward right by the angle within the fan plane, then
            // normalizes.
            Vec3 dir = look.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle))).m_82541_();

            CraftedBoomerangProjectile blade = new CraftedBoomerangProjectile(level, caster);
            blade.configure(values);
            blade.setModelId(values.getString("mainVisualModel", ""));
            // Every blade starts from the same point, so only direction separates them.
            blade.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            // Every blade gets the same 1.4f and 0.0f arguments, so the blades differ only in
            // direction.
            blade.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 0.0f);
            level.m_7967_(blade);
        }
    }
}
