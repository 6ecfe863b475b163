import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void startShowsTheTitleAndKeepsTheSoundSetting() throws Exception {
        assertNotNull(iApp.canvas.titleImage);
        assertNotNull(iApp.canvas.iconImage);
        assertNotNull(iApp.canvas.bannerImage);
        RecordStore st = RecordStore.openRecordStore("ST", false);
        assertArrayEquals(new byte[] {1, 1}, st.getRecord(1));
        st.closeRecordStore();
    }

    @Test
    public void upAndDownWrapAroundTheFiveItems() {
        iApp.canvas.menuIndex = 0;
        Host.press(-1);
        assertEquals(4, iApp.canvas.menuIndex);
        Host.press(56);
        assertEquals(0, iApp.canvas.menuIndex);
        Host.press(-2);
        assertEquals(1, iApp.canvas.menuIndex);
    }

    @Test
    public void introScrollsByItselfAndByKeysAndGoesBack() throws Exception {
        iApp.canvas.menuIndex = 2;
        Host.press(-5);
        assertEquals(3, GameCanvas.state);
        final GridMenu intro = iApp.canvas.menuScreen;
        assertTrue(intro.items.length > intro.visibleRows);
        Host.waitFor(new Host.Check() { public boolean ok() { return intro.pixelOffsetY > 0 || intro.topRow > 0; } });
        int top = intro.topRow;
        for (int i = 0; i < 5; ++i) {
            iApp.canvas.keyPressed(-2);
        }
        assertTrue(intro.topRow > top);
        Host.press(-7);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void creditsShowAndSelectGoesBack() throws Exception {
        iApp.canvas.menuIndex = 3;
        Host.press(53);
        assertEquals(4, GameCanvas.state);
        assertTrue(iApp.canvas.helpScreen.items.length > 1);
        Host.press(-6);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndAtTheWidth() {
        assertArrayEquals(new String[] {"ab", "", "c"}, GameCanvas.wrapText("ab\n\nc", 100));
        String[] lines = GameCanvas.wrapText("一二三四五六七八九十", 40);
        assertTrue(lines.length > 1);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(GameCanvas.measureText(lines[i]) < 40 + 16);
            all.append(lines[i]);
        }
        assertEquals("一二三四五六七八九十", all.toString());
        assertEquals(0, GameCanvas.wrapText("", 40).length);
    }

    @Test
    public void gridSelectionWrapsAtBothEnds() {
        GridMenu grid = new GridMenu(new String[] {"a", "b", "c", "d", "e", "f", "g"}, 0, 0, 2, 3);
        grid.reset();
        grid.handleKey(-3);
        assertEquals(6, grid.selected);
        assertEquals(1, grid.topRow);
        grid.handleKey(-2);
        assertEquals(0, grid.selected);
        assertEquals(0, grid.topRow);
        grid.handleKey(-1);
        assertEquals(2, grid.selected);
        for (int i = 0; i < 4; ++i) {
            grid.handleKey(-4);
        }
        assertEquals(0, grid.selected);
    }
}
