/*
 * Runs the in-game screen of a tile-based RPG: a line-oriented script interpreter, a two-layer
 * tile map read from a resource pack, actor movement and collision, turn-based battles driven by a
 * chain of timed effects, shops and menus, and saving to and loading from the record store.
 * updateGame first runs at most one script command through stepScript, then advances whatever the
 * current state byte calls for, then steps the running effect or repaints; paint draws from the
 * same state byte. Keys arrive in keyPressed, which dispatches on state, and GridMenu selections
 * return through onMenuSelect. Commands that must wait set scriptState to 4 and put it back to 3
 * when done, while 5 (SCRIPT) means no script is running and the player may walk. saveGame and
 * loadGame share one field order, so they must be changed together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One object serves as the game Canvas and as the CommandListener for the LCDUI forms it opens.
 * Most fields are shared by key handling, menu callbacks, script commands and paint, so changing
 * how one of them sets a state byte or flag affects all four.
 */
public final class GameCanvas2 extends Canvas implements CommandListener{
	//导入资源包
	static ResourcePack mapPack;
	/**
	 * Passed as the first argument of every sendSms call in the paid menus and the command forms.
	 */
	String appId = "000000";
	//行动菜单
	GridMenu actionMenu, subActionMenu, magicMenu;
	//游戏事件菜单
	GridMenu systemMenu, gameMenu, statusDetailMenu, magicViewMenu, changeEquipMenu, itemMenu;
	//其它菜单
	GridMenu textMenu, messageMenu;
	//商店物品菜单
	GridMenu shopTypeMenu, buyMenu, sellItemMenu, tradeMenu, buyEquipMenu, sellEquipMenu, equipShopMenu, gemShopMenu, choiceMenu;
	/**
	 * Rebuilt each time the backquote script command or openQuitMenu builds a form.
	 */
	ChoiceGroup choiceGroup;
	/**
	 * commandAction matches commands by identity, and the backquote command replaces okCommand and
	 * backCommand with new instances, so only the commands on the most recently built form are
	 * recognised.
	 */
	Command okCommand = new Command("确定", Command.OK, 0);
	Command backCommand = new Command("返回", Command.BACK, 0);
	Command rankCommand, cancelCommand;	
	//游戏状态
	final static byte LOADING = 13;
	final static byte PLAYING = 11;
	final static byte SCRIPT = 5;
	final static byte MENUING = 16;
	/**
	 * The screen state. Besides the named constants, the code also uses bare values: 15 for a
	 * scripted slide, 20 for the item-shop type menu, 21 for the buy list, 22 for the sell list
	 * and 36 for a scripted walk. Every state value must be distinct because keyPressed and paint
	 * both switch on it.
	 */
	byte state = LOADING;
	final static byte BATTLEING = 19;
	/**
	 * Records whether the item menu was opened from battle (BATTLEING) or from the field
	 * (ITEM_MENU). After an item is used, state returns to this value, and it decides whether an
	 * item may be used at all.
	 */
	byte actionMode;
	/**
	 * The image cache holds at most cacheSize entries. loadTiles never evicts, so no more than
	 * cacheSize distinct file names may be loaded between two calls to clearImageCache.
	 */
	static byte cacheCount, cacheSize = 6;
	//缓存图象文件名称
	static String[] cacheKeys = new String[cacheSize];
	//缓存图象
	static Image[][] cacheImages = new Image[cacheSize][1];
	/**
	 * Startup order matters: the scene is put in LOADING, the player and HUD images are created,
	 * the fixed shop menus are built, inventory is reset, and /Variable.spt runs to completion so
	 * script variables exist before a save is read into them. Only after that does a new game
	 * queue /Start.spt, or a saved game restore itself.
	 */
	public GameCanvas2(boolean hasSave) {
		setFullScreenMode(true);
		enterScene("游戏");
		/*添加玩家*/
		player = new Actor("/rl.r", 0);
		player.mode = 1;
		/*加载属性*/
		resetLevelCap();
		arrowDownImage = iApp.resources.loadImage("/ad.i");
		hudIcon = iApp.resources.loadImage("/hp.i");
		hudImages = new Image[5];
		/*物品交易界面*/
		tradeMenu = new GridMenu(GameData.tradeOptions, 60, 32, 2, 1);
		tradeMenu.header = " ";
		tradeMenu.cellWidth = 66;
		tradeMenu.setListener(this);
		tradeMenu.altBackground=false;
		/*商店物品菜单*/
		buyMenu = new GridMenu(GameData.itemEntries, 16, 18, 5, 1);
		buyMenu.cellWidth = 117;
		buyMenu.header = " ";
		buyMenu.setListener(this);
		//点数选项菜单
		choiceMenu = new GridMenu(GameData.paidItemEntries, 1, 18, 5, 1);
		choiceMenu.cellWidth = 117;
		choiceMenu.header = " ";
		choiceMenu.setListener(this);
		/*初始化数据*/
		resetPlayerState();
		state = LOADING;
		refreshScreen();
		// Creates the variables and commands vectors and runs /Variable.spt synchronously.
		// Everything below that loads a script or restores variables depends on those vectors
		// already existing.
		runStartScript();
		// 加载脚本
		if (hasSave == false) {
			loadScript(iApp.resources, "/Start.spt");
			setScriptState(3);
			//装备绑定
			weaponSlot = -1;
			armorSlot = -1;
			player.money = 0;
		} else {
			// A saved game queues its own pack-switch and script lines; see loadGame.
			loadGame();
		}
		iApp.mainCanvas.playMusic("/bg.mid", -1);
	}
	/*保存存档*/
	public final void saveGame() {
		// The old store is deleted first, so the single record added below is the only one, and
		// loadGame reads it back as record 1.
		PakIndex.deleteStore("S1");
		/*打开存档*/
		PakIndex store = new PakIndex();
		try {
			/*初始化储存系统*/
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream;//数据流
			dataStream = new DataOutputStream(byteStream);
			//开始写入存档
			dataStream.writeShort(variables.size());
			for (int z = 0; z < variables.size(); z++) 
				dataStream.writeInt(((ScriptVariable) variables.elementAt(z)).value);
			// Scroll values and positions are written as shorts and truncated to 16 bits; levels
			// use a short too, while money, exp and stats use full ints.
			dataStream.writeShort(scrollX);
			dataStream.writeShort(scrollY);
			dataStream.writeShort(player.level);
			dataStream.writeInt(player.exp);
			dataStream.writeInt(player.money);
			dataStream.writeInt(levelExpCap);
			dataStream.writeInt(player.hp);
			dataStream.writeInt(player.maxHp);
			dataStream.writeInt(player.mp);
			dataStream.writeInt(player.maxMp);
			dataStream.writeInt(player.attack);
			dataStream.writeInt(player.defense);
			dataStream.writeShort(player.posX);
			dataStream.writeShort(player.posY);
			dataStream.writeShort(player.scrollX);
			dataStream.writeShort(player.scrollY);
			dataStream.writeByte(player.direction);
			dataStream.writeInt(progressCounter);
			dataStream.writeByte(magicCount);
			dataStream.writeByte(equipCount);
			dataStream.writeInt(weaponSlot);
			dataStream.writeInt(armorSlot);
			//保存包裹
			dataStream.writeShort(bagItems.size());
			// Bag entries are decimal strings, converted back to numbers here and written as
			// single bytes. An id must fit in a signed byte to come back unchanged through
			// readByte.
			for (int z = 0; z < bagItems.size(); z++)
				dataStream.writeByte(parseNumber((String) bagItems.elementAt(z)));
			//保存魔法
			for (int z = 0; z < magicCount; z++)
				dataStream.writeByte(magicIds[z]);
			//保存装备
			for (int z = 0; z < equipCount; z++)
				dataStream.writeByte(equipIds[z]);
			// The length prefix is a single byte holding the character count, while getBytes uses
			// the platform default encoding and loadGame decodes ISO_8859_1. Both names therefore
			// need to be single-byte characters under 128 long. A null scriptPath or mapName
			// throws here, which lands in the catch and reports the save as failed.
			dataStream.writeByte(scriptPath.length());
			dataStream.write(scriptPath.getBytes());
			dataStream.writeByte(mapName.length());
			dataStream.write(mapName.getBytes());
			// The store is opened only after the whole buffer is built, so a failure while
			// serialising writes no record. The old record was already deleted at the top.
			store.open("S1");
			store.addRecord(byteStream.toByteArray());
			dataStream.close();
			store.close();
		} catch (Exception err) {
			// Close is called even if open was never reached.
			store.close();
			showMessage("游戏保存失败", 800);
			return;
		}
		// Garbage collection runs before the confirmation message, as it does after most large
		// releases in this class.
		System.gc();
		showMessage("游戏已保存", 800);
	}
	//清空对象列表和图象缓存
	public static final void clearImageCache() {
		// The entity list is emptied along with the image cache, so the player is removed too.
		// loadMap re-adds the player right after calling this.
		entities.removeAllElements();
		cacheKeys = null;
		cacheImages = null;
		System.gc();
		cacheKeys = new String[cacheSize];
		cacheImages = new Image[cacheSize][1];
		cacheCount = 0;
	}
	/*加载动作画面*/
	public static final Image[] loadTiles(ResourcePack pack, String fileName, int cellWidth, int cellHeight, int frameCount) {
		// Looks up the file name linearly among the cached keys. On a miss, the image is loaded,
		// cut into frames by GameCanvas.splitFrames and appended. On a hit, the same array is
		// returned, so actors built from one sprite file share one frame array, and the cell size
		// arguments only matter on the first load.
		int foundIndex = -1;
		for (int z = 0; z < cacheCount; z++) {
			//判断是否相同
			if (fileName.compareTo(cacheKeys[z]) == 0) {
				foundIndex = z;
				break;
			}
		}
		if (foundIndex == -1) {//缓存列表未找到,添加进去
			//添加文件名
			cacheKeys[cacheCount] = fileName;
			//加载图片对象
			Image imageObj = pack.loadImage(fileName);
			//切分图片对象
			cacheImages[cacheCount] = GameCanvas.splitFrames(imageObj, cellWidth,
					cellHeight, frameCount);
			cacheCount++;
			return cacheImages[cacheCount -1];
		}else { 
			//直接引用列表中的数据
			return cacheImages[foundIndex];
		}
	}
	/*加载游戏*/
	public final void loadGame() {
		//打开存档
		PakIndex store = new PakIndex();
		// Returns early with a bubble when the store is empty. Otherwise it clears the script,
		// reads the fields in saveGame order, stores the position in the saved fields, and queues
		// two script lines to reload the pack and the map script. restoreSaved (script command I)
		// applies the stored position later.
		store.open("S1");
		if (store.count() <= 0) {
			showBubble("游戏没有任何存档数据！", 1000, (byte) 0);
			setScriptState(3);
			store.close();
			return;
		}
		clearScript();
		// Blanking the loaded pack path makes the queued M command reload the pack even when it
		// has the same name, because switchPack only skips loading on an exact path match.
		loadedPackPath = " ";
		enterScene("游戏");
		refreshScreen();
		try {
			//打开存档记录
			byte[] data = store.getRecord(1);
			ByteArrayInputStream bytesStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(bytesStream);
			//变量
			short varCount = dataStream.readShort();
			// Values are written into variables that already exist. A save holding more values
			// than there are variables throws; the empty catch swallows it, and the script still
			// resumes with a partial load.
			for (int z = 0; z < varCount; z++) {
				ScriptVariable sVar;
				sVar = (ScriptVariable) variables.elementAt(z);
				sVar.value = dataStream.readInt();
			}
			scrollX = dataStream.readShort();
			scrollY = dataStream.readShort();
			player.level = dataStream.readShort();
			player.exp = dataStream.readInt();
			player.money = dataStream.readInt();
			levelExpCap = dataStream.readInt();
			player.hp = dataStream.readInt();
			player.maxHp = dataStream.readInt();
			player.mp = dataStream.readInt();
			player.maxMp = dataStream.readInt();
			player.attack = dataStream.readInt();
			player.defense = dataStream.readInt();
			player.posX = dataStream.readShort();
			player.posY = dataStream.readShort();
			player.scrollX = dataStream.readShort();
			player.scrollY = dataStream.readShort();
			player.direction = dataStream.readByte();
			progressCounter = dataStream.readInt();
			magicCount = dataStream.readByte();
			equipCount = dataStream.readByte();
			weaponSlot = dataStream.readInt();
			armorSlot = dataStream.readInt();
			//包裹
			short itemCounter = dataStream.readShort();
			// The bag is rebuilt from scratch, and bytes are turned back into the decimal-string
			// form the rest of the code parses.
			bagItems.removeAllElements();
			for (int z = 0; z < itemCounter; z++)
				bagItems.addElement(intToString(dataStream.readByte()));
			//加载魔法
			for (int z = 0; z < magicCount; z++)
				magicIds[z] = dataStream.readByte();
			//加载装备
			for (int z = 0; z < equipCount; z++)
				equipIds[z] = dataStream.readByte();
			byte nameLength;
			nameLength = dataStream.readByte();
			// A length byte of 128 or more reads as negative, and the array allocation then throws
			// into the empty catch.
			byte[] nameBuffer = new byte[nameLength];
			dataStream.read(nameBuffer);
			//脚本名称
			scriptPath = new String(nameBuffer, "ISO_8859_1");
			nameLength = dataStream.readByte();
			nameBuffer = new byte[nameLength];
			dataStream.read(nameBuffer);
			//地图名称
			String savedMapName = new String(nameBuffer, "ISO_8859_1");
			/*切换回原来的地图*/
			savedScrollX = scrollX;
			// The position is held in these fields instead of being applied now, because the
			// queued map load zeroes the scroll and resets the player. restoreSaved copies them
			// back once the map script runs command I.
			savedScrollY = scrollY;
			savedPlayerX = player.posX;
			savedPlayerY = player.posY;
			savedPlayerScrollX = player.scrollX;
			savedPlayerScrollY = player.scrollY;
			savedDirection = player.direction;
			restoreOnLoad = true;
			// clearScript emptied commands, so after these two appends the queue is exactly an M
			// line with the pack path (scriptPath is set from requestedPath by command 6) and a 6
			// line with the script that was running when the map last loaded (mapName is set from
			// scriptFile in loadMap).
			scriptLine = 0;//脚本初始化
			addScriptLine("M" + scriptPath);
			addScriptLine("6" + savedMapName);
			//释放资源内存
			dataStream.close();
		} catch (Exception err) {

		}
		// Reached after both success and failure, since the catch above is empty.
		store.close();
		System.gc();
		// Resumes the script so the next stepScript runs the queued M line.
		setScriptState(3);
	}

	/**
	 * Converts a bag entry string to its item id through StringUtil.parseInt.
	 */
	public final int parseNumber(String number) {
		return StringUtil.parseInt(number);
	}

	public final String intToString(int value) {
		return String.valueOf(value);
	}

	/**
	 * levelExpCap starts at four times the current exp. The bag is also emptied here, and
	 * resetPlayerState empties it again.
	 */
	public final void resetLevelCap() {
		levelExpCap = player.exp * 4;
		bagItems.removeAllElements();
	}
	
	/*玩家任务数据*/
	// 脚本控制
	String scriptPath;
	//地图数据
	String mapName;
	// 玩家数据
	String loadedPackPath = " ";
	/**
	 * Static, so the player survives while the scene's other state is rebuilt. Stats, position and
	 * direction live on this Actor and are what saveGame stores.
	 */
	static Actor player;
	/**
	 * The base that expForNextLevel scales. levelUp replaces it with the threshold just reached,
	 * so each new threshold builds on the previous one.
	 */
	int levelExpCap;
	/**
	 * The fields from here through npcDamage are battle values. computeBattleStats and castSpell
	 * compute them; endEffect applies the two damage values and drawBattle shows them.
	 */
	int playerAtk;
	int playerDef;
	int npcAtk;
	int npcDef;
	int playerDamage;
	int npcDamage;
	int magicId;
	Image tileImage;
	/**
	 * Byte offset of the first map cell, which follows the four header bytes holding column count,
	 * row count, tile width and tile height.
	 */
	static final int mapDataOffset = 4;
	//地图切割信息
	byte[] mapData;
	/**
	 * After loadMap, slot 0 holds the player and NPCs are appended by spawnNpc. Slots shift when
	 * an actor is removed, so a slot and an actor id differ in general, and findNpcIndex converts
	 * one to the other.
	 */
	static Vector entities = new Vector();
	/**
	 * Item ids stored as decimal strings. addBagItem caps the list at 30 entries.
	 */
	static Vector bagItems = new Vector();
	int spawnCounter;
	byte magicCount, equipCount;
	/**
	 * Capacities are 20 spells and 30 pieces of equipment (set in resetPlayerState). learnSpell
	 * and equipItem append at the count without checking capacity. Unused spell slots hold -1.
	 */
	static byte[] magicIds, equipIds;
	/**
	 * weaponSlot and armorSlot are indexes into equipIds, not equipment ids; -1 means nothing is
	 * worn. Selling equipment shifts equipIds, and the sell code adjusts both indexes to match.
	 * progressCounter is only saved and loaded in the code shown.
	 */
	int weaponSlot = -1, armorSlot = -1, progressCounter;
	//地图滚动坐标
	int scrollX, scrollY;
	//地图尺寸
	int mapCols, mapRows, tileWidth, tileHeight, viewCols, viewRows;
	/**
	 * Each map cell has layerCount bytes: layer 0 is the ground tile and layer 1 is the overhead
	 * tile.
	 */
	byte layerCount = 2;

	//读取地图数据
	int dataOffset;
	/**
	 * readNextByte reads mapData at this cursor while loadMap parses the header and event table.
	 */
	int readPos;
	//活动状态
	boolean moveUp, moveDown, moveLeft, moveRight, inputLocked, effectActive;
	/**
	 * Set while the star key is held. handleMoveKeys counts starHoldTicks upward each time it
	 * runs, and every key press in PLAYING resets the count to 0.
	 */
	boolean starHeld;
	int starHoldTicks;
	int effectTicks;
	// 脚本
	int activeNpcId, probeTile;
	/**
	 * Set by canMoveTo when a tile, not an actor, stopped the move. probeTile then holds that
	 * tile's index, which the select key and handleEdgeTrigger use.
	 */
	boolean blocked;
	/**
	 * Set by loadGame so spawnNpc moves new NPCs off the saved player position. restoreSaved
	 * clears it once the position has been applied.
	 */
	boolean restoreOnLoad;
	/**
	 * Copies of the loaded scroll, position and direction, held until restoreSaved applies them.
	 */
	int savedScrollX, savedScrollY, savedPlayerX, savedPlayerY, savedPlayerScrollX, savedPlayerScrollY;
	byte savedDirection;
	/**
	 * Remembers the last game-menu selection so the menu reopens on the same row.
	 */
	byte gameMenuIndex;
	// 场景名称
	String sceneName = "游戏";
	//加载显示文字
	String loadingDots = null;
	/**
	 * The last pack path given to switchPack. Script command 6 copies it into scriptPath, which is
	 * what saveGame stores as the pack to reload.
	 */
	String requestedPath = null;
	static Image hudIcon;
	static Image arrowDownImage;
	int loadingTicks;
	Image[] hudImages;
	/**
	 * How many equipment entries, from id 0 up, the equipment shop lists. openShop sets it.
	 */
	int shopCount;
	/**
	 * Up to ten tile indexes added by markTile. moveCharacter uses them to stop adjacent marked
	 * tiles from re-firing each other's events.
	 */
	byte markedCount;
	int[] markedTiles = new int[10];

	/**
	 * A level 1 player needs 100 exp. From level 2 to 24, the threshold is levelExpCap times (180
	 * - 3*level - level/10) percent. For example, at level 2 with a cap of 100 it is 100*174/100 =
	 * 174. At level 10 the factor is 149 percent. From level 25 on, the threshold is 9999999, so
	 * levelling stops.
	 */
	public final int expForNextLevel() {
		if (player.level >= 25)
			return 9999999;
		else if (player.level == 1)
			return 100;
		else
			return levelExpCap * (180 - player.level * 3 - player.level / 10) / 100;
	}
	//升级
	public final void levelUp() {
		// Level 25 is the cap.
		if (player.level >= 25)
			return;
		// The threshold is computed with the old level and becomes the new base, then the level
		// rises.
		levelExpCap = expForNextLevel();
		player.level++;
		//升级升值比例
		int rate = 132 - player.level - player.level / 10;
		// rate is a percentage growth factor. At new level 2 it is 132 - 2 - 0 = 130, so max HP
		// grows by 30 percent. Max MP uses 101 as the divisor and defence 102, so they grow
		// slightly less, and HP and MP are refilled.
		player.maxHp = player.maxHp * rate / 100;
		player.hp = player.maxHp;
		player.maxMp = player.maxMp * rate / 101;
		player.mp = player.maxMp;
		//附属属性
		player.attack = (player.attack - getWeaponAttack()) * rate / 100
				+ getWeaponAttack();
		// The worn equipment's bonus is removed before scaling and added back afterwards, so only
		// the base stat grows. With attack 50 and a weapon giving 10, level 2 gives (40*130/100) +
		// 10 = 62.
		player.defense = (player.defense - getArmorDefense()) * rate / 102
				+ getArmorDefense();
	}
	/**
	 * Loads a new resource pack unless the same path is already loaded. Before loading, it frees
	 * the tileset, the image cache (which also empties entities) and the old pack. It always
	 * returns true; exceptions are printed, and the script resumes either way.
	 */
	public final boolean switchPack(String fileName) {
		setScriptState(4);
		requestedPath = fileName;
		try {
			// An exact path match skips the reload. loadGame blanks loadedPackPath to force one.
			if (loadedPackPath.compareTo(fileName) == 0) {
				setScriptState(3);
				return true;
			}
			//释放地图图像和缓存
			releaseMapImage();
			// Releasing before constructing the new pack keeps both from being in memory at once.
			clearImageCache();
			mapPack = null;
			System.gc();
			//加载地图资源
			loadedPackPath = fileName;
			mapPack = new ResourcePack(fileName);
		} catch (Exception r) {
			r.printStackTrace();
		}
		setScriptState(3);
		return true;
	}

	/**
	 * Clears scroll, spell and equipment lists and bag. Spell slots are filled with -1 so
	 * learnSpell's duplicate search never matches an empty slot, while equipment slots start at 0.
	 */
	public final void resetPlayerState() {
		//玩家状态初始化
		scrollY = 0;
		scrollX = 0;
		// New arrays are allocated here, and loadGame later writes into them by index.
		magicIds = new byte[20];
		equipIds = new byte[30];
		magicCount = 0;
		equipCount = 0;
		//玩家状态设定
		for (int z = 0; z < magicIds.length; z++)
			magicIds[z] = -1;
		bagItems.removeAllElements();
	}

	/**
	 * scrollX is 0 or negative, so its absolute value is the map pixel at the left screen edge.
	 * With scrollX = -50 and 16-pixel tiles, the first visible column is 3. The guard avoids
	 * division by zero before a map is loaded.
	 */
	public final int getScrollCol() {
		if (tileWidth <= 0)
			return 0;
		return Math.abs(scrollX) / tileWidth;
	}

	public final int getScrollRow() {
		if (tileHeight <= 0)
			return 0;
		return Math.abs(scrollY) / tileHeight;
	}

	/*得到可显示列数数据*/
	public final int getVisibleCols() {
		// When the map's right edge lines up with the screen edge, viewCols columns cover the view
		// exactly. Otherwise one extra column is drawn for the partly visible tile.
		if ((mapCols * tileWidth) + scrollX == iApp.screenWidth) {
			return viewCols;
		} else {
			return viewCols + 1;
		}
	}
	/*得到可显示行数数据*/
	public final int getVisibleRows() {
		if ((mapRows * tileHeight) + scrollY == iApp.screenHeight) {
			return viewRows;
		} else {
			return viewRows + 1;
		}
	}

	/*得到指定列行地图图层值*/
	public final byte getTileLayer(int col, int row, int layer) {
		// Cell bytes are row-major, two per cell. For column 3, row 2, on a 20-column map, layer 0
		// is at offset (2*20+3)*2 + 0 + 4 = 90. Math.abs removes the sign that isPassableTile
		// treats as blocked, so negative tiles still draw.
		return (byte) Math.abs(mapData[dataOffset + (((mapCols * row) + col) * 2)
				+ layer + mapDataOffset]);
	}

	/*读指定字节数据*/
	public final byte readNextByte() {
		// Used only while parsing, with readPos as the cursor.
		byte value = mapData[readPos];
		++readPos;
		return value;
	}
	/*读取地图*/
	public final boolean loadMap(String fileName, String imageFile) {
		// Resets scroll, event table, marks and spawn ids; clears the cache (emptying entities);
		// re-adds the player as slot 0; then parses the header and event table from the pack.
		// Layer bytes are skipped here but kept in mapData, which the tile methods later index.
		// Exceptions during parsing are swallowed, and the tile size from the previous map, or
		// zero, is then used for the view size.
		setScriptState(4);
		scrollY = 0;
		scrollX = 0;
		// mapName records the script file that is running when the map loads, so a saved game
		// replays the same script.
		mapName=scriptFile;
		//初始化变量
		eventNames = null;
		// 释放缓存数据
		clearImageCache();
		System.gc();
		markedCount = 0;
		//添加新对象
		spawnCounter = 0;
		// The player must be slot 0 again, because NPC update loops start at slot 1 and collision
		// treats slot 0 as the player.
		entities.addElement(player);
		player.reset();
		//加载地图
		try {
			//加载地图文件
			mapData = mapPack.decompressEntry(fileName);
			dataOffset = 0;
			readPos = 0;
			mapCols = readNextByte();
			mapRows = readNextByte();
			tileWidth = readNextByte();
			// After these four header bytes the cells are skipped: a 20 x 15 map with two layers
			// skips 600 bytes. The event table follows: a count byte, then for each event a
			// two-byte big-endian tile index, a length byte and the script file name.
			tileHeight = readNextByte();
			//跳过图层信息
			readPos += (mapCols * mapRows) * layerCount;
			//读事件名
			byte v = readNextByte();
			// The count is a signed byte, so the table holds at most 127 events.
			eventNames = new String[v];
			eventIds = new int[v];
			int z = 0;
			for (int i = 0; i < v; i++) {
				// The high byte is sign-extended and the low byte masked. Bytes 0x01 and 0x2C give
				// tile 300.
				int id = (readNextByte() << 8) | (readNextByte() & 255);
				byte length = readNextByte();
				eventIds[z] = id;
				// The event name is decoded with the platform default encoding. It later becomes a
				// script path, "/" plus the name.
				String name = new String(mapData, readPos, length);
				readPos += length;
				eventNames[z]= name;
				z++;
			}
		} catch (Exception error) {
		}
		/*读取图象值*/
		stageName = imageFile;
		/*读取地图切割图像*/
		loadMapImage(imageFile);
		/*地图列行值*/
		viewCols = iApp.screenWidth / tileWidth;
		// The view size is whole tiles per screen, capped at the map size for small maps. A tile
		// size of zero here throws.
		viewRows = iApp.screenHeight / tileHeight;
		/*读取显示值*/
		if (mapCols < viewCols) viewCols = mapCols;
		if (mapRows < viewRows) viewRows = mapRows;
		// The script resumes once the map is ready.
		setScriptState(3);
		return true;
	}
	/*释放地图图像*/
	public final void releaseMapImage() {
		tileImage = null;
		System.gc();
	}
	/*读取地图图像*/
    public final void loadMapImage(String fileName){
        // The previous tileset is dropped before the next one is loaded.
        releaseMapImage();
        tileImage=mapPack.loadImage(fileName);
        tileImage.getWidth();
        tileImage.getHeight();
    }
	//事件数据
	String[] eventNames;
	int[] eventIds;

	/*查找指定ID的事件*/
	public final int findEventSlot(int id) {
		// Returns the event slot for a tile index, skipping slots whose name clearTile set to
		// null. Clearing an event therefore disables it until the map is loaded again. Returns -1
		// when no event matches.
		for (int z = 0; z < eventIds.length; z++) {
			if (id == eventIds[z]) {
				if (eventNames[z] != null) {
					return z;
				}
			}
		}
		return -1;
	}
	/*按键处理*/
	public final void keyPressed(int keyCode) {
		/*不能移动*/
		if (inputLocked)
			return;
		/*处理输入*/
		switch (state) {
		// In PLAYING, the keys work as follows. KEY_NUM2/4/6/8 and device codes -1 to -4 set
		// movement flags. 5, -5 and -6 act on what the player faces. -7 opens the game menu. Star,
		// 0 and 1 use the comboCount counter. After any key, handleMoveKeys runs once so a tap
		// moves one step immediately.
		case PLAYING:
			switch (keyCode) {
			case KEY_NUM1:
				// The mission script runs only if the pack finds it at an index above 0 and the
				// star key has been pressed since the last up key.
				String scriptFile = "/MISSIONX.s";
				int entry;
				if ((entry = mapPack.indexOf(scriptFile)) > 0) {
					if(comboCount > 0){
						loadScript(mapPack, scriptFile);
						setScriptState(3);
					}
				}
				break;
			//查看属性
			case -7:
				// The game menu is rebuilt on every opening and restores the remembered row.
				gameMenu = new GridMenu(GameData.gameMenuItems, (iApp.screenWidth - 35)
						- 20, iApp.screenHeight / 2 - 12, 5, 1);
				gameMenu.cellWidth = 40;
				gameMenu.reset();
				gameMenu.selected = (byte) gameMenuIndex;
				gameMenu.setListener(this);
				gameMenu.requestFocus();
				state = MENUING;
				break;
				case KEY_NUM6:
		        case -4:
		            moveRight = true;
		            break;
		        case KEY_NUM4: 
		        case -3:
		            moveLeft = true;
		            break;
		        case KEY_NUM8:
		        case -2:
		            moveDown = true;
		            break;
		        case KEY_NUM2:
		        case -1: 
		            // The up key resets the star counter, and star increments it.
		            comboCount=0;
		            moveUp = true;
		            break;	
			case KEY_STAR:
				starHoldTicks = 0;
				starHeld = true;
				comboCount++;
				break;
			// With exactly five star presses since the last up key, this adds five gold per
			// starHoldTicks. That count only grows while star is held between key presses, because
			// every key in PLAYING resets it to zero below.
			case KEY_NUM0:
				if(comboCount == 5){
					addGold(starHoldTicks * 5, true);
				}
				break;
			case KEY_NUM5: 
		    case -6:
			case -5:
				// canMoveTo is called here only as a probe toward the facing direction. When it
				// fails and no script runs, a blocking tile's event script runs if the tile has
				// one. Otherwise the NPC in front is turned toward the player and its talk script
				// runs. canMoveTo may already have started a talk script itself when it hit an
				// actor.
				if (!canMoveTo(player)) {
					if (scriptState == SCRIPT) {
						if (blocked) {
							int tile = probeTile;
							if ((tile >= 0) && (tile < (mapCols * mapRows))) {
								int eventSlot;
								if ((eventSlot = findEventSlot(tile)) > -1) {
									loadScript(mapPack, "/" + eventNames[eventSlot]);
									setScriptState(3);
								}
							}
						} else {
							if (getNpcById(activeNpcId) != null) {
								getNpcById(activeNpcId).turn(player.direction);
								loadScript(mapPack,
										getNpcById(activeNpcId).talkScript);
								setScriptState(3);
							}
						}
					}
				}
			}
			// starHoldTicks is reset after every key, so it only counts update ticks since the
			// last key press.
			handleMoveKeys();
			starHoldTicks = 0;
			break;
		case DIALOG:
			/*对话翻页*/
			if (keyCode == KEY_NUM5 
		        || keyCode == -6
				|| keyCode == -5 
				|| keyCode == KEY_NUM8 
				|| keyCode == -2) {
				if ((dialogScroll + 2) >= dialogLines.length - 1) {
					dialogScroll++;
				} else {
					dialogScroll = dialogScroll + 2;
				}
				if (dialogScroll >= dialogLines.length - 1) {
					setScriptState(3);
					state = PLAYING;
				}
			}
			break;
			/*系统信息数据*/
		case MESSAGE:
			// A key resumes the script and hides the black backdrop, but the state stays MESSAGE
			// until updateGame's timeout switches back to PLAYING.
			textShown = false;
			setScriptState(3);
			return;
		// Keys go to the game menu. -7 closes it and drops the HUD images.
		case MENUING:
			gameMenu.handleKey(keyCode);
			gameMenuIndex = (byte) gameMenu.getSelectedIndex();
			if (keyCode == -7){
				gameMenu = null;
				for (int z = 0; z < hudImages.length; z++)
			     	{
					 hudImages[z] = null;
			     	}
				System.gc();
				state = PLAYING;				
			}
			break;
		case STATUS_VIEW:
			if (keyCode == KEY_NUM5 || keyCode == -6
					|| keyCode == -5 || keyCode == -7) {
				statusDetailMenu = null;
				state = PLAYING;
			}
			break;
		case SYSTEM_MENU:
			systemMenu.handleKey(keyCode);
			if (keyCode == -7) {
				systemMenu = null;
				state = PLAYING;
			}
			break;
		case BATTLEING:
			// Battle keys are ignored while actionMenu is not selectable, which is the case while
			// an attack or intro effect runs.
			if (actionMenu != null) {
				if (actionMenu.selectable) {
					actionMenu.handleKey(keyCode);
				}
			}
			break;
		// State 20 is the item-shop type menu (buy or sell).
		case 20:
			shopTypeMenu.handleKey(keyCode);
			if (keyCode == -7) {
				shopTypeMenu = null;
				state = PLAYING;
			}
			break;
		case 21:
			buyMenu.handleKey(keyCode);
			// The header follows the highlighted row, whose index is the item id.
			buyMenu.header = GameData.itemDescriptions[buyMenu
					.getSelectedIndex()];
			if (keyCode == -7) {
				state = 20;
				shopTypeMenu.requestFocus();
			}
			// Select opens the shared confirmation menu with the buy-item header; onMenuSelect
			// completes the purchase.
			if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5) {
				tradeMenu.header = "购买物品";
				tradeMenu.reset();
				tradeMenu.requestFocus();
				state = TRADING_ITEM;
			}
			break;
		// State 22 is the list of bag items for sale.
		case 22:
			sellItemMenu.handleKey(keyCode);
			if (keyCode == -7) {
				state = 20;
				sellItemMenu = null;
				shopTypeMenu.requestFocus();
			}
			if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5) {
				// The confirmation only opens when there is something to sell.
				if (bagItems.size() > 0) {
					tradeMenu.header = "卖出物品";
					tradeMenu.reset();
					tradeMenu.requestFocus();
					state = TRADING_ITEM;
				}
			}
			break;
		case TRADING_ITEM:
		case TRADING_BATTLE:
			tradeMenu.handleKey(keyCode);
			if (keyCode == -7) {
				// Going back from the confirmation returns to the list that opened it, found by
				// comparing the header. For the use-item header, actionMode chooses between the
				// battle and field item states. The equipment branches return at once.
				if (tradeMenu.header.compareTo("购买物品") == 0) {
					buyMenu.requestFocus();
					state = 21;
				} else if (tradeMenu.header.compareTo("卖出物品") == 0) {
					sellItemMenu.requestFocus();
					state = 22;
				} else if (tradeMenu.header.compareTo("使用物品") == 0) {
					if (actionMode == BATTLEING) {
						itemMenu.requestFocus();
						state = ITEM_MENU_BATTLE;
					} else {
						itemMenu.requestFocus();
						state = ITEM_MENU;
					}
				}
				if (tradeMenu.header.compareTo("购买装备") == 0) {
					buyEquipMenu.requestFocus();
					state = BUY_EQUIP;
					return;
				} else if (tradeMenu.header.compareTo("卖出装备") == 0) {
					sellEquipMenu.requestFocus();
					state = SELL_EQUIP;
					return;
				} else if (tradeMenu.header.compareTo("更换装备") == 0) {
					changeEquipMenu.requestFocus();
					state = EQUIP_MENU;
					return;
				}
			}
			break;
		// The header shows the description of the highlighted bag item, but only outside battle,
		// because the battle item menu has no header.
		case ITEM_MENU:
		case ITEM_MENU_BATTLE:
			itemMenu.handleKey(keyCode);
			if (itemMenu.getSelectedIndex() >= 0) {
				if (actionMode != BATTLEING) {
					itemMenu.header = GameData.itemDescriptions[getBagItemId(itemMenu
							.getSelectedIndex())];
				}
			}
			if (keyCode == -7) {
				if (actionMode == BATTLEING) {
					actionMenu.requestFocus();
					state = BATTLEING;
				} else {
					state = PLAYING;
				}
			}
			if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5) {
				if (itemMenu.items.length > 0) {
					if (itemMenu.getSelectedIndex() >= 0) {
						if (actionMode == BATTLEING) {
							// Item id 5 is refused in battle; its effect in useItemEffect loads
							// /Return.spt.
							if (getBagItemId(itemMenu.getSelectedIndex()) == 5) {
								showBubble("此物品不能在战斗中使用！", 500, (byte) 0);
								return;
							}
						}
						tradeMenu.header = "使用物品";
						tradeMenu.reset();
						tradeMenu.requestFocus();
						if (actionMode == BATTLEING) {
							state = TRADING_BATTLE;
						} else {
							state = TRADING_ITEM;
						}
					}
				}
			}
			break;
		case MAGIC_VIEW:
			// The header is the description of the spell id stored at the highlighted row.
			magicViewMenu.handleKey(keyCode);
			if (magicViewMenu.getSelectedIndex() >= 0) {
				magicViewMenu.header = GameData.magicDescriptions[magicIds[magicViewMenu
						.getSelectedIndex()]];
			}
			if (keyCode == -7) {
				state = PLAYING;
			}
			break;
		// The header shows the highlighted equipment's description and required level.
		case EQUIP_MENU:
			changeEquipMenu.handleKey(keyCode);
			if (changeEquipMenu.getSelectedIndex() >= 0) {
				changeEquipMenu.header = GameData.equipDescriptions[equipIds[changeEquipMenu
						.getSelectedIndex()]]
						+ " Level:"
						+ GameData.equipLevels[equipIds[changeEquipMenu
								.getSelectedIndex()]];
			}
			if (keyCode == -7) {
				state = PLAYING;
				return;
			}
			if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5) {
				if (changeEquipMenu.getSelectedIndex() >= 0) {
					int index;
					if ((index = changeEquipMenu.getSelectedIndex()) >= 0) {
						// Rows that are currently worn as weapon or armour are refused.
						if ((index == weaponSlot) || (index == armorSlot)) {
							showBubble("此装备正在使用中！", 500, (byte) 0);
						} else {
							tradeMenu.header = "更换装备";
							tradeMenu.reset();
							tradeMenu.requestFocus();
							state = TRADING_ITEM;
						}
					}
				}
			}
			break;
		case BATTLE_MENU:
			subActionMenu.handleKey(keyCode);
			if (keyCode == -7) {
				actionMenu.requestFocus();
				state = BATTLEING;
			}
			break;
		case BATTLE_MAGIC:
			// A spell is cast only if MP covers GameData.magicCosts. castSpell sets the damage,
			// and ACTEFF_CAST starts the animated attack chain.
			magicMenu.handleKey(keyCode);
			if (keyCode == -7) {
				subActionMenu.requestFocus();
				state = BATTLE_MENU;
				return;
			}
			if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5) {
				if (magicMenu.getSelectedIndex() >= 0) {
					magicId = magicIds[magicMenu
							.getSelectedIndex()];
					if (player.mp < GameData.magicCosts[magicId]) {
						showBubble("法力不足，无法使用此魔法！", 400, (byte) 1);
					} else {
						actionMenu.requestFocus();
						state = BATTLEING;
						castSpell(magicId);
						startEffect(ACTEFF_CAST);
					}
				}
			}
			break;
		case EQUIP_SHOP_TYPE:
			equipShopMenu.handleKey(keyCode);
			if (keyCode == -7) {
				state = PLAYING;
				return;
			}
			break;
		case BUY_EQUIP:
			buyEquipMenu.handleKey(keyCode);
			buyEquipMenu.header = GameData.equipDescriptions[buyEquipMenu
					.getSelectedIndex()];
			if (keyCode == -7) {
				state = EQUIP_SHOP_TYPE;
				buyEquipMenu = null;
				equipShopMenu.requestFocus();
			}
			if (keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5) {

				tradeMenu.header = "购买装备";
				tradeMenu.reset();
				tradeMenu.requestFocus();
				state = TRADING_ITEM;
			}
			break;
		case SELL_EQUIP:
			sellEquipMenu.handleKey(keyCode);
			if (keyCode == -7) {
				state = EQUIP_SHOP_TYPE;
				sellEquipMenu = null;
				equipShopMenu.requestFocus();
			}
			if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5) {
				if (equipCount > 0) {
					tradeMenu.header = "卖出装备";
					tradeMenu.reset();
					tradeMenu.requestFocus();
					state = TRADING_ITEM;
				}
			}
			break;
		case CHOICE_ITEM:
			// Paid-item list; the header shows the highlighted item's description.
			choiceMenu.handleKey(keyCode);
			choiceMenu.header = GameData.paidItemDescriptions[choiceMenu.getSelectedIndex()];//头部
			// Key code 9 also leaves this menu, as does -7.
			if (keyCode == -7 || keyCode == 9) {
				state = PLAYING;
				return;
			}
			break;
		case BUY_MALL:
			gemShopMenu.handleKey(keyCode);
			gemShopMenu.header = GameData.equipDescriptions[gemShopMenu.getSelectedIndex()];//头部
			if (keyCode == -7 || keyCode == 9) {
				state = PLAYING;
				return;
			}
			break;
		}
	}

	/**
	 * All movement and star flags are cleared on every release, whichever key it was. Releasing
	 * any key therefore stops movement even if another direction key is still held; the switch
	 * below only repeats the same clears.
	 */
	public final void keyReleased(int keyCode) {
		 moveUp = false;
		 moveDown = false;
		 moveRight = false;
		 moveLeft = false;
		 starHeld = false;
		switch (keyCode) {
		case KEY_NUM6: 
	            case -4: 
				moveRight = false;
				break;
			case KEY_NUM4:
			case -3:
				moveLeft = false;
				break;
			case KEY_NUM8:
			case -2: 
				moveDown = false;
				break;
			case KEY_NUM2:
			case -1:
				moveUp = false;
				break;
				case KEY_STAR: 
				starHeld = false;
				break;
	    }
	}
	/**
	 * arg 0 builds the field spell list: up to 5 rows, a header with the first spell's description
	 * or a "no spells" text, 118 pixels wide. Any other arg builds the battle list: 4 rows, 80
	 * pixels wide, no header. Names come from magicNames indexed by the learned spell ids.
	 */
	public final GridMenu createMagicMenu(int arg) {
		String[] itemList = new String[magicCount];
		for (int z = 0; z < magicCount; z++) {
			itemList[z] = GameData.magicNames[magicIds[z]];
		}
		// A menu never shows more than 5 rows at a time; with no spells learned it has 0 rows.
		int count = magicCount;
		if (count > 5) {
			count = 5;
		}
		GridMenu menuObject;
		if (arg == 0) {
			menuObject = new GridMenu(itemList, iApp.screenWidth / 2 - 59, 30, count, 1);
			menuObject.header = "没有任何魔法";
			if (magicCount > 0) {
				menuObject.header = GameData.magicDescriptions[magicIds[0]];
			}
			menuObject.cellWidth = 118;
		} else {
			menuObject = new GridMenu(itemList, (iApp.screenWidth / 2) - 40, 30, 4, 1);
			menuObject.cellWidth = 80;
		}
		return menuObject;
	}

	/**
	 * Lists owned equipment by name, up to 5 visible rows. The header shows the first entry's
	 * description and required level, or a "no equipment" text.
	 */
	public final GridMenu createEquipMenu() {
		String[] itemList = new String[equipCount];
		for (int z = 0; z < equipCount; z++)
			itemList[z] = GameData.equipNames[equipIds[z]];
		// 装备菜单
		int count = equipCount;
		if (count > 5)
			count = 5;
		GridMenu menuObject = new GridMenu(itemList, iApp.screenWidth / 2 - 59,
				30, count, 1);
		menuObject.header = "没有任何装备";
		if (equipCount > 0)
			menuObject.header = GameData.equipDescriptions[equipIds[0]]
					+ " Level:" + GameData.equipLevels[equipIds[0]];
		menuObject.cellWidth = 118;
		return menuObject;
	}

	/**
	 * mode 1 lists the first shopCount equipment ids at full price; mode 2 lists owned equipment
	 * at half price; mode 4 lists the mall entries; any other mode gives an array of nulls. The y
	 * origin is 18 - (mode-1)*5, so 18, 13 and 3 for modes 1, 2 and 4. The x origin is taken from
	 * screen height.
	 */
	public final GridMenu createShopMenu(int mode) {
		int count;
		String[] itemList;
		if (mode == 1) {
			itemList = new String[count = shopCount];
			for (int z = 0; z < count; z++)
				itemList[z] = GameData.equipNames[z] + " - "
						+ GameData.equipPrices[z] + "元";
		} else if (mode == 2) {
			itemList = new String[count = equipCount];
			for (int z = 0; z < count; z++)
				itemList[z] = GameData.equipNames[equipIds[z]]
						+ " - "
						+ (GameData.equipPrices[equipIds[z]] / 2)
						+ "元";
		} else if (mode == 4) {
			count = GameData.equipNames.length;
			itemList = new String[count];
			for (int z = 0; z < count; z++)
				itemList[z] = GameData.mallEquipEntries[z];
		} else {
			// Entries in this branch stay null.
			itemList = new String[count = GameData.equipNames.length];
		}
		if (count > 5) {
			count = 5;
		}
		// The row count was capped at 5 above, so longer lists scroll inside the menu.
		GridMenu menuObject = new GridMenu(itemList, (iApp.screenHeight / 2)
				- 68, 18 - ((mode - 1) * 5), count, 1);
		if (mode == 1 && equipCount > 0) {
			menuObject.header = GameData.equipDescriptions[equipIds[0]];
		}
		if (mode == 2) {
			menuObject.header = "卖出装备";
		}
		menuObject.cellWidth = 136;
		menuObject.reset();
		return menuObject;
	}

	/**
	 * arg 0 is the field list, arg 1 the sell list with a half-price suffix, and arg 2 the battle
	 * list with 4 rows and no header. Each display name is token 1 of the item's
	 * GameData.itemEntries string split on "-", trimmed.
	 */
	public final GridMenu createItemMenu(int arg) {
		String[] itemList = new String[bagItems.size()];
		int count = 0;
		for (int z = 0; z < itemList.length; z++) {
			int itemId = getBagItemId(z);
			// The item id comes from the bag slot, not from the row, so ids may repeat.
			itemList[z] = StringUtil.getToken(GameData.itemEntries[itemId], 1,
					"-").trim();
			if (arg == 1) {
				itemList[z] += " - "
						+ (getItemPrice(itemId) / 2) + "元";
			}
		}
		// 物品菜单
		count = itemList.length;
		if (count > 5)
			count = 5;
		GridMenu menuObject;
		// The battle variant gets neither a header nor a row cap from the count.
		if (arg == 2) {
			menuObject = new GridMenu(itemList, iApp.screenWidth / 2 - 59,
					30, 4, 1);
			menuObject.cellWidth = 118;
		} else {
			menuObject = new GridMenu(itemList, iApp.screenWidth / 2 - 59,
					30, count, 1);
			menuObject.cellWidth = 118;
			menuObject.header = "没有任何物品";
			if (itemList.length > 0) {
				if (arg != 2) {
					menuObject.header = GameData.itemDescriptions[getBagItemId(0)];
				}
			}
		}
		menuObject.reset();
		return menuObject;
	}
	
	/**
	 * Undoes openActionMenu after a battle: the battle menus and background are dropped, and the
	 * map tileset that was released for the battle is reloaded.
	 */
	public final void reloadStage() {
		backgroundImage = null;
		magicMenu = null;
		subActionMenu = null;
		actionMenu = null;
		System.gc();
		loadMapImage(stageName);
	}

	public final void openSystemMenu() {// 打开主菜单
		// The labels are copied so updateSoundOption can rewrite entry 2 without changing the
		// shared GameData array.
		String[] menuObject = new String[GameData.systemMenuItems.length];
		// 为所有项目赋值
		for (int z = 0; z < GameData.systemMenuItems.length; z++)
			menuObject[z] = GameData.systemMenuItems[z];
		// 绘制列表
		systemMenu = new GridMenu(menuObject, iApp.screenWidth / 2 - 59,
				30, 5, 1);
		systemMenu.setListener(this);
		systemMenu.cellWidth = 118;
		systemMenu.reset();
		updateSoundOption();
		systemMenu.requestFocus();
		state = SYSTEM_MENU;
	}		

	//选择菜单点击
	public final void onMenuSelect(Object sender, int menuId, int index) {
		//点数菜单
		if (sender == choiceMenu) {
			// Dispatches on which menu sent the selection; each branch returns. In this paid
			// branch, row i sends an SMS through the main canvas and only grants item id i if
			// sendSms returns true: six, three, six, three and one units for rows 0 to 4.
			// addBagItem does not charge gold here because state is not 21, but its 30-item limit
			// still applies to each unit.
			switch (choiceMenu.getSelectedIndex()) {
			case 0:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到小血瓶 得到6个小血瓶，继续游戏！")){
			  		showMessage("得到6个小血瓶", 1000);
		  	     for(int z=0;z<6;z++){
			  		 addBagItem(0, false);
			  	 }
			  	 }
				break;
			case 1:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到大血瓶 得到3个大血瓶，继续游戏！")){
				  		showMessage("得到3个大血瓶", 1000);
			  	     for(int z=0;z<3;z++){
				  		 addBagItem(1, false);
				  	 }
			  	 }
				break;
			case 2:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到小蓝瓶 得到6个小蓝瓶，继续游戏！")){
		  			showMessage("得到6个小蓝瓶", 1000);
		  	     for(int z=0;z<6;z++){
			  		 addBagItem(2, false);
			  	 }
		  	 } 
				break;
			case 3:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到大蓝瓶 得到3个大蓝瓶，继续游戏！")){
			  			showMessage("得到3个大蓝瓶", 1000);
			  	     for(int z=0;z<3;z++){
				  		 addBagItem(3, false);
				  	 }
			  	 }
				break;
			case 4:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到万能药 得到1个万能药，继续游戏！")){
			  			showMessage("得到1个万能药", 1000);
				  		 addBagItem(4, false);
			  	 }
				break;
			default:
				break;
			}
			return;
		}
		//商城装备
		if (sender == gemShopMenu) {
			// Mall row n sends an SMS and, only if sendSms returns true, appends equipment id n.
			// No gold changes hands.
			switch (gemShopMenu.getSelectedIndex()) {
			case 0:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到粗布袍 得到1个粗布袍，继续游戏！")){
				  			showMessage("得到1个粗布袍", 1000);
					  		 equipItem((byte) 0, false);
				  	 }
				break;
			case 1:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到索甲袍 得到1个索甲袍，继续游戏！")){
				  			showMessage("得到1个索甲袍", 1000);
					  		 equipItem((byte) 1, false);
				  	 }
				break;
			case 2:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到法师袍 得到1个法师袍，继续游戏！")){
				  			showMessage("得到1个法师袍", 1000);
					  		 equipItem((byte) 2, false);
				  	 }
				break;
			case 3:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到术士之袍 得到1个术士之袍，继续游戏！")){
				  			showMessage("得到1个术士之袍", 1000);
					  		 equipItem((byte) 3, false);
				  	 }
				break;
			case 4:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到天使之袍 得到1个天使之袍，继续游戏！")){
				  			showMessage("得到1个天使之袍", 1000);
					  		 equipItem((byte) 4, false);
				  	 }
				break;
			case 5:			
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到水晶杖 得到1个水晶杖，继续游戏！")){
				  			showMessage("得到1个水晶杖", 1000);
					  		 equipItem((byte) 5, false);
				  	 }
				break;
			case 6:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到恶魔之杖 得到1个恶魔之杖，继续游戏！")){
				  			showMessage("得到1个恶魔之杖", 1000);
					  		 equipItem((byte) 6, false);
				  	 }
				break;
			case 7:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到精灵之杖 得到1个精灵之杖，继续游戏！")){
				  			showMessage("得到1个精灵之杖", 1000);
					  		 equipItem((byte) 7, false);
				  	 }
				break;
			case 8:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到圣灵杖 得到1个圣灵杖，继续游戏！")){
				  			showMessage("得到1个圣灵杖", 1000);
					  		 equipItem((byte) 8, false);
				  	 }
				break;
			case 9:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到天赐之杖 得到1个天赐之杖，继续游戏！")){
				  			showMessage("得到1个天赐之杖", 1000);
					  		 equipItem((byte) 9, false);
				  	 }
				break;
			case 10:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到恐惧之袍 得到1个恐惧之袍，继续游戏！")){
				  			showMessage("得到1个恐惧之袍", 1000);
					  		 equipItem((byte) 10, false);
				  	 }
				break;
			case 11:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到勇士之袍 得到1个勇士之袍，继续游戏！")){
				  			showMessage("得到1个勇士之袍", 1000);
					  		 equipItem((byte) 11, false);
				  	 }
				break;
			case 12:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到重裝战袍 得到1个重裝战袍，继续游戏！")){
				  			showMessage("得到1个重裝战袍", 1000);
					  		 equipItem((byte) 12, false);
				  	 }
				break;
			case 13:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到冥想之袍 得到1个冥想之袍，继续游戏！")){
				  			showMessage("得到1个冥想之袍", 1000);
					  		 equipItem((byte) 13, false);
				  	 }
				break;
			case 14:
				if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 得到众神之袍 得到1个众神之袍，继续游戏！")){
				  			showMessage("得到1个众神之袍", 1000);
					  		 equipItem((byte) 14, false);
				  	 }
				break;	
			default:
				break;
			}
			return;
		}
		//游戏玩法菜单
		if (sender == gameMenu) {
			// Row 0 builds a read-only status sheet; rows 1 to 3 open the item, equipment and
			// spell lists; row 4 opens the system menu.
			switch (index) {
			case 0:
				String[] info = new String[GameData.statusLabels.length];
				for (int z = 0; z < GameData.statusLabels.length; z++)
					info[z] = GameData.statusLabels[z];
				statusDetailMenu = new GridMenu(info, (iApp.screenWidth / 2) - 59,
						30, 7, 1);
				// Rows are filled with labels plus current values. The sheet is display-only, and
				// any key among 5, -5, -6 and -7 closes it in keyPressed.
				statusDetailMenu.selectable = false;
				statusDetailMenu.cellWidth = 118;
				statusDetailMenu.iconOffsetX = -5;
				statusDetailMenu.items[0] = GameData.statusLabels[0]
						+ player.exp + " (" + player.level + ""
						+ "级" + ")";
				statusDetailMenu.items[1] = GameData.statusLabels[1]
						+ player.money;
				statusDetailMenu.items[2] = GameData.statusLabels[2]
						+ player.hp + "/" + player.maxHp;
				statusDetailMenu.items[3] = GameData.statusLabels[3]
						+ player.mp + "/" + player.maxMp;
				// Equipped names are looked up through the slot index into equipIds, then into
				// equipNames.
				String weaponName = "空";
				if (weaponSlot != -1)
					weaponName = GameData.equipNames[equipIds[weaponSlot]];
				statusDetailMenu.items[4] = GameData.statusLabels[4]
						+ weaponName;
				String armorName = "空";
				if (armorSlot != -1)
					armorName = GameData.equipNames[equipIds[armorSlot]];
				statusDetailMenu.items[5] = GameData.statusLabels[5]
						+ armorName;
				statusDetailMenu.items[6] = GameData.statusLabels[6]
						+ player.attack + "/" + player.defense;
				statusDetailMenu.requestFocus();
				state = STATUS_VIEW;
				break;
			case 1:
				itemMenu = createItemMenu(0);
				itemMenu.requestFocus();
				actionMode = ITEM_MENU;
				state = ITEM_MENU;
				break;
			case 2:
				changeEquipMenu = createEquipMenu();
				changeEquipMenu.reset();
				changeEquipMenu.requestFocus();
				state = EQUIP_MENU;
				break;
			case 3:
				magicViewMenu = createMagicMenu(0);
				magicViewMenu.reset();
				magicViewMenu.requestFocus();
				state = MAGIC_VIEW;
				break;
			case 4:
				openSystemMenu();					
				break;
			default:
				break;
			}
			return;
		}
		//系统菜单
		if (sender == systemMenu) {
			// Row 0 saves, 1 loads, 2 toggles sound, 3 quits to the main menu, and 4 saves and
			// then opens the quit form.
			switch (index) {
			case 0:
				// 保存游戏
				saveGame();			
				break;
			case 1:
				// 载入游戏
				loadGame();
				break;
			// The toggle reads GameCanvas.soundEnabled (1 means on) and then refreshes the row
			// label.
			case 2:
				// 声音设置
				if ( GameCanvas.soundEnabled == 1)
					iApp.mainCanvas.setSoundEnabled(false);
				else
					iApp.mainCanvas.setSoundEnabled(true);
				updateSoundOption();
				break;
			case 3:
				// 退出游戏
				this.state = -1;
				// closeScene(0) frees the map and returns to the main menu; state -1 matches no
				// case in keyPressed or paint.
				closeScene(0);
				break;
			case 4:
				// 保存后打开退出确认
				saveGame();
				// The game is saved before the quit form is shown.
				openQuitMenu();	
				break;
			default:
				break;
			}
			return;
		}
		//战斗行动菜单
		if (sender == actionMenu) {
			// Row 0 opens the attack submenu, 1 items, 2 defend and 3 flee.
			switch (index) {
			case 0:
				subActionMenu.requestFocus();
				state = BATTLE_MENU;
				break;
			case 1:// 使用物品
				// computeBattleStats(1) sets the player's attack to zero and rolls the enemy's
				// counterattack, which lands after the item takes effect. state is BATTLEING here,
				// so the battle variant of the item menu is built.
				computeBattleStats(1);
				if (state == BATTLEING) {
					itemMenu = createItemMenu(2);
				} else {
					itemMenu = createItemMenu(0);
				}
				itemMenu.requestFocus();
				actionMode = BATTLEING;
				state = ITEM_MENU_BATTLE;
				break;
			case 2:// 防御
				computeBattleStats(1);
				// ACTEFF_DEFENSE has the same value as ACTEFF_RECOVER (54), so this runs the
				// recover branch: a short blink, then ACTEFF_DODGE, which applies playerDamage.
				startEffect(ACTEFF_DEFENSE);
				break;
			case 3:// 撤退
				// nextInt() % 2 is -1, 0 or 1, so only even numbers (0) allow escape, roughly half
				// the time. A failed escape rolls a normal exchange and goes through the same
				// damage chain as defending.
				int fleeRate = iApp.random.nextInt() % 2;
				if (fleeRate != 0) {
					showBubble("撤退失败！", 300, (byte) 0);
					computeBattleStats(0);
					startEffect(ACTEFF_DEFENSE);
					break;
				} else {
					reloadStage();
					recoverAfterFlee();
					break;
				}
			default:
				break;
			}
			return;
		}
		//攻击子菜单
		if (sender == subActionMenu) {
			// Row 0 rolls a normal attack and starts the attack effect; row 1 opens the spell
			// list.
			switch (index) {
			case 0:
				computeBattleStats(0);
				startEffect(ACTEFF_ATTACK);
				actionMenu.requestFocus();
				state = BATTLEING;
				break;
			case 1:
				magicMenu.requestFocus();
				state = BATTLE_MAGIC;
				break;
			default:
				break;
			}
			return;
		}
		//商店种类的处理
		if (sender == shopTypeMenu) {
			switch (index) {
			case 0:
				// Buying uses the regular item list for an item shop and the paid list for shop
				// kind 3.
				if (shopKind == SHOP_ITEMS) {
					buyMenu.reset();
					buyMenu.header = GameData.itemDescriptions[0];
					buyMenu.requestFocus();
					state = 21;
					break;
				}
				if (shopKind == 3) {//点数商店
					choiceMenu.reset();
					choiceMenu.header = GameData.paidItemDescriptions[0];
					choiceMenu.requestFocus();
					state = CHOICE_ITEM;
				}
				break;
			case 1:
				// The sell list is built fresh from the bag with half prices.
				sellItemMenu = createItemMenu(1);
				sellItemMenu.setListener(this);
				sellItemMenu.header = "卖出物品";
				sellItemMenu.requestFocus();
				state = 22;
				break;
			default:
				break;
			}
			return;
		}
		if (sender == equipShopMenu) {
			switch (index) {
			case 0:
				// shopKind decides whether buying opens the priced equipment list or the mall list
				// (kind 4).
				if (shopKind == SHOP_EQUIP) {
					buyEquipMenu = createShopMenu(1);
					buyEquipMenu.header = GameData.equipDescriptions[0];
					buyEquipMenu.requestFocus();
					state = BUY_EQUIP;
				}
				//商城道具
				if (shopKind == 4) {
					// The mall list is shown instead of the normal equipment list.
					gemShopMenu = createShopMenu(4);
					gemShopMenu.header = GameData.equipDescriptions[0];
					gemShopMenu.requestFocus();
					state = BUY_MALL;
				}
				break;
			case 1:
				sellEquipMenu = createShopMenu(2);
				sellEquipMenu.setListener(this);
				sellEquipMenu.header = "卖出装备";
				sellEquipMenu.requestFocus();
				state = SELL_EQUIP;
				break;
			default:
				break;
			}
			return;
		}
		if (sender == tradeMenu) {
			// Only row 0 of the confirmation carries out the action; other rows simply return to
			// the list. Every branch restores the list's state and focus first.
			if (tradeMenu.header.compareTo("购买物品") == 0) {
				buyMenu.requestFocus();
				state = 21;
				if (index == 0) {
					// state was just set to 21, so addBagItem charges the item price, or refuses
					// with a bubble when gold is short.
					addBagItem(buyMenu.getSelectedIndex(), false);
				}
			} else {
				if (tradeMenu.header.compareTo("购买装备") == 0) {
					buyEquipMenu.requestFocus();
					state = BUY_EQUIP;
					if (index == 0) {
						int equipId = buyEquipMenu.getSelectedIndex();
						// Equipment purchases are checked and paid for here, and equipItem then
						// appends the id.
						if (player.money < GameData.equipPrices[equipId]) {
							showBubble("金币不足！", 500, (byte) 0);
						} else {
							player.money = player.money - GameData.equipPrices[equipId];
							equipItem((byte) equipId, true);
						}
					}
				} else {
					if (tradeMenu.header.compareTo("卖出装备") == 0) {// 卖出装备
						if (index == 0) {
							// The sold entry is removed by shifting later ids left. Worn slots
							// above it move down one so they still point at the same equipment:
							// with weaponSlot 3, selling slot 1 leaves weaponSlot 2. Worn items
							// cannot be sold.
							byte equipId = equipIds[sellEquipMenu
									.getSelectedIndex()];
							int slot;
							if ((slot = sellEquipMenu.getSelectedIndex()) == weaponSlot
									|| slot == armorSlot) {
								showBubble("此装备正在使用中！", 500, (byte) 0);
							} else {
								player.money += GameData.equipPrices[equipId] / 2;
								for (int z = slot; z < equipIds.length - 1; z++)
									equipIds[z] = equipIds[z + 1];
								equipCount--;
								if (weaponSlot > slot)
									weaponSlot--;
								if (armorSlot > slot)
									armorSlot--;
								sellEquipMenu.removeItem(slot);
							}
						}
						state = SELL_EQUIP;
						sellEquipMenu.requestFocus();
					} else {
						if (tradeMenu.header.compareTo("卖出物品") == 0) {// 卖出物品
							if (index == 0) {
								int slot = sellItemMenu.getSelectedIndex();
								int itemId;
								// A bag item is removed from the bag and the menu, and half its
								// price is paid out.
								if ((itemId = getBagItemId(slot)) >= 0) {
									bagItems.removeElementAt(slot);
									sellItemMenu.removeItem(slot);
									player.money += getItemPrice(itemId) / 2;
								}
							}
							state = 22;
							sellItemMenu.requestFocus();
						} else {
							if (tradeMenu.header.compareTo("更换装备") == 0) {
								if (index == 0) {
									int slot = changeEquipMenu.getSelectedIndex();
									byte equipId = equipIds[slot];
									// Equipment with a positive attack bonus counts as a weapon;
									// anything else is armour. The old item's bonus is subtracted
									// before the new one is added, so attack and defence hold the
									// base value plus at most one item each. Items above the
									// player's level are refused.
									if (player.level >= GameData.equipLevels[equipId]) {
										if (GameData.equipAttack[equipId] > 0) {
											if (weaponSlot >= 0)
												player.attack -= GameData.equipAttack[equipIds[weaponSlot]];
											player.attack += GameData.equipAttack[equipId];
											weaponSlot = slot;
										} else {
											if (armorSlot >= 0)
												player.defense -= GameData.equipDefense[equipIds[armorSlot]];
											player.defense += GameData.equipDefense[equipId];
											armorSlot = slot;
										}
									} else {
										inputLocked = true;
										showBubble("等级不够，无法使用此装备！", 1500, (byte) 1);
										inputLocked = false;
									}
								}
								state = EQUIP_MENU;
								changeEquipMenu.requestFocus();
							} else {
								if (tradeMenu.header.compareTo("使用物品") == 0) {
									int itemId = -1;
									int slot;
									if (index == 0
											&& (slot = itemMenu
													.getSelectedIndex()) >= 0) {
										itemId = getBagItemId(slot);
										// useItemEffect always returns true in the code shown, so
										// the item is always consumed after its effect.
										if (!useItemEffect(itemId)) {
											return;
										}
										bagItems.removeElementAt(slot);
										itemMenu.removeItem(slot);
										if (bagItems.size() > 0) {
											itemMenu
													.header = GameData.itemDescriptions[getBagItemId(itemMenu
													.getSelectedIndex())];
										} else {
											itemMenu.header = "没有任何物品";
										}
									}
									// Returns to the field or battle state recorded in actionMode.
									// In battle, using an item then starts the same damage chain
									// as defending, through effect value 54.
									state = actionMode;
									if (state == BATTLEING) {
										actionMenu.requestFocus();
									} else {
										itemMenu.requestFocus();
									}
									if (state == BATTLEING) {
										if (itemId > -1) {
											startEffect(ACTEFF_DEFENSE);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * HP is capped at max HP; there is no lower bound.
	 */
	public final void addHp(int arg) {
		player.hp += arg;
		if (player.hp > player.maxHp)
			player.hp = player.maxHp;
	}

	public final void addMana(int arg) {
		player.mp += arg;
		if (player.mp > player.maxMp)
			player.mp = player.maxMp;
	}

	/**
	 * The attack bonus of the worn weapon, or 0 when none is worn. levelUp uses it to avoid
	 * scaling the equipment bonus.
	 */
	public final int getWeaponAttack() {
		if (weaponSlot >= 0)
			return GameData.equipAttack[equipIds[weaponSlot]];
		else
			return 0;
	}

	public final int getArmorDefense() {
		if (armorSlot >= 0)
			return GameData.equipDefense[equipIds[armorSlot]];
		else
			return 0;
	}

	/**
	 * Rolls one exchange. arg 1 means the player does not attack (item, defend, spell precompute);
	 * any other value means a normal attack. Player attack is 80-119 percent, defence 40-59
	 * percent or 80-99 percent when not attacking; NPC attack is 80-129 percent and defence 40-59
	 * percent. Damage is attack minus the other side's defence, and a negative result becomes a
	 * random 0-19.
	 */
	public final void computeBattleStats(int arg) {
		int attackDivisor, defenseDivisor;
		int playerAtkTemp;
		int playerDefTemp;
		// When any equipment is owned, stats are divided by (40 - level), at least 1. At level 10,
		// attack 300 becomes 300/30 = 10 before the roll.
		if (equipCount > 0) {
			if ((attackDivisor = 40 - player.level) <= 1)
				attackDivisor = 1;
			playerAtkTemp = player.attack / attackDivisor;
			if ((defenseDivisor = 40 - player.level) <= 1)
				defenseDivisor = 1;
			playerDefTemp = player.defense / defenseDivisor;
		} else {
			playerAtkTemp = player.attack;
			playerDefTemp = player.defense;
		}
		if (arg == 1) {
			playerAtk = 0;
			playerDef = (playerDefTemp * (80 + Math.abs(iApp.random
					.nextInt())
					% 20)) / 100;
		} else {
			playerAtk = (playerAtkTemp * (80 + Math.abs(iApp.random
					.nextInt())
					% 40)) / 100;
			playerDef = (playerDefTemp * (40 + Math.abs(iApp.random
					.nextInt())
					% 20)) / 100;
		}
		// Assumes activeNpcId names an actor that still exists; getNpcById returns null otherwise.
		npcAtk = (getNpcById(activeNpcId).attack * (80 + Math
				.abs(iApp.random.nextInt())
				% 50)) / 100;
		npcDef = (getNpcById(activeNpcId).defense * (40 + Math
				.abs(iApp.random.nextInt())
				% 20)) / 100;
		// With playerAtk 100 and npcDef 30, the enemy takes 70.
		npcDamage = playerAtk - npcDef;
		playerDamage = npcAtk - playerDef;
		if (npcDamage < 0)
			npcDamage = Math.abs(iApp.random.nextInt() % 20);
		if (playerDamage < 0)
			playerDamage = Math.abs(iApp.random.nextInt() % 20);
	}

	/**
	 * Ids 0 to 4 restore HP and/or MP by fixed amounts or to full; id 5 loads /Return.spt; any
	 * other id does nothing but is still reported as used.
	 */
	public final boolean useItemEffect(int arg) {
		switch (arg) {
		case 0:
			addHp(300);
			break;
		case 1:
			addHp(1000);
			break;
		case 2:
			addMana(100);
			break;
		case 3:
			addMana(300);
			break;
		case 4:
			addHp(player.maxHp);
			addMana(player.maxMp);
			break;
		// The return script replaces the current command list and starts running.
		case 5:
			loadScript(iApp.resources, "/Return.spt");
			setScriptState(3);
			break;
		default:
			break;
		}
		return true;
	}

	// 施放魔法
	public final void castSpell(int id) {
		// The enemy's counterattack is rolled first with the player not attacking, then npcDamage
		// is replaced by the spell's damage.
		int rate, npcTypeNow;
		System.gc();
		computeBattleStats(1);
		// 魔法值损耗
		player.mp -= GameData.magicCosts[id];
		// 怪物属性
		if ((id >= 0) && (id <= 4)) {
			// Spells 0-4 and 5-9 form two sets of five. Element 1 matches the last spell of a set
			// (4 or 9); element e from 2 to 5 matches spell e-2 or e+3. A matching spell deals its
			// full magicDamage. Any other spell deals a tenth of it plus a random amount below the
			// player's level: with magicDamage 200 at level 5, that is 200 against a match and
			// 20-24 otherwise.
			if (getNpcById(activeNpcId).element == 1)
				npcTypeNow = 4;
			else
				npcTypeNow = getNpcById(activeNpcId).element - 2;
		} else {
			if (getNpcById(activeNpcId).element == 1)
				npcTypeNow = 9;
			else
				npcTypeNow = (getNpcById(activeNpcId).element + 5) - 2;
		}
		if (npcTypeNow == id) {
			rate = 0;
			npcDamage = GameData.magicDamage[id] - rate;
		} else {
			rate = GameData.magicDamage[id] / 10;
			npcDamage = rate
					+ (Math.abs(iApp.random.nextInt()) % player.level);
		}
		/*魔法类型*/
		switch (id) {
		case 0: 
			effectImages[0] = iApp.resources.loadImage("/mg1.i");
			break;
		case 1: 
			effectImages[0] = iApp.resources.loadImage("/mg2.i");
			break;
		case 2: 
			effectImages[0] = iApp.resources.loadImage("/mg3.i");
			break;
		case 3: 
			effectImages[0] = iApp.resources.loadImage("/mg4.i");
			break;
		case 4: 
			effectImages[0] = iApp.resources.loadImage("/mg5.i");
			break;
		case 5: 
			effectImages[0] = iApp.resources.loadImage("/mg1.i");
			effectImages[1] = iApp.resources.loadImage("/mg0.i");
			break;
		case 6: 
			effectImages[0] = iApp.resources.loadImage("/mg2.i");
			effectImages[1] = iApp.resources.loadImage("/mg0.i");
			break;
		case 7: 
			effectImages[0] = iApp.resources.loadImage("/mg3.i");
			effectImages[1] = iApp.resources.loadImage("/mg0.i");
			break;
		case 8: 
			effectImages[0] = iApp.resources.loadImage("/mg4.i");
			effectImages[1] = iApp.resources.loadImage("/mg0.i");
			break;
		case 9: 
			effectImages[0] = iApp.resources.loadImage("/mg5.i");
			effectImages[1] = iApp.resources.loadImage("/mg0.i");
			break;
		// Spell 10 reveals the enemy's element by appending it to the name once; the trailing
		// bracket check stops repeats.
		case 10: // 鉴定
			Actor npc;
			npc = getNpcById(activeNpcId);
			if (npc.name.charAt(npc.name.length() - 1) != ']') {
				npc.name = npc.name + "["
						+ GameData.elementNames[npc.element - 1]
						+ "]";
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every effect resets effectTicks and sets effectActive; updateGame then calls updateEffect
	 * each tick until endEffect clears it. Cases 56 and ACTEFF_CAST set their flags and then start
	 * ACTEFF_ATTACK, which becomes the running effect.
	 */
	public final void startEffect(int type) {
		refreshScreen();
		effectType = type;
		effectTicks = 0;
		effectActive = true;
		switch (type) {
		// Effect 50 is the scripted screen slide; input stays locked until endEffect(50).
		case 50: 
			inputLocked = true;
			break;
		case ACTEFF_INFOFLY: 
			effectX = 0;
			actionMenu.originY = iApp.screenHeight + 8;
			actionMenu.selectable = false;
			break;
		case ACTEFF_ATTACK: 
			actionMenu.selectable = false;
			hitFlash = true;
			break;
		case ACTEFF_DAMAGE: 
			flashTicks = 0;
			damageFlash = true;
			break;
		case ACTEFF_RECOVER: 
			damageFlash = false;
			hitFlash = false;
			actionMenu.selectable = false;
			blinkTicks = 0;
			recoverFlash = true;
			break;
		case ACTEFF_DODGE: 
			hurtTicks = 0;
			dodgeFlash = true;
			break;
		case 56:
			enemyHurt = true;
			frameIndex = 0;
			startEffect(ACTEFF_ATTACK);
			break;
		case ACTEFF_FADE:
			fadeTicks = 0;
			actionMenu.selectable = false;
			break;
		// spellActive makes ACTEFF_ATTACK's end skip ACTEFF_DAMAGE. drawBattle plays the spell
		// frames and calls endEffect(ACTEFF_SPELL), which has the same value 58, to clear the
		// images and start ACTEFF_DAMAGE.
		case ACTEFF_CAST: // 魔法效果
			spellImage = iApp.resources.loadImage("/rf.i");
			spellActive = true;
			frameIndex = 0;
			startEffect(ACTEFF_ATTACK);
			break;
		default:
			break;
		}
	}

	/**
	 * repaint followed by serviceRepaints forces paint to finish before returning.
	 */
	public final void refreshScreen() {
		iApp.mainCanvas.repaint();
		iApp.mainCanvas.serviceRepaints();
	}

	public final void repaintRegion(int x, int y, int w, int h) {
		iApp.mainCanvas.repaint(x, y, w, h);
		iApp.mainCanvas.serviceRepaints();
	}

	// 更新效果
	public final void updateEffect() {
		// Each case counts its own ticks and calls endEffect when they run out. A plain attack
		// runs ATTACK, then DAMAGE (the NPC takes npcDamage), then RECOVER if the NPC survives,
		// then DODGE (the player takes playerDamage). FADE follows whichever side reaches zero.
		effectTicks++;
		switch (effectType) {
		case ACTEFF_INFOFLY: 
			if (effectX < 20) {
				effectX += 5;
				repaintRegion(2, 0, 124, 90);
			} else {
				if (actionMenu.originY < iApp.screenHeight - 40)
					endEffect(ACTEFF_INFOFLY);
				else
					actionMenu.originY -= 8;
				repaintRegion(0, 90, iApp.screenWidth, 38);
			}
			break;
		case ACTEFF_ATTACK: 
			// The post-increment test ends the effect on the fifth call, with shakeTicks at 4
			// before the reset.
			if (shakeTicks++ > 3)
				endEffect(ACTEFF_ATTACK);
			refreshScreen();
			break;
		case ACTEFF_DAMAGE: 
			if (flashTicks++ >= 3)
				endEffect(ACTEFF_DAMAGE);
			refreshScreen();
			break;
		case ACTEFF_RECOVER: 
			if (blinkTicks++ >= 9)
				endEffect(ACTEFF_RECOVER);
			refreshScreen();
			break;
		case ACTEFF_DODGE:// 受攻击
			if (hurtTicks++ >= 4)
				endEffect(ACTEFF_DODGE);
			refreshScreen();
			break;
		case ACTEFF_FADE:// 消失
			fadeTicks++;
			actionMenu.originY += 8;
			if (actionMenu.originY >= iApp.screenHeight + 8)
				endEffect(ACTEFF_FADE);
			repaintRegion(0, 40, iApp.screenWidth, 88);
			break;
		// The slide moves the view slideSpeed pixels per tick toward the remaining distance. It
		// ends exactly only when slideDx and slideDy are multiples of slideSpeed: 32 pixels at
		// speed 8 takes four ticks.
		case 50:// 滚动
			if (slideDx > 0) {
				slideDx -= slideSpeed;
				scrollX -= slideSpeed;
			}
			if (slideDx < 0) {
				slideDx += slideSpeed;
				scrollX += slideSpeed;
			}
			if (slideDy > 0) {
				slideDy -= slideSpeed;
				scrollY -= slideSpeed;
			}
			if (slideDy < 0) {
				slideDy += slideSpeed;
				scrollY += slideSpeed;
			}
			if ((slideDx == 0) && (slideDy == 0))
				endEffect(50);
			refreshScreen();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the running effect and starts the next one in the chain. The battle values computed
	 * earlier are applied here, so damage lands after its animation.
	 */
	public final void endEffect(int type) {
		effectActive = false;
		effectType = -1;
		effectTicks = 0;
		switch (type) {
		case 50:// 滚动屏幕
			inputLocked = false;
			state = PLAYING;
			setScriptState(3);
			break;
		case ACTEFF_INFOFLY: // 回合
			actionMenu.selectable = true;
			break;
		case ACTEFF_ATTACK: // 攻击
			hitFlash = false;
			shakeTicks = 0;
			// A spell defers damage until its own animation ends.
			if (!spellActive)
				startEffect(ACTEFF_DAMAGE);
			break;
		case ACTEFF_DAMAGE:
			damageFlash = false;
			flashTicks = 0;
			// When the NPC reaches 0 HP the fade and rewards follow; otherwise the enemy's turn
			// starts.
			getNpcById(activeNpcId).hp -= npcDamage;
			if (getNpcById(activeNpcId).hp <= 0)
				startEffect(ACTEFF_FADE);
			else
				startEffect(ACTEFF_RECOVER);
			break;
		case ACTEFF_RECOVER: 
			spellImage = null;
			System.gc();
			blinkTicks = 0;
			recoverFlash = false;
			startEffect(ACTEFF_DODGE);
			break;
		case ACTEFF_DODGE: 
			// The enemy loses a tenth of its max MP each round, floored at 0.
			getNpcById(activeNpcId).mp -= getNpcById(activeNpcId).maxMp / 10;
			if (getNpcById(activeNpcId).mp < 0)
				getNpcById(activeNpcId).mp = 0;
			hurtTicks = 0;
			dodgeFlash = false;
			actionMenu.selectable = true;
			// The player's HP is floored at 0 and a defeat leads into FADE too.
			player.hp -= playerDamage;
			if (player.hp <= 0) {
				player.hp = 0;
				startEffect(ACTEFF_FADE);
			}
			break;
		case 56: 
			enemyHurt = false;
			frameIndex = 0;
			startEffect(ACTEFF_DAMAGE);
			break;
		case ACTEFF_FADE: 
			reloadStage();
			System.gc();
			String dropMsg = "";
			if (player.hp > 0) {

				// The player earns 80-119 percent of the NPC's exp value.
				int exp = getNpcById(activeNpcId).exp;
				//获得经验值
				int expTemp = exp
						* (80 + Math.abs(iApp.random
								.nextInt())
								% 40) / 100;
				// The reward message starts with exp and may gain a gold or item line.
				player.exp += expTemp;
				dropMsg += "经验增加：" + expTemp;
				// 金币或物品
				if (Math
						.abs(iApp.random.nextInt())
						% 2 == 1) {
					// About half the time gold is dropped: half the NPC's attack, plus a random
					// part below a quarter of that when the base is at least 4. An NPC with attack
					// 40 drops 20 to 24 gold.
					int goldBase = (getNpcById(activeNpcId).attack / 2);
					int gold = goldBase
							+ (goldBase < 4 ? 0 : Math
									.abs(iApp.random
											.nextInt()
											% (goldBase / 4)));
					addGold(gold, false);
					dropMsg += "得到金币：\n" + gold;
				} else {
					// Otherwise nextInt() % 2 equals 1 only for positive odd values, so a random
					// item drops in about a quarter of all wins.
					if (iApp.random.nextInt() % 2 == 1) {
						int random = Math.abs(iApp.random.nextInt())
								% GameData.itemEntries.length;
						addBagItem(random, false);
						dropMsg += "得到："
								+ GameData.itemNames[random];
					}
				}
				// At most one level is gained per battle, and the level message replaces the
				// reward text.
				if (player.exp >= expForNextLevel()) {
					levelUp();
					dropMsg = "升级至：\n" + player.level;
				}
				// A defeated NPC runs its defeat script if it has one; otherwise it is removed
				// from the map.
				if (getNpcById(activeNpcId).hp <= 0) {
					if (getNpcById(activeNpcId).defeatScript != null)
						loadScript(mapPack,
								getNpcById(activeNpcId).defeatScript);
					else
						removeActiveNpc();
				}
			} else {
				// A lost battle loads the game-over script in place of rewards.
				loadScript(iApp.resources, "/GameOver.spt");
			}
			state = PLAYING;
			setScriptState(3);
			// Only a won battle shows the reward message.
			if (player.hp > 0) showMessage(dropMsg, 1500);
			break;
		// Shares value 58 with ACTEFF_CAST. It frees both spell images and starts the damage step
		// that the spell deferred.
		case ACTEFF_SPELL: // 释放魔法资源
			spellActive = false;
			frameIndex = 0;
			for (int z = 0; z < effectImages.length; z++)
				effectImages[z] = null;
			System.gc();
			startEffect(ACTEFF_DAMAGE);
			break;
		default:
			break;
		}
		System.gc();
	}

	/**
	 * Removes the NPC involved in the current talk or battle and clears activeNpcId.
	 */
	public final void removeActiveNpc() {
		removeNpc(activeNpcId);
	}
	/**
	 * Moves the player only while no script is running. If several flags are set, the priority is
	 * down, up, right, left, using direction codes 3, 1, 2 and 4. The star-hold counter advances
	 * on the same calls.
	 */
	public final void handleMoveKeys() {
	     if (scriptState != SCRIPT) {
	    	 return;
	     }
	     if (moveDown) {
	       moveCharacter(3);
	     }
	     else if (moveUp) {
	       moveCharacter(1);
	     }
	     else if (moveRight) {
	       moveCharacter(2);
	     }
	     else if (moveLeft) {
	       moveCharacter(4);
	     }
	     if (starHeld) 
	    	 starHoldTicks++; 
	}
	/**
	 * Counts star presses since the last up key; the 1 and 0 keys read it.
	 */
	int comboCount;
	/**
	 * Ticks the bubble timer, runs one script line, advances the current state, and then either
	 * steps the running effect or repaints.
	 */
	public final void updateGame() {
		if (bubbleShown) {
			// Bubble time accumulates by the main canvas's frameDelay, so showBubble durations are
			// in the same units.
			bubbleTicks += iApp.mainCanvas.frameDelay;
			if (bubbleTicks >= bubbleLimit)
				bubbleShown = false;
		}
		// 执行脚本
		stepScript();
		Actor actor;
		switch (state) {
		case PLAYING://处理键盘控制
			handleMoveKeys();
			// Starts at slot 1 to skip the player. NPCs that are not ready, and the slot held in
			// targetSlot by a scripted walk, do not wander.
			for (int z = 1; z < entities.size(); z++) {
				boolean moveEnabled = true;
				actor = (Actor) entities.elementAt(z);
				// 判断随机移动标记
				if (targetSlot == z)
					moveEnabled = false;
				if (!actor.ready)
					moveEnabled = false;
				if (moveEnabled) {
					// Each tick there is a 1 in 30 chance of a new random facing. An on-screen NPC
					// steps forward if it can; when blocked, moveRate 1 makes it attempt a new
					// direction at once. Off-screen NPCs only turn.
					randomMove(actor, 30);
					if (isOnScreen(actor)) {
						// 移动
						if (canMoveTo(actor)) {
							advanceNpc(actor);
						} else {
							// With rate 1 a new direction is always rolled, though a negative roll
							// leaves the facing unchanged (see randomMove).
							randomMove(actor, 1);
						}
					}
				}
			}
			break;
		case DIALOG:
			// Cycles arrowFrame from 0 to 4, which bobs the page arrow by that many pixels.
			if (arrowFrame++ > 3)
				arrowFrame = 0;
			break;
		case LOADING:
			// A dot is added to the loading text every fifth tick.
			loadingTicks++;
			if (loadingTicks % 5 == 0)
				loadingDots += ".";
			break;
		case MESSAGE:
			// Message time accumulates by frameDelay and ends the message after messageTimeout.
			messageTicks += iApp.mainCanvas.frameDelay;
			if (messageTicks >= messageTimeout) {
				textShown = false;
				messageTicks = 0;
				setScriptState(3);
				state = PLAYING;
			}
			break;
		case 36:
			// State 36 walks for moveTotal ticks. Target 0 moves the player through moveCharacter,
			// so events and scrolling still trigger. Other targets are looked up by id and step
			// only when unblocked, but blocked ticks still count toward the total.
			if (moveTicks++ < moveTotal) {
				if (targetSlot == 0) {
					moveCharacter(moveDirection);
				} else {
					actor = getNpcById(targetSlot);
					if (canMoveTo(actor)) {
						advanceNpc(actor);
					}
				}
			} else {// 人物移动完毕
				setScriptState(3);
				state = PLAYING;
				targetSlot = -1;
			}
			break;
		default:
			break;
		}
		// Effects are not stepped while loading. Every effect case repaints on its own, so the
		// general repaint only runs when no effect is active.
		if (effectActive && state != LOADING)
			updateEffect();
		if (!effectActive)
			refreshScreen();
	}
	/**
	 * Layers are drawn in this order: black fill; battle background or red gradient; ground layer;
	 * actors not covered by the top layer, sorted by foot position; the top layer; actors standing
	 * over top-layer tiles; then state-specific menus, the bubble, and the red menu label.
	 */
	public final void paint(Graphics g) {
		// background
		g.setColor(0);
		g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
		switch (state) {
		case BATTLEING:
		case ITEM_MENU_BATTLE:
		case TRADING_BATTLE:
		case BATTLE_MENU:
		case BATTLE_MAGIC:
			// Without a background image, the gradient is drawn in 2-pixel bands with red at 255 -
			// y, and green and blue at 130 - y for y up to 130.
			if (backgroundImage != null) {
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				for (int y = 0; y < iApp.screenHeight; y = y + 2) {
					if (y <= 130) {
						g.setColor(255 - y, 130 - y, 130 - y);
					} else {
						g.setColor(255 - y, 0, 0);
					}
					g.fillRect(0, y, iApp.screenWidth, 2);
				}
			}
		}
		switch (state) {
		case PLAYING:
		case DIALOG:
		case MESSAGE:
		case 15:
		case MENUING:
		case STATUS_VIEW:
		case SYSTEM_MENU:
		case 20:
		case 21:
		case 22:
		case TRADING_ITEM:
		case ITEM_MENU:
		case MAGIC_VIEW:
		case EQUIP_MENU:
		case EQUIP_SHOP_TYPE:
		case BUY_EQUIP:
		case SELL_EQUIP:
		case 36:
		case CHOICE_ITEM:
		case BUY_MALL:
			try {
				// Nothing is drawn from the map until a map with non-zero tile size is loaded.
				if (tileWidth != 0 && tileHeight != 0) {
					if (state == LOADING)
						break;
					int z, w;
					for (int y = getScrollRow(); y < getScrollRow()
							+ getVisibleRows(); y++) {
						for (int x = getScrollCol(); x < getScrollCol()
								+ getVisibleCols(); x++) {
							if (y < mapRows && x < mapCols
									&& y >= 0 && x >= 0) { 
								if ((z = getTileLayer(x, y, 0)) != 0) {
									drawTileFrame(g, tileImage, x * tileWidth + scrollX,
											y * tileHeight + scrollY, z - 1, tileWidth, tileHeight,
											tileImage.getWidth() / tileWidth);
								}
							} else {
								// Cells outside the map are filled with the current colour, black
								// here because drawTileFrame and the clear both set colour 0.
								g.fillRect(x * tileWidth + scrollX,
										y * tileHeight + scrollY, tileWidth,
										tileHeight);
							}
						}
					}

					// Slot order is sorted by each actor's bottom edge (posY + height) so actors
					// lower on the map draw later and overlap those above them.
					int[] sortValues = new int[entities.size()]; 
					int[] sortIndexes = new int[entities.size()]; 
					if (state != BATTLEING && state != ITEM_MENU_BATTLE
							&& state != TRADING_BATTLE) {// 不在战斗中才绘制其它
						Actor actor;
						// 初始化排序变量
						for (z = 0; z < sortValues.length; z++) {
							sortValues[z] = ((Actor) entities.elementAt(z)).posY
									+ ((Actor) entities.elementAt(z)).height;
							sortIndexes[z] = z;
						}
						// 按脚底位置排序
						w = 0;
						// A selection sort: each pass finds the smallest remaining bottom edge and
						// swaps its value and slot into position z.
						for (z = 0; z < entities.size() - 1; z++) {
							w = sortValues[z];
							int p = sortIndexes[z];
							int q = z;
							int v = z + 1;
							while (v < entities.size()) {
								if (sortValues[v] < w) {
									w = sortValues[v];
									p = sortIndexes[v];
									q = v;
								}
								v++;
							}
							sortValues[q] = sortValues[z];
							sortValues[z] = w;
							sortIndexes[q] = sortIndexes[z];
							sortIndexes[z] = p;
						}
						// 绘制未被顶层遮挡的人物
						for (z = 0; z < sortIndexes.length; z++) {
							actor = ((Actor) entities
									.elementAt(sortIndexes[z]));
							if (isOnScreen(actor)) {
								// Tests the top layer at the tile holding the actor's left hit
								// edge in its top row, at the right hit edge when the left edge is
								// not tile-aligned, and in the row below. The first pass draws
								// actors with no top-layer tile there, or with one in the row
								// below as well. The second pass draws the opposite set after the
								// top layer, so each on-screen actor is drawn exactly once.
								byte coverLeft = 0, coverRight = 0, coverBelow = 0;
								coverLeft = getTileLayer(
										(actor.posX + actor.hitOffsetX)
												/ tileWidth, actor.posY
												/ tileHeight, 1);
								if ((actor.posX + actor.hitOffsetX) / tileWidth
										* tileWidth != actor.posX
										+ actor.hitOffsetX) {
									coverRight = getTileLayer(
											(actor.posX + actor.hitOffsetX + actor.hitWidth)
													/ tileWidth,
											actor.posY / tileHeight, 1);
								}
								coverBelow = getTileLayer((actor.posX + actor.hitOffsetX)
										/ tileWidth, actor.posY / tileHeight + 1, 1);
								// Everything else waits for the second pass, which draws it above
								// the overhead tiles.
								if ((coverLeft == 0 && coverRight == 0) || coverBelow != 0) {
									actor.drawWithShadow(g,scrollX, scrollY);
								}
							}
						}
					}
					// 绘制顶层
					for (int y = getScrollRow(); y < getScrollRow()
							+ getVisibleRows(); y++) {
						for (int x = getScrollCol(); x < getScrollCol()
								+ getVisibleCols(); x++) {
							if (y < mapRows && x < mapCols
									&& y >= 0 && x >= 0) {
								if ((z = getTileLayer(x, y, 1)) != 0) {
									drawTileFrame(g, tileImage, x * tileWidth + scrollX,
											y * tileHeight + scrollY, z - 1, tileWidth, tileHeight,
											tileImage.getWidth() / tileWidth);
								}
							}
						}
					}
					// 绘制站在顶层上的人物
					if (state != BATTLEING && state != ITEM_MENU_BATTLE
							&& state != TRADING_BATTLE) { 
						Actor actor;
						for (z = 0; z < sortIndexes.length; z++) {
							actor = ((Actor) entities
									.elementAt(sortIndexes[z]));
							if (isOnScreen(actor)) {
								byte coverLeft = 0, coverRight = 0, coverBelow = 0;
								coverLeft = getTileLayer(
										(actor.posX + actor.hitOffsetX)
												/ tileWidth, actor.posY
												/ tileHeight, 1);
								if ((actor.posX + actor.hitOffsetX) / tileWidth
										* tileWidth != actor.posX
										+ actor.hitOffsetX) {
									coverRight = getTileLayer(
											(actor.posX + actor.hitOffsetX + actor.hitWidth)
													/ tileWidth,
											actor.posY / tileHeight, 1);
								}
								coverBelow = getTileLayer((actor.posX + actor.hitOffsetX)
										/ tileWidth, actor.posY / tileHeight + 1, 1);
								// The exact inverse of the first pass's condition.
								if ((coverLeft != 0 || coverRight != 0)&& coverBelow == 0) {
									actor.drawWithShadow(g,scrollX, scrollY);
								}
							}
						}
					}
				}
			} catch (Exception error) {
			}
			break;
		}
		switch (state) {
		case MENUING:
			gameMenu.paint(g);
			break;
		}
		switch (state) {
		case 20:
			shopTypeMenu.paint(g);
			break;
		case EQUIP_SHOP_TYPE:
			equipShopMenu.paint(g);
			break;
		case CHOICE_ITEM:
			choiceMenu.paint(g);
			break;
		case BUY_MALL:
			gemShopMenu.paint(g);
			break;
		}
		int offsetY;
		switch (state) {
		case DIALOG:
			offsetY = 0;
			if (dialogStyle == 1)
				offsetY = -70;
			// When the title matches an actor name, a 16-pixel portrait of that actor's first
			// frame is framed at left; otherwise the name moves 20 pixels left into the empty
			// space. dialogStyle 1 raises the whole box by 70 pixels.
			int npcSlot = findNpcByName(dialogTitle);
			int nameOffsetX = 0;
			if (npcSlot < 0)
				nameOffsetX = 20;
			GameCanvas.drawOutlinedText(g, dialogTitle, 25 - nameOffsetX, 148
					+ offsetY - 10, 255, 255, 255, 0, 0, 0);
			if (npcSlot >= 0) {
				Actor npc = getNpcById(npcSlot);
				// 制作头像
				g.setColor(0);
				g.drawRect(3, 145 + offsetY - 10, 17, 17);
				g.setColor(whiteColor);
				g.fillRect(4, 146 + offsetY - 10, 16, 16);
				g.setClip(4, 146 + offsetY - 10, 16, 16);
				// The product is always 0, so the portrait is always frame 0.
				int frame = 0
						* npc.frameCount;
				if (frame >= npc.frames.length)
					frame = npc.frames.length - 1;
				GameCanvas.drawImage(g, npc.frames[frame], 4, 146
						+ offsetY - 10);
				g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
			}
			int lineCount = 0;
			// Draws at most two lines starting at dialogScroll, 15 pixels apart, matching the
			// two-line paging in keyPressed.
			for (int z = dialogScroll; z < dialogLines.length; z++) {
				// 绘制文字
				GameCanvas.drawOutlinedText(g, dialogLines[z], 5, 165
						+ (z - dialogScroll) * 15 + offsetY - 10, 0, 0, 0, 255,
						255, 255);
				if (++lineCount >= 2)
					break;
			}
			// 绘制指示箭头
			GameCanvas.drawImage(g, arrowDownImage, 60, 188 + offsetY
					- 10 + arrowFrame);
			g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
			break;
		case LOADING:
			g.setColor(0);
			g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
			g.setColor(whiteColor);
			// The loading text is centred with GameCanvas.measureText and grows by one dot every
			// five ticks.
			int textX = (iApp.screenWidth - GameCanvas.measureText("正在加载" + loadingDots)) / 2;
			g.setFont(GameCanvas.smallFont);
			g.drawString("正在加载" + loadingDots, textX, 60, Graphics.TOP | Graphics.LEFT);
			break;
		case MESSAGE:
			// textShown comes from command 4's third argument and decides whether the map is
			// blanked behind the message.
			if (textShown) {
				g.setColor(0);
				g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
			}
			if (textLines.length > 0) {
				textMenu.paint(g);
			}
			break;
		case BATTLEING:
		case ITEM_MENU_BATTLE:
		case TRADING_BATTLE:
		case BATTLE_MENU:
		case BATTLE_MAGIC:
			drawBattle(g);
			if (state == BATTLE_MENU) {
				subActionMenu.paint(g);
			}
			if (state == BATTLE_MAGIC) {
				subActionMenu.paint(g);
				magicMenu.paint(g);
			}
			break;
		case STATUS_VIEW:
			statusDetailMenu.paint(g);
			break;
		case SYSTEM_MENU:
			systemMenu.paint(g);
			break;
		case 21:
			buyMenu.paint(g);
			GameCanvas.drawOutlinedText(g, "剩余金币：" + player.money, 2, 1,
					255, 255, 255, 0, 0, 0);
			break;
		case 22:
			sellItemMenu.paint(g);
			break;
		case MAGIC_VIEW:
			magicViewMenu.paint(g);
			break;
		case EQUIP_MENU:
			changeEquipMenu.paint(g);
			break;
		case BUY_EQUIP:
			buyEquipMenu.paint(g);
			GameCanvas.drawOutlinedText(g, "剩余金币：" + player.money, 2, 1,
					255, 255, 255, 0, 0, 0);
			break;
		case SELL_EQUIP:
			sellEquipMenu.paint(g);
			break;
		case CHOICE_ITEM:
			choiceMenu.paint(g);
			GameCanvas.drawOutlinedText(g, "", 2, 1,255, 255, 255, 0, 0, 0);
			break;
		case BUY_MALL:
			gemShopMenu.paint(g);
			GameCanvas.drawOutlinedText(g, "", 2, 1,255, 255, 255, 0, 0, 0);
			break;
		}
		switch (state) {
		case ITEM_MENU:
		case ITEM_MENU_BATTLE:
		case TRADING_BATTLE:
			itemMenu.paint(g);
			break;
		}
		switch (state) {
		case TRADING_ITEM:
		case TRADING_BATTLE:
			// The confirmation is drawn over the list it belongs to, chosen by the same header
			// strings onMenuSelect uses.
			if (tradeMenu.header.compareTo("购买物品") == 0) {
				buyMenu.paint(g);
				GameCanvas.drawOutlinedText(g, "剩余金币：" + player.money, 2, 1,
						255, 255, 255, 0, 0, 0);
			} else {
				if (tradeMenu.header.compareTo("卖出物品") == 0) {
					sellItemMenu.paint(g);
				} else {
					if (tradeMenu.header.compareTo("使用物品") == 0) {
						itemMenu.paint(g);
					} else {
						if (tradeMenu.header.compareTo("购买装备") == 0) {
							buyEquipMenu.paint(g);
							GameCanvas.drawOutlinedText(g, "剩余金币：" + player.money, 2, 1,
									255, 255, 255, 0, 0, 0);
						} else {
							if (tradeMenu.header.compareTo("卖出装备") == 0) {
								sellEquipMenu.paint(g);
							} else {
								if (tradeMenu.header.compareTo("更换装备") == 0) {
									changeEquipMenu.paint(g);
								}
							}
						}
					}
				}
			}
			tradeMenu.paint(g);
			break;
		}
		if (bubbleShown) {
			messageMenu.paint(g);
		}
		// The red label sits above the soft key that opens the game menu (-7).
		g.setColor(0xff, 0, 0);
		g.setFont(GameCanvas.smallFont);
		g.drawString("菜单", iApp.screenWidth - 33, iApp.screenHeight
				- 26, Graphics.TOP | Graphics.LEFT);
	}
	 
	/**
	 * effectX reaches 20 when the intro slide ends; sprites are drawn only after that. The flags
	 * set by the effect chain choose how each side is drawn: flashing, shaking, blinking out or
	 * hidden. While a spell plays, its animation replaces the names, bars and action menu. Any
	 * exception is swallowed so a missing actor cannot stop the frame.
	 */
	public final void drawBattle(Graphics g) {
		try {
		// The player sprite lunges during the attack effect and shakes under DODGE, showing the
		// damage taken rising above it.
		if (effectX >= 20) {
			if (hitFlash) {
				if (spellActive) {
					GameCanvas.drawImage(g, spellImage, 65, 45);
				} else {
					player.draw(g, 10 - shakeTicks * 20, 0);
				}
			} else {
				if (dodgeFlash) {
					// The offset alternates sign on odd ticks and shrinks each tick: 3, -2, 1, 0.
					int shakeX = 3 - hurtTicks;
					if (hurtTicks % 2 == 1) {
						shakeX = -shakeX;
					}
					player.draw(g, shakeX, 0);
					GameCanvas.drawOutlinedText(g, "-" + playerDamage, 120,45 - (hurtTicks * 2) + 20, 0, 0, 0, 0xff, 255, 255);
				} else player.draw(g);
			}
			if (damageFlash) {
				if (spellActive) {
					GameCanvas.drawImage(g, spellImage, 65, 45);
				}
				// The NPC shakes the same way under DAMAGE with its damage number; the spell image
				// is drawn again on odd ticks.
				int shakeX = 3 - flashTicks;
				if (flashTicks % 2 == 1) {
					shakeX = -shakeX;
					if (spellActive) {
						GameCanvas.drawImage(g, spellImage, 65, 45);
					}
				}
				getNpcById(activeNpcId).draw(g, shakeX, 0);
				GameCanvas.drawOutlinedText(g, "-" + npcDamage, 20, 45 - (flashTicks * 2) + 20, 0, 0, 0, 255, 255, 255);
			} else {
				// During the last four RECOVER ticks, a surviving NPC slides right by 20 pixels
				// per tick.
				if (recoverFlash && blinkTicks >= 6) {
					if (getNpcById(activeNpcId).hp > 0) {
						getNpcById(activeNpcId).draw(g, (blinkTicks - 5) * 20, 0);
					}
				} else {
					// While fading, a dead NPC is drawn only on odd fadeTicks; it is hidden at
					// exactly 0 HP.
					if ((getNpcById(activeNpcId).hp < 0) && (fadeTicks % 2 == 1)
							|| getNpcById(activeNpcId).hp > 0) {
						getNpcById(activeNpcId).draw(g);
					}
				}
			}
		}
		if (spellActive) {
			// frameIndex advances inside paint, so spell animation speed follows the repaint rate.
			// Each spell ends by calling endEffect(ACTEFF_SPELL) after its last frame.
			updateParticles();
			switch (magicId) {
			case 0: 
				GameCanvas.drawImage(g, effectImages[0], 20, (frameIndex * 5) + 12);
				// Spells 0 and 1 have one projectile; 2 to 4 have three stacked ones and end after
				// 9 frames.
				if (frameIndex++ > 10)
					endEffect(ACTEFF_SPELL);
				break;
			case 1:
				GameCanvas.drawImage(g, effectImages[0], 100 - (frameIndex * 10),
						(frameIndex * 5) + 12);
				if (frameIndex++ > 10)
					endEffect(ACTEFF_SPELL);
				break;
			case 2:
			case 3: 
			case 4: 
				GameCanvas.drawImage(g, effectImages[0], 100 - (frameIndex * 10),
						(frameIndex * 5) - 10);
				GameCanvas.drawImage(g, effectImages[0], 100 - (frameIndex * 10),
						(frameIndex * 5) + 10);
				GameCanvas.drawImage(g, effectImages[0], 100 - (frameIndex * 10),
						(frameIndex * 5) + 30);
				if (frameIndex++ > 8)
					endEffect(ACTEFF_SPELL);
				break;
			case 5:	
			case 6:	
				// Spells 5 to 9 fly for 8 frames, spawn 20 particles at (30, 60) on frame 8, draw
				// them with the second image until frame 16, and then end.
				if (frameIndex < 8) {
					if (magicId == 5) {
						GameCanvas.drawImage(g, effectImages[0], 20, (frameIndex * 5) + 12);
					} else {
						GameCanvas.drawImage(g, effectImages[0], 100 - (frameIndex * 10),
								(frameIndex * 5) + 12);
					}
				} else {
					if (frameIndex == 8) {
						spawnParticles(30, 60);
					} else {
						drawParticles(g, effectImages[1]);
					}
				}
				if (frameIndex++ > 15)
					endEffect(ACTEFF_SPELL);
				break;
			case 7: 
			case 8: 
			case 9: 
				if (frameIndex < 8) {
					GameCanvas.drawImage(g, effectImages[0], 10, (frameIndex * 5) - 10);
					GameCanvas.drawImage(g, effectImages[0], 30, (frameIndex * 5) - 10);
					GameCanvas.drawImage(g, effectImages[0], 100 - (frameIndex * 10),
							(frameIndex * 5) - 10);
					GameCanvas.drawImage(g, effectImages[0], 100 - (frameIndex * 10),
							(frameIndex * 5) + 10);
					GameCanvas.drawImage(g, effectImages[0], 100 - (frameIndex * 10),
							(frameIndex * 5) + 30);
				} else {
					if (frameIndex == 8) {
						spawnParticles(30, 60);
					} else {
						drawParticles(g, effectImages[1]);
					}
				}
				if (frameIndex++ > 15) {
					endEffect(ACTEFF_SPELL);
				}
				break;
			case 10: // 鉴定
				// The identify spell only shows a bubble on frame 1; the name tag was already
				// added in castSpell.
				if (frameIndex == 1)
					showBubble("鉴定成功！", 500, (byte) 0);
				if (frameIndex++ > 10)
					endEffect(ACTEFF_SPELL);
				break;
			}
			} else {
				// 双方名称和状态
				GameCanvas.drawOutlinedText(g, getNpcById(activeNpcId).name,
						11, effectX - 17 + 20, 255, 255, 255, 0, 0, 0);
				GameCanvas.drawOutlinedText(g, player.name, 108, effectX - 17
						+ 20, 255, 255, 255, 0, 0, 0);
				GameCanvas.drawImage(g, hudIcon, 11, effectX - 1 + 20);
				GameCanvas.drawImage(g, hudIcon, 106, effectX - 1
						+ 20);
				if (effectX >= 20) {
					// Each value is converted to tenths and drawn as 30 - 3*tenths pixels ending
					// at a fixed x, so the line lengthens as the value falls. At 50 of 100 HP, the
					// NPC line runs 15 pixels, from x 49 to 64.
					int npcHpWidth = (getNpcById(activeNpcId).hp * 10)
							/ getNpcById(activeNpcId).maxHp;
					int npcMpWidth = (getNpcById(activeNpcId).mp * 10)
							/ getNpcById(activeNpcId).maxMp;
					if (npcHpWidth < 0)
						npcHpWidth = 0;
					// Negative HP is clamped to zero tenths before conversion, and the player's
					// values are clamped the same way.
					npcHpWidth = 30 - npcHpWidth * 3;
					int playerHpWidth = player.hp * 10 / player.maxHp;
					npcMpWidth = 30 - npcMpWidth * 3;
					int playerMpWidth = player.mp * 10 / player.maxMp;
					if (playerHpWidth < 0)
						playerHpWidth = 0;
					if (playerMpWidth < 0)
						playerMpWidth = 0;
					playerHpWidth = 30 - playerHpWidth * 3;
					playerMpWidth = 30 - playerMpWidth * 3;
					// 更新状态条
					g.drawLine(56 - npcHpWidth + 8, 45, 64, 45);
					g.drawLine(151 - playerHpWidth + 8, 45, 159, 45);
					g.drawLine(56 - npcMpWidth + 8, 54, 64, 54);
					g.drawLine(151 - playerMpWidth + 8, 54, 159, 54);
				}
				actionMenu.paint(g);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns the actor's id, not its slot; callers that need a slot pass the result to
	 * findNpcIndex.
	 */
	public final int findNpcByName(String name) {
		for (int z = 0; z < entities.size(); z++) {
			if (name.compareTo(((Actor) entities.elementAt(z)).name) == 0) {
				return ((Actor) entities.elementAt(z)).id;
			}
		}
		return -1;
	}

	/**
	 * Turns the player first and then checks the tile under the centre of the hit box for an
	 * event, before trying to move. Afterwards it either moves or, if a tile blocked the way,
	 * tries to slide around the corner.
	 */
	public final void moveCharacter(int direction) {
		int eventSlot, tile;
		//更改方向
		player.turn(direction);
		// Events are keyed by the tile under the hit-box centre, not the sprite origin.
		tile = tileIndexAt(player.posX + player.hitOffsetX
				+ (player.hitWidth / 2), player.posY + player.hitOffsetY
				+ (player.hitHeight / 2));
		// An event fires only when the centre enters a new tile, so standing still or walking into
		// a wall does not repeat it.
		if ((eventSlot = findEventSlot(tile)) != -1) {
			if (lastTile != tile) { 
				boolean canHandleEvent = true;
				// A marked tile entered straight from another marked tile does not fire. With
				// tiles 5 and 6 both marked, stepping from 5 onto 6 skips 6's event.
				if (isMarkedTile(tile)) 
				{
					if (wasOnTrigger) { 
						canHandleEvent = false;
					}
				}
				if (canHandleEvent) { 
					loadScript(mapPack, "/" + eventNames[eventSlot]);
					setScriptState(3);
				}
			}
		}
		// This must follow the event check, which needs the previous tile's mark.
		if (isMarkedTile(tile)) {
			wasOnTrigger = true;
		} else {
			wasOnTrigger = false;
		}
		lastTile = tile;
		// The move uses the facing set by turn above.
		if (canMoveTo(player)) {
			movePlayer(direction);
		} else {
			handleEdgeTrigger(direction);
		}
	}
	
	/**
	 * The tile under the player's centre at the last move attempt; comparing against it keeps
	 * events from repeating.
	 */
	int lastTile; // 上一次触发检测的地图块

	/**
	 * Whether that last tile was marked.
	 */
	boolean wasOnTrigger;

	/**
	 * Acts only when a tile blocked the move. If the tile one step beyond the centre line is
	 * passable, the player is nudged sideways toward the free side, which lets them slide around
	 * corners they clip.
	 */
	public final void handleEdgeTrigger(int direction) {
		if (!blocked) {
			return;
		}
		int testX = player.posX + player.hitOffsetX;
		int testY = player.posY + player.hitOffsetY;
		int centerX = testX + (player.hitWidth / 2);
		int centerY = testY + (player.hitHeight / 2);
		int playerRight = testX + player.hitWidth;
		int playerBottom = testY + player.hitHeight;
		switch (direction) {
		case 1:
			// Going up or down, the comparison uses posX minus the left edge of the column holding
			// the centre: a negative result nudges with code 2, otherwise with code 4.
			if (isPassableTile(tileIndexAt(centerX, testY - player.moveStep))) {
				int compareValue = (centerX / tileWidth) * tileWidth;
				if ((compareValue = player.posX - compareValue) < 0) { movePlayer(2); } else { movePlayer(4); }
		 	}
			break;
		case 3: 
			if (isPassableTile(tileIndexAt(centerX, playerBottom + player.moveStep * 2))) {
				int compareValue = (centerX / tileWidth) * tileWidth;
				if ((compareValue = player.posX - compareValue) < 0) { movePlayer(2); } else { movePlayer(4); }
		 	}
			break;
		case 2: 
			if (isPassableTile(tileIndexAt(playerRight + player.moveStep, centerY))) {
				// Going sideways, the reference is the top of the row above the centre row, and
				// the player is nudged with code 3 or 1.
				int compareValue = ((centerY / tileHeight) - 1)
						* tileHeight;
				if ((compareValue = player.posY - compareValue) < 0) { movePlayer(3); } else { movePlayer(1); }
		 	}
			break;
		case 4:
			if (isPassableTile(tileIndexAt(testX - player.moveStep, centerY))) {
				int compareValue = ((centerY / tileHeight) - 1)
						* tileHeight;
				if ((compareValue = player.posY - compareValue) < 0) { movePlayer(3); } else { movePlayer(1); }
		 	}
			break;
		}
	}

	/**
	 * Tests whether the target can take one step in its facing direction. The move is checked in
	 * order against the map bounds, nine points of the shifted hit box against the tile data, and
	 * five points against every other actor. It also records probeTile, blocked and activeNpcId,
	 * and starts talk scripts when the player and an NPC touch, so calling it even as a probe has
	 * side effects.
	 */
	public final boolean canMoveTo(Actor target) {
		probeTile = -1;
		blocked = false;
		int targetX = target.posX + target.hitOffsetX;
		int targetY = target.posY + target.hitOffsetY;
		int mapX = target.posX;
		int mapY = target.posY;
		// The checks use the position one moveStep ahead of the actor in its facing direction.
		switch (target.direction) {
		case 1: 
			targetY += target.moveStep;
			mapY += target.moveStep;
			break;
		case 2: 
			targetX -= target.moveStep;
			mapX -= target.moveStep;
			break;
		case 3: 
			targetY -= target.moveStep;
			mapY -= target.moveStep;
			break;
		case 4:
			targetX += target.moveStep;
			mapX += target.moveStep;
			break;
		}
		// 检查是否超出地图
		if (mapX < 0 || mapY < 0 || mapX + target.width >= mapCols * tileWidth
				|| mapY + target.height >= mapRows * tileHeight) {
			// When the player is pushed against the map edge, activeNpcId is cleared.
			if (target.id == 0){
				activeNpcId = -1;
			}
			return false;
		}
		// Samples the middle of each edge, the four corners and the centre; the first impassable
		// tile sets probeTile and blocked.
		int tile;
		// 检查地图块通行
		if (!isPassableTile(tile = tileIndexAt(targetX + (target.hitWidth / 2),
				targetY))) {
			probeTile = tile;
			blocked = true;
			return false;
		}
		if (!isPassableTile(tile = tileIndexAt(targetX + (target.hitWidth / 2),
				targetY + target.hitHeight))) {
			probeTile = tile;
			blocked = true;
			return false;
		}
		if (!isPassableTile(tile = tileIndexAt(targetX, targetY + target.hitHeight / 2))){
			probeTile = tile;
			blocked = true;
			return false;
		}
		if (!isPassableTile(tile = tileIndexAt(targetX + target.hitWidth, targetY
				+ (target.hitHeight / 2)))) {
			probeTile = tile;
			blocked = true;
			return false;
		}
		if (!isPassableTile(tile = tileIndexAt(targetX, targetY))) {
			probeTile = tile;
			blocked = true;
			return false;
		}
		if (!isPassableTile(tile = tileIndexAt(targetX + target.hitWidth, targetY))) {
			probeTile = tile;
			blocked = true;
			return false;
		}
		if (!isPassableTile(tile = tileIndexAt(targetX + target.hitWidth, targetY
				+ target.hitHeight))) {
			probeTile = tile;
			blocked = true;
			return false;
		}
		if (!isPassableTile(tile = tileIndexAt(targetX, targetY + target.hitHeight))) {
			probeTile = tile;
			blocked = true;
			return false;
		}
		if (!isPassableTile(tile = tileIndexAt(targetX + (target.hitWidth / 2),
				targetY + (target.hitHeight / 2)))) {
			probeTile = tile;
			blocked = true;
			return false;
		}
		// Actor collision tests only the shifted hit box's four corners and centre against each
		// other actor's hitTest, skipping the target itself.
		boolean flag = true; 
		for (int y = 0; y < entities.size(); y++) {
			if (!((Actor) entities.elementAt(y)).equals(target)) { 
				if (((Actor) entities.elementAt(y)).hitTest(targetX, targetY)) {
					flag = false;
				} else if (((Actor) entities.elementAt(y)).hitTest(targetX
						+ target.hitWidth, targetY)) {
					flag = false;
				} else if (((Actor) entities.elementAt(y)).hitTest(targetX,
						targetY + target.hitHeight)) {
					flag = false;
				} else if (((Actor) entities.elementAt(y)).hitTest(targetX
						+ target.hitWidth, targetY + target.hitHeight)) {
					flag = false;
				} else if (((Actor) entities.elementAt(y)).hitTest(targetX
						+ (target.hitWidth / 2), targetY
						+ (target.hitHeight / 2))) {
					flag = false;
				}
				if (!flag) {
					// An NPC that walks into the player (slot 0) starts its own talk script when
					// it is animated, still has HP, no script is running and no battle is open.
					if (!target.equals(player) && y == 0) {
						if (target.animated && target.hp > 0) {
							if (scriptState == SCRIPT && actionMenu == null) {
								activeNpcId = target.id;
								if (player.hp > 0)
									loadScript(mapPack, target.talkScript);
								setScriptState(3);
							}
						}
					}
					// The player bumping an actor makes it the active NPC. If that NPC is animated
					// and no script or battle is running, it turns to face the player and its talk
					// script starts.
					if (target.equals(player)) {
						activeNpcId = ((Actor) entities.elementAt(y)).id;
						if (getNpcById(activeNpcId) != null) {
							if (scriptState == SCRIPT && actionMenu == null
									&& getNpcById(activeNpcId).animated) {
								getNpcById(activeNpcId).turn(player.direction);
								if (player.hp > 0)
									loadScript(mapPack,
											getNpcById(activeNpcId).talkScript);
								setScriptState(3);
							}
						}
					}
				}
				if (!flag) {
					return false;
				}
			}
		}
		return flag;
	}

	/**
	 * Puts the battle intro back at its start: names at the top edge and the action menu below the
	 * screen, ready for ACTEFF_INFOFLY.
	 */
	public final void resetFade() {
		effectX = 0;
		actionMenu.originY = iApp.screenHeight + 8;
	}
	//更新选项标签
	public final void updateSoundOption() {
		// The sound row label gets an on or off suffix, with 0 in GameCanvas.soundEnabled meaning
		// off.
		String ext = "开";
		if ( GameCanvas.soundEnabled == 0)
			ext = "关";
		systemMenu.items[2] = GameData.systemMenuItems[2] + ext;
	}
	/**
	 * The facing changes with probability about 1/moveRate. The roll nextInt() % animType + 1 can
	 * be zero or negative, so some rolls leave the facing as it is: with animType 4, rolls run
	 * from -2 to 4 and only 1 to 4 take effect.
	 */
	public final void randomMove(Actor target, int moveRate) {
		int direction = 0;
		if (iApp.random.nextInt() % moveRate == 0)
			direction = iApp.random.nextInt() % target.animType + 1;
		switch (direction) {
		case 1:
			target.setDirection(1);
			break;
		case 2:
			target.setDirection(2);
			break;
		case 3:
			target.setDirection(3);
			break;
		case 4:
			target.setDirection(4);
			break;
		}
	}

	public final void advanceNpc(Actor target) {
		// Moves only when the Actor's changed flag is set, then advances the walk frame, wrapping
		// at frameCount.
		if (target.changed) {
			switch (target.direction) {
			case 1: 
				target.posY += target.moveStep;
				break;
			case 2:
				target.posX -= target.moveStep;
				break;
			case 3:
				target.posY -= target.moveStep;
				break;
			case 4:
				target.posX += target.moveStep;
				break;
			}
			if (++target.frameIndex >= target.frameCount)
				target.frameIndex = 0;
		}
	}

	// 检查地图块的通行数据
	public final boolean isPassableTile(int index) {
		// A cell is blocked when its ground byte is 0 or any layer byte is negative. An index
		// outside mapData throws and counts as passable; canMoveTo's bounds check runs first for
		// that reason.
		try {
			if (mapData[dataOffset + index * 2 + mapDataOffset] == 0) {
				return false;
			}
			for (int z = 0; z < layerCount; z++) {
				if (mapData[dataOffset + index * 2 + z + mapDataOffset] < 0) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			// Out-of-range lookups fall through here as passable.
			return true;
		}
	}

	public final int tileIndexAt(int x, int y) {
		// Row-major index from pixel coordinates. With 16-pixel tiles on a 20-column map, point
		// (40, 35) is row 2, column 2, index 42.
		return y / tileHeight * mapCols + x / tileWidth;
	}

	public final boolean isOnScreen(Actor target) {
		boolean onScreen = true;
		// scrollX and scrollY are zero or negative, so their absolute values are the map position
		// of the screen's top-left. An actor counts as visible when its box overlaps that
		// screen-sized window.
		if (target.posX + target.width <= Math.abs(scrollX)
				|| target.posY + target.height <= Math.abs(scrollY)
				|| (target.posX) >= (Math.abs(scrollX) + iApp.screenWidth) - 0
				|| (target.posY) >= (Math.abs(scrollY) + iApp.screenHeight) - 0)
			onScreen = false;
		return onScreen;
	}

	public final boolean isTowardEdge(int direction) {
		// Compares the player's on-screen centre (player.scrollX, player.scrollY) with the screen
		// centre. It returns true when the player is at or past the middle in the direction of
		// movement, which makes movePlayer scroll the map rather than move the sprite. Unknown
		// directions return true.
		int centerX = player.scrollX + (player.width / 2);
		int centerY = player.scrollY + (player.height / 2);
		int halfCenterX = iApp.screenWidth / 2;
		int halfCenterY = iApp.screenHeight / 2;
		if (direction == 2) {
			if (centerX < halfCenterX) {
				return false;
			} else {
				return true;
			}
		} else {
			if (direction == 4) {
				if (centerX > halfCenterX) {
					return false;
				} else {
					return true;
				}
			} else {
				if (direction == 3) {
					if (centerY < halfCenterY) {
						return false;
					} else {
						return true;
					}
				} else {
					if (direction == 1) {
						if (centerY > halfCenterY) {
							return false;
						} else {
							return true;
						}
					} else {
						return true;
					}
				}
			}
		}
	}
	/*根据ID获得NPC*/
	public final Actor getNpcById(int id) {
		// An unknown id gives index -1; elementAt then throws, the error is printed, and null is
		// returned.
		try {
			id = findNpcIndex(id);
			return (Actor) entities.elementAt(id);
		} catch (Exception r) {
			System.out.println("getNpc Error:" + id);
		}
		return null;
	}
	
	public final int findNpcIndex(int id) {
		for (int y = 0; y < entities.size(); y++) {
			if (((Actor) entities.elementAt(y)).id == id)
				return y;
		}
		return -1;
	}

	public final boolean tryScroll(int direction, int moveStep) {
		// Codes 1 and 4 scroll toward 0, and codes 2 and 3 toward the screen size minus the map
		// size. A 40-column map of 16-pixel tiles on a 176-pixel screen has a limit of -464, and
		// scrolling with code 2 continues while scrollX is above -464. Returns false when the view
		// is already at the limit.
		boolean shouldScroll = true;
		switch (direction) {
		case 1: 
			if (scrollY < 0) {
				scrollY += moveStep;
			} else
				shouldScroll = false;
			break;
		case 2: 
			if ((scrollX - moveStep) > (iApp.screenWidth - (mapCols * tileWidth))
					- moveStep) {
				scrollX -= moveStep;
			} else
				shouldScroll = false;
			break;
		case 3: 
			if ((scrollY - moveStep) > (iApp.screenHeight - (mapRows * tileHeight))
					- moveStep) {
				scrollY -= moveStep;
			} else
				shouldScroll = false;
			break;
		case 4: 
			if (scrollX < 0) {
				scrollX += moveStep;
			} else
				shouldScroll = false;
			break;
		}
		return shouldScroll;
	}

	private void movePlayer(int direction) {
		// Scrolls the map and steps the player in map space when the player is past the screen
		// centre and the map can still scroll; otherwise the sprite moves on screen, kept within
		// screen bounds.
		if (isTowardEdge(direction))
			if (tryScroll(direction, player.moveStep))
				player.step(direction);
			else
				player.move(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
		else
			player.move(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
	}
	/*玩家自动移动*/
	public final void walkToTile(int x, int y) {
		// Resets the view and player, then repeats movePlayer with codes 2 and 3 without collision
		// checks. The loops count from the starting position in moveStep increments until they
		// reach the tile's pixel position, rather than reading where the player ends up.
		scrollY = 0;
		scrollX = 0;
		player.reset();//玩家属性重设
		for (int x2 = player.posX; x2 < (x * tileWidth); x2 += player.moveStep) {//移动属性
			movePlayer(2);
		}
		for (int y2 = player.posY; y2 < (y * tileHeight); y2 += player.moveStep) {
			movePlayer(3);
		}
	}

	public final void showDialog(String title, String content, int style) {
		dialogScroll = 0;
		dialogTitle = title;
		dialogStyle = style;
		// The content is wrapped to the screen width less 20. The script stays paused until
		// keyPressed reaches the last page.
		dialogLines = GameCanvas.wrapText(content, iApp.screenWidth - 20);
		//显示字体
		state = DIALOG;
		setScriptState(4);
	}
	//系统消息
	static String[] textLines;

	/**
	 * The script is paused until the timeout passes or a key is pressed.
	 */
	public final void showMessage(String info, int timeout) {
		messageTimeout = timeout;
		textLines = GameCanvas.wrapText(info, iApp.screenWidth - 20);
		textMenu = createTextMenu(textLines);
		//消息
		state = MESSAGE;
		setScriptState(4);
	}

	private GridMenu createTextMenu(String[] text) {
		// The text menu is centred vertically at 17 pixels per line and is display-only.
		GridMenu textMenu = new GridMenu(text, 8, (iApp.screenHeight - (text.length * 17)) / 2,
				text.length, 1);
		textMenu.cellWidth = iApp.screenWidth - 26;
		textMenu.selectable = false;
		textMenu.iconOffsetX = -5;
		return textMenu;
	}

	/**
	 * Shows a timed bubble without changing state or pausing the script; updateGame hides it when
	 * bubbleTicks reaches duration.
	 */
	public final void showBubble(String info, int duration, byte alignment) {
		bubbleTicks = 0;
		bubbleLimit = duration;
		//气泡样式
		bubbleLines = GameCanvas.wrapText(info, iApp.screenWidth - 32);
		messageMenu = createTextMenu(bubbleLines);
		messageMenu.alignMode = alignment;
		bubbleShown = true;
	}

	/**
	 * Prepares a scripted walk for the actor with id targetSlot (0 is the player), to be carried
	 * out by state 36 in updateGame.
	 */
	public final void startMove(int direction, int amount) {
		moveDirection = direction;
		moveTicks = 0;
		// The actor must exist; a missing id makes getNpcById return null and this line throws.
		int moveStepValue = getNpcById(targetSlot).moveStep;
		if (targetSlot != 0) {
			getNpcById(targetSlot).direction = (byte) direction;
		}
		// Tiles become ticks: 3 tiles with 16-pixel tiles and a 4-pixel step gives 3 * 4 = 12
		// moves.
		moveTotal = amount * (tileWidth / moveStepValue);
		state = 36;
		setScriptState(4);
	}

	/**
	 * Linear search over the first markedCount entries.
	 */
	public final boolean isMarkedTile(int index) {
		for (int z = 0; z < markedCount; z++) {
			if (index == markedTiles[z]) {
				return true;
			}
		}
		return false;
	}

	public final void markTile(int tileX, int tileY) {
		int index = (tileY * mapCols) + tileX;

		// There is room for ten marks per map; loadMap resets the count.
		markedTiles[markedCount] = index;
		markedCount++;
	}

	/**
	 * arg 0 frees the map, tileset, event table, caches and pack data and returns to the main
	 * menu. Any other arg resumes play as after a battle, through recoverAfterFlee.
	 */
	public final void closeScene(int arg) {
		if (arg == 0) {
			loadedPackPath = " ";
			tileImage = null;
			eventNames = null;
			//切换地图清除缓存
			clearImageCache();
			//释放地图资源数据
			mapPack.data = null;
			// The pack's data array was dropped just before, so mapPack must be reloaded before
			// the next map.
			System.gc();
			iApp.mainCanvas.returnToMenu();
			return;
		} else {
			recoverAfterFlee();
		}
	}

	/**
	 * Adds gold with no upper limit; negative amounts subtract it.
	 */
	public final void addGold(int arg, boolean showMessage) {
		player.money += arg;
		if (showMessage) {
			showMessage("得到：" + String.valueOf(arg) + "金币", 800);
		}
	}

	/**
	 * Creates an NPC at a tile position. Ids come from spawnCounter, which loadMap resets, so the
	 * first NPC a map script spawns gets id 1, the next 2, and script commands address NPCs by
	 * those numbers.
	 */
	public final void spawnNpc(String fileName, int direction, int tileX, int tileY) {
		// The id is taken before the Actor is built, so it starts at 1 and never collides with the
		// player's 0.
		spawnCounter++;
		setScriptState(4);
		Actor newNpc = new Actor(fileName, spawnCounter);
		newNpc.setDirection(direction);
		newNpc.posX = tileX * tileWidth;
		newNpc.posY = tileY * tileHeight;
		//检查NPC是否与读档后的玩家位置重叠
		if (restoreOnLoad) {
			// After a load, an NPC that would overlap the saved player position is moved: down one
			// tile, then, if that is blocked, to one tile above the original, then one tile right,
			// then two tiles left of that. Each step only happens when canMoveTo refuses the
			// previous spot, and canMoveTo tests one step ahead in the NPC's facing.
			if (newNpc.hitTest(savedPlayerX + player.hitOffsetX, savedPlayerY
					+ player.hitOffsetY)
					|| newNpc.hitTest(savedPlayerX + player.hitOffsetX,
							savedPlayerY + player.hitOffsetY + player.hitHeight)
					|| newNpc.hitTest(savedPlayerX + player.hitOffsetX
							+ player.hitWidth, savedPlayerY + player.hitOffsetY
							+ player.hitHeight)
					|| newNpc.hitTest(savedPlayerX + player.hitOffsetX
							+ player.hitWidth, savedPlayerY + player.hitOffsetY)) {
				newNpc.posY += tileHeight;
				if (!canMoveTo(newNpc)) {
					newNpc.posY -= (tileHeight * 2);
				}
				if (!canMoveTo(newNpc)) {
					newNpc.posX += tileWidth;
				}
				if (!canMoveTo(newNpc)) {
					newNpc.posX -= (tileWidth * 2);
				}
			}
		}
		// Appended after existing actors, so slot order follows spawn order until something is
		// removed.
		entities.addElement(newNpc);
		setScriptState(3);
	}

	public final void startSlide(int x, int y, int speed) {
		slideDx = x;
		slideDy = y;
		slideSpeed = speed;
		// State 15 draws the map like PLAYING but has no key handling, so the player cannot act
		// during the slide.
		state = 15;
		startEffect(50);
		setScriptState(4);
	}

	public final void setMapTile(int layer, int x, int y, int tileId) {
		int index = (y * mapCols) + x;
		// Writes the raw byte, so a negative tileId marks the cell impassable and 0 on layer 0
		// makes it a hole.
		mapData[dataOffset + (index * 2) + layer + mapDataOffset] = (byte) tileId;
	}

	/**
	 * Disables the event on the given tile by nulling its name; findEventSlot then skips it until
	 * the map is loaded again.
	 */
	public final void clearTile(int x, int y) {
		int eventSlot, tile = (y * mapCols) + x;
		if ((eventSlot = findEventSlot(tile)) >= 0) {
			eventNames[eventSlot] = null;
		}
	}

	/**
	 * Starts a battle with the NPC in activeNpcId. It clears the script, builds the action, attack
	 * and spell menus, releases the map tileset and background to free memory, hides the menu
	 * below the screen, and starts the slide-in intro.
	 */
	public final void openActionMenu(String background) {
		clearScript();
		System.gc();
		// 行动菜单
		actionMenu = new GridMenu(GameData.battleActions, (iApp.screenWidth / 2)
				- 76, iApp.screenHeight - 50, 1, 4);
		// Battle commands come back to onMenuSelect through this listener.
		actionMenu.setListener(this);
		actionMenu.cellWidth = 36;
		actionMenu.altBackground = false;
		actionMenu.iconOffsetX = -7;
		actionMenu.reset();
		// 行动时的子菜单
		subActionMenu = new GridMenu(GameData.attackActions, 10, 54, 2, 1);
		subActionMenu.setListener(this);
		subActionMenu.cellWidth = 40;
		subActionMenu.reset();
		// 魔法菜单
		magicMenu = createMagicMenu(1);
		// The spell menu has no listener; its selection is read in keyPressed under BATTLE_MAGIC.
		magicMenu.reset();
		subActionMenu.reset();
		// 卸载位图和背景
		releaseMapImage();
		// reloadStage brings the tileset back after the battle.
		backgroundImage = null;
		System.gc();
		// 显示操作菜单
		actionMenu.requestFocus();
		// The intro effect slides the names in and raises the menu, and it makes the menu
		// selectable only when it ends.
		resetFade();
		state = BATTLEING;
		startEffect(ACTEFF_INFOFLY);
	}

	public final void removeNpc(int id) {
		activeNpcId = -1;
		// An unknown id gives index -1, and removeElementAt throws.
		entities.removeElementAt(findNpcIndex(id));
	}
	//打开商店
	public final void openShop(int mode, int itemCount) {
		// Mode 1 opens the item shop; mode 2 the equipment shop, showing the first itemCount
		// pieces (all of them when the count is out of range); mode 3 the paid item list; mode 4
		// the mall.
		if (mode == SHOP_ITEMS) {
			shopKind = SHOP_ITEMS;
			shopTypeMenu = new GridMenu(GameData.itemShopOptions, iApp.screenWidth
					/ 2 - 35, 30, 2, 1);
			shopTypeMenu.cellWidth = 70;
			shopTypeMenu.setListener(this);
			shopTypeMenu.reset();
			shopTypeMenu.requestFocus();
			state = 20;
		} else {
			if (mode == SHOP_EQUIP) {
				shopKind = SHOP_EQUIP;
				// An itemCount of 0, or more than exist, lists all equipment.
				if (itemCount > 0 && itemCount <= GameData.equipNames.length) {
					shopCount = itemCount;
				} else {
					shopCount = GameData.equipNames.length;
				}
				equipShopMenu = new GridMenu(GameData.equipShopOptions, iApp.screenWidth / 2 - 35, 30, 2, 1);
				equipShopMenu.cellWidth = 70;
				equipShopMenu.setListener(this);
				equipShopMenu.reset();
				equipShopMenu.requestFocus();
				state = EQUIP_SHOP_TYPE;
			} else {
				//点数商店
				if (mode == 3) {
					// The paid list was built once in the constructor and is only reset here.
					shopKind = 3;
					choiceMenu.reset();
					choiceMenu.header = GameData.paidItemDescriptions[choiceMenu
							.getSelectedIndex()];
					choiceMenu.requestFocus();
					state = CHOICE_ITEM;
					return;
				}
				//对应商城
				if (mode == 4) {
					shopKind = 4;
					gemShopMenu = createShopMenu(4);
					gemShopMenu.header = GameData.equipDescriptions[gemShopMenu.getSelectedIndex()];
					gemShopMenu.requestFocus();
					state = BUY_MALL;
				}
			}
		}
	}

	public final int getBagItemId(int slot) {
		// Parses the stored decimal string; the slot must be inside the bag.
		return StringUtil.parseInt((String) bagItems.elementAt(slot));
	}

	public final int getItemPrice(int id) {
		return GameData.itemPrices[id];
	}

	/**
	 * Adds a spell unless it is already known. The whole array is searched, and unused slots hold
	 * -1, so only real ids can match. With no spells learned, the search is skipped.
	 */
	public final void learnSpell(byte id, boolean showMessage) {
		boolean spellLearned = false;
		if (magicCount > 0) {
			for (int z = 0; z < magicIds.length; z++) {
				if (magicIds[z] == id) {
					spellLearned = true;
					break;
				}
			}
		}
		if (!spellLearned) {
			magicIds[magicCount] = id;
			magicCount++;
			if (showMessage)
				showMessage("掌握：" + GameData.magicNames[id], 1000);
		}
	}

	/**
	 * Appends without checking for duplicates, so the same equipment can be owned more than once.
	 */
	public final void equipItem(byte id, boolean showMessage) {
		equipIds[equipCount] = id;
		equipCount++;

		if (showMessage)
			showMessage("得到装备：\n  " + GameData.equipNames[id], 1000);
	}

	/**
	 * Adds one item. A full bag of 30 shows a message instead. Gold is charged only in state 21,
	 * the buy list, and there the item is refused with a bubble when gold is short. The optional
	 * message appears whatever the outcome.
	 */
	public final void addBagItem(int id, boolean showMessage) {
		// 加入包裹
		int itemPrice = getItemPrice(id);
		// The item price is looked up first, so an id outside itemPrices throws before anything
		// else happens.
		if (bagItems.size() >= 30) {
			showMessage("物品箱已满！", 500);
		} else {
			/* 没有足够的金币 */
			if (player.money - itemPrice < 0 && state == 21) {
				showBubble("金币不足！", 500, (byte) 0);
			} else {
				bagItems.addElement(String.valueOf(id));
				if (state == 21)
					player.money -= itemPrice;
			}
		}
		// This message replaces a bubble or the full-bag notice shown above.
		if (showMessage)
			showMessage("得到：" + GameData.itemNames[id], 800);
	}
	/**
	 * Enters LOADING with a fresh dot counter and a four-unit bubble naming the scene. Something
	 * else, such as restoreSaved, must set PLAYING again.
	 */
	public final void enterScene(String sceneName) {
		// 启动动画
		this.sceneName = sceneName; 
		loadingTicks = 0;
		loadingDots = ".";
		showBubble("进入" + this.sceneName, 4000, (byte) 1);//浮动气泡
		state = LOADING;
	}

	/**
	 * When the player lost, HP comes back at a tenth of max, gold is halved and the scene closes
	 * to the main menu. Otherwise the active NPC, if ready, is turned, and play resumes.
	 */
	private void recoverAfterFlee() {
		if (player.hp <= 0) {
			player.hp = player.maxHp / 10;
			player.money = player.money / 2;
			closeScene(0);
			return;
		}
		// Assumes the active NPC still exists; getNpcById returns null after it is removed.
		if (getNpcById(activeNpcId).ready) {
			// 改变方向
			if (getNpcById(activeNpcId).direction == player.direction) {
				getNpcById(activeNpcId).turn(player.direction);
			} else {
				getNpcById(activeNpcId).setDirection(player.direction);
			}
		}
		state = PLAYING;
	}

	/**
	 * Applies the position stored by loadGame, only once, and clears movement and star flags and
	 * the bubble so no held key carries over into play.
	 */
	public final void restoreSaved() {
		if(restoreOnLoad){
		restoreOnLoad = false;
		scrollX = savedScrollX;
		scrollY = savedScrollY;
		player.posX = savedPlayerX;
		player.posY = savedPlayerY;
		player.scrollX = savedPlayerScrollX;
		player.scrollY = savedPlayerScrollY;
		player.direction = savedDirection;
		}
		moveLeft = false;
		moveRight = false;
		moveDown = false;
		moveUp = false;
		starHeld = false;
		bubbleShown = false;
		state = PLAYING;
	}

	/**
	 * Creates fresh command and variable lists and runs /Variable.spt to completion before
	 * returning. The loop only ends when the script reaches the idle state 5, so that file may
	 * only hold commands that finish in one step.
	 */
	public final void runStartScript() {
		variables = new Vector();
		commands = new Vector();
		loadScript(iApp.resources, "/Variable.spt");
		scriptState = 3;
		// stepScript sets state 5 once commands run out.
		while (scriptState != SCRIPT) {
			stepScript();
		}
	}
	/**
	 * The index of the next command to run; stepScript increments it after each command, and jumps
	 * set it directly.
	 */
	private static int scriptLine;
	private static Vector commands;

	/**
	 * Appends a raw command line; loadGame uses it to queue lines into the cleared list.
	 */
	public final void addScriptLine(String line) 
	{
		commands.addElement(line);
	}

	/**
	 * Stops the script and empties the command list.
	 */
	public final void clearScript() {
		setScriptState(SCRIPT);
		commands.removeAllElements();
		System.gc();
	}

	public final boolean loadScript(ResourcePack pack, String file) {
		scriptState = 4;
		System.gc();
		// A null or blank name returns false with scriptState left at 4, so nothing resumes on its
		// own.
		if (file == null) return false;
		if (file.trim().length() <= 0) return false;
		scriptFile = file;
		// A trailing carriage return is appended so the last line is flushed by the loop.
		String text = (pack.readStringByName(file)) + '\r';
		int pos = 0;
		scriptLine = 0;
		commands.removeAllElements();
		for (int z = 0; z < text.length(); z++) {
			if (text.charAt(z) == '\r') {
				String str = text.substring(pos, z).trim();
				// pos points at the carriage return itself; the next substring starts there, and
				// trim removes it along with any line feed.
				pos = z;
				if(str.trim().length() > 0){
					commands.addElement(str);
				}
			}
		}
		System.gc();
		scriptState = 3;
		return true;
	}

	/**
	 * The command is selected by the first character of the line; the arguments follow as
	 * comma-separated fields.
	 */
	public final int getCommandCode(String line) {
		return line.charAt(0);
	}

	/*执行一行脚本命令*/
	public final boolean executeCommand(String line) {
		// Most commands call the matching method with arguments read by getArgument and
		// getIntArgument. Commands that must wait (dialog, message, walk, slide) pause the script
		// with state 4 and resume it when done. Always returns true.
		switch (getCommandCode(line)) {
		case '0':
			// Command 0 puts the player on the given tile.
			walkToTile(getIntArgument(line, 1), getIntArgument(line, 2));
			break;
		case '1':
			// Command 1 shows a dialog: title, text and style.
			showDialog(getArgument(line, 1), getArgument(line, 2), getIntArgument(line, 3));
			break;
		case '2':
			closeScene(getIntArgument(line, 1));
			break;
		case '3':
			loadMap(getArgument(line, 1), getArgument(line, 2));
			break;
		case '4': {
			String text = getArgument(line, 1);
			int timeout = getIntArgument(line, 2);
			// Command 4 shows a message; the third argument blanks the map behind it, and a
			// timeout of 0 or less becomes 1000.
			textShown = getBoolArgument(line, 3);
			if (timeout <= 0)
				timeout = 1000;
			showMessage(text, timeout);
			break;
		}
		case '5':
			addGold(getIntArgument(line, 1), true);
			break;
		case '6': {
			scriptPath = requestedPath;
			String file = getArgument(line, 1);
			scriptState = 5;
			loadScript(mapPack, file);
			// 执行后行号加一，从新脚本第一行开始
			scriptLine = -1;
			break;
		}
		// Command 7 declares a variable with an initial value, only if no variable of that name
		// exists (case-insensitive).
		case '7': {
			String name = getArgument(line, 1);
			int value = getIntArgument(line, 2);
			if (findVariableIndex(name) == -1) {
				ScriptVariable sVar = new ScriptVariable();
				sVar.name = name;
				sVar.value = value;
				variables.addElement(sVar);
			}
			break;
		}
		// Command 8 changes an existing variable by *, +, - or / with the value, and any other or
		// empty operator assigns it. Unknown names are ignored, and dividing by 0 throws.
		case '8': {
			String name = getArgument(line, 1);
			int value = getIntArgument(line, 2);
			String op = getArgument(line, 3);
			if (findVariableIndex(name) == -1) {
				break;
			}
			ScriptVariable sVar = (ScriptVariable) variables.elementAt(findVariableIndex(name));
			if (op != null && op.trim().length() > 0) {
				// The first character of the operator argument selects the operation.
				switch ((byte) op.charAt(0)) {
				case '*':
					sVar.value *= value;
					break;
				case '+':
					sVar.value += value;
					break;
				case '-':
					sVar.value -= value;
					break;
				case '/':
					// Integer division truncates toward zero.
					sVar.value /= value;
					break;
				default:
					sVar.value = value;
					break;
				}
			} else {
				sVar.value = value;
			}
			break;
		}
		// Command 9 jumps to a label when the condition holds. gotoLabel points scriptLine at the
		// label line, and the increment in stepScript moves past it.
		case '9': {
			String condition = getArgument(line, 1);
			String label = getArgument(line, 2);
			if (evaluateCondition(condition)) {
				gotoLabel(label);
			}
			break;
		}
		// A colon command jumps unconditionally.
		case ':':
			gotoLabel(getArgument(line, 1));
			break;
		// A semicolon command ends the script: the line index moves past the end and the script
		// goes idle.
		case ';':
			scriptState = 5;
			scriptLine = commands.size();
			break;
		case '<': {
			String file = "/" + getArgument(line, 1) + ".r";
			int direction = parseDirection(getArgument(line, 2).toLowerCase());
			int tileX = getIntArgument(line, 3);
			int tileY = getIntArgument(line, 4);
			int rangeX = getIntArgument(line, 5);
			int rangeY = getIntArgument(line, 6);
			// With both ranges set, the NPC is offset by nextInt() % range, which can be negative,
			// so it lands anywhere within range - 1 tiles either side of the given tile.
			if (rangeX > 0 && rangeY > 0) {
				spawnNpc(file, direction, tileX + iApp.random.nextInt() % rangeX,
						tileY + iApp.random.nextInt() % rangeY);
				break;
			}
			spawnNpc(file, direction, tileX, tileY);
			break;
		}
		// Command = slides the view by dx, dy pixels at the given speed.
		case '=':
			startSlide(getIntArgument(line, 1), getIntArgument(line, 2), getIntArgument(line, 3));
			break;
		case '>': {
			String dir = getArgument(line, 1).toLowerCase();
			player.setDirection(parseDirection(dir));
			break;
		}
		// Command ? writes a raw map byte: layer, x, y, value.
		case '?':
			setMapTile(getIntArgument(line, 1), getIntArgument(line, 2), getIntArgument(line, 3),
					getIntArgument(line, 4));
			break;
		// Command @ removes an NPC by id.
		case '@':
			removeNpc(getIntArgument(line, 1));
			break;
		case 'A': {
			int id = getIntArgument(line, 1);
			String dir = getArgument(line, 2).toLowerCase();
			getNpcById(id).direction = (byte) parseDirection(dir);
			break;
		}
		case 'B': {
			int id = getIntArgument(line, 1);
			int direction = parseDirection(getArgument(line, 2).toLowerCase());
			int steps = getIntArgument(line, 3);
			// Command B walks an NPC by id for a number of tiles.
			targetSlot = id;
			startMove(direction, steps);
			break;
		}
		// Command C enables or disables an NPC's wandering and talking.
		case 'C': {
			int id = getIntArgument(line, 1);
			boolean ready = getBoolArgument(line, 2);
			getNpcById(id).ready = ready;
			break;
		}
		// Command D starts a battle with the active NPC.
		case 'D':
			openActionMenu(getArgument(line, 1));
			break;
		case 'E':
			removeActiveNpc();
			break;
		case 'F': {
			// Command F walks the player the given number of tiles in the opposite direction to
			// the one named.
			int direction = reverseDirection(parseDirection(getArgument(line, 1).toLowerCase()));
			int steps = getIntArgument(line, 2);
			targetSlot = 0;
			startMove(direction, steps);
			break;
		}
		// Command G opens a shop: mode and item count.
		case 'G':
			openShop(getIntArgument(line, 1), getIntArgument(line, 2));
			break;
		case 'H':
			enterScene(getArgument(line, 1));
			break;
		case 'I':
			restoreSaved();
			break;
		// Command K sets an NPC's defeat script by id, and command Z does the same by name.
		case 'K': {
			int id = getIntArgument(line, 1);
			String file = getArgument(line, 2);
			getNpcById(id).defeatScript = file;
			break;
		}
		case 'L': {
			int id = getIntArgument(line, 1);
			String file = getArgument(line, 2);
			getNpcById(id).talkScript = file.trim();
			break;
		}
		// Command M switches the resource pack.
		case 'M':
			switchPack(getArgument(line, 1));
			break;
		case 'N':
			learnSpell((byte) getIntArgument(line, 1), true);
			break;
		case 'O':
			equipItem((byte) getIntArgument(line, 1), true);
			break;
		// Command P adds an item with a message, charging only when the buy list is open.
		case 'P':
			addBagItem(getIntArgument(line, 1), true);
			break;
		case 'Q':
			showBubble(getArgument(line, 1), getIntArgument(line, 2), (byte) getIntArgument(line, 3));
			break;
		case 'R':
			markTile(getIntArgument(line, 1), getIntArgument(line, 2));
			break;
		// Command S disables the event on a tile.
		case 'S':
			clearTile(getIntArgument(line, 1), getIntArgument(line, 2));
			break;
		case 'T': {
			String file = getArgument(line, 1);
			int loops;
			// Command T plays music; a loop count of 0 becomes 1.
			if ((loops = getIntArgument(line, 2)) == 0) {
				loops = 1;
			}
			iApp.mainCanvas.playMusic(file, loops);
			break;
		}
		case 'U':
			saveGame();
			break;
		case 'V':
			addHp(player.maxHp);
			addMana(player.maxMp);
			break;
		case 'X': {
			int slot;
			// Command X stops the named NPC from wandering. Names are converted to ids and then to
			// slots, and a missing name is skipped.
			if ((slot = findNpcIndex(findNpcByName(getArgument(line, 1)))) >= 0) {
				((Actor) entities.elementAt(slot)).ready = false;
			}
			break;
		}
		// Command Y walks the named NPC, if it exists.
		case 'Y': {
			String name = getArgument(line, 1);
			int direction = parseDirection(getArgument(line, 2).toLowerCase());
			int steps = getIntArgument(line, 3);
			int id;
			if ((id = findNpcByName(name)) >= 0) {
				targetSlot = id;
				startMove(direction, steps);
			}
			break;
		}
		case 'Z': {
			String name = getArgument(line, 1);
			String file = getArgument(line, 2);
			int slot;
			if ((slot = findNpcIndex(findNpcByName(name))) >= 0) {
				((Actor) entities.elementAt(slot)).defeatScript = file;
			}
			break;
		}
		case '[': {
			String name = getArgument(line, 1);
			int max = getIntArgument(line, 2);
			if (findVariableIndex(name) == -1) {
				break;
			}
			ScriptVariable sVar = (ScriptVariable) variables.elementAt(findVariableIndex(name));
			// Command [ sets a variable to a random value from 0 to max - 1; max 0 throws.
			sVar.value = Math.abs(iApp.random.nextInt() % max);
			break;
		}
		case '\\': {
			int slot = getIntArgument(line, 1);
			int kind = getIntArgument(line, 2);
			// Command backslash addresses an entity slot, not an id, and slot 0 (the player) is
			// skipped. A positive kind sets the element and tags the name; otherwise a random
			// element from 1 to 5 is set without a tag, which spell 10 can reveal later.
			if (slot > 0) {
				Actor npc = (Actor) entities.elementAt(slot);
				if (kind > 0) {
					npc.element = kind;
					npc.name = npc.name + "[" + GameData.elementNames[npc.element - 1] + "]";
					break;
				}
				npc.element = Math.abs(iApp.random.nextInt()) % 5 + 1;
			}
			break;
		}
		case ']':
			levelUp();
			break;
		// Command ^ sets level, exp, attack, defence, HP and MP. Only positive arguments apply,
		// and HP and MP set both current and max.
		case '^': {
			int level = getIntArgument(line, 1);
			int exp = getIntArgument(line, 2);
			int attack = getIntArgument(line, 3);
			int defense = getIntArgument(line, 4);
			int hp = getIntArgument(line, 5);
			int mp = getIntArgument(line, 6);
			if (level > 0) {
				player.level = level;
			}
			if (exp > 0) {
				player.exp = exp;
			}
			if (attack > 0) {
				player.attack = attack;
			}
			if (defense > 0) {
				player.defense = defense;
			}
			if (hp > 0) {
				player.maxHp = hp;
				player.hp = hp;
			}
			if (mp > 0) {
				player.maxMp = mp;
				player.mp = mp;
			}
			break;
		}
		// Command _ calls GameCanvas.scriptCallback.
		case '_':
			GameCanvas.scriptCallback();
			break;
		// Command backquote replaces the game screen with a form offering two SMS-billed actions,
		// described in its text, and sets new okCommand and backCommand so commandAction can tell
		// them apart. The script keeps running while the form is shown.
		case '`': {
			Form form = new Form("新建角色");
			choiceGroup = new ChoiceGroup("选择您的连接！！", ChoiceGroup.EXCLUSIVE);
			choiceGroup.append("移动", null);
			choiceGroup.append("联通", null);
			form.append(choiceGroup);
			form.append(new TextField("输入玩家名称", "", 10, TextField.ANY));
			form.append("点击排名将获得系统战绩评估并有机会获得神秘礼品，资费1元；点击复活人物将在原地满血复活，资费1元。");
			okCommand = new Command("排名", Command.OK, 1);
			backCommand = new Command("复活", Command.BACK, 1);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			iApp.display.setCurrent(form);
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Maps l, r, d, u to codes 2, 4, 1, 3; anything else also gives 1.
	 */
	public final int parseDirection(String dir) {
		int direction = 1;
		if (dir.compareTo("l") == 0) {
			direction = 2;
		} else if (dir.compareTo("r") == 0) {
			direction = 4;
		} else if (dir.compareTo("d") == 0) {
			direction = 1;
		} else if (dir.compareTo("u") == 0) {
			direction = 3;
		}
		return direction;
	}

	/**
	 * Swaps 1 with 3 and 2 with 4; unknown codes give 1.
	 */
	public final int reverseDirection(int direction) {
		switch (direction) {
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 1;
		case 4:
			return 2;
		default:
			return 1;
		}
	}

	/*计算条件表达式: 变量名 运算符 数值*/
	public final boolean evaluateCondition(String condition) {
		// The operator is the first of <, =, >, ! found, in that order. "gold>100" compares
		// variable gold with 100, "a!3" means not equal, and a condition containing both < and =
		// uses <. The left side is read as a variable name, with unknown names giving 0.
		String[] operators = {"<", "=", ">", "!"};
		int opIndex = 0;
		int pos = 0;
		// indexOf finds the operator's first occurrence, so the variable name must not contain an
		// operator character.
		for (int z = 0; z < operators.length; z++) {
			if ((pos = condition.indexOf(operators[z])) >= 0) {
				opIndex = z;
				break;
			}
		}
		// Without an operator the condition is false.
		if (pos < 0) {
			return false;
		}
		// Everything after the operator is parsed as the right-hand number.
		int left = getVariableValue(condition.substring(0, pos));
		int right = StringUtil.parseInt(condition.substring(pos + 1, condition.length()));
		switch (opIndex) {
		case 0:
			return left < right;
		case 1:
			return left == right;
		case 2:
			return left > right;
		case 3:
			return left != right;
		default:
			return true;
		}
	}

	public final void gotoLabel(String label) {
		// A label is a line reading the name followed by a colon, matched case-insensitively; the
		// first match wins. A missing label leaves scriptLine unchanged, so execution continues
		// after the jump command.
		for (int z = 0; z < commands.size(); z++) {
			String cmd = ((String) commands.elementAt(z)).toLowerCase();
			// Lowercasing inside the loop repeats the same conversion each pass without changing
			// the result.
			label = label.toLowerCase();
			if (cmd.compareTo(label + ":") == 0) {
				scriptLine = z;
				return;
			}
		}
	}

	/**
	 * Case-insensitive search returning the variable's position, or -1 when it is not found.
	 */
	public final int findVariableIndex(String name) {
		for (int z = 0; z < variables.size(); z++) {
			if (((ScriptVariable) variables.elementAt(z)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return z;
			}
		}
		return -1;
	}

	/**
	 * Case-insensitive lookup; unknown names read as 0, which makes conditions on undeclared
	 * variables compare against zero.
	 */
	public final int getVariableValue(String name) {
		for (int z = 0; z < variables.size(); z++) {
			ScriptVariable sVar;
			if ((sVar = (ScriptVariable) variables.elementAt(z)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return sVar.value;
			}
		}
		return 0;
	}

	/*取得逗号分隔的第index个参数*/
	public final String getArgument(String line, int index) {
		// Drops the command character, trims the rest and returns field index from the
		// comma-separated list as StringUtil.getToken counts it. Returns null when the line has no
		// arguments or the lookup throws.
		try {
			String body;
			if ((body = line.substring(1, line.length()).trim()).length() <= 0) {
				return null;
			}
			// The added comma makes the last field end in a separator like the others.
			return StringUtil.getToken(body + ",", index, ",");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True only for the text true, in any case; missing or other text is false.
	 */
	public final boolean getBoolArgument(String line, int index) {
		if (getArgument(line, index) != null) {
			try {
				if (getArgument(line, index).toLowerCase().compareTo("true") != 0) {
					return false;
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Missing or unparsable arguments read as 0, which several commands treat as "not given".
	 */
	public final int getIntArgument(String line, int index) {
		if (getArgument(line, index) != null) {
			try {
				return StringUtil.parseInt(getArgument(line, index));
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Runs at most one command per call, and only in state 3. When the list runs out, the script
	 * goes idle (5) and the list is cleared. A command that pauses the script keeps the remaining
	 * lines until its waiting state ends.
	 */
	public final void stepScript() {
		if (scriptState == 3) {
			// scriptLine is incremented after the command, so a command that sets it (jumps,
			// command 6) must account for the increment.
			if (scriptLine < commands.size() && commands.size() > 0) {
				executeCommand((String) commands.elementAt(scriptLine));
				scriptLine++;
				return;
			}
			scriptState = 5;
			commands.removeAllElements();
		}
	}

	/**
	 * Sets the shared script state: 3 runs, 4 waits, 5 is idle.
	 */
	public final void setScriptState(int state) {
		scriptState = state;
	}

	/**
	 * Creates 20 particles within 4 pixels of (x, y) with random signed speeds from -1799 to 1801,
	 * gravity 50, life 1000 and a fade value from 0 to 120.
	 */
	public final void spawnParticles(int x, int y) {
		particles = new Particle[20];
		for (int z = 0; z < particles.length; z++) {
			particles[z] = new Particle();
			particles[z].x = iApp.random.nextInt() % 5 + x;
			particles[z].y = iApp.random.nextInt() % 5 + y;
			// The range is -9*200+1 to 9*200+1; updateParticles divides by 200 for x and 100 for
			// y.
			particles[z].speedX = iApp.random.nextInt() % 10 * 200 + 1;
			particles[z].speedY = iApp.random.nextInt() % 10 * 200 + 1;
			particles[z].gravity = 50;
			particles[z].life = 1000;
			particles[z].fade = 5 * (Math.abs(iApp.random.nextInt()) % 25);
		}
	}

	/**
	 * Each call moves every living particle, adds gravity divided by a random 1 to 19 to its
	 * vertical speed, and decays its life. A particle that touches a screen edge dies.
	 */
	public final void updateParticles() {
		if (particles != null && particles.length > 0) {
			for (int z = 0; z < particles.length; z++) {
				if (particles[z] != null && particles[z].life > 0) {
					particles[z].x += particles[z].speedX / 200;
					particles[z].y += particles[z].speedY / 100;
					int divisor;
					// A zero remainder is replaced by 1 so the gravity division never divides by
					// zero.
					if ((divisor = (Math.abs(iApp.random.nextInt()) + 1) % 20) == 0) {
						divisor = 1;
					}
					particles[z].speedY += particles[z].gravity / divisor;
					// fade is at most 120, so fade / 100 is 0 or 1 and life drops by at most one
					// per update; leaving the screen is what ends most particles.
					particles[z].life -= particles[z].fade / 100;
					if (particles[z].x <= 0 || particles[z].x >= iApp.screenWidth) {
						particles[z].life = 0;
					}
					if (particles[z].y <= 0 || particles[z].y >= iApp.screenHeight) {
						particles[z].life = 0;
					}
				}
			}
		}
	}

	/**
	 * Draws each living particle with the given image at its top-left point.
	 */
	public final void drawParticles(Graphics g, Image image) {
		if (particles == null) {
			return;
		}
		for (int z = 0; z < particles.length; z++) {
			if (particles[z] != null && particles[z].life > 0) {
				g.drawImage(image, particles[z].x, particles[z].y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/* 脚本常数 */
	public static final int CHOICE_ITEM = 37;
	/**
	 * These state values share one number space with LOADING, PLAYING, MENUING and BATTLEING at
	 * the top and with the bare values 15, 20, 21, 22 and 36.
	 */
	public static final int BUY_MALL = 38;
	public static final int TRADING_BATTLE = 26;
	static final int SYSTEM_MENU = 18;
	static final int STATUS_VIEW = 17;
	static final byte MAGIC_VIEW = 28;
	static final byte EQUIP_MENU = 30;
	static final int DIALOG = 12;
	static final int MESSAGE = 14;
	static final int BATTLE_MENU = 31;
	static final byte BATTLE_MAGIC = 32;
	static final byte TRADING_ITEM = 23;
	private static final int ITEM_MENU = 24;
	private static final int ITEM_MENU_BATTLE = 25;
	static final byte EQUIP_SHOP_TYPE = 33;
	static final byte BUY_EQUIP = 34;
	static final byte SELL_EQUIP = 35;
	static final int SHOP_ITEMS = 1;
	static final byte SHOP_EQUIP = 2;
	/**
	 * Effect codes for startEffect and endEffect; 50 and 56 are used as bare numbers.
	 */
	final static byte ACTEFF_FADE = 57;
	public static int shopKind;
	final static byte ACTEFF_ATTACK = 52;
	final static byte ACTEFF_DAMAGE = 53;
	final static byte ACTEFF_DEFENSE = 54;
	final static byte ACTEFF_DODGE = 55;
	/**
	 * ACTEFF_CAST and ACTEFF_SPELL are both 58, and ACTEFF_DEFENSE and ACTEFF_RECOVER are both 54,
	 * so each pair selects the same switch branches.
	 */
	final static byte ACTEFF_CAST = 58;
	final static byte ACTEFF_SPELL = 58;
	final static byte ACTEFF_INFOFLY = 51;
	final static byte ACTEFF_RECOVER = 54;
	/**
	 * effectX is the battle intro slide position (0 to 20). The other bytes count ticks or frames
	 * for individual effects and are reset when each effect ends.
	 */
	byte effectX, shakeTicks, flashTicks, blinkTicks, hurtTicks, frameIndex, fadeTicks;
	/**
	 * effectType is the running effect code, -1 after endEffect. whiteColor is 0xFFFFFF, used for
	 * the portrait box and loading text.
	 */
	static int effectType, whiteColor = 16777215;
	boolean hitFlash, damageFlash, recoverFlash,dodgeFlash,enemyHurt,spellActive;
	/**
	 * The attack overlay loaded for ACTEFF_CAST, dropped when RECOVER ends.
	 */
	static Image spellImage;
	static Image[] effectImages = new Image[2];
	/**
	 * The battle background image; when null, paint draws the gradient.
	 */
	static Image backgroundImage = null;
	/**
	 * Script variables, created in runStartScript and kept in declaration order, which saveGame
	 * relies on.
	 */
	public static Vector variables;
	/**
	 * Read by stepScript, handleMoveKeys and the key and collision code to decide whether the
	 * player may act.
	 */
	public static int scriptState;
	/**
	 * The last script file loaded; loadMap copies it into mapName for saves.
	 */
	public static String scriptFile;
	String stageName;
	int arrowFrame;
	/**
	 * The wrapped dialog text; dialogScroll is the first line shown.
	 */
	static String[] dialogLines;
	String dialogTitle;
	int dialogStyle;
	int dialogScroll = 0;
	int messageTimeout;
	int messageTicks;
	/**
	 * bubbleLimit and bubbleTicks time the bubble in frameDelay units.
	 */
	int bubbleLimit;
	int bubbleTicks;
	boolean bubbleShown;
	boolean textShown;
	int moveDirection;
	int moveTicks;
	int moveTotal;
	/**
	 * The id of the actor in a scripted walk, 0 for the player, -1 once the walk ends.
	 */
	int targetSlot;
	static String[] bubbleLines;
	/**
	 * slideDx and slideDy are the remaining slide distances in pixels, and slideSpeed is the
	 * amount moved per tick.
	 */
	int slideDx, slideDy, slideSpeed;
	Particle[] particles;
	
	/**
	 * Draws one tile from a sheet that is cols tiles wide by clipping to the cell and offsetting
	 * the whole sheet. Frame 5 with 4 columns of 16-pixel tiles is column 1, row 1, so the sheet
	 * is drawn 16 pixels up and left of the cell.
	 */
	public static final void drawTileFrame(Graphics g, Image tiles, int x, int y, int frameIndex,
            int frameWidth, int frameHeight, int cols) {
        g.setColor(0);
        g.setClip(x, y,frameWidth, frameHeight);
        // The clip is reset to the full screen afterwards so later drawing is not confined to this
        // cell.
        g.drawImage(tiles, x - (frameIndex % cols) * frameWidth, y- (frameIndex / cols) * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
    }
	
	/**
	 * Shows an exit form whose text states that the rank command sends a 1-yuan SMS, and that
	 * cancel exits without sending. commandAction handles both commands.
	 */
	public final void openQuitMenu()
	{
	Form q = new Form("是否退出游戏？");
	choiceGroup = new ChoiceGroup("选择您的连接！！", ChoiceGroup.EXCLUSIVE);
	choiceGroup.append("移动", null);
	choiceGroup.append("联通", null);
	q.append(choiceGroup);
	q.append("点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1元。");
    rankCommand = new Command("排名", Command.OK, 1);
    cancelCommand = new Command("取消", Command.EXIT, 1);
    q.addCommand(rankCommand);
    q.addCommand(cancelCommand);
    q.setCommandListener(this);
    iApp.display.setCurrent(q);
	}
	public final void commandAction(Command cmd, Displayable d)
	{
		// okCommand and backCommand belong to the backquote form, and rankCommand and
		// cancelCommand to the quit form. Identity comparison tells them apart, so commands from
		// an older form instance do not match.
		if (okCommand == cmd)
		{
			// The rank SMS carries the player's exp. Whether it is sent or not, the scene closes
			// and the main canvas is shown.
			if(iApp.mainCanvas.sendSms(appId, "YXX15 F2010 "+player.exp+" ABIRD S689")){
					closeScene(0);
					iApp.display.setCurrent(iApp.mainCanvas);
			}else{
				closeScene(0);
		        /*转向应用程序Canvas类实例化对象*/
		        iApp.display.setCurrent(iApp.mainCanvas);
			}
        }
		else if (backCommand == cmd)
		{
			// The revive SMS restores full HP and returns to the game only if sendSms returns
			// true; otherwise the scene closes.
			if(iApp.mainCanvas.sendSms(appId, "YXG15 F2010 复活 已经得到复活，补满生命，继续游戏！")){
				   player.hp=player.maxHp;
			       /*转向应用程序Canvas类实例化对象*/
			       iApp.display.setCurrent(iApp.mainCanvas);
			       }else{
				   closeScene(0);
		           /*转向应用程序Canvas类实例化对象*/
		           iApp.display.setCurrent(iApp.mainCanvas);	
			}
		}
		else if (cmd == rankCommand)
		{
			// Rank from the quit form exits the application whether or not the SMS is sent.
			if(iApp.mainCanvas.sendSms(appId, "YXX15 F2010 "+player.exp+" ABIRD S689")){
			   iApp.exit();
		       /*转向应用程序Canvas类实例化对象*/
		       iApp.display.setCurrent(iApp.mainCanvas);
		      } 
		    else{
			   iApp.exit();
		       /*转向应用程序Canvas类实例化对象*/
		       iApp.display.setCurrent(iApp.mainCanvas);
			}
		}
		else if (cmd == cancelCommand)
		{
		    // Cancel exits without sending anything.
		    iApp.exit();
		    /*转向应用程序Canvas类实例化对象*/
		    iApp.display.setCurrent(iApp.mainCanvas);
        }
	}
}
