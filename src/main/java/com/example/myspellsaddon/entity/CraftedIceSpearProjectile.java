package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Runtime projectile for ICE_SPEAR. On the FIRST entity hit it SPLASHES a
 * small ice burst and disappears. After {@code transformTicks} ticks of flight
 * it "transforms" once — a visible charged-up burst — after which every
 * entity hit SPLASHES a BIGGER ice burst, and each entity can trigger that
 * transformed splash only once. Block impacts splash at the current form's
 * strength and remove the spear.
 */
public class CraftedIceSpearProjectile extends CraftedVisualProjectile {

    /**
     * Item resolved from the "mainVisual" parameter in configure and handed to applyVisual; it
     * stays null until configure runs.
     */
    protected Item visualItem;
    protected float damage = 8f;
    protected float radius = 1.5f;
    protected float transformedDamage = 16f;
    protected float transformedRadius = 2.5f;
    protected int transformTicks = 15;
    protected ParticleOptions particle;
    protected ParticleOptions transformParticle; // a burst at the transform moment
    protected String school = "irons_spellbooks:ice";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    /**
     * Counted only on the server, so the transform moment is decided server-side.
     */
    private int ticksAlive = 0;
    private boolean transformed = false;
    /** Entity ids the TRANSFORMED spear has already hit — each of them
     *  triggers the transformed splash only once per spear. */
    private final Set<Integer> hitEntityIds = new HashSet<>();

    /**
     * Constructor taking the entity type and level, with no shooter and no configure call, so all
     * fields keep their declared defaults.
     */
    public CraftedIceSpearProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedIceSpearProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_ICE_SPEAR.get(), shooter, level);
    }

    /**
     * Reads every tunable from the spell parameters, falling back to the same values as the field
     * defaults. transformTicks is clamped to at least 1, so a zero or negative value transforms on
     * the first server tick rather than never.
     */
    public void configure(ParamValues values) {
        this.damage = values.getFloat("damage", 8f);
        this.radius = values.getFloat("radius", 1.5f);
        this.transformedDamage = values.getFloat("transformedDamage", 16f);
        this.transformedRadius = values.getFloat("transformedRadius", 2.5f);
        // Example: transformTicks 15 means the spear transforms on its 15th server tick, because
        // ticksAlive is incremented before the check.
        this.transformTicks = Math.max(1, values.getInt("transformTicks", 15));
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, values.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:snowflake"), visualItem);
        this.transformParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("transformParticle", "minecraft:end_rod"));

        // Payload / DOT settings.
        this.school = values.getString("school", "irons_spellbooks:ice");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    /** Ice spear — straight flight, no gravity. */
    @Override
    protected float m_7139_() {
        // Zero gravity keeps the spear flying in a straight line, so transformTicks maps directly
        // to the distance travelled before the transform.
        return 0f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client copies run the base tick only; transform state and the particle burst are driven
        // by the server.
        if (m_9236_().f_46443_) return;

        ticksAlive++;
        // The transformed flag latches, so the burst plays at most once per spear.
        if (!transformed && ticksAlive >= transformTicks) {
            transformed = true;
            // One puff at the moment of transform.
            if (transformParticle != null) {
                ((ServerLevel) m_9236_()).m_8767_(transformParticle, m_20185_(), m_20186_(), m_20189_(),
                        20, 0.2, 0.2, 0.2, 0.05);
            }
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;
        // Hits on non-living entities, such as item frames or boats, neither splash nor remove the
        // spear.
        if (!(result.m_82443_() instanceof LivingEntity living)) return;

        // Owner immunity.
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // A hit on the caster is ignored entirely and the spear keeps flying.
        if (living == owner) return;

        // In transformed form the spear is never removed by entity hits; it only ends on a block
        // impact or through base-class behaviour.
        if (transformed) {
            // Each entity counts once on the transformed form.
            if (hitEntityIds.contains(living.m_19879_())) return;
            // Entity ids are per-level ints, so the set tracks each struck entity for this spear's
            // lifetime.
            hitEntityIds.add(living.m_19879_());
            // The splash box is centred on the spear, so nearby entities can be damaged several
            // times by successive transformed hits; the once-only rule applies only to the
            // directly struck entity.
            splash((ServerLevel) m_9236_(), transformedDamage, transformedRadius);
        } else {
            // First hit BEFORE the transform: splash small AND the spear
            // disappears.
            splash((ServerLevel) m_9236_(), damage, radius);
            this.m_146870_();
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        if (m_9236_().f_46443_) return;
        // Block impact splashes at the current form's strength, then the spear is removed.
        splash((ServerLevel) m_9236_(),
                transformed ? transformedDamage : damage,
                transformed ? transformedRadius : radius);
        this.m_146870_();
    }

    /**
     * The area is a cube of half-side rad, not a sphere, so corners reach up to rad·√3 away.
     * Example: rad 2.5 gives a box 5 blocks wide. The owner is excluded from damage.
     */
    private void splash(ServerLevel serverLevel, float dmg, float rad) {
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();
        if (particle != null) {
            // The particle spread scales with rad. Example: rad 2.5 gives a spread of 0.75; the
            // transformed form also shows 24 particles instead of 10.
            serverLevel.m_8767_(particle, cx, cy, cz, transformed ? 24 : 10,
                    rad * 0.3, rad * 0.3, rad * 0.3, 0.02);
        }
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        AABB box = new AABB(cx - rad, cy - rad, cz - rad, cx + rad, cy + rad, cz + rad);
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, box, e -> e != owner)) {
            SpellMakerUtil.applyDamage(serverLevel, this, owner, target, dmg,
                    school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
