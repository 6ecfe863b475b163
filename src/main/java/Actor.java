/*
 * Builds a map character from a key=value definition text held in a resource pack, then draws,
 * moves and hit-tests it. The constructor reads every stat, size and frame setting through
 * findValue and its typed wrappers, cuts the sprite sheet into frames, and then drops the text.
 * After that, move and step change the scroll and position fields, and drawWithShadow picks a
 * frame from direction and frameIndex. drawWithShadow also compares the current position with the
 * one from its last call to decide whether to advance the bob counter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are laid out one row per direction (1 up, 2 right, 3 down, 4 left) with frameCount frames
 * in each row, so a frame's index is (direction - 1) * frameCount + frameIndex.
 */
public final class Actor
{
  /**
   * Actor 0, the player, reads from the common pack and all others from the current map pack. The
   * definition text is parsed here and dropped once every field has been read.
   */
  public Actor(String actorName, int id)
  {
    ResourcePack pack = null;
    if (id == 0) pack = iApp.resources;
    else pack = GameCanvas2.mapPack;

    // The whole definition must be loaded before any getter runs, because findValue searches this
    // text.
    this.text = pack.readString(pack.indexOf(actorName));
    this.id = id;

    element = getInt("PY", 0);
    name = getString("NM", "X");
    level = getInt("LV", 1);
    exp = getInt("E", 10);
    money = getInt("MO", 10);
    hp = getInt("HP", 10);
    maxHp = getInt("XP", 10);
    mp = getInt("MP", 10);
    maxMp = getInt("XM", 10);
    attack = getInt("AK", 10);
    defense = getInt("DF", 10);
    width = getInt("WI", 24);
    height = getInt("HE", 24);
    animType = getInt("XR", 1);
    frameCount = getInt("RF", 1);
    moveStep = getInt("SZ", 4);
    animated = getBoolean("IA", false);
    // A trailing comma is added so the fourth token ends with a separator just like the first
    // three.
    String frameData = getString("FR", "0,0,0,0") + ",";
    imageName = getString("IM", "");
    talkScript  = getString("SF", "");

    // The four comma-separated FR numbers give the hit box offset and size relative to posX/posY.
    // For example, "2,16,20,8" gives a 20x8 box whose top-left corner sits at (posX+2, posY+16).
    hitOffsetX = StringUtil.parseInt(StringUtil.getToken(frameData, 1, ","));
    hitOffsetY = StringUtil.parseInt(StringUtil.getToken(frameData, 2, ","));
    hitWidth  = StringUtil.parseInt(StringUtil.getToken(frameData, 3, ","));
    hitHeight = StringUtil.parseInt(StringUtil.getToken(frameData, 4, ","));

    // Needs width and height to be read first, because they set the frame size used to cut the
    // sheet.
    frames = GameCanvas2.loadTiles(pack, imageName, 0, width, height);
    // The getters read text, so getInt, getString and getBoolean only work during construction.
    // After this line findValue has no text to search.
    text = null;

    System.gc();
    reset();
  }

  public final void reset()
  {
    // Scroll and position both restart at the origin, and the actor faces direction 1 (up).
    scrollX = scrollY = 0;
    posX = posY = 0;
    direction = 1;
    changed = true;
    ready = true;
  }

  public final void draw(Graphics g, int screenX, int screenY)
  {
    // Picks frames from the direction-2 row and the direction-4 row. For frameCount 3 and
    // frameIndex 1, selfOff is 4 and standOff is 10. Only standOff is clamped to the last frame.
    int selfOff = 1 * frameCount + frameIndex;
    int standOff = 3 * frameCount + frameIndex;
    if (standOff >= frames.length) standOff = frames.length - 1;
    // With mode 1 the frame is drawn 100 px further right than with any other mode. Both positions
    // are 70 px below screenY.
    if (mode == 1)
    {
      GameCanvas.drawImage(g, frames[selfOff], screenX + 8 + 120, screenY + 20 + 50);
    }
    else
    {
      GameCanvas.drawImage(g, frames[standOff], screenX + 8 + 20, screenY + 20 + 50);
    }
  }

  public final void draw(Graphics g)
  {
    draw(g, 0, 0);
  }

  public final void drawWithShadow(Graphics g, int offX, int offY)
  {
    int frame;
    int jumpOffset = 0;
    // Keeps the counter bounded. Only its parity matters for the bob below.
    if (animTick > 10000) animTick = 0;
    // The counter advances only when the position has changed since the previous draw, so a
    // standing actor does not bob.
    if (lastX != posX || lastY != posY) animTick++;

    // Draws an ellipse under the hit box, 2 px lower and 2 px shorter than the box, in whatever
    // colour the caller set on g.
    g.fillArc(posX + offX + hitOffsetX, posY + offY + hitOffsetY + 2, hitWidth, hitHeight - 2, 0, 360);
    // For direction 3, frameCount 2 and frameIndex 1, the frame is 5. A result past the end of
    // frames falls back to the last frame.
    frame = (direction - 1) * frameCount + frameIndex;
    if (frame >= frames.length) frame = frames.length - 1;
    // Single-frame actors of animType 4 bob up 1 px on every other tick that they move.
    if (ready && animType == 4 && frameCount == 1) jumpOffset = animTick % 2;
    GameCanvas.drawImage(g, frames[frame], posX + offX, posY + offY - jumpOffset);
    // Saves the position so the next call can tell whether the actor moved.
    lastX = posX;
    lastY = posY;
  }

  public final void move(int dir, int leftEdge, int topEdge, int rightEdge, int bottomEdge)
  {
    switch (dir)
    {
      // The bound is tested before the move, so the scroll can pass an edge by up to moveStep - 1.
      // For example, with topEdge 0, moveStep 4 and scrollY 2, scrollY becomes -2. Each successful
      // move also moves the actor itself through step.
      case 1: if (scrollY > topEdge) { scrollY -= moveStep; step(dir); } break;
      case 2: if (scrollX < rightEdge) { scrollX += moveStep; step(dir); } break;
      case 3: if (scrollY < bottomEdge) { scrollY += moveStep; step(dir); } break;
      case 4: if (scrollX > leftEdge) { scrollX -= moveStep; step(dir); } break;
    }
  }

  public final void step(int dir)
  {
    // frameIndex cycles through 0..frameCount-1 on each step, even when dir is not 1 to 4.
    frameIndex++;
    if (frameIndex >= frameCount) frameIndex = 0;
    switch (dir)
    {
      case 1: posY -= moveStep; break;
      case 2: posX += moveStep; break;
      case 3: posY += moveStep; break;
      case 4: posX -= moveStep; break;
    }
  }

  public final boolean hitTest(int x, int y)
  {
    // Both edges are inclusive, so a box of hitWidth w covers w + 1 columns.
    return x >= posX + hitOffsetX && y >= posY + hitOffsetY
        && x <= posX + hitOffsetX + hitWidth && y <= posY + hitOffsetY + hitHeight;
  }

  public final void setDirection(int dir)
  {
    // Values outside 1 to 4 leave the current direction unchanged.
    switch (dir)
    {
      case 1: direction = 1; break;
      case 2: direction = 2; break;
      case 3: direction = 3; break;
      case 4: direction = 4; break;
    }
  }

  public final void turn(int dir)
  {
    // Faces the actor the opposite way: up and down swap, and right and left swap.
    switch (dir)
    {
      case 1: direction = 3; break;
      case 2: direction = 4; break;
      case 3: direction = 1; break;
      case 4: direction = 2; break;
    }
  }

  // Looks up "key=value" in the actor definition text; the value ends at '\r' or the end of the text
  private String findValue(String key)
  {
    String result = null;
    int equalsIdx = 0;
    int idx;
    // The key is matched at its first occurrence at the start of a line, and the first '=' after
    // it starts the value.
    idx = text.indexOf(key);
    while (idx > 0 && text.charAt(idx - 1) != '\n' && text.charAt(idx - 1) != '\r') idx = text.indexOf(key, idx + 1);
    // A key also matches any line that merely begins with the same characters, so the first such
    // line wins. A key with no line-start match leaves idx at -1 and the method returns null.
    if (idx >= 0)
    {
      // The search for '=' is not bounded by the line, so a key line with no '=' takes its value
      // from a later line.
      for (int i = idx; i < text.length(); i++)
      {
        if (text.charAt(i) == '=') { equalsIdx = i + 1; break; }
      }
      // equalsIdx is 0 only when no '=' follows the key at all.
      if (equalsIdx == 0) return null;
      int endIdx = text.length();
      for (int i = equalsIdx; i < text.length(); i++)
      {
        if (text.charAt(i) == '\r') { endIdx = i; break; }
      }
      result = text.substring(equalsIdx, endIdx);
    }
    return result;
  }

  public final int getInt(String key, int defaultVal)
  {
    String value;
    int result = 0;
    // A missing key and a blank value both give defaultVal. Only a value with text in it reaches
    // the parser.
    if ((value = findValue(key)) != null && value.trim().compareTo("") != 0)
    {
      result = StringUtil.parseInt(value);
    }
    else result = defaultVal;
    return result;
  }

  public final String getString(String key, String defaultVal)
  {
    String value;
    if ((value = findValue(key)) == null)
    {
      value = defaultVal;
      // With a missing key and a blank default the result is null, not "", so imageName and
      // talkScript are null when the definition omits them. A key that is present with an empty
      // value still returns "".
      if (defaultVal.trim().length() <= 0) return null;
    }
    return value.trim();
  }

  public final boolean getBoolean(String key, boolean defaultVal)
  {
    String value;
    // Any present value other than "false" in any letter case counts as true, and that includes an
    // empty value.
    boolean result = true;
    if ((value = findValue(key)) == null)
    {
      result = defaultVal;
    }
    else if (value.trim().toUpperCase().compareTo("FALSE") == 0)
    {
      result = false;
    }
    return result;
  }

  // Fields
  String name;
  int level;
  int exp;
  int money;
  int hp;
  int maxHp;
  int mp;
  int maxMp;
  int attack;
  int defense;
  int id;
  int element;
  /**
   * Set to true by reset. drawWithShadow bobs the actor only while this is set.
   */
  boolean ready;
  boolean changed;
  /**
   * Chooses between the two draw positions and frame rows in draw(Graphics, int, int).
   */
  int mode;
  int width;
  int height;
  int animType;
  int frameCount;
  int moveStep;
  public boolean animated;
  String imageName;
  String talkScript;
  String defeatScript;
  /**
   * Moved by move and compared against the edge limits passed to it. posX/posY move by the same
   * step, but only inside step.
   */
  int scrollX;
  int scrollY;
  int posX;
  int posY;
  int frameIndex;
  /**
   * Holds 1 to 4. Here it is only set through reset, setDirection and turn.
   */
  byte direction;
  Image[] frames;
  int hitOffsetX;
  int hitOffsetY;
  int hitWidth;
  int hitHeight;
  int animTick;
  /**
   * Positions recorded by the last drawWithShadow call.
   */
  int lastX;
  int lastY;
  private String text;
}
