package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Impact: one {@link CraftedImpactProjectile} fired where the caster looks, exploding on its first
 * hit, unless an entity or spell override takes the cast. Its {@link #launch} is how the other
 * single-shot templates fire their own projectiles.
 */
public class ImpactSpellTemplate implements SpellMakerTemplate {

    /** Speed a launched projectile leaves at, in blocks per tick. */
    public static final float LAUNCH_SPEED = 1.4f;

    @Override public String id() { return "impact"; }
    @Override public String displayName() { return "Impact"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the entity and spell
        // parameters are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10.0f, "Damage"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // These fallbacks repeat the defaults declared in params(), so change both together.
        float damage = values.getFloat("damage", 10.0f);
        float radius = values.getFloat("radius", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        // When the override takes the cast it returns true, and then no projectile is built or
        // fired.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        CraftedImpactProjectile projectile = new CraftedImpactProjectile(level, caster);
        projectile.configure(values);
        projectile.setModelId(values.getString("mainVisualModel", ""));
        launch(level, caster, projectile);
    }

    /**
     * Fires {@code projectile} from half a block ahead of the caster's eyes along its look, at
     * {@link #LAUNCH_SPEED} and without spread, and adds it to the level.
     */
    public static void launch(ServerLevel level, LivingEntity caster, Projectile projectile) {
        Vec3 look = caster.m_20154_();
        Vec3 start = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, LAUNCH_SPEED, 0.0f);
        // The projectile is added only after its position and motion are set, so it enters the
        // level already aimed.
        level.m_7967_(projectile);
    }
}
