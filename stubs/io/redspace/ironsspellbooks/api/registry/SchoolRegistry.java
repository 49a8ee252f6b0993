// Stand-in for Iron's Spells' SchoolRegistry (host stub): the nine schools.
package io.redspace.ironsspellbooks.api.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.resources.ResourceLocation;

public final class SchoolRegistry {
    private static final Map<ResourceLocation, SchoolType> SCHOOLS = new LinkedHashMap<>();

    public static final ResourceLocation FIRE_RESOURCE = school("fire");
    public static final ResourceLocation ICE_RESOURCE = school("ice");
    public static final ResourceLocation LIGHTNING_RESOURCE = school("lightning");
    public static final ResourceLocation HOLY_RESOURCE = school("holy");
    public static final ResourceLocation ENDER_RESOURCE = school("ender");
    public static final ResourceLocation BLOOD_RESOURCE = school("blood");
    public static final ResourceLocation EVOCATION_RESOURCE = school("evocation");
    public static final ResourceLocation NATURE_RESOURCE = school("nature");
    public static final ResourceLocation ELDRITCH_RESOURCE = school("eldritch");

    private SchoolRegistry() {}

    private static ResourceLocation school(String name) {
        ResourceLocation id = new ResourceLocation("irons_spellbooks", name);
        // Iron's Spells gives each school a focus tag, display name, attributes, cast sound and
        // damage type, but this stub keeps only the id.
        SCHOOLS.put(id, new SchoolType(id));
        return id;
    }

    /** The school with this id, or null. */
    public static SchoolType getSchool(ResourceLocation id) {
        return SCHOOLS.get(id);
    }
}
