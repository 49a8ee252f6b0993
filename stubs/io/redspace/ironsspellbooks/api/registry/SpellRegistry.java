// Stand-in for Iron's Spells' SpellRegistry (host stub): the spell registry, filled by mods'
// deferred registers.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

public final class SpellRegistry {
    private static final AbstractSpell NONE = new AbstractSpell() {
        private final DefaultConfig config = new DefaultConfig().setSchoolResource(SchoolRegistry.EVOCATION_RESOURCE);
        @Override public ResourceLocation getSpellResource() { return new ResourceLocation("irons_spellbooks", "none"); }
        @Override public DefaultConfig getDefaultConfig() { return config; }
        @Override public CastType getCastType() { return CastType.NONE; }
    };

    public static final IForgeRegistry<AbstractSpell> REGISTRY =
            ForgeRegistries.add(new ForgeRegistry<>(new ResourceLocation("irons_spellbooks", "spells"), () -> NONE));

    private SpellRegistry() {}

    public static AbstractSpell none() {
        return NONE;
    }

    /** The spell with this id, or the empty spell. */
    public static AbstractSpell getSpell(String spellId) {
        ResourceLocation id = ResourceLocation.m_135820_(spellId);
        return id == null ? NONE : REGISTRY.getValue(id);
    }

    public static AbstractSpell getSpell(ResourceLocation id) {
        return REGISTRY.getValue(id);
    }
}
