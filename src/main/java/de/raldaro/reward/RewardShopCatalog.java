/*
 * A fixed, immutable shop catalogue that maps package ids to a price and the Goods delivered. It
 * uses VanillaRewardRegistry's record type, which is the input RewardItems.create takes, and get
 * returns null for an unknown id.
 */
package de.raldaro.reward;

import java.util.List;
import java.util.Map;

public final class RewardShopCatalog {
    public record Package(long price,List<VanillaRewardRegistry.Goods>goods){}
    private static VanillaRewardRegistry.Goods item(String id,int n){return VanillaRewardRegistry.goods(id,n);}
    /**
     * Every potion package holds two bottles of the named potion type.
     */
    private static VanillaRewardRegistry.Goods potion(String id){return new VanillaRewardRegistry.Goods("potion",2,id,Map.of());}
    /**
     * Map.of defines no iteration order, so all() lists packages in no fixed order.
     */
    private static final Map<String,Package>PACKAGES=Map.of(
        "proviantbeutel",new Package(12,List.of(item("golden_carrot",24))),
        "hunters_satchel",new Package(14,List.of(item("golden_apple",1),potion("strong_healing"))),
        "nether_supplies",new Package(20,List.of(potion("long_fire_resistance"),item("golden_carrot",16))),
        "light_supplies",new Package(30,List.of(item("glass",64),item("lantern",16))),
        "rail_supplies",new Package(32,List.of(item("rail",64),item("powered_rail",8))),
        "leather_supplies",new Package(32,List.of(item("leather",48))));
    public static Package get(String id){return PACKAGES.get(id);}
    public static Map<String,Package>all(){return PACKAGES;}
    private RewardShopCatalog(){}
}
