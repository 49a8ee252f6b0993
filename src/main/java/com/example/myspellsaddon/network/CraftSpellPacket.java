/*
 * Carries a spell-maker craft or edit request from the client to the server. The public
 * constructor flattens ParamValues into a map and replaces null strings with an empty string.
 * encode and decode move the fields in one fixed order. handle runs on the server thread, checks
 * permission and the template, and then takes one of two paths. The edit path rewrites the scroll
 * in the chosen hand, saves it to CraftedSpellStore and GlobalSpellRegistry, and broadcasts the
 * new name and icon to all clients. Otherwise a new scroll is crafted and given.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.spellmaker.CraftedSpellData;
import com.example.myspellsaddon.spellmaker.CraftedSpellStore;
import com.example.myspellsaddon.spellmaker.GlobalSpellRegistry;
import com.example.myspellsaddon.spellmaker.LockedSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.ScrollCrafting;
import com.example.myspellsaddon.spellmaker.SpellIconUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

public class CraftSpellPacket {

    private final String templateId;
    private final Map<String, String> params; // paramName → value string
    private final String customName;          // empty = no custom name
    private final int editingHand;            // 0 = main, 1 = off, anything else = new spell
    private final int spellLevel;
    /**
     * iconItemId is set on the scroll stack itself, while spellIconItemId is what gets stored in
     * GlobalSpellRegistry and broadcast for the spell id.
     */
    private final String iconItemId;
    private final String spellIconItemId;

    /** Client-side constructor. */
    public CraftSpellPacket(String templateId, ParamValues values, String customName,
                            int editingHand, int spellLevel, String iconItemId, String spellIconItemId) {
        this.templateId = templateId;
        this.params = values.asMap();
        this.customName = customName == null ? "" : customName;
        this.editingHand = editingHand;
        this.spellLevel = spellLevel;
        this.iconItemId = iconItemId == null ? "" : iconItemId;
        this.spellIconItemId = spellIconItemId == null ? "" : spellIconItemId;
    }

    /**
     * Used by decode. It stores the decoded map and strings as given, without the null replacement
     * done by the public constructor.
     */
    private CraftSpellPacket(String templateId, Map<String, String> params, String customName,
                             int editingHand, int spellLevel, String iconItemId, String spellIconItemId) {
        this.templateId = templateId;
        this.params = params;
        this.customName = customName;
        this.editingHand = editingHand;
        this.spellLevel = spellLevel;
        this.iconItemId = iconItemId;
        this.spellIconItemId = spellIconItemId;
    }

    /**
     * Writes the fixed fields, then an int entry count followed by key/value pairs. The order and
     * the numeric arguments here must match the reads in decode, or every later field is misread.
     */
    public static void encode(CraftSpellPacket pkt, FriendlyByteBuf buf) {
        buf.m_130072_(pkt.templateId, 64);
        buf.m_130072_(pkt.customName, 64);
        buf.m_130130_(pkt.editingHand);
        buf.m_130130_(pkt.spellLevel);
        buf.m_130072_(pkt.iconItemId, 128);
        buf.m_130072_(pkt.spellIconItemId, 128);
        buf.writeInt(pkt.params.size());
        for (Map.Entry<String, String> e : pkt.params.entrySet()) {
            buf.m_130072_(e.getKey(), 64);
            buf.m_130072_(e.getValue(), 256);
        }
    }

    /**
     * A duplicate key in the stream overwrites the earlier value in the map.
     */
    public static CraftSpellPacket decode(FriendlyByteBuf buf) {
        String templateId    = buf.m_130136_(64);
        String customName    = buf.m_130136_(64);
        int    editingHand   = buf.m_130242_();
        int    spellLevel    = buf.m_130242_();
        String iconItemId    = buf.m_130136_(128);
        String spellIconItemId = buf.m_130136_(128);
        int    count         = buf.readInt();
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String k = buf.m_130136_(64);
            String v = buf.m_130136_(256);
            params.put(k, v);
        }
        return new CraftSpellPacket(templateId, params, customName, editingHand, spellLevel, iconItemId, spellIconItemId);
    }

    public static void handle(CraftSpellPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The work is queued so that item and inventory changes happen on the main server thread
        // rather than the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // The request is dropped when there is no sender or when player.m_20310_(2) is false.
            if (player == null || !player.m_20310_(2)) { return; }

            Optional<SpellMakerTemplate> templateOpt = SpellMakerTemplates.get(pkt.templateId);
            if (templateOpt.isEmpty()) { return; }
            SpellMakerTemplate template = templateOpt.get();

            // ── Edit path: player was holding the scroll and clicked Craft ────────────
            if (pkt.editingHand == 0 || pkt.editingHand == 1) {
                InteractionHand hand2 = pkt.editingHand == 0
                        ? InteractionHand.MAIN_HAND
                        : InteractionHand.OFF_HAND;
                ItemStack stack2 = player.m_21120_(hand2);
                ISpellContainer heldContainer =
                    ISpellContainer.isSpellContainer(stack2)
                        ? ISpellContainer.get(stack2)
                        : null;
                if (stack2.m_41720_() == SpellMakerTemplates.scrollItem()
                        && CraftedSpellData.hasData(stack2)
                        && pkt.templateId.equals(CraftedSpellData.readTemplateId(stack2))
                        && heldContainer != null
                        && heldContainer.getActiveSpellCount() > 0) {
                    // The spell at container index 0 gives the id that keys both stores and both
                    // sync packets.
                    String targetId = heldContainer.getSpellAtIndex(0).getSpell().getSpellId();
                    boolean packetWantsHold = ScrollCrafting.isHoldToCast(pkt.params);
                    boolean idIsHoldSpell = ScrollCrafting.isHoldSpellId(targetId);

                    // If the hold-to-cast parameter disagrees with the kind of the current id, a
                    // pool slot of the matching kind is claimed and the scroll container is
                    // rebuilt around it. If no slot is assigned, the old id is kept.
                    if (packetWantsHold != idIsHoldSpell) {
                        AbstractSpell assigned = ScrollCrafting.claimPoolSlot(player, template, pkt.params);
                        if (assigned != null) {
                            // Zero or negative levels become 1, then the level is clamped to 1..5.
                            // For example, 7 gives 5.
                            int lvl = Math.max(1, Math.min(5, pkt.spellLevel <= 0 ? 1 : pkt.spellLevel));
                            ISpellContainer.createScrollContainer(assigned, lvl, stack2);
                            targetId = assigned.getSpellId();
                        }
                    }

                    ParamValues edited = new ParamValues(pkt.params);
                    CraftedSpellData.write(stack2, pkt.templateId, edited);
                    SpellIconUtil.setIconItem(stack2, pkt.iconItemId);
                    if (player.m_7500_()) LockedSpellUtil.markCreativeOverride(stack2);
                    // A null or blank custom name takes the m_41787_ branch, so editing with an
                    // empty name does not keep the old one.
                    if (pkt.customName != null && !pkt.customName.isBlank()) {
                        stack2.m_41714_(Component.m_237113_(pkt.customName));
                    } else {
                        stack2.m_41787_();
                    }
                    CraftedSpellStore.save(player, targetId, pkt.templateId, edited);
                    GlobalSpellRegistry.save(player.m_284548_(), targetId, pkt.templateId, edited,
                            pkt.customName, pkt.spellIconItemId);
                    // Sent to every connected client so that each client caches the name and icon
                    // under targetId. An empty name or icon is sent as is.
                    ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(),
                            SyncSpellNamesPacket.single(targetId, pkt.customName));
                    ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(),
                            SyncSpellIconsPacket.single(targetId, pkt.spellIconItemId));
                    return; // edit complete
                }
            }

            // ── New-spell path: give a freshly crafted scroll ─────────────────────────
            String craftedId = ScrollCrafting.craftAndGive(player, pkt.templateId, pkt.params,
                    pkt.customName, pkt.spellLevel, pkt.iconItemId, pkt.spellIconItemId, player.m_7500_());
            if (craftedId != null) {
                LoggerFactory.getLogger("myspellsaddon")
                    .info("[CraftSpellPacket] {} crafted {} -> id={}",
                        player.m_36316_().getName(), pkt.templateId, craftedId);
            }
        });
        // Marked handled straight away, before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
