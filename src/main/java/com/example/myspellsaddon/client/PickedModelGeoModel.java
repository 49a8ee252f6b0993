package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.HasPickedModel;
import com.example.myspellsaddon.spellmaker.ModelCatalog;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * The GeckoLib model of an entity with a picked look: the geometry, texture and animations of the
 * {@link ModelCatalog} entry its model id names, read per entity.
 */
public class PickedModelGeoModel<T extends GeoAnimatable & HasPickedModel> extends GeoModel<T> {

    /**
     * Stands in for an id that is not catalogued. The renderer draws such an entity as its item
     * and never asks this model, so this only keeps the lookups total.
     */
    private static final ModelCatalog.ModelEntry FALLBACK = ModelCatalog.all().get(0);

    private static ModelCatalog.ModelEntry entry(HasPickedModel animatable) {
        // An id missing from the catalog falls back to the first entry, so every lookup returns a
        // resource. That entry is read when the class loads, so the catalog must not be empty
        // then, or get(0) throws.
        return ModelCatalog.get(animatable.getModelId()).orElse(FALLBACK);
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        // Model, texture and animation all come from the same entry, so they always belong
        // together.
        return entry(animatable).model();
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return entry(animatable).texture();
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return entry(animatable).animation();
    }
}
