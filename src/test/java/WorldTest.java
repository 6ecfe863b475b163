/*
 * Tests the map screen: walking and collision, draw order, a wandering character, event tiles,
 * dialogs and hidden key sequences. One game starts from the title for the class; playing waits
 * before each test for the same condition ScriptTest uses, and place puts the player on a tile
 * directly. The static game and player are shared, so each test places the player itself.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    static GameCanvas2 game;
    static Actor player;

    @BeforeClass
    public static void newGame() throws Exception {
        Host.start();
        iApp.mainCanvas.menuIndex = 0;
        Host.press(-5);
        game = GameCanvas.gameScreen;
        player = GameCanvas2.player;
        Host.waitFor(new Host.Check() { public boolean ok() { return game.state == GameCanvas2.PLAYING; } });
    }

    @Before
    public void playing() throws Exception {
        Host.waitFor(new Host.Check() { public boolean ok() {
            return game.state == GameCanvas2.PLAYING && GameCanvas2.scriptState == 5; } });
        // The wanderer stays put unless a test is about it.
        game.getNpcById(2).ready = false;
    }

    /** Puts the player on a tile, the view scrolled to show it, as script command 0 does. */
    static void place(int col, int row) {
        game.walkToTile(col, row);
        game.lastTile = -1;
    }

    static void waitForDialog() throws Exception {
        Host.waitFor(new Host.Check() { public boolean ok() { return game.state == GameCanvas2.DIALOG; } });
    }

    @Test
    public void newGameShowsTheFirstMapWithItsCharacters() {
        // A new game shows state 2 on /m1.pak, 20 columns wide, with nine entities, 小雅 as id 1 and
        // /t1.mid playing.
        assertEquals(2, GameCanvas.state);
        assertEquals("/m1.pak", game.loadedPackPath);
        assertEquals(20, game.mapCols);
        assertNotNull(game.tileImage);
        assertEquals(9, GameCanvas2.entities.size());
        assertEquals("小雅", game.getNpcById(1).name);
        assertEquals("/t1.mid", iApp.mainCanvas.currentTrack);
    }

    @Test
    public void aCharactersKeysAreReadAtTheStartOfTheirLines() throws Exception {
        ResourcePack mapPack = GameCanvas2.mapPack;
        // Swaps in a built pack with only x.r and its image; the finally puts the real mapPack
        // back for later tests.
        GameCanvas2.mapPack = new ResourcePack();
        GameCanvas2.mapPack.load(new java.io.ByteArrayInputStream(Host.pack(new String[] {"x.r", "foe.png"},
                new byte[][] {"HE=24\r\nE=7\r\nIM=/foe.png\r\nNM=ab".getBytes("UTF-8"),
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/packs/m1/foe.png"))})));
        try {
            Actor actor = new Actor("/x.r", 99);
            // exp is 7 although the earlier line HE=24 contains E=, so a key counts only at the
            // start of a line; NM gives the name.
            assertEquals(7, actor.exp);
            assertEquals("ab", actor.name);
        } finally {
            GameCanvas2.mapPack = mapPack;
        }
    }

    @Test
    public void keysWalkTurnAndScrollAndWallsStop() throws Exception {
        place(8, 8);
        int x = player.posX;
        int scroll = game.scrollX;
        // Moving right raises posX and lowers scrollX as the view follows; at column 1, KEY_NUM4
        // (52) faces direction 2 but the wall keeps posX at 16, and KEY_NUM8 (56) moves down
        // facing 1.
        Host.press(-4);
        assertTrue(player.posX > x);
        assertTrue(game.scrollX < scroll);
        assertEquals(4, player.direction);
        place(1, 8);
        Host.press(52);
        assertEquals(16, player.posX);
        assertEquals(2, player.direction);
        Host.press(56);
        assertTrue(player.posY > 8 * 16);
        assertEquals(1, player.direction);
    }

    @Test
    public void canMoveToStopsAtWallsTheEdgeAndCharacters() {
        place(1, 8);
        player.direction = 2;
        // A wall or the map edge gives false with blocked set; 小雅 in the way also gives false but
        // leaves blocked false and puts her id 1 in activeNpcId, which the next edge hit resets to
        // -1.
        assertFalse(game.canMoveTo(player));
        assertTrue(game.blocked);
        player.direction = 4;
        assertTrue(game.canMoveTo(player));
        Actor girl = game.getNpcById(1);
        girl.animated = false;
        player.posX = girl.posX;
        player.posY = girl.posY + 12;
        player.direction = 3;
        assertFalse(game.canMoveTo(player));
        assertFalse(game.blocked);
        assertEquals(1, game.activeNpcId);
        girl.animated = true;
        player.posX = 0;
        player.posY = 0;
        player.direction = 2;
        assertFalse(game.canMoveTo(player));
        assertEquals(-1, game.activeNpcId);
    }

    @Test
    public void charactersAreDrawnBelowOrAboveTheTopLayer() {
        Image screen = Image.createImage(176, 224);
        int[] pixel = new int[1];
        place(4, 13);
        game.paint(screen.getGraphics());
        // Samples 8 px right and 4 px down of the player's screen position; the colour there
        // differs between rows 13 and 14, which is how the test tells whether the top layer covers
        // the player.
        screen.getRGB(pixel, 0, 1, player.posX + game.scrollX + 8, player.posY + game.scrollY + 4, 1, 1);
        assertEquals(0x1E5A28, pixel[0] & 0xFFFFFF);
        place(4, 14);
        game.paint(screen.getGraphics());
        screen.getRGB(pixel, 0, 1, player.posX + game.scrollX + 8, player.posY + game.scrollY + 4, 1, 1);
        assertEquals(0xDC3C3C, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aWandererWalksByItself() throws Exception {
        final Actor cat = game.getNpcById(2);
        // playing clears ready before each test, so it is set here; one move of either coordinate
        // is enough.
        cat.ready = true;
        place(12, 11);
        final int x = cat.posX, y = cat.posY;
        Host.waitFor(new Host.Check() { public boolean ok() { return cat.posX != x || cat.posY != y; } });
    }

    @Test
    public void steppingOntoAnEventTileRunsItsScript() throws Exception {
        int bag = GameCanvas2.bagItems.size();
        place(9, 9);
        // Four steps right from 9,9 reach an event tile whose script sets flower to 1 and adds a
        // bag item.
        for (int i = 0; i < 4; ++i) {
            Host.press(-4);
        }
        Host.waitFor(new Host.Check() { public boolean ok() { return game.getVariableValue("flower") == 1; } });
        assertEquals(bag + 1, GameCanvas2.bagItems.size());
    }

    @Test
    public void selectAgainstABlockedEventTileRunsItsScript() throws Exception {
        place(5, 3);
        for (int i = 0; i < 4; ++i) {
            Host.press(-1);
        }
        // Walking up cannot enter the sign's tile, so select runs its script, opening the 告示牌
        // dialog; a second select closes it.
        Host.press(-5);
        waitForDialog();
        assertEquals("告示牌", game.dialogTitle);
        Host.press(-5);
        assertEquals(GameCanvas2.PLAYING, game.state);
    }

    @Test
    public void walkingIntoTheTalkerOpensADialogThatPages() throws Exception {
        int money = player.money;
        place(6, 6);
        for (int i = 0; i < 10 && game.state != GameCanvas2.DIALOG; ++i) {
            Host.press(-1);
            Thread.sleep(50);
        }
        waitForDialog();
        assertTrue(GameCanvas2.dialogLines.length > 3);
        // One select pages the dialog to dialogScroll 2; pressing -2 until it closes lets the
        // script finish, paying 100 gold and setting talked to 1.
        Host.press(-5);
        assertEquals(2, game.dialogScroll);
        while (game.state == GameCanvas2.DIALOG) {
            Host.press(-2);
        }
        Host.waitFor(new Host.Check() { public boolean ok() { return GameCanvas2.scriptState == 5; } });
        assertEquals(money + 100, player.money);
        assertEquals(1, game.getVariableValue("talked"));
    }

    @Test
    public void hiddenKeysRunTheMissionAndGiveGold() throws Exception {
        place(8, 11);
        Host.press(-1);
        // KEY_STAR (42) then KEY_NUM1 (49) starts /MISSIONX.s.
        Host.press(42);
        Host.press(49);
        assertEquals("/MISSIONX.s", GameCanvas2.scriptFile);
        Host.waitFor(new Host.Check() { public boolean ok() { return game.state == GameCanvas2.MESSAGE; } });
        Host.press(-5);
        playing();
        Host.press(-1);
        int money = player.money;
        for (int i = 0; i < 4; ++i) {
            Host.press(42);
        }
        // KEY_STAR is pressed without release until starHoldTicks passes 2; then KEY_NUM0 (48)
        // pays gold.
        iApp.mainCanvas.keyPressed(42);
        Host.waitFor(new Host.Check() { public boolean ok() { return game.starHoldTicks > 2; } });
        iApp.mainCanvas.keyPressed(48);
        iApp.mainCanvas.keyReleased(48);
        assertTrue(player.money > money);
    }
}
