/*
 * Holds the game's fixed tables as parallel arrays, plus one loader for images stored on the jar's
 * root. Arrays of one family share an index: itemNames[i], itemPrices[i], itemEntries[i] and
 * itemDescriptions[i] all describe item i, and the equipment and magic arrays line up the same
 * way. A change to one array of a family must be made at the same index in the others.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's tables, and the images that lie on the jar's root rather than in a pack.
 */
public final class GameData {
    /**
     * Returns null when the image can't be read, as ResourcePack.loadImage does.
     */
    public static final Image loadImage(String path) {
        try {
            // A string literal's Class provides getResourceAsStream; when the resource is absent
            // the stream is null, and that becomes a null image rather than an exception.
            InputStream in = "o".getClass().getResourceAsStream(path);
            return in == null ? null : Image.createImage(in);
        } catch (Exception e) {
            return null;
        }
    }

    // In the order of the title's switch.
    public static final String[] menuItems = {"开始游戏", "继续游戏", "游戏介绍", "关于游戏", "退出游戏"};
    public static final String[] gameMenuItems = {"状态", "物品", "装备", "魔法", "系统"};
    public static final String[] statusLabels = {"经验：", "金币：", "生命：", "魔法：", "武器：", "防具：", "攻防："};
    // Item 2 is completed by updateSoundOption.
    public static final String[] systemMenuItems = {"保存游戏", "读取游戏", "声音：", "返回标题", "存档退出"};
    public static final String[] battleActions = {"攻击", "物品", "防御", "撤退"};
    public static final String[] attackActions = {"攻击", "魔法"};
    public static final String[] itemShopOptions = {"购买物品", "卖出物品"};
    public static final String[] equipShopOptions = {"购买装备", "卖出装备"};
    public static final String[] tradeOptions = {"确定", "取消"};

    // Items 0 to 4 are named by the paid shop's messages; item 5 runs /Return.spt.
    public static final String[] itemNames = {"小血瓶", "大血瓶", "小蓝瓶", "大蓝瓶", "万能药", "回城卷轴"};
    /**
     * The prices match the amounts written in itemEntries: index 1 costs 150 and is listed as "大血瓶
     * - 150元".
     */
    public static final int[] itemPrices = {50, 150, 60, 180, 500, 100};
    public static final String[] itemEntries = {"小血瓶 - 50元", "大血瓶 - 150元", "小蓝瓶 - 60元",
            "大蓝瓶 - 180元", "万能药 - 500元", "回城卷轴 - 100元"};
    public static final String[] itemDescriptions = {"恢复300点生命", "恢复1000点生命", "恢复100点魔法",
            "恢复300点魔法", "生命和魔法全满", "回到村庄"};
    /**
     * There are only five paid entries, for items 0 to 4, so the return scroll has no paid form.
     */
    public static final String[] paidItemEntries = {"6个小血瓶 - 1元", "3个大血瓶 - 1元", "6个小蓝瓶 - 1元",
            "3个大蓝瓶 - 1元", "1个万能药 - 1元"};
    public static final String[] paidItemDescriptions = {"短信购买6个小血瓶", "短信购买3个大血瓶",
            "短信购买6个小蓝瓶", "短信购买3个大蓝瓶", "短信购买1个万能药"};

    // Staffs are weapons (equipAttack above 0), robes are armour.
    public static final String[] equipNames = {"粗布袍", "索甲袍", "法师袍", "术士之袍", "天使之袍", "水晶杖",
            "恶魔之杖", "精灵之杖", "圣灵杖", "天赐之杖", "恐惧之袍", "勇士之袍", "重裝战袍", "冥想之袍", "众神之袍"};
    /**
     * The descriptions restate equipAttack and equipDefense: index 5 reads 攻击+8, with
     * equipAttack[5] 8 and equipDefense[5] 0.
     */
    public static final String[] equipDescriptions = {"防御+5", "防御+10", "防御+16", "防御+24", "防御+34",
            "攻击+8", "攻击+16", "攻击+26", "攻击+38", "攻击+52", "防御+46", "防御+60", "防御+76", "防御+94",
            "防御+120"};
    public static final int[] equipPrices = {100, 300, 700, 1300, 2200, 200, 600, 1200, 2000, 3200, 3400, 5000,
            7000, 9500, 13000};
    /**
     * This is the player level each piece of equipment needs; MenuTest shows index 6 (level 4)
     * refused at level 1 and accepted at level 4.
     */
    public static final int[] equipLevels = {1, 3, 6, 9, 12, 1, 4, 8, 12, 16, 15, 18, 21, 23, 25};
    public static final int[] equipAttack = {0, 0, 0, 0, 0, 8, 16, 26, 38, 52, 0, 0, 0, 0, 0};
    public static final int[] equipDefense = {5, 10, 16, 24, 34, 0, 0, 0, 0, 0, 46, 60, 76, 94, 120};
    public static final String[] mallEquipEntries = {"粗布袍 - 1元", "索甲袍 - 1元", "法师袍 - 1元",
            "术士之袍 - 1元", "天使之袍 - 1元", "水晶杖 - 1元", "恶魔之杖 - 1元", "精灵之杖 - 1元", "圣灵杖 - 1元",
            "天赐之杖 - 1元", "恐惧之袍 - 1元", "勇士之袍 - 1元", "重裝战袍 - 1元", "冥想之袍 - 1元", "众神之袍 - 1元"};

    // 0 to 4 the five elements, 5 to 9 their stronger forms, 10 identify; spell i is strong
    // against the element castSpell maps it to.
    public static final String[] magicNames = {"金刃术", "落石术", "冰箭术", "藤缚术", "火球术", "金刃风暴",
            "陨石术", "暴风雪", "万木缠", "烈焰风暴", "鉴定术"};
    public static final String[] magicDescriptions = {"金系攻击，克木", "土系攻击，克水", "水系攻击，克火",
            "木系攻击，克土", "火系攻击，克金", "强力金系攻击", "强力土系攻击", "强力水系攻击", "强力木系攻击",
            "强力火系攻击", "看出敌人的属性"};
    /**
     * Identify costs 5 and does no damage; BattleTest counts on spell 0 costing 10, with 50 MP
     * falling to 40.
     */
    public static final int[] magicCosts = {10, 10, 10, 10, 10, 30, 30, 30, 30, 30, 5};
    /**
     * The stronger forms do three times the basic damage, 180 against 60.
     */
    public static final int[] magicDamage = {60, 60, 60, 60, 60, 180, 180, 180, 180, 180, 0};
    /**
     * This order, 金 木 水 火 土, is not the order of the first five magicNames, so an element index
     * cannot be used as a spell index.
     */
    public static final String[] elementNames = {"金", "木", "水", "火", "土"};
}
