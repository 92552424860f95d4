/*
 * Maps a reward source id to the ordered options a player may pick from, and scales daily and
 * weekly rewards by a target profile. Most sources use small builders: alternatives gives a
 * supplies pack plus a coins option, and withDiamonds puts a diamond-gated option before the last
 * entry. Unknown sources get an empty list.
 */
package de.raldaro.reward;

import de.raldaro.quest.repeatable.RepeatableTargetProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class VanillaRewardRegistry {
    /**
     * Holds an item id in the minecraft namespace, a count, a potion id or an empty string, and
     * enchantment ids mapped to levels.
     */
    public record Goods(String item,int count,String potion,Map<String,Integer>enchantments){}
    /**
     * Currency is the coin amount, zero for goods packs; diamondGate is true only for options
     * added by withDiamonds.
     */
    public record Option(String id,long currency,List<Goods>goods,boolean diamondGate){}
    /**
     * Only daily: and weekly: sources under a profile other than NORMAL are rescaled: currency and
     * every goods count go through scale. The one exception is the weekly SMITH_WEEK diamonds,
     * whose count becomes 5 plus the profile's id() in place of the 6 set below.
     */
    public static List<Option>options(String sourceId,RepeatableTargetProfile profile){List<Option>options=switch(sourceId){
        case "intro"-> alternatives(2,goods("bread",8));
        case "daily:STALL_NEW_LIFE","daily:HONEY","daily:POTATO_HARVEST","daily:AUTUMN_HARVEST"-> alternatives(3,goods("golden_carrot",8));
        case "daily:WHEAT_HARVEST"-> alternatives(5,goods("golden_carrot",12));
        case "daily:RIVER_MEAL"-> alternatives(6,goods("golden_carrot",16));
        case "daily:WOODCUTTING"-> alternatives(8,goods("iron_ingot",16),goods("coal",16));
        case "daily:COAL_MINING","daily:SMITH_SMELTING"-> withDiamonds(alternatives(12,goods("iron_ingot",16),goods("coal",32)),2);
        case "weekly:HARVEST_FOR_VILLAGE"-> List.of(pack("supplies",goods("golden_carrot",48)),pack("work",goods("glass",64),goods("lantern",16)),coins(20));
        case "weekly:STALL_AND_PASTURE"-> List.of(pack("supplies",goods("golden_carrot",48)),pack("work",goods("leather",48)),coins(20));
        case "weekly:BAKEHOUSE_STOCK"-> List.of(pack("supplies",goods("golden_carrot",64)),pack("work",goods("rail",64),goods("powered_rail",8)),coins(26));
        case "weekly:SMITH_WEEK"-> withDiamonds(alternatives(32,goods("golden_carrot",64),goods("golden_apple",2)),6);
        // Both stories share one case and split on the suffix: restless_pens offers carrots,
        // bookshelves or 20 coins, and failing_harvest offers 48 golden carrots or 20 coins.
        case "story:failing_harvest","story:restless_pens"-> sourceId.endsWith("restless_pens")?List.of(pack("supplies",goods("golden_carrot",48)),pack("work",goods("bookshelf",16)),coins(20)):alternatives(20,goods("golden_carrot",48));
        case "story:shadows_on_the_trade_road"-> withDiamonds(alternatives(24,enchanted("bow",Map.of("power",4,"unbreaking",3)),enchanted("shield",Map.of("unbreaking",3))),6);
        case "story:shrines_between_roads"-> withDiamonds(alternatives(32,enchanted("diamond_pickaxe",Map.of("silk_touch",1,"efficiency",4,"unbreaking",3))),8);
        case "story:market_road_troubles"-> withDiamonds(alternatives(24,goods("rail",64),goods("powered_rail",16),goods("lantern",16)),6);
        case "concord"-> withDiamonds(alternatives(48,goods("rail",128),goods("powered_rail",16),goods("lantern",32)),12);
        // The coins option pays 128 and still includes 12 diamonds, the same as each of the two
        // packs.
        case "story:artifact_journey"-> List.of(pack("supplies",goods("stone_bricks",512),goods("oak_log",256),goods("lantern",64),goods("diamond",12)),pack("roads",goods("rail",256),goods("powered_rail",32),goods("lantern",64),goods("diamond",12)),new Option("coins",128,List.of(goods("diamond",12)),false));
        // Both options pay no currency, and each is a single enchanted netherite tool.
        case "friends:lutte"-> List.of(new Option("precision",0,List.of(new Goods("netherite_pickaxe",1,"",Map.of("efficiency",4,"unbreaking",3))),false),new Option("masterblade",0,List.of(new Goods("netherite_sword",1,"",Map.of("sharpness",4,"unbreaking",3))),false));
        case "story:silent_forge"->withDiamonds(alternatives(32,enchanted("diamond_pickaxe",Map.of("efficiency",4,"unbreaking",3))),8); case "story:night_bells"->withDiamonds(alternatives(32,enchanted("diamond_boots",Map.of("feather_falling",4,"unbreaking",3))),8); case "story:the_empty_caravan"->withDiamonds(alternatives(32,goods("golden_carrot",48),goods("golden_apple",2),potion("strong_healing",2)),8); case "pilgrim:quench_for_the_hall","pilgrim:wool_before_rain","pilgrim:tracks_in_the_dark","pilgrim:fangs_by_the_hedgerow"->alternatives(11,goods("golden_apple",1),potion("strong_healing",2)); case "pilgrim:smoke_over_blackstone"->alternatives(16,potion("long_fire_resistance",2),goods("golden_carrot",16)); case "pilgrim:ash_on_the_pass"->List.of(pack("supplies",potion("long_fire_resistance",2),goods("golden_carrot",16)),pack("materials",goods("blaze_rod",4)),coins(16)); case "pilgrim:stillness_beyond_the_gate"->alternatives(20,goods("shulker_shell",2));
        default->List.of();
    };if((!sourceId.startsWith("daily:")&&!sourceId.startsWith("weekly:"))||profile==RepeatableTargetProfile.NORMAL)return options;return options.stream().map(option->new Option(option.id(),scale((int)option.currency(),profile),option.goods().stream().map(g->new Goods(g.item(),sourceId.equals("weekly:SMITH_WEEK")&&option.id().equals("diamonds")?5+profile.id():scale(g.count(),profile),g.potion(),g.enchantments())).toList(),option.diamondGate())).toList();}
    /**
     * Rounds half up to 88% for LIGHT, 118% for HEAVY and 100% otherwise, never below 1 unless the
     * input is 0. So 16 becomes 14 under LIGHT ((1408+50)/100) and 19 under HEAVY ((1888+50)/100),
     * while 1 stays 1 under LIGHT.
     */
    public static int scale(int value,RepeatableTargetProfile profile){if(value==0)return 0;return Math.max(1,(value*(profile==RepeatableTargetProfile.LIGHT?88:profile==RepeatableTargetProfile.HEAVY?118:100)+50)/100);}
    public static Goods goods(String item,int count){return new Goods(item,count,"",Map.of());}
    private static Goods potion(String id,int count){return new Goods("potion",count,id,Map.of());}
    private static Goods enchanted(String item,Map<String,Integer>e){return new Goods(item,1,"",Map.copyOf(e));}
    private static Option pack(String id,Goods... g){return new Option(id,0,List.of(g),false);}
    private static Option coins(int amount){return new Option("coins",amount,List.of(),false);}
    private static List<Option>alternatives(int amount,Goods... goods){return List.of(pack("supplies",goods),coins(amount));}
    /**
     * Inserting at size()-1 puts the diamonds before the trailing coins option, so COAL_MINING
     * yields supplies, two diamonds, then 12 coins.
     */
    private static List<Option>withDiamonds(List<Option>base,int amount){List<Option>out=new ArrayList<>(base);out.add(out.size()-1,new Option("diamonds",0,List.of(goods("diamond",amount)),true));return List.copyOf(out);}
    private VanillaRewardRegistry(){}
}
