/*
 * Shows the scan result and village membership of one building and sends the player's choices to
 * the server as BuildingPayloads.Action messages, each tagged with the view's session and current
 * revision. All server data lives in one View record. updateData swaps it in and moves the
 * remembered traveler and partner selections to the same ids in the new data. Each frame clears
 * the control list, draws the council or anchor page, then draws every open dialog or subpage,
 * which repaints the board and clears the controls so only its own hit areas stay clickable.
 * Clicks are matched against that list. Keys and onClose close one layer at a time before sending
 * CLOSE. Static highlight fields let tickHighlights keep spawning particles at marked blocks after
 * the screen is gone.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.InstructionScroll;
import de.raldaro.client.ui.JournalV3Visuals;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.KingdomUiHints;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.kingdom.KingdomRecognition;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.shrine.VillageBondLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class BuildingScreen extends CompatScreen {
	/**
	 * Tooltip collector for the current frame. render and subpage clear it, the draw helpers fill
	 * it, and it is drawn last so tooltips sit on top.
	 */
	private final KingdomUiHints hints = new KingdomUiHints();
	/**
	 * Prefix for every translation key used here. text() appends a suffix to it, and
	 * data.feedback() is compared against full keys built from it, such as TEXT + "checking".
	 */
	private static final String TEXT =
			"screen.village-quest.building.";
	/**
	 * Panel size in unscaled layout units. Every position is offset from l = (width - W) / 2 + 16
	 * and t = (height - H) / 2 + 10.
	 */
	private static final int W = 448;
	private static final int H = 366;
	private static final int INK = 0xff3e2918;
	private static final int MUTED = 0xff80694f;
	/**
	 * Static so that marks set from this screen outlive it. highlightLevel ties them to the level
	 * they were set in, and tickHighlights clears all three fields once that level is gone or the
	 * tick count reaches zero.
	 */
	private static List<BlockPos> highlights = List.of();
	private static ClientLevel highlightLevel;
	private static int highlightTicks;

	/**
	 * Latest server snapshot. It is only replaced through updateData, which rejects views from
	 * another session and views older than the one held.
	 */
	private BuildingPayloads.View data;
	/**
	 * Click areas rebuilt on every frame. Each overlay clears the list before adding its own, so
	 * buttons hidden under it cannot be clicked.
	 */
	private final List<Control> controls = new ArrayList<>();
	/**
	 * Page of the village chooser, showing four villages per page.
	 */
	private int page;
	private EditBox nameField;
	/**
	 * Non-null while the name dialog is open. Its Kind is the action that saveName sends: FOUND,
	 * CONFIRM or RENAME.
	 */
	private BuildingPayloads.Kind naming;
	private boolean releasing;
	private boolean closed;
	/**
	 * True from the moment a FOUND or CONFIRM name is sent until a view arrives whose feedback is
	 * no longer the "checking" key. While true, Save is disabled.
	 */
	private boolean namingPending;
	private boolean marketEditing;
	private boolean villageEditing;
	private boolean travelEditing;
	private int travelIndex;
	private int travelDetailPage;
	private boolean projectEditing;
	private boolean diplomacyEditing;
	private boolean crisisEditing;
	private final InstructionScroll crisisInstructions = new InstructionScroll();
	private boolean relationEditing;
	private boolean relationHome;
	private boolean relationDetails;
	/**
	 * Chooses the list layout (true) or the network layout (false) of the relations page.
	 */
	private boolean relationList = true;
	private int relationDetailPage;
	private int partnerIndex;
	private int dealType;
	private int dealTerms;
	/**
	 * Tracks an offer that has been sent. A value of -1 means no offer is in flight.
	 * diplomacyAction sets the revision, partner, deal type and deal snapshot. updateData clears
	 * them. tick counts up to 200, and from then on the offer button turns into "reopen".
	 */
	private long offerPendingRevision = -1;
	private int offerPendingTicks;
	private int offerPendingType;
	private UUID offerPendingPartner;
	private BuildingPayloads.Deal offerPendingDeal;
	/**
	 * Market slot being edited, from 0 to 4. placePage pages through candidates three at a time.
	 */
	private int placeSlot;
	private int placePage;
	/**
	 * Index of the check row whose help page is open, or -1 when that page is closed.
	 */
	private int checkHelp = -1;
	/**
	 * Relation contacts shown per group, and wrapped detail lines shown per relation detail page.
	 */
	private static final int RELATION_CONTACTS = 4;
	private static final int RELATION_DETAIL_LINES = 14;

	public BuildingScreen(BuildingPayloads.View data) {
		super(Component.translatable("screen.village-quest.building.title"));
		this.data = data;
	}

	/**
	 * Opens the page named by a key. Each editing flag is set by comparing the key, so any other
	 * key switches those flags off. checkHelp and naming are only ever set here, never cleared.
	 * relationList ends up false only for "relations_net".
	 */
	void selectTourPage(String page) {
		marketEditing = page.equals("places");
		travelEditing = page.equals("travel");
		projectEditing = page.equals("projects");
		relationEditing = page.equals("relations") || page.equals("relations_net");
		relationList = !page.equals("relations_net");
		diplomacyEditing = page.equals("diplomacy");
		crisisEditing = page.equals("crisis");
		villageEditing = page.equals("village_choice");
		releasing = page.equals("release");
		if (page.equals("check_help")) checkHelp = 0;
		if (page.equals("naming")) naming = BuildingPayloads.Kind.RENAME;
	}

	public UUID session() {
		return data.session();
	}

	/**
	 * Accepts a view only from the same session at the same or a newer revision. For example,
	 * revision 7 arriving while 8 is held is dropped, while a second 8 is applied. Selections are
	 * saved by id before the swap and restored after it.
	 */
	public void updateData(BuildingPayloads.View updated) {
		if (!updated.session().equals(session())
				|| updated.revision() < data.revision()) {
			return;
		}
		// A pending offer is cleared only by a strictly newer revision whose entry for the same
		// partner has a deal, at the pending type, that differs from the stored snapshot. If that
		// partner is not on the current diplomacy page, the offer stays pending.
		if (offerPendingRevision >= 0 && updated.revision() > offerPendingRevision
				&& offerPendingPartner != null) {
			updated.diplomacy().partners().stream()
					.filter(p -> p.village().equals(offerPendingPartner))
					.filter(p -> !p.deals().get(offerPendingType).equals(offerPendingDeal))
					.findFirst()
					.ifPresent(p -> {
						offerPendingRevision = -1;
						offerPendingTicks = 0;
						offerPendingPartner = null;
						offerPendingDeal = null;
					});
		}
		// The name dialog closes when the selected village changes. It also closes when the
		// mandate is lost, except for FOUND, which does not need a manageable village.
		if (naming != null
				&& (!updated.selectedVillage().equals(data.selectedVillage())
				|| (naming != BuildingPayloads.Kind.FOUND && !updated.manageable()))) {
			cancelName();
		}
		// A CONFIRM dialog has done its job once the building reports REGISTERED.
		if (naming == BuildingPayloads.Kind.CONFIRM
				&& updated.binding() == BuildingPayloads.Binding.REGISTERED) {
			cancelName();
		}
		// Keeps the pending flag only while the server still reports the "checking" feedback key,
		// which re-enables Save once any other result arrives.
		if ((naming == BuildingPayloads.Kind.FOUND || naming == BuildingPayloads.Kind.CONFIRM)
				&& namingPending) {
			namingPending = updated.feedback().equals(TEXT + "checking");
		}
		// Captures the id of the traveler and of the partner selected before the swap. The index
		// is clamped to the last entry, and NONE is used when the list is empty. The loops below
		// move each index to the same id in the new lists. If the id is gone, the index is left as
		// it is and the render methods clamp it.
		UUID previousTraveler = data.marketLayout().travel().isEmpty()
				? BuildingPayloads.NONE
				: data.marketLayout().travel().get(Math.min(travelIndex,
				data.marketLayout().travel().size() - 1)).person();
		UUID previous = data.diplomacy().partners().isEmpty()
				? BuildingPayloads.NONE
				: data.diplomacy().partners().get(Math.min(partnerIndex,
				data.diplomacy().partners().size() - 1)).village();
		data = updated;
		// Keeps the village page in range. With 5 villages the last page is (5 - 1) / 4 = 1. With
		// 0 villages, Math.max gives page 0.
		page = Math.min(page, Math.max(0, (data.villages().size() - 1) / 4));
		for (int i = 0; i < data.marketLayout().travel().size(); i++) {
			if (data.marketLayout().travel().get(i).person().equals(previousTraveler)) {
				travelIndex = i;
				break;
			}
		}
		for (int i = 0; i < data.diplomacy().partners().size(); i++) {
			if (data.diplomacy().partners().get(i).village().equals(previous)) {
				partnerIndex = i;
				break;
			}
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * While the name field has focus, the inventory key types into it instead of closing the
	 * screen.
	 */
	@Override
	protected boolean suppressInventoryKeyClose() {
		return naming != null && nameField != null && nameField.isFocused();
	}

	@Override
	protected void init() {
		var old = nameField == null ? data.name() : nameField.getValue();
		// Placed inside the light name strip that render fills, so the borderless field appears to
		// sit in that strip.
		nameField = new EditBox(font, (width - W) / 2 + 16 + 64 + 16,
				(height - H) / 2 + 10 + 159, 256, 20,
				Component.translatable(TEXT + "name"));
		// Caps input length only. Whether the name is valid is checked separately through
		// LivingKingdomsState.validName.
		nameField.setMaxLength(96);
		nameField.setBordered(false);
		nameField.setTextColor(INK);
		nameField.setTextShadow(false);
		nameField.setTextColorUneditable(MUTED);
		nameField.setValue(old);
		nameField.setVisible(naming != null);
		addRenderableWidget(nameField);
	}

	/**
	 * Resolves TEXT + suffix with the given format arguments to a plain string.
	 */
	private static String text(String suffix, Object... args) {
		return Component.translatable(TEXT + suffix, args).getString();
	}

	/**
	 * Draws at 0.8 scale, so the ellipsis width is given in unscaled font units as width / 0.8. A
	 * 256-wide slot therefore allows 320 font units.
	 */
	private void line(GuiGraphics g, String value, int x, int y, int width, int color) {
		VillageUiTheme.drawStringScaled(g, font,
				VillageUiTheme.ellipsize(font, value, (int) (width / 0.8f)), x, y,
				color, 0.8f);
	}

	/**
	 * Draws a button, sets its hover tooltip and registers a Control. Special cases are chosen by
	 * comparing the label with translated strings, so they work only while those translations stay
	 * distinct.
	 */
	private void button(
			GuiGraphics g,
			int left,
			int top,
			int x,
			int y,
			int w,
			String label,
			boolean enabled,
			boolean active,
			int mx,
			int my,
			Runnable action
	) {
		// The close label is drawn as the header close icon at fixed bounds. The x, y and w
		// arguments are ignored for it. Its tooltip reads "close" on the main page and "back"
		// while any dialog, subpage or check help is open.
		if (label.equals(text("close"))) {
			var header = KingdomUiAssets.closeBounds(left - 16, top - 10, W, H);
			KingdomUiAssets.closeButton(g, left - 16, top - 10, W, H, header.contains(mx, my));
			if (header.contains(mx, my)) {
				hints.setTooltipForNextFrame(font, Component.literal(
						text(naming == null && !releasing && !marketEditing && !villageEditing
								&& !travelEditing && !projectEditing && !diplomacyEditing && !crisisEditing && !relationEditing && checkHelp < 0 ? "close" : "back")), mx, my);
			}
			controls.add(new Control(header.x(), header.y(), header.width(), enabled,
					action, header.height()));
			return;
		}
		// Tooltip for the scan-range button, giving the box size. For example, horizontal 8 and
		// vertical 4 give 17 × 9 × 17, followed by the raw radii.
		if (label.equals(text(data.range() == BuildingScanner.Range.BASIC ? "extend" : "basic"))
				&& within(mx, my, left + x, top + y + 24, w, 18)) {
			hints.setTooltipForNextFrame(font, Component.literal(text("scan_dimensions",
					2 * data.range().horizontal + 1, 2 * data.range().vertical + 1,
					2 * data.range().horizontal + 1, data.range().horizontal,
					data.range().vertical)), mx, my);
		}
		var shiftedY = y;
		// buttons below the header band are shifted down by the title strip
		if (y >= 42) shiftedY += 24;
		// Hover uses the shifted y, so the hit box matches where the button is actually drawn.
		var hover = within(mx, my, left + x, top + shiftedY, w, 18);
		VillageUiTheme.drawButton(g, font, left + x, top + shiftedY, w, 18, label, enabled, hover,
				active);
		if (hover) {
			String reason = "";
			// A disabled button explains itself. The reason is picked by matching the label
			// against each known action.
			if (!enabled) {
				if (label.equals(text("found"))) reason = foundingNext();
				else if (label.equals(buildingAction())) {
					reason = text(data.feedback().equals(TEXT + "checking") ? "checking"
							: data.selectedVillage().equals(BuildingPayloads.NONE)
							? "auto_no_village"
							: !data.manageable() ? "mandate_required" : "found_missing");
				} else if (label.equals(text("recognition_confirm"))) {
					reason = text(!data.manageable() ? "mandate_required" : "recognition_missing");
				} else if (label.equals(text("save")) && namingPending) {
					reason = text("name_checking");
				} else if (label.equals(text("mark"))) {
					reason = text("check_no_targets");
				} else if (label.equals(text("release"))
						|| label.equals(text("places"))) {
					reason = text("anchor_required");
				}
			}
			hints.setTooltipForNextFrame(font, Component.literal(
					label + (reason.isBlank() ? "" : "\n" + reason)), mx, my);
			if (label.equals(text(data.range() == BuildingScanner.Range.BASIC ? "extend" : "basic"))) {
				hints.setTooltipForNextFrame(font, Component.literal(label + "\n"
						+ text("scan_dimensions", 2 * data.range().horizontal + 1,
						2 * data.range().vertical + 1, 2 * data.range().horizontal + 1,
						data.range().horizontal, data.range().vertical)), mx, my);
			}
		}
		// The click area matches the drawn rectangle, using the default height of 18.
		controls.add(new Control(left + x, top + shiftedY, w, enabled, action));
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		// Each frame starts from an empty control list and no tooltips. Everything clickable is
		// re-added by the draw calls below.
		VillageUiTheme.drawScreenShade(g, width, height);
		controls.clear();
		hints.clear();
		// Mouse coordinates are converted into panel space before any hit testing, and the same
		// conversion is applied in handleMouseClicked and mouseScrolled.
		int mx = responsiveMouseX(mouseX, W, H);
		int my = responsiveMouseY(mouseY, W, H);
		float scale = beginResponsivePanel(g, W, H);
		// The finally block ends the responsive panel even if drawing throws, so the scale set by
		// beginResponsivePanel does not leak.
		try {
			int l = (width - W) / 2 + 16;
			int t = (height - H) / 2 + 10;
			JournalV3Visuals.insetBoard(g, l - 16, t - 10, W, H);
			if (data.role() == BuildingScanner.Role.COUNCIL) renderCouncil(g, l, t, mx, my);
			else renderAnchor(g, l, t, mx, my);
			// The name or release dialog covers the base page. Clearing the controls leaves only
			// the dialog's buttons clickable.
			if (naming != null || releasing) {
				controls.clear();
				subpage(g, l, t, text(naming != null ? "name" : "release"),
						KingdomUiAssets.DetailIcon.THRONE);
				KingdomUiAssets.card(g, l + 62, t + 122, 292, 110, false);
				// Closing the dialog cancels naming and releasing together, whichever one is open.
				button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my, () -> {
					cancelName();
					releasing = false;
				});
				if (naming != null) {
					line(g, text("name"), l + 16 + 64, t + 127 + 10, 256, INK);
					g.fill(l + 64 + 12, t + 142 + 12, l + W - 108, t + 165 + 12, 0xffe2cfab);
					boolean validName = LivingKingdomsState.validName(nameField.getValue());
					// Counts characters after stripping and NFC normalization. A letter typed with
					// a separate combining accent therefore counts as 1.
					String normalized = java.text.Normalizer.normalize(
							nameField.getValue().strip(), java.text.Normalizer.Form.NFC);
					line(g, text("name_count", normalized.codePointCount(0, normalized.length())),
							l + 160 + 84, t + 127 + 10, 92, validName ? MUTED : 0xff9a3d32);
					VillageUiTheme.drawWrappedScaled(g, font,
							text(validName ? "name_help" : "name_invalid"),
							l + 64 + 16, t + 168 + 14, 256, validName ? MUTED : 0xff9a3d32, .72f, 2);
					// Save requires a valid name and no FOUND or CONFIRM request still awaiting
					// its result.
					button(g, l, t, 63 + 16, 171 + 12, 123, text("save"),
							validName && !namingPending, false, mx, my, this::saveName);
					if (naming == BuildingPayloads.Kind.FOUND || naming == BuildingPayloads.Kind.CONFIRM) {
						// Progress text, in order of priority: waiting on the server, then server
						// feedback, then the reason founding is locked, then a general hint.
						var progress = namingPending ? text("name_checking")
								: !data.feedback().isBlank()
								? Component.translatable(data.feedback()).getString()
								: naming == BuildingPayloads.Kind.FOUND && !data.canFound()
								? foundingNext()
								: text("name_submit_hint");
						VillageUiTheme.drawWrappedScaled(g, font, progress, l + 54 + 16, t + 226 + 12,
								276, INK, .72f, 4);
					}
				} else {
					VillageUiTheme.drawWrappedScaled(g, font,
							text("release_question"), l + 64 + 16, t + 127 + 10,
							256, INK, .8f, 4);
					button(g, l, t, 63 + 16, 171 + 12, 123, text("release"), true, false, mx, my, () -> {
						action(BuildingPayloads.Kind.RELEASE);
						releasing = false;
					});
				}
				button(g, l, t, 198 + 16, 171 + 12, 123, text("cancel"), true, false, mx, my, () -> {
					cancelName();
					releasing = false;
				});
			}
			// Subpages are drawn after the base page. Each one repaints the board and resets the
			// controls, so if several flags are set, the one drawn last wins, with check help on
			// top.
			if (villageEditing) renderVillageChoices(g, l, t, mx, my);
			if (marketEditing) renderMarketPlaces(g, l, t, mx, my);
			if (travelEditing) renderMarketTravel(g, l, t, mx, my);
			if (projectEditing) renderProjects(g, l, t, mx, my);
			if (diplomacyEditing) renderDiplomacy(g, l, t, mx, my);
			if (crisisEditing) renderCrisis(g, l, t, mx, my);
			if (relationEditing) renderRelations(g, l, t, mx, my);
			if (checkHelp >= 0) renderCheckHelp(g, l, t, mx, my);
			// Draws the registered widgets, including the name field, over the panel.
			super.render(g, mx, my, delta);
			hints.draw(g, font, l, t, W, H);
		} finally {
			endResponsivePanel(g, scale);
		}
	}

	/**
	 * Clears tooltips from the page underneath and repaints the board, header and content card.
	 * Controls are not cleared here, so callers clear them first.
	 */
	private void subpage(
			GuiGraphics g,
			int l,
			int t,
			String title,
			KingdomUiAssets.DetailIcon icon
	) {
		hints.clear();
		JournalV3Visuals.insetBoard(g, l - 16, t - 10, W, H);
		KingdomUiAssets.managementHeader(g, font, title, icon, l - 16, t - 10, W);
		KingdomUiAssets.card(g, l + 16 + 10, t + 105 - 11, 363, 190, false);
	}

	/**
	 * Layout for non-council buildings: check rows on the left, membership and binding actions on
	 * the right, feedback below the check card.
	 */
	private void renderAnchor(GuiGraphics g, int l, int t, int mx, int my) {
		KingdomUiAssets.managementHeader(
				g,
				font,
				text("role." + data.role().name().toLowerCase(java.util.Locale.ROOT)),
				KingdomUiAssets.buildingIcon(data.role()),
				l - 16,
				t - 10,
				W
		);
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my, this::onClose);
		// Green only when the scan is VALID. Hovering shows the status together with the
		// membership hint.
		line(g, buildingStatus(), l + 18, t + 72, 64 + 316,
				data.status() == BuildingScanner.Status.VALID ? 0xff306c42 : MUTED);
		if (within(mx, my, l + 18, t + 66, 64 + 316, 20)) {
			hints.setTooltipForNextFrame(font, List.of(
				Component.literal(buildingStatus()), Component.literal(membershipHelp())), mx, my);
		}
		KingdomUiAssets.card(g, l + 18, t + 92, 228, 153, false);
		KingdomUiAssets.section(
				g, font, text("building_check"), l + 18, t + 92, 228,
				data.status() == BuildingScanner.Status.VALID);
		// One row per check. Each row also registers a control that opens its help page.
		for (var i = 0; i < data.rows().size(); i++) drawCheckRow(g, l, t, mx, my, i, 228);
		if (data.rows().isEmpty()) {
			VillageUiTheme.drawWrappedScaled(g, font, text("checking"), l + 16 + 10, t + 117 + 3,
					212, MUTED, .8f, 4);
		}

		KingdomUiAssets.card(g, l + 18 + 236, t + 92, 144, 217, false);
		KingdomUiAssets.section(
				g,
				font,
				text("village_membership"),
				l + 18 + 236,
				t + 92,
				144,
				registered()
		);
		var selected = !data.selectedVillage().equals(BuildingPayloads.NONE);
		boolean official = registered();
		VillageUiTheme.drawWrappedScaled(g, font, selected ? data.name() : text("unassigned"),
				l + 244 + 18, t + 117, 128, INK, .8f, 3);
		
		VillageUiTheme.drawWrappedScaled(
				g,
				font,
				membershipHelp(),
				l + 244 + 18,
				t + 144,
				128,
				MUTED,
				.72f,
				5
		);
		// The village chooser appears only when the building is not yet registered and more than
		// one village is in range.
		if (needsVillageChoice()) button(g, l, t, 244 + 18, 168, 128, text("choose_village"),
				true, false, mx, my, () -> villageEditing = true);
		// Confirming needs a selected village, a mandate, a VALID scan and no scan in progress.
		// Once REGISTERED, a confirmation line is shown instead.
		if (data.binding() != BuildingPayloads.Binding.REGISTERED) button(g, l, t, 244 + 18, 190, 128,
				buildingAction(),
				selected && data.manageable() && data.status() == BuildingScanner.Status.VALID
						&& !data.feedback().equals(TEXT + "checking"), false, mx,
				my, () -> action(BuildingPayloads.Kind.CONFIRM));
		else {
			VillageUiTheme.drawWrappedScaled(g, font,
					text("registered_to", data.name()),
					l + 244 + 18, t + 204, 128, 0xff306c42, .75f, 3);
		}
		if (selected && !data.manageable()) button(g, l, t, 244 + 18, 212, 128, text("mandate"),
				true, false, mx, my, () -> action(BuildingPayloads.Kind.MANDATE));
		// Market places can be edited only on a market that is registered or has a changed area.
		if (data.role() == BuildingScanner.Role.MARKET && official) button(g, l, t, 244 + 18, 234, 128,
				text("places"), true, false, mx, my, () -> marketEditing = true);
		if (data.manageable() && official) button(g, l, t, 244 + 18, 256, 128, text("release"),
				true, false, mx, my, () -> releasing = true);
		
		button(g, l, t, 18, 226, 110, text("recheck"), true,
				false, mx, my, () -> action(BuildingPayloads.Kind.RECHECK));
		button(
				g,
				l,
				t,
				18 + 116,
				226,
				112,
				text(data.range() == BuildingScanner.Range.BASIC ? "extend" : "basic"),
				true,
				false,
				mx,
				my,
				() -> action(BuildingPayloads.Kind.EXTEND)
		);
		// Server feedback comes first. Without it, nothing is shown for a valid scan and
		// found_missing is shown otherwise.
		var status = data.feedback().isBlank()
				? data.status() == BuildingScanner.Status.VALID
				? ""
				: text("found_missing")
				: Component.translatable(data.feedback()).getString();
		// When an inn opening message is present it takes the first block, and the feedback moves
		// down from y 277 to 308.
		boolean hasOpening = !data.innOpening().getString().isBlank();
		if (hasOpening) {
			VillageUiTheme.drawWrappedScaled(
					g,
					font,
					data.innOpening().getString(),
					l + 18 + 4,
					t + 276 + 2,
					224 - 4,
					INK,
					.72f,
					3
			);
			if (within(mx, my, l + 18, t + 276, 228, 28)) {
				hints.setTooltipForNextFrame(font, List.of(data.innOpening(),
						Component.translatable("screen.village-quest.inn.opening.conditions")), mx, my);
			}
		}
		int feedbackY = hasOpening ? 308 : 277;
		VillageUiTheme.drawWrappedScaled(
				g,
				font,
				status,
				l + 18 + 4,
				t + feedbackY,
				224 - 4,
				INK,
				.72f,
				4
		);
		if (within(mx, my, l + 18, t + feedbackY - 2, 228, 34)) {
			hints.setTooltipForNextFrame(font, Component.literal(status), mx, my);
		}
	}

	/**
	 * A building with a CHANGED area still counts as registered. Only its area update is
	 * outstanding.
	 */
	private boolean registered() {
		return data.binding() == BuildingPayloads.Binding.REGISTERED
				|| data.binding() == BuildingPayloads.Binding.CHANGED;
	}

	private boolean needsVillageChoice() {
		return !registered() && data.villages().size() > 1;
	}

	/**
	 * Picks the main action label from the binding. The role name is passed as the format
	 * argument, for example "open_building" with the MARKET role text.
	 */
	private String buildingAction() {
		var action = switch (data.binding()) {
			case CHANGED -> "apply_area";
			case ELSEWHERE -> "move_building";
			default -> data.role() == BuildingScanner.Role.COUNCIL
					? "open_council"
					: "open_building";
		};
		return text(action,
				text("role." + data.role().name().toLowerCase(java.util.Locale.ROOT)));
	}

	/**
	 * Registered buildings show ready, checking or repairs based on the scan status. Any other
	 * building shows the raw status key.
	 */
	private String buildingStatus() {
		return registered() ? text(data.status() == BuildingScanner.Status.VALID
				? "registered_ready"
				: data.status() == BuildingScanner.Status.UNKNOWN
				? "registered_checking"
				: "registered_repairs")
				: text("status." + data.status().name().toLowerCase(java.util.Locale.ROOT));
	}

	/**
	 * Membership hint, checked in this order: area pending, saved, no village, ambiguous choice,
	 * mandate missing, and otherwise auto-detected.
	 */
	private String membershipHelp() {
		return text(data.binding() == BuildingPayloads.Binding.CHANGED
				? "area_pending"
				: registered() ? "membership_saved"
				: data.villages().isEmpty() ? "auto_no_village"
				: data.selectedVillage().equals(BuildingPayloads.NONE)
				? "auto_ambiguous"
				: !data.manageable() ? "mandate_required" : "auto_detected");
	}

	/**
	 * Rows are 16 units apart, so row i starts at t + 113 + 16i. Odd rows get a faint stripe, and
	 * each row opens its help page when clicked.
	 */
	private void drawCheckRow(
			GuiGraphics g,
			int l,
			int t,
			int mx,
			int my,
			int i,
			int w
	) {
		var row = data.rows().get(i);
		int y = 89 + i * 16;
		if (i % 2 == 1) {
			g.fill(l + 16 + 4, t + y + 24 - 1, l + 16 + w, t + y + 24 + 15,
					0x18a68c56);
		}
		drawCheckIcon(g, row.check(), l + 18 + 4, t + y + 24 - 1);
		var label = text("check."
				+ row.check().name().toLowerCase(java.util.Locale.ROOT));
		VillageUiTheme.drawWrappedScaled(
				g,
				font,
				label,
				l + 18 + 22,
				t + y + 24,
				w - 72,
				INK,
				.7f,
				2
		);
		line(
				g,
				row.found() + "/" + row.required(),
				l + w - 27,
				t + y + 24 + 3,
				26,
				row.passed() ? 0xff306c42 : 0xff9a3d32
		);
		// The lambda captures this row's index, so a click opens the help page for exactly this
		// row.
		controls.add(new Control(l + 18 + 2, t + y + 24 - 1, w - 4, true, () -> checkHelp = i, 16));
		if (within(mx, my, l + 18 + 2, t + y + 24 - 1, w - 4, 16)) {
			hints.setTooltipForNextFrame(font, List.of(Component.literal(label),
					Component.literal(checkHint(data.role(), row.check())),
					Component.translatable(TEXT + "open_details")), mx, my);
		}
	}

	/**
	 * SEATS and CONTAINERS hints differ by building role and get the role as a prefix. For
	 * example, MARKET with CONTAINERS reads "hint.market.containers", while other checks use
	 * "hint.<check>".
	 */
	public static String checkHint(BuildingScanner.Role role, BuildingScanner.Check check) {
		var key = check.name().toLowerCase(java.util.Locale.ROOT);
		if (check == BuildingScanner.Check.SEATS
				|| check == BuildingScanner.Check.CONTAINERS) {
			key = role.name().toLowerCase(java.util.Locale.ROOT) + "." + key;
		}
		return text("hint." + key);
	}

	/**
	 * Reason text for the Found button: missing parts first, then ready or locked according to
	 * canFound.
	 */
	private String foundingNext() {
		if (data.status() != BuildingScanner.Status.VALID) return text("found_missing");
		return text(data.canFound() ? "found_ready" : "found_locked");
	}

	/**
	 * Founding mode applies when no village is selected and none is known nearby. It swaps the
	 * membership column for population requirements and the main action for Found.
	 */
	private void renderCouncil(GuiGraphics g, int l, int t, int mx, int my) {
		boolean founding = data.selectedVillage().equals(BuildingPayloads.NONE)
				&& data.villages().isEmpty();
		KingdomUiAssets.managementHeader(
				g, font, text("council_title"), KingdomUiAssets.DetailIcon.THRONE,
				l - 16, t - 10, W);
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my, this::onClose);
		VillageUiTheme.drawWrappedScaled(g, font,
				text(founding ? "council_intro"
						: registered() ? "council_registered_intro" : "council_open_intro"),
				l + 16 + 2, t + 79 - 10, 224 + 22, INK, .7f, 2);
		if (needsVillageChoice()) button(g, l, t, 216 + 62, 59 - 15, 120, text("choose_village"),
				true, false, mx, my, () -> villageEditing = true);
		KingdomUiAssets.card(g, l + 18, t + 92, 180, 119, false);
		KingdomUiAssets.card(g, l + 18 + 188, t + 92, 192, 119, false);
		KingdomUiAssets.section(
				g, font, text("building_check"), l + 18, t + 92, 180,
				data.status() == BuildingScanner.Status.VALID);
		KingdomUiAssets.section(
				g, font, text(founding ? "population_later" : "village_membership"),
				l + 18 + 188, t + 92, 192, founding ? data.canFound() : registered());
		for (var i = 0; i < data.rows().size(); i++) drawCheckRow(g, l, t, mx, my, i, 180);
		if (data.rows().isEmpty()) {
			VillageUiTheme.drawWrappedScaled(g, font, text("checking"), l + 16 + 12, t + 117 + 6,
					160, MUTED, .8f, 4);
		}
		if (founding) {
			// Founding needs 3 adults, 3 beds and 1 job site. Counts show "?" and are not treated
			// as passed until the server reports foundingObserved.
			requirement(g, l, t, 68 + 21, KingdomUiAssets.DetailIcon.ADULT, text("require_adults"),
					data.foundingObserved() ? data.adults() + " / 3" : "?",
					data.adults() >= 3 && data.foundingObserved());
			requirement(g, l, t, 88 + 21, KingdomUiAssets.DetailIcon.BED, text("require_beds"),
					data.foundingObserved() ? data.beds() + " / 3" : "?",
					data.beds() >= 3 && data.foundingObserved());
			requirement(g, l, t, 108 + 21, KingdomUiAssets.DetailIcon.JOB, text("require_job"),
					data.foundingObserved() ? data.job() ? "1 / 1" : "0 / 1" : "?",
					data.job() && data.foundingObserved());
			VillageUiTheme.drawWrappedScaled(g, font,
					text("founding_help"), l + 188 + 26, t + 154 + 21, 176, INK, .7f, 4);
			// Picks the tooltip by vertical band inside the requirement block: above t + 131
			// adults, above t + 151 beds, and job otherwise.
			if (within(mx, my, l + 16 + 188 + 6, t + 92 + 19, 184, 58)) {
				hints.setTooltipForNextFrame(
						font,
						Component.literal(text(my < t + 131 ? "found_adults"
								: my < t + 151 ? "found_beds" : "found_job")),
						mx,
						my
				);
			}
		} else {
			KingdomUiAssets.detailIcon(
					g,
					KingdomUiAssets.DetailIcon.THRONE,
					l + 16 + 188 + 10,
					t + 113 + 1,
					24
			);
			VillageUiTheme.drawWrappedScaled(
					g,
					font,
					data.name(),
					l + 16 + 188 + 40,
					t + 113 + 3,
					144,
					INK,
					.8f,
					3
			);
			VillageUiTheme.drawWrappedScaled(
					g,
					font,
					membershipHelp(),
					l + 16 + 188 + 10,
					t + 154 + 1,
					176,
					INK,
					.75f,
					6
			);
		}
		button(g, l, t, 18, 93 + 98, 120, text("recheck"), true, false, mx, my,
				() -> action(BuildingPayloads.Kind.RECHECK));
		button(g, l, t, 18 + 126, 93 + 98, 120,
				text(data.range() == BuildingScanner.Range.BASIC ? "extend" : "basic"), true, false,
				mx, my, () -> action(BuildingPayloads.Kind.EXTEND));

		KingdomUiAssets.section(
				g,
				font,
				text(founding ? "found_step" : registered() ? "building_state" : "open_step"),
				l + 18,
				t + 147 + 93,
				224 + 22,
				registered()
		);
		// Ready means a VALID scan and then either canFound when founding, or a selected,
		// manageable village.
		boolean ready = data.status() == BuildingScanner.Status.VALID && (founding
				? data.canFound() : !data.selectedVillage().equals(BuildingPayloads.NONE)
				&& data.manageable());
		// Founding and UNREGISTERED buildings ask for a name first. Other non-registered bindings,
		// such as CHANGED or ELSEWHERE, send CONFIRM directly.
		if (data.binding() != BuildingPayloads.Binding.REGISTERED) button(g, l, t, 18, 93 + 149,
				224 + 22,
				founding ? text("found") : buildingAction(),
				ready && !data.feedback().equals(TEXT + "checking"), false,
				mx,
				my,
				() -> {
					if (founding) name(BuildingPayloads.Kind.FOUND);
					else if (data.binding() == BuildingPayloads.Binding.UNREGISTERED)
						name(BuildingPayloads.Kind.CONFIRM);
					else action(BuildingPayloads.Kind.CONFIRM);
				}
		);
		else {
			VillageUiTheme.drawWrappedScaled(
					g,
					font,
					text("registered_to", data.name()),
					l + 16 + 6,
					t + 173 + 93,
					224 + 14,
					0xff306c42,
					.8f,
					2
			);
		}
		// Same rule as on the anchor page: server feedback comes first, otherwise a computed hint
		// for the current mode.
		String feedback = data.feedback().isBlank()
				? founding ? foundingNext()
				: registered() ? buildingStatus() : membershipHelp()
				: Component.translatable(data.feedback()).getString();
		VillageUiTheme.drawWrappedScaled(g, font, feedback, l + 16 + 6, t + 196 + 93,
				224 + 14, ready ? 0xff306c42 : INK, .7f, 3);
		if (within(mx, my, l + 18, t + 287, 224 + 22, 25)) {
			hints.setTooltipForNextFrame(font, Component.literal(feedback), mx, my);
		}
		if (founding) {
			KingdomUiAssets.card(g, l + 16 + 262, t + 128 + 93, 120, 88, false);
			VillageUiTheme.drawWrappedScaled(
					g, font, text("found_next"), l + 16 + 270, t + 136 + 93,
					104, INK, .75f, 8);
		} else if (registered()) {
			// With a mandate this button opens projects. Without one it requests the mandate.
			button(g, l, t, 262 + 16, 191, 120, text(data.manageable()
							? "projects" : "mandate"), true, false, mx, my,
					() -> {
						if (data.manageable()) projectEditing = true;
						else action(BuildingPayloads.Kind.MANDATE);
					});
			button(g, l, t, 262 + 16, 211, 120, text("relations"), true, false, mx, my, () -> {
				relationEditing = true;
				relationHome = false;
				relationDetailPage = 0;
			});
			if (data.manageable()) {
				button(g, l, t, 262 + 16, 231, 120, text("rename"), true, false, mx, my,
						() -> name(BuildingPayloads.Kind.RENAME));
				button(g, l, t, 262 + 16, 251, 120, text("release"), registered(), false, mx, my,
						() -> releasing = true);
				button(g, l, t, 262 + 16, 271, 120, text("story_target"), true, false, mx, my,
						() -> action(BuildingPayloads.Kind.REBIND));
			}
		} else if (!data.selectedVillage().equals(BuildingPayloads.NONE) && !data.manageable()) {
			button(g, l, t, 262 + 16, 191, 120, text("mandate"), true, false, mx, my,
					() -> action(BuildingPayloads.Kind.MANDATE));
		}
		if (!founding && !data.manageable() && !data.selectedVillage().equals(BuildingPayloads.NONE)) {
			VillageUiTheme.drawWrappedScaled(g, font,
					text("council_mandate_requirement",
							VillageBondLevel.TRUSTED.label()),
					l + 262 + 24, t + 239, 104, INK, .68f, 8);
		}
	}

	/**
	 * Draws one founding requirement row: icon, label, count and a status pill that is neutral
	 * until observed, green when passed and red when missing. The job row shows a composter item
	 * instead of a detail icon.
	 */
	private void requirement(
			GuiGraphics g,
			int l,
			int t,
			int y,
			KingdomUiAssets.DetailIcon icon,
			String label,
			String count,
			boolean passed
	) {
		if (icon == KingdomUiAssets.DetailIcon.JOB) {
			g.renderItem(new ItemStack(net.minecraft.world.item.Items.COMPOSTER),
					l + 214, t + y + 24 - 2);
		} else KingdomUiAssets.detailIcon(g, icon, l + 214, t + y + 24 - 2, 16);
		line(g, label, l + 235, t + y + 24 + 2, 72, INK);
		line(g, count, l + 311, t + y + 24 + 2, 34,
				passed ? 0xff306c42 : 0xff9a3d32);
		g.fill(l + 348, t + y + 24, l + 391, t + y + 24 + 13,
				!data.foundingObserved() ? 0xffe2cfab
						: passed ? 0xffc0d99f : 0xfff2beaa);
		VillageUiTheme.drawStringScaled(g, font,
				text(!data.foundingObserved() ? "require_checking"
						: passed ? "require_ok" : "require_missing"),
				l + 352,
				t + y + 24 + 4,
				!data.foundingObserved() ? MUTED : passed ? 0xff285b31 : 0xff943e30,
				.65f
		);
	}

	/**
	 * Detail icon for checks that have no item icon. Anything unlisted falls back to JOB.
	 */
	private static KingdomUiAssets.DetailIcon checkIcon(BuildingScanner.Check check) {
		return switch (check) {
			case ENTRY -> KingdomUiAssets.DetailIcon.LANTERN;
			case LIGHT -> KingdomUiAssets.DetailIcon.TORCH;
			case ROOF -> KingdomUiAssets.DetailIcon.ROOF;
			case TABLE -> KingdomUiAssets.DetailIcon.TABLE;
			case SEATS -> KingdomUiAssets.DetailIcon.CHAIR;
			case BOOKS -> KingdomUiAssets.DetailIcon.BOOK;
			case BED -> KingdomUiAssets.DetailIcon.BED;
			default -> KingdomUiAssets.DetailIcon.JOB;
		};
	}

	/**
	 * Checks mapped to an item are drawn with that item. The rest use the 14-unit detail icon from
	 * checkIcon.
	 */
	private static void drawCheckIcon(GuiGraphics g, BuildingScanner.Check check, int x, int y) {
		var item = switch (check) {
			case ENTRY -> net.minecraft.world.item.Items.OAK_DOOR;
			case BARRELS -> net.minecraft.world.item.Items.BARREL;
			case KITCHEN -> net.minecraft.world.item.Items.SMOKER;
			case CONTAINERS -> net.minecraft.world.item.Items.CHEST;
			case COUNTER -> net.minecraft.world.item.Items.OAK_SLAB;
			case WORKSTATION -> net.minecraft.world.item.Items.CRAFTING_TABLE;
			case HANDOVER -> net.minecraft.world.item.Items.HOPPER;
			default -> null;
		};
		if (item == null) KingdomUiAssets.detailIcon(g, checkIcon(check), x, y, 14);
		else g.renderItem(new ItemStack(item), x, y);
	}

	/**
	 * Help page for one check row. If a view update has shortened the rows list, the page closes
	 * itself rather than reading past the end.
	 */
	private void renderCheckHelp(GuiGraphics g, int l, int t, int mx, int my) {
		if (checkHelp >= data.rows().size()) {
			checkHelp = -1;
			return;
		}
		var row = data.rows().get(checkHelp);
		var key = row.check().name().toLowerCase(java.util.Locale.ROOT);
		controls.clear();
		hints.clear();
		JournalV3Visuals.insetBoard(g, l - 16, t - 10, W, H);
		KingdomUiAssets.managementHeader(g, font, text("check." + key), checkIcon(data.rows().get(checkHelp).check()), l - 16, t - 10, W);
		KingdomUiAssets.card(g, l + 18 + 8, t + 105 - 11, 363, 190, false);
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my, () -> checkHelp = -1);
		drawCheckIcon(g, row.check(), l + 19 + 16, t + 92 + 18 - 1);
		// Shows found, required and missing, where missing never drops below zero. For example, 2
		// of 5 shows 3 missing, and 6 of 5 shows 0.
		line(
				g,
				text(
						"check_count",
						row.found(),
						row.required(),
						Math.max(0, row.required() - row.found())
				),
				l + 18 + 44,
				t + 92 + 23 - 1,
				315,
				INK
		);
		line(
				g,
				text(row.passed() ? "require_ok" : "require_missing"),
				l + 18 + 44,
				t + 92 + 37 - 1,
				315,
				row.passed() ? 0xff306c42 : 0xff9a3d32
		);
		VillageUiTheme.drawWrappedScaled(
				g,
				font,
				checkHint(data.role(), row.check()),
				l + 19 + 16,
				t + 92 + 50 - 1,
				340,
				INK,
				.8f,
				6
		);
		// At most four target coordinates are listed, joined with a middle dot.
		var positions = row.targets().isEmpty()
				? text("check_no_targets")
				: text(
				"check_targets",
				String.join(
						" · ",
						row.targets().stream().limit(4).map(BuildingScreen::coordinates).toList()
				)
		);
		VillageUiTheme.drawWrappedScaled(
				g,
				font,
				positions,
				l + 19 + 16,
				t + 92 + 114 - 1,
				340,
				MUTED,
				.75f,
				4
		);
		// Mark is enabled only when the row has target blocks. mark() copies them into the static
		// highlight list.
		button(g, l, t, 19 + 16, 92 + 141 - 1, 340, text("mark"), !row.targets().isEmpty(), false,
				mx, my, () -> mark(checkHelp));
		button(g, l, t, 19 + 16, 92 + 182 - 1, 120, text("back"), true, false, mx, my,
				() -> checkHelp = -1);
	}

	private void openNetworkMap() {
		UiTestTour.command("vq routes");
	}

	/**
	 * Village chooser with four villages per page and one button each. The button for the
	 * currently selected village is drawn as active.
	 */
	private void renderVillageChoices(GuiGraphics g, int l, int t, int mx, int my) {
		controls.clear();
		hints.clear();
		JournalV3Visuals.insetBoard(g, l - 16, t - 10, W, H);
		KingdomUiAssets.managementHeader(g, font, text("village"), KingdomUiAssets.DetailIcon.FOUNDING, l - 16, t - 10, W);
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my,
				() -> villageEditing = false);
		KingdomUiAssets.card(g, l + 22 + 8, t + 98 - 9, 355, 157, false);
		if (data.villages().isEmpty()) {
			VillageUiTheme.drawWrappedScaled(g, font, text("village_none"), l + 36 + 8, t + 16 + 91,
					325, INK, .8f, 4);
		}
		for (int n = 0; n < 4; n++) {
			var i = page * 4 + n;
			if (i >= data.villages().size()) break;
			var choice = data.villages().get(i);
			button(
					g,
					l,
					t,
					36 + 8,
					79 + n * 31,
					327,
					choice.name(),
					true,
					data.selectedVillage().equals(choice.id()),
					mx,
					my,
					() -> {
						// Sends SELECT with the chosen village id and returns to the base page at
						// once, without waiting for the reply.
						action(BuildingPayloads.Kind.SELECT, choice.id(), "");
						villageEditing = false;
					}
			);
		}
		button(g, l, t, 22 + 8, 239, 28, "<", page > 0, false, mx, my,
				() -> page--);
		// Page count rounds up with a minimum of 1. For example, 9 villages give (9 + 3) / 4 = 3
		// pages.
		line(
				g,
				page + 1 + " / " + Math.max(1, (data.villages().size() + 3) / 4),
				l + 82,
				t + 255 + 13,
				80,
				MUTED
		);
		button(g, l, t, 180, 239, 28, ">", (page + 1) * 4 < data.villages().size(),
				false, mx, my, () -> page++);
	}

	/**
	 * Relations page: contact list or network view on the left, summary or paged details on the
	 * right, and paging that steps through groups of four before asking the server for the next
	 * diplomacy page.
	 */
	private void renderRelations(GuiGraphics g, int l, int t, int mx, int my) {
		controls.clear();
		subpage(g, l, t, text("relations"), KingdomUiAssets.DetailIcon.BOOK);
		var diplomacy = data.diplomacy();
		var partners = diplomacy.partners();
		button(g, l, t, 30, 44, 160, text("network_map"), true, false, mx, my,
				this::openNetworkMap);
		button(g, l, t, 200, 44, 69, text("relations_net"), true, !relationList, mx, my,
				() -> relationList = false);
		button(g, l, t, 275, 44, 69, text("relations_list"), true, relationList, mx, my,
				() -> relationList = true);
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my,
				() -> relationEditing = false);
		if (partners.isEmpty()) {
			KingdomUiAssets.card(g, l + 22 + 4, t + 97 - 1, 363, 190, false);
			KingdomUiAssets.section(g, font, text("relations_empty"), l + 34 + 4, t + 109, 339, false);
			VillageUiTheme.drawWrappedScaled(g, font, text("diplomacy_none"), l + 38 + 4, t + 125 + 11,
					330, MUTED, .8f, 5);
			return;
		}
		KingdomUiAssets.card(g, l + 28 - 2, t + 92 + 4, 181, 190, false);
		KingdomUiAssets.card(g, l + 214 + 4, t + 104 - 8, 171, 190, false);
		// The partner list can shrink after an update, so the index is clamped before it is used.
		partnerIndex = Math.min(partnerIndex, partners.size() - 1);
		var partner = partners.get(partnerIndex);
		// Example: with index 5 and 6 partners, group = 1, first = 4, count = 2 and groups = 2.
		int group = partnerIndex / RELATION_CONTACTS;
		int groups = (partners.size() + RELATION_CONTACTS - 1) / RELATION_CONTACTS;
		int first = group * RELATION_CONTACTS;
		int count = Math.min(RELATION_CONTACTS, partners.size() - first);
		// Back is enabled while an earlier local group or an earlier server page exists. Forward
		// works the same way.
		button(g, l, t, 30, 76, 24, "<", group > 0 || diplomacy.page() > 0, false, mx, my, () -> relationPage(-1));
		line(g, text("relations_page_compact", first + 1, first + count), l + 60, t + 106, 111, MUTED);
		button(g, l, t, 179, 76, 24, ">", group + 1 < groups || diplomacy.page() + 1 < diplomacy.pages(), false, mx, my, () -> relationPage(1));
		if (relationList) {
			for (int i = 0; i < count; i++) {
				int index = first + i;
				var row = partners.get(index);
				int x = l + 28 + 2;
				int y = t + 93 + 33 + i * 39;
				boolean selected = !relationHome && partnerIndex == index;
				KingdomUiAssets.card(g, x, y, 173, 36, selected);
				KingdomUiAssets.detailIcon(g, KingdomUiAssets.DetailIcon.FOUNDING, x + 4, y + 8, 18);
				if (selected) g.fill(x + 1, y + 1, x + 3, y + 35, 0xffe2b04d);
				VillageUiTheme.drawWrappedScaled(g, font, row.name(), x + 26, y + 3, 143, INK, .72f, 3);
				VillageUiTheme.drawStringScaled(g, font, text("relation_state."
						+ row.relation().state()), x + 26, y + 28, MUTED, .55f);
				controls.add(new Control(x, y, 173, true, () -> selectRelation(index), 36));
				if (within(mx, my, x, y, 173, 36)) hints.setTooltipForNextFrame(font, List.of(
						Component.literal(row.name()), Component.literal(text("relation_state."
							+ row.relation().state()))), mx, my);
			}
		} else {
			// Network view: the home village card on top and a trunk line down to each contact.
			// Every active deal type (status 2) gets its own line, 2 units apart. Otherwise one
			// line is drawn, red when the relation is strained.
			KingdomUiAssets.card(g, l + 28 + 15, t + 92 + 34, 160, 22, relationHome);
			VillageUiTheme.drawWrappedScaled(g, font, data.name(), l + 32 + 16, t + 95 + 34, 150, INK, .7f, 2);
			controls.add(new Control(l + 28 + 15, t + 92 + 34, 160, true, () -> {
				relationHome = true;
				relationDetailPage = 0;
			}, 22));
			if (within(mx, my, l + 28 + 15, t + 92 + 34, 160, 22)) hints.setTooltipForNextFrame(font,
					Component.literal(data.name()), mx, my);
			for (int i = 0; i < count; i++) {
				int index = first + i;
				var row = partners.get(index);
				int y = t + 92 + 63 + i * 30;
				for (int type = 0; type < 3; type++) {
					if (row.deals().get(type).status() == 2) {
						int color = type == 2 ? 0xff677dac : type == 1 ? 0xff8e743d : 0xff3e795a;
						relationLine(g, l + 28 + 6 + type * 2, t + 45 + 92, l + 28 + 6 + type * 2,
								y + 14, color);
						relationLine(g, l + 28 + 6 + type * 2, y + 14, l + 28 + 16, y + 14, color);
					}
				}
				if (row.deals().stream().noneMatch(d -> d.status() == 2)) {
					var color = row.relation().state().equals("strained") ? 0xffab4d40 : 0xffb3a58c;
					relationLine(g, l + 28 + 6, t + 45 + 92, l + 28 + 6, y + 14, color);
					relationLine(g, l + 28 + 6, y + 14, l + 28 + 16, y + 14, color);
				}
				KingdomUiAssets.card(g, l + 28 + 15, y, 160, 28, !relationHome && partnerIndex == index);
				VillageUiTheme.drawWrappedScaled(g, font, row.name(), l + 32 + 16, y + 3, 150, INK, .7f, 3);
				controls.add(new Control(l + 28 + 15, y, 160, true, () -> selectRelation(index), 28));
				if (within(mx, my, l + 28 + 4, y, 171, 28)) {
					hints.setTooltipForNextFrame(font, List.of(Component.literal(row.name()),
							Component.literal(text("relations_legend"))), mx, my);
				}
			}
		}
		// In the home view the detail panel shows the player's own village instead of the selected
		// partner.
		var title = relationHome ? data.name() : partner.name();
		VillageUiTheme.drawWrappedScaled(g, font, title, l + 196 + 28, t + 102, 160, INK, .75f, 3);
		g.fill(l + 196 + 28, t + 129, l + W - 65, t + 130, 0xffbc9454);
		if (within(mx, my, l + 196 + 24, t + 100, 167, 30)) hints.setTooltipForNextFrame(
				font, Component.literal(title), mx, my);
		if (!relationHome && !relationDetails) {
			line(g, text("relation_state." + partner.relation().state()),
					l + 196 + 28, t + 136, 160, INK);
			var icons = new KingdomUiAssets.DetailIcon[] {KingdomUiAssets.DetailIcon.STALL_GREEN,
				KingdomUiAssets.DetailIcon.JOB, KingdomUiAssets.DetailIcon.ADULT};
			for (int i = 0; i < 3; i++) {
				var deal = partner.deals().get(i);
				KingdomUiAssets.metric(g, font, icons[i], text("diplomacy_type." + i),
						agreementSummary(deal), l + 196 + 28, t + 151 + i * 28, 160, 26,
						deal.status() == 2);
				if (within(mx, my, l + 196 + 28, t + 151 + i * 28, 160, 26)) {
					hints.setTooltipForNextFrame(font, List.of(
							Component.literal(text("diplomacy_type." + i)),
							Component.literal(agreementStatus(deal))), mx, my);
				}
			}
			var route = partner.connection().equals("none") ? text("diplomacy_route_none")
					: Component.translatable("screen.village-quest.trade_route.availability."
					+ partner.connection()).getString();
			VillageUiTheme.drawWrappedScaled(g, font, route, l + 196 + 28, t + 238, 160, MUTED, .7f, 2);
			if (within(mx, my, l + 196 + 28, t + 236, 160, 20)) hints.setTooltipForNextFrame(font,
					Component.literal(route), mx, my);
		} else {
			// Details are wrapped and paged. For example, 30 wrapped lines make (30 + 13) / 14 = 3
			// pages, and the page is clamped into that range each frame.
			var detail = relationHome ? text("relations_scope") : relationDescription(partner);
			var lines = relationLines(font, detail);
			int pages = Math.max(1, (lines.size() + RELATION_DETAIL_LINES - 1) / RELATION_DETAIL_LINES);
			relationDetailPage = Math.max(0, Math.min(relationDetailPage, pages - 1));
			for (int i = 0; i < RELATION_DETAIL_LINES && relationDetailPage * RELATION_DETAIL_LINES + i < lines.size(); i++) {
				VillageUiTheme.drawStringScaled(g, font, lines.get(relationDetailPage * RELATION_DETAIL_LINES + i),
						l + 196 + 28, t + 136 + i * 8, INK, .72f);
			}
			button(g, l, t, 196 + 28, 237, 24, "<", relationDetailPage > 0, false, mx, my,
					() -> relationDetailPage--);
			button(g, l, t, 196 + 165, 237, 24, ">", relationDetailPage + 1 < pages, false, mx, my,
					() -> relationDetailPage++);
		}
		// Toggling details resets to the first page. The toggle is disabled in the home view,
		// which always shows its paged text.
		button(g, l, t, 196 + 58, 237, 100, text(relationDetails ? "relations_summary"
				: "relations_details"), !relationHome, false, mx, my, () -> {
			relationDetails = !relationDetails;
			relationDetailPage = 0;
		});
		button(g, l, t, 30, 267, 173, text("relations_scope_short"), true, relationHome,
				mx, my, () -> {
			relationHome = true;
			relationDetailPage = 0;
		});
		button(g, l, t, 196 + 28, 267, 161, text("diplomacy"), !relationHome, false,
				mx, my, () -> {
					relationEditing = false;
					projectEditing = false;
					diplomacyEditing = true;
				});
	}

	/**
	 * Each newline-separated paragraph is wrapped on its own at 160 units and 0.72 scale. The
	 * result is an immutable list.
	 */
	static List<String> relationLines(Font font, String detail) {
		var result = new ArrayList<String>();
		for (var paragraph : detail.split("\n")) {
			result.addAll(VillageUiTheme.wrapScaledLines(font, paragraph, 160, .72f));
		}
		return List.copyOf(result);
	}

	/**
	 * Status 0 splits into incoming or outgoing. Other statuses use their number as the key
	 * suffix. agreementSummary does the same under a different key prefix.
	 */
	private static String agreementStatus(BuildingPayloads.Deal deal) {
		return text("diplomacy_status." + (deal.status() == 0
				? deal.incoming() ? "incoming" : "outgoing" : Integer.toString(deal.status())));
	}

	private static String agreementSummary(BuildingPayloads.Deal deal) {
		return text("relation_agreement." + (deal.status() == 0
				? deal.incoming() ? "incoming" : "outgoing" : Integer.toString(deal.status())));
	}

	/**
	 * Choosing a contact leaves the home view and returns to the summary on its first page.
	 */
	private void selectRelation(int index) {
		partnerIndex = index;
		relationHome = false;
		relationDetailPage = 0;
		relationDetails = false;
	}

	/**
	 * Handlers run in a fixed order and the first match consumes the key. Crisis instruction
	 * scrolling comes first, then check help, village choice, naming, release, travel and
	 * relations, and last the generic closing of crisis, diplomacy, projects and market.
	 */
	@Override
	public boolean keyPressed(KeyEvent key) {
		if (crisisEditing && crisisInstructions.key(key)) return true;
		if (checkHelp >= 0 && key.key() == 41) {
			checkHelp = -1;
			return true;
		}
		if (villageEditing && key.key() == 41) {
			villageEditing = false;
			return true;
		}
		if (naming != null) {
			if (key.key() == 41) {
				cancelName();
				return true;
			}
			// Key 40 or 88 saves the name even while the field has focus, because this runs before
			// the base class passes keys to widgets.
			if (key.key() == 40 || key.key() == 88) {
				saveName();
				return true;
			}
		}
		if (releasing && key.key() == 41) {
			releasing = false;
			return true;
		}
		if (travelEditing) {
			if (key.key() == 41) {
				travelEditing = false;
				return true;
			}
			// Travel selection wraps with floorMod. Stepping back from 0 with 3 trips lands on 2.
			if (key.key() == 80 || key.key() == 79) {
				int size = data.marketLayout().travel().size();
				if (size > 0) travelIndex = Math.floorMod(
						travelIndex + (key.key() == 80 ? -1 : 1), size);
				travelDetailPage = 0;
				return true;
			}
			if (key.key() == 75 || key.key() == 78) {
				// Only the lower bound is enforced here. renderMarketTravel clamps the page to the
				// last one.
				travelDetailPage = Math.max(0, travelDetailPage + (key.key() == 75 ? -1 : 1));
				return true;
			}
		}
		if (relationEditing) switch (key.key()) {
			case 41 -> {
				relationEditing = false;
				return true;
			}
			// Opens diplomacy only when a partner is selected and not the home view. The key is
			// consumed either way.
			case 40 -> {
				if (!relationHome && !data.diplomacy().partners().isEmpty()) {
					relationEditing = false;
					projectEditing = false;
					diplomacyEditing = true;
				}
				return true;
			}
			case 80, 79 -> {
				relationDetailPage = Math.max(0, relationDetailPage + (key.key() == 80 ? -1 : 1));
				return true;
			}
			case 75, 78 -> {
				int direction = key.key() == 75 ? -1 : 1;
				// Uses the same enablement rule as the on-screen arrows, so the key never pages
				// further than the buttons could.
				if (direction < 0 ? partnerIndex / RELATION_CONTACTS > 0
						|| data.diplomacy().page() > 0
						: (partnerIndex / RELATION_CONTACTS + 1) * RELATION_CONTACTS
						< data.diplomacy().partners().size()
						|| data.diplomacy().page() + 1 < data.diplomacy().pages()) relationPage(direction);
				return true;
			}
			case 81, 82 -> {
				int direction = key.key() == 82 ? -1 : 1;
				// Key selection wraps within the partners loaded for the current server page.
				if (!data.diplomacy().partners().isEmpty()) selectRelation(Math.floorMod(
						partnerIndex + direction, data.diplomacy().partners().size()));
				return true;
			}
			case 43 -> {
				relationList = !relationList;
				return true;
			}
			default -> {
			}
		}
		// Key 41 takes diplomacy back to projects, whereas onClose takes it back to relations.
		if (key.key() == 41) {
			if (crisisEditing) {
				crisisEditing = false;
				return true;
			}
			if (diplomacyEditing) {
				diplomacyEditing = false;
				projectEditing = true;
				return true;
			}
			if (projectEditing) {
				projectEditing = false;
				return true;
			}
			if (marketEditing) {
				marketEditing = false;
				return true;
			}
		}
		return super.keyPressed(key);
	}

	/**
	 * Builds the detail text as newline-separated paragraphs: state, trend, each cause, and a
	 * repair hint. The repair hint receives an empty need when the need is "none".
	 */
	private String relationDescription(BuildingPayloads.Partner partner) {
		var relation = partner.relation();
		var parts = new ArrayList<String>();
		parts.add(text("relation_state." + relation.state()));
		parts.add(text("relation_trend." + relation.trend()));
		for (var cause : relation.causes()) {
			parts.add(text("relation_cause." + cause, relation.repairVillage()));
		}
		parts.add(text("relation_repair." + relation.repair(),
				relation.repairVillage(),
				relation.need().equals("none") ? ""
						: Component.translatable("text.village-quest.village_network.need."
								+ relation.need())));
		return String.join("\n", parts);
	}

	/**
	 * Moves one group. Past either end, the next or previous server page is requested instead.
	 * Example: 6 partners, index 5, direction +1 gives group 2, which equals groups 2, so
	 * diplomacyPage(page + 1) is called.
	 */
	private void relationPage(int direction) {
		int group = partnerIndex / RELATION_CONTACTS + direction;
		int groups = (data.diplomacy().partners().size() + RELATION_CONTACTS - 1) / RELATION_CONTACTS;
		relationHome = false;
		relationDetailPage = 0;
		if (group >= 0 && group < groups) {
			partnerIndex = group * RELATION_CONTACTS;
		} else {
			diplomacyPage(data.diplomacy().page() + direction);
		}
	}

	/**
	 * Plots a line as 1-unit squares with max(|dx|, |dy|) + 1 steps. From (0,0) to (4,2) it fills
	 * (0,0), (1,0), (2,1), (3,1) and (4,2). Math.max(1, steps) turns identical endpoints into a
	 * single square instead of dividing by zero.
	 */
	private static void relationLine(GuiGraphics g, int x, int y, int targetX, int targetY, int color) {
		int steps = Math.max(Math.abs(targetX - x), Math.abs(targetY - y));
		for (int i = 0; i <= steps; i++) g.fill(x + (targetX - x) * i / Math.max(1, steps),
				y + (targetY - y) * i / Math.max(1, steps),
				x + (targetX - x) * i / Math.max(1, steps) + 1,
				y + (targetY - y) * i / Math.max(1, steps) + 1, color);
	}

	private static KingdomUiAssets.DetailIcon recognitionIcon(String key) {
		return switch (key) {
			case "council" -> KingdomUiAssets.DetailIcon.THRONE;
			case "inn" -> KingdomUiAssets.DetailIcon.LANTERN;
			case "market", "two_stands", "three_stands", "four_stands",
					"five_stands", "active_visit" -> KingdomUiAssets.DetailIcon.STALL_GREEN;
			case "voices", "meeting", "aid" -> KingdomUiAssets.DetailIcon.ADULT;
			case "trade", "route_agreement", "two_pairs" -> KingdomUiAssets.DetailIcon.FOUNDING;
			default -> KingdomUiAssets.DetailIcon.JOB;
		};
	}

	/**
	 * Recognition project page. Level 5 is the final state and shows a completion screen. Lower
	 * levels list their requirements in a two-column grid and offer confirmation once nothing is
	 * missing.
	 */
	private void renderProjects(GuiGraphics g, int l, int t, int mx, int my) {
		controls.clear();
		subpage(g, l, t, text("projects"), KingdomUiAssets.DetailIcon.FOUNDING);
		var project = data.recognition();
		button(g, l, t, 263, 44, 90, text("diplomacy"), data.manageable(), false, mx, my, () -> {
			projectEditing = false;
			diplomacyEditing = true;
		});
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my,
				() -> projectEditing = false);
		KingdomUiAssets.section(g, font, text("recognition_status", project.level(), 5,
				text("recognition_level." + project.level())), l + 30, t + 116 - 22,
				355, project.level() >= 5);
		if (project.level() >= 5) {
			KingdomUiAssets.detailIcon(g, KingdomUiAssets.DetailIcon.THRONE,
					l + 165, t + 144, 64);
			VillageUiTheme.drawWrappedScaled(g, font, text("recognition_complete"),
					l + 40, t + 224, 330, INK, .8f, 4);
			return;
		}
		line(g, text("project." + project.level()), l + 30, t + 141 - 22, 355, INK);
		// Sorted so the grid order stays stable from frame to frame.
		var requirements = KingdomRecognition.requirements(project.level()).stream()
				.sorted().toList();
		// A read-only project shows 0 done and every tile as "checking", since its missing list is
		// not applied.
		int done = project.readOnly() ? 0 : requirements.size() - project.missing().size();
		line(g, text("project_progress", done, requirements.size()),
				l + 30, t + 154 - 22, 355, MUTED);
		for (int i = 0; i < requirements.size(); i++) {
			var key = requirements.get(i).name().toLowerCase(java.util.Locale.ROOT);
			boolean passed = !project.readOnly() && !project.missing().contains(key);
			// Two columns 181 units apart and rows 33 units apart. Requirement i = 3 sits in
			// column 1, row 1.
			int x = l + 30 + i % 2 * 181;
			int y = t + 170 - 22 + i / 2 * 33;
			KingdomUiAssets.metric(g, font, recognitionIcon(key), text("recognition_short." + key),
					text(project.readOnly() ? "require_checking"
							: passed ? "require_ok" : "require_missing"), x, y,
					174, 29, passed);
			if (within(mx, my, x, y, 174, 29)) {
				if (key.equals("voices") && !project.readOnly()) {
					var lines = new ArrayList<Component>();
					lines.add(Component.literal(text(project.missingConversations().isEmpty()
							? "conversations_complete" : "conversations_missing")));
					for (var roleKey : project.missingConversations()) {
						lines.add(Component.literal(text("conversation_role." + roleKey)));
					}
					hints.setTooltipForNextFrame(font, lines, mx, my);
				} else {
					hints.setTooltipForNextFrame(font, Component.literal(text("recognition_need." + key)
						+ (key.equals("worksite") ? "\n" + text("worksite_check") : "")), mx, my);
				}
			}
			// Only the worksite tile is clickable. It asks the server for a worksite check when a
			// mandate exists and the project is editable.
			if (key.equals("worksite")) controls.add(new Control(x, y, 174,
					data.manageable() && !project.readOnly(),
					() -> action(BuildingPayloads.Kind.WORKSITE_CHECK), 29));
		}
		boolean ready = data.manageable() && !project.readOnly() && project.missing().isEmpty();
		// The project revision and level are sent with the confirmation, in the name and int
		// fields.
		button(g, l, t, 46 - 16, 267, 355, text("recognition_confirm"), ready, false,
				mx, my, () -> {
					if (!closed && ClientPlayNetworking.canSend(BuildingPayloads.Action.ID)) {
						UiTestTour.send(new BuildingPayloads.Action(session(), data.revision(),
								BuildingPayloads.Kind.PROJECT, data.selectedVillage(),
								Long.toString(project.revision()), project.level()));
					}
				});
	}

	/**
	 * Diplomacy page for one partner: pick a deal type (0 to 2) and terms (0 to 2), see the
	 * current status and reaction, then offer, counter, accept or hold a meeting.
	 */
	private void renderDiplomacy(GuiGraphics g, int l, int t, int mx, int my) {
		controls.clear();
		subpage(g, l, t, text("diplomacy"), KingdomUiAssets.DetailIcon.THRONE);
		var diplomacy = data.diplomacy();
		var partners = diplomacy.partners();
		line(g, text("diplomacy_choose"), l + 46 - 16, t + 82 - 9, 200, INK);
		button(g, l, t, W - 112 - 98, 44, 115, text("crisis_panel"),
				!diplomacy.crisis().phase().equals("none"), false, mx, my,
				() -> crisisEditing = true);
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my, () -> {
			diplomacyEditing = false;
			projectEditing = true;
		});
		if (partners.isEmpty()) {
			VillageUiTheme.drawWrappedScaled(g, font, text("diplomacy_none"), l + 46 - 16, t + 118 - 9, 350,
					MUTED, .8f, 5);
			return;
		}
		partnerIndex = Math.min(partnerIndex, partners.size() - 1);
		var partner = partners.get(partnerIndex);
		// deals() is indexed by deal type, and dealType picks one of its three entries.
		var deal = partner.deals().get(dealType);
		// Stepping past the first partner on this page loads the previous server page. The forward
		// button mirrors this.
		button(g, l, t, 46 - 16, 76, 28, "<", partnerIndex > 0 || diplomacy.page() > 0, false, mx, my, () -> {
			if (partnerIndex > 0) partnerIndex--;
			else diplomacyPage(diplomacy.page() - 1);
		});
		line(g, partner.name(), l + 84 - 16, t + 115 - 9, 273, INK);
		if (within(mx, my, l + 81 - 16, t + 107 - 9, 280, 22)) hints.setTooltipForNextFrame(font,
				Component.literal(partner.name() + "\n" + text("diplomacy_page",
						diplomacy.page() + 1, diplomacy.pages(), partnerIndex + 1, partners.size())), mx, my);
		button(g, l, t, W - 91, 76, 28, ">", partnerIndex + 1 < partners.size()
				|| diplomacy.page() + 1 < diplomacy.pages(), false, mx, my, () -> {
			if (partnerIndex + 1 < partners.size()) partnerIndex++;
			else diplomacyPage(diplomacy.page() + 1);
		});
		for (int i = 0; i < 3; i++) {
			int choice = i;
			int x = l + 46 - 16 + i * 120;
			int y = t + 145 - 11;
			KingdomUiAssets.metric(g, font, new KingdomUiAssets.DetailIcon[] {
					KingdomUiAssets.DetailIcon.STALL_GREEN, KingdomUiAssets.DetailIcon.JOB,
					KingdomUiAssets.DetailIcon.ADULT}[i], text("diplomacy_type." + i),
					text("diplomacy_goal." + i), x, y, 112, 42, dealType == i);
			controls.add(new Control(x, y, 112, true, () -> dealType = choice, 42));
			if (within(mx, my, x, y, 112, 42)) hints.setTooltipForNextFrame(font,
					Component.literal(text("diplomacy_help." + i)), mx, my);
			button(g, l, t, 46 - 16 + i * 120, 162, 112, text("diplomacy_terms." + i),
					true, dealTerms == i, mx, my, () -> dealTerms = choice);
		}
		VillageUiTheme.drawWrappedScaled(g, font,
				text("diplomacy_help." + dealType) + " "
						+ text("diplomacy_terms_help." + dealTerms),
				l + 46 - 16, t + 223 - 11, 355, INK, .7f, 3);
		String status = deal.status() == 0
				? deal.incoming() ? "incoming" : "outgoing" : Integer.toString(deal.status());
		line(g, text("diplomacy_status." + status), l + 46 - 16, t + 254 - 12, 355, INK);
		// For a pending deal with a reaction, the partner's response is worded by personality and
		// reaction and names the preferred terms and need.
		if (deal.status() == 0 && !deal.reaction().equals("none")) {
			var response = text("diplomacy_response."
					+ deal.personality() + "." + deal.reaction(),
					text("diplomacy_terms." + deal.preferred()),
					deal.need().equals("none") ? ""
							: Component.translatable("text.village-quest.village_network.need."
									+ deal.need()));
			line(g, response, l + 46 - 16, t + 266 - 11, 355, MUTED);
			if (within(mx, my, l + 44 - 16, t + 263 - 11, 360, 16)) {
				hints.setTooltipForNextFrame(font, Component.literal(response), mx, my);
			}
		} else if (deal.status() >= 0) {
			line(g, text("diplomacy_current", text("diplomacy_terms." + deal.terms())),
					l + 46 - 16, t + 266 - 11, 355, MUTED);
		}
		String route = partner.connection().equals("none") ? text("diplomacy_route_none")
				: Component.translatable("screen.village-quest.trade_route.availability."
				+ partner.connection()).getString();
		line(g, text("diplomacy_route", route), l + 46 - 16, t + 283 - 11, 355, MUTED);
		boolean editable = data.manageable() && !diplomacy.readOnly();
		// Parsed as dealType 2 and (status 1, or status 3 during a reconciling loyalty crisis). In
		// those cases the meeting buttons replace offer and accept.
		boolean meeting = dealType == 2 && (deal.status() == 1 || deal.status() == 3
				&& diplomacy.crisis().kind().equals("loyalty")
				&& diplomacy.crisis().phase().equals("reconciling"));
		if (meeting) {
			button(g, l, t, 46 - 16, 267, 220, text(partner.meeting()
							? "diplomacy_meeting_confirm" : "diplomacy_meeting_invite"),
					editable, false, mx, my, () -> diplomacyAction(
							BuildingPayloads.Kind.DIPLOMACY_MEETING, partner, deal,
							partner.meeting() ? 1 : 0));
			if (partner.meeting()) button(g, l, t, W - 191, 267, 128,
					text("diplomacy_meeting_cancel"), editable, false, mx, my,
					() -> diplomacyAction(BuildingPayloads.Kind.DIPLOMACY_MEETING,
							partner, deal, 2));
		} else {
			// An unchanged outgoing offer cannot be re-sent unless its reaction is "unknown",
			// which turns the button into a retry.
			boolean outgoing = deal.status() == 0 && !deal.incoming();
			boolean unchanged = outgoing && dealTerms == deal.terms();
			boolean retry = unchanged && deal.reaction().equals("unknown");
			boolean recover = offerPendingRevision >= 0 && offerPendingTicks >= 200;
			// Label priority: reopen after the pending offer times out, then sending, retry, sent,
			// counter, change, and otherwise a plain offer.
			String offerLabel = recover ? "diplomacy_offer_reopen" : offerPendingRevision >= 0
					? "diplomacy_offer_sending" : retry ? "diplomacy_offer_retry"
					: unchanged ? "diplomacy_offer_sent"
					: deal.incoming() ? "diplomacy_counter"
					: outgoing ? "diplomacy_offer_change" : "diplomacy_offer";
			button(g, l, t, 46 - 16, 267, 170,
					text(offerLabel), recover || editable && deal.status() <= 0
					&& offerPendingRevision < 0 && (!unchanged || retry), false, mx, my, () -> {
						// After 200 ticks without a reply, the button closes the session and the
						// screen, so that a fresh view can be opened.
						if (recover) {
							closeSession();
							super.onClose();
						} else {
							diplomacyAction(BuildingPayloads.Kind.DIPLOMACY_OFFER, partner, deal,
									dealType * 3 + dealTerms);
						}
					});
			// The y of t + 291 is the button's drawn position, because button() shifts y 267 by
			// 24.
			if (recover && within(mx, my, l + 46 - 16, t + 291, 170, 18)) {
				hints.setTooltipForNextFrame(font,
						Component.literal(text("diplomacy_offer_reopen_hint")), mx, my);
			}
			if (!recover && outgoing && within(mx, my, l + 46 - 16, t + 291, 170, 18)) {
				hints.setTooltipForNextFrame(font,
						Component.literal(text("diplomacy_offer_next")), mx, my);
			}
			// Accept requires an incoming pending deal whose reaction is "none" or "ready".
			button(g, l, t, W - 233, 267, 170, text("diplomacy_accept"),
					editable && deal.status() == 0 && deal.incoming() && (deal.reaction().equals("none")
							|| deal.reaction().equals("ready")), false, mx, my,
					() -> diplomacyAction(BuildingPayloads.Kind.DIPLOMACY_ACCEPT, partner, deal,
							dealType));
		}
	}

	/**
	 * The selection resets to the first partner right away, before the requested page arrives.
	 */
	private void diplomacyPage(int page) {
		partnerIndex = 0;
		if (!closed && ClientPlayNetworking.canSend(BuildingPayloads.Action.ID)) {
			UiTestTour.send(new BuildingPayloads.Action(session(), data.revision(),
					BuildingPayloads.Kind.DIPLOMACY_PAGE, data.selectedVillage(), "", page));
		}
	}

	/**
	 * Crisis or loyalty crisis panel. The phase decides the instruction text and which choice
	 * buttons appear. The heard bitmask gates some of those choices.
	 */
	private void renderCrisis(GuiGraphics g, int l, int t, int mx, int my) {
		controls.clear();
		subpage(g, l, t, text(data.diplomacy().crisis().kind().equals("loyalty")
				? "loyalty_panel" : "crisis_panel"), KingdomUiAssets.DetailIcon.LANTERN);
		var crisis = data.diplomacy().crisis();
		boolean loyalty = crisis.kind().equals("loyalty");
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my,
				() -> crisisEditing = false);
		if (crisis.phase().equals("none")) return;
		line(g, text("crisis_pair", crisis.host(), crisis.other()),
				l + 46 - 16, t + 112 - 10, 355, INK);
		KingdomUiAssets.section(g, font, text("crisis_phase." + crisis.phase()),
				l + 46 - 16, t + 130 - 10, 355, false);
		var need = Component.translatable("text.village-quest.village_network.need."
				+ crisis.need());
		line(g, text(crisis.competing() ? "crisis_competing" : "crisis_need", need),
				l + 46 - 16, t + 154 - 10, 355, MUTED);
		if (crisis.phase().equals("open") || crisis.phase().equals("aid")) {
			// Remaining ticks are shown in whole units of 1200, rounded up. For example, 1201
			// shows 2, 1200 shows 1 and 0 shows 0.
			line(g, text("crisis_time", (crisis.remaining() + 1199) / 1200),
					l + 46 - 16, t + 174 - 10, 355, MUTED);
		}
		var instruction = text((loyalty ? "loyalty" : "crisis") + "_instruction." + crisis.phase(),
				crisis.host(), crisis.other(), need);
		if (crisis.phase().equals("reconciling")) {
			instruction += " " + text(loyalty && crisis.personality() == 2
					? "loyalty_repair.2" : "crisis_repair." + crisis.personality());
		}
		instruction += "\n\n" + text("crisis_time.rules");
		crisisInstructions.draw(g, font, instruction, l + 46 - 16, t + 196 - 10,
				355, 5, .75f, INK);
		if (within(mx, my, l + 44 - 16, t + 193 - 10, 360, 66)) {
			hints.setTooltipForNextFrame(font, Component.literal(instruction), mx, my);
		}
		boolean editable = data.manageable() && !data.diplomacy().readOnly();
		if (crisis.phase().equals("open")) {
			// Choices 0, 1 and 4 fill slots 0, 1 and 2. In a loyalty crisis, choices other than 4
			// need heard() == 3, meaning both bits are set.
			for (int i : new int[] {0, 1, 4}) {
				int choice = i;
				int slot = i == 4 ? 2 : i;
				button(g, l, t, 46 - 16 + slot * 120, 237, 112, text("crisis_choice." + choice),
						editable && (!loyalty || choice == 4 || crisis.heard() == 3), false, mx, my,
						() -> crisisAction(crisis, choice));
			}
		} else if (crisis.phase().equals("withdrawn")) {
			// A withdrawn crisis can be resolved with choice 2 only once bit 2 of heard is set.
			button(g, l, t, 46 - 16, 237, 355, text("crisis_choice.2"), editable && (crisis.heard() & 2) != 0,
					false, mx, my, () -> crisisAction(crisis, 2));
		} else if (crisis.phase().equals("ready")) {
			button(g, l, t, 46 - 16, 237, 355, text("crisis_choice.3"), editable,
					false, mx, my, () -> crisisAction(crisis, 3));
		}
		line(g, text("crisis_heard", (crisis.heard() & 1) != 0 ? 1 : 0,
				(crisis.heard() & 2) != 0 ? 1 : 0), l + 46 - 16, t + 296 - 10, 355, MUTED);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		int l = (width - W) / 2;
		int t = (height - H) / 2;
		// A scroll is consumed only over the instruction area, and only when the instruction
		// scroll reports that it moved.
		if (crisisEditing && within(responsiveMouseX(x, W, H), responsiveMouseY(y, W, H),
				l + 44 - 16, t + 193 - 10, 360, 44)
				&& crisisInstructions.scroll(vertical)) return true;
		return super.mouseScrolled(x, y, horizontal, vertical);
	}

	private void crisisAction(BuildingPayloads.Crisis crisis, int choice) {
		if (!closed && ClientPlayNetworking.canSend(BuildingPayloads.Action.ID)) {
			UiTestTour.send(new BuildingPayloads.Action(session(), data.revision(),
					BuildingPayloads.Kind.CRISIS_CHOICE, crisis.id(),
					Long.toString(crisis.revision()), choice));
		}
	}

	/**
	 * Sends a diplomacy action. Only one offer can be pending at a time. The pending snapshot is
	 * recorded only when the message can actually be sent.
	 */
	private void diplomacyAction(
			BuildingPayloads.Kind kind,
			BuildingPayloads.Partner partner,
			BuildingPayloads.Deal deal,
			int choice
	) {
		if (kind == BuildingPayloads.Kind.DIPLOMACY_OFFER
				&& offerPendingRevision >= 0) return;
		if (!closed && ClientPlayNetworking.canSend(BuildingPayloads.Action.ID)) {
			if (kind == BuildingPayloads.Kind.DIPLOMACY_OFFER) {
				offerPendingRevision = data.revision();
				offerPendingTicks = 0;
				offerPendingPartner = partner.village();
				offerPendingType = choice / 3;
				offerPendingDeal = deal;
			}
			UiTestTour.send(new BuildingPayloads.Action(session(), data.revision(), kind,
					partner.village(), Long.toString(deal.revision()), choice));
		}
	}

	/**
	 * Market places editor. Five slots across the top show whether they are occupied. The selected
	 * slot shows its current stand, and the candidate list below can assign a stand to it or mark
	 * one in the world.
	 */
	private void renderMarketPlaces(GuiGraphics g, int l, int t, int mx, int my) {
		controls.clear();
		hints.clear();
		JournalV3Visuals.insetBoard(g, l - 16, t - 10, W, H);
		KingdomUiAssets.managementHeader(g, font, text("places"), KingdomUiAssets.DetailIcon.STALL_GREEN, l - 16, t - 10, W);
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my, () -> marketEditing = false);
		VillageUiTheme.drawWrappedScaled(g, font, text("places_intro"), l + 26, t + 58 + 10,
				363, INK, .7f, 1);
		for (int i = 0; i < 5; i++) {
			int index = i;
			// Slots are 74 units apart, so slot i starts at x = 26 + 74i.
			int x = 26 + i * 74;
			boolean selected = placeSlot == i;
			Optional<BuildingPayloads.Stand> occupied = data.marketLayout().assigned().stream()
					.filter(stand -> stand.slot() == index).findFirst();
			VillageUiTheme.drawButton(g, font, l + x, t + 157 - 76, 68, 45, "", true,
					within(mx, my, l + x, t + 157 - 76, 68, 45), selected);
			KingdomUiAssets.detailIcon(g, KingdomUiAssets.stall(i),
					l + x + 22, t + 160 - 76, 24);
			VillageUiTheme.drawStringScaled(g, font, text("place_slot", i + 1),
					l + x + 10, t + 184 - 76, 0xffffe9be, .72f);
			g.fill(l + x + 5, t + 194 - 76, l + x + 63, t + 200 - 76,
					occupied.isPresent() ? 0xff91bc6b : 0xffcbb995);
			VillageUiTheme.drawStringScaled(g, font,
					text(occupied.isPresent() ? "place_assigned" : "place_free"),
					l + x + 9, t + 194 - 76, 0xff294b28, .6f);
			controls.add(new Control(l + x, t + 157 - 76, 68, true, () -> placeSlot = index, 45));
		}
		var assigned = data.marketLayout().assigned().stream()
				.filter(stand -> stand.slot() == placeSlot).findFirst();
		KingdomUiAssets.card(g, l + 26, t + 219 - 87, 363, 25, assigned.isPresent());
		KingdomUiAssets.detailIcon(g, KingdomUiAssets.stall(placeSlot),
				l + 29, t + 221 - 87, 20);
		line(g, text("place_slot", placeSlot + 1) + " · "
						+ text(assigned.isPresent() ? "place_assigned" : "place_free"),
				l + 53, t + 223 - 87, 232, INK);
		VillageUiTheme.drawStringScaled(g, font,
				assigned.map(stand -> text(stand.usable() ? "place_current"
						: "place_pending", coordinates(stand.position()))).orElse(text("place_empty")),
				l + 53, t + 234 - 87, MUTED, .65f);
		button(g, l, t, 294, 198 - 87, 91, text("place_remove"),
				data.manageable() && assigned.isPresent(), false, mx, my,
				() -> placeAction(BuildingPayloads.Kind.PLACE_REMOVE, 0));
		KingdomUiAssets.section(g, font, text("places_available"), l + 26, t + 249 - 87, 363, false);
		if (within(mx, my, l + 26, t + 249 - 87, 363, 17)) {
			hints.setTooltipForNextFrame(font, Component.literal(text("places_hint")), mx, my);
		}
		var candidates = data.marketLayout().candidates();
		// Keeps the page within the candidates, three per page. With 0 candidates it stays on page
		// 0.
		placePage = Math.min(placePage, Math.max(0, (candidates.size() - 1) / 3));
		for (int n = 0; n < 3; n++) {
			int index = placePage * 3 + n;
			if (index >= candidates.size()) break;
			var place = candidates.get(index);
			int y = 158 + n * 34;
			// A candidate is "current" only when all three of its positions match the stand
			// assigned to the selected slot.
			boolean current = assigned.filter(value -> samePlace(value, place)).isPresent();
			// A candidate conflicts when another slot already uses its position, counter or
			// container. Assigning is then disabled, and the tooltip names that slot.
			Optional<BuildingPayloads.Stand> used = data.marketLayout().assigned().stream()
					.filter(value -> value.slot() != placeSlot && (value.position().equals(place.position())
							|| value.counter().equals(place.counter())
							|| value.container().equals(place.container())))
					.findFirst();
			KingdomUiAssets.card(g, l + 26, t + y + 24, 363, 32, current);
			KingdomUiAssets.detailIcon(g, KingdomUiAssets.stall(current ? placeSlot : index),
					l + 29, t + y + 24 + 5, 21);
			VillageUiTheme.drawStringScaled(g, font, text("place_candidate", index + 1,
							coordinates(place.position())), l + 54, t + y + 24 + 3, INK, .72f);
			VillageUiTheme.drawStringScaled(g, font, text("place_counter",
					coordinates(place.counter())), l + 54, t + y + 24 + 13, MUTED, .65f);
			VillageUiTheme.drawStringScaled(g, font, text("place_container",
					coordinates(place.container())), l + 54, t + y + 24 + 22, MUTED, .65f);
			// Marks the stand, counter and container for 200 ticks through the static highlight
			// fields, which tickHighlights consumes.
			button(g, l, t, 240, y + 7, 65, text("place_mark"), true, false, mx, my, () -> {
				highlights = List.of(place.position(), place.counter(), place.container());
				highlightLevel = minecraft.level;
				highlightTicks = 200;
			});
			button(g, l, t, 312, y + 7, 73, text(current ? "place_assigned"
							: "place_assign"), data.manageable() && !current && used.isEmpty(), current,
					mx, my, () -> placeAction(BuildingPayloads.Kind.PLACE_ASSIGN, index));
			if (within(mx, my, l + 26, t + y + 24, 363, 32)) {
				var detail = new ArrayList<Component>(List.of(
						Component.translatable(TEXT + "place_candidate", index + 1,
								coordinates(place.position())),
						Component.translatable(TEXT + "place_counter",
								coordinates(place.counter())),
						Component.translatable(TEXT + "place_container",
								coordinates(place.container()))));
				used.ifPresent(value -> detail.add(Component.translatable(
						TEXT + "place_conflict", value.slot() + 1)));
				hints.setTooltipForNextFrame(font, detail, mx, my);
			}
		}
		if (candidates.isEmpty()) VillageUiTheme.drawWrappedScaled(g, font, text("places_none"),
				l + 28 + 2, t + 197 - 4, 352, MUTED, .8f, 7);
		button(g, l, t, 28 + 2, 273 - 4, 28, "<", placePage > 0, false, mx, my,
				() -> placePage--);
		// Page count rounds up in threes with a minimum of 1. For example, 7 candidates give 3
		// pages.
		line(g, placePage + 1 + " / " + Math.max(1, (candidates.size() + 2) / 3),
				l + 82, t + 302 - 4, 80, MUTED);
		button(g, l, t, 180, 273 - 4, 28, ">",
				(placePage + 1) * 3 < candidates.size(), false, mx, my, () -> placePage++);
		button(g, l, t, 196 + 22, 273 - 4, 166, text("travel_title"), true, false, mx, my,
				() -> travelEditing = true);
	}

	private static boolean samePlace(BuildingPayloads.Stand assigned, BuildingPayloads.Stand candidate) {
		return assigned.position().equals(candidate.position())
				&& assigned.counter().equals(candidate.counter())
				&& assigned.container().equals(candidate.container());
	}

	/**
	 * Travel page: one trip at a time with home and host cards, a direction arrow and paged detail
	 * text. Trips are cycled with wrap-around.
	 */
	private void renderMarketTravel(GuiGraphics g, int l, int t, int mx, int my) {
		controls.clear();
		subpage(g, l, t, text("travel_title"), KingdomUiAssets.DetailIcon.STALL_BLUE);
		button(g, l, t, W - 72, 10, 24, text("close"), true, false, mx, my,
				() -> travelEditing = false);
		var trips = data.marketLayout().travel();
		// The list can shrink after an update, so the index is clamped. Math.max keeps it at 0
		// when the list is empty.
		travelIndex = Math.min(travelIndex, Math.max(0, trips.size() - 1));
		if (trips.isEmpty()) {
			VillageUiTheme.drawWrappedScaled(g, font, text("travel_empty"), l + 46 - 16, t + 126 - 8,
					350, MUTED, .8f, 7);
		} else {
			var trip = trips.get(travelIndex);
			boolean returning = trip.phase().equals("returning");
			KingdomUiAssets.card(g, l + 44 - 14, t + 114 - 12, 145, 27,
					trip.phase().equals("home"));
			KingdomUiAssets.card(g, l + W - 209, t + 114 - 12, 145, 27,
					trip.phase().equals("stay") || trip.phase().equals("evening"));
			line(g, trip.home(), l + 50 - 14, t + 124 - 12, 133, INK);
			line(g, trip.host(), l + W - 203, t + 124 - 12, 133, INK);
			relationLine(g, l + 192 - 14, t + 127 - 12, l + 250 - 14, t + 127 - 12,
					trip.paused() ? MUTED : 0xff56824b);
			line(g, returning ? "<" : " >", l + 216 - 14, t + 120 - 12, 20, INK);
			VillageUiTheme.drawWrappedScaled(g, font, text("travel_phase." + trip.phase()),
					l + 46 - 16, t + 149 - 12, 350, trip.paused() ? 0xff9a3d32 : INK, .8f, 2);
			// Remaining ticks are shown in units of 20, rounded up. For example, 41 shows 3. A
			// paused trip away from home shows the paused line instead.
			var lines = List.of(text("travel_person", trip.name()),
					text("travel_between", trip.home(), trip.host()),
					trip.paused() && !trip.phase().equals("home") ? text("travel_paused")
							: trip.remaining() > 0
							? text("travel_time", (trip.remaining() + 19) / 20) : text("places_daytime"),
					trip.late() ? text("travel_late") : text("travel_routine"),
					text("travel_route"));
			var wrapped = travelLines(font, lines);
			// Seven wrapped lines per detail page, rounded up. The page is clamped when the text
			// gets shorter.
			int pages = Math.max(1, (wrapped.size() + 7 - 1) / 7);
			travelDetailPage = Math.min(travelDetailPage, pages - 1);
			for (int i = 0; i < 7 && travelDetailPage * 7 + i < wrapped.size(); i++) {
				VillageUiTheme.drawStringScaled(g, font, wrapped.get(travelDetailPage * 7 + i),
						l + 46 - 16, t + 168 - 12 + i * 10, INK, .8f);
			}
			button(g, l, t, 302 - 16, 223 - 12, 24, "<", travelDetailPage > 0, false, mx, my,
					() -> travelDetailPage--);
			line(g, text("travel_detail_pages"), l + 230, t + 241, 50, MUTED);
			line(g, travelDetailPage + 1 + "/" + pages, l + 316, t + 241, 38, MUTED);
			button(g, l, t, 376 - 16, 223 - 12, 24, ">", travelDetailPage + 1 < pages,
					false, mx, my, () -> travelDetailPage++);
			if (within(mx, my, l + 44 - 16, t + 116 - 12, 356, 126)) {
				hints.setTooltipForNextFrame(font, Component.literal(
						text("travel_phase." + trip.phase()) + "\n" + String.join("\n", lines)), mx, my);
			}
			if (trips.size() > 1) button(g, l, t, 46 - 16, 251 - 12, 28, "<", true, false, mx, my,
					() -> {
						travelIndex = Math.floorMod(travelIndex - 1, trips.size());
						travelDetailPage = 0;
					});
			line(g, text("travel_trader_page", travelIndex + 1, trips.size()),
					l + 65, t + 280 - 12, 110, MUTED);
			if (trips.size() > 1) button(g, l, t, 180, 251 - 12, 28, ">", true,
					false, mx, my, () -> {
						travelIndex = (travelIndex + 1) % trips.size();
						travelDetailPage = 0;
					});
		}
	}

	/**
	 * Wraps each paragraph to 350 units at 0.8 scale, then splits any line that is still too wide
	 * code point by code point, so an unbroken long word cannot overflow. An empty string follows
	 * each paragraph as a spacer.
	 */
	static List<String> travelLines(Font font, List<String> paragraphs) {
		var result = new ArrayList<String>();
		for (var paragraph : paragraphs) {
			for (var line : VillageUiTheme.wrapScaledLines(font, paragraph, 350, .8f)) {
				var part = new StringBuilder();
				for (int codepoint : line.codePoints().toArray()) {
					var glyph = new String(Character.toChars(codepoint));
					if (!part.isEmpty() && font.width(part + glyph) * .8f > 350) {
						result.add(part.toString());
						part.setLength(0);
					}
					part.append(glyph);
				}
				if (!part.isEmpty()) result.add(part.toString());
			}
			result.add("");
		}
		return List.copyOf(result);
	}

	private static String coordinates(BlockPos position) {
		return position.getX() + ", " + position.getY() + ", " + position.getZ();
	}

	/**
	 * Sends the selected slot as text and the candidate index as the int field. PLACE_REMOVE
	 * passes 0 for the index.
	 */
	private void placeAction(BuildingPayloads.Kind kind, int candidate) {
		if (!closed && ClientPlayNetworking.canSend(BuildingPayloads.Action.ID)) {
			UiTestTour.send(new BuildingPayloads.Action(session(), data.revision(), kind,
					data.selectedVillage(), Integer.toString(placeSlot), candidate));
		}
	}

	/**
	 * Opens the name dialog, filled with the current name or, when that is blank, the default
	 * name. The cursor goes to the end and the field takes focus.
	 */
	private void name(BuildingPayloads.Kind kind) {
		naming = kind;
		namingPending = false;
		nameField.setValue(data.name().isBlank() ? text("default_name") : data.name());
		nameField.setVisible(true);
		nameField.moveCursorToEnd(false);
		setInitialFocus(nameField);
	}

	/**
	 * Hides the field, removes its focus and clears screen focus, so keys go back to the screen
	 * handlers.
	 */
	private void cancelName() {
		naming = null;
		namingPending = false;
		if (nameField != null) {
			nameField.setVisible(false);
			nameField.setFocused(false);
		}
		setFocused(null);
	}

	/**
	 * Sends the name only when the dialog is open, the session is active, nothing is pending, the
	 * name is valid and the channel can send. FOUND and CONFIRM then wait for feedback, while
	 * RENAME closes the dialog at once.
	 */
	private void saveName() {
		if (naming == null || nameField == null || closed || namingPending) return;
		if (!LivingKingdomsState.validName(nameField.getValue())
				|| !ClientPlayNetworking.canSend(BuildingPayloads.Action.ID)) return;
		action(naming, data.selectedVillage(), nameField.getValue());
		if (naming == BuildingPayloads.Kind.FOUND || naming == BuildingPayloads.Kind.CONFIRM) {
			namingPending = true;
		} else {
			cancelName();
		}
	}

	private void action(BuildingPayloads.Kind kind) {
		action(kind, data.selectedVillage(), "");
	}

	/**
	 * Every action carries the session and the revision the player saw. Nothing is sent after
	 * CLOSE or while the channel is unavailable.
	 */
	private void action(BuildingPayloads.Kind kind, UUID target, String name) {
		if (closed || !ClientPlayNetworking.canSend(BuildingPayloads.Action.ID)) return;
		UiTestTour.send(new BuildingPayloads.Action(session(), data.revision(), kind,
				target, name, 0));
	}

	/**
	 * Only button 1 is matched against the controls, and other buttons go to the base class. The
	 * first control under the cursor consumes the click even when disabled. Iterating a copy keeps
	 * actions from disturbing the loop.
	 */
	@Override
	protected boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		if (click.button() != 1) return super.handleMouseClicked(click, doubled);
		var x = responsiveMouseX(click.x(), W, H);
		var y = responsiveMouseY(click.y(), W, H);
		for (var control : List.copyOf(controls)) {
			if (within(x, y, control.x, control.y, control.width, control.height)) {
				if (control.enabled) control.action.run();
				return true;
			}
		}
		// A click outside every control goes to the name field while naming, using panel
		// coordinates.
		if (naming != null) {
			var adjusted = new MouseButtonEvent(x, y, click.buttonInfo());
			return nameField.mouseClicked(adjusted, doubled);
		}
		return false;
	}

	@Override
	public void tick() {
		super.tick();
		// Counts up to 200 and then stops, which is the point where the offer button switches to
		// reopen.
		if (offerPendingRevision >= 0 && offerPendingTicks < 200) offerPendingTicks++;
	}

	/**
	 * Closes one layer at a time. Check help closes first, then the crisis, diplomacy (back to
	 * relations), projects, travel, market, village and relations pages. Only when nothing is open
	 * does it send CLOSE and leave. An open name or release dialog is cancelled on its own.
	 */
	@Override
	public void onClose() {
		if (checkHelp >= 0) {
			checkHelp = -1;
			return;
		}
		if (naming == null && !releasing) {
			if (crisisEditing) {
				crisisEditing = false;
				return;
			}
			if (diplomacyEditing) {
				diplomacyEditing = false;
				relationEditing = true;
				return;
			}
			if (projectEditing) {
				projectEditing = false;
				return;
			}
			if (travelEditing) {
				travelEditing = false;
				return;
			}
			if (marketEditing) {
				marketEditing = false;
				return;
			}
			if (villageEditing) {
				villageEditing = false;
				return;
			}
			if (relationEditing) {
				relationEditing = false;
				return;
			}
			closeSession();
			super.onClose();
			return;
		}
		cancelName();
		releasing = false;
	}

	/**
	 * Sends CLOSE when the screen is replaced without onClose. closeSession sends at most once.
	 */
	@Override
	public void removed() {
		closeSession();
		super.removed();
	}

	/**
	 * The closed flag stops repeat CLOSE messages and blocks every later action.
	 */
	private void closeSession() {
		if (!closed) {
			action(BuildingPayloads.Kind.CLOSE);
			closed = true;
		}
	}

	/**
	 * Highlights the targets of one check row for 200 ticks in the current level. Nothing is
	 * marked when no level is loaded.
	 */
	private void mark(int row) {
		if (minecraft.level == null) return;
		highlights = data.rows().get(row).targets();
		highlightLevel = minecraft.level;
		highlightTicks = 200;
	}

	/**
	 * Called with the client each tick. Highlights are cleared when the level changes or time runs
	 * out. The post-decrement tests the old value, so 200 ticks give bursts at 200, 190 and so on
	 * down to 10, which is 20 bursts, and the next call clears them. Blocks in unloaded chunks are
	 * skipped.
	 */
	public static void tickHighlights(Minecraft client) {
		if (client.level == null || client.level != highlightLevel || highlightTicks <= 0) {
			clearHighlights();
			return;
		}
		if (highlightTicks-- % 10 == 0) {
			for (var position : highlights) {
				if (client.level.hasChunkAt(position)) {
					client.level.addParticle(
							ParticleTypes.HAPPY_VILLAGER,
							position.getX() + .5,
							position.getY() + .8,
							position.getZ() + .5,
							0,
							.03,
							0
					);
				}
			}
		}
	}

	public static void clearHighlights() {
		highlights = List.of();
		highlightLevel = null;
		highlightTicks = 0;
	}

	/**
	 * Half-open bounds: x == left counts as inside and x == left + w does not, so touching boxes
	 * never both match.
	 */
	private static boolean within(
			int x,
			int y,
			int left,
			int top,
			int w,
			int h
	) {
		return x >= left && x < left + w && y >= top && y < top + h;
	}

	/**
	 * Click area recorded while drawing. Height comes last so the shorter constructor can default
	 * it to the standard button height of 18.
	 */
	private record Control(
			int x,
			int y,
			int width,
			boolean enabled,
			Runnable action,
			int height
	) {
		Control(int x, int y, int width, boolean enabled, Runnable action) {
			this(x, y, width, enabled, action, 18);
		}
	}
}
