/*
 * Draws the kingdom screens' shared visuals: icons cut from two texture atlases, panels, title
 * headers, metric and stat cards, coin readouts and a speech bubble. Enum ordinals index atlas
 * cells, so icon() and detailIcon() depend on constant order, and the role, building and check
 * mappings pick icons from those enums. The composite helpers (metric, statTile, managementHeader)
 * build on card, detailIcon and the VillageUiTheme and JournalV3Visuals drawing calls. closeButton
 * draws inside the rectangle from closeBounds, so drawing and hit testing agree, and moneyCentered
 * reuses money under a translated, scaled pose.
 */
package de.raldaro.client.ui;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.registry.ModItems;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/** Icons and panel helpers used by the kingdom screens. */
public final class KingdomUiAssets {
    /**
     * icon() samples ICONS as a 96x96 sheet of 32 px cells.
     */
    public static final Identifier ICONS = Identifier.fromNamespaceAndPath("village-quest", "textures/gui/living_kingdoms/icons.png");
    public static final Identifier SPEECH = Identifier.fromNamespaceAndPath("village-quest", "textures/gui/living_kingdoms/speech_frame.png");
    public static final Identifier MANAGEMENT_FRAME = Identifier.fromNamespaceAndPath("village-quest", "textures/gui/living_kingdoms/management_frame.png");
    /**
     * detailIcon() samples this texture as a 1254x1254 image.
     */
    public static final Identifier MANAGEMENT_ICONS = Identifier.fromNamespaceAndPath("village-quest", "textures/gui/living_kingdoms/management_icons.png");

    /**
     * Constant order is atlas position: ordinal n sits at column n % 3, row n / 3 of the 3x3 ICONS
     * sheet, so the nine constants fill it exactly and reordering them changes which picture is
     * drawn.
     */
    public enum Icon { COUNCIL, INN, MARKET, STOREHOUSE, TRADE, SUPPLY, FRIENDSHIP, VILLAGE_CHECK, SPEECH }
    /**
     * Ordinal n sits at column n % 4, row n / 4 of the 4x4 detail atlas; the five STALL_ constants
     * must stay consecutive because stall() counts forward from STALL_GREEN.
     */
    public enum DetailIcon { THRONE, FOUNDING, STALL_GREEN, STALL_RED, STALL_BLUE, STALL_YELLOW, STALL_LIME, ADULT, BED, JOB, LANTERN, TORCH, ROOF, TABLE, CHAIR, BOOK }

    private KingdomUiAssets() {}

    /**
     * The switch has no default, so each Role constant must be listed here.
     */
    public static Icon role(BuildingScanner.Role role) {
        return switch (role) {
            case COUNCIL -> Icon.COUNCIL;
            case INN -> Icon.INN;
            case MARKET -> Icon.MARKET;
            case STOREHOUSE -> Icon.STOREHOUSE;
        };
    }

    public static void icon(GuiGraphics guiGraphics, Icon icon, int x, int y, int size) {
        // For example FRIENDSHIP has ordinal 6, giving source column 0 and row 2, so the cell at u
        // 0, v 64.
        int index = icon.ordinal();
        VillageUiTheme.blitRegionScaled(guiGraphics, ICONS, x, y, size, size,
                (index % 3) * 32, (index / 3) * 32, 32, 32, 96, 96);
    }

    public static void panel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        // The shadow is drawn first so the board covers it.
        VillageUiTheme.drawPanelShadow(guiGraphics, x, y, width, height);
        VillageUiTheme.drawBoard(guiGraphics, x, y, width, height);
    }

    /** Hit area of the close button in the panel's top-right corner. */
    public record CloseBounds(int x, int y, int width, int height) {
        public boolean contains(int mouseX, int mouseY) {
            // Half-open test: a point at exactly x + width or y + height is outside.
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    public static CloseBounds closeBounds(int panelX, int panelY, int width, int height) {
        // A 20x20 square 5 px in from the right edge and 3 px down; a panel at x 100 with width
        // 200 gives x 275 to 294.
        return new CloseBounds(panelX + width - 25, panelY + 3, 20, 20);
    }

    /** Draws the close button inside the bounds returned by {@link #closeBounds}. */
    public static void closeButton(GuiGraphics guiGraphics, int panelX, int panelY, int width, int height, boolean hovered) {
        CloseBounds bounds = closeBounds(panelX, panelY, width, height);
        JournalV3Visuals.close(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), hovered);
    }

    public static void header(GuiGraphics guiGraphics, net.minecraft.client.gui.Font font, String title, int x, int y, int width) {
        if (font == null) return;
        // The plate spans x + 68 to 68 px short of the right edge; the heading starts 8 px inside
        // it and is 16 px narrower, leaving an 8 px margin on each side.
        int safeWidth = width - 152;
        JournalV3Visuals.titlePlate(guiGraphics, x + 68, y + 7, width - 136);
        JournalV3Visuals.centeredHeading(guiGraphics, font, title, x + 76, y + 16, safeWidth, 1.4F, 0xFF2D1B12);
    }

    /** Management-page heading: an identity icon and the title, centred on a title plate. */
    public static void managementHeader(GuiGraphics guiGraphics, net.minecraft.client.gui.Font font, String title, DetailIcon icon, int x, int y, int width) {
        if (font == null) return;
        int safeWidth = width - 136;
        JournalV3Visuals.titlePlate(guiGraphics, x + 68, y + 3, safeWidth);
        // Shrinks the title to fit the plate minus 44 px without exceeding 1.4; with safeWidth 264
        // and a 200 px title, scale is 220 / 200 = 1.1. Math.max guards an empty title against
        // dividing by zero.
        float scale = Math.min(1.4F, (safeWidth - 44.0F) / Math.max(1, font.width(title)));
        int textWidth = Math.round(font.width(title) * scale);
        // 32 covers the 23 px icon plus the gap before the heading at identityX + 32.
        int totalWidth = textWidth + 32;
        // Centres the icon-and-title group across the full width, not just the plate.
        int identityX = x + (width - totalWidth) / 2;
        // Per-icon vertical offset of the 23 px icon relative to the header.
        int iconOffset = switch (icon) {
            case THRONE, JOB -> 2;
            case LANTERN -> 0;
            case BOOK -> 3;
            default -> -1;
        };
        detailIcon(guiGraphics, icon, identityX, y + iconOffset, 23);
        JournalV3Visuals.heading(guiGraphics, font, title, identityX + 32, y + 10, textWidth + 2, scale, 0xFF2D1B12);
    }

    /** The 1254x1254 atlas holds the detail icons in a 4x4 grid. */
    public static void detailIcon(GuiGraphics guiGraphics, DetailIcon icon, int x, int y, int size) {
        int index = icon.ordinal();
        // Each cell edge is rounded on its own because 1254 / 4 is 313.5, so cells are 313 or 314
        // px wide; index 0 spans 0 to 314, index 1 spans 314 to 627.
        int source0X = Math.round((index % 4) * 1254 / 4.0F);
        int source0Y = Math.round((index / 4) * 1254 / 4.0F);
        int source1X = Math.round(((index % 4) + 1) * 1254 / 4.0F);
        int source1Y = Math.round(((index / 4) + 1) * 1254 / 4.0F);
        VillageUiTheme.blitRegionScaled(guiGraphics, MANAGEMENT_ICONS, x, y, size, size,
                source0X, source0Y, source1X - source0X, source1Y - source0Y, 1254, 1254);
    }

    public static DetailIcon stall(int index) {
        // floorMod wraps any int, including negatives, into the five stall colours: 7 gives
        // STALL_BLUE, -1 gives STALL_LIME.
        return DetailIcon.values()[DetailIcon.STALL_GREEN.ordinal() + Math.floorMod(index, 5)];
    }

    public static DetailIcon buildingIcon(BuildingScanner.Role role) {
        return switch (role) {
            case COUNCIL -> DetailIcon.THRONE;
            case INN -> DetailIcon.LANTERN;
            case MARKET -> DetailIcon.STALL_GREEN;
            case STOREHOUSE -> DetailIcon.JOB;
        };
    }

    public static DetailIcon checkIcon(BuildingScanner.Check check) {
        return switch (check) {
            case LIGHT -> DetailIcon.LANTERN;
            case ROOF -> DetailIcon.ROOF;
            case TABLE, COUNTER -> DetailIcon.TABLE;
            case SEATS -> DetailIcon.CHAIR;
            case BOOKS -> DetailIcon.BOOK;
            case BED -> DetailIcon.BED;
            case BARRELS, CONTAINERS, HANDOVER -> DetailIcon.JOB;
            case WORKSTATION -> DetailIcon.STALL_GREEN;
            // Every Check not listed above falls back to FOUNDING.
            default -> DetailIcon.FOUNDING;
        };
    }

    public static void metric(GuiGraphics guiGraphics, net.minecraft.client.gui.Font font, DetailIcon icon, String label,
                              String value, int x, int y, int width, int height, boolean complete) {
        card(guiGraphics, x, y, width, height, complete);
        // Icons are at most 26 px and shrink on short cards: a height of 20 gives 12.
        int iconSize = Math.min(26, height - 8);
        detailIcon(guiGraphics, icon, x + 5, y + (height - iconSize) / 2, iconSize);
        // Widths passed to ellipsize are divided by the draw scale because the text is measured
        // unscaled; the room is the card minus the icon, its 5 px inset, the 5 px gap and a 7 px
        // right margin.
        VillageUiTheme.drawStringScaled(guiGraphics, font, VillageUiTheme.ellipsize(font, label, (int) ((width - iconSize - 17) / 0.65F)),
                x + iconSize + 10, y + 6, 0xFF3E2918, 0.65F);
        VillageUiTheme.drawStringScaled(guiGraphics, font, VillageUiTheme.ellipsize(font, value, (int) ((width - iconSize - 17) / 0.72F)),
                x + iconSize + 10, y + height - 12, complete ? 0xFF306C42 : 0xFF80694F, 0.72F);
    }

    public static void statTile(GuiGraphics guiGraphics, net.minecraft.client.gui.Font font, DetailIcon icon,
                                String label, String value, int x, int y, int width, int height, boolean hovered) {
        // The hovered flag drives the card's selected highlight.
        card(guiGraphics, x, y, width, height, hovered);
        detailIcon(guiGraphics, icon, x + (width - 28) / 2, y + 5, 28);
        String safeLabel = VillageUiTheme.ellipsize(font, label, (int) ((width - 8) / 0.65F));
        VillageUiTheme.drawStringScaled(guiGraphics, font, safeLabel,
                x + (width - font.width(safeLabel) * 0.65F) / 2.0F, y + 38, 0xFF3E2918, 0.65F);
        // Both strings are centred by scaling their font width by the same factor used to draw
        // them.
        VillageUiTheme.drawStringScaled(guiGraphics, font, value,
                x + (width - font.width(value) * 0.85F) / 2.0F, y + 52, 0xFF3E2918, 0.85F);
    }

    /** Draw an amount of marks as Crowns and Silver Marks (one Crown = ten marks), right-aligned. */
    public static void money(GuiGraphics guiGraphics, net.minecraft.client.gui.Font font,
                             long marks, int right, int y, boolean lightOnDetail) {
        // Negative amounts show as zero; 1234 marks become 123 crowns and 4 silver.
        long safeMarks = Math.max(0, marks);
        long crowns = safeMarks / 10L;
        long silver = safeMarks % 10L;
        String crownText = Long.toString(crowns);
        String silverText = Long.toString(silver);
        float scale = 0.9F;
        // Abbreviate very large crown counts so the text stays short.
        if (crownText.length() > 6) crownText = String.format(Locale.ROOT, "%.1fM", crowns / 1_000_000.0D);
        // Each group is a 12 px coin plus its scaled text, the silver group led by 4 px and the
        // crown group adding a 7 px gap; the crown group is dropped when crowns is 0, so 7 marks
        // shows only a silver coin. Crown counts over six digits were already shortened, 1234567
        // becoming "1.2M".
        int width = (crowns > 0 ? 7 + 12 + Math.round(font.width(crownText) * scale) : 0)
                + 4 + 12 + Math.round(font.width(silverText) * scale);
        // Starting at right minus the total width makes the silver text end near the right edge.
        int x = right - width;
        int colour = lightOnDetail ? 0xFFFFE9BE : 0xFF3E2918;
        if (crowns > 0) {
            coin(guiGraphics, new ItemStack(de.raldaro.registry.ModItems.CROWN), x, y);
            // Text sits 15 px right of its coin and 2 px lower.
            VillageUiTheme.drawStringScaled(guiGraphics, font, crownText, x + 15, y + 2, colour, scale);
            x += 7 + 12 + Math.round(font.width(crownText) * scale);
        }
        coin(guiGraphics, new ItemStack(de.raldaro.registry.ModItems.SILVERMARK), x, y);
        VillageUiTheme.drawStringScaled(guiGraphics, font, silverText, x + 15, y + 2, colour, scale);
    }

    /** Coins and amounts centred within the given width. */
    public static void moneyCentered(GuiGraphics guiGraphics, net.minecraft.client.gui.Font font,
                                     long marks, int x, int y, int width, boolean lightOnDetail) {
        long safeMarks = Math.max(0, marks);
        long crowns = safeMarks / 10L;
        // More than 999,999 means more than six digits, the same cut-off as money(), so both
        // compute the same width.
        String crownText = crowns > 999_999L ? String.format(Locale.ROOT, "%.1fM", crowns / 1_000_000.0D)
                : Long.toString(crowns);
        String silverText = Long.toString(safeMarks % 10L);
        int fullWidth = (crowns > 0 ? 7 + 12 + Math.round(font.width(crownText) * 0.9F) : 0)
                + 4 + 12 + Math.round(font.width(silverText) * 0.9F);
        // Scale the whole group down so it fits the available width.
        float scale = Math.min(1.0F, Math.max(1, width - 8) / (float) Math.max(1, fullWidth));
        Matrix3x2fStack pose = guiGraphics.pose();
        pose.pushMatrix();
        // money() right-aligns at fullWidth / 2, so in these local units the group spans
        // -fullWidth/2 to fullWidth/2 and ends up centred on x + width / 2.
        pose.translate(x + width / 2.0F, y);
        pose.scale(scale, scale);
        money(guiGraphics, font, marks, fullWidth / 2, 0, lightOnDetail);
        pose.popMatrix();
    }

    private static void coin(GuiGraphics guiGraphics, ItemStack stack, int x, int y) {
        Matrix3x2fStack pose = guiGraphics.pose();
        pose.pushMatrix();
        // The push and pop keep the coin's translate and scale from affecting the text drawn after
        // it.
        pose.translate(x, y);
        pose.scale(0.8F, 0.8F); // about 12.8 px
        guiGraphics.renderItem(stack, 0, 0);
        pose.popMatrix();
    }

    public static void card(GuiGraphics guiGraphics, int x, int y, int width, int height, boolean selected) {
        // The first flag is always false; only selection varies.
        VillageUiTheme.drawCard(guiGraphics, x, y, width, height, false, selected);
    }

    public static void section(GuiGraphics guiGraphics, net.minecraft.client.gui.Font font, String title, int x, int y, int width, boolean complete) {
        // A 17 px strip with a 1 px gold border; the inner fill is darker teal when complete.
        guiGraphics.fill(x, y, x + width, y + 17, 0xFF9A783F);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + 16, complete ? 0xFF315D56 : 0xFF526762);
        VillageUiTheme.drawStringScaled(guiGraphics, font,
                VillageUiTheme.ellipsize(font, title, (int) ((width - 14) / 0.78F)), x + 7, y + 5, 0xFFFFE9BE, 0.78F);
    }

    /**
     * A paper speech bubble with a small pointed tail below it. Nothing is drawn
     * when the frame is smaller than 32x26.
     */
    public static void speechFrame(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        if (width < 32 || height < 26) return;
        // The bottom 10 px of the frame are left for the tail.
        int paperBottom = y + height - 10;
        int paperHeight = paperBottom - y;
        int tailCentreX = x + width / 2;
        // Paper body first, then the tail row by row: an outline fill and a
        // narrower paper-coloured fill on top, narrowing towards the tip.
        VillageUiTheme.drawPaper(guiGraphics, x, y, width, paperHeight);
        for (int row = 0; row < 10; row++) {
            // The tail narrows from half 5 on row 0 (13 px outline, 11 px paper) to half 0 on row
            // 9 (3 px outline, 1 px paper).
            int half = (10 - row) / 2;
            // Rows start one pixel above paperBottom, overlapping the paper's last row so no seam
            // shows.
            guiGraphics.fill(tailCentreX - half - 1, paperBottom - 1 + row,
                    tailCentreX + half + 2, paperBottom + row, 0xFF9A6620);
            guiGraphics.fill(tailCentreX - half, paperBottom - 1 + row,
                    tailCentreX + half + 1, paperBottom + row, 0xFFF1D8A2);
        }
    }
}
