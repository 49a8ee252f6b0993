/*
 * Defines the "circle_bounce" spell template. params lists its own settings and then appends
 * SpellMakerUtil's shared entity-and-spell settings, and cast reads the same keys back with
 * matching fallback defaults. cast first gives SpellMakerUtil.tryBoundSpellOverride the chance to
 * take over, and stops if that returns true. Otherwise, when useEntity is set, it passes a chosen
 * entity and its bounce settings to SpellMakerUtil.spawnBouncingEntity. When useEntity is not set,
 * it spawns a single CraftedCircleBouncePellet from the same ParamValues instead.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedCircleBouncePellet;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class CircleBounceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "circle_bounce"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Circle Bounce"; }

    @Override
    public List<ParamDef> params() {
        // Each default here equals the fallback that cast passes to the matching ParamValues
        // getter, for example 12.0F for damage and 4 for maxBounces, so the editor's starting
        // value and an unset key give the same result.
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("damage", 12.0F, "Damage"),
            ParamDef.floatParam("radius", 3.0F, "Explosion Radius"),
            ParamDef.intParam("maxBounces", 4, "Max Bounces"),
            ParamDef.floatParam("spinDegreesPerTick", 15.0F, "Spin (degrees/tick)"),
            ParamDef.floatParam("projectileSpeed", 0.5F, "Projectile Speed (slow)"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The list is copied into an ArrayList because List.of returns an immutable list, and
        // calling addAll on it would throw.
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // These four values are read before the override check, but only the entity branch uses
        // them; the pellet branch hands the whole ParamValues to pellet.configure instead.
        float damage = v.getFloat("damage", 12.0F);
        float radius = v.getFloat("radius", 3.0F);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        if (v.getBoolean("useEntity", false)) {
            // Entity form: fling the chosen entity with a slow forward velocity.
            Vec3 look = caster.m_20154_();
            Vec3 eyePos = caster.m_146892_().m_82549_(look.m_82490_(0.5));
            ResourceLocation entityId = v.getResourceLocation("entityVisual", "minecraft:parrot");
            int entityVariant = v.getInt("entityVariant", -1);
            // Math.max(1, ...) clamps the fuse and the bounce count to at least 1, so a stored 0
            // or -5 becomes 1.
            int entityFuse = Math.max(1, v.getInt("entityFuseTicks", 30));
            boolean dot = v.getBoolean("damageOverTime", false);
            int dotDuration = v.getInt("dotDurationTicks", 60);
            int dotInterval = v.getInt("dotTickInterval", 10);
            int maxBouncesEnt = Math.max(1, v.getInt("maxBounces", 4));
            float spin = v.getFloat("spinDegreesPerTick", 15.0F);
            float entSpeed = v.getFloat("projectileSpeed", 0.5F);
            Vec3 entVelocity = look.m_82490_(entSpeed);
            // The fixed arguments 0.15 and 0.6F come from no parameter; spin and the clamped
            // bounce count are passed after them.
            SpellMakerUtil.spawnBouncingEntity(level, entityId, eyePos, entVelocity, caster, damage, radius,
                    school, particle, entityFuse, dot, dotDuration, dotInterval, entityVariant, v,
                    0.15, 0.6F, spin, maxBouncesEnt);
            // Returning here keeps a pellet from also being spawned alongside the entity.
            return;
        }

        float speed = v.getFloat("projectileSpeed", 0.5F);
        Vec3 look = caster.m_20154_();
        Vec3 eyePos = caster.m_146892_().m_82549_(look.m_82490_(0.5));

        // The pellet receives the full ParamValues and a model id, which defaults to "" when
        // mainVisualModel is unset. It is then positioned at eyePos and launched along look at
        // projectileSpeed with 0.0F as the last argument, and only then passed to level.m_7967_.
        CraftedCircleBouncePellet pellet = new CraftedCircleBouncePellet(level, caster);
        pellet.configure(v);
        pellet.setModelId(v.getString("mainVisualModel", ""));
        pellet.m_6034_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);
        pellet.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0.0F);
        level.m_7967_(pellet);
    }

}
