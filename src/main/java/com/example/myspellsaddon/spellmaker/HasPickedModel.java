package com.example.myspellsaddon.spellmaker;

/**
 * An entity that can be drawn with a model picked in the Spell Maker (an id from the
 * {@link ModelCatalog}); an empty or unknown id means it is drawn as its item.
 */
public interface HasPickedModel {

    /**
     * ModelCatalog.get gives empty for null too, so null also means drawn as the item.
     */
    String getModelId();
}
