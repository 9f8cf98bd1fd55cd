import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and placeholder art into the folder given as the first argument
 * (src/main/resources/zalviria): sprite banks, font, strings, cursor, sounds and x.scf. Run it by
 * hand with "java tools/MakeData.java src/main/resources/zalviria"; it is not part of the jar.
 * The layouts are the ones the loaders in SpriteBank, BitmapFont, MoominGame and Screen read.
 */
public class MakeData {
  static File out;

  // ----- Strings: every id says "Text N" unless a label is given -----
  static String[] texts = new String[385];
  static Map<String, Integer> labelIds = new HashMap<String, Integer>();
  static int[] freeIds;
  static int nextFree = 0;

  static {
    List<Integer> free = new ArrayList<Integer>();
    int[][] ranges = {{3, 10}, {15, 20}, {22, 43}, {45, 52}, {54, 92}, {95, 164}, {315, 356}, {365, 374}};
    for (int[] range : ranges) {
      for (int id = range[0]; id <= range[1]; id++) {
        free.add(id);
      }
    }
    freeIds = new int[free.size()];
    for (int i = 0; i < freeIds.length; i++) {
      freeIds[i] = free.get(i);
    }
  }

  /** A label takes the next id that no script or code uses; the same text shares one id. */
  static int label(String text) {
    Integer id = labelIds.get(text);
    if (id == null) {
      id = freeIds[nextFree++];
      labelIds.put(text, id);
      texts[id] = text;
    }
    return id;
  }

  public static void main(String[] args) throws IOException {
    out = new File(args.length > 0 ? args[0] : "src/main/resources/zalviria");
    new File(out, "chars").mkdirs();
    texts[1] = "Up and down choose, 5 selects";
    texts[44] = "5 to hold, 9 to join";
    // the first message of a new game, long enough that up and down scroll it
    texts[166] = "Text 166";
    for (int word = 0; word < 40; word++) {
      texts[166] += " filler words";
    }
    texts[375] = "Red";
    texts[376] = "Green";
    texts[377] = "Blue";
    texts[378] = "Yellow";
    writeUiBank();
    writeCharBank();
    writeFont();
    writeCursor();
    writeMidi("soundtrack.mid");
    writeMidi("sound1.mid");
    writeScreens();
    writeStrings();
  }

  // ----- Little-endian writers -----
  static void u8(ByteArrayOutputStream buf, int value) {
    buf.write(value & 0xFF);
  }

  static void u16(ByteArrayOutputStream buf, int value) {
    buf.write(value & 0xFF);
    buf.write((value >> 8) & 0xFF);
  }

  static void save(String name, byte[] data) throws IOException {
    FileOutputStream file = new FileOutputStream(new File(out, name));
    file.write(data);
    file.close();
  }

  static void png(String name, BufferedImage image) throws IOException {
    ImageIO.write(image, "png", new File(out, name));
  }

  /** A distinct, fully opaque colour per index. */
  static int colour(int index) {
    int hue = (index * 47) % 360;
    float h = hue / 60f;
    int sector = (int) h;
    int rising = (int) ((h - sector) * 200) + 40;
    int falling = 240 - (rising - 40);
    int[][] rgb = {{240, rising, 40}, {falling, 240, 40}, {40, 240, rising}, {40, falling, 240},
        {rising, 40, 240}, {240, 40, falling}};
    int[] c = rgb[sector % 6];
    return 0xFF000000 | c[0] << 16 | c[1] << 8 | c[2];
  }

  // ----- Sprite banks: one ref, one frame, one part per animation -----
  /**
   * Each animation a is frame a and ref a: a plain rectangle w x h of its own colour (or the one
   * given as a fifth value), drawn with its top-left corner at (dx, dy) from the actor's point. The rectangles are packed in rows into
   * one image (file 0), whose coordinates must stay below 256.
   */
  static void writeBank(String prefix, String refName, String chkName, String anmName,
                        int[][] sizes, String imageName) throws IOException {
    int count = sizes.length;
    int[] rx = new int[count];
    int[] ry = new int[count];
    int x = 0;
    int y = 0;
    int rowHeight = 0;
    int width = 0;
    for (int a = 0; a < count; a++) {
      if (x + sizes[a][0] > 256) {
        x = 0;
        y += rowHeight;
        rowHeight = 0;
      }
      rx[a] = x;
      ry[a] = y;
      x += sizes[a][0];
      rowHeight = Math.max(rowHeight, sizes[a][1]);
      width = Math.max(width, x);
      if (y > 255) {
        throw new IllegalStateException("bank image too large");
      }
    }
    BufferedImage image = new BufferedImage(width, y + rowHeight, BufferedImage.TYPE_INT_ARGB);
    ByteArrayOutputStream refs = new ByteArrayOutputStream();
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    ByteArrayOutputStream anims = new ByteArrayOutputStream();
    u16(refs, count);
    u16(frames, count);
    u16(anims, count);
    for (int a = 0; a < count; a++) {
      int w = sizes[a][0];
      int h = sizes[a][1];
      for (int py = 0; py < h; py++) {
        for (int px = 0; px < w; px++) {
          image.setRGB(rx[a] + px, ry[a] + py, sizes[a].length > 4 ? sizes[a][4] : colour(a + (prefix.length() == 0 ? 0 : 200)));
        }
      }
      // ref: file 0, x, y, width, height
      u16(refs, 0);
      u8(refs, rx[a]);
      u8(refs, ry[a]);
      u8(refs, w);
      u8(refs, h);
      // frame: duration, move x, move y, one part (ref, flag, x, y)
      u8(frames, 1);
      u8(frames, 0);
      u8(frames, 0);
      u8(frames, 1);
      u16(frames, a);
      u8(frames, 0);
      u16(frames, sizes[a][2]);
      u16(frames, sizes[a][3]);
      // animation: one frame, looping
      u16(anims, 1);
      u8(anims, 1);
      u16(anims, a);
    }
    save(prefix + refName, refs.toByteArray());
    save(prefix + chkName, frames.toByteArray());
    save(prefix + anmName, anims.toByteArray());
    png(prefix + imageName, image);
  }

  static final int WALKER_LEFT = 130;
  static final int WALKER_RIGHT = 131;
  static final int FIRST_TILE = 132;
  static final int BLOCK_LOW = 140;
  static final int BLOCK_HIGH = 141;
  static final int FIRST_HOTSPOT = 24;
  static final int FIRST_OBJECT = 61;
  static final int TRAVEL = 100;
  static final int LOGO = 120;
  static final int ENEMY_HEAD = 129;

  /** UI bank: 144 animations of 16 x 16, but the walker, the puzzle tiles and the blocks. */
  static void writeUiBank() throws IOException {
    int[][] sizes = new int[144][];
    for (int a = 0; a < 144; a++) {
      sizes[a] = new int[] {16, 16, 0, 0};
    }
    sizes[WALKER_LEFT] = new int[] {16, 24, -8, -24};
    sizes[WALKER_RIGHT] = new int[] {16, 24, -8, -24};
    for (int t = 0; t < 8; t++) {
      sizes[FIRST_TILE + t] = new int[] {24, 24, 0, 0};
    }
    sizes[BLOCK_LOW] = new int[] {30, 18, 0, 0};
    sizes[BLOCK_HIGH] = new int[] {30, 18, 0, 0};
    writeBank("", "x.ref", "x.chk", "x.anm", sizes, "0.png");
  }

  /**
   * Character bank: character c stands in c * 3 and walks in c * 3 + 1 and + 2, 20 x 45 above
   * its feet; 12..18 are the HUD icons, offset to stay on screen where they are drawn.
   */
  static void writeCharBank() throws IOException {
    int[][] sizes = new int[19][];
    for (int a = 0; a < 12; a++) {
      sizes[a] = new int[] {20, 45, -10, -45};
    }
    int[] heads = {12, 16, 17, 18};
    for (int head : heads) {
      sizes[head] = new int[] {16, 16, -8, -8};
    }
    sizes[13] = new int[] {24, 24, -24, 0}; // map button, drawn at (176, 0)
    sizes[14] = new int[] {24, 24, 0, 0}; // character menu button, drawn at (0, 0)
    sizes[15] = new int[] {176, 48, -88, -48, 0xFF303030}; // bottom panel, drawn at (88, 220)
    writeBank("chars/", "Anim.ref", "Anim.chk", "Anim.anm", sizes, "0.png");
  }

  /** 62 glyphs from '!', 6 x 8 cells on a blank sheet; each glyph is a block with a gap. */
  static void writeFont() throws IOException {
    BufferedImage sheet = new BufferedImage(96, 32, BufferedImage.TYPE_INT_ARGB);
    ByteArrayOutputStream ref = new ByteArrayOutputStream();
    u16(ref, 62);
    for (int glyph = 0; glyph < 62; glyph++) {
      int gx = (glyph % 16) * 6;
      int gy = (glyph / 16) * 8;
      for (int py = 0; py < 7; py++) {
        for (int px = 0; px < 5; px++) {
          sheet.setRGB(gx + px, gy + py, 0xFFFF9020);
        }
      }
      u16(ref, 33 + glyph);
      u8(ref, gx);
      u8(ref, gy);
      u8(ref, 6);
      u8(ref, 8);
    }
    png("font1.png", sheet);
    save("font1.ref", ref.toByteArray());
  }

  /** Two 8 x 8 frames side by side. */
  static void writeCursor() throws IOException {
    BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
    for (int py = 0; py < 8; py++) {
      for (int px = 0; px < 16; px++) {
        image.setRGB(px, py, px < 8 ? 0xFFFFFFFF : 0xFF000000);
      }
    }
    png("cursor.png", image);
  }

  /** A valid, silent type 0 MIDI file: one track holding only its end. */
  static void writeMidi(String name) throws IOException {
    byte[] data = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    save(name, data);
  }

  /** 385 offsets (counted from the end of the table), then the NUL-ended texts. */
  static void writeStrings() throws IOException {
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int id = 0; id < 385; id++) {
      u16(table, body.size());
      String text = texts[id] != null ? texts[id] : "Text " + id;
      for (int i = 0; i < text.length(); i++) {
        body.write(text.charAt(i));
      }
      body.write(0);
    }
    body.writeTo(table);
    save("strings.res", table.toByteArray());
  }

  // ----- Screens -----
  static final int SPRITE = 0;
  static final int TEXT = 1;
  static final int RECT = 2;

  /** One screen: its items (12 values each) and its nodes and edges. */
  static class Scr {
    List<int[]> items = new ArrayList<int[]>();
    List<int[]> nodes = new ArrayList<int[]>();
    List<int[]> edges = new ArrayList<int[]>();

    void add(int type, int flags, int x, int y, int sprite, int w, int h, int colour, int script,
            int text, int state, int extent) {
      items.add(new int[] {type, flags, x, y, sprite, w, h, colour, script, text, state, extent});
    }

    /** A centred text; a selectable one (an entry) is drawn only while it is active. */
    void text(int x, int y, String label, int flags, int script, int state) {
      add(TEXT, flags, x, y, 0, 0, 0, 0, script, label(label), state, -1);
    }

    void entry(String label, int script) {
      boolean first = true;
      for (int[] item : items) {
        if ((item[1] & 2) != 0) {
          first = false;
        }
      }
      text(88, 100, label, first ? 3 : 2, script, 0);
    }

    void filler(int count) {
      for (int i = 0; i < count; i++) {
        add(RECT, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, -1);
      }
    }
  }

  static Scr[] screens = new Scr[27];

  static Scr menu(int id, String title) {
    Scr screen = new Scr();
    if (title != null) {
      screen.text(88, 50, title, 1, -1, 0);
    }
    screens[id] = screen;
    return screen;
  }

  static void writeScreens() throws IOException {
    menu(25, "Zalviria");
    Scr sound = menu(24, "Play with sound?");
    sound.entry("Yes", 144);
    sound.entry("No", 145);
    menu(20, "Zalviria");
    Scr main = menu(1, "Main menu");
    main.entry("New game", 2);
    main.entry("Continue", 142);
    main.entry("Options", 125);
    main.entry("Help", 126);
    main.entry("About", 127);
    main.entry("Exit", 128);
    Scr overwrite = menu(22, "Start over and overwrite the save?");
    overwrite.entry("Yes", 143);
    overwrite.entry("No", 131);
    Scr options = menu(2, "Options");
    options.entry("Sound", 129);
    options.entry("Vibration", 130);
    options.entry("Back", 131);
    options.text(88, 130, "Sound is on", 0, -1, 200);
    options.text(88, 130, "Sound is off", 0, -1, 201);
    options.text(88, 145, "Vibration is on", 0, -1, 202);
    options.text(88, 145, "Vibration is off", 0, -1, 203);
    Scr help = menu(3, null);
    help.text(88, 50, "Help page 1", 0, -1, 120);
    help.text(88, 50, "Help page 2", 0, -1, 121);
    help.text(88, 50, "Help page 3", 0, -1, 122);
    help.entry("Next", 146);
    Scr about = menu(23, null);
    for (int line = 0; line < 13; line++) {
      about.text(88, 10 + line * 10, "About line " + (line + 1), 1, -1, 0);
    }
    about.text(88, 150, "Back", 3, 131, 0);
    Scr ending = menu(26, "The end");
    ending.entry("Back", 131);
    // Every screen draws some UI sprite (a held item, a message head), and a screen loads the UI
    // image only for its own sprites: each menu screen shows a logo.
    int[] menus = {25, 24, 20, 1, 22, 2, 3, 23, 26};
    for (int id : menus) {
      screens[id].add(SPRITE, 1, 80, 4, LOGO, 16, 16, 0, -1, 0, 0, -1);
    }
    writeMap();
    writeWorld();
    writeMinigames();

    ByteArrayOutputStream file = new ByteArrayOutputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    int tableSize = 2 + 27 * 2;
    u16(file, 27);
    for (int id = 0; id < 27; id++) {
      Scr screen = screens[id];
      u16(file, tableSize + body.size());
      u16(body, screen.items.size());
      for (int[] item : screen.items) {
        for (int value : item) {
          u16(body, value);
        }
      }
      u8(body, screen.nodes.size());
      for (int[] node : screen.nodes) {
        u16(body, node[0]);
        u16(body, node[1]);
        u8(body, node[2]);
      }
      u8(body, screen.edges.size());
      for (int[] edge : screen.edges) {
        u8(body, edge[0]);
        u8(body, edge[1]);
      }
    }
    body.writeTo(file);
    save("x.scf", file.toByteArray());
  }

  static final int[] ITEM_ICONS = {6, 19, 11, 12, 5, 20, 2, 4, 16, 14, 15, 13, 18, 17, 8, 0, 15, 1,
      3, 21, 7, 10, 142, 143};
  /** The script that makes item i the held one, or -1. */
  static final int[] HOLD_SCRIPTS = {3, 8, 33, 34, 28, 23, 12, 27, 38, 36, -1, 35, 39, -1, 30, 24,
      37, 25, 26, 22, 29, 32, 134, 135};

  /** Screen 0: one icon per inventory item, shown once picked, and two travel hotspots. */
  static void writeMap() {
    Scr map = new Scr();
    for (int i = 0; i < 24; i++) {
      int extent = i == 3 ? 60 : i == 2 ? 61 : -1;
      map.add(SPRITE, 3, 16 + (i % 6) * 26, 36 + (i / 6) * 26, ITEM_ICONS[i], 16, 16, 0,
          HOLD_SCRIPTS[i], label("Item " + i), 300 + i, extent);
    }
    map.add(SPRITE, 3, 40, 150, TRAVEL, 16, 16, 0, 43, label("Travel to screen 8"), 0, -1);
    map.add(SPRITE, 3, 120, 150, TRAVEL + 1, 16, 16, 0, 90, label("Travel to screen 10"), 0, -1);
    screens[0] = map;
  }

  /**
   * World hotspots, per screen: node, Fire script, key 9 script, state variable (0 for none),
   * label. Objects: the state variables of visible-only sprites.
   */
  static final Object[][][] HOTSPOTS = {
    /* 4 */ {{11, 19, 6, 20, "Look; 9: use Item 6"}, {11, 4, -1, 22, "Pick up Item 0"},
      {4, 5, -1, 25, "Pick up Item 1"}, {9, 51, 7, 26, "Look; 9: use Item 0"},
      {10, 11, 9, 0, "Path to screen 5; 9: use Item 1"}, {4, 10, -1, 32, "Pick up Item 6"},
      {12, 63, 15, 0, "Path to screen 5; 9: use Item 4"}, {9, 58, -1, 29, "Pick up Item 5"},
      {0, 20, -1, 0, "Look"}},
    /* 5 */ {{4, 13, -1, 0, "Path to screen 4"}, {1, 14, -1, 0, "Path to screen 4"},
      {12, 18, -1, 0, "Path to screen 6"}, {7, 17, -1, 39, "Pick up Item 2"},
      {7, 59, -1, 44, "Pick up Item 3"}, {6, 57, -1, 33, "Pick up Item 19"},
      {11, 109, -1, 43, "Pick up Item 18"}, {3, 50, -1, 0, "Look"}},
    /* 6 */ {{14, 44, -1, 0, "Path to screen 5"}, {4, 41, 42, 0, "Path to screen 8; 9: use Item 17"},
      {7, 71, -1, 0, "Path to screen 10"}, {6, 70, -1, 0, "Path to screen 12"},
      {1, 54, -1, 60, "Pick up Item 17"}, {0, 72, -1, 0, "Talk"}},
    /* 7 */ {{5, 69, -1, 0, "Path to screen 10"}, {7, 68, -1, 0, "Path to screen 11"},
      {12, 55, -1, 0, "Look"}, {8, 56, -1, 0, "Look"}, {3, 52, -1, 0, "Look"}},
    /* 8 */ {{4, 64, -1, 0, "Path to screen 6"}, {9, 65, -1, 0, "Path to screen 9"},
      {8, 74, -1, 0, "Look"}},
    /* 9 */ {{4, 66, -1, 0, "Path to screen 8"}, {34, 67, -1, 0, "Path to screen 10"},
      {4, 139, -1, 93, "Pick up Item 8"}, {8, 75, -1, 0, "Look"}},
    /* 10 */ {{4, 89, -1, 0, "Path to screen 9"}, {7, 48, -1, 0, "Path to screen 7"},
      {6, 53, -1, 0, "Path to screen 6"}, {8, 87, -1, 0, "Path to screen 13"},
      {25, 98, -1, 0, "Board game"}, {10, 45, -1, 0, "Look"}, {7, 46, -1, 50, "Open the way"},
      {7, 47, -1, 52, "Open the way further"}, {6, -1, 49, 54, "9: use Item 5"}},
    /* 11 */ {{19, -1, 73, 65, "9: use Item 15"}, {13, 99, 102, 0, "Talk; 9: use Item 12"},
      {20, 77, -1, 0, "Talk"}, {23, 78, -1, 74, "Pick up Item 9"},
      {21, 79, 110, 0, "Talk; 9: use Item 11"}, {8, 124, -1, 0, "Talk"},
      {11, 112, -1, 101, "Pick up Item 20"}, {10, 97, -1, 0, "Path to screen 12"}},
    /* 12 */ {{17, 81, -1, 0, "Look"}, {5, 82, -1, 0, "Look"}, {5, 83, -1, 0, "Look"},
      {5, 84, -1, 0, "Look"}, {4, 113, -1, 103, "Pick up Item 14"},
      {7, 115, 114, 105, "Look; 9: use Item 14"}},
    /* 13 */ {{0, 88, -1, 0, "Path to screen 10"}, {7, 91, -1, 0, "Path to screen 14"},
      {9, 85, -1, 0, "Path to screen 15"}, {14, 106, 136, 0, "Column game"},
      {22, 100, 101, 0, "Talk; 9: use Item 16"}, {15, 103, 105, 0, "Talk; 9: use Item 18 or 7"},
      {19, 132, -1, 114, "Pick up Item 22"}, {13, 133, -1, 116, "Pick up Item 23"}},
    /* 14 */ {{0, 92, -1, 0, "Path to screen 13"}, {44, 111, -1, 95, "Pick up Item 12"}},
    /* 15 */ {{21, 93, -1, 0, "Path to screen 16"}, {10, 80, 140, 0, "Talk; 9: give an item"}},
    /* 16 */ {{0, 94, -1, 0, "Path to screen 15"}, {12, 95, -1, 0, "Path to screen 17"},
      {14, 123, -1, 0, "Sliding puzzle"}, {13, 31, -1, 0, "Look"}},
    /* 17 */ {{12, 96, -1, 0, "Path to screen 16"}, {20, 141, -1, 0, "The end"}},
  };

  static final int[][] OBJECTS = {
    /* 4 */ {21, 23, 24, 27, 28, 36, 37, 38}, /* 5 */ {40}, /* 6 */ {59}, /* 7 */ {}, /* 8 */ {61, 62},
    /* 9 */ {92}, /* 10 */ {48, 49, 51, 53, 55, 57}, /* 11 */ {66, 67, 75, 76, 77, 100},
    /* 12 */ {102, 104, 106}, /* 13 */ {112, 113, 115}, /* 14 */ {}, /* 15 */ {110, 111, 343, 344, 345, 346},
    /* 16 */ {108, 109}, /* 17 */ {},
  };

  static int nodeX(int node) {
    return 18 + 20 * (node % 8);
  }

  static int nodeY(int node) {
    return 70 + 18 * (node / 8);
  }

  /** The 48-node grid of every world screen, with edges between grid neighbours. */
  static void addGrid(Scr screen) {
    for (int n = 0; n < 48; n++) {
      screen.nodes.add(new int[] {nodeX(n), nodeY(n), 0});
      if (n % 8 < 7) {
        screen.edges.add(new int[] {n, n + 1});
      }
      if (n < 40) {
        screen.edges.add(new int[] {n, n + 8});
      }
    }
  }

  /**
   * Hotspots and objects stand in two rows above the grid (y 28 and 46, clear of the node boxes
   * from y 63 and of the HUD band above y 25), nine 16 px slots a row; a hotspot takes the free
   * slot nearest its node's column.
   */
  static void writeWorld() {
    for (int id = 4; id <= 17; id++) {
      Scr screen = new Scr();
      boolean[] taken = new boolean[18];
      Object[][] hotspots = HOTSPOTS[id - 4];
      for (int h = 0; h < hotspots.length; h++) {
        Object[] spot = hotspots[h];
        int node = (Integer) spot[0];
        int want = Math.max(0, Math.min(8, (nodeX(node) - 10) / 19));
        int slot = -1;
        for (int d = 0; slot < 0; d++) {
          for (int row = 0; row < 2 && slot < 0; row++) {
            for (int sign = -1; sign <= 1 && slot < 0; sign += 2) {
              int column = want + sign * d;
              if (column >= 0 && column < 9 && !taken[row * 9 + column]) {
                slot = row * 9 + column;
              }
            }
          }
        }
        taken[slot] = true;
        int state = (Integer) spot[3];
        screen.add(SPRITE, state == 0 ? 3 : 0, 2 + (slot % 9) * 19, 28 + (slot / 9) * 18,
            FIRST_HOTSPOT + h, 16, 16, 0, (Integer) spot[1], label((String) spot[4]), state,
            (Integer) spot[2]);
      }
      if (id == 14) {
        // Items 2 and 3 show nothing; 4 and 5 are the walker facing left and right.
        screen.filler(2);
        screen.add(SPRITE, 0, 0, 0, WALKER_LEFT, 16, 24, 0, -1, label("Walker"), 0, -1);
        screen.add(SPRITE, 0, 0, 0, WALKER_RIGHT, 16, 24, 0, -1, label("Walker"), 0, -1);
      }
      int[] objects = OBJECTS[id - 4];
      int next = 17;
      for (int o = 0; o < objects.length; o++) {
        while (taken[next]) {
          next--;
        }
        taken[next] = true;
        screen.add(SPRITE, 0, 2 + (next % 9) * 19, 28 + (next / 9) * 18, FIRST_OBJECT + o, 16, 16,
            0, -1, label("Object"), objects[o], -1);
      }
      addGrid(screen);
      screens[id] = screen;
    }
  }

  static void writeMinigames() {
    // Board game: 16 squares in a ring at the edge; flag 0 costs a life, 2 adds one.
    Scr board = new Scr();
    int[] ring = {16, 52, 88, 124, 160};
    int[] flags = {1, 1, 1, 0, 1, 1, 2, 1, 1, 0, 1, 1, 0, 1, 2, 1};
    for (int square = 0; square < 16; square++) {
      int x;
      int y;
      if (square < 5) {
        x = ring[square];
        y = 16;
      } else if (square < 9) {
        x = 160;
        y = ring[square - 4];
      } else if (square < 13) {
        x = ring[12 - square];
        y = 160;
      } else {
        x = 16;
        y = ring[16 - square];
      }
      board.nodes.add(new int[] {x, y, flags[square]});
      int colour = flags[square] == 0 ? 0xA00 : flags[square] == 2 ? 0x0A0 : 0x666;
      board.add(RECT, 1, x - 8, y - 8, 0, 16, 16, colour, -1, 1, 0, -1);
    }
    // the enemy's marker, drawn by the code, so that the UI image is loaded
    board.add(SPRITE, 0, 0, 0, ENEMY_HEAD, 16, 16, 0, -1, 0, 0, -1);
    screens[18] = board;

    // Column game: items 55 and 56 are the blocks.
    Scr columns = new Scr();
    columns.text(88, 180, "4 5 6 lower the columns", 1, -1, 0);
    columns.filler(54);
    columns.add(SPRITE, 0, 0, 0, BLOCK_HIGH, 30, 18, 0, -1, label("Block"), 0, -1);
    columns.add(SPRITE, 0, 0, 0, BLOCK_LOW, 30, 18, 0, -1, label("Block"), 0, -1);
    screens[19] = columns;

    // Sliding puzzle: items 11..18 are the tiles 1..8, each its own animation.
    Scr puzzle = new Scr();
    puzzle.add(RECT, 1, 47, 46, 0, 78, 78, 0xFFF, -1, 0, 0, -1);
    puzzle.filler(10);
    for (int tile = 0; tile < 8; tile++) {
      puzzle.add(SPRITE, 0, 0, 0, FIRST_TILE + tile, 24, 24, 0, -1, label("Tile " + (tile + 1)), 0, -1);
    }
    screens[21] = puzzle;
  }
}
