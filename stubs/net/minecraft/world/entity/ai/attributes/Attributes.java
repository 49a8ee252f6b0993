// Stand-in for Minecraft's Attributes (host stub): the attributes the host's entities use.
package net.minecraft.world.entity.ai.attributes;

import java.util.List;

public final class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20);
    /** MOVEMENT_SPEED */
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7);
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2);

    public static final List<Attribute> ALL = List.of(f_22276_, f_22279_, f_22281_);

    private Attributes() {}
}
