/*
 * Builds one screen from the resource x.scf, then draws it and handles its input. loadScreen reads
 * a list of items (sprite, text, rectangle, line or triangle, each with flags, geometry, script
 * and text ids) and a graph of walk nodes with edge distances into static arrays. It also creates
 * an Actor per sprite item and preloads that item's images in the shared uiAnims bank. draw
 * renders the items each frame, and handleInput and findHit move the selection, hit-test
 * selectable items and run their scripts. The static readPos cursor and loopIndex are shared by
 * all instances and methods, and release drops the item arrays.
 */
package zalviria;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

public class Screen {

  public static final boolean DEBUG = false;
  public static final byte FLAG_VISIBLE = 1;
  public static final byte FLAG_SELECTABLE = 2;
  public static final byte FLAG_OVERLAY = 4;

  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;

  public static final int TYPE_SPRITE = 0;
  public static final int TYPE_TEXT = 1;
  public static final int TYPE_RECT = 2;
  public static final int TYPE_LINE = 3;
  public static final int TYPE_POLYGON = 4;
  public static Graphics drawTarget = null;
  /**
   * Result of the last cycleSelection call, kept static and read back by handleInput.
   */
  public static int selectedIndex = 0;
  /**
   * Byte cursor into the loaded resource, moved by the read helpers; loadScreen resets it before
   * parsing.
   */
  private static int readPos;
  /**
   * Shared loop counter and scratch value: findHit, release, loadScreen and draw's text alignment
   * all overwrite it.
   */
  public static int loopIndex = 0;
  public int itemCount;
  public int[] types;
  public int[] flags;
  public int[] xs = null;
  public int[] ys = null;
  public int[] spriteIds = null;
  public int[] widths = null;
  public int[] heights = null;
  public int[] colorIndexes = null;
  public int[] extents = null;
  /**
   * Currently selected item, or -1 when no selectable item has stateRefs 0; handleInput does
   * nothing while it is -1.
   */
  public int activeIndex;
  public int pendingIndex;
  public int nextIndex;
  public int[] textIds = null;
  /**
   * Per item, a script variable index; when nonzero, draw copies that variable into the item's
   * flags every frame.
   */
  public int[] stateRefs = null;
  public int[] scriptIds = null;
  public Actor[] actors = null;
  public static byte[] nodeFlags;
  public static int nodeSize = 14;
  public static short[] nodeX;
  public static short[] nodeY;
  /**
   * Edge lengths between walk nodes, -1 where no edge joins the two nodes; static, so game code
   * reads the graph without a Screen reference.
   */
  public static int[][] nodeDistances;
  public static int nodeCount;

  /**
   * A new screen has no items and no selection until loadScreen fills it.
   */
  public Screen() {
    itemCount = 0;
    activeIndex = -1;
    pendingIndex = -1;
    nextIndex = -1;
    actors = null;
  }

  void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3,
               int color) {
    int leftHalf = ((x2 - x1) << 8) / (y2 - y1 + 1);
    int rightHalf = ((x3 - x2) << 8) / (y3 - y2 + 1);
    int steep = ((x3 - x1) << 8) / (y3 - y1 + 1);

    graphics.setColor(color);

    int scanLine;
    // The upper half spans edge 1-2 against the long edge 1-3, then the lower half spans edge 2-3
    // against the same long edge, so row y2 is drawn once.
    for (scanLine = y1; scanLine < y2; ++scanLine) {
      graphics.drawLine(x1 + (leftHalf * (scanLine - y1) >> 8), scanLine, x1 + (steep * (scanLine - y1) >> 8), scanLine);
    }

    for (scanLine = y2; scanLine < y3; ++scanLine) {
      graphics.drawLine(x2 + (rightHalf * (scanLine - y2) >> 8), scanLine, x1 + (steep * (scanLine - y1) >> 8), scanLine);
    }

  }

  /**
   * Returns the first selectable item whose box contains the point, or -1. On a hit with a text id
   * it also sets the game message to that text, and appends text 44 when gameState is 8.
   */
  public int findHit(int pointX, int pointY) {
    for (loopIndex = 0; loopIndex < itemCount; ++loopIndex) {
      if ((flags[loopIndex] & FLAG_SELECTABLE) != 0 && MoominGame.isInside(pointX, pointY, xs[loopIndex],
              ys[loopIndex], widths[loopIndex], heights[loopIndex])) {
        if (textIds[loopIndex] != -1) {
          MoominGame.messageText = MoominGame.getText(textIds[loopIndex]);
          if (MoominGame.gameState == 8) {
            MoominGame.messageText = MoominGame.messageText + '\n' + MoominGame.getText(44);
          }
        }

        return loopIndex;
      }
    }

    return -1;
  }

  /**
   * Steps from activeIndex one item down or up, wrapping at both ends, until it reaches an item
   * with FLAG_SELECTABLE; it returns activeIndex itself if that is the only selectable item. At
   * least one item must be selectable, as the loop has no other exit. Example: with 5 items,
   * activeIndex 4 and items 0 and 1 unselectable, moving down wraps to 0 and returns 2.
   */
  public int cycleSelection(boolean movingDown) {
    if (movingDown) {
      selectedIndex = activeIndex + 1;
    } else {
      selectedIndex = activeIndex - 1;
    }

    if (selectedIndex == itemCount) {
      selectedIndex = 0;
    }

    if (selectedIndex == -1) {
      selectedIndex = itemCount - 1;
    }

    do {
      if ((flags[selectedIndex] & FLAG_SELECTABLE) != 0) {
        return selectedIndex;
      }

      if (movingDown) {
        ++selectedIndex;
      } else {
        --selectedIndex;
      }

      if (movingDown) {
        if (selectedIndex == itemCount) {
          selectedIndex = 0;
        }
      } else if (selectedIndex == -1) {
        selectedIndex = itemCount - 1;
      }
    } while(true);
  }

  /**
   * Drops all per-item arrays and actors, frees every uiAnims slot except those holding file 3,
   * then asks for garbage collection. It indexes actors, so it needs a loaded screen, and
   * loadScreen must run again before draw or input use this screen.
   */
  public void release() {
    types = null;
    flags = null;
    xs = null;
    ys = null;
    spriteIds = null;
    widths = null;
    heights = null;
    colorIndexes = null;
    scriptIds = null;
    textIds = null;
    stateRefs = null;
    extents = null;
    loopIndex = 0;

    for (; loopIndex < itemCount; ++loopIndex) {
      actors[loopIndex] = null;
    }

    actors = null;
    MoominGame.instance.uiAnims.clearUnpinned();
    System.gc();
  }

  // expands a 0xRGB code into a 24-bit color
  public int toColor(short code) {
    // Each 4-bit channel moves into the high nibble of its byte: 0xF80 gives red 15, green 8, blue
    // 0 and returns 0xF08000, so the low nibbles are always zero.
    int red = (code & 3840) >> 8;
    int green = (code & 240) >> 4;
    int blue = code & 15;
    return red << 4 << 16 | green << 4 << 8 | blue << 4;
  }

  /**
   * Reads all of x.scf into a buffer, one char per byte, then parses the record for screenId. If
   * the file is missing or unreadable, it prints the error and returns, leaving the previous item
   * arrays in place.
   */
  public void loadScreen(int screenId) {
    StringBuffer stringBuffer = null;
    MoominGame.log(" ******************************************************************** SCREEN " + screenId + " *******************************************************************");

    try
    {
      InputStream in = this.getClass().getResourceAsStream("x.scf");
      if (in == null) {
        System.err.println("fisier=x.scf");
        throw new Exception("File Does Not Exist");
      }

      // ISO-8859-1 maps each byte to a char of the same value 0 to 255, so charAt hands raw bytes
      // to the read helpers.
      InputStreamReader inputStreamReader = new InputStreamReader(in, "ISO-8859-1");
      stringBuffer = new StringBuffer();

      int currentChar;
      while((currentChar = inputStreamReader.read()) > -1) {
        stringBuffer.append((char)currentChar);
      }

      if (inputStreamReader != null) {
        inputStreamReader.close();
      }
    } catch (Exception exception) {
      System.err.println("CSpriteManager::loadChunks\n" + exception.toString());
      return;
    }

    // the file starts with a table of 2-byte offsets, one per screen
    readPos = 0;
    // The first short is skipped, which leaves readPos at 2. The entry for screen s therefore sits
    // at byte 2 + 2s; screen 3, for example, reads its offset from byte 8, and that offset becomes
    // the new cursor.
    readUnsignedShort(stringBuffer);
    readPos += screenId * 2;
    readPos = readUnsignedShort(stringBuffer);
    this.itemCount = readUnsignedShort(stringBuffer);
    // For screen 1 the item arrays get one spare slot past the items read from the file; itemCount
    // is lowered again before parsing.
    if(screenId == 1)
      itemCount += 1;

    this.types = new int[this.itemCount];
    this.flags = new int[this.itemCount];
    this.xs = new int[this.itemCount];
    this.ys = new int[this.itemCount];
    this.spriteIds = new int[this.itemCount];
    this.widths = new int[this.itemCount];
    this.heights = new int[this.itemCount];
    this.colorIndexes = new int[this.itemCount];
    this.scriptIds = new int[this.itemCount];
    this.textIds = new int[this.itemCount];
    this.stateRefs = new int[this.itemCount];
    this.extents = new int[this.itemCount];
    this.activeIndex = -1;
    if(screenId == 1)
      itemCount--;

    // Each item is twelve 2-byte fields in this order; only scriptIds and extents are read as
    // signed.
    for (int item = 0; item < this.itemCount; ++item) {
      this.types[item] = readUnsignedShort(stringBuffer);
      this.flags[item] = readUnsignedShort(stringBuffer);
      this.xs[item] = readUnsignedShort(stringBuffer);
      this.ys[item] = readUnsignedShort(stringBuffer);
      this.spriteIds[item] = readUnsignedShort(stringBuffer);
      this.widths[item] = readUnsignedShort(stringBuffer);
      this.heights[item] = readUnsignedShort(stringBuffer);
      this.colorIndexes[item] = readUnsignedShort(stringBuffer);
      this.scriptIds[item] = readSignedShort(stringBuffer);
      this.textIds[item] = readUnsignedShort(stringBuffer);
      this.stateRefs[item] = readUnsignedShort(stringBuffer);
      this.extents[item] = readSignedShort(stringBuffer);
      // The first selectable item not bound to a script variable becomes the initial selection.
      if ((this.flags[item] & FLAG_SELECTABLE) != 0 && this.activeIndex == -1 && this.stateRefs[item] == 0) {
        this.activeIndex = item;
      }
    }

    // Node and edge counts are single bytes; each node then takes 5 bytes: 2-byte x, 2-byte y and
    // a flag byte.
    nodeCount = readSignedByte(stringBuffer);
     MoominGame.log("nodes=" + nodeCount);
    nodeFlags = new byte[nodeCount];
    nodeX = new short[nodeCount];
    nodeY = new short[nodeCount];
    nodeDistances = new int[nodeCount][nodeCount];

    int other;
    for(int nodeIdx = 0; nodeIdx < nodeCount; ++nodeIdx) {
      for (other = 0; other < nodeCount; ++other) {
        nodeDistances[nodeIdx][other] = -1;
      }

      nodeX[nodeIdx] = (short)readUnsignedShort(stringBuffer);
      nodeY[nodeIdx] = (short)readUnsignedShort(stringBuffer);
      nodeFlags[nodeIdx] = readSignedByte(stringBuffer);
       MoominGame.log("n" + nodeIdx + ": X" + nodeX[nodeIdx] + ",Y" + nodeY[nodeIdx] + ",flag=" + nodeFlags[nodeIdx]);
    }

    int edgeCount = readSignedByte(stringBuffer);

    for (int i = 0; i < edgeCount; ++i) {
      short src = readSignedByte(stringBuffer);
      short dst = readSignedByte(stringBuffer);
      // Each edge is stored in both directions with the length from Constants.approxDistance, so
      // the matrix stays symmetric; a repeated edge writes the same value again.
      int dist = Constants.approxDistance(nodeX[src] - nodeX[dst], nodeY[src] - nodeY[dst]);
      nodeDistances[dst][src] = nodeDistances[src][dst] = dist;
       MoominGame.log("muche:" + src + " -> " + dst + " dist=" + nodeDistances[src][dst]);
    }

     MoominGame.log("SCREEN::LoadScreen... alloc CActors. itemsNo=" + this.itemCount);

    // Screen 1 again gets one more actor slot than items, and the count is restored after the
    // actors are built.
    if (screenId == 1) this.itemCount++;
    this.actors = new Actor[this.itemCount];

    for (loopIndex = 0; loopIndex < this.itemCount; ++loopIndex) {
       // Only sprite items get an Actor, so actors[i] stays null for other types; their images are
       // cached in uiAnims now, so drawing needs no file access.
       if (this.types[loopIndex] == TYPE_SPRITE) {
         MoominGame.log("SCREEN::LoadScreen >> creating actor for sprite no " + loopIndex);
         this.actors[loopIndex] = new Actor(this.spriteIds[loopIndex], 0, 0);
         if(MoominGame.currentScreen == 7) System.err.println("new actor" + loopIndex);
         MoominGame.instance.uiAnims.loadFrameImages(this.spriteIds[loopIndex]);
       }
    }
      if(screenId == 1) itemCount--;
     MoominGame.log("Alloc Actors OK!!");
    // On screens 4 to 17, each of the four characters whose charScreens entry is this screen is
    // put on the node with its own index. Its position is stored in 8-bit fixed point (node x <<
    // 8), and its animation restarts at index*3.
    if (screenId >= 4 && screenId <= 17) {
       MoominGame.log("CScreen::loadscreen::seteaza caracterele pe noduri");

      for(loopIndex = 0; loopIndex < 4; ++loopIndex) {
        if (MoominGame.charScreens[loopIndex] == screenId) {
          MoominGame.charX[loopIndex] = nodeX[loopIndex] << 8;
          MoominGame.charY[loopIndex] = nodeY[loopIndex] << 8;
          MoominGame.heroes[loopIndex].reset(loopIndex * 3,
                                                  MoominGame.charX[loopIndex],
                                                  MoominGame.charY[loopIndex]);
        }
      }
       MoominGame.log("aici");
      // The active character then moves to currentNode with movement cleared, so it stands still;
      // its animation restarts at the actor's previous position.
      MoominGame.targetNode = MoominGame.nextNode = MoominGame.currentNode;
      MoominGame.charX[MoominGame.activeChar] = nodeX[MoominGame.currentNode] << 8;
      MoominGame.charY[MoominGame.activeChar] = nodeY[MoominGame.currentNode] << 8;
      MoominGame.moveRemaining = 0;
      MoominGame.moveState = 0;
      MoominGame.heroes[MoominGame.activeChar]
              .reset(MoominGame.activeChar * 3,
                      MoominGame.heroes[MoominGame.activeChar].x,
                      MoominGame.heroes[MoominGame.activeChar].y);
       MoominGame.log("TERMINAT::seteaza caracterele pe noduri");
    }

    // Some screens run setup on entry. Screen 4 queues three messages once, guarded by script
    // variable 349. Screen 14 puts the path walker on node 44. Screens 18, 19 and 21 reset their
    // mini-games.
    switch (screenId) {
      case 4:
        if (MoominGame.scriptVars[349] == 0) {
          MoominGame.queueMessage(0, 165, 166);
          MoominGame.queueMessage(0, 165, 167);
          MoominGame.queueMessage(0, 165, 168);
          MoominGame.scriptVars[349] = 1;
          MoominGame.messageText = "";
        }
        break;
      case 14:
        MoominGame.pathTarget = 44;
        MoominGame.grookNextNode = 44;
        MoominGame.grookNode = 44;
        MoominGame.pathSteps = 1;
        MoominGame.pathX = nodeX[44] << 8;
        MoominGame.pathY = nodeY[44] << 8;
        MoominGame.pathDirection = 4;
        break;
      case 18:
        MoominGame.resetBoardGame(true);
        break;
      case 19:
        MoominGame.resetColumnGame();
        break;
      case 21:
        MoominGame.resetDie();
        break;
    }

    MoominGame.log("SCREEN::loadScreen() finished succesfully!");
  }

  /**
   * Draws every visible item in file order, so later items paint over earlier ones. Items with
   * FLAG_OVERLAY are drawn only when drawOverlay is true and go to backGraphics; the others go to
   * screenGraphics.
   */
  public void draw(boolean drawOverlay) {

    if (this.itemCount <= 0) return;
    String messageString;
    for (int itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
      // This replaces the whole flag word, selection visibility included, each frame.
      if (this.stateRefs[itemIndex] != 0) {
        this.flags[itemIndex] = MoominGame.scriptVars[this.stateRefs[itemIndex]];
      }

      if ((this.flags[itemIndex] & FLAG_VISIBLE) != 0 && ((this.flags[itemIndex] & FLAG_OVERLAY) == 0 || drawOverlay)) {
        if ((this.flags[itemIndex] & FLAG_OVERLAY) != 0) {
          drawTarget = MoominGame.backGraphics;
        } else {
          drawTarget = MoominGame.screenGraphics;
        }

        switch (this.types[itemIndex]) {
          case TYPE_SPRITE:
            // The sprite advances one tick and is then pinned back to the item position, so any
            // move added by advance is overwritten.
            this.actors[itemIndex].advance(MoominGame.instance.uiAnims, true);
            this.actors[itemIndex].setPosition(this.xs[itemIndex], this.ys[itemIndex]);
            this.actors[itemIndex].draw(drawTarget, MoominGame.instance.uiAnims);
            break;

          case TYPE_TEXT:
            // text alignment is passed through the shared static index
            if (this.widths[itemIndex] == 0) {
              loopIndex = ALIGN_CENTER;
            } else if (this.widths[itemIndex] == 2) {
              loopIndex = BitmapFont.ALIGN_LEFT;
            } else {
              loopIndex = ALIGN_RIGHT;
            }

            // A zero height draws the text with its own line breaks; otherwise the height is the
            // wrap width handed to wrapText.
            if (this.heights[itemIndex] == 0) {
              messageString = MoominGame.getText(this.textIds[itemIndex]);
              // On screen 23, item 12 is drawn 4 pixels left and 6 up from its stored position.
              if (MoominGame.currentScreen == 23 && itemIndex == 12) {
                 MoominGame.fontRenderer.drawLines(messageString, this.xs[itemIndex] - 4, this.ys[itemIndex] - 6, drawTarget, MoominGame.fontRenderer.countLines(messageString), loopIndex);
                break;
              }

               MoominGame.fontRenderer.drawLines(messageString, this.xs[itemIndex], this.ys[itemIndex], drawTarget, MoominGame.fontRenderer.countLines(messageString), loopIndex);
            }
            else {
              messageString = MoominGame.fontRenderer.wrapText(MoominGame.getText(this.textIds[itemIndex]), this.heights[itemIndex]);
               MoominGame.log(messageString);
               MoominGame.fontRenderer.drawLines(messageString, this.xs[itemIndex], this.ys[itemIndex], drawTarget, MoominGame.fontRenderer.countLines(messageString), loopIndex);
            }
            break;
          case TYPE_RECT:
            drawTarget.setColor(this.toColor((short)this.colorIndexes[itemIndex]));
            // textIds doubles as the fill switch: 1 fills, any other value draws an outline.
            if (this.textIds[itemIndex] == 1) {
              drawTarget.fillRect(this.xs[itemIndex], this.ys[itemIndex], this.widths[itemIndex], this.heights[itemIndex]);
            } else {
              drawTarget.drawRect(this.xs[itemIndex], this.ys[itemIndex], this.widths[itemIndex], this.heights[itemIndex]);
            }
            break;
          case TYPE_LINE:
            drawTarget.setColor(this.toColor((short)this.colorIndexes[itemIndex]));
            // For lines, widths and heights hold the end point, not a size.
            drawTarget.drawLine(this.xs[itemIndex], this.ys[itemIndex], this.widths[itemIndex], this.heights[itemIndex]);
            break;
          case TYPE_POLYGON:
            // Triangles take their third vertex from scriptIds and extents, and their vertices
            // must be listed in rising y, as fillTriangle requires.
            this.fillTriangle(drawTarget, this.xs[itemIndex], this.ys[itemIndex], this.widths[itemIndex], this.heights[itemIndex], this.scriptIds[itemIndex], this.extents[itemIndex], this.toColor((short)this.colorIndexes[itemIndex]));
            break;
        }
      }
    }

  }

  /**
   * Returns the byte at readPos as -128 to 127 and advances one byte.
   */
  public byte readSignedByte(StringBuffer buffer) {
    byte value = (byte)buffer.charAt(readPos);
    ++readPos;
    return value;
  }

  /**
   * Little-endian, low byte first: bytes 0x34 0x12 give 0x1234. The result is 0 to 65535, and the
   * cursor advances two bytes.
   */
  public int readUnsignedShort(StringBuffer stringBuffer) {
    int value = (stringBuffer.charAt(readPos + 1) << 8) + stringBuffer.charAt(readPos);
    readPos += 2;
    return value;
  }


  /**
   * Same little-endian read, but values above 16384 are shifted down by 65536, so 0xFFFF gives -1.
   */
  public int readSignedShort(StringBuffer stringBuffer) {
    int value = (stringBuffer.charAt(readPos + 1) << 8) + stringBuffer.charAt(readPos);
    readPos += 2;
    if (value > 16384) {
      value -= 65536;
    }

    return value;
  }

 /**
  * FLAG_VISIBLE marks the active item; moving hides the old one and shows the new one. Down
  * moves forward, Up moves back, and Fire runs the active item's script. With both move bits set,
  * the selection goes forward and then back.
  */
 public void handleInput(int screenId) {
    if (this.activeIndex == -1) {
      return;
    }

    // The active item's text is shown on every call, even with no key pressed, and again after
    // each move.
    if (this.textIds[this.activeIndex] != -1) {
      MoominGame.messageText = MoominGame.getText(this.textIds[this.activeIndex]);
    }
    if ((MoominGame.pressedKeys & MoominGame.KEY_MASK_DOWN) != 0) {
       MoominGame.log("updateScreen down ");
      selectedIndex = this.cycleSelection(true);
       MoominGame.log(" new active idx = " + selectedIndex);
      // The old item is hidden before activeIndex changes; swapping these lines would hide the new
      // item instead.
      this.flags[this.activeIndex] &= ~FLAG_VISIBLE;
      this.activeIndex = selectedIndex;
      this.flags[this.activeIndex] |= FLAG_VISIBLE;
      if (this.textIds[this.activeIndex] != -1) {
        MoominGame.messageText = MoominGame.getText(this.textIds[this.activeIndex]);
      }
    }

    if ((MoominGame.pressedKeys & MoominGame.KEY_MASK_UP) != 0) {
       MoominGame.log("updateScreen down ");
      selectedIndex = this.cycleSelection(false);
      this.flags[this.activeIndex] &= ~FLAG_VISIBLE;
      this.activeIndex = selectedIndex;
      this.flags[this.activeIndex] |= FLAG_VISIBLE;
      if (this.textIds[this.activeIndex] != -1) {
        MoominGame.messageText = MoominGame.getText(this.textIds[this.activeIndex]);
      }
    }

    // Fire runs the script of whichever item is active after any move in the same call.
    if ((MoominGame.pressedKeys & MoominGame.KEY_MASK_FIRE) != 0) {
       MoominGame.log("Executing SELECT/PICK script " + this.scriptIds[this.activeIndex]);
       MoominGame.runScript(this.scriptIds[this.activeIndex]);
    }

  }
}
