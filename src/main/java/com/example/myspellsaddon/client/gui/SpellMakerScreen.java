/*
 * Builds a scrollable editor for a hybrid spell whose settings live in a ParamValues map, then
 * sends the finished spell to the server as a CraftSpellPacket. Each edit (a button press, a
 * picker callback, an import, or loading a held scroll) writes into values or into the screen's
 * own fields and then calls rebuild, which recreates every widget from that state. Widgets below
 * the fixed header are tied to a logical row, and repositionScrollWidgets turns each row into a
 * screen y using scrollOffset. The render pass walks the same row order to draw side labels, so
 * totalRowCount, the row builders and that walk must agree on how many rows each part takes.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.network.CraftSpellPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.spellmaker.CastAnimationStack;
import com.example.myspellsaddon.spellmaker.ClientSpellIconCache;
import com.example.myspellsaddon.spellmaker.CraftedSpellData;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SchoolIds;
import com.example.myspellsaddon.spellmaker.SpellAnimationIds;
import com.example.myspellsaddon.spellmaker.SpellIconUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.SplitPatterns;
import com.example.myspellsaddon.spellmaker.TrajectoryPatterns;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * The layout is a fixed header of buttons starting at guiTop, then a scroll viewport starting
 * HEADER_HEIGHT below it, then a Craft button 8 px below the viewport's bottom edge.
 */
public class SpellMakerScreen extends Screen {

    private static final int PANEL_WIDTH = 300;
    private static final int ROW_HEIGHT = 22;
    /**
     * The last header buttons sit at y + 154 and are 16 px tall, so they end at y + 170; 182
     * leaves a 12 px gap before the first scrolled row.
     */
    private static final int HEADER_HEIGHT = 182;
    /**
     * The delay EditBox is pushed right by this width so that the "Delay:" label, drawn at x +
     * half + 2 and fitted to 34 px, sits in front of the box.
     */
    private static final int ANIMATION_DELAY_LABEL_WIDTH = 38;
    private static final int FOOTER_HEIGHT = 30;
    /**
     * This keeps the viewport at least one row tall on short windows, so that viewportHeight never
     * becomes zero or negative.
     */
    private static final int MIN_VIEWPORT_HEIGHT = 22;
    private static final String[] SCHOOLS = SchoolIds.ALL;

    private final SpellMakerTemplate template;
    /**
     * Not final, because importing and loading a held scroll replace the whole map. Widget lambdas
     * read this field when pressed, so they always act on the current map.
     */
    private ParamValues values;
    /**
     * The name box's responder mirrors its text here, so typed text survives rebuild, which
     * creates a new EditBox seeded from this field.
     */
    private String customName = "";
    /**
     * Kept in 1..5 by the Level button's wrap and by the clamp in loadHeldScroll.
     */
    private int spellLevel = 1;
    /**
     * A blank string means "Default" on the morph button. The value is sent unchanged in the craft
     * packet.
     */
    private String iconItemId = "";
    private String spellIconItemId = "";
    /**
     * This stays null when crafting a new scroll. loadHeldScroll sets it to the hand the scroll
     * came from, and import clears it again. onCraft encodes it as -1, 0 or 1.
     */
    private InteractionHand editingHand = null;
    private EditBox nameBox;

    /**
     * A pixel offset into the scrolled content. rebuild and the mouse-scroll handler both clamp it
     * to [0, maxScroll], and it is kept across rebuilds.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int viewportTop;
    private int viewportHeight;
    /**
     * Every widget that scrolls, paired with its row. rebuild refills this list on each call.
     */
    private final List<ScrollEntry> scrollWidgets = new ArrayList<>();

    /**
     * The row is a logical index into the scrolled content. Widgets are created at y 0, and
     * repositionScrollWidgets sets their real y.
     */
    private record ScrollEntry(AbstractWidget widget, int row) {
    }

    public SpellMakerScreen() {
        super(Component.m_237113_("Spell Maker"));
        // Only the "hybrid" template is supported. If it is absent, construction fails immediately
        // instead of leaving a screen with no parameters.
        this.template = SpellMakerTemplates.get("hybrid")
                .orElseThrow(() -> new IllegalStateException("HybridSpellTemplate must be registered"));
        // Starts from the template's defaults, so every parameter has a value before any widget
        // reads it.
        this.values = ParamValues.defaultsFor(template);
    }

    @Override
    protected void m_7856_() {
        rebuild();
    }

    private void rebuild() {
        this.m_169413_();
        // The list is emptied so entries from the previous build are not repositioned along with
        // the new ones.
        scrollWidgets.clear();
        int x = guiLeft();
        int y = guiTop();

        // A full-width button with an empty action, used only to show the heading text.
        m_142416_(Button.m_253074_(Component.m_237113_("Hybrid Spell \u2014 combine effects below"), b -> {
        }).m_252987_(x, y, PANEL_WIDTH, 16).m_253136_());

        nameBox = new EditBox(f_96547_, x, y + 44, PANEL_WIDTH, 16, Component.m_237113_("Name"));
        nameBox.m_94199_(64);
        nameBox.m_94144_(customName);
        // Writing to customName on every change keeps the name intact across later rebuilds and
        // makes it available to export and craft.
        nameBox.m_94151_(s -> customName = s);
        m_142416_(nameBox);

        m_142416_(Button.m_253074_(Component.m_237113_("Load Main Hand Scroll (edit)"), b -> loadHeldScroll())
                .m_252987_(x, y + 66, PANEL_WIDTH, 16).m_253136_());

        int half = PANEL_WIDTH / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("Export .json"), b -> {
            // The export gets a new HashMap filled from values. A null result means the file could
            // not be written, and the chat message says so.
            File written = SpellJsonIO.export(template.id(), customName, new HashMap<>(values.asMap()));
            // Both the client and its player are checked, because the chat message goes through
            // the player.
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_5661_(written != null
                        ? Component.m_237113_("Exported to config/cc spells lib/" + written.getName())
                        : Component.m_237113_("Export failed (couldn't write the file)."), false);
            }
        }).m_252987_(x, y + 88, half - 2, 16).m_253136_());
        // Parameters are replaced with the imported set, then fillMissingDefaults adds any key the
        // file lacks. The import also clears editingHand, so the next craft makes a new scroll
        // instead of rewriting a held one, and it resets both icon choices.
        m_142416_(Button.m_253074_(Component.m_237113_("Import .json"), b -> SpellJsonIO.importSpell(this, template, imported -> {
            values = new ParamValues(imported.params());
            values.fillMissingDefaults(template.params());
            customName = imported.customName();
            editingHand = null;
            iconItemId = "";
            spellIconItemId = "";
            this.rebuild();
        })).m_252987_(x + half + 2, y + 88, half - 2, 16).m_253136_());

        // The school is stored in values under the key "school" and advanced with nextSchool,
        // which wraps from the last school back to the first.
        m_142416_(Button.m_253074_(Component.m_237113_("School: " + shortName(HybridSpellTemplate.getSchool(values))), b -> {
            values.setRaw("school", nextSchool(HybridSpellTemplate.getSchool(values)));
            rebuild();
        }).m_252987_(x, y + 110, half - 2, 16).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Level: " + spellLevel), b -> {
            // The level wraps after 5, so 3 becomes 4 and 5 becomes 1.
            spellLevel = spellLevel >= 5 ? 1 : spellLevel + 1;
            rebuild();
        }).m_252987_(x + half + 2, y + 110, half - 2, 16).m_253136_());

        half = PANEL_WIDTH / 2;
        // The picked registry id is stored as its full string. The label shows only the part after
        // the colon, through shortName.
        m_142416_(Button.m_253074_(
                Component.m_237113_("Morph Scroll: " + (iconItemId.isBlank() ? "Default" : shortName(iconItemId))),
                        b -> f_96541_.m_91152_(new RegistryPickerScreen(this, Component.m_237113_("Pick a Scroll Morph"),
                                ForgeRegistries.ITEMS, id -> {
                                    iconItemId = id.toString();
                                    rebuild();
                                })))
                .m_252987_(x, y + 132, half - 2, 16).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Clear Morph"), b -> {
            iconItemId = "";
            rebuild();
        }).m_252987_(x + half + 2, y + 132, half - 2, 16).m_253136_());
        m_142416_(Button.m_253074_(
                Component.m_237113_("Change Icon: " + (spellIconItemId.isBlank() ? "Default" : shortName(spellIconItemId))),
                        b -> f_96541_.m_91152_(new RegistryPickerScreen(this, Component.m_237113_("Pick a Spell Icon"),
                                ForgeRegistries.ITEMS, id -> {
                                    spellIconItemId = id.toString();
                                    rebuild();
                                })))
                .m_252987_(x, y + 154, half - 2, 16).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Clear Icon"), b -> {
            spellIconItemId = "";
            rebuild();
        }).m_252987_(x + half + 2, y + 154, half - 2, 16).m_253136_());

        // Example: with a screen height of 240, viewportTop = 30 + 182 = 212, and 240 - 212 - 30 =
        // -2, so viewportHeight is raised to 22.
        viewportTop = y + HEADER_HEIGHT;
        viewportHeight = Math.max(MIN_VIEWPORT_HEIGHT, this.f_96544_ - viewportTop - FOOTER_HEIGHT);
        // One row is added beyond totalRowCount because the final "+ Add Animation" row is not
        // counted there. For example, 9 counted rows give 220 px, and with a 200 px viewport
        // maxScroll = 20.
        int contentHeight = (totalRowCount() + 1) * ROW_HEIGHT;
        maxScroll = Math.max(0, contentHeight - viewportHeight);
        // The offset is re-clamped because a rebuild can remove rows. Without this, the view could
        // sit past the new end of the content.
        scrollOffset = Mth.m_14045_(scrollOffset, 0, maxScroll);

        // Each builder takes the next free row and returns the row after its last one. The order
        // here (components, add-effect, animations, add-animation) must match totalRowCount and
        // m_88315_.
        int row = 0;
        for (String id : HybridSpellTemplate.activeComponentIds(values)) {
            row = addComponentRows(x, row, id);
        }
        row = addAddEffectRow(x, row);
        row = addAnimationStackRows(x, row);
        addAddAnimationRow(x, row);
        // This runs only after every entry exists, because it assigns y and visibility to all of
        // them in one pass.
        repositionScrollWidgets();

        // The Craft button is not in scrollWidgets, so it stays fixed under the viewport.
        m_142416_(Button.m_253074_(Component.m_237113_("Craft"), b -> onCraft())
                .m_252987_(x, viewportTop + viewportHeight + 8, PANEL_WIDTH, 18).m_253136_());
    }

    // ---- Particle grouping -----------------------------------------------------

    private final Set<String> expandedParticleGroups = new HashSet<>();

    /**
     * componentParams gets the current values, so the list can grow or shrink as slots are added
     * or removed.
     */
    private List<ParamDef> nonParticleParams(String compId) {
        List<ParamDef> result = new ArrayList<>();
        for (ParamDef p : HybridSpellTemplate.componentParams(compId, values)) {
            if (p.type() != ParamType.PARTICLE) result.add(p);
        }
        return result;
    }

    private List<ParamDef> particleParams(String compId) {
        List<ParamDef> result = new ArrayList<>();
        for (ParamDef p : HybridSpellTemplate.componentParams(compId, values)) {
            if (p.type() == ParamType.PARTICLE) result.add(p);
        }
        return result;
    }

    /**
     * One row per non-particle parameter, plus a toggle row when there are particles, plus one row
     * per particle while the group is expanded. Example: 3 non-particles and 2 particles give 4
     * rows collapsed and 6 expanded.
     */
    private int paramSectionRowCount(String compId) {
        int count = nonParticleParams(compId).size();
        List<ParamDef> particles = particleParams(compId);
        if (!particles.isEmpty()) {
            count++;
            if (expandedParticleGroups.contains(compId)) {
                count += particles.size();
            }
        }
        return count;
    }

    // ---- Component row builder -------------------------------------------------

    /**
     * Adds one component's rows in vertical order: header → non-particle params
     * → "Particles (N)" toggle → expanded particle rows → particle, step,
     * outcome and on-hit effect slot buttons.
     */
    private int addComponentRows(int x, int row, String compId) {
        // If no template matches the component's template id, the raw component id is used as the
        // name.
        String displayName = SpellMakerTemplates.get(HybridSpellTemplate.templateIdOf(compId))
                .map(SpellMakerTemplate::displayName).orElse(compId);

        Button remove = Button.m_253074_(Component.m_237113_("- Remove: " + displayName), b -> {
            HybridSpellTemplate.removeComponent(values, compId);
            rebuild();
        }).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
        m_142416_(remove);
        scrollWidgets.add(new ScrollEntry(remove, row++));

        for (ParamDef p : nonParticleParams(compId)) {
            addParamRow(x, row++, p);
        }

        List<ParamDef> particles = particleParams(compId);
        if (!particles.isEmpty()) {
            final String cid = compId;
            // The expanded flag is captured when the button is built. That is enough, because
            // pressing it triggers a rebuild that reads the set again.
            final boolean expanded = expandedParticleGroups.contains(cid);
            Button toggle = Button.m_253074_(
                    Component.m_237113_((expanded ? "\u25be " : "\u25b8 ") + "Particles (" + particles.size() + ")"),
                    b -> {
                        if (expanded) expandedParticleGroups.remove(cid);
                        else expandedParticleGroups.add(cid);
                        rebuild();
                    }
            ).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
            m_142416_(toggle);
            scrollWidgets.add(new ScrollEntry(toggle, row++));
            if (expanded) {
                for (ParamDef p : particles) {
                    addParamRow(x, row++, p);
                }
            }
        }

        // Each slot group here adds a fixed number of rows: 2 for particles, 1 for steps, 2 for
        // outcomes and 2 for on-hit effects. totalRowCount and the render walk add the same
        // numbers.
        if (HybridSpellTemplate.hasPrimaryParticle(compId)) {
            Button addParticle = Button.m_253074_(
                    Component.m_237113_("+ Add Particle (" + displayName + ")"), b -> {
                        HybridSpellTemplate.addParticleSlot(values, compId);
                        rebuild();
                    }).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
            m_142416_(addParticle);
            scrollWidgets.add(new ScrollEntry(addParticle, row++));

            Button removeParticle = Button.m_253074_(
                    Component.m_237113_("- Remove Particle (" + displayName + ")"), b -> {
                        HybridSpellTemplate.removeParticleSlot(values, compId);
                        rebuild();
                    }).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
            m_142416_(removeParticle);
            scrollWidgets.add(new ScrollEntry(removeParticle, row++));
        }

        if (HybridSpellTemplate.hasStepPattern(compId)) {
            Button addStep = Button.m_253074_(
                    Component.m_237113_("+ Add Step (" + displayName + ")"), b -> {
                        HybridSpellTemplate.addStepSlot(values, compId);
                        rebuild();
                    }).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
            m_142416_(addStep);
            scrollWidgets.add(new ScrollEntry(addStep, row++));
        }

        if (HybridSpellTemplate.hasRouletteOutcomes(compId)) {
            Button addOutcome = Button.m_253074_(
                    Component.m_237113_("+ Add Outcome (" + displayName + ")"), b -> {
                        HybridSpellTemplate.addOutcomeSlot(values, compId);
                        rebuild();
                    }).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
            m_142416_(addOutcome);
            scrollWidgets.add(new ScrollEntry(addOutcome, row++));

            Button removeOutcome = Button.m_253074_(
                    Component.m_237113_("- Remove Outcome (" + displayName + ")"), b -> {
                        HybridSpellTemplate.removeOutcomeSlot(values, compId);
                        rebuild();
                    }).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
            m_142416_(removeOutcome);
            scrollWidgets.add(new ScrollEntry(removeOutcome, row++));
        }

        if (HybridSpellTemplate.hasOnHitEffect(compId)) {
            Button addEffect = Button.m_253074_(
                    Component.m_237113_("+ Add Effect On Hit (" + displayName + ")"), b -> {
                        HybridSpellTemplate.addOnHitEffectSlot(values, compId);
                        rebuild();
                    }).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
            m_142416_(addEffect);
            scrollWidgets.add(new ScrollEntry(addEffect, row++));

            Button removeEffect = Button.m_253074_(
                    Component.m_237113_("- Remove Effect On Hit (" + displayName + ")"), b -> {
                        HybridSpellTemplate.removeOnHitEffectSlot(values, compId);
                        rebuild();
                    }).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
            m_142416_(removeEffect);
            scrollWidgets.add(new ScrollEntry(removeEffect, row++));
        }

        return row;
    }

    /**
     * The picker callback adds the chosen component. Components are built from activeComponentIds,
     * so after the rebuild the new one's rows appear above this button.
     */
    private int addAddEffectRow(int x, int row) {
        Button add = Button.m_253074_(Component.m_237113_("+ Add Effect"),
                b -> f_96541_.m_91152_(new ComponentPickerScreen(this, chosen -> {
                    HybridSpellTemplate.addComponent(values, chosen.id());
                    rebuild();
                }))).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
        m_142416_(add);
        scrollWidgets.add(new ScrollEntry(add, row++));
        return row;
    }

    private int addAnimationStackRows(int x, int row) {
        // Each animation entry takes three rows: the remove row, a shared row with the animation
        // button and the delay box, and the stop-at row.
        for (CastAnimationStack.Entry entry : CastAnimationStack.entries(values)) {
            String key = entry.instanceKey();
            String name = SpellAnimationIds.displayName(entry.animationId());

            Button remove = Button.m_253074_(
                    Component.m_237113_("- Remove: " + name + " @" + entry.delayTicks() + "t"), b -> {
                        CastAnimationStack.remove(values, key);
                        rebuild();
                    }).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
            m_142416_(remove);
            scrollWidgets.add(new ScrollEntry(remove, row++));

            int half = PANEL_WIDTH / 2;

            Button anim = Button.m_253074_(Component.m_237113_("Animation: " + name),
                    b -> f_96541_.m_91152_(new AnimationPickerScreen(this, chosen -> {
                        CastAnimationStack.setAnimation(values, key, chosen);
                        rebuild();
                    }))).m_252987_(x, 0, half - 2, 16).m_253136_();
            m_142416_(anim);
            // The row is not advanced here because the delay box on the next statement shares this
            // row.
            scrollWidgets.add(new ScrollEntry(anim, row));
            // With half = 150, the box starts at x + 150 + 2 + 38 = x + 190 and is 150 - 2 - 38 =
            // 110 px wide.
            EditBox timing = new EditBox(f_96547_, x + half + 2 + ANIMATION_DELAY_LABEL_WIDTH, 0,
                    half - 2 - ANIMATION_DELAY_LABEL_WIDTH, 16, Component.m_237113_("Delay (ticks)"));
            timing.m_94199_(6);
            // The filter only lets through empty text or digits, so the responder below parses
            // only unsigned digit strings.
            timing.m_94153_(s -> s.isEmpty() || s.matches("[0-9]*"));
            timing.m_94144_(String.valueOf(entry.delayTicks()));
            // Empty text is stored as a delay of 0 rather than left unparsed.
            timing.m_94151_(s -> CastAnimationStack.setDelay(values, key, s.isEmpty() ? 0 : Integer.parseInt(s)));
            m_142416_(timing);
            scrollWidgets.add(new ScrollEntry(timing, row++));

            // Placed at x + 160 like parameter boxes, so the "Stop At:" label drawn at x has up to
            // 155 px to its left.
            EditBox stopAt = new EditBox(f_96547_, x + 160, 0, (PANEL_WIDTH - 160), 16, Component.m_237113_("Stop At (ticks, 0 = play out)"));
            stopAt.m_94199_(6);
            stopAt.m_94153_(s -> s.isEmpty() || s.matches("[0-9]*"));
            stopAt.m_94144_(String.valueOf(entry.stopAtTick()));
            stopAt.m_94151_(s -> CastAnimationStack.setStopAtTick(values, key, s.isEmpty() ? 0 : Integer.parseInt(s)));
            m_142416_(stopAt);
            scrollWidgets.add(new ScrollEntry(stopAt, row++));
        }
        return row;
    }

    /**
     * This is the last row, so the row is neither advanced nor returned. rebuild covers it with
     * the extra row in its contentHeight.
     */
    private void addAddAnimationRow(int x, int row) {
        Button add = Button.m_253074_(Component.m_237113_("+ Add Animation"),
                b -> f_96541_.m_91152_(new AnimationPickerScreen(this, chosen -> {
                    CastAnimationStack.add(values, chosen);
                    rebuild();
                }))).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
        m_142416_(add);
        scrollWidgets.add(new ScrollEntry(add, row));
    }

    // ---- Row counting ----------------------------------------------------------

    private int totalRowCount() {
        // Per component this counts 1 header row, the parameter section and the slot-button rows.
        // Then it adds 1 add-effect row and 3 rows per animation. Example: one component with 2
        // parameters and on-hit effects gives 1 + 2 + 2 = 5, then 6, and with one animation 9.
        int n = 0;
        for (String compId : HybridSpellTemplate.activeComponentIds(values)) {
            n += 1 + paramSectionRowCount(compId);
            if (HybridSpellTemplate.hasPrimaryParticle(compId)) n += 2;
            if (HybridSpellTemplate.hasStepPattern(compId)) n += 1;
            if (HybridSpellTemplate.hasRouletteOutcomes(compId)) n += 2;
            if (HybridSpellTemplate.hasOnHitEffect(compId)) n += 2;
        }
        n += 1;
        // Animations are counted through instanceKeys, while the builder iterates entries, so the
        // two must report the same count for scrolling to line up.
        n += 3 * CastAnimationStack.instanceKeys(values).size();
        return n;
    }

    // ---- Param row builder -----------------------------------------------------

    private void addParamRow(int x, int row, ParamDef p) {
        // Every parameter passed in takes its row even when its type makes no widget;
        // addComponentRows advances the row regardless.
        switch (p.type()) {
            case FLOAT, INT -> {
                EditBox box = new EditBox(f_96547_, x + 160, 0, PANEL_WIDTH - 160, 16, Component.m_237113_(p.label()));
                // The filter accepts an optional leading minus, digits and at most one dot, so
                // "-1.5", "3." and "." all pass while typing.
                box.m_94153_(s -> s.isEmpty() || s.matches("-?[0-9]*\\.?[0-9]*"));
                box.m_94144_(values.getRaw(p.key(), p.defaultValue()));
                // Clearing the box stores the default value, although the box stays visually empty
                // until the next rebuild.
                box.m_94151_(s -> values.setRaw(p.key(), s.isEmpty() ? p.defaultValue() : s));
                m_142416_(box);
                scrollWidgets.add(new ScrollEntry(box, row));
            }
            case SPELL_ID -> {
                // A narrow 66 px box, so that the 70 px "Bind OH" button fits at x + 230 on the
                // same row.
                EditBox box = new EditBox(f_96547_, x + 160, 0, 66, 16, Component.m_237113_(p.label()));
                box.m_94199_(128);
                box.m_94144_(values.getRaw(p.key(), p.defaultValue()));
                box.m_257771_(Component.m_237113_("e.g. irons_spellbooks:firebolt"));
                box.m_94151_(s -> values.setRaw(p.key(), s));
                m_142416_(box);
                scrollWidgets.add(new ScrollEntry(box, row));

                Button bindOffhand = Button.m_253074_(Component.m_237113_("Bind OH"), b -> bindOffhandSpell(p))
                        .m_252987_(x + PANEL_WIDTH - 70, 0, 70, 16).m_253136_();
                m_142416_(bindOffhand);
                scrollWidgets.add(new ScrollEntry(bindOffhand, row));
            }
            case ITEM -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + shortName(values.getRaw(p.key(), p.defaultValue()))),
                    b -> openItemVisualPicker(p));
            case ENTITY -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + shortName(values.getRaw(p.key(), p.defaultValue()))),
                    b -> openPicker(ForgeRegistries.ENTITY_TYPES, p));
            case PARTICLE -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + shortName(values.getRaw(p.key(), p.defaultValue()))),
                    b -> openPicker(ForgeRegistries.PARTICLE_TYPES, p));
            case MOB_EFFECT -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + shortName(values.getRaw(p.key(), p.defaultValue()))),
                    b -> openPicker(ForgeRegistries.MOB_EFFECTS, p));
            case SOUND -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + soundLabel(values.getRaw(p.key(), p.defaultValue()))),
                    b -> openPicker(ForgeRegistries.SOUND_EVENTS, p));
            case MODEL -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + modelLabel(values.getRaw(p.key(), p.defaultValue()))),
                    b -> openModelPicker(p));
            // Each press moves to the next entry of SplitPatterns.ALL. A stored value not in the
            // list jumps to the first entry.
            case PATTERN -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + values.getRaw(p.key(), p.defaultValue())),
                    b -> {
                        values.setRaw(p.key(), nextInArray(SplitPatterns.ALL, values.getRaw(p.key(), p.defaultValue())));
                        rebuild();
                    });
            case FLIGHT_PATTERN -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + values.getRaw(p.key(), p.defaultValue())),
                    b -> {
                        values.setRaw(p.key(), nextInArray(TrajectoryPatterns.ALL, values.getRaw(p.key(), p.defaultValue())));
                        rebuild();
                    });
            case SCHOOL -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + shortName(values.getRaw(p.key(), p.defaultValue()))),
                    b -> {
                        values.setRaw(p.key(), nextSchool(values.getRaw(p.key(), p.defaultValue())));
                        rebuild();
                    });
            // The value is stored as the string "true" or "false", and the default string is
            // parsed when the key is unset.
            case BOOLEAN -> addScrollButton(x, row,
                    Component.m_237113_(p.label() + ": " + (values.getBoolean(p.key(), Boolean.parseBoolean(p.defaultValue())) ? "ON" : "OFF")),
                    b -> {
                        values.setRaw(p.key(), String.valueOf(!values.getBoolean(p.key(), Boolean.parseBoolean(p.defaultValue()))));
                        rebuild();
                    });
            default -> {
            }
        }
    }

    /**
     * Builds a full-width button on the given row without advancing it. Callers advance the row
     * themselves.
     */
    private void addScrollButton(int x, int row, Component label, Button.OnPress onPress) {
        Button b = Button.m_253074_(label, onPress).m_252987_(x, 0, PANEL_WIDTH, 16).m_253136_();
        m_142416_(b);
        scrollWidgets.add(new ScrollEntry(b, row));
    }

    // ---- Scroll logic ----------------------------------------------------------

    private void repositionScrollWidgets() {
        int viewportBottom = viewportTop + viewportHeight;
        for (ScrollEntry entry : scrollWidgets) {
            // Example: row 3 with an offset of 30 gives viewportTop + 66 - 30 = viewportTop + 36.
            int screenY = viewportTop + entry.row() * ROW_HEIGHT - scrollOffset;
            entry.widget().m_253211_(screenY);
            // A widget counts as in view only when it fits fully inside the viewport. Partly
            // clipped widgets get false in both fields, together with those fully outside.
            boolean inView = screenY >= viewportTop && screenY + entry.widget().m_93694_() <= viewportBottom;
            entry.widget().f_93624_ = inView;
            entry.widget().f_93623_ = inView;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // With nothing to scroll, the event is passed on unchanged.
        if (maxScroll <= 0) return super.m_6050_(mouseX, mouseY, delta);
        // One wheel notch of 1.0 moves 22 px, one row. A positive delta lowers the offset and
        // shows earlier rows.
        scrollOffset = Mth.m_14045_(scrollOffset - (int) Math.round(delta * ROW_HEIGHT), 0, maxScroll);
        repositionScrollWidgets();
        return true;
    }

    // ---- Actions ---------------------------------------------------------------

    private void bindOffhandSpell(ParamDef p) {
        // Copies the id of the spell in the off-hand container's first slot into the parameter. It
        // returns quietly when there is no player, the item is not a spell container, or the slot
        // is empty.
        LocalPlayer player = f_96541_.f_91074_;
        if (player == null) return;
        ItemStack off = player.m_21206_();
        try {
            if (!ISpellContainer.isSpellContainer(off)) return;
            ISpellContainer c = ISpellContainer.get(off);
            SpellData s = c.getSpellAtIndex(0);
            if (s == null || s.getSpell() == null) return;
            values.setRaw(p.key(), s.getSpell().getSpellId());
            rebuild();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks the main hand first and falls back to the off hand only when the main-hand item has
     * no crafted-spell data.
     */
    private void loadHeldScroll() {
        LocalPlayer player = f_96541_.f_91074_;
        if (player == null) return;
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.m_21205_();
        if (!CraftedSpellData.hasData(stack)) {
            hand = InteractionHand.OFF_HAND;
            stack = player.m_21206_();
        }
        if (!CraftedSpellData.hasData(stack)) return;
        // Only scrolls crafted with this screen's template are loaded; anything else leaves the
        // editor unchanged.
        if (!template.id().equals(CraftedSpellData.readTemplateId(stack))) return;

        values = CraftedSpellData.readValues(stack);
        // The name is taken only from an item with a custom name. Otherwise the field is cleared.
        customName = stack.m_41788_() ? stack.m_41786_().getString() : "";
        iconItemId = SpellIconUtil.getIconItem(stack);
        // Remembering the hand lets onCraft tell the server which held scroll to rewrite.
        editingHand = hand;
        spellIconItemId = "";
        try {
            var container = ISpellContainer.get(stack);
            if (container != null && container.getActiveSpellCount() > 0) {
                // The level is clamped to 1..5, so 7 becomes 5 and 0 becomes 1.
                spellLevel = Math.max(1, Math.min(5, container.getSpellAtIndex(0).getLevel()));
                String exactSpellId = container.getSpellAtIndex(0).getSpell().getSpellId();
                // The icon comes from the client-side cache keyed by spell id. A cache miss is
                // stored as "", which the button shows as "Default".
                String cachedIcon = ClientSpellIconCache.get(exactSpellId);
                spellIconItemId = cachedIcon == null ? "" : cachedIcon;
            }
        } catch (Throwable ignored) {
        }
        rebuild();
    }

    private void openPicker(IForgeRegistry<?> registry, ParamDef p) {
        f_96541_.m_91152_(new RegistryPickerScreen(this,
                Component.m_237113_("Pick " + p.label()), registry, id -> {
            values.setRaw(p.key(), id.toString());
            rebuild();
        }));
    }

    private void openItemVisualPicker(ParamDef p) {
        f_96541_.m_91152_(new ItemVisualPickerScreen(this,
                Component.m_237113_("Pick " + p.label()), id -> {
            values.setRaw(p.key(), id.toString());
            rebuild();
        }));
    }

    private String nextSchool(String current) {
        return nextInArray(SCHOOLS, current);
    }

    /**
     * Returns the entry after current, wrapping to the start. With [a, b, c], current c gives a,
     * and a value not in the array also gives a.
     */
    private String nextInArray(String[] arr, String current) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(current)) return arr[(i + 1) % arr.length];
        }
        return arr[0];
    }

    /**
     * "minecraft:stone" becomes "stone". A string without a colon is returned as is.
     */
    private String shortName(String rl) {
        int i = rl.indexOf(':');
        return i >= 0 ? rl.substring(i + 1) : rl;
    }

    private String soundLabel(String rl) {
        return rl.isBlank() ? "(none)" : shortName(rl);
    }

    /**
     * A blank id means the item icon is used. An id not in the catalog is shown raw.
     */
    private String modelLabel(String id) {
        if (id.isBlank()) return "Item Icon";
        return ModelCatalog.get(id).map(ModelCatalog.ModelEntry::displayName).orElse(id);
    }

    private void openModelPicker(ParamDef p) {
        f_96541_.m_91152_(new ModelPickerScreen(this, id -> {
            values.setRaw(p.key(), id);
            rebuild();
        }));
    }

    private void onCraft() {
        // The hand is encoded as -1 for a new scroll, 0 for the main hand and 1 for the off hand.
        int hand = editingHand == null ? -1 : (editingHand == InteractionHand.MAIN_HAND ? 0 : 1);
        ModNetwork.CHANNEL.sendToServer(
                new CraftSpellPacket(
                        template.id(), values, customName,
                        hand, spellLevel, iconItemId, spellIconItemId));
        m_7379_();
    }

    private int guiLeft() {
        // Centres the panel horizontally. The scrollbar is drawn 4 px to the right of it.
        return (this.f_96543_ - PANEL_WIDTH) / 2;
    }

    private int guiTop() {
        return 30;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        int x = guiLeft();
        int y = guiTop();
        // The title is centred on the panel, 20 px above the first header button.
        g.m_280137_(f_96547_, "Spell Maker", x + PANEL_WIDTH / 2, y - 20, 0xFFFFFF);
        g.m_280488_(f_96547_, "Name your spell here:", x, y + 22 + 6, 0xAAAAAA);

        // This repeats the row layout from rebuild to find where each labelled row sits. Only
        // FLOAT, INT and SPELL_ID rows get a label, because their widgets start at x + 160 and
        // leave the left side free.
        int viewportBottom = viewportTop + viewportHeight;
        int row = 0;
        for (String compId : HybridSpellTemplate.activeComponentIds(values)) {
            row++;
            for (ParamDef p : nonParticleParams(compId)) {
                if (p.type() == ParamType.FLOAT
                        || p.type() == ParamType.INT
                        || p.type() == ParamType.SPELL_ID) {
                    int screenY = viewportTop + row * ROW_HEIGHT - scrollOffset;
                    if (screenY >= viewportTop && screenY + ROW_HEIGHT <= viewportBottom) {
                        drawFittedLabel(g, p.label(), x, screenY + 4, 155);
                    }
                }
                row++;
            }
            List<ParamDef> particles = particleParams(compId);
            if (!particles.isEmpty()) {
                row++;
                if (expandedParticleGroups.contains(compId)) {
                    row += particles.size(); // particle rows carry no side label
                }
            }
            // These skipped rows must use the same counts as addComponentRows, or every label
            // below would land on the wrong row.
            if (HybridSpellTemplate.hasPrimaryParticle(compId)) row += 2;
            if (HybridSpellTemplate.hasStepPattern(compId)) row++;
            if (HybridSpellTemplate.hasRouletteOutcomes(compId)) row += 2;
            if (HybridSpellTemplate.hasOnHitEffect(compId)) row += 2;
        }
        row++; // add-effect button row
        // For each animation, the first increment steps past the remove row to the delay row, the
        // next reaches the stop-at row, and the last moves to the next entry.
        for (CastAnimationStack.Entry entry : CastAnimationStack.entries(values)) {
            row++;
            int delayScreenY = viewportTop + row * ROW_HEIGHT - scrollOffset;
            if (delayScreenY >= viewportTop && delayScreenY + ROW_HEIGHT <= viewportBottom) {
                int half = PANEL_WIDTH / 2;
                drawFittedLabel(g, "Delay:", x + half + 2, delayScreenY + 4, 34);
            }
            row++;
            int stopAtScreenY = viewportTop + row * ROW_HEIGHT - scrollOffset;
            if (stopAtScreenY >= viewportTop && stopAtScreenY + ROW_HEIGHT <= viewportBottom) {
                drawFittedLabel(g, "Stop At:", x, stopAtScreenY + 4, 155);
            }
            row++;
        }

        renderScrollbar(g, viewportBottom);
    }

    /**
     * A label wider than maxWidth is drawn shrunk by maxWidth / width from its left edge. Example:
     * a 200 px label with a 155 px limit is scaled by 0.775.
     */
    private void drawFittedLabel(GuiGraphics g, String text, int x, int y, int maxWidth) {
        int width = f_96547_.m_92895_(text);
        if (width <= maxWidth) {
            g.m_280056_(f_96547_, text, x, y, 0xE0E0E0, false);
            return;
        }
        float scale = maxWidth / (float) width;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280056_(f_96547_, text, 0, 0, 0xE0E0E0, false);
        g.m_280168_().m_85849_();
    }

    private void renderScrollbar(GuiGraphics g, int viewportBottom) {
        if (maxScroll <= 0) return;
        int barX = guiLeft() + PANEL_WIDTH + 4;
        g.m_280509_(barX, viewportTop, barX + 3, viewportBottom, 0xFF15171A);
        int contentHeight = (totalRowCount() + 1) * ROW_HEIGHT;
        // The thumb is sized by the share of content that is visible. Example: a 200 px viewport
        // over 400 px of content gives 100 px, and very long content still gets at least 10 px.
        int thumbHeight = Math.max(10, viewportHeight * viewportHeight / contentHeight);
        int thumbTravel = viewportHeight - thumbHeight;
        // The thumb moves in proportion to the scroll. Example: with 100 px of travel, an offset
        // of 20 out of 200 puts it 10 px below viewportTop.
        int thumbY = viewportTop + (maxScroll == 0 ? 0 : thumbTravel * scrollOffset / maxScroll);
        g.m_280509_(barX, thumbY, barX + 3, thumbY + thumbHeight, 0xFFDCAA1E);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
