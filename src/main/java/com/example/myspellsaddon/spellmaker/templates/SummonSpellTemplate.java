/*
 * Spawns one or more entities of a chosen type in front of the caster and, for mobs, turns each
 * into an owner-bound summon. cast resolves the entity type and computes a base position from the
 * caster's horizontal facing. It then scatters each spawn around that base, finalizes mobs,
 * optionally forces a variant, and calls applyAiConfig before adding the entity to the level.
 * applyAiConfig stores the caster's UUID under SUMMON_OWNER_KEY and clears the mob's target goals.
 * It then adds despawn, melee, ranged-cast and aggro goals as the parameters select. Each addition
 * to the level is bracketed by SummonSpawnProtection begin and end calls.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.SummonAggroNearbyGoal;
import com.example.myspellsaddon.entity.ai.SummonAvengeOwnerAttackGoal;
import com.example.myspellsaddon.entity.ai.SummonDefendOwnerGoal;
import com.example.myspellsaddon.entity.ai.SummonDespawnGoal;
import com.example.myspellsaddon.entity.ai.SummonMeleeAttackGoal;
import com.example.myspellsaddon.entity.ai.SummonRangedCastGoal;
import com.example.myspellsaddon.entity.ai.SummonSpawnProtection;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class SummonSpellTemplate implements SpellMakerTemplate {
    /**
     * Persistent-data key under which each summoned mob stores its caster's UUID; it is public so
     * other code can read the owner back.
     */
    public static final String SUMMON_OWNER_KEY = "myspellsaddon:summonOwner";

    @Override public String id() { return "summon"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Summon"; }

    @Override
    public List<ParamDef> params() {
        // The Bound Spell and Crafted Spell groups are not used by cast directly. They travel
        // inside the values object handed to SummonRangedCastGoal, and school and the DoT settings
        // also feed the melee goal.
        return List.of(
                // ── Spawn ──
                new ParamDef("entityVisual", ParamType.ENTITY, "minecraft:pig", "Entity"),
                ParamDef.intParam("summonCount", 1, "Count"),
                ParamDef.floatParam("spawnDistance", 3f, "Spawn Distance"),
                ParamDef.intParam("variant", -1, "Variant (-1 = random)"),

                // ── Lifetime ──
                ParamDef.intParam("durationMinutes", 1, "Duration (minutes)"),
                ParamDef.intParam("durationSeconds", 0, "Duration (seconds)"),

                // ── Aggro ──
                ParamDef.boolParam("aggroMobs", true, "Aggro Nearby Mobs"),
                ParamDef.boolParam("aggroOnOwnerAttack", true, "Aggro When Owner Attacks"),
                ParamDef.boolParam("aggroOnOwnerAttacked", true, "Aggro When Owner Attacked"),

                // ── Melee ──
                ParamDef.boolParam("fakeMelee", true, "Enable Melee Attack"),
                ParamDef.floatParam("meleeDamage", 4.0f, "Melee Damage"),
                ParamDef.floatParam("meleeRange", 2.0f, "Melee Range"),
                ParamDef.intParam("meleeCooldownTicks", 20, "Melee Cooldown (ticks)"),

                // ── Ranged Cast ──
                ParamDef.boolParam("rangedCast", false, "Enable Ranged Cast"),
                ParamDef.floatParam("castRange", 12.0f, "Cast Range"),
                ParamDef.intParam("castCooldownTicks", 40, "Cast Cooldown (ticks)"),

                // ── Bound Spell ──
                ParamDef.spellIdParam("spellId", "", "Bound Spell (optional)"),
                ParamDef.intParam("spellLevel", 1, "Bound Spell Level"),

                // ── Crafted Spell ──
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Cast Visual Item"),
                ParamDef.particleParam("particle", "minecraft:crit", "Cast Particle"),
                ParamDef.floatParam("damage", 6.0f, "Cast Damage"),
                ParamDef.floatParam("radius", 2.0f, "Cast Radius"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "Cast School"),
                ParamDef.boolParam("damageOverTime", false, "Cast Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        );
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        ResourceLocation entityId = values.getResourceLocation("entityVisual", "minecraft:pig");
        // A missing id or an unregistered type aborts the whole cast before anything spawns.
        EntityType<?> entityType = entityId == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(entityId);
        if (entityType == null) return;

        int count = Math.max(1, values.getInt("summonCount", 1));
        float distance = values.getFloat("spawnDistance", 3f);
        Vec3 look = caster.m_20154_();
        // The look vector is flattened to its horizontal part before normalizing, so the base sits
        // spawnDistance ahead at the caster's own height.
        Vec3 basePos = caster.m_20182_().m_82549_(new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(distance));

        for (int i = 0; i < count; i++) {
            Entity entity = entityType.m_20615_(level);
            if (entity == null) continue;

            // The scatter width grows with the count as 1 + 0.3 × count, and each offset ranges
            // over ± half of that. For example, a count of 5 gives a width of 2.5, so offsets stay
            // within ±1.25 blocks; height is never offset.
            double offsetX = (level.f_46441_.m_188500_() - 0.5) * (1.0 + count * 0.3);
            double offsetZ = (level.f_46441_.m_188500_() - 0.5) * (1.0 + count * 0.3);
            entity.m_7678_(basePos.f_82479_ + offsetX, basePos.f_82480_, basePos.f_82481_ + offsetZ, caster.m_146908_(), 0f);

            if (entity instanceof Mob mob) {
                // The spawn is finalized before the variant is applied, so a forced variant
                // overwrites whatever finalization picked. The default of -1 keeps that pick.
                mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);

                int variant = values.getInt("variant", -1);
                if (variant >= 0) {
                    // The variant is forced by saving the mob to a tag, setting its Variant key
                    // and loading the tag back. Entity types that do not read that key are
                    // unaffected.
                    CompoundTag tag = mob.m_20240_(new CompoundTag());
                    tag.m_128405_("Variant", variant);
                    mob.m_20258_(tag);
                }

                // Only Mob instances get an owner, a lifetime, an effect and goals; other entity
                // types are spawned bare.
                applyAiConfig(mob, caster, values);
            }

            // The finally block guarantees the end call runs even if adding the entity throws,
            // keeping each begin paired with an end.
            SummonSpawnProtection.beginProtectedSpawn();
            try {
                level.m_7967_(entity);
            } finally {
                SummonSpawnProtection.endProtectedSpawn();
            }
        }
    }

    private void applyAiConfig(Mob mob, LivingEntity caster, ParamValues values) {
        mob.getPersistentData().m_128362_(SUMMON_OWNER_KEY, caster.m_20148_());
        // Removing every existing target goal leaves targeting to the goals added below; movement
        // and other goals are kept.
        mob.f_21346_.m_262460_(g -> true);

        // Negative inputs are clamped to 0 before converting minutes and seconds to ticks. For
        // example, 1 minute 30 seconds gives (60 + 30) × 20 = 1800 ticks. When both are 0, no
        // despawn goal is added and the summon persists.
        int durationTicks = (Math.max(0, values.getInt("durationMinutes", 1)) * 60
                + Math.max(0, values.getInt("durationSeconds", 0))) * 20;
        if (durationTicks > 0) {
            mob.f_21345_.m_25352_(0, new SummonDespawnGoal(mob, durationTicks));
        }

        // The effect outlasts the despawn time by 20 ticks, or lasts 1,000,000 ticks when there is
        // no lifetime. It is applied at amplifier 0, with the three flags turning off ambient,
        // particles and icon.
        int fireResistDuration = durationTicks > 0 ? durationTicks + 20 : 1_000_000;
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19607_, fireResistDuration, 0, false, false, false));

        // Melee needs a PathfinderMob. It runs at priority 2, below the ranged cast at 1 and the
        // despawn goal at 0.
        if (values.getBoolean("fakeMelee", true) && mob instanceof PathfinderMob pm) {
            float meleeDamage = values.getFloat("meleeDamage", 4.0f);
            float meleeRange = values.getFloat("meleeRange", 2.0f);
            // Only the cooldowns are clamped to at least 1; damage, range and the DoT values pass
            // through unchanged.
            int meleeCooldownTicks = Math.max(1, values.getInt("meleeCooldownTicks", 20));
            String school = values.getString("school", "irons_spellbooks:fire");
            boolean damageOverTime = values.getBoolean("damageOverTime", false);
            int dotDurationTicks = values.getInt("dotDurationTicks", 60);
            int dotTickInterval = values.getInt("dotTickInterval", 10);

            mob.f_21345_.m_25352_(2, new SummonMeleeAttackGoal(pm, caster, meleeDamage,
                    school, damageOverTime, dotDurationTicks, dotTickInterval,
                    meleeRange, meleeCooldownTicks, 1.0D));
        }

        if (values.getBoolean("rangedCast", false)) {
            float castRange = values.getFloat("castRange", 12.0f);
            int castCooldownTicks = Math.max(1, values.getInt("castCooldownTicks", 40));
            // The ranged goal receives the whole values object, from which it reads its own spell
            // settings.
            mob.f_21345_.m_25352_(1, new SummonRangedCastGoal(mob, values, castRange, castCooldownTicks));
        }

        if (values.getBoolean("aggroMobs", true)) {
            // Nearby aggro scans a fixed 16-block radius and is given the owner's UUID. It shares
            // priority 1 with the two owner-reaction target goals below.
            mob.f_21346_.m_25352_(1, new SummonAggroNearbyGoal(mob, 16.0D, caster.m_20148_()));
        }

        if (values.getBoolean("aggroOnOwnerAttack", true)) {
            mob.f_21346_.m_25352_(1, new SummonAvengeOwnerAttackGoal(mob, caster));
        }

        if (values.getBoolean("aggroOnOwnerAttacked", true)) {
            mob.f_21346_.m_25352_(1, new SummonDefendOwnerGoal(mob, caster));
        }
    }

}
