/*
 * Builds client screens filled with fixed sample data, one screen per UI tour step. create()
 * switches on the step's family string, and the step's state string picks a variant within that
 * family. Each branch builds a payload record from literals, translatable sample texts and a few
 * values read from economy and quest services, then passes it to the screen's constructor. Some
 * branches then call a tour-selection method on the new screen. The private helpers build the
 * larger payloads; building(), standing() and nodes() are each reused by more than one branch, and
 * no mutable state is shared between calls.
 */
package de.raldaro.client.screen;

import de.raldaro.commands.UiTestFixtures;
import de.raldaro.commands.UiTestTourSteps;
import de.raldaro.economy.CurrencyService;
import de.raldaro.economy.DeliveryEconomy;
import de.raldaro.economy.ProsperityBranch;
import de.raldaro.economy.ProsperityService;
import de.raldaro.economy.QuestExperienceService;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.kingdom.MarketPricePolicy;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.network.MarketPayloads;
import de.raldaro.network.Payloads;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.network.RewardPayloads;
import de.raldaro.network.VillageCheckPayload;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.pilgrim.PilgrimContractService;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.weekly.WeeklyQuestGenerator;
import de.raldaro.quest.weekly.WeeklyQuestService;
import de.raldaro.registry.ModItems;
import de.raldaro.reputation.ReputationViewService;
import de.raldaro.shop.ShopService;
import de.raldaro.shrine.VillageBondLevel;
import de.raldaro.village.VillageLifeState;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Holds only static factories; the private constructor keeps it from being instantiated.
 */
final class UiTestTourScreens {
    private UiTestTourScreens() {
    }

    /**
     * Every visible string goes through a translatable component, so the client's language file
     * supplies the text and fills in args at render time.
     */
    private static net.minecraft.network.chat.Component text(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable(key, args);
    }

    /**
     * Prefixes the key for tour-only placeholder texts, e.g. sample("village") looks up
     * "screen.village-quest.ui_tour.sample.village". Several branches pass the raw state here, so
     * each such state also needs a sample translation key.
     */
    private static net.minecraft.network.chat.Component sample(String key) {
        return text("screen.village-quest.ui_tour.sample." + key);
    }

    /**
     * Returns a new screen on every call. Branches that call state.equals or toUpperCase throw
     * NullPointerException when the step has no state. A family not listed here reaches the
     * default branch and throws IllegalArgumentException.
     */
    static CompatScreen create(UiTestTourSteps.Step step) {
        String state = step.state();
        return switch (step.family()) {
            case "journal" -> {
                // Only the state "quests_reset" builds the journal in its completed-daily form.
                // The same state string is then passed on to pick the section, and the reputation
                // panel always gets the neutral, non-amends standing.
                JournalScreen screen = new JournalScreen(journal(state.equals("quests_reset")));
                screen.selectTourSection(state);
                screen.updateReputation(standing(false));
                yield screen;
            }
            case "prosperity" -> {
                // The balance 240 given here is also the limit that economySection() and
                // collection() use to mark entries affordable, so the enabled entries match what
                // this balance could pay for. The sections appear in this fixed order.
                ProsperityScreen screen = new ProsperityScreen(new Payloads.EconomyPayload(
                        0,
                        240L,
                        List.of(sample("village")),
                        List.of(
                                economySection("prosperity", "prosperity_overview", "project_market", sample("market")),
                                economySection("commission", "commission", "commission", text("screen.village-quest.prosperity.section.commission")),
                                economySection("services", "service_village_festival", "service_village_festival", text("screen.village-quest.prosperity.service.village_festival")),
                                economySection("collection", "collection", "prestige_guild_banner", text("screen.village-quest.prosperity.section.collection")),
                                economySection("statistics", "economy_statistics", "economy_statistics", text("screen.village-quest.prosperity.statistics.title"))
                        )));
                // No section has the id "upgrades", so that state falls back to the "prosperity"
                // section. Every other state, such as "statistics", is used directly as a section
                // id.
                screen.selectTourSection(state.equals("upgrades") ? "prosperity" : state);
                yield screen;
            }
            case "questmaster" -> {
                QuestMasterScreen screen = new QuestMasterScreen(quest(state));
                // Only "weekly_reset" opens the weekly tab. That matches quest(), which builds
                // only a weekly entry for that state and only daily entries otherwise.
                screen.selectTourCategory(state.equals("weekly_reset") ? "weekly" : "daily");
                yield screen;
            }
            case "pilgrim" -> {
                // The contract preview comes from the pilgrim service; its fields are copied one
                // by one into the screen's view record, with the boolean slot forced to true.
                var contract = PilgrimContractService.previewHedgerowContract();
                // The two offer prices are read from ShopService.offer(...).price() instead of
                // being written out, so the tour shows whatever those offers currently price.
                PilgrimTradeScreen screen = new PilgrimTradeScreen(new PilgrimTradeScreen.PilgrimTradeData(
                        -1,
                        sample("merchant"),
                        240L,
                        1_200,
                        List.of(
                                new PilgrimTradeScreen.TradeView(
                                        "shelf",
                                        text("text.village-quest.shop.offer.decor_chiseled_bookshelf.title"),
                                        text("text.village-quest.shop.offer.decor_chiseled_bookshelf.description"),
                                        ShopService.offer("decor_chiseled_bookshelf").price(),
                                        new ItemStack(Items.CHISELED_BOOKSHELF)
                                ),
                                new PilgrimTradeScreen.TradeView(
                                        "camp",
                                        text("text.village-quest.shop.offer.road_camp_kit.title"),
                                        text("text.village-quest.shop.offer.road_camp_kit.description"),
                                        ShopService.offer("road_camp_kit").price(),
                                        new ItemStack(Items.CAMPFIRE)
                                )
                        ),
                        List.of(new PilgrimTradeScreen.PilgrimContractView(
                                contract.contractId(),
                                contract.title(),
                                contract.status(),
                                contract.descriptionLines(),
                                contract.objectiveLines(),
                                contract.rewardLines(),
                                contract.actionLabel(),
                                true,
                                contract.previewStack()
                        ))
                ));
                // Selects the contract panel only for the state "contract"; every other state
                // leaves it unselected.
                screen.selectTourContract(state.equals("contract"));
                yield screen;
            }
            case "caravan" -> {
                CaravanMasterScreen screen = new CaravanMasterScreen(UiTestFixtures.caravan(state));
                screen.updateReputation(standing(false));
                yield screen;
            }
            // The journey, notice board and wayshrine fixtures come from UiTestFixtures, keyed by
            // the state.
            case "noticejourney" -> new NoticeJourneyScreen(UiTestFixtures.journey(state));
            // The state is upper-cased with Locale.ROOT so the result does not depend on the
            // user's locale, then resolved with valueOf. A state that names no VillageBondLevel
            // constant makes valueOf throw IllegalArgumentException.
            case "noticeboard" -> new GuildNoticeBoardScreen(UiTestFixtures.noticeBoard(VillageBondLevel.valueOf(state.toUpperCase(Locale.ROOT))));
            // Only "owner" builds the wayshrine in its owner variant.
            case "wayshrine" -> new WayshrineScreen(UiTestFixtures.wayshrine(state.equals("owner")));
            // Only the state "active" fills the carried-cargo slots with 8 bread; any other state
            // leaves them as ItemStack.EMPTY and 0. The state is also used as a sample key for the
            // status text. The one offer's reward is computed by DeliveryEconomy.regionalReward
            // for 8 bread with 304 as the third argument.
            case "dispatch" -> new RegionalDispatchScreen(new VillageNetworkPayloads.RegionalDispatchPayload(
                    0,
                    64,
                    0,
                    sample("village"),
                    sample(state),
                    sample("journey"),
                    state.equals("active") ? new ItemStack(Items.BREAD) : ItemStack.EMPTY,
                    state.equals("active") ? 8 : 0,
                    false,
                    true,
                    List.of(new VillageNetworkPayloads.RegionalDispatchOfferData(
                            10_000,
                            sample("village"),
                            new ItemStack(Items.BREAD),
                            8,
                            4,
                            DeliveryEconomy.regionalReward(Items.BREAD, 8, 304)
                    ))
            ));
            // The two nodes sit at (0, 0) and (144, -48), and the line's point list repeats
            // exactly these coordinates, so the drawn route runs from node to node. The
            // destination list is taken from the owner wayshrine fixture.
            case "routes" -> new TradeRouteMapScreen(new Payloads.TradeRouteMapPayload(
                    0,
                    text("screen.village-quest.trade_route.title"),
                    sample("journey"),
                    List.of(
                            new Payloads.TradeRouteNodeData(0, sample("homestead"), 0, 0, true, true, 0),
                            new Payloads.TradeRouteNodeData(1, sample("village"), 144, -48, false, false, 0)
                    ),
                    List.of(new Payloads.TradeRouteLineData(
                            10_000,
                            0,
                            sample("journey"),
                            0,
                            sample("active"),
                            sample("available"),
                            84,
                            62,
                            false,
                            false,
                            false,
                            false,
                            net.minecraft.network.chat.Component.empty(),
                            net.minecraft.network.chat.Component.empty(),
                            0L,
                            sample("market"),
                            net.minecraft.network.chat.Component.empty(),
                            net.minecraft.network.chat.Component.empty(),
                            "Rowan",
                            "",
                            "",
                            "",
                            List.of(
                                    new Payloads.TradeRoutePointData(0, 0, false),
                                    new Payloads.TradeRoutePointData(144, -48, false)
                            ),
                            152L,
                            160L,
                            160L,
                            2L,
                            1,
                            false
                    )),
                    List.of(),
                    List.of(),
                    UiTestFixtures.wayshrine(true).destinations(),
                    List.of()
            ));
            // Uses the same node list that journal() passes into the journal data.
            case "guildpath" -> new GuildPathScreen(new Payloads.GuildPathPayload(-1, 240L, nodes()));
            case "market" -> {
                // The session UUID is fixed, so every market tour step shows the same session.
                UUID session = new UUID(24L, 25L);
                // The flag is set by the state "limited". When it is set, the barrel row gets
                // stock 0 and no seller, the view's stock value drops from 32 to 0, and the last
                // field changes from 7200 to 600.
                boolean limited = state.equals("limited");
                // One all-zero adjustment record is shared by all four rows.
                MarketPricePolicy.Adjustment adjustment = new MarketPricePolicy.Adjustment(0, 0, 0, 0, 0);
                // The first three rows fill the first UUID/long pair with UUID(1, n) and a count
                // and leave the second pair as NONE/0. "need_wheat" does the reverse and also
                // swaps the two int fields: 0 and 4 instead of 2 and 0. In the "limited" state
                // only the barrel row is changed.
                List<MarketPayloads.Row> rows = List.of(
                        new MarketPayloads.Row(
                                "barrel",
                                BuiltInRegistries.ITEM.getKey(Items.BARREL),
                                8,
                                limited ? 0 : 2,
                                0,
                                adjustment,
                                limited ? MarketPayloads.NONE : new UUID(1L, 1L),
                                limited ? 0L : 8L,
                                MarketPayloads.NONE,
                                0L
                        ),
                        new MarketPayloads.Row(
                                "oak_fence",
                                BuiltInRegistries.ITEM.getKey(Items.OAK_FENCE),
                                32,
                                2,
                                0,
                                adjustment,
                                new UUID(1L, 2L),
                                7L,
                                MarketPayloads.NONE,
                                0L
                        ),
                        new MarketPayloads.Row(
                                "hay",
                                BuiltInRegistries.ITEM.getKey(Items.HAY_BLOCK),
                                16,
                                2,
                                0,
                                adjustment,
                                new UUID(1L, 3L),
                                9L,
                                MarketPayloads.NONE,
                                0L
                        ),
                        new MarketPayloads.Row(
                                "need_wheat",
                                BuiltInRegistries.ITEM.getKey(Items.WHEAT),
                                32,
                                0,
                                4,
                                adjustment,
                                MarketPayloads.NONE,
                                0L,
                                new UUID(1L, 4L),
                                1L
                        )
                );
                // The view takes plain Strings, so getString() resolves the sample texts once, at
                // construction time, in the language active at that moment.
                MarketScreen screen = new MarketScreen(new MarketPayloads.View(
                        session,
                        0L,
                        true,
                        true,
                        sample("merchant").getString(),
                        sample("village").getString(),
                        sample("market").getString(),
                        1,
                        limited ? 0L : 32L,
                        16,
                        3,
                        0,
                        rows,
                        MarketPayloads.Feedback.UPDATED,
                        limited ? 600L : 7200L
                ));
                // Only the "details" state opens the detail panel; all other market states show
                // the default view.
                if (state.equals("details")) {
                    screen.selectTourDetails();
                }
                yield screen;
            }
            case "trust" -> {
                // The screen has no parent here. Only the "amends" state builds the standing with
                // a negative value and an open case.
                ReparationScreen screen = trustPreview(null, state.equals("amends"));
                // Tab indices: "amends" gives 1, "resettlement" gives 2, anything else gives 0.
                // "resettlement" keeps the non-amends standing from the line above.
                screen.selectTourTab(state.equals("amends") ? 1 : state.equals("resettlement") ? 2 : 0);
                yield screen;
            }
            // Shows a single valid council marker at the origin and reuses the council rows from
            // building().
            case "villagecheck" -> new VillageCheckScreen(new VillageCheckPayload(
                    "minecraft:overworld",
                    List.of(new VillageCheckPayload.Marker(
                            BlockPos.ZERO,
                            BuildingScanner.Status.VALID,
                            BuildingScanner.Role.COUNCIL,
                            sample("village").getString(),
                            building("council").rows(),
                            false
                    )),
                    new UUID(32L, 33L),
                    true
            ));
            case "building" -> {
                // The same state both picks the building role inside building() and names the page
                // to select.
                BuildingScreen screen = new BuildingScreen(building(state));
                screen.selectTourPage(state);
                yield screen;
            }
            // The friends view is built entirely by FriendsQuestPreview from the state.
            case "friends" -> new FriendsQuestScreen(FriendsQuestPreview.view(state));
            // Offers two reward choices with "work" preselected, and passes null as the second
            // constructor argument.
            case "reward" -> new VanillaRewardScreen(
                    new RewardPayloads.View(
                            new UUID(34L, 35L),
                            "daily",
                            List.of(
                                    new RewardPayloads.Choice("work", List.of(sample("description")), 12L, List.of(new ItemStack(Items.IRON_PICKAXE))),
                                    new RewardPayloads.Choice("supplies", List.of(sample("objective")), 8L, List.of(new ItemStack(Items.BREAD, 16)))
                            ),
                            "work"
                    ),
                    null
            );
            // The admin journal takes plain strings, so the sample texts are resolved here with
            // getString().
            case "adminjournal" -> new AdminJournalScreen(List.of(sample("description").getString(), sample("objective").getString()));
            default -> throw new IllegalArgumentException("Unknown UI tour family: " + step.family());
        };
    }

    /**
     * Maps the page name to a role; "founding" and any page not listed fall through to COUNCIL.
     * The role then decides the check list, and "founding" separately turns the view into its
     * unregistered form.
     */
    private static BuildingPayloads.View building(String page) {
        BuildingScanner.Role role = switch (page) {
            case "inn" -> BuildingScanner.Role.INN;
            case "storehouse" -> BuildingScanner.Role.STOREHOUSE;
            case "market_anchor", "places", "travel" -> BuildingScanner.Role.MARKET;
            default -> BuildingScanner.Role.COUNCIL;
        };
        boolean founding = page.equals("founding");
        // Covers each of the four roles the switch above can produce. COUNCIL gets six checks, INN
        // eight, MARKET four and STOREHOUSE six.
        List<BuildingScanner.Check> checks = switch (role) {
            case COUNCIL -> List.of(BuildingScanner.Check.ENTRY, BuildingScanner.Check.LIGHT, BuildingScanner.Check.ROOF, BuildingScanner.Check.TABLE, BuildingScanner.Check.SEATS, BuildingScanner.Check.BOOKS);
            case INN -> List.of(BuildingScanner.Check.ENTRY, BuildingScanner.Check.LIGHT, BuildingScanner.Check.ROOF, BuildingScanner.Check.TABLE, BuildingScanner.Check.SEATS, BuildingScanner.Check.BARRELS, BuildingScanner.Check.KITCHEN, BuildingScanner.Check.BED);
            case MARKET -> List.of(BuildingScanner.Check.ENTRY, BuildingScanner.Check.LIGHT, BuildingScanner.Check.COUNTER, BuildingScanner.Check.CONTAINERS);
            case STOREHOUSE -> List.of(BuildingScanner.Check.ENTRY, BuildingScanner.Check.LIGHT, BuildingScanner.Check.ROOF, BuildingScanner.Check.CONTAINERS, BuildingScanner.Check.WORKSTATION, BuildingScanner.Check.HANDOVER);
        };
        // Every check passes. SEATS gets 5 in both numeric fields and all other checks get 1, each
        // with one position at BlockPos.ZERO; a council page therefore shows six passing rows, one
        // of them reading 5/5 seats.
        List<BuildingPayloads.Row> rows = checks.stream()
                .map(check -> new BuildingPayloads.Row(check, true, check == BuildingScanner.Check.SEATS ? 5 : 1, check == BuildingScanner.Check.SEATS ? 5 : 1, List.of(BlockPos.ZERO)))
                .toList();
        // The same stand instance is placed in both stand lists of the layout.
        BuildingPayloads.Stand stand = new BuildingPayloads.Stand(0, new BlockPos(1, 64, 1), new BlockPos(1, 64, 2), new BlockPos(2, 64, 1), true);
        BuildingPayloads.MarketLayout layout = new BuildingPayloads.MarketLayout(0L, List.of(stand), List.of(stand), List.of(
                new BuildingPayloads.Travel(new UUID(42L, 43L), sample("merchant").getString(), sample("homestead").getString(), sample("village").getString(), "outbound", 1_200, false, false)
        ));
        // Three fixed deals, the last one holding -1 in its first two fields.
        List<BuildingPayloads.Deal> deals = List.of(
                new BuildingPayloads.Deal(0L, 2, 0, false),
                new BuildingPayloads.Deal(0L, 0, 1, true),
                new BuildingPayloads.Deal(-1L, -1, 0, false)
        );
        // A single trading partner with a fixed UUID and an "improving" relation that lists trade
        // and delivery.
        BuildingPayloads.Partner partner = new BuildingPayloads.Partner(new UUID(44L, 45L), sample("homestead").getString(), 0L, deals, "active", true, new BuildingPayloads.Relation("trading", "improving", List.of("trade", "delivery"), "none", "none"));
        // One open crisis linking the sample village and homestead.
        BuildingPayloads.Crisis crisis = new BuildingPayloads.Crisis(new UUID(46L, 47L), 0L, sample("village").getString(), sample("homestead").getString(), "open", "granary_pantry", 2_400, 1, 0, false);
        // When founding is true, both owner UUID slots become NONE, the two flags flip, the
        // village name is empty, the choice list is empty and the binding is UNREGISTERED.
        // Otherwise the choice list offers the same UUID(38, 39) that fills the first slot.
        return new BuildingPayloads.View(
                new UUID(36L, 37L), 0L, true, new BlockPos(0, 64, 0), role, BuildingScanner.Range.BASIC, BuildingScanner.Status.VALID,
                founding ? BuildingPayloads.NONE : new UUID(38L, 39L), 0L,
                founding ? BuildingPayloads.NONE : new UUID(40L, 41L), 0L,
                !founding, founding, 0, 0, false,
                founding ? "" : sample("village").getString(),
                rows,
                founding ? List.of() : List.of(new BuildingPayloads.Choice(new UUID(38L, 39L), sample("village").getString())),
                "",
                layout,
                new BuildingPayloads.Recognition(0L, 0, List.of("population", "voices", "trade", "freight"), false),
                new BuildingPayloads.Diplomacy(0, 1, List.of(partner), false, crisis),
                true,
                founding ? BuildingPayloads.Binding.UNREGISTERED : BuildingPayloads.Binding.REGISTERED
        );
    }

    /**
     * Takes one of three paths. "prosperity" returns one row per ProsperityBranch. "collection"
     * returns four fixed prestige entries. Every other id returns a single entry with the id
     * "tour" built from entryIcon and title. The first two paths return before entryIcon and title
     * are read.
     */
    private static Payloads.EconomySectionData economySection(String id, String icon, String entryIcon, net.minecraft.network.chat.Component title) {
        if (id.equals("prosperity")) {
            List<Payloads.EconomyEntryData> rows = new java.util.ArrayList<>();
            // Every branch is shown at rank 0. Each row lists the rank 0 benefit and the rank 1
            // benefit as the next one, and the branch's next-rank cost comes from the service with
            // null arguments. A row is enabled only when that cost is at most the 240 tour
            // balance.
            for (ProsperityBranch branch : ProsperityBranch.values()) {
                int rank = 0;
                long cost = ProsperityService.nextRankCost(null, null, branch);
                rows.add(new Payloads.EconomyEntryData(
                        "prosperity:" + branch.id(),
                        branch.icon(),
                        branch.title(),
                        CurrencyService.formatBalance(cost),
                        List.of(branch.benefit(rank), text("screen.village-quest.prosperity.next_benefit", branch.benefit(rank + 1))),
                        cost,
                        text("screen.village-quest.prosperity.invest"),
                        cost <= 240L,
                        false
                ));
            }
            // The section title key is built from the id, e.g.
            // "screen.village-quest.prosperity.section.prosperity".
            return new Payloads.EconomySectionData(id, text("screen.village-quest.prosperity.section." + id), icon, rows);
        }
        if (id.equals("collection")) {
            return new Payloads.EconomySectionData(id, text("screen.village-quest.prosperity.section.collection"), icon, List.of(
                    collection("livery_forest", "prestige_caravan_livery_forest", 8),
                    collection("guild_banner", "prestige_guild_banner", 12),
                    collection("mapmaker_crest", "prestige_mapmaker_crest", 14),
                    collection("market_pavilion", "prestige_market_pavilion", 18)
            ));
        }
        // "statistics" is the only id on this path whose entry is disabled. It also takes the
        // default cost of 0 and an empty action label.
        boolean available = !id.equals("statistics");
        // "commission" costs the bookshelf offer price plus the commission fee, and "services"
        // costs the village festival service.
        long cost = switch (id) {
            case "commission" -> ShopService.offer("decor_chiseled_bookshelf").price() + ProsperityService.commissionFee(null, null);
            case "services" -> ProsperityService.VillageService.VILLAGE_FESTIVAL.cost();
            case "collection" -> 80L;
            case "prosperity" -> ProsperityService.nextRankCost(null, null, ProsperityBranch.MARKET);
            default -> 0L;
        };
        return new Payloads.EconomySectionData(id, text("screen.village-quest.prosperity.section." + id), icon, List.of(
                new Payloads.EconomyEntryData(
                        "tour",
                        entryIcon,
                        title,
                        CurrencyService.formatBalance(cost),
                        id.equals("prosperity")
                                ? List.of(ProsperityBranch.MARKET.benefit(0), text("screen.village-quest.prosperity.next_benefit", ProsperityBranch.MARKET.benefit(1)))
                                : List.of(id.equals("services")
                                ? text("screen.village-quest.prosperity.service.village_festival.description")
                                : id.equals("collection")
                                ? text("screen.village-quest.prosperity.collection.guild_banner.description")
                                : sample("description")),
                        cost,
                        available ? id.equals("prosperity") ? text("screen.village-quest.prosperity.invest")
                        : text(id.equals("services") ? "screen.village-quest.prosperity.service.buy" : "screen.village-quest.prosperity.collection.buy")
                        : net.minecraft.network.chat.Component.empty(),
                        available,
                        false
                )
        ));
    }

    /**
     * Cost is ten times the crown count: 8, 12, 14 and 18 crowns give 80, 120, 140 and 180. All
     * four stay at or under 240, so every collection entry is enabled against the tour balance.
     */
    private static Payloads.EconomyEntryData collection(String id, String icon, int crowns) {
        long cost = 10L * crowns;
        return new Payloads.EconomyEntryData(
                "collection:" + id,
                icon,
                text("screen.village-quest.prosperity.collection." + id),
                CurrencyService.formatBalance(cost),
                List.of(text("screen.village-quest.prosperity.collection." + id + ".description")),
                cost,
                text("screen.village-quest.prosperity.collection.buy"),
                cost <= 240L,
                false
        );
    }

    /**
     * Also reachable from other screens in this package, which pass their own parent. The support
     * entry uses the same overworld village key, (350, -200), as standing().
     */
    static ReparationScreen trustPreview(net.minecraft.client.gui.screens.Screen parent, boolean amends) {
        return new ReparationScreen(new ReputationPayloads.InteractionPayload(
                ReputationPayloads.NONE,
                true,
                true,
                standing(amends),
                List.of(new ReputationPayloads.SupportView(ReputationPayloads.NONE, new VillageLifeState.VillageKey("minecraft:overworld", 350, -200), false, false, false)),
                ""
        ), parent);
    }

    /**
     * Eleven guild path nodes with tiers 0 to 2, in this display order, shared by the guild path
     * screen and the journal.
     */
    static List<Payloads.GuildPathNodeData> nodes() {
        return List.of(
                node("ledger", ModItems.CARAVAN_LEDGER, "caravan_ledger", 2),
                node("surveyor_compass", ModItems.SURVEYORS_COMPASS, "surveyors_compass", 2),
                node("starreach_ring", ModItems.STARREACH_RING, "starreach_ring", 1),
                node("merchant_seal", ModItems.MERCHANT_SEAL, "merchant_seal", 1),
                node("shepherd_flute", ModItems.SHEPHERD_FLUTE, "shepherd_flute", 2),
                node("apiarist_smoker", ModItems.APIARISTS_SMOKER, "apiarists_smoker", 1),
                node("lens", ModItems.CARTOGRAPHERS_LENS, "cartographers_lens", 1),
                node("sigil", ModItems.WAYFARERS_SIGIL, "wayfarers_sigil", 0),
                node("wayshrine", ModItems.GUILD_WAYSHRINE, "guild_wayshrine", 0),
                node("notice_board", ModItems.GUILD_NOTICE_POST, "guild_notice_post", 1),
                node("courier_satchel", ModItems.GUILD_COURIERS_SATCHEL, "guild_couriers_satchel", 0)
        );
    }

    /**
     * A null item gives an empty icon instead of failing. Only "wayshrine" and "notice_board" take
     * the "block." key prefix; e.g. node("lens", ..., "cartographers_lens", 1) looks up the name
     * "item.village-quest.cartographers_lens".
     */
    private static Payloads.GuildPathNodeData node(String id, Item item, String itemId, int tier) {
        ItemStack icon = item == null ? ItemStack.EMPTY : new ItemStack(item);
        String itemType = id.equals("wayshrine") || id.equals("notice_board") ? "block" : "item";
        return new Payloads.GuildPathNodeData(
                id,
                icon,
                text(itemType + ".village-quest." + itemId),
                text("screen.village-quest.guild_path.node." + id + ".ability"),
                text("screen.village-quest.guild_path.node." + id + ".requirement"),
                tier
        );
    }

    /**
     * dailyDone clears the flag passed as !dailyDone and swaps the wheat quest title and progress
     * for completed and next-reset texts. It also fills the two weekly lines, which are otherwise
     * empty. The reset times are literal strings passed as translation arguments, and the balance
     * is the same 240 used on the prosperity screen.
     */
    private static JournalScreenData journal(boolean dailyDone) {
        return new JournalScreenData(
                37,
                12,
                4,
                2,
                240L,
                12,
                8,
                5,
                18,
                3,
                true,
                false,
                false,
                false,
                true,
                true,
                !dailyDone,
                text(dailyDone ? "screen.village-quest.questmaster.daily.completed_today" : "quest.village-quest.daily.wheat.title"),
                dailyDone ? text("screen.village-quest.questmaster.daily.next_reset", "6h 24m") : dailyProgress("wheat"),
                false,
                dailyDone ? text("screen.village-quest.questmaster.weekly.completed") : net.minecraft.network.chat.Component.empty(),
                dailyDone ? text("screen.village-quest.questmaster.weekly.next_reset_in", "78h 24m") : net.minecraft.network.chat.Component.empty(),
                false,
                net.minecraft.network.chat.Component.empty(),
                net.minecraft.network.chat.Component.empty(),
                false,
                net.minecraft.network.chat.Component.empty(),
                net.minecraft.network.chat.Component.empty(),
                false,
                net.minecraft.network.chat.Component.empty(),
                net.minecraft.network.chat.Component.empty(),
                true,
                false,
                true,
                true,
                false,
                true,
                true,
                true,
                nodes(),
                sample("description"),
                new Payloads.NetworkSummaryData(3, 1, 0, sample("journey"), sample("available"), sample("description")),
                List.of(new Payloads.NetworkVillageData(10_000, sample("village"), text("screen.village-quest.ui_tour.state.trusted"), sample("available"), "stable", sample("objective"), 50, 20, 12, false, new UUID(10L, 20L), List.of(text("screen.village-quest.reputation.guild")), new Payloads.JournalVillageStats(4, 2, 3, 5))),
                List.of(text("command.village-quest.guild.none"))
        );
    }

    /**
     * "weekly_reset" returns early with a single completed weekly entry and category counts 0 and
     * 1. Every other state falls through to build three daily entries.
     */
    private static QuestMasterScreen.QuestMasterData quest(String state) {
        List<QuestMasterScreen.EntryView> entries = new java.util.ArrayList<>();
        boolean dailyReset = state.equals("daily_reset");
        boolean weeklyReset = state.equals("weekly_reset");
        if (weeklyReset) {
            var definition = WeeklyQuestGenerator.definition(WeeklyQuestService.WeeklyQuestType.BAKEHOUSE_STOCK);
            entries.add(new QuestMasterScreen.EntryView(
                    "weekly",
                    "weekly",
                    definition.title(),
                    sample("weekly"),
                    text("screen.village-quest.questmaster.status.completed"),
                    true,
                    net.minecraft.network.chat.Component.empty(),
                    List.of(text("screen.village-quest.questmaster.weekly.completed")),
                    List.of(text("screen.village-quest.questmaster.weekly.next_reset_in", "78h 24m")),
                    List.of(),
                    0,
                    net.minecraft.network.chat.Component.empty(),
                    false,
                    0,
                    net.minecraft.network.chat.Component.empty(),
                    false,
                    false
            ));
            return new QuestMasterScreen.QuestMasterData(-1, sample("master"), List.of(
                    new QuestMasterScreen.CategoryView("daily", sample("daily"), 0),
                    new QuestMasterScreen.CategoryView("weekly", sample("weekly"), 1)
            ), entries, new QuestMasterScreen.PartyView(false, false, net.minecraft.network.chat.Component.empty(), List.of(), List.of()), 0L);
        }
        // Builds one entry for each of wheat, wood and wool, in that order. Any id other than
        // wheat and wood maps to WOOL_WEAVING.
        for (String id : List.of("wheat", "wood", "wool")) {
            DailyQuestService.DailyQuestType type = id.equals("wheat")
                    ? DailyQuestService.DailyQuestType.WHEAT_HARVEST
                    : id.equals("wood") ? DailyQuestService.DailyQuestType.WOODCUTTING : DailyQuestService.DailyQuestType.WOOL_WEAVING;
            // The state sets the buttons. Accept is enabled only when the state is none of
            // "active", "locked" or "daily_reset". Cancel is enabled only for "active". The final
            // flag is set for "locked" and "daily_reset". Outside "daily_reset" the state is also
            // used as a sample key for the status text.
            entries.add(new QuestMasterScreen.EntryView(
                    id,
                    weeklyReset ? "weekly" : "daily",
                    text("quest.village-quest.daily." + id + ".title"),
                    sample("daily"),
                    dailyReset ? text("screen.village-quest.questmaster.status.completed") : sample(state),
                    true,
                    net.minecraft.network.chat.Component.empty(),
                    List.of(text("quest.village-quest.daily." + id + ".offer.1"), text("quest.village-quest.daily." + id + ".offer.2")),
                    List.of(dailyReset
                            ? text("screen.village-quest.questmaster.daily.next_reset", "6h 24m")
                            : weeklyReset
                            ? text("screen.village-quest.questmaster.weekly.next_reset_in", "78h 24m")
                            : state.equals("locked") ? text("message.village-quest.questmaster.completed_today") : dailyProgress(id)),
                    List.of(
                            text("screen.village-quest.questmaster.reward.currency", CurrencyService.formatBalance(DailyQuestService.rewardCurrency(type))),
                            QuestExperienceService.rewardLine(DailyQuestService.rewardLevels(type), 0, QuestExperienceService.RewardType.DAILY)
                    ),
                    1,
                    sample("accept"),
                    !state.equals("active") && !state.equals("locked") && !dailyReset && !weeklyReset,
                    2,
                    sample("cancel"),
                    state.equals("active"),
                    state.equals("locked") || dailyReset || weeklyReset
            ));
        }
        // Category counts reflect the entries just built: 3 daily entries and 0 weekly.
        return new QuestMasterScreen.QuestMasterData(-1, sample("master"), List.of(
                new QuestMasterScreen.CategoryView("daily", sample("daily"), weeklyReset ? 0 : 3),
                new QuestMasterScreen.CategoryView("weekly", sample("weekly"), weeklyReset ? 3 : 0)
        ), entries, new QuestMasterScreen.PartyView(false, false, net.minecraft.network.chat.Component.empty(), List.of(), List.of()), 0L);
    }

    /**
     * Shows zero progress toward each target read from DailyQuestService; an unknown id yields an
     * empty component.
     */
    private static net.minecraft.network.chat.Component dailyProgress(String id) {
        return switch (id) {
            case "wheat" -> text("quest.village-quest.daily.wheat.progress", 0, DailyQuestService.wheatTarget(), 0, DailyQuestService.breadTarget());
            case "wood" -> text("quest.village-quest.daily.wood.progress", 0, DailyQuestService.woodTarget(), 0, DailyQuestService.coalTarget());
            case "wool" -> text("quest.village-quest.daily.wool.progress", 0, DailyQuestService.sheepTarget(), 0, DailyQuestService.woolTarget());
            default -> net.minecraft.network.chat.Component.empty();
        };
    }

    /**
     * amends sets -20 in the fifth field and creates one open case with a single aid entry.
     * Without amends the value is 0 and the case is null. Both boolean slots after 4 are !amends,
     * and the village entry carries the amends flag.
     */
    private static ReputationViewService.View standing(boolean amends) {
        // Same overworld village key as in trustPreview(), so the standing and the support entry
        // refer to the same village.
        VillageLifeState.VillageKey community = new VillageLifeState.VillageKey("minecraft:overworld", 350, -200);
        ReputationViewService.CaseView active = amends ? new ReputationViewService.CaseView(
                ReputationPayloads.NONE,
                false,
                1,
                1_200,
                0,
                0,
                List.of(new ReputationViewService.AidView(0, 8, 32, 16))
        ) : null;
        return new ReputationViewService.View(
                1,
                0L,
                true,
                true,
                amends ? -20 : 0,
                0,
                4,
                !amends,
                !amends,
                100,
                0,
                1,
                List.of(new ReputationViewService.VillageView(community, 12, amends)),
                List.of(),
                active
        );
    }
}
