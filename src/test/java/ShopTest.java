/*
 * Walks the player into each shopkeeper and keys through the buy and sell menus, checking gold,
 * bag and equipment. The class starts one game through MenuTest and waits for play before each
 * test; game and player are static and shared, so each test resets the bag, gold or equipment it
 * checks.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {
    static GameCanvas2 game;
    static Actor player;

    @BeforeClass
    public static void newGame() throws Exception {
        MenuTest.continueWithoutASaveStartsANewGame();
        game = MenuTest.game;
        player = GameCanvas2.player;
    }

    @Before
    public void idle() throws Exception {
        MenuTest.playing();
    }

    /** Walks up into the character standing two tiles above the tile, until its script runs. */
    static void walkInto(int col, int row) throws Exception {
        // Stops 小花猫 with X, puts the player two rows below the tile, and presses up at most 12
        // times, 30 ms apart, until a script takes the game out of PLAYING.
        Host.run("X小花猫\n");
        game.walkToTile(col, row + 2);
        for (int i = 0; i < 12 && game.state == GameCanvas2.PLAYING; ++i) {
            Host.press(-1);
            Thread.sleep(30);
        }
        Host.waitFor(new Host.Check() { public boolean ok() { return game.state != GameCanvas2.PLAYING; } });
    }

    static void keys(int key, int times) {
        for (int i = 0; i < times; ++i) {
            Host.press(key);
        }
    }

    @Test
    public void theItemShopSellsForGoldAndBuysBackAtHalfPrice() throws Exception {
        GameCanvas2.bagItems.removeAllElements();
        player.money = 200;
        // Trace: 200 gold buys the second item for 150, leaving 50; a second buy fails with a
        // bubble; selling it back pays 75, half of 150, giving 125.
        walkInto(9, 3);
        assertEquals(20, game.state);
        keys(-5, 1);
        keys(-2, 1);
        assertEquals("恢复1000点生命", game.buyMenu.header);
        keys(-5, 2);
        assertEquals(50, player.money);
        assertEquals(1, game.getBagItemId(0));
        keys(-5, 2);
        assertEquals(50, player.money);
        assertEquals(1, GameCanvas2.bagItems.size());
        assertTrue(game.bubbleShown);
        keys(-7, 1);
        assertEquals(20, game.state);
        keys(-2, 1);
        keys(-5, 3);
        assertEquals(125, player.money);
        assertEquals(0, GameCanvas2.bagItems.size());
        assertEquals(0, game.sellItemMenu.itemCount);
        keys(-7, 2);
        assertEquals(GameCanvas2.PLAYING, game.state);
    }

    @Test
    public void aFullBagTakesNoMore() {
        GameCanvas2.bagItems.removeAllElements();
        // The 31st add is refused with a message, so the bag holds at most 30.
        for (int i = 0; i < 31; ++i) {
            game.addBagItem(0, false);
        }
        assertEquals(30, GameCanvas2.bagItems.size());
        assertEquals(GameCanvas2.MESSAGE, game.state);
        GameCanvas2.bagItems.removeAllElements();
    }

    @Test
    public void theEquipmentShopSellsWhatIsNotWorn() throws Exception {
        game.equipCount = 0;
        game.weaponSlot = game.armorSlot = -1;
        // Owns equipment 0 and wears it in armorSlot 0 before the shop opens.
        game.equipItem((byte) 0, false);
        game.armorSlot = 0;
        player.money = 250;
        walkInto(11, 3);
        assertEquals(GameCanvas2.EQUIP_SHOP_TYPE, game.state);
        assertEquals(8, game.shopCount);
        keys(-5, 1);
        assertEquals(8, game.buyEquipMenu.items.length);
        keys(-2, 1);
        // Trace: the second entry leaves 250 gold and one item; the first costs 100 and adds a
        // copy (150 gold); the first sale try is refused with a bubble, the next sells the unworn
        // copy for 50, half of 100, and slot 0 stays worn.
        keys(-5, 2);
        assertEquals(250, player.money);
        assertEquals(1, game.equipCount);
        keys(-7, 1);
        keys(-5, 3);
        assertEquals(150, player.money);
        assertEquals(2, game.equipCount);
        assertEquals(0, GameCanvas2.equipIds[1]);
        MenuTest.playing();
        walkInto(11, 3);
        keys(-2, 1);
        keys(-5, 3);
        assertTrue(game.bubbleShown);
        assertEquals(2, game.equipCount);
        keys(-2, 1);
        keys(-5, 2);
        assertEquals(200, player.money);
        assertEquals(1, game.equipCount);
        assertEquals(0, game.armorSlot);
        keys(-7, 2);
    }

    @Test
    public void paidShopsAnswerUnpaidAndGrantNothing() throws Exception {
        GameCanvas2.bagItems.removeAllElements();
        int equipment = game.equipCount;
        // The host sends no sms, so the paid item choice adds nothing and the mall's sixth entry
        // adds no equipment.
        assertFalse(iApp.mainCanvas.sendSms("000000", "test"));
        walkInto(13, 3);
        assertEquals(GameCanvas2.CHOICE_ITEM, game.state);
        keys(-5, 1);
        assertEquals(0, GameCanvas2.bagItems.size());
        keys(-7, 1);
        MenuTest.playing();
        walkInto(15, 3);
        assertEquals(GameCanvas2.BUY_MALL, game.state);
        assertEquals(15, game.gemShopMenu.items.length);
        keys(-2, 5);
        keys(-5, 1);
        assertEquals(equipment, game.equipCount);
        keys(-7, 1);
        assertEquals(GameCanvas2.PLAYING, game.state);
    }
}
