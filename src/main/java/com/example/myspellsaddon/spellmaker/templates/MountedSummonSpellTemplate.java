/*
 * Summons between one and five rider-and-mount pairs a set distance ahead of the caster, each pair
 * scattered randomly around a base point. For each pair, both entities are created, positioned and
 * put through spawn finalisation. The mount is optionally tamed and saddled, the rider is
 * equipped, and both get owner data, an optional despawn goal, fire resistance and owner-aware
 * target goals. Both are then added to the level inside a spawn-protection window, and the rider
 * is linked to its mount last. Pairs where either type does not produce a `Mob` are discarded, so
 * fewer pairs than requested can appear.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.SummonAggroNearbyGoal;
import com.example.myspellsaddon.entity.ai.SummonAvengeOwnerAttackGoal;
import com.example.myspellsaddon.entity.ai.SummonDefendOwnerGoal;
import com.example.myspellsaddon.entity.ai.SummonDespawnGoal;
import com.example.myspellsaddon.entity.ai.SummonMeleeAttackGoal;
import com.example.myspellsaddon.entity.ai.SummonSpawnProtection;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Mounted summon: spawns paired rider+mount combinations built from any two entities the caster
 * picks. Each pair is linked (the rider is seated on its mount) and configured with spawn
 * protection, an optional despawn timer, aggro goals, a trample melee attack for the mount, and
 * optional taming.
 */
public class MountedSummonSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound for `pairCount`: 0 becomes 1 and 8 becomes 5.
     */
    private static final int MAX_PAIRS = 5;

    @Override public String id() { return "mounted_summon"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Mounted Summon"; }

    @Override
    public List<ParamDef> params() {
        return List.of(
                new ParamDef("riderEntity", ParamType.ENTITY, "minecraft:zombie", "Rider Entity"),
                new ParamDef("mountEntity", ParamType.ENTITY, "minecraft:horse", "Mount Entity"),
                ParamDef.intParam("pairCount", 1, "How Many Rider+Mount Pairs (capped at " + MAX_PAIRS + ")"),
                ParamDef.floatParam("spawnDistance", 3.0f, "Spawn Distance Ahead of Caster"),
                // Rider gear: pick the helmet and the matching chestplate/leggings/boots are
                // equipped automatically, by the shared naming convention.
                ParamDef.itemParam("riderArmorHelmet", "minecraft:iron_helmet", "Rider Armor (pick a helmet — the matching chestplate/leggings/boots are equipped too)"),
                ParamDef.itemParam("riderWeapon", "minecraft:iron_sword", "Rider Main-Hand Item (air for none)"),
                ParamDef.boolParam("tameAndSaddleMount", true, "Tame + Saddle the Mount to the Caster"),
                ParamDef.intParam("durationMinutes", 2, "Duration (minutes, 0/0 = permanent)"),
                ParamDef.intParam("durationSeconds", 0, "Duration (seconds)"),
                ParamDef.boolParam("aggroMobs", true, "Aggro Nearby Mobs"),
                ParamDef.boolParam("aggroOnOwnerAttack", true, "Aggro When Owner Attacks"),
                ParamDef.boolParam("aggroOnOwnerAttacked", true, "Aggro When Owner Attacked"),
                ParamDef.floatParam("trampleDamage", 5.0f, "Mount Trample Damage"),
                ParamDef.floatParam("meleeRange", 2.5f, "Trample Reach"),
                ParamDef.intParam("meleeCooldownTicks", 20, "Trample Cooldown (ticks)"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "Trample School"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        );
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        EntityType<?> riderType = resolveType(values.getResourceLocation("riderEntity", "minecraft:zombie"));
        EntityType<?> mountType = resolveType(values.getResourceLocation("mountEntity", "minecraft:horse"));
        // An unknown rider or mount id aborts the whole cast before anything is created.
        if (riderType == null || mountType == null) return;

        int pairCount = Math.min(MAX_PAIRS, Math.max(1, values.getInt("pairCount", 1)));
        float distance = values.getFloat("spawnDistance", 3.0f);
        int durationMinutes = Math.max(0, values.getInt("durationMinutes", 2));
        int durationSeconds = Math.max(0, values.getInt("durationSeconds", 0));
        // Minutes and seconds are each floored at 0 and converted at 20 ticks per second. 2
        // minutes and 30 seconds gives (120+30)*20 = 3000 ticks. 0 and 0 gives 0, which later
        // means no despawn goal and long fire resistance.
        int durationTicks = (durationMinutes * 60 + durationSeconds) * 20;

        Vec3 look = caster.m_20154_();
        // Only the horizontal look components are kept and normalised, so looking up or down
        // neither shortens nor raises the offset; the base point stays at the caster's height.
        Vec3 basePos = caster.m_20182_().m_82549_(new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(distance));

        for (int i = 0; i < pairCount; i++) {
            // The scatter factor grows with the pair count as 1 + 0.6n. For 3 pairs it is 2.8, so
            // the random value minus 0.5 is scaled to at most ±1.4 blocks on each axis.
            double ox = (level.f_46441_.m_188500_() - 0.5) * (1.0 + pairCount * 0.6);
            double oz = (level.f_46441_.m_188500_() - 0.5) * (1.0 + pairCount * 0.6);
            Vec3 at = new Vec3(basePos.f_82479_ + ox, basePos.f_82480_, basePos.f_82481_ + oz);

            Entity mountEntity = mountType.m_20615_(level);
            Entity riderEntity = riderType.m_20615_(level);
            // Goals, equipment and spawn finalisation all need a `Mob`. Any entity that was
            // created but fails the check is discarded, so no half-built pair remains.
            if (!(mountEntity instanceof Mob mount) || !(riderEntity instanceof Mob rider)) {
                if (mountEntity != null) mountEntity.m_146870_();
                if (riderEntity != null) riderEntity.m_146870_();
                continue;
            }

            // Mount and rider share the same point and take the caster's yaw.
            mount.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, caster.m_146908_(), 0.0f);
            rider.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, caster.m_146908_(), 0.0f);
            // Runs before taming, equipping and goal setup, so the settings applied below are
            // layered on top of whatever this step sets.
            mount.m_6518_(level, level.m_6436_(mount.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            rider.m_6518_(level, level.m_6436_(rider.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);

            // Tame/saddle the mount without taking a saddle from the player's inventory.
            if (values.getBoolean("tameAndSaddleMount", true)) {
                tameAndSaddle(mount, caster);
            }

            equipRider(rider, values);
            configureCombatant(mount, caster, values, durationTicks, true);
            configureCombatant(rider, caster, values, durationTicks, false);

            // The `finally` block ends the protection window even if adding an entity throws, so
            // the begin and end calls always stay paired.
            SummonSpawnProtection.beginProtectedSpawn();
            try {
                level.m_7967_(mount);
                level.m_7967_(rider);
            } finally {
                SummonSpawnProtection.endProtectedSpawn();
            }
            // Runs only after both entities have been added to the level.
            rider.m_7998_(mount, true);
        }
    }

    private static EntityType<?> resolveType(net.minecraft.resources.ResourceLocation id) {
        // A null id yields a null type, which makes `cast` return early.
        return id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /**
     * Two independent checks. An `AbstractHorse` first gets the tamed flag and the caster's UUID.
     * Then any `Saddleable` mount is given a saddle only when both guard calls allow it, with no
     * item taken from an inventory.
     */
    private void tameAndSaddle(Mob mount, LivingEntity caster) {
        if (mount instanceof net.minecraft.world.entity.animal.horse.AbstractHorse horse) {
            horse.m_30651_(true);
            horse.m_30586_(caster.m_20148_());
        }
        if (mount instanceof net.minecraft.world.entity.Saddleable sad) {
            // Apply the saddle flag without touching the player's inventory.
            if (sad.m_6741_() && !sad.m_6254_()) {
                sad.m_5853_(null);
            }
        }
    }

    /**
     * A helmet id ending in `_helmet` is cut to a stem, and the other three pieces are derived
     * from it: `minecraft:iron_helmet` also equips `minecraft:iron_chestplate`, `_leggings` and
     * `_boots`. Any other id is worn on the head alone. A derived id that yields an empty stack is
     * ignored by `equip`.
     */
    private void equipRider(Mob rider, ParamValues values) {
        net.minecraft.resources.ResourceLocation helmet = values.getResourceLocation("riderArmorHelmet", "minecraft:iron_helmet");
        if (helmet != null) {
            String h = helmet.toString();
            if (h.endsWith("_helmet")) {
                String stem = h.substring(0, h.length() - "_helmet".length());
                equip(rider, EquipmentSlot.HEAD, stem + "_helmet");
                equip(rider, EquipmentSlot.CHEST, stem + "_chestplate");
                equip(rider, EquipmentSlot.LEGS, stem + "_leggings");
                equip(rider, EquipmentSlot.FEET, stem + "_boots");
            } else {
                equip(rider, EquipmentSlot.HEAD, h);
            }
        }
        net.minecraft.resources.ResourceLocation weapon = values.getResourceLocation("riderWeapon", "minecraft:iron_sword");
        if (weapon != null) {
            equip(rider, EquipmentSlot.MAINHAND, weapon.toString());
        }
    }

    private static void equip(Mob rider, EquipmentSlot slot, String itemId) {
        ItemStack stack = new ItemStack(SpellMakerUtil.resolveItem(new net.minecraft.resources.ResourceLocation(itemId)));
        // An empty stack leaves the slot as it was, so an air weapon or a missing armour piece
        // changes nothing.
        if (stack.m_41619_()) return;
        rider.m_8061_(slot, stack);
        rider.m_21409_(slot, 0.0f);
    }

    /**
     * Shared by mount and rider. `withNavMelee` is true only for the mount, and `durationTicks` 0
     * means no despawn goal.
     */
    private void configureCombatant(Mob mob, LivingEntity caster, ParamValues values, int durationTicks, boolean withNavMelee) {
        mob.getPersistentData().m_128362_("myspellsaddon:summonOwner", caster.m_20148_());
        // The always-true predicate clears every existing target goal first, so only the
        // owner-aware goals added below choose targets.
        mob.f_21346_.m_262460_(goal -> true);
        mob.m_21530_();

        if (durationTicks > 0) {
            // Added at priority 0 and only for a timed summon.
            mob.f_21345_.m_25352_(0, new SummonDespawnGoal(mob, durationTicks));
        }

        // Fire resistance for the summon's lifetime (effectively permanent when there is no duration).
        int fireResistDuration = durationTicks > 0 ? durationTicks + 20 : 1000000;
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19607_, fireResistDuration, 0, false, false, false));

        // Only the mount gets the melee goal, and only if it is a `PathfinderMob`. The cooldown is
        // floored at 1 tick.
        if (withNavMelee && mob instanceof PathfinderMob pathfinder) {
            mob.f_21345_.m_25352_(2, new SummonMeleeAttackGoal(
                    pathfinder, caster,
                    values.getFloat("trampleDamage", 5.0f),
                    values.getString("school", "irons_spellbooks:nature"),
                    values.getBoolean("damageOverTime", false),
                    values.getInt("dotDurationTicks", 60),
                    values.getInt("dotTickInterval", 10),
                    values.getFloat("meleeRange", 2.5f),
                    Math.max(1, values.getInt("meleeCooldownTicks", 20)),
                    1.2
            ));
        }

        // All three optional target goals are added at priority 1. The nearby-aggro goal gets a
        // 16-block range and the caster's UUID.
        if (values.getBoolean("aggroMobs", true)) {
            mob.f_21346_.m_25352_(1, new SummonAggroNearbyGoal(mob, 16.0, caster.m_20148_()));
        }
        if (values.getBoolean("aggroOnOwnerAttack", true)) {
            mob.f_21346_.m_25352_(1, new SummonAvengeOwnerAttackGoal(mob, caster));
        }
        if (values.getBoolean("aggroOnOwnerAttacked", true)) {
            mob.f_21346_.m_25352_(1, new SummonDefendOwnerGoal(mob, caster));
        }
    }
}
