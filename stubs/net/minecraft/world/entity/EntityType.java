// Stand-in for Minecraft's EntityType (host stub): makes entities of a class, with their size and
// attribute bases; the vanilla types the mod names are registered here.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }

    /** PLAYER: players are made by the host, not by the type. */
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = vanilla("player", null, 0.6f, 1.8f, 1.62f, 20, 0.1, 1);
    /** LIGHTNING_BOLT */
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", LightningBolt::new, 0f, 0f, 0f, 0, 0, 0);

    static {
        EntityType.<ItemEntity>vanilla("item", ItemEntity::new, 0.25f, 0.25f, 0.2f, 0, 0, 0);
        EntityType.<FallingBlockEntity>vanilla("falling_block", FallingBlockEntity::new, 0.98f, 0.98f, 0.8f, 0, 0, 0);
        EntityType.<Monster>vanilla("zombie", Monster::new, 0.6f, 1.95f, 1.74f, 20, 0.23, 3);
        EntityType.<Monster>vanilla("witch", Monster::new, 0.6f, 1.95f, 1.62f, 26, 0.25, 2);
        EntityType.<Animal>vanilla("pig", Animal::new, 0.9f, 0.9f, 0.75f, 10, 0.25, 0);
        EntityType.<Animal>vanilla("parrot", Animal::new, 0.5f, 0.9f, 0.54f, 6, 0.2, 0);
        EntityType.<AbstractHorse>vanilla("horse", AbstractHorse::new, 1.3965f, 1.6f, 1.52f, 22, 0.225, 0);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height, eyeHeight;
    private final Map<Attribute, Double> attributeBases = new HashMap<>();
    private String name = "entity";

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, float w, float h,
                                                           float eye, double health, double speed, double attack) {
        // Every type made here is in MobCategory.MISC, whereas vanilla puts zombies and witches in
        // MONSTER and pigs, parrots and horses in CREATURE.
        EntityType<T> type = new EntityType<>(factory, MobCategory.MISC, w, h, eye);
        type.name = id;
        // Base attribute values are kept on the type in this stub; vanilla takes them from each
        // living type's default attribute supplier instead.
        type.attributeBases.put(Attributes.f_22276_, health);
        type.attributeBases.put(Attributes.f_22279_, speed);
        type.attributeBases.put(Attributes.f_22281_, attack);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    /** create: a new entity of this type, or null when the type can't be made directly. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public float width() { return width; }
    public float height() { return height; }
    public float eyeHeight() { return eyeHeight; }

    /** Host: this type's base value of an attribute. */
    public double attributeBase(Attribute attribute) {
        return attributeBases.getOrDefault(attribute, attribute.m_22082_());
    }

    public String toShortString() { return name; }

    @Override
    public String toString() { return "entity.minecraft." + name; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f, height = 1.8f;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public Builder<T> m_20699_(float w, float h) {
            width = w;
            height = h;
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String id) {
            EntityType<T> type = new EntityType<>(factory, category, width, height, height * 0.85f);
            type.name = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
            return type;
        }
    }
}
