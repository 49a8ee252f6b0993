/*
 * Starts a game host and checks through the client's entity render dispatcher that each entity
 * type the mod registers gets a renderer that can draw a fresh entity, and that three types get
 * particular renderer classes. It then checks that a bolt with a picked model takes its geo model
 * and texture from that model id, and that every model catalog entry's files are on the test
 * classpath.
 */
package com.example.myspellsaddon.client;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import com.example.myspellsaddon.entity.CraftedBoltProjectile;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.mojang.blaze3d.vertex.PoseStack;
import host.GameHost;
import java.io.File;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the client registers when the host fires its registration events, and how it draws the mod's entities. */
class ClientRenderingTest {
    /**
     * A new directory for each test, in which the host keeps its files.
     */
    @TempDir
    File dir;

    /**
     * The dispatcher returns a wildcard renderer, so the unchecked cast lets it take the entity;
     * zeros, a new PoseStack and a buffer source that overrides nothing fill the other arguments.
     */
    @SuppressWarnings("unchecked")
    static <T extends Entity> void render(EntityRenderer<?> renderer, T entity) {
        ((EntityRenderer<T>) renderer).m_7392_(entity, 0f, 0f, new PoseStack(), new MultiBufferSource() {}, 0);
    }

    @Test
    void everyEntityTypeOfTheModGetsARendererAndAPickedModelIsDrawnFromItsShippedFiles() {
        GameHost host = HostSupport.start(dir);
        EntityRenderDispatcher dispatcher = host.client.m_91290_();
        for (var type : ModEntities.ENTITIES.getEntries()) {
            Entity entity = type.get().m_20615_(host.overworld);
            EntityRenderer<?> renderer = dispatcher.m_114382_(entity);
            // The type id is the message, so a missing renderer names its type.
            assertNotNull(renderer, type.getId().toString());
            render(renderer, entity);
        }
        assertInstanceOf(CraftedBlockBoltRenderer.class, dispatcher.m_114382_(ModEntities.CRAFTED_BLOCK_BOLT.get().m_20615_(host.overworld)));
        assertInstanceOf(ScaledThrownItemRenderer.class, dispatcher.m_114382_(ModEntities.CRAFTED_BOUNCING.get().m_20615_(host.overworld)));
        assertInstanceOf(ThrownItemRenderer.class, dispatcher.m_114382_(ModEntities.DICE_ROLL_GRENADE.get().m_20615_(host.overworld)));

        CraftedBoltProjectile bolt = ModEntities.CRAFTED_BOLT.get().m_20615_(host.overworld);
        bolt.setModelId("myspellsaddon:spear");
        @SuppressWarnings("unchecked")
        var renderer = (PickedModelOrItemRenderer<CraftedBoltProjectile>) dispatcher.m_114382_(bolt);
        // The id "myspellsaddon:spear" is expected to give geo/spear.geo.json as model and
        // textures/entity/spear.png as texture, both in the myspellsaddon namespace.
        assertEquals(new ResourceLocation("myspellsaddon", "geo/spear.geo.json"), renderer.getGeoModel().getModelResource(bolt));
        assertEquals(new ResourceLocation("myspellsaddon", "textures/entity/spear.png"), renderer.m_5478_(bolt));
        render(renderer, bolt);

        for (ModelCatalog.ModelEntry entry : ModelCatalog.all()) {
            // Each location's two parts are joined under /assets/ and looked up as a classpath
            // resource; the message names a missing file.
            for (ResourceLocation file : List.of(entry.model(), entry.texture(), entry.animation())) {
                assertNotNull(getClass().getResource("/assets/" + file.m_135827_() + "/" + file.m_135815_()), file.toString());
            }
        }
    }
}
