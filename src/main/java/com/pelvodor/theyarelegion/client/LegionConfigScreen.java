/*
 * Client-side, paged editor for the mod's editable config values. Each rebuild clears all widgets
 * and adds, for every value on the current page, an edit box prefilled with its current text and a
 * Save button that passes the typed text to the value's apply function. Previous, done and next
 * buttons form the footer. The page index survives rebuilds and is clamped each time, and
 * visibleRows keeps each row's layout so rendering can draw its label, description and path beside
 * the input. The status line shows the message of the last save, coloured by success.
 */
package com.pelvodor.theyarelegion.client;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LegionConfigScreen extends Screen {
    private static final int TOP_MARGIN = 36;
    private static final int FOOTER_MARGIN = 54;
    private static final int ROW_HEIGHT = 48;

    private final Screen parent;
    /**
     * Filled only by rebuildConfigWidgets and read only by drawRows, so it always matches the
     * widgets currently added.
     */
    private final List<ConfigRow> visibleRows = new ArrayList<>();
    /**
     * Zero-based and kept between rebuilds; changePage may push it out of range, and the next
     * rebuild clamps it back.
     */
    private int page;
    private Component status = Component.m_237113_("Changes are saved to the common Forge config.");

    public LegionConfigScreen(Screen parent) {
        super(Component.m_237113_("They Are Legion Config"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        rebuildConfigWidgets();
    }

    @Override
    public void m_7379_() {
        // Closing returns to the screen that opened this one.
        this.f_96541_.m_91152_(this.parent);
    }

    private void rebuildConfigWidgets() {
        // Old widgets and rows are cleared first, so paging or re-initialising never leaves
        // duplicates behind.
        m_169413_();
        visibleRows.clear();

        List<LegionConfig.EditableValue> values = LegionConfig.editableValues();
        int rowsPerPage = rowsPerPage();
        // Example: 25 values at 7 per page gives 24 / 7 = 3, so pages run from 0 to 3; an empty
        // list still yields page 0.
        int maxPage = Math.max(0, (values.size() - 1) / rowsPerPage);
        page = Mth.m_14045_(page, 0, maxPage);

        int rowWidth = rowWidth();
        int left = (this.f_96543_ - rowWidth) / 2;
        int first = page * rowsPerPage;
        int last = Math.min(values.size(), first + rowsPerPage);
        for (int index = first; index < last; index++) {
            LegionConfig.EditableValue value = values.get(index);
            int y = TOP_MARGIN + (index - first) * ROW_HEIGHT;
            // Offsets from the row's right edge: the 100-pixel input ends 8 pixels before the
            // 60-pixel Save button.
            int inputX = left + rowWidth - 178;
            int saveX = left + rowWidth - 70;

            EditBox input = new EditBox(
                    this.f_96547_,
                    inputX,
                    y + 15,
                    100,
                    20,
                    Component.m_237113_(value.label()));
            input.m_94199_(32);
            input.m_94144_(value.currentValue().get());
            input.m_257544_(Tooltip.m_257550_(Component.m_237113_(value.path() + "\nRange: " + rangeText(value))));
            m_142416_(input);

            Button saveButton = Button.m_253074_(
                            Component.m_237113_("Save"),
                            button -> saveValue(value, input))
                    .m_252987_(saveX, y + 15, 60, 20)
                    .m_257505_(Tooltip.m_257550_(Component.m_237113_(value.description())))
                    .m_253136_();
            m_142416_(saveButton);

            // Stored so drawRows can place the text to the left of this input.
            visibleRows.add(new ConfigRow(value, input, left, y, rowWidth));
        }

        int center = this.f_96543_ / 2;
        Button previous = Button.m_253074_(Component.m_237113_("<"), button -> changePage(-1))
                .m_252987_(center - 160, this.f_96544_ - 27, 36, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Previous page")))
                .m_253136_();
        // The previous button is inactive on the first page, and next below is inactive on the
        // last.
        previous.f_93623_ = page > 0;
        m_142416_(previous);

        Button done = Button.m_253074_(Component.m_237115_("gui.done"), button -> this.f_96541_.m_91152_(parent))
                .m_252987_(center - 75, this.f_96544_ - 27, 150, 20)
                .m_253136_();
        m_142416_(done);

        Button next = Button.m_253074_(Component.m_237113_(">"), button -> changePage(1))
                .m_252987_(center + 124, this.f_96544_ - 27, 36, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Next page")))
                .m_253136_();
        next.f_93623_ = page < maxPage;
        m_142416_(next);
    }

    private void changePage(int direction) {
        page += direction;
        rebuildConfigWidgets();
    }

    private void saveValue(LegionConfig.EditableValue value, EditBox input) {
        // The raw text goes to the value's apply function. On success the box is refilled from
        // currentValue, so it shows the stored form; on failure the typed text stays for
        // correction.
        LegionConfig.EditResult result = value.apply().apply(input.m_94155_());
        if (result.success()) {
            input.m_94144_(value.currentValue().get());
        }
        setStatus(result);
    }

    private void setStatus(LegionConfig.EditResult result) {
        // Green for success, red for failure.
        int color = result.success() ? 0x7CFC8A : 0xFF6F6F;
        status = Component.m_237113_(result.message())
                .m_130938_(style -> style.m_178520_(color));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: background, title, row text, then the widgets through super, then the page
        // label and status over them.
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);
        drawRows(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, pageLabel(), this.f_96543_ / 2, 25, 0xA0A0A0);
        graphics.m_280653_(this.f_96547_, status, this.f_96543_ / 2, this.f_96544_ - 42, 0xFFFFFF);
    }

    private void drawRows(GuiGraphics graphics) {
        for (ConfigRow row : visibleRows) {
            int textX = row.left() + 8;
            // Text stops 10 pixels short of the input but keeps at least 40 pixels, so on narrow
            // rows it may run under the input.
            int textWidth = Math.max(40, row.input().m_252754_() - textX - 10);
            LegionConfig.EditableValue value = row.value();
            graphics.m_280056_(this.f_96547_, trimToWidth(value.label(), textWidth), textX, row.y() + 4, 0xFFFFFF, false);
            graphics.m_280056_(this.f_96547_, trimToWidth(value.description(), textWidth), textX, row.y() + 18, 0xA0A0A0, false);
            graphics.m_280056_(this.f_96547_, trimToWidth(value.path(), textWidth), textX, row.y() + 32, 0x707070, false);
        }
    }

    private Component pageLabel() {
        int values = LegionConfig.editableValues().size();
        // Uses the same formula as rebuildConfigWidgets so the label matches the enabled state of
        // the buttons.
        int maxPage = Math.max(0, (values - 1) / rowsPerPage());
        return Component.m_237113_("Page " + (page + 1) + " / " + (maxPage + 1));
    }

    private int rowsPerPage() {
        // Example: height 240 gives (240 - 36 - 54) / 48 = 3. At least 3 rows are always shown,
        // even if short screens then push them into the footer.
        return Math.max(3, (this.f_96544_ - TOP_MARGIN - FOOTER_MARGIN) / ROW_HEIGHT);
    }

    private int rowWidth() {
        // Rows are screen width minus 40, clamped between 360 and 700 pixels.
        return Mth.m_14045_(this.f_96543_ - 40, 360, 700);
    }

    private String trimToWidth(String text, int maxWidth) {
        if (this.f_96547_.m_92895_(text) <= maxWidth) {
            return text;
        }

        int suffixWidth = this.f_96547_.m_92895_("...");
        // Room for "..." is reserved, and the text is cut to the remaining width, never below
        // zero.
        return this.f_96547_.m_92834_(text, Math.max(0, maxWidth - suffixWidth)) + "...";
    }

    private static String rangeText(LegionConfig.EditableValue value) {
        if (value.type() == LegionConfig.EditableType.BOOLEAN) {
            return "true / false";
        }

        if (value.type() == LegionConfig.EditableType.STRING) {
            return "text";
        }

        if (value.type() == LegionConfig.EditableType.INTEGER) {
            // Integer ranges are cast so their bounds show without decimals; other numeric types
            // show the raw doubles.
            return (int) value.min() + " - " + (int) value.max();
        }

        return value.min() + " - " + value.max();
    }

    /**
     * Layout of one drawn row: its value, its input box, and the position and width computed
     * during the rebuild.
     */
    private record ConfigRow(
            LegionConfig.EditableValue value,
            EditBox input,
            int left,
            int y,
            int width) {
    }
}
