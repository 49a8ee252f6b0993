/*
 * Fires a single arcing impact projectile. cast() reads damage, radius, school and particle first
 * because tryEntityOrSpellOverride takes them, and when the override reports success no projectile
 * is made. Otherwise it builds a launch direction from look plus arcLift on the vertical axis and
 * places a CraftedImpactProjectile half a block ahead of the eyes. It configures the projectile
 * from the same values before adding it to the level. params() appends the shared entity-and-spell
 * parameters after the template's own.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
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
 * LOB SHOT (instant release). Launches a {@link CraftedImpactProjectile}
 * along the caster's look direction with {@code arcLift} added upward, so
 * it travels in an arc.
 */
public class LobShotSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "lob_shot"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Lob Shot"; }

    @Override
    public List<ParamDef> params() {
        // These keys must match the strings cast() reads; the same ParamValues object is also
        // handed to the projectile's configure().
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 16.0f, "Damage"),
                ParamDef.floatParam("radius", 3.0f, "Radius"),
                ParamDef.floatParam("arcLift", 0.5f, "Upward Arc Added to Launch (0 = flat)"),
                ParamDef.floatParam("launchPower", 1.2f, "Launch Power"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 16.0f);
        float radius = values.getFloat("radius", 3.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        float arcLift = values.getFloat("arcLift", 0.5f);
        // launchPower is floored at 0.1, so a zero or negative power is never passed to the launch
        // call.
        float launchPower = Math.max(0.1f, values.getFloat("launchPower", 1.2f));

        Vec3 look = caster.m_20154_();
        // arcLift is added to the raw y component rather than rotated in; with a level look of
        // (1,0,0) and the default 0.5, the direction is (1,0.5,0), about 27 degrees above
        // horizontal.
        Vec3 launchDirection = new Vec3(look.f_82479_, look.f_82480_ + arcLift, look.f_82481_);
        // Spawn half a block ahead of the caster's eyes.
        Vec3 spawn = caster.m_146892_().m_82549_(look.m_82490_(0.5));

        CraftedImpactProjectile projectile = new CraftedImpactProjectile(level, caster);
        // Settings and model id are applied before the projectile is positioned, launched and
        // added to the level.
        projectile.configure(values);
        projectile.setModelId(values.getString("mainVisualModel", ""));
        projectile.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // launchDirection supplies the aim and launchPower the strength; the last argument is
        // fixed at 0.0f.
        projectile.m_6686_(launchDirection.f_82479_, launchDirection.f_82480_, launchDirection.f_82481_, launchPower, 0.0f);
        level.m_7967_(projectile);
    }
}
