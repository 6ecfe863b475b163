/*
 * Runs the title screen, intro text, credits and gameplay as one full-screen canvas, using a
 * static state byte: 0 loading, 1 title, 2 gameplay, 3 intro, 4 credits, and -1 while switching. A
 * single thread started by startLoop calls tick once per frame, and tick along with paint and
 * keyPressed branch on state. In gameplay, tick, paint and keys go to the static GameCanvas2, and
 * the time left in each frame is spent calling its stepScript. Sound settings live as two bytes in
 * record 1 of the "ST" record store. Music goes through one shared MIDI Player.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private Thread thread;
    public int frameDelay;
    boolean stopped;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    static int introTicks;
    /**
     * Static and never set in the constructor, so a new canvas starts in 0 (loading). Any value
     * without a case, such as -1, makes tick, paint and keyPressed do nothing.
     */
    static byte state;
    boolean hasSave;
    Image titleImage;
    Image arrowDownImage;
    Image arrowUpImage;
    int menuIndex;
    int blinkTick;
    /**
     * Starts as a single space so the first real track name always differs and a player is
     * created.
     */
    String currentTrack = " ";
    static byte musicLevel;
    static byte soundEnabled;
    GridMenu menuScreen;
    GridMenu helpScreen;
    /**
     * Only one player exists at a time. playMusic closes the old one before it creates a new one.
     */
    static Player player;
    static GameCanvas2 gameScreen;

    public GameCanvas() {
        super.setFullScreenMode(true);
        this.stopped = true;
        this.frameDelay = 1000;
        // The loop thread starts before the settings are read, so the first ticks may see sound
        // still at its default of 0.
        this.startLoop(100);
        super.setCommandListener(this);

        try {
            RecordStore store;
            // Record 1 holds [musicLevel, soundEnabled]. On first run the defaults {1, 1} are
            // written, so that saveSettings' setRecord(1) has a record to overwrite.
            if ((store = RecordStore.openRecordStore("ST", true)).getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                musicLevel = record[0];
                soundEnabled = record[1];
            } else {
                soundEnabled = 1;
                musicLevel = 1;
                byte[] defaults = new byte[2];
                defaults[1] = 1;
                defaults[0] = 1;
                store.addRecord(defaults, 0, 2);
            }

            // Any failure is swallowed. If the store cannot be read, both settings keep their
            // static defaults of 0, which means sound is off.
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void setSoundEnabled(boolean enabled) {
        if (enabled) {
            soundEnabled = 1;
            // Turning sound on replays the last track started while sound was enabled, with -1
            // meaning loop without end.
            this.playMusic(this.currentTrack, -1);
        } else {
            soundEnabled = 0;
            stopMusic();
        }

        saveSettings();
    }

    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            byte[] settings = new byte[2];
            settings[0] = musicLevel;
            settings[1] = soundEnabled;
            store.setRecord(1, settings, 0, 2);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Pak names are read at positions 1 through count, so the index is 1-based.
     */
    public final void loadPaks() {
        PakIndex index = new PakIndex();
        index.open("PAK");

        for (int count = index.count(), i = 0; i < count; ++i) {
            String name = index.name(i + 1);
            PakIndex.loadPak(name);
        }
        index.close();

    }

    public final void keyPressed(int key) {
        switch (state) {
            case 1: // Title state
                switch (key) {
                    // Keys -6, -5 and 5 confirm the highlighted title item. Keys -2 and 8 move the
                    // highlight down, keys -1 and 2 move it up, and both wrap around the ends of
                    // GameData.menuItems.
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (this.menuIndex) {
                            case 0: // New Game
                                this.hasSave = false;
                                startGame();
                                break;
                            case 1: // Continue
                                // Continue checks whether the "S1" index has any entries. If it
                                // has none, the game starts fresh just as with New Game.
                                PakIndex saves = new PakIndex();
                                saves.open("S1");
                                if (saves.count() <= 0) {
                                    this.hasSave = false;
                                } else {
                                    this.hasSave = true;
                                }

                                saves.close();
                                startGame();
                                break;
                            case 2: // Intro
                                String text = "          - 倩影迷踪 -\n\n"
                                        + "       美丽的小村庄，失忆的女主角安妮带着自己的勇敢和善良，踏上了寻找身世的路，揭开新月女神石化之谜...\n\n"
                                        + "    - 按键说明 -\n\n移动：\n   方向键或2,4,6,8\n\n"
                                        + "确定：\n   左功能键或5\n\n取消及游戏菜单：\n   右功能键\n";
                                // The text is split into screen-width lines once, here, and then
                                // shown by a scrolling non-selectable menu in state 3.
                                this.menuScreen = this.createMenu(wrapText(text,
                                        iApp.screenWidth - 20));
                                state = 3;
                                break;
                            case 3: // Credits
                                String credits = "\n\n          - 倩影迷踪 -\n\n"
                                        + "版本号：1.0.0\n\n示例工作室\nwww.studio.example\n\n";
                                this.helpScreen = this.createMenu(wrapText(credits,
                                        iApp.screenWidth - 20));
                                state = 4;
                                break;
                            case 4: // Exit
                                // Set to -1 first so that no other tick or paint branch runs while
                                // the application exits.
                                state = -1;
                                iApp.exit();
                            default:
                        }

                        this.repaint();
                        this.serviceRepaints();
                        break;
                    case -2:
                    case KEY_NUM8:
                        if (this.menuIndex < GameData.menuItems.length - 1) {
                            ++this.menuIndex;
                        } else {
                            this.menuIndex = 0;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (this.menuIndex > 0) {
                            --this.menuIndex;
                        } else {
                            this.menuIndex = GameData.menuItems.length - 1;
                        }
                        break;
                    case KEY_STAR:
                        this.loadPaks();
                    default:
                }
                break;
            case 2: // Gameplay
                gameScreen.keyPressed(key);
                break;
            case 3: // Intro screen
                this.menuScreen.handleKey(key);
                // Keys -7, -6 and -5 leave the text screen. The key is still passed to the menu
                // first, so it can scroll on the same press.
                if (key == -7 || key == -6 || key == -5) {
                    state = 1;
                }

                this.repaint();
                break;
            case 4: // Credits screen
                this.helpScreen.handleKey(key);
                if (key == -7 || key == -6 || key == -5) {
                    state = 1;
                }

                this.repaint();
            default:
        }

    }

    public final GridMenu createMenu(String[] items) {
        // Read-only and auto-scrolling: the cells are 12 px wider than the screen, no background
        // is drawn, and the text is white.
        GridMenu menu = new GridMenu(items, -5, 5, 7, 1);
        menu.selectable = false;
        menu.drawBackground = false;
        menu.cellWidth = iApp.screenWidth + 12;
        menu.autoScroll = true;
        menu.textColor = GameCanvas2.whiteColor;
        return menu;
    }

    public final void keyReleased(int key) {
        switch (state) {
            case 2:
                gameScreen.keyReleased(key);
            default:
        }
    }

    public final void tick() {
        switch (state) {
            case 0: // Loading
                // The first tick in state 0 only repaints (introTicks goes from 0 to 1), and the
                // second tick loads the resources. loadResources then leaves state 0, so it is not
                // repeated.
                if (introTicks++ > 0) {
                    this.loadResources();
                }
                this.repaint();
                break;
            case 1: // Title screen
                this.repaint();
                this.serviceRepaints();
                break;
            case 2: // Gameplay
                gameScreen.updateGame();
                break;
            case 3: // Intro screen
                this.menuScreen.tickScroll();
                this.repaint();
                break;
            case 4: // Credits
                this.helpScreen.tickScroll();
                this.repaint();
            default:
        }

    }

    public final void paint(Graphics g) {
        g.setFont(smallFont);
        switch (state) {
            case 0:
                break;
            case 1:
                g.drawImage(this.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Centres the current item horizontally, with a 1 px black outline around white
                // text.
                int textWidth = measureText(GameData.menuItems[this.menuIndex]);
                g.setColor(255, 255, 255);
                drawOutlinedText(g, GameData.menuItems[this.menuIndex], (iApp.screenWidth - textWidth) / 2 + 1, 143, 0, 0, 0, 255, 255, 255);
                // blinkTick cycles through 0..3 on each title paint, moving the up arrow down and the
                // down arrow up by that many pixels.
                if (this.blinkTick++ >= 3) {
                    this.blinkTick = 0;
                }

                if (this.arrowUpImage != null) {
                    g.drawImage(this.arrowUpImage, (iApp.screenWidth - 9) / 2 + 1, 134 + this.blinkTick, Graphics.TOP | Graphics.LEFT);
                }

                if (this.arrowDownImage != null) {
                    g.drawImage(this.arrowDownImage, (iApp.screenWidth - 9) / 2 + 1, 163 - this.blinkTick, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                gameScreen.paint(g);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                this.menuScreen.paint(g);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                this.helpScreen.paint(g);
        }
    }

    public final void playMusic(String track, int loopCount) {
        if (soundEnabled != 0) {
            // A new player is built only when the track changes. Asking for the current track
            // again restarts the existing player with the new loop count.
            if (track.compareTo(this.currentTrack) != 0) {
                // soundEnabled is cleared while the player is swapped, and it is set back to 1
                // below whether or not creation succeeded.
                soundEnabled = 0;

                try {
                    if (player != null) {
                        player.stop();
                        player.close();
                        player = null;
                        System.gc();
                    }

                    // The track name is an entry in the common pack, played as MIDI.
                    player = Manager.createPlayer(iApp.resources.openEntryStream(track), "audio/midi");
                } catch (MediaException e) {
                } catch (IOException e) {
                }
            }

            Thread.yield();
            if (player != null) {
                try {
                    player.stop();
                    player.realize();
                    player.setLoopCount(loopCount);
                    player.start();
                } catch (MediaException e) {
                }
            }

            // currentTrack is recorded only while sound is enabled, so calls made while muted are
            // forgotten.
            soundEnabled = 1;
            this.currentTrack = track;
        }
    }

    /**
     * The player is stopped but kept, so playMusic can start the same track again without
     * reloading it.
     */
    public static final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException e1) {
        }

    }

    /**
     * The packs must be opened before the arrow images are loaded from them. State 1 is set only
     * after all of them are loaded.
     */
    public final void loadResources() {
        System.gc();
        iApp.menuPack = new ResourcePack("/ma.pak");
        iApp.resources = new ResourcePack("/co.pak");
        this.titleImage = GameData.loadImage("/main1.i");
        this.arrowDownImage = iApp.resources.loadImage("/ad.i");
        this.arrowUpImage = iApp.menuPack.loadImage("/au.i");
        this.menuIndex = 0;
        state = 1;
        stopMusic();
    }

    /**
     * Brings the title back once the game screen has released its map.
     */
    public final void returnToMenu() {
        this.loadResources();
    }

    /**
     * Script command '_': a story script hands control back to the canvas.
     */
    public static final void scriptCallback() {
        gameScreen.closeScene(0);
    }

    /**
     * Releases the title images and the menu pack before building the game screen, so both sets
     * are not held in memory at once. State -1 keeps the loop and paint idle during construction.
     */
    public final void startGame() {
        this.titleImage = null;
        this.arrowDownImage = null;
        this.arrowUpImage = null;
        iApp.menuPack = null;
        System.gc();
        state = -1;
        gameScreen = new GameCanvas2(this.hasSave);
        System.gc();
        state = 2;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public final void run() {
        while (true) {
            while (!this.stopped) {
                long start = System.currentTimeMillis();
                this.tick();

                try {
                    // After the tick, the frame's remaining time is spent calling stepScript again
                    // and again in gameplay. An exception there ends that frame's wait, and the
                    // loop carries on with the next frame.
                    while (System.currentTimeMillis() - start < this.frameDelay) {
                        if (state == 2) {
                            gameScreen.stepScript();
                        }

                        Thread.yield();
                    }
                } catch (Exception e) {
                }
            }

            // Reached only once stopped is set. The thread then ends, and startLoop will not start
            // another because thread is already set.
            return;
        }
    }

    public final void startLoop(int delay) {
        this.frameDelay = delay;
        this.stopped = false;
        // Only the first call creates the thread. Later calls only change the frame delay and
        // clear stopped.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    public static final int measureText(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); ++i) {
            width += smallFont.charWidth(text.charAt(i));
        }

        return width;
    }

    public static final void drawImage(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Four copies shifted 1 px left, right, up and down in the outline colour form a border, and
     * the text colour is drawn over them.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int outlineR, int outlineG, int outlineB, int textR, int textG, int textB) {
        g.setColor(outlineR, outlineG, outlineB);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textR, textG, textB);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Cuts a sheet into frameWidth x frameHeight frames, turning white (0xFFFFFFFF) pixels transparent
    public static final Image[] splitFrames(Image sheet, int offset, int frameWidth, int frameHeight) {
        // The count is whole columns times whole rows, and any leftover strip at the right or
        // bottom is ignored.
        Image[] frames = new Image[sheet.getWidth() / frameWidth * (sheet.getHeight() / frameHeight)];

        for (int n = 0; n < sheet.getWidth() / frameWidth * (sheet.getHeight() / frameHeight); ++n) {
            frames[n] = Image.createImage(frameWidth, frameHeight);
            // The sheet is drawn at a shrinking negative offset so each frame's region lands at
            // (0,0). For a 48 px wide sheet of 24x24 frames: frame 0 uses (0,0), frame 1 uses
            // offset -24 to give (-24,0), and frame 2 uses offset -48, where -48 % 48 is 0 and -48
            // / 48 * 24 is -24, which gives (0,-24), the next row.
            int drawX = offset % sheet.getWidth();
            int drawY = offset / sheet.getWidth() * frameHeight;
            frames[n].getGraphics().drawImage(sheet, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            int[] pixels = new int[frameWidth * frameHeight];
            frames[n].getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);

            for (int p = 0; p < pixels.length; ++p) {
                if (pixels[p] == -1) {
                    pixels[p] = 0;
                }
            }

            frames[n] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
            // Row changes line up only when the sheet width is a multiple of frameWidth.
            offset -= frameWidth;
        }

        System.gc();
        return frames;
    }

    /**
     * Breaks text into lines where the running width reaches maxWidth or where a newline appears.
     * Empty text gives an empty array.
     */
    public static final String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lastBreak = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        for (int i = 0; i < text.length(); i++) {
            lineWidth += f.charWidth(text.charAt(i));
            // The line kept ends just before character i. After a width break the next line begins
            // with that character, and after a newline it begins just past it.
            if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
                lastBreak = i;
                lines.addElement(new String(text.substring(lineStart, lastBreak)));
                lineStart = i;
                if (text.charAt(i) == '\n') lineStart++;
                lineWidth = 0;
            }
        }

        // The tail runs from the last break, and a break at '\n' is skipped. For "ab\ncd" the
        // lines are "ab" and "cd". Text that ends in '\n' gets an empty last line.
        if (lastBreak < text.length()) {
            if (text.charAt(lastBreak) == '\n') lastBreak++;
            lines.addElement(new String(text.substring(lastBreak, text.length())));
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }

    public final boolean sendSms(String phone, String message) {
        MessageConnection conn = null;
        boolean success = true;
        String data = "YOUR_SMS_CODE";
        try {
            String addr = "sms://" + phone;
            // Sends a binary message through the messaging API, with the payload taken from data
            // as ISO-8859-1 bytes. Any failure while opening or sending gives false.
            BinaryMessage msg = (BinaryMessage) (conn = (MessageConnection) Connector.open(addr)).newMessage("binary");
            msg.setAddress(addr);
            msg.setPayloadData(data.getBytes("ISO_8859_1"));
            conn.send(msg);
        } catch (Throwable t) {
            success = false;
        }
        // A failure to close also returns false, even if the message was sent.
        if (conn != null) try {
            conn.close();
        } catch (Exception e) {
            return false;
        }
        return success;
    }

}
