/*
 * Runs script text through Host.run, one command per line with its first character as the command,
 * and checks what each command leaves in GameCanvas2 and the player Actor. Game and player are
 * static and shared, so tests build on one another, and newGameOnce starts a new game only when
 * the title shows. Parsing helpers such as getArgument and evaluateCondition are also called
 * directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {
    static GameCanvas2 game;
    static Actor player;

    /**
     * Also called by the last test after it drops to title state 1; there menuIndex 0 and key -5
     * start a new game and refresh game and player, and it then waits for the condition
     * WorldTest.playing waits for.
     */
    @Before
    public void newGameOnce() throws Exception {
        if (game == null) {
            Host.start();
        }
        if (GameCanvas.state == 1) {
            iApp.mainCanvas.menuIndex = 0;
            Host.press(-5);
            game = GameCanvas.gameScreen;
            player = GameCanvas2.player;
        }
        Host.waitFor(new Host.Check() { public boolean ok() {
            return game.state == GameCanvas2.PLAYING && GameCanvas2.scriptState == 5; } });
    }

    @Test
    public void variablesAreDeclaredOnceAndChangedByTheOperators() throws Exception {
        // Trace: v is declared as 5 and the second 7 leaves it, then 5*3=15, +4=19, -2=17, and
        // 17/3=5 in integer division; command 8 on the undeclared name nothing creates no
        // variable, and looking up V finds v.
        Host.run("7v,5\n7v,9\n8v,3,*\n8v,4,+\n8v,2,-\n8v,3,/\n8nothing,1\n[r,1\n");
        assertEquals(5, game.getVariableValue("V"));
        assertEquals(0, game.getVariableValue("r"));
        assertEquals(-1, game.findVariableIndex("nothing"));
        // Both an explicit = and a missing operator assign.
        Host.run("8v,7,=\n");
        assertEquals(7, game.getVariableValue("v"));
        Host.run("8v,8\n");
        assertEquals(8, game.getVariableValue("v"));
    }

    @Test
    public void conditionsJumpToLabelsAndSemicolonEnds() throws Exception {
        // Trace: c=0; c<1 jumps to one:, skipping 8c,100; c=1; c!1 fails, so no jump; c=11; the
        // :End line must carry control past 8c,100,+ to end:, or c would pass 100; c=12, and ;
        // stops before 8c,1000.
        Host.run("7c,0\n9c<1,one\n8c,100\none:\n8c,1,+\n9c!1,end\n8c,10,+\n:End\n8c,100,+\nend:\n8c,1,+\n;\n8c,1000\n");
        assertEquals(12, game.getVariableValue("c"));
        assertTrue(game.evaluateCondition("c=12"));
        assertTrue(game.evaluateCondition("c>11"));
        assertFalse(game.evaluateCondition("c>12"));
        assertFalse(game.evaluateCondition("c12"));
        // Argument 1 starts after the command character; past the last argument, or on a bare
        // command, the answer is null, a non-numeric int reads as 0, and yes does not read as
        // true.
        assertEquals("b", game.getArgument("1a,b,c", 2));
        assertEquals("c", game.getArgument("1a,b,c", 3));
        assertNull(game.getArgument("1a,b,c", 4));
        assertNull(game.getArgument("I", 1));
        assertEquals(0, game.getIntArgument("5x", 1));
        assertFalse(game.getBoolArgument("4a,1,yes", 3));
    }

    @Test
    public void messagesBubblesGoldItemsSpellsAndEquipment() throws Exception {
        int money = player.money;
        int bag = GameCanvas2.bagItems.size();
        Host.run("Q你好,3000,1\n");
        assertTrue(game.bubbleShown);
        assertEquals("你好", game.messageMenu.items[0]);
        // 5 adds 250 gold, P bags item 2, the repeated N3 still leaves one spell, and O equips
        // item 5.
        Host.run("4消息,100,true\n5250\nP2\nN3\nN3\nO5\n");
        assertEquals(money + 250, player.money);
        assertEquals(bag + 1, GameCanvas2.bagItems.size());
        assertEquals(2, game.getBagItemId(bag));
        assertEquals(1, game.magicCount);
        assertEquals(3, GameCanvas2.magicIds[0]);
        assertEquals(1, game.equipCount);
        assertEquals(5, GameCanvas2.equipIds[0]);
    }

    @Test
    public void charactersArePlacedMovedTurnedStoppedAndRemoved() throws Exception {
        int count = GameCanvas2.entities.size();
        // The next character placed gets spawnCounter + 1 as its id.
        int id = game.spawnCounter + 1;
        Host.run("08,2\n<cat,r,18,12\nC" + id + ",false\n");
        final Actor cat = (Actor) GameCanvas2.entities.lastElement();
        assertEquals(count + 1, GameCanvas2.entities.size());
        assertEquals(id, cat.id);
        // Tiles are 16 px, so column 18 gives posX 288; r faces direction 4.
        assertEquals(18 * 16, cat.posX);
        assertEquals(4, cat.direction);
        assertFalse(cat.ready);
        // A turns to u (direction 3), and the trailing space after /b.spt is not kept.
        Host.run("A" + id + ",u\nK" + id + ",/a.spt\nL" + id + ",/b.spt \n");
        assertEquals(3, cat.direction);
        assertEquals("/a.spt", cat.defeatScript);
        assertEquals("/b.spt", cat.talkScript);
        Host.run("B" + id + ",u,1\n");
        assertEquals(12 * 16 - 16, cat.posY);
        Host.run("Y小雅,r,1\nX小雅\nZ小雅,/c.spt\n");
        Actor girl = game.getNpcById(1);
        assertEquals(6 * 16 + 16, girl.posX);
        assertFalse(girl.ready);
        assertEquals("/c.spt", girl.defeatScript);
        // This command takes an entity index, not an id; element 3 also appends [水] to the name.
        Host.run("\\" + game.findNpcIndex(cat.id) + ",3\n");
        assertEquals(3, cat.element);
        assertEquals("小花猫[水]", cat.name);
        Host.run("@" + cat.id + "\n");
        assertEquals(count, GameCanvas2.entities.size());
        game.activeNpcId = girl.id;
        Host.run("E\n");
        assertEquals(-1, game.findNpcIndex(1));
        Host.run("X小花猫\n08,8\nF d,2\n>l\n");
        assertEquals(8 * 16 + 32, player.posY);
        assertEquals(2, player.direction);
    }

    @Test
    public void theMapIsChangedMarkedAndScrolled() throws Exception {
        // A tile value of -2 writes tile 2 and makes it impassable; afterwards 10,10 has no event
        // slot and 7,7 is marked.
        Host.run("?0,4,4,-2\nS10,10\nR7,7\n");
        assertFalse(game.isPassableTile(4 * 20 + 4));
        assertEquals(2, game.getTileLayer(4, 4, 0));
        assertEquals(-1, game.findEventSlot(10 * 20 + 10));
        assertEquals(0, game.findEventSlot(2 * 20 + 5));
        assertTrue(game.isMarkedTile(7 * 20 + 7));
        Host.run("08,8\n");
        int scroll = game.scrollX;
        Host.run("=8,0,4\n");
        assertEquals(scroll - 8, game.scrollX);
        Host.run("3/1.map,/1.png\nI\n");
        assertEquals(4, game.getTileLayer(10, 10, 0));
        assertEquals(1, GameCanvas2.entities.size());
    }

    @Test
    public void scenesPacksMusicAndStats() throws Exception {
        Host.run("T/bg.mid,2\n");
        assertEquals("/bg.mid", iApp.mainCanvas.currentTrack);
        Host.run("^3,500,30,20,300,80\n");
        assertEquals(3, player.level);
        assertEquals(30, player.attack);
        assertEquals(300, player.maxHp);
        assertEquals(300, player.hp);
        assertEquals(80, player.maxMp);
        player.hp = 1;
        player.mp = 1;
        // V and ] together take level 3 to 4 and maxHp 300 to 300*128/100 = 384, refilling hp.
        Host.run("V\n]\n");
        assertEquals(4, player.level);
        assertEquals(300 * 128 / 100, player.maxHp);
        assertEquals(player.maxHp, player.hp);
        Host.run("HForest\nM/m1.pak\n6/1.spt\n");
        assertEquals("/1.spt", game.mapName);
        assertEquals("/m1.pak", game.scriptPath);
        assertEquals(9, GameCanvas2.entities.size());
    }

    @Test
    public void theEndOfAStoryAndCloseSceneGoBackToTheTitle() throws Exception {
        // _ after an empty pack, 20, and 21 with hp 0 each return to title state 1, so newGameOnce
        // restarts the game between them.
        game.loadScript(new ResourcePack(), "");
        game.executeCommand("_");
        assertEquals(1, GameCanvas.state);
        assertNotNull(iApp.mainCanvas.titleImage);
        newGameOnce();
        game.executeCommand("20");
        assertEquals(1, GameCanvas.state);
        newGameOnce();
        player.hp = 0;
        game.executeCommand("21");
        assertEquals(1, GameCanvas.state);
    }
}
