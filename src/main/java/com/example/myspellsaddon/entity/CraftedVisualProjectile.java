package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.spellmaker.HasPickedModel;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Base of the mod's projectiles that show a picked look: drawn with a model picked in the Spell
 * Maker, or as their item at a scale. Both are synced to clients.
 */
public abstract class CraftedVisualProjectile extends ThrowableItemProjectile implements GeoEntity, HasPickedModel {

    /**
     * The accessors are registered on this class and shared by every subclass; syncing them lets
     * clients draw the same look.
     */
    private static final EntityDataAccessor<String> DATA_MODEL_ID =
            SynchedEntityData.m_135353_(CraftedVisualProjectile.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> DATA_VISUAL_SCALE =
            SynchedEntityData.m_135353_(CraftedVisualProjectile.class, EntityDataSerializers.f_135029_);

    protected CraftedVisualProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /** Thrown by {@code shooter}: starts at its eyes and belongs to it. */
    protected CraftedVisualProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults are an empty model id, which draws the item, and scale 1.
        this.f_19804_.m_135372_(DATA_MODEL_ID, "");
        this.f_19804_.m_135372_(DATA_VISUAL_SCALE, 1.0f);
    }

    /** Stops the projectile where it is and holds it there (no motion, gravity or collision); returns where. */
    protected Vec3 anchor() {
        m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        m_20242_(true);
        // Callers such as CraftedTrapProjectile keep the projectile pinned at the position
        // returned here.
        return m_20182_();
    }

    /** The picked model id; empty draws the item. */
    public void setModelId(String modelId) {
        // Null is stored as an empty id, so it also falls back to drawing the item.
        this.f_19804_.m_135381_(DATA_MODEL_ID, modelId == null ? "" : modelId);
    }

    @Override
    public String getModelId() {
        return this.f_19804_.m_135370_(DATA_MODEL_ID);
    }

    /** The scale the item look is drawn at. */
    public void setVisualScale(float scale) {
        // Not clamped; the value is synced as given.
        this.f_19804_.m_135381_(DATA_VISUAL_SCALE, scale);
    }

    public float getVisualScale() {
        return this.f_19804_.m_135370_(DATA_VISUAL_SCALE);
    }
}
