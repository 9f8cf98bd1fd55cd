/*
 * Holds sprite animation data parsed from three little-endian resources, plus a small cache of PNG
 * images. loadAnimations maps each animation to a list of frame indices, loadFrames gives each
 * frame a duration, a move offset and its parts, and loadRefs gives each reference a file id and a
 * rectangle inside that image. loadFrameImages then puts every file an animation needs into a slot
 * via acquireSlot and records the slot per reference. tickSlots ages the slots so the least
 * recently used one can be replaced. The static readPos cursor is shared by every bank, so two
 * loads must not interleave.
 */
package zalviria;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

public class SpriteBank {
  /**
   * The slot arrays are parallel: the image, the file id it holds (-1 when empty) and its age (-1
   * when empty, 0 on last use).
   */
  public Image[] slotImages;
  public int[] slotImageIds;
  public int[] slotAges;
  public int slotCount;
  public int[][] frameRefs;
  public byte[] loopFlags;
  public int[] frameCounts;
  public String imagePrefix;
  public int frameCount;
  public int animationCount;
  public short[] frameDurations;
  public int[] moveX;
  public int[] moveY;
  public short[] partCounts;
  public int[][] partRefIds;
  public byte[][] partFlags;
  public short[][] partX;
  public short[][] partY;
  public int[] refFileIds;
  public int[] refSlots;
  public short[] refX;
  public short[] refY;
  public short[] refWidths;
  public short[] refHeights;
  public int refCount;
  public static int readPos;

  /**
   * Java zero-fills the slot arrays, so until clearAll or a clear method runs, each slot reads as
   * holding file 0 at age 0.
   */
  public SpriteBank(int slots, String imgPrefix) {
    this.slotCount = slots;
    this.slotImages = new Image[slotCount];
    this.slotImageIds = new int[slotCount];
    this.slotAges = new int[slotCount];
    this.imagePrefix = imgPrefix;
  }

  public SpriteBank() {
    this.slotCount = 5;
    this.slotImages = new Image[slotCount];
    this.slotImageIds = new int[slotCount];
    this.slotAges = new int[slotCount];
    this.imagePrefix = "/";
  }

  void log(String msg) {
    System.out.println(msg);
  }

  /**
   * Empties every slot except those holding file 3, which stay cached across screens.
   */
  void clearUnpinned() {
    for (int slot = 0; slot < slotCount; slot++) {
      if (slotImageIds[slot] != 3) {
        slotImages[slot] = null;
        slotAges[slot] = -1;
        slotImageIds[slot] = -1;
      }
    }
  }

  /**
   * Slots at or above slotCount are ignored.
   */
  void clearSlot(int slot) {
    if (slot < slotCount) {
      slotImages[slot] = null;
      slotAges[slot] = -1;
      slotImageIds[slot] = -1;
    }
  }

  /**
   * Clears only the first slot holding fileId; a later duplicate stays cached.
   */
  void clearImage(int fileId) {
    for (int slot = 0; slot < slotCount; slot++) {
      if (slotImageIds[slot] == fileId) {
        slotImages[slot] = null;
        slotAges[slot] = -1;
        slotImageIds[slot] = -1;
        return;
      }
    }
  }

  public void clearAll() {
    for (int slot = 0; slot < slotCount; slot++) {
      this.slotImages[slot] = null;
      this.slotAges[slot] = -1;
      this.slotImageIds[slot] = -1;
    }
  }

  /**
   * If the file is missing, the method returns silently and leaves the previous tables unchanged.
   */
  public void loadAnimations(String filename) {
    StringBuffer buffer = null;
    InputStream in = null;
    InputStreamReader reader = null;

    try {
      in = this.getClass().getResourceAsStream(filename);
      if (in == null) {
        throw new Exception("File Does Not Exist");
      }

      reader = new InputStreamReader(in, "ISO-8859-1");
      buffer = new StringBuffer();
      int ch;
      while ((ch = reader.read()) > -1) {
        buffer.append((char) ch);
      }

      if (reader != null) {
        reader.close();
      }
    } catch (Exception exception) {
      return;
    }

    readPos = 0;
    this.animationCount = readUnsignedShort(buffer);
    this.frameCounts = new int[this.animationCount];
    this.loopFlags = new byte[this.animationCount];
    this.frameRefs = new int[this.animationCount][];

    // Each animation is a 2-byte frame count and a loop flag byte, then that many 2-byte frame
    // indices into the frame tables.
    for (int anim = 0; anim < this.animationCount; ++anim) {
      this.frameCounts[anim] = readUnsignedShort(buffer);
      this.loopFlags[anim] = readSignedByte(buffer);
      this.frameRefs[anim] = new int[this.frameCounts[anim]];

      for (int frame = 0; frame < this.frameCounts[anim]; ++frame) {
        this.frameRefs[anim][frame] = readUnsignedShort(buffer);
      }
    }

  }

  public void loadFrames(String path) {
    StringBuffer buffer = null;
    InputStream stream = null;
    InputStreamReader reader = null;

    try {
      stream = this.getClass().getResourceAsStream(path);
      if (stream == null) {
        throw new Exception("File Does Not Exist");
      }

      reader = new InputStreamReader(stream, "ISO-8859-1");
      buffer = new StringBuffer();
      int readChar;
      while ((readChar = reader.read()) > -1) {
        buffer.append((char)readChar);
      }

      if (reader != null) {
        reader.close();
      }

    } catch (Exception exception) {
      return;
    }

    readPos = 0;
    this.frameCount = readUnsignedShort(buffer);
    this.frameDurations = new short[this.frameCount];
    this.moveX = new int[this.frameCount];
    this.moveY = new int[this.frameCount];
    this.partCounts = new short[this.frameCount];
    this.partRefIds = new int[this.frameCount][];
    this.partFlags = new byte[this.frameCount][];
    this.partX = new short[this.frameCount][];
    this.partY = new short[this.frameCount][];
    // Each frame is a duration, a move x, a move y and a part count, all signed bytes. Per part
    // follow a 2-byte ref id, a flag byte and 2-byte x and y offsets; the cast to short makes
    // offsets above 32767 negative.
    for (int frame = 0; frame < this.frameCount; ++frame) {
      this.frameDurations[frame] = readSignedByte(buffer);
      this.moveX[frame] = readSignedByte(buffer);
      this.moveY[frame] = readSignedByte(buffer);
      this.partCounts[frame] = readSignedByte(buffer);
      this.partRefIds[frame] = new int[this.partCounts[frame]];
      this.partFlags[frame] = new byte[this.partCounts[frame]];
      this.partX[frame] = new short[this.partCounts[frame]];
      this.partY[frame] = new short[this.partCounts[frame]];

      for (int part = 0; part < this.partCounts[frame]; ++part) {
        this.partRefIds[frame][part] = readUnsignedShort(buffer);
        this.partFlags[frame][part] = readSignedByte(buffer);
        this.partX[frame][part] = (short)readUnsignedShort(buffer);
        this.partY[frame][part] = (short)readUnsignedShort(buffer);
        if (path == "x.chk") {
          if (this.partRefIds[frame][part] == 56) {
            System.err.println("56 pX=" + this.partX[frame][part] + " pY=" + this.partY[frame][part]);
          }

          if (this.partRefIds[frame][part] == 57) {
            System.err.println("57 pX=" + this.partX[frame][part] + " pY=" + this.partY[frame][part]);
          }

          if (this.partRefIds[frame][part] == 358) {
            System.err.println("358 pX=" + this.partX[frame][part] + " pY=" + this.partY[frame][part]);
          }
        }
      }
    }

  }

  public void loadRefs(String path) {
    StringBuffer buffer = null;
    InputStream in = null;
    InputStreamReader reader = null;

    try {
      in = this.getClass().getResourceAsStream(path);
      if (in == null) {
        throw new Exception("File Does Not Exist");
      }

      reader = new InputStreamReader(in, "ISO-8859-1");
      buffer = new StringBuffer();
      int ch;
      while ((ch = reader.read()) > -1) {
        buffer.append((char)ch);
      }

      if (reader != null) {
        reader.close();
      }
    } catch (Exception exception) {
      return;
    }

    readPos = 0;
    this.refCount = readUnsignedShort(buffer);
    this.refFileIds = new int[this.refCount];
    this.refSlots = new int[this.refCount];
    this.refX = new short[this.refCount];
    this.refY = new short[this.refCount];
    this.refWidths = new short[this.refCount];
    this.refHeights = new short[this.refCount];

    // Each ref is a 2-byte file id, then x, y, width and height as bytes 0 to 255, so a region
    // can't be larger than 255 pixels or start past 255 in its image.
    for (int ref = 0; ref < this.refCount; ++ref) {
      this.refFileIds[ref] = readUnsignedShort(buffer);

      this.refX[ref] = readUnsignedByte(buffer);
      this.refY[ref] = readUnsignedByte(buffer);
      this.refWidths[ref] = readUnsignedByte(buffer);
      this.refHeights[ref] = readUnsignedByte(buffer);
      if (this.refFileIds[ref] == 10) {
        System.err.println("ref[" + ref + "]: fileID=" + this.refFileIds[ref] + " X=" + this.refX[ref] + " Y=" + this.refY[ref] + " W=" + this.refWidths[ref] + " H=" + this.refHeights[ref]);
      }
    }

  }

  /**
   * Needs all three tables loaded. Every part of every frame gets its ref's slot: an image already
   * cached just has its age reset, and a failed load stores -1.
   */
  public void loadFrameImages(int animId) {
    for (int frame = 0; frame < this.frameCounts[animId]; ++frame) {
      for (int part = 0; part < this.partCounts[this.frameRefs[animId][frame]]; ++part) {
        int refId = this.partRefIds[this.frameRefs[animId][frame]][part];
        int fileId = this.refFileIds[refId];
        this.refSlots[refId] = this.acquireSlot(fileId);
      }
    }

  }

  /**
   * A hit resets the slot's age. Otherwise the first empty slot is used, or else the oldest, with
   * ties going to the lowest index. With prefix "/", file 12 loads from "/zalviria//12.png".
   */
  int acquireSlot(int fileId) {
    // Starting below -1 lets any used slot beat the initial value, so with no empty slot the
    // oldest wins; for example, ages {2,7,7,1,4} pick slot 1.
    int maxAge = -100;
    int oldestSlot = -1;

    int slot;
    for (slot = 0; slot < this.slotCount; ++slot) {
      if (this.slotImageIds[slot] == fileId) {
        this.slotAges[slot] = 0;
        return slot;
      }
    }

    for (slot = 0; slot < this.slotCount; ++slot) {
      if (this.slotAges[slot] == -1) {
        oldestSlot = slot;
        break;
      }

      if (this.slotAges[slot] > maxAge) {
        maxAge = this.slotAges[slot];
        oldestSlot = slot;
      }
    }

    // If there is no slot (slotCount 0) or the image fails to load, -1 is returned and the chosen
    // slot keeps its previous contents.
    try {
      this.slotImages[oldestSlot] = Image.createImage("/zalviria/" + this.imagePrefix + fileId + ".png");

      this.slotAges[oldestSlot] = 0;
      this.slotImageIds[oldestSlot] = fileId;
      return oldestSlot;
    } catch (Exception exception)
    {
      oldestSlot = -1;
    }

    return oldestSlot;
  }

  public static byte readSignedByte(StringBuffer buffer) {
    byte value = (byte)buffer.charAt(readPos);
    ++readPos;
    return value;
  }

  public static int readUnsignedShort(StringBuffer buffer) {
    int value = (buffer.charAt(readPos + 1) << 8) + buffer.charAt(readPos);
    readPos += 2;
    return value;
  }

  /**
   * Example: byte 0xC8 reads as -56 and becomes 200.
   */
  public static short readUnsignedByte(StringBuffer buffer) {
    short value = (byte)buffer.charAt(readPos);
    ++readPos;
    if (value < 0) {
      value = (short)(value + 256);
    }

    return value;
  }

  /**
   * Meant to be called once per tick: used slots age by one, empty ones stay at -1, and
   * acquireSlot resets an age to 0 on use.
   */
  public void tickSlots() {
    for (int slot = 0; slot < this.slotCount; ++slot) {
      if (this.slotAges[slot] >= 0) {
        ++this.slotAges[slot];
      }
    }

  }

}
