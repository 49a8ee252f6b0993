package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.entity.CraftedVisualProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared helpers for templates and the mod's entities.
 */
public final class SpellMakerUtil {

    /** Key of the bound spell id that {@link #spellOnlyParams()} declares. */
    public static final String BOUND_SPELL_KEY = "spellId";
    /** Key of the bound spell's level. */
    public static final String BOUND_SPELL_LEVEL_KEY = "spellLevel";
    /** Key of the switch that launches an entity instead of the template's own effect. */
    public static final String USE_ENTITY_KEY = "useEntity";
    /** Key of the entity launched when {@link #USE_ENTITY_KEY} is on. */
    public static final String ENTITY_KEY = "entityVisual";
    /** Key of the editor-added extra particle slot count (slots 2 and up). */
    public static final String EXTRA_PARTICLE_COUNT_KEY = "extraParticleCount";

    /** Spell ids being cast through a bound-spell override right now; a spell bound to itself casts its own effect. */
    private static final Set<String> BOUND_CASTS_IN_PROGRESS = new HashSet<>();

    private SpellMakerUtil() {}

    /**
     * The parameters of extra particle slot {@code slot} (2 and up): the particle, and how many,
     * how widely and how fast each burst of it is sent.
     */
    public static List<ParamDef> particleSlotParams(int slot, String defaultParticle) {
        String k = "particle" + slot;
        return List.of(
                ParamDef.particleParam(k, defaultParticle, "Particle " + slot),
                ParamDef.intParam(k + "Count", 6, "Particle " + slot + " Count"),
                ParamDef.floatParam(k + "Spread", 0.2f, "Particle " + slot + " Spread"),
                ParamDef.floatParam(k + "Speed", 0.02f, "Particle " + slot + " Speed"));
    }

    /** The parameters of step {@code slot} of a step pattern: its turn angle and its length. */
    public static List<ParamDef> stepSlotParams(int slot, float defaultAngle, float defaultDistance) {
        String k = "step" + slot;
        return List.of(
                ParamDef.floatParam(k + "Angle", defaultAngle, "Step " + slot + " Angle"),
                ParamDef.floatParam(k + "Distance", defaultDistance, "Step " + slot + " Distance"));
    }

    /** The parameters of roulette outcome {@code slot}: the effect it applies, for how long and how strong. */
    public static List<ParamDef> outcomeSlotParams(int slot, String defaultEffect) {
        String k = "outcome" + slot;
        return List.of(
                ParamDef.mobEffectParam(k + "Effect", defaultEffect, "Outcome " + slot + " Effect"),
                ParamDef.intParam(k + "Duration", 100, "Outcome " + slot + " Duration (ticks)"),
                ParamDef.intParam(k + "Amplifier", 0, "Outcome " + slot + " Amplifier"));
    }

    /** The parameters of on-hit effect entry {@code slot}: the effect, for how long and how strong. */
    public static List<ParamDef> onHitEffectSlotParams(int slot) {
        String k = "onHitEffect" + slot;
        return List.of(
                ParamDef.mobEffectParam(k, "minecraft:slowness", "On-Hit Effect " + slot),
                ParamDef.intParam(k + "Duration", 60, "On-Hit Effect " + slot + " Duration (ticks)"),
                ParamDef.intParam(k + "Amplifier", 0, "On-Hit Effect " + slot + " Amplifier"));
    }

    // ---- parameter lists ----

    /** The bound spell: a spell id that, when it names a registered spell, is cast instead of the template's effect. */
    public static List<ParamDef> spellOnlyParams() {
        return List.of(
                ParamDef.spellIdParam(BOUND_SPELL_KEY, "", "Bound Spell (optional)"),
                ParamDef.intParam(BOUND_SPELL_LEVEL_KEY, 1, "Bound Spell Level"));
    }

    /**
     * The entity form (an entity launched instead of the template's projectile, with its variant
     * and fuse) followed by the bound spell of {@link #spellOnlyParams()}.
     */
    public static List<ParamDef> entityAndSpellParams() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.boolParam(USE_ENTITY_KEY, false, "Launch Entity Instead"),
                new ParamDef(ENTITY_KEY, ParamType.ENTITY, "minecraft:parrot", "Entity"),
                ParamDef.intParam("entityVariant", -1, "Entity Variant (-1 = default)"),
                ParamDef.intParam("entityFuseTicks", 30, "Entity Fuse (ticks)")));
        list.addAll(spellOnlyParams());
        return list;
    }

    /** How many projectiles {@link #launchMultiple} fires, and the angle between neighbours. */
    public static List<ParamDef> projectileCountParams() {
        return List.of(
                ParamDef.intParam("projectileCount", 1, "Projectile Count"),
                ParamDef.floatParam("projectileSpread", 10f, "Spread Between Projectiles (degrees)"));
    }

    // ---- overrides ----

    /**
     * Casts the bound spell instead of the template's effect when the {@code spellId} value names a
     * registered spell, at the {@code spellLevel} value (at least 1).
     *
     * @return true when the bound spell was cast, so the template must not cast its own effect
     */
    public static boolean tryBoundSpellOverride(ServerLevel level, LivingEntity caster, ParamValues values) {
        String raw = values.getString(BOUND_SPELL_KEY, "");
        if (raw == null || raw.isBlank()) return false;
        ResourceLocation id = ResourceLocation.m_135820_(raw.trim());
        if (id == null) return false;
        AbstractSpell spell = SpellRegistry.getSpell(id);
        if (spell == null || spell == SpellRegistry.none()) return false;
        String key = spell.getSpellId();
        // A spell bound (directly or through others) to itself would recast forever; the inner
        // cast falls back to the template's own effect instead.
        if (!BOUND_CASTS_IN_PROGRESS.add(key)) return false;
        try {
            int spellLevel = Math.max(1, values.getInt(BOUND_SPELL_LEVEL_KEY, 1));
            spell.onCast(level, spellLevel, caster, CastSource.NONE, MagicData.getPlayerMagicData(caster));
        } finally {
            BOUND_CASTS_IN_PROGRESS.remove(key);
        }
        return true;
    }

    /**
     * The bound spell of {@link #tryBoundSpellOverride}, else, when the entity form is on, the
     * chosen entity launched along the caster's look as a bouncing payload that carries the
     * template's damage, radius, school and particle.
     *
     * @return true when either replaced the template's own effect
     */
    public static boolean tryEntityOrSpellOverride(ServerLevel level, LivingEntity caster, ParamValues values,
            float damage, float radius, String school, ParticleOptions particle) {
        if (tryBoundSpellOverride(level, caster, values)) return true;
        if (!values.getBoolean(USE_ENTITY_KEY, false)) return false;
        ResourceLocation entityId = values.getResourceLocation(ENTITY_KEY, "minecraft:parrot");
        Vec3 look = caster.m_20154_();
        Vec3 start = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        Vec3 velocity = look.m_82490_(values.getFloat("projectileSpeed", 1.0f));
        Entity launched = spawnBouncingEntity(level, entityId, start, velocity, caster, damage, radius, school, particle,
                Math.max(1, values.getInt("entityFuseTicks", 30)),
                values.getBoolean("damageOverTime", false),
                values.getInt("dotDurationTicks", 60),
                values.getInt("dotTickInterval", 10),
                values.getInt("entityVariant", -1), values,
                0.08, 0.6f, 0f, 3);
        return launched != null;
    }

    // ---- damage ----

    /** Damage through the school's damage source, with the damage over time settings read from {@code values}. */
    public static void applyDamage(ServerLevel level, Entity direct, LivingEntity attacker, LivingEntity target,
            float damage, String school, ParamValues values) {
        applyDamage(level, direct, attacker, target, damage, school,
                values.getBoolean("damageOverTime", false),
                values.getInt("dotDurationTicks", 60),
                values.getInt("dotTickInterval", 10));
    }

    /**
     * Hurts {@code target} for {@code damage} through the school's damage source. With damage over
     * time the damage is split into equal parts dealt every {@code dotTickInterval} ticks over
     * {@code dotDurationTicks}, the first part at once.
     */
    public static void applyDamage(ServerLevel level, Entity direct, LivingEntity attacker, LivingEntity target,
            float damage, String school, boolean damageOverTime, int dotDurationTicks, int dotTickInterval) {
        if (target == null || damage <= 0f || !target.m_6084_()) return;
        DamageSource source = resolveDamageSource(level, direct, attacker, school);
        if (!damageOverTime) {
            hurt(target, source, damage, attacker);
            return;
        }
        int interval = Math.max(1, dotTickInterval);
        int pulses = Math.max(1, dotDurationTicks / interval);
        float perPulse = damage / pulses;
        hurt(target, source, perPulse, attacker);
        for (int i = 1; i < pulses; i++) {
            DelayedTaskScheduler.schedule(() -> {
                if (!target.m_6084_()) return;
                // Each pulse is its own hit, not a bigger one inside the hurt cooldown.
                target.f_19802_ = 0;
                hurt(target, source, perPulse, attacker);
            }, i * interval);
        }
    }

    /** One hit; the attacker remembers what it hurt, so its summons can join in. */
    private static void hurt(LivingEntity target, DamageSource source, float amount, LivingEntity attacker) {
        if (target.m_6469_(source, amount) && attacker != null) attacker.m_21335_(target);
    }

    /**
     * The magic damage source of the school with id {@code school}, caused by {@code attacker}
     * through {@code direct}; indirect magic when the id names no school.
     */
    public static DamageSource resolveDamageSource(ServerLevel level, Entity direct, LivingEntity attacker, String school) {
        Entity through = direct != null ? direct : attacker;
        ResourceLocation id = school == null ? null : ResourceLocation.m_135820_(school.trim());
        SchoolType type = id == null ? null : SchoolRegistry.getSchool(id);
        if (type != null) return type.getDamageSource(through, attacker);
        return level.m_269111_().m_269104_(through, attacker);
    }

    // ---- gathering ----

    /** The nearest living, alive entity within {@code range} of {@code pos}, other than {@code exclude}; null if none. */
    public static LivingEntity findNearestLiving(ServerLevel level, Vec3 pos, double range, LivingEntity exclude) {
        LivingEntity best = null;
        double bestSq = range * range;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(pos, pos).m_82400_(range),
                e -> e != exclude && e.m_6084_())) {
            double d = e.m_20182_().m_82557_(pos);
            if (d <= bestSq) {
                bestSq = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Every living, alive entity whose box comes within {@code radius} of {@code center}, other than
     * {@code exclude} (null leaves nobody out), nearest first.
     */
    public static List<LivingEntity> gatherInRadius(ServerLevel level, Vec3 center, double radius, LivingEntity exclude) {
        double rSq = radius * radius;
        List<LivingEntity> found = level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                e -> e != exclude && e.m_6084_() && distanceSqToBox(center, e.m_20191_()) <= rSq);
        found.sort(Comparator.comparingDouble(e -> distanceSqToBox(center, e.m_20191_())));
        return found;
    }

    /** {@link #gatherAlongLine(ServerLevel, Vec3, Vec3, LivingEntity, double)} with a half-block thickness. */
    public static List<LivingEntity> gatherAlongLine(ServerLevel level, Vec3 from, Vec3 to, LivingEntity exclude) {
        return gatherAlongLine(level, from, to, exclude, 0.5);
    }

    /**
     * Every living, alive entity whose box, grown by {@code thickness}, the segment from..to
     * touches, other than {@code exclude}, nearest to {@code from} first.
     */
    public static List<LivingEntity> gatherAlongLine(ServerLevel level, Vec3 from, Vec3 to, LivingEntity exclude, double thickness) {
        AABB area = new AABB(from, to).m_82400_(thickness + 1.0);
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity e : level.m_6443_(LivingEntity.class, area, e -> e != exclude && e.m_6084_())) {
            if (touchesLine(e, from, to, thickness)) found.add(e);
        }
        found.sort(Comparator.comparingDouble(e -> distanceSqToBox(from, e.m_20191_())));
        return found;
    }

    /** Whether the segment from..to touches the entity's box grown by {@code thickness}. */
    public static boolean touchesLine(Entity e, Vec3 from, Vec3 to, double thickness) {
        AABB box = e.m_20191_().m_82400_(thickness);
        return box.m_82390_(from) || box.m_82371_(from, to).isPresent();
    }

    private static double distanceSqToBox(Vec3 p, AABB box) {
        double dx = Math.max(box.f_82288_ - p.f_82479_, Math.max(0, p.f_82479_ - box.f_82291_));
        double dy = Math.max(box.f_82289_ - p.f_82480_, Math.max(0, p.f_82480_ - box.f_82292_));
        double dz = Math.max(box.f_82290_ - p.f_82481_, Math.max(0, p.f_82481_ - box.f_82293_));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The point the caster aims at within {@code range}: where the ray from its eyes along its look
     * first meets a block, else the point at full range.
     */
    public static Vec3 getTargetedPoint(ServerLevel level, LivingEntity caster, double range) {
        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(caster.m_20154_().m_82490_(range));
        BlockHitResult block = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return block.m_6662_() != HitResult.Type.MISS ? block.m_82450_() : end;
    }

    /**
     * Where {@code mover} comes to rest moving from {@code from} toward {@code to}: {@code to} when
     * no block stands in the way, else where the way meets the first block, drawn back by half the
     * mover's width so that it stands clear of the block.
     */
    public static Vec3 stopAtBlocks(ServerLevel level, LivingEntity mover, Vec3 from, Vec3 to) {
        BlockHitResult block = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mover));
        if (block.m_6662_() == HitResult.Type.MISS) return to;
        return block.m_82450_().m_82546_(to.m_82546_(from).m_82541_().m_82490_(mover.m_20205_() * 0.5));
    }

    // ---- registry lookups ----

    /** The item with this id; air for a null or unknown id. */
    public static Item resolveItem(ResourceLocation id) {
        return id == null ? Items.f_41852_ : ForgeRegistries.ITEMS.getValue(id);
    }

    /** The mob effect with this id; null for a null or unknown id. */
    public static MobEffect resolveMobEffect(ResourceLocation id) {
        return id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
    }

    /** The particle with this id; null for a null or unknown id, or a particle that needs options. */
    public static ParticleOptions resolveParticle(ResourceLocation id) {
        ParticleType<?> type = id == null ? null : ForgeRegistries.PARTICLE_TYPES.getValue(id);
        return type instanceof ParticleOptions options ? options : null;
    }

    /**
     * {@link #resolveParticle(ResourceLocation)}, except that the item particle shows
     * {@code visualItem}.
     */
    public static ParticleOptions resolveParticle(ResourceLocation id, Item visualItem) {
        ParticleType<?> type = id == null ? null : ForgeRegistries.PARTICLE_TYPES.getValue(id);
        if (type == ParticleTypes.f_123752_) {
            return visualItem == null || visualItem == Items.f_41852_ ? null
                    : new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(visualItem));
        }
        return resolveParticle(id);
    }

    // ---- visuals ----

    /** Shows the projectile as {@code item} (air keeps its default look). */
    public static void applyVisual(ThrowableItemProjectile projectile, Item item) {
        if (item != null && item != Items.f_41852_) projectile.m_37446_(new ItemStack(item));
    }

    /** Shows the projectile as {@code item}, drawn at {@code scale} when it is a crafted visual projectile. */
    public static void applyVisual(ThrowableItemProjectile projectile, Item item, float scale) {
        applyVisual(projectile, item);
        if (projectile instanceof CraftedVisualProjectile visual) visual.setVisualScale(scale);
    }

    /** {@code count} particles evenly spaced from {@code from} to {@code to}; nothing for a null particle. */
    public static void spawnParticleLine(ServerLevel level, ParticleOptions particle, Vec3 from, Vec3 to, int count) {
        if (particle == null || count <= 0) return;
        for (int i = 0; i < count; i++) {
            double t = count == 1 ? 0.5 : i / (double) (count - 1);
            Vec3 p = from.m_165921_(to, t);
            level.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    /**
     * A burst of {@code particle} at a point (spread by the {@code radius} value), then one of each
     * declared particle slot: slot 1 when the template declares it, and the editor-added slots 2
     * up to 1 + {@code extraParticleCount}, each with its own count, spread and speed.
     */
    public static void sendParticleBurst(ServerLevel level, double x, double y, double z, ParamValues values, ParticleOptions particle) {
        if (particle != null) {
            double spread = values.getFloat("radius", 1f) * 0.3;
            level.m_8767_(particle, x, y, z, 12, spread, spread, spread, 0.02);
        }
        int extra = Math.max(0, values.getInt(EXTRA_PARTICLE_COUNT_KEY, 0));
        for (int slot = 1; slot <= 1 + extra; slot++) {
            String k = "particle" + slot;
            if (slot == 1 && values.getRaw(k, null) == null) continue;
            ParticleOptions extraParticle = resolveParticle(values.getResourceLocation(k, "minecraft:crit"));
            if (extraParticle == null) continue;
            double spread = values.getFloat(k + "Spread", 0.2f);
            level.m_8767_(extraParticle, x, y, z, Math.max(0, values.getInt(k + "Count", 6)),
                    spread, spread, spread, values.getFloat(k + "Speed", 0.02f));
        }
    }

    /**
     * A block shown as a falling block that hangs where it is put and never lands or expires: a prop
     * the caller moves and removes. The block already at {@code pos} stays.
     */
    public static FallingBlockEntity spawnFrozenFallingBlockProp(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState before = level.m_8055_(pos);
        FallingBlockEntity prop = FallingBlockEntity.m_201971_(level, pos, state);
        // fall() empties the block it starts from; a prop leaves the world as it was.
        if (!before.m_60795_()) level.m_7731_(pos, before, 3);
        prop.m_20242_(true);
        prop.m_20256_(Vec3.f_82478_);
        prop.f_31942_ = Integer.MIN_VALUE / 2;
        return prop;
    }

    // ---- launching ----

    /**
     * Fires {@code projectileCount} projectiles (at least 1) made by {@code factory} from the
     * caster's eyes, fanned around its look {@code projectileSpread} degrees apart, at the
     * {@code projectileSpeed} value.
     */
    public static void launchMultiple(ServerLevel level, LivingEntity caster, ParamValues values,
            Supplier<? extends Projectile> factory) {
        int count = Math.max(1, values.getInt("projectileCount", 1));
        float spread = values.getFloat("projectileSpread", 10f);
        float speed = values.getFloat("projectileSpeed", 1.5f);
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        for (int i = 0; i < count; i++) {
            Projectile projectile = factory.get();
            if (projectile == null) continue;
            Vec3 dir = rotateAroundY(look, Math.toRadians((i - (count - 1) / 2.0) * spread));
            projectile.m_6034_(eye.f_82479_, eye.f_82480_ - 0.1, eye.f_82481_);
            projectile.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
            level.m_7967_(projectile);
        }
    }

    private static Vec3 rotateAroundY(Vec3 v, double radians) {
        double cos = Math.cos(radians), sin = Math.sin(radians);
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, v.f_82481_ * cos - v.f_82479_ * sin);
    }

    /**
     * Launches an entity of type {@code entityId} from {@code pos} at {@code velocity} as a bouncing
     * payload: it falls by {@code gravity} a tick, bounces off the ground keeping
     * {@code restitution} of its speed, turns {@code spinDegreesPerTick}, and bursts when it touches
     * a living entity, after {@code fuseTicks}, or on bounce {@code maxBounces} + 1. The burst sends
     * the particle burst and deals {@code damage} to everything within {@code radius} but the caster.
     * A {@code variant} of 0 or more is stored as the entity's variant.
     *
     * @return the launched entity, or null when the id names no entity that can be made
     */
    public static Entity spawnBouncingEntity(ServerLevel level, ResourceLocation entityId, Vec3 pos, Vec3 velocity,
            LivingEntity caster, float damage, float radius, String school, ParticleOptions particle, int fuseTicks,
            boolean damageOverTime, int dotDurationTicks, int dotTickInterval, int variant, ParamValues values,
            double gravity, float restitution, float spinDegreesPerTick, int maxBounces) {
        EntityType<?> type = entityId == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(entityId);
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) return null;
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, caster.m_146908_(), 0f);
        if (variant >= 0) {
            CompoundTag tag = entity.m_20240_(new CompoundTag());
            tag.m_128405_("Variant", variant);
            entity.m_20258_(tag);
        }
        if (entity instanceof Mob mob) mob.m_21557_(true);
        // The payload's flight is driven here, so its own physics stay out of the way.
        entity.m_20242_(true);
        entity.m_20331_(true);
        level.m_7967_(entity);
        Bouncer bouncer = new Bouncer(level, entity, caster, velocity, damage, radius, school, particle,
                Math.max(1, fuseTicks), damageOverTime, dotDurationTicks, dotTickInterval, values,
                gravity, restitution, spinDegreesPerTick, Math.max(0, maxBounces));
        DelayedTaskScheduler.schedule(bouncer, 1);
        return entity;
    }

    /** One launched entity's flight, one step a tick. */
    private static final class Bouncer implements Runnable {
        private final ServerLevel level;
        private final Entity entity;
        private final LivingEntity caster;
        private final float damage, radius;
        private final String school;
        private final ParticleOptions particle;
        private final int fuseTicks;
        private final boolean damageOverTime;
        private final int dotDurationTicks, dotTickInterval;
        private final ParamValues values;
        private final double gravity;
        private final float restitution, spin;
        private final int maxBounces;
        private Vec3 velocity;
        private int age, bounces;

        Bouncer(ServerLevel level, Entity entity, LivingEntity caster, Vec3 velocity, float damage, float radius,
                String school, ParticleOptions particle, int fuseTicks, boolean damageOverTime, int dotDurationTicks,
                int dotTickInterval, ParamValues values, double gravity, float restitution, float spin, int maxBounces) {
            this.level = level; this.entity = entity; this.caster = caster; this.velocity = velocity;
            this.damage = damage; this.radius = radius; this.school = school; this.particle = particle;
            this.fuseTicks = fuseTicks; this.damageOverTime = damageOverTime;
            this.dotDurationTicks = dotDurationTicks; this.dotTickInterval = dotTickInterval;
            this.values = values; this.gravity = gravity; this.restitution = restitution;
            this.spin = spin; this.maxBounces = maxBounces;
        }

        @Override
        public void run() {
            if (entity.m_213877_()) return;
            age++;
            velocity = velocity.m_82520_(0, -gravity, 0);
            Vec3 from = entity.m_20182_();
            Vec3 to = from.m_82549_(velocity);
            BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                to = hit.m_82450_();
                bounces++;
                // Mirrored off the face that was hit: v - 2 (v . n) n, then slowed.
                Vec3 n = Vec3.m_82528_(hit.m_82434_().m_122436_());
                velocity = velocity.m_82546_(n.m_82490_(2 * velocity.m_82526_(n))).m_82490_(restitution);
                // Lifted off the face so the next step does not start inside the block.
                to = to.m_82549_(n.m_82490_(0.01));
            }
            entity.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
            entity.m_20256_(Vec3.f_82478_);
            entity.m_146922_(entity.m_146908_() + spin);
            boolean touching = !level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(0.3),
                    e -> e != entity && e != caster && e.m_6084_()).isEmpty();
            if (touching || age >= fuseTicks || bounces > maxBounces) {
                burst();
                return;
            }
            DelayedTaskScheduler.schedule(this, 1);
        }

        private void burst() {
            Vec3 at = entity.m_20191_().m_82399_();
            sendParticleBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, values, particle);
            for (LivingEntity target : gatherInRadius(level, at, radius, caster)) {
                if (target == entity) continue;
                applyDamage(level, entity, caster, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
            }
            entity.m_146870_();
        }
    }
}
