/*
 * Runs the whole game on one GameCanvas. The run loop samples keys, advances the mode held in
 * gameState, repaints and sleeps to pace frames, and paint draws the same mode over a back buffer.
 * Modes change through state 7: code sets nextState and nextScreen and switches to 7, and the loop
 * then loads the new screen and enters the new state. Game logic sits in scriptCode, a flat list
 * of short-word scripts that runScript interprets against the 400 byte variables in scriptVars,
 * which saveOrLoad writes to and reads back from a record store. Up to four characters walk
 * between nodes of the current Screen along routes from findNextNode, with positions in fixed
 * point with 8 fractional bits. A cursor, a character menu, a message queue and three minigames (a
 * dice board game, a sliding puzzle and a column game) share the same static state.
 */
package zalviria;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the object in instance, and static methods such as getText, drawBoardGame
 * and runScript reach per-instance data such as the sprite banks and the string data through that
 * field.
 */
public class MoominGame extends GameCanvas implements Runnable {

    public static final int MODE_ZERO = 0;
    public static final int NODE_ZERO = 0;
    public static final int STATE_ZERO = 0;

    public static final short NODE_NONE = -1;

    public static final short OP_CLEAR9 = 9;

    public static final short OP_NULL1 = 1;
    public static final short KEY_SOFT_LEFT = -2;

    public static final short OP_FOUR = 4;
    public static final short OP_SEVEN = 7;
    public static final short OP_SIX = 6;
    public static final short OP_EIGHT = 8;
    public static final short OP_THREE = 3;
    public static final short OP_FIVE = 5;
    public static final short OP_TWO = 2;
    public static final short OP_ZERO = 0;
    public static final short OP_ZERO_B = 0;

    // ----- Debug / timing -----
    static final boolean DEBUG_FLAG = false; // ~debug
    /**
     * run sleeps FRAME_TICKS minus the time the frame's work took, so a frame starts about every
     * 16 ms at most. A frame that takes longer than that is not padded at all.
     */
    static final long FRAME_TICKS = 16L;
    public static final int MAX_CHARS = 10;

    // ----- Key bitmasks -----
    static final int KEY_MASK_FIRE = 256; // 0x100 (Fire, shared with 5)
    /**
     * Several masks share a bit, such as Down and 8 (64), Fire and 5 (256), and Up and 2 (2).
     * Either key of a pair sets the same bit in keyBits, so a test for one also fires for the
     * other, and releasing either key clears the bit.
     */
    static final int KEY_MASK_DOWN = 64; // 0x040 (Down, shared with 8)
    static final int KEY_MASK_SOFT_LEFT = 8; // 0x008 (Left softkey)
    static final int KEY_MASK_SOFT_RIGHT = 16; // 0x010 (Right softkey)
    static final int KEY_MASK_128 = 128; // 0x080
    static final int KEY_MASK_LEFT = 4; // 0x004 (Left, shared with 4)
    static final int KEY_MASK_NUM0 = 8192; // 0x2000 (0)
    static final int KEY_MASK_NUM1 = 512; // 0x200 (1)
    static final int KEY_MASK_NUM2 = 2; // 0x002 (2, shared with Up)
    static final int KEY_MASK_NUM3 = 1024; // 0x400 (3)
    static final int KEY_MASK_NUM4 = 4; // 0x004 (4, shared with Left)
    static final int KEY_MASK_NUM5 = 256; // 0x100 (5, shared with Fire)
    static final int KEY_MASK_NUM6 = 32; // 0x020 (6, shared with Right)
    static final int KEY_MASK_NUM7 = 2048; // 0x800 (7)
    static final int KEY_MASK_NUM8 = 64; // 0x040 (8, shared with Down)
    static final int KEY_MASK_NUM9 = 4096; // 0x1000 (9)
    static final int KEY_MASK_POUND = 32768; // 0x8000 (#)
    static final int KEY_MASK_RIGHT = 32; // 0x020 (Right, shared with 6)
    static final int KEY_MASK_STAR = 16384; // 0x4000 (*)
    static final int KEY_MASK_UP = 2; // 0x002 (Up, shared with 2)

    static final int FLAG_ONE = 1;
    static final int FLAG_TWO = 2;
    static final int FLAG_FOUR = 4;

    // ----- Game Data Arrays -----
    public static short[] columnCounts;

    public static final short OP_ADD = 17;

    /**
     * Capacity of the message queue. It is assigned in the static block before msgHead, msgTitle
     * and msgBody are created, because those arrays take their length from it.
     */
    public static int MAX_QUEUE;

    /**
     * Marks the first word of every script in scriptCode. resetScriptVars records the index of
     * each occurrence in scriptOffsets, and runScript treats the marker as a no-op if it reaches
     * one.
     */
    public static final short OP_BEGIN = 10000;
    public static final short OP_CODE9 = 9;

    public static final short OP_END = 1;

    public static final short OP_EXEC = 4;
    public static final short OP_FOCUS_INDEX = 200;
    public static final short OP_GAME_LEVEL = 201;
    public static final short OP_GAME_STATE = 202;
    public static final short OP_GIVE = 301;
    public static final short OP_INCREMENT = 13;

    public static final short OP_RESET = 16;

    public static final short OP_TEST_INV_DIFFERENT = 12;
    public static final short OP_TEST_INV_EQUAL = 11;
    public static final short OP_JUMP = 3;
    public static final short OP_LOAD = 15;
    public static final short OP_MOVE_CHAR = 313;
    public static final short OP_MESSAGE_BOX = 310;
    public static final short OP_NEW_SCREEN = 6;
    public static final short OP_NEXT_GAME_STATE = 203;
    public static final short OP_NOP = 0;
    public static final short OP_PICK = 300;
    public static final short OP_PLAY_SOUNDTRACK = 314;
    public static final short OP_CODE7 = 7;
    public static final short OP_CODE8 = 8;
    public static final short OP_REGISTER_SCRIPT = 400;
    public static final short OP_SAVE = 14;
    public static final short OP_SET = 5;
    public static final short OP_SET_CHAR_NODE = 312;
    public static final short OP_SET_CURRENT_CHAR_NODE = 311;
    public static final short OP_TEST_CHAR = 302;
    public static final short OP_TEST_CHAR_ONLY_OTHER = 304;
    public static final short OP_TEST_CHAR_ONLY = 303;

    public static final short OP_TEST_DIFFERENT = 10;
    public static final short OP_TEST_EQUAL = 2;
    public static final short OP_UNREGISTER_SCRIPTS = 401;
    public static final int FIVE_CONST = 5;

    // ----- Generic ints/bytes -----
    public static final byte BYTE_ONE = 1;
    public static final byte BYTE_THREE = 3;
    public static final byte BYTE_ZERO = 0;
    public static final byte BYTE_TWO = 2;
    public static final int INT_ZERO = 0;
    public static final int INT_ONE = 1;
    /**
     * Index into scriptCode of the word being executed. As a short it can address at most 32767
     * words.
     */
    public static short scriptCurrentOp;
    public static short[] scriptCode;
    /**
     * Start index of each script in scriptCode, in the order the OP_BEGIN markers appear. It stays
     * empty until resetScriptVars has scanned the code, so runScript depends on that scan having
     * run.
     */
    public static short[] scriptOffsets;

    public Actor[] characters = new Actor[200];

    /**
     * Set by hideNotify and cleared by showNotify. While it is true the run loop only yields and
     * does no update.
     */
    public static boolean isPaused;
    public static boolean started;

    /**
     * Passed to level.draw by most paint branches. It is set again on every state switch and in
     * showNotify, and paint clears it once frameCount is past 1.
     */
    public static boolean firstFrame;
    /**
     * A 176 by 176 image created in init. paint draws nothing until it exists, so a repaint before
     * init is harmless.
     */
    public static javax.microedition.lcdui.Image backBuffer;
    public static String pendingText;

    public static boolean charMenuOpen;
    /**
     * Index 0 to 3 of the controlled character in heroes, charX, charY, charScreens and icons.
     */
    public static int activeChar;
    /**
     * 1 while the active character is crossing an edge between two nodes, 0 while it stands on a
     * node.
     */
    public static int moveState;
    /**
     * -1 while no message box is open; otherwise the queue index of the message being shown. run,
     * paint and the state updates test it to hand input to updateMessage and to hide the cursor.
     */
    static int messageIndex;
    public static int currentScreen;
    /**
     * msgHead, msgTitle and msgBody are parallel arrays. Entry i holds the head value and the
     * string ids of the title and body of queued message i, and msgCount says how many entries are
     * in use.
     */
    static int[] msgHead;
    static int[] msgBody;
    static int msgCount;
    static int[] msgTitle;
    public static int menuSelection;
    public static int[] palette;
    static long tickStampA;
    static long tickStampB;
    static long tickStampC;
    static String pendingTitle;

    // Display/backdrop
    public static javax.microedition.lcdui.Graphics screenGraphics;
    public static javax.microedition.lcdui.Graphics backGraphics;

    // Frame/game state
    public static long frameCount;

    public static int gameLevel;
    /**
     * Picks both the update branch in run and the draw branch in paint. 0 ends the loop, and 7 is
     * the loading step that applies nextState and nextScreen.
     */
    public static int gameState;
    public static String messageText;
    /**
     * While it is positive, updateKeys clears the key edges and counts it down, so input is
     * ignored for that many frames.
     */
    public static int skipFrames;

    Actor heldItemIcon;

    /**
     * True while paint is running. It stops paint from being re-entered, and run skips its work
     * for those passes.
     */
    public static boolean drawing;
    /**
     * Copied from scriptVars[12] every frame by updateHeldItem; -1 means no item is held.
     */
    public static int heldItem;

    public static int heldKeys;

    /**
     * keyBits is the live key state, changed in keyPressed and keyReleased. heldKeys is the
     * snapshot taken at the last frame. pressedKeys and releasedKeys hold the bits that went down
     * or up between the last two snapshots.
     */
    public static int keyBits;
    public static int pressedKeys;
    public static int releasedKeys;

    public static int menuCursor;
    public static int scrollFrame;
    public static int pendingChar;
    /**
     * nextState and nextScreen are read only by the state 7 branch of run. Setting them does
     * nothing until gameState becomes 7.
     */
    public static int nextState;
    public static int nextScreen;
    /**
     * Script to run when the active character reaches targetNode; -1 means none. runScript sets it
     * through OP_REGISTER_SCRIPT, and updateWalk and updateWorld run it and reset it on arrival.
     */
    public static int registeredScript;

    /**
     * Node where the previous character stood when a character switch is deferred. The new
     * character walks there once the old one reaches its rest node.
     */
    public static int switchNode;

    /**
     * Scratch registers of runScript, holding the operands of the instruction being decoded.
     */
    public static short scriptVarA;
    public static short scriptVarB;
    public static short scriptJump;
    public static short scriptOpValue;

    /**
     * State and screen to come back to when the map is left. handleCursor and updateWorld set them
     * before they open the map.
     */
    public static int returnState;
    public static int returnScreen;

    public static Screen level;
    public static int[] screenCounts;
    public static short savedState;
    public static short unusedShort;
    public static MusicPlayer sfx;
    public static int loopIndex;
    public static int scriptCount;
    public static int reservedCount;
    public static int reservedValue;
    public static long splashNow;
    public static long splashStart;

    public static int savedScreen;
    /**
     * The state 7 branch of run completes a switch only while this value is negative.
     */
    public static int pendingLoads;

    /**
     * 400 byte variables shared by the scripts. Index 12 holds the held item (-1 none), 300 + n is
     * set to 3 when item n is picked, 1 and 2 turn sound and vibration on, and 3 is 1 when a save
     * exists. Indexes 1, 2 and 200 to 203 survive resetScriptVars.
     */
    public static byte[] scriptVars;
    /**
     * One actor per character. The animation used is character index × 3, plus 1 while walking
     * with a non-positive x step and plus 2 while walking with a positive one.
     */
    public static Actor[] heroes;
    /**
     * Screen each character is on. Only characters whose entry equals currentScreen are updated
     * and drawn, and the four entries are saved in record bytes 402 to 405.
     */
    public static int[] charScreens;
    public static final int MAX_SCRIPTS = 16;

    SpriteBank charAnims;

    /**
     * Step added to charX and charY on each walking frame, in 1/256 pixel.
     */
    public int moveDx, moveDy;
    /**
     * charX and charY hold positions in 1/256 pixel, so the pixel is value >> 8. For example, 7680
     * is pixel 30.
     */
    public static int[] charX;

    public static int[] charY;

    /**
     * Cursor acceleration. Each held direction adds 2 per frame, and keyReleased resets it to 0
     * when a direction key goes up.
     */
    public static int pressRepeat;
    public static Cursor cursor;
    public static int cursorX;

    /**
     * cursorPixelX and cursorPixelY are in 1/16 pixel and clamped to 0..2816, that is 0..176
     * pixels. Everything that reads them shifts right by 4.
     */
    public static int cursorPixelX;

    public static int cursorPixelY;

    public static int targetNode;
    static String msgBodyText;
    static String msgTitleText;
    public static BitmapFont fontRenderer;
    static Random random = new Random(System.currentTimeMillis());

    /**
     * pathX and pathY hold the position of the figure that wanders on screen 14, in 1/256 pixel
     * like charX.
     */
    public static int pathX;

    public static int pathY;

    /**
     * Index into level.actors of the sprite for that figure: 5 while its x step is positive, 4
     * otherwise.
     */
    public static int pathDirection;

    /**
     * Node the wandering figure is heading for. Each time it is reached, a new one is drawn at
     * random from 0 to 47 until it differs.
     */
    public static int pathTarget;

    public int pathDx, pathDy;

    public static int grookNextNode;
    public static int grookNode;
    public static int pathSteps;

    public static Actor iconWalk;

    /**
     * Eleven slots, of which createIcons fills 0 to 9. Slots 0 to 3 follow the character index in
     * drawHud and drawBoardGame, and slot 9 is the opponent token in the board game.
     */
    public static Actor[] icons;

    public static Actor iconPlayer;

    public static Actor iconMenu;
    public static int nextNode;

    public static int[] unusedTable;

    /**
     * Maps the held item number to the animation that updateHeldItem gives heldItemIcon.
     */
    public static int[] itemIcons;

    public static int[][] nodeLinks;
    public static int nodeIndex;
    /**
     * Row and column of the empty cell in puzzleGrid. slideTile and the puzzle update keep them in
     * step with the cell that holds 0.
     */
    public short puzzleGapY;
    public short puzzleGapX;
    public short[][] puzzleGrid;

    public static short enemyLives;
    public static short enemyPos;
    public static short minigameRound;
    public static short playerLives;
    public static short playerPos;
    public static boolean minigameTurn;
    /**
     * Reused by each minigame. It is the opponent's wait in frames in the board game, the number
     * of shuffle moves left in the puzzle, and the countdown from 1000 in the column game.
     */
    public static short minigameTimer;
    public static short minigameStep;
    /**
     * Also shared. It is a running counter 0..17 shown as a die face in the board game, the last
     * shuffle direction in the puzzle, and the sprite index of the block being drawn in
     * drawColumnGame.
     */
    public static short minigameDie;
    static MoominGame instance;
    /**
     * The whole strings resource, one char per byte, filled by loadStrings and read by getString.
     */
    private StringBuffer stringData;
    SpriteBank uiAnims = new SpriteBank(20, "");
    public static int currentNode;
    /**
     * Frames left on the edge being walked. It starts at the edge length, so each length unit
     * takes one frame.
     */
    public static int moveRemaining;
    public static int unusedCounter;

    /**
     * run calls System.gc when this reaches 20 and then starts the count again.
     */
    public static int frameCounter;
    static int hotspot;

    static {
        frameCount = 0L;
        pendingText = "";
        gameState = 1;
        returnState = -1;
        nextState = -1;
        gameLevel = -1;
        messageText = "";
        started = false;
        firstFrame = true;
        isPaused = false;
        frameCounter = 0;
        menuCursor = 0;
        fontRenderer = new BitmapFont();
        savedScreen = -1;
        pendingLoads = -1;
        level = new Screen();
        currentScreen = -1;
        nextScreen = -1;
        returnScreen = -1;
        screenCounts = new int[20];
        backBuffer = null;
        tickStampB = 10L;
        tickStampC = 0L;
        tickStampA = 0L;
        pendingTitle = "";
        splashStart = 0L;
        splashNow = 0L;
        drawing = false;
        screenGraphics = null;
        backGraphics = null;
        sfx = null;
        scrollFrame = 0;
        itemIcons = new int[]{6, 19, 11, 12, 5, 20, 2, 4, 16, 14, 15, 13, 18, 17, 8, 0, 15, 1, 3, 21, 7, 10, 142, 143};
        unusedTable = new int[25];
        heldItem = -1;
        nodeLinks = new int[25][1];
        skipFrames = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        keyBits = 0;
        heldKeys = 0;
        unusedCounter = 0;
        palette = new int[]{0, 16777215, 16711680, 65280, 255, 986895, 15790320, 11184810, 16750882, 39423};
        scriptVars = new byte[400];
        registeredScript = -1;
        scriptOffsets = new short[200];
        // Scripts are stored back to back. Each starts with OP_BEGIN and ends where OP_END appears
        // at an opcode position, and operands follow their opcode inline. A jump operand is added
        // to the index of that operand word, so a jump of n skips the n words after the
        // instruction.
        scriptCode = new short[]{10000, 6, 2, 1, 10000, 5, 1, 0, 5, 4, 1, 1, 10000, 2, 3, 0, 7, 202, 7, 203, 2, 6, 22, 1, 16,
                312, 1, 1, 4, 312, 2, 2, 4, 312, 3, 3, 4, 312, 0, 0, 4, 202, 7, 203, 3, 6, 4, 14, 1, 10000, 5, 12, 0, 1,
                10000, 302, -1, 11, 4, 400, 313, 11, 1, 310, -1, 175, 176, 5, 22, 0, 300, 0, 1, 10000, 302, -1, 4, 5,
                400, 313, 4, 0, 1, 310, -1, 171, 172, 5, 23, 0, 5, 25, 0, 300, 1, 1, 10000, 302, -1, 11, 5, 400, 313,
                11, 0, 1, 2, 12, 6, 1, 1, 5, 20, 0, 5, 21, 1, 5, 22, 3, 5, 12, -1, 1, 10000, 304, 2, 1, 1, 302, -1, 9,
                5, 400, 313, 9, 0, 1, 11, 12, 0, 1, 1, 5, 26, 0, 5, 27, 1, 5, 12, -1, 1, 10000, 5, 12, 1, 1, 10000, 302,
                -1, 10, 5, 400, 313, 10, 0, 1, 2, 12, 1, 1, 1, 10, 27, 0, 1, 1, 5, 24, 3, 5, 12, -1, 5, 301, 0, 1,
                10000, 302, -1, 4, 9, 302, -1, 0, 5, 400, 313, 4, 0, 1, 5, 32, 0, 300, 6, 1, 10000, 302, -1, 10, 5, 400,
                313, 10, 0, 1, 304, 3, 1, 1, 202, 7, 203, 3, 6, 5, 311, 5, 5, 1, 10000, 5, 12, 6, 1, 10000, 304, 3, 1,
                1, 302, -1, 4, 5, 400, 313, 4, 0, 1, 202, 7, 203, 3, 6, 4, 311, 10, 4, 1, 10000, 302, -1, 1, 5, 400,
                313, 1, 0, 1, 202, 7, 203, 3, 6, 4, 311, 12, 4, 1, 10000, 304, 2, 1, 1, 302, -1, 12, 5, 400, 313, 12, 0,
                1, 2, 12, 4, 1, 1, 10, 28, 0, 1, 1, 5, 29, 3, 5, 12, -1, 5, 28, 0, 5, 37, 0, 5, 38, 0, 5, 36, 2, 1,
                10000, 0, 1, 10000, 303, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1, 310, -1, 259, 260, 5, 39, 0, 5, 40,
                0, 300, 2, 1, 10000, 302, -1, 12, 5, 400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 6, 311, 14, 6, 1, 10000,
                302, -1, 11, 5, 400, 313, 11, 0, 1, 310, -1, 179, 180, 1, 10000, 302, -1, 0, 5, 400, 313, 0, 0, 1, 310,
                -1, 177, 178, 1, 10000, 5, 12, 2, 1, 10000, 5, 12, 19, 1, 10000, 5, 12, 5, 1, 10000, 5, 12, 15, 1,
                10000, 5, 12, 17, 1, 10000, 5, 12, 18, 1, 10000, 5, 12, 7, 1, 10000, 5, 12, 4, 1, 10000, 5, 12, 20, 1,
                10000, 5, 12, 14, 1, 10000, 5, 342, 1, 310, -1, 273, 299, 1, 10000, 5, 12, 21, 1, 10000, 5, 12, 2, 1,
                10000, 5, 12, 3, 1, 10000, 5, 12, 11, 1, 10000, 5, 12, 9, 1, 10000, 5, 12, 16, 1, 10000, 5, 12, 8, 1,
                10000, 5, 12, 12, 1, 10000, 5, 12, 5, 1, 10000, 302, -1, 4, 5, 400, 313, 4, 0, 1, 2, 333, 1, 13, 310,
                -1, 189, 190, 310, 1, 189, 191, 310, 2, 189, 192, 1, 202, 7, 203, 3, 6, 8, 311, 4, 8, 1, 10000, 302, -1,
                4, 5, 400, 313, 4, 0, 1, 2, 12, 17, 1, 1, 5, 333, 1, 310, -1, 193, 194, 5, 12, -1, 1, 10000, 202, 7,
                203, 3, 6, 8, 1, 10000, 302, -1, 14, 5, 400, 313, 14, 0, 1, 202, 7, 203, 3, 6, 5, 311, 12, 5, 1, 10000,
                302, -1, 10, 5, 400, 313, 10, 0, 1, 310, -1, 185, 186, 5, 350, 1, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5,
                400, 313, 7, 0, 1, 2, 44, 0, 1, 1, 2, 350, 1, 1, 1, 310, -1, 265, 266, 5, 50, 0, 5, 49, 0, 5, 52, 2, 5,
                57, 1, 5, 55, 2, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1, 310, -1, 267, 196, 5, 52, 0,
                5, 51, 0, 5, 54, 2, 5, 53, 1, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1, 10, 48, 0, 5,
                310, -1, 267, 196, 1, 202, 7, 203, 3, 6, 7, 311, 5, 7, 1, 10000, 304, 2, 1, 1, 302, -1, 6, 5, 400, 313,
                6, 0, 1, 2, 12, 5, 1, 1, 10, 54, 0, 1, 1, 302, -1, 6, 5, 400, 313, 6, 0, 1, 5, 48, 1, 5, 12, -1, 5, 305,
                0, 1, 10000, 302, -1, 3, 5, 400, 313, 3, 0, 1, 310, -1, 181, 182, 1, 10000, 310, -1, 187, 188, 1, 10000,
                310, -1, 183, 184, 1, 10000, 302, -1, 6, 5, 400, 313, 6, 0, 1, 202, 7, 203, 3, 6, 6, 311, 7, 6, 1,
                10000, 302, -1, 1, 5, 400, 313, 1, 0, 1, 310, -1, 271, 272, 5, 59, 0, 5, 60, 0, 300, 17, 1, 10000, 302,
                -1, 12, 5, 400, 313, 12, 0, 1, 310, -1, 197, 198, 1, 10000, 302, -1, 8, 5, 400, 313, 8, 0, 1, 310, -1,
                199, 200, 1, 10000, 302, -1, 6, 5, 400, 313, 6, 0, 1, 310, -1, 255, 256, 5, 33, 0, 300, 19, 1, 10000,
                302, -1, 9, 5, 400, 313, 9, 0, 1, 310, -1, 257, 258, 5, 29, 0, 300, 5, 1, 10000, 302, -1, 7, 5, 400,
                313, 7, 0, 1, 310, -1, 263, 264, 5, 44, 0, 300, 3, 1, 10000, 304, 2, 1, 1, 2, 12, 2, 1, 1, 5, 304, 3, 5,
                303, 0, 5, 302, 0, 5, 12, -1, 1, 10000, 304, 2, 1, 1, 2, 12, 3, 1, 1, 5, 304, 3, 5, 303, 0, 5, 302, 0,
                5, 12, -1, 1, 10000, 0, 1, 10000, 2, 28, 0, 14, 302, -1, 12, 5, 400, 313, 12, 0, 1, 310, -1, 273, 53, 1,
                302, -1, 12, 5, 400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 5, 311, 1, 5, 1, 10000, 302, -1, 4, 5, 400, 313,
                4, 0, 1, 202, 7, 203, 3, 6, 6, 311, 4, 6, 2, 299, 0, 6, 5, 62, 0, 5, 61, 0, 1, 10000, 302, -1, 9, 5,
                400, 313, 9, 0, 1, 202, 7, 203, 3, 6, 9, 311, 4, 9, 2, 299, 0, 6, 5, 61, 0, 5, 62, 0, 1, 10000, 302, -1,
                4, 5, 400, 313, 4, 0, 1, 202, 7, 203, 3, 6, 8, 311, 9, 8, 1, 10000, 302, -1, 34, 5, 400, 313, 34, 0, 1,
                202, 7, 203, 3, 6, 10, 311, 4, 10, 1, 10000, 302, -1, 7, 5, 400, 313, 7, 0, 1, 5, 76, 2, 5, 77, 1, 2,
                299, 1, 6, 5, 76, 0, 5, 77, 0, 202, 7, 203, 3, 6, 11, 311, 5, 11, 1, 10000, 302, -1, 5, 5, 400, 313, 5,
                0, 1, 202, 7, 203, 3, 6, 10, 311, 7, 10, 1, 10000, 302, -1, 6, 5, 400, 313, 6, 0, 1, 202, 7, 203, 3, 6,
                12, 311, 7, 12, 1, 10000, 302, -1, 7, 5, 400, 313, 7, 0, 1, 202, 7, 203, 3, 6, 10, 311, 6, 10, 1, 10000,
                302, -1, 0, 5, 400, 313, 0, 0, 1, 310, 7, 204, 208, 5, 299, 1, 1, 10000, 304, 3, 1, 1, 302, -1, 19, 5,
                400, 313, 19, 0, 1, 302, -1, -1, 1, 1, 2, 12, 15, 1, 1, 5, 65, 0, 5, 66, 2, 5, 67, 1, 300, 11, 5, 12,
                11, 310, -1, 93, 94, 1, 10000, 302, -1, 8, 5, 400, 313, 8, 0, 1, 310, -1, 211, 212, 1, 10000, 302, -1,
                8, 5, 400, 313, 8, 0, 1, 310, -1, 211, 212, 1, 10000, 1, 10000, 302, -1, 20, 5, 400, 313, 20, 0, 1, 310,
                0, 219, 220, 1, 10000, 302, -1, 23, 5, 400, 313, 23, 0, 1, 5, 75, 0, 5, 74, 0, 300, 9, 1, 10000, 302,
                -1, 21, 5, 400, 313, 21, 0, 1, 10, 332, 0, 5, 310, 7, 273, 229, 1, 310, 7, 273, 230, 1, 10000, 302, -1,
                10, 5, 400, 313, 10, 0, 1, 310, 4, 273, 295, 5, 334, 1, 1, 10000, 302, -1, 17, 5, 400, 313, 17, 0, 1,
                310, -1, 221, 222, 1, 10000, 302, -1, 5, 5, 400, 313, 5, 0, 1, 310, -1, 223, 224, 1, 10000, 302, -1, 5,
                5, 400, 313, 5, 0, 1, 310, -1, 225, 226, 1, 10000, 302, -1, 5, 5, 400, 313, 5, 0, 1, 310, -1, 225, 228,
                1, 10000, 302, -1, 9, 5, 400, 313, 9, 0, 1, 2, 336, 1, 5, 310, -1, -1, 242, 1, 2, 338, 1, 5, 310, -1,
                273, 241, 1, 202, 7, 203, 3, 6, 15, 311, 0, 15, 1, 10000, 1, 10000, 302, -1, 8, 5, 400, 313, 8, 0, 1,
                202, 7, 203, 3, 6, 13, 311, 0, 13, 1, 10000, 302, -1, 0, 5, 400, 313, 0, 0, 1, 202, 7, 203, 3, 6, 10,
                311, 8, 10, 1, 10000, 302, -1, 4, 5, 400, 313, 4, 0, 1, 202, 7, 203, 3, 6, 9, 311, 34, 9, 1, 10000, 202,
                7, 203, 3, 6, 10, 311, 0, 10, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1, 202, 7, 203, 3,
                6, 14, 311, 0, 14, 1, 10000, 302, -1, 0, 5, 400, 313, 0, 0, 1, 202, 7, 203, 3, 6, 13, 311, 7, 13, 1,
                10000, 302, -1, 21, 5, 400, 313, 21, 0, 1, 10, 334, 1, 12, 5, 343, 0, 5, 344, 0, 5, 345, 1, 5, 346, 2,
                202, 7, 203, 3, 6, 16, 311, 0, 16, 1, 10000, 302, -1, 0, 5, 400, 313, 0, 0, 1, 202, 7, 203, 3, 6, 15,
                311, 21, 15, 1, 10000, 302, -1, 12, 5, 400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 17, 311, 12, 17, 1, 10000,
                302, -1, 12, 5, 400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 16, 311, 12, 16, 10, 339, 4, 4, 310, -1, 273,
                311, 1, 10000, 302, -1, 10, 5, 400, 313, 10, 0, 1, 202, 7, 203, 3, 6, 12, 311, 9, 12, 1, 10000, 302, -1,
                25, 5, 400, 313, 25, 0, 1, 10, 340, 0, 8, 310, 9, 2, 288, 400, 304, 1, 1, 1, 5, 340, 1, 10, 340, 1, 9,
                202, 7, 203, 9, 6, 18, 5, 340, 0, 1, 10000, 302, -1, 13, 5, 400, 313, 13, 0, 1, 10, 330, 0, 5, 310, 5,
                213, 214, 1, 310, 5, 215, 216, 1, 10000, 302, -1, 22, 5, 400, 313, 22, 0, 1, 10, 335, 1, 5, 310, 8, 234,
                238, 1, 310, 8, 234, 235, 5, 335, 1, 1, 10000, 2, 12, 16, 1, 1, 302, -1, 22, 5, 400, 313, 22, 0, 1, 5,
                12, -1, 5, 316, 0, 5, 335, 1, 5, 336, 1, 310, 8, 234, 239, 310, 8, 234, 240, 5, 112, 2, 1, 10000, 302,
                -1, 13, 5, 400, 313, 13, 0, 1, 2, 12, 12, 1, 1, 302, -1, -1, 5, 400, 313, 6, 0, 1, 5, 12, -1, 5, 312, 0,
                300, 7, 5, 330, 1, 5, 307, 3, 310, -1, 217, 218, 5, 65, 2, 1, 10000, 302, -1, 15, 5, 400, 313, 15, 0, 1,
                10, 150, 0, 5, 310, 6, 273, 384, 1, 10, 150, 1, 5, 310, 6, 273, 244, 1, 10, 150, 2, 5, 310, 6, 273, 247,
                1, 10, 150, 3, 18, 10, 338, 1, 5, 310, -1, 273, 253, 1, 310, -1, 273, 249, 310, -1, 273, 251, 1, 10000,
                1, 10000, 302, -1, 15, 5, 400, 313, 15, 0, 1, 10, 12, 18, 37, 5, 328, 1, 5, 12, -1, 5, 318, 0, 17, 150,
                1, 10, 150, 3, 16, 5, 329, 1, 310, 6, 273, 248, 310, 6, 273, 249, 310, 6, 273, 251, 1, 310, 6, 273, 383,
                1, 10, 12, 7, 41, 5, 12, -1, 5, 307, 0, 17, 150, 2, 10, 150, 3, 20, 5, 329, 1, 310, -1, 273, 246, 310,
                6, 273, 382, 310, 6, 273, 249, 310, 6, 273, 251, 1, 310, -1, 273, 246, 310, 6, 273, 247, 1, 1, 10000,
                304, 1, 1, 1, 302, -1, 14, 5, 400, 313, 14, 0, 1, 2, 329, 1, 5, 310, -2, 273, 250, 1, 10, 341, 0, 7,
                310, -2, 273, 251, 5, 341, 1, 10, 341, 1, 9, 202, 7, 203, 11, 6, 19, 5, 341, 0, 1, 10000, 1, 10000, 1,
                10000, 303, -1, 1, 1, 302, -1, 11, 5, 400, 313, 11, 0, 1, 310, -1, 261, 262, 5, 43, 0, 300, 18, 1,
                10000, 304, -1, 1, 1, 11, 12, 11, 1, 1, 302, -1, 21, 5, 400, 313, 21, 0, 1, 5, 12, -1, 5, 311, 0, 300,
                16, 5, 332, 1, 310, 7, 273, 231, 1, 10000, 302, -1, 44, 5, 400, 313, 44, 0, 1, 5, 95, 0, 300, 12, 1,
                10000, 302, -1, 11, 5, 400, 313, 11, 0, 1, 5, 101, 0, 5, 100, 0, 300, 20, 1, 10000, 302, -1, 4, 5, 400,
                313, 4, 0, 1, 5, 103, 0, 5, 102, 0, 300, 14, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1,
                12, 12, 14, 21, 5, 12, -1, 5, 314, 0, 300, 13, 5, 106, 1, 5, 104, 0, 5, 105, 0, 310, -1, 273, 297, 1,
                10000, 310, -1, 273, 296, 1, 10000, 310, 9, 278, 286, 5, 340, 2, 300, 15, 202, 7, 203, 3, 6, 10, 311,
                25, 10, 1, 10000, 310, 9, 278, 287, 202, 7, 203, 3, 6, 10, 311, 25, 10, 1, 10000, 310, -1, 273, 281,
                310, 6, 273, 282, 310, 6, 273, 280, 5, 341, 2, 5, 338, 1, 202, 7, 203, 3, 6, 13, 311, 14, 13, 1, 10000,
                310, -1, 279, 283, 5, 341, 1, 202, 7, 203, 3, 6, 13, 311, 14, 13, 1, 10000, 310, -1, 273, 289, 401, 202,
                7, 203, 3, 6, 13, 311, 7, 13, 5, 312, 0, 5, 12, -1, 2, 330, 1, 3, 5, 95, 3, 1, 10000, 310, -1, 278, 291,
                310, -1, 278, 292, 5, 342, 2, 5, 108, 2, 5, 109, 1, 202, 7, 203, 3, 6, 16, 311, 14, 16, 1, 10000, 310,
                -1, 279, 293, 202, 7, 203, 3, 6, 16, 311, 14, 16, 1, 10000, 304, 0, 1, 1, 10, 342, 2, 5, 310, -1, 273,
                294, 1, 302, -1, 14, 5, 400, 313, 14, 0, 1, 2, 342, 1, 5, 310, -1, 273, 290, 1, 5, 342, 1, 202, 7, 203,
                10, 6, 21, 5, 342, 1, 1, 10000, 302, -1, 8, 5, 400, 313, 8, 0, 1, 310, 4, 273, 298, 1, 10000, 202, 7,
                203, 2, 6, 2, 1, 10000, 202, 7, 203, 2, 6, 3, 1, 10000, 202, 7, 203, 2, 6, 23, 1, 10000, 202, 7, 203, 0,
                1, 10000, 2, 1, 1, 10, 5, 1, 1, 5, 200, 1, 5, 201, 0, 1, 5, 1, 0, 5, 200, 0, 5, 201, 1, 1, 10000, 2, 2,
                1, 10, 5, 2, 1, 5, 202, 1, 5, 203, 0, 1, 5, 2, 0, 5, 202, 0, 5, 203, 1, 1, 10000, 202, 7, 203, 2, 6, 1,
                1, 10000, 303, -1, 1, 1, 302, -1, 19, 5, 400, 313, 19, 0, 1, 300, 22, 310, -1, 300, 301, 5, 114, 0, 5,
                113, 0, 1, 10000, 303, -1, 1, 1, 302, -1, 13, 5, 400, 313, 13, 0, 1, 300, 23, 310, -1, 300, 302, 5, 116,
                0, 5, 115, 0, 1, 10000, 2, 347, 1, 3, 5, 12, 22, 2, 347, 0, 4, 310, -1, 303, 304, 1, 10000, 2, 348, 1,
                3, 5, 12, 23, 2, 348, 0, 4, 310, -1, 303, 305, 1, 10000, 302, 1, 14, 5, 400, 313, 14, 0, 1, 10, 12, 22,
                7, 202, 7, 203, 11, 6, 19, 1, 10, 12, 23, 7, 202, 7, 203, 11, 6, 19, 1, 1, 10000, 10, 348, 1, 3, 5, 117,
                2, 5, 12, -1, 5, 347, 1, 310, -1, 303, 304, 202, 7, 203, 3, 6, 13, 311, 14, 13, 1, 10000, 10, 347, 1, 3,
                5, 117, 2, 5, 12, -1, 5, 348, 1, 310, -1, 303, 305, 202, 7, 203, 3, 6, 13, 311, 14, 13, 1, 10000, 302,
                -1, 4, 5, 400, 313, 4, 0, 1, 310, -1, 273, 254, 300, 8, 5, 93, 0, 5, 92, 0, 1, 10000, 304, 1, 1, 1, 302,
                -1, 10, 5, 400, 313, 10, 0, 1, 10, 12, 8, 12, 310, -1, 273, 306, 5, 12, -1, 5, 308, 0, 13, 339, 10, 12,
                9, 12, 310, -1, 273, 307, 5, 12, -1, 5, 309, 0, 13, 339, 10, 12, 19, 12, 310, -1, 273, 308, 5, 12, -1,
                5, 319, 0, 13, 339, 10, 12, 20, 12, 310, -1, 273, 309, 5, 12, -1, 5, 320, 0, 13, 339, 10, 339, 4, 16,
                310, -1, 273, 310, 5, 111, 2, 5, 110, 1, 5, 346, 0, 5, 345, 0, 1, 10000, 2, 340, 1, 17, 310, 0, 273,
                312, 310, 4, 273, 313, 310, 0, 273, 314, 5, 340, 1, 400, 1, 202, 7, 203, 14, 6, 26, 1, 10000, 15, 202,
                7, 203, 3, 1, 10000, 16, 312, 1, 1, 4, 312, 2, 2, 4, 312, 3, 3, 4, 312, 0, 0, 4, 202, 7, 203, 3, 6, 4,
                14, 1, 10000, 5, 1, 1, 5, 200, 1, 5, 201, 0, 202, 7, 203, 1, 6, 20, 314, 1, 10000, 5, 1, 0, 5, 200, 0,
                5, 201, 1, 202, 7, 203, 1, 6, 20, 1, 10000, 10, 341, 0, 10, 5, 341, 1, 5, 120, 0, 5, 121, 1, 1, 10, 341,
                1, 10, 5, 341, 2, 5, 121, 0, 5, 122, 1, 1, 10, 341, 2, 10, 5, 341, 3, 5, 122, 0, 202, 7, 203, 2, 6, 1,
                1, 1};
        unusedShort = 0;
        scriptOpValue = 0;
        scriptVarA = 0;
        scriptVarB = 0;
        scriptJump = 0;
        scriptCurrentOp = 0;
        savedState = 0;
        cursorX = 0;
        cursorPixelX = 0;
        cursorPixelY = 0;
        pressRepeat = 0;
        cursor = new Cursor();
        hotspot = 0;
        pathDirection = 4;
        activeChar = 0;
        moveState = 0;
        heroes = new Actor[4];
        charX = new int[4];
        charY = new int[4];
        charScreens = new int[4];
        iconPlayer = null;
        iconMenu = null;
        iconWalk = null;
        icons = new Actor[11];
        charMenuOpen = false;
        menuSelection = 0;
        pendingChar = -1;
        switchNode = NODE_NONE;
        // Must be assigned before the three queue arrays below, which take their length from it.
        MAX_QUEUE = 10;
        msgTitleText = "";
        msgBodyText = "";
        msgHead = new int[MAX_QUEUE];
        msgTitle = new int[MAX_QUEUE];
        msgBody = new int[MAX_QUEUE];
        messageIndex = -1;
        msgCount = 0;
        columnCounts = new short[3];
    }

    public MoominGame() {
        // Passing false keeps key events flowing, so keyPressed and keyReleased are called;
        // updateKeys works only from the bits they set.
        super(false);
        heldItemIcon = new Actor();
        stringData = null;
        pathDx = 0;
        pathDy = 0;
        charAnims = new SpriteBank(10, "chars/");
        puzzleGrid = new short[3][3];
        setFullScreenMode(true);
        // Must be in place before run calls init, because init and the static helpers go through
        // instance.
        instance = this;
    }

    public static void log(String message) {}

    /**
     * Writes or reads a 410-byte record. Bytes 0..399 hold scriptVars, 401 the active character
     * and 402..405 the screen of each character; the other bytes stay zero. The first record found
     * is overwritten if there is one, otherwise a new record is added. The result is false on any
     * exception, and the store is closed in every case.
     */
    static final boolean saveOrLoad(boolean save) {
        RecordStore store = null;
        try {
            // Opening with create set to true means a load on a device with no store makes an
            // empty one. The load then fails at nextRecordId instead of at the open.
            store = RecordStore.openRecordStore("MoominAdventures_S60", true);
            System.err.println(new StringBuffer().append("recSize: ").append(store.getSize()).toString());
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[410];
                for (int index = 0; index < 400; index++) {
                    data[index] = scriptVars[index];
                }
                log(new StringBuffer().append("Salvam current screen = ").append(currentScreen).toString());
                // The character index and the screens are stored as single bytes, so values above
                // 127 would come back negative.
                data[401] = (byte) activeChar;
                data[402] = (byte) charScreens[0];
                data[403] = (byte) charScreens[1];
                data[404] = (byte) charScreens[2];
                data[405] = (byte) charScreens[3];
                try {
                    if (enumeration.hasNextElement()) {
                        store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                    } else {
                        store.addRecord(data, 0, data.length);
                    }
                    // Marks that a save exists, the same flag init sets from hasSave.
                    scriptVars[3] = 1;
                } catch (Exception e) {
                    System.err.println(new StringBuffer().append("ERROR: could not save record ")
                            .append(e.getMessage()).toString());
                    return false;
                }
            } else {
                try {
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    // A record shorter than 100 bytes is rejected before anything is copied, so
                    // the game state is left as it was.
                    if (record.length < 100) {
                        return false;
                    }
                    for (int index = 0; index < 400; index++) {
                        scriptVars[index] = record[index];
                    }
                    activeChar = record[401];
                    // Setting currentScreen to -1 makes the next state 7 step see nextScreen as
                    // different and load the saved character's screen, even if the number matches
                    // the screen already loaded.
                    currentScreen = -1;
                    charScreens[0] = record[402];
                    charScreens[1] = record[403];
                    charScreens[2] = record[404];
                    charScreens[3] = record[405];
                    nextScreen = charScreens[activeChar];
                } catch (InvalidRecordIDException e) {
                    System.err.println("ERROR: failed to find the record");
                    // nextRecordId throws InvalidRecordIDException when the enumeration has no
                    // record, which is how a load from an empty store ends here with false.
                    enumeration.reset();
                    return false;
                }
            }
        } catch (Exception e) {
            System.err.println(new StringBuffer().append("ERROR: failed writing/loading RMS ").append(e).toString());
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                System.err.println("ERROR: failed closing RMS");
            }
        }
        return true;
    }

    /**
     * Appends a message and drops it without notice when MAX_QUEUE messages are already waiting.
     * Only the first message of a batch is prepared here: its title and body are fetched and the
     * body is wrapped to 156 pixels, and messageIndex goes to 0, which opens the box.
     * updateMessage prepares each later one when the player moves on.
     */
    public static void queueMessage(int head, int title, int body) {
        if (msgCount == MAX_QUEUE) {
            return;
        }
        msgHead[msgCount] = head;
        msgTitle[msgCount] = title;
        msgBody[msgCount] = body;
        msgCount++;
        if (msgCount == 1) {
            msgTitleText = getText(msgTitle[0]);
            msgBodyText = fontRenderer.wrapText(getText(msgBody[0]), 156);
            messageIndex = 0;
        }
    }

    /**
     * Clears only this frame's edges. heldKeys and keyBits stay as they are, so a key that is
     * still down does not count as pressed again on the next frame.
     */
    public static void clearKeys() {
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Debug view of the screen's node graph. Each node is drawn as a filled square of nodeSize
     * with its number, any non-zero flag is written above it, and a line is drawn to every node
     * with a positive distance entry.
     */
    void drawNodeGraph(Graphics graphics) {
        for (int node = 0; node < Screen.nodeCount; node++) {
            graphics.setColor(255);
            graphics.fillRect(Screen.nodeX[node] - Screen.nodeSize / 2, Screen.nodeY[node] - Screen.nodeSize / 2,
                    Screen.nodeSize, Screen.nodeSize);
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append("n").append(node).toString(), Screen.nodeX[node],
                    Screen.nodeY[node], 0);
            if (Screen.nodeFlags[node] != 0) {
                graphics.drawString(new StringBuffer().append("f").append(Screen.nodeFlags[node]).toString(),
                        Screen.nodeX[node], Screen.nodeY[node] - Screen.nodeSize / 2, 0);
            }
            for (int other = 0; other < Screen.nodeCount; other++) {
                if (Screen.nodeDistances[node][other] > 0) {
                    graphics.setColor(16711680);
                    graphics.drawLine(Screen.nodeX[node], Screen.nodeY[node], Screen.nodeX[other], Screen.nodeY[other]);
                }
            }
        }
    }

    /**
     * Tile v is drawn with level.actors[10 + v], with the first grid index as the column. For
     * example, the tile at [2][0] is drawn at x 99, y 48, and the empty cell (0) is skipped.
     */
    void drawPuzzle() {
        level.draw(true);
        screenGraphics.setClip(0, 0, 176, 220);
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                if (puzzleGrid[column][row] > 0) {
                    level.actors[10 + puzzleGrid[column][row]].setPosition(49 + column * 25, 48 + row * 25);
                    level.actors[10 + puzzleGrid[column][row]].draw(screenGraphics, instance.uiAnims);
                }
            }
        }
        fontRenderer.drawText(screenGraphics, 88, 135, "press 0 to exit", BitmapFont.ALIGN_CENTER);
    }

    /**
     * Looks up a string by id. The string's start is read as a little-endian offset from chars
     * 2×id and 2×id+1; for example, id 3 uses chars 6 and 7. Adding 770 (385 × 2) makes that
     * offset count from the end of the offset table. Text is then copied up to a NUL char: a
     * backslash followed by n becomes a newline, and a backslash is never copied itself. Ids
     * outside 0..384 give "Invalid String ID".
     */
    String getString(int id) {
        String text = "";
        if (id >= 0 && id < 385) {
            // The data starts with a table of 385 little-endian 16-bit offsets
            int offset = (stringData.charAt((id << 1) + 1) << 8) + stringData.charAt(id << 1) + 770;
            char current = '\0';
            do {
                char previous = current;
                current = stringData.charAt(offset);
                if (current == 'n' && previous == '\\') {
                    text = new StringBuffer().append(text).append('\n').toString();
                } else if (current != '\0' && current != '\\') {
                    text = new StringBuffer().append(text).append(current).toString();
                }
                offset++;
            } while (current != '\0');
            return text;
        }
        return "Invalid String ID";
    }

    // Grows a shortest-path tree from 'to' until 'from' is reached; returns the node after 'from' on the way to 'to'
    int findNextNode(int from, int to) {
        int visitedCount = 1;
        byte[] visited = new byte[Screen.nodeCount];
        int[] distances = new int[Screen.nodeCount];
        for (int node = 0; node < Screen.nodeCount; node++) {
            visited[node] = 0;
            distances[node] = -1;
        }
        // The tree grows from the destination, so the parent recorded for each node is its next
        // step toward 'to'. That is why the parent of 'from' is the answer.
        distances[to] = 0;
        visited[to] = 1;
        while (visitedCount < Screen.nodeCount) {
            // Each round scans all edges from visited nodes to unvisited ones and keeps the one
            // with the smallest total distance from 'to'. Example: edges 0–1 and 1–2 of length 5,
            // from 0 to 2: round one adds node 1 (5, parent 2), round two adds node 0 (10, parent
            // 1), so the result is 1.
            int bestDistance = 100000;
            int bestNode = NODE_NONE;
            int bestParent = NODE_NONE;
            for (int node = 0; node < Screen.nodeCount; node++) {
                if (visited[node] == 1) {
                    for (int next = 0; next < Screen.nodeCount; next++) {
                        if (Screen.nodeDistances[node][next] > 0 && visited[next] == 0) {
                            int distance = distances[node] + Screen.nodeDistances[node][next];
                            if (distance < bestDistance) {
                                // Only the winning candidate of a round keeps a distance; a
                                // candidate that is beaten has its distance set back to -1.
                                if (bestNode != NODE_NONE) {
                                    distances[bestNode] = -1;
                                }
                                bestDistance = distance;
                                bestNode = next;
                                distances[next] = distance;
                                bestParent = node;
                            }
                        }
                    }
                }
            }
            visited[bestNode] = 1;
            if (bestNode == from) {
                return bestParent;
            }
            // The visited count is rebuilt from scratch each round rather than kept as a running
            // count.
            visitedCount = 0;
            for (int node = 0; node < Screen.nodeCount; node++) {
                visitedCount += visited[node];
            }
        }
        log("Assertion failed la findNextNode(nodul cerut nu exista sau e izolat) return 0");
        // Reached when 'from' is never added to the tree, which includes from == to, because 'to'
        // starts out visited. updateWalk and updateGrook only call this with two different nodes.
        return 0;
    }

    /**
     * Returns the first character, in index order 0 to 3, whose 20 by 45 pixel box contains the
     * point. The box spans 10 pixels either side of the character's x and 45 pixels above its y,
     * and -1 means no hit.
     */
    int characterAt(int x, int y) {
        if (isInside(x, y, (charX[0] >> 8) - 10, (charY[0] >> 8) - 45, 20, 45)) {
            return 0;
        }
        if (isInside(x, y, (charX[1] >> 8) - 10, (charY[1] >> 8) - 45, 20, 45)) {
            return 1;
        }
        if (isInside(x, y, (charX[2] >> 8) - 10, (charY[2] >> 8) - 45, 20, 45)) {
            return 2;
        }
        if (isInside(x, y, (charX[3] >> 8) - 10, (charY[3] >> 8) - 45, 20, 45)) {
            return 3;
        }
        return -1;
    }

    // Maps a key code (soft/game keys and the digit keys) to its key bit
    private long keyMask(int keyCode) {
        // A key code with no mapping returns 0, so pressing or releasing it leaves keyBits
        // unchanged.
        switch (keyCode) {
            case Constants.KEY_SOFT_RIGHT:
                return KEY_MASK_SOFT_RIGHT;
            case Constants.KEY_SOFT_LEFT:
                return KEY_MASK_SOFT_LEFT;
            case Constants.KEY_FIRE:
                return KEY_MASK_FIRE;
            case Constants.KEY_RIGHT:
                return KEY_MASK_RIGHT;
            case Constants.KEY_LEFT:
                return KEY_MASK_LEFT;
            case Constants.KEY_DOWN:
                return KEY_MASK_DOWN;
            case Constants.KEY_UP:
                return KEY_MASK_UP;
            case Constants.KEY_POUND:
                return KEY_MASK_POUND;
            case Constants.KEY_STAR:
                return KEY_MASK_STAR;
            case Constants.KEY_NUM0:
                return KEY_MASK_NUM0;
            case Constants.KEY_NUM1:
                return KEY_MASK_NUM1;
            case Constants.KEY_NUM2:
                return KEY_MASK_NUM2;
            case Constants.KEY_NUM3:
                return KEY_MASK_NUM3;
            case Constants.KEY_NUM4:
                return KEY_MASK_NUM4;
            case Constants.KEY_NUM5:
                return KEY_MASK_NUM5;
            case Constants.KEY_NUM6:
                return KEY_MASK_NUM6;
            case Constants.KEY_NUM7:
                return KEY_MASK_NUM7;
            case Constants.KEY_NUM8:
                return KEY_MASK_NUM8;
            case Constants.KEY_NUM9:
                return KEY_MASK_NUM9;
            default:
                return 0L;
        }
    }

    /**
     * Reports whether the record store can be opened without creating it. An existing store counts
     * as a save even if it holds no record.
     */
    static final boolean hasSave() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MoominAdventures_S60", false);
            System.err.println(new StringBuffer().append("hasRMS recSize: ").append(store.getSize()).toString());
        } catch (Exception e) {
            System.err.println(new StringBuffer().append("hasRMS ERROR: failed writing/loading RMS ").append(e)
                    .toString());
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.err.println("ERROR: failed closing RMS");
        }
        return true;
    }

    /**
     * Clearing the edges on hide stops a press made just before an interruption from being acted
     * on after the game resumes.
     */
    protected void hideNotify() {
        isPaused = true;
        clearKeys();
    }

    public void setSkipFrames(int frames) {
        skipFrames = frames;
    }

    /**
     * Restarts the game variables. Everything except the settings bytes is zeroed, the held item
     * is set to -1, the script start table is rebuilt and the starting values below are written.
     * Indexes not listed here stay 0.
     */
    public static void resetScriptVars() {
        loopIndex = 0;
        while (loopIndex < 400) {
            // Variables 1, 2 and 200-203 hold settings and survive a reset
            if (loopIndex != 2 && loopIndex != 1 && loopIndex != 201 && loopIndex != 200 && loopIndex != 203
                    && loopIndex != 202) {
                scriptVars[loopIndex] = 0;
            }
            loopIndex++;
        }
        // -1 in variable 12 means no item is held; updateHeldItem copies it into heldItem every
        // frame.
        scriptVars[12] = -1;
        scriptCount = 0;
        loopIndex = 0;
        // Every script starts with the 10000 marker
        while (loopIndex < scriptCode.length) {
            if (scriptCode[loopIndex] == OP_BEGIN) {
                scriptOffsets[scriptCount++] = (short) loopIndex;
            }
            loopIndex++;
        }
        // Starting values for individual game variables. Variable 26 is written twice, and the
        // later value, 3, is the one that stands.
        scriptVars[27] = 0;
        scriptVars[20] = 3;
        scriptVars[21] = 0;
        scriptVars[22] = 0;
        scriptVars[25] = 2;
        scriptVars[23] = 1;
        scriptVars[26] = 2;
        scriptVars[30] = 2;
        scriptVars[32] = 3;
        scriptVars[26] = 3;
        scriptVars[29] = 0;
        scriptVars[28] = 1;
        scriptVars[31] = 2;
        scriptVars[33] = 3;
        scriptVars[35] = 2;
        scriptVars[36] = 0;
        scriptVars[37] = 2;
        scriptVars[38] = 1;
        scriptVars[39] = 2;
        scriptVars[40] = 1;
        scriptVars[41] = 2;
        scriptVars[42] = 2;
        scriptVars[43] = 3;
        scriptVars[44] = 3;
        scriptVars[45] = 2;
        scriptVars[46] = 0;
        scriptVars[47] = 2;
        scriptVars[48] = 0;
        scriptVars[49] = 1;
        scriptVars[50] = 2;
        scriptVars[51] = 1;
        scriptVars[52] = 0;
        scriptVars[53] = 0;
        scriptVars[54] = 0;
        scriptVars[55] = 0;
        scriptVars[56] = 0;
        scriptVars[57] = 0;
        scriptVars[350] = 0;
        scriptVars[58] = 2;
        scriptVars[59] = 1;
        scriptVars[60] = 2;
        scriptVars[62] = 1;
        scriptVars[61] = 2;
        scriptVars[67] = 0;
        scriptVars[66] = 0;
        scriptVars[69] = 1;
        scriptVars[68] = 2;
        scriptVars[65] = 0;
        scriptVars[70] = 1;
        scriptVars[71] = 2;
        scriptVars[74] = 2;
        scriptVars[75] = 1;
        scriptVars[76] = 2;
        scriptVars[77] = 1;
        scriptVars[332] = 0;
        scriptVars[331] = 0;
        scriptVars[87] = 2;
        scriptVars[86] = 1;
        scriptVars[88] = 0;
        scriptVars[92] = 1;
        scriptVars[93] = 2;
        scriptVars[95] = 3;
        scriptVars[100] = 1;
        scriptVars[101] = 2;
        scriptVars[102] = 1;
        scriptVars[103] = 2;
        scriptVars[343] = 1;
        scriptVars[344] = 2;
        scriptVars[334] = 0;
        scriptVars[104] = 1;
        scriptVars[105] = 2;
        scriptVars[106] = 0;
        scriptVars[107] = 0;
        scriptVars[108] = 0;
        scriptVars[109] = 0;
        scriptVars[111] = 0;
        scriptVars[110] = 0;
        scriptVars[346] = 0;
        scriptVars[345] = 0;
        scriptVars[113] = 1;
        scriptVars[114] = 2;
        scriptVars[115] = 1;
        scriptVars[116] = 2;
        scriptVars[340] = 0;
        scriptVars[328] = 0;
        scriptVars[330] = 0;
        scriptVars[338] = 0;
        scriptVars[329] = 0;
        scriptVars[120] = 1;
        scriptVars[150] = 0;
    }

    /**
     * Puts a character exactly on a node and makes it active. Because targetNode and currentNode
     * both become the node and moveState 0, no walk is pending afterwards.
     */
    void placeAtNode(int node, int charIndex) {
        activeChar = charIndex;
        charX[activeChar] = Screen.nodeX[node] << 8;
        charY[activeChar] = Screen.nodeY[node] << 8;
        targetNode = node;
        currentNode = node;
        moveState = 0;
    }

    /**
     * Character i has node i as its rest node, so each character on the screen goes back to its
     * own node. As a side effect, activeChar ends up as the highest index placed.
     */
    void resetCharactersOnScreen(int screen) {
        for (int index = 0; index < 4; index++) {
            if (charScreens[index] == screen) {
                placeAtNode(index, index);
            }
        }
    }

    /**
     * Order matters here. Graphics, sound, font and sprite data load first. Then the four heroes
     * use animations 0, 3, 6 and 9 (index × 3), and the string table loads. resetScriptVars then
     * builds the script table before the setting variables are given their first values. The game
     * starts on screen 25 in state 13, timed from splashStart.
     */
    public void init() {
        backBuffer = Image.createImage(176, 176);
        backGraphics = backBuffer.getGraphics();
        sfx = new MusicPlayer();
        fontRenderer.load("font1.png", "font1.ref");
        uiAnims.loadRefs("x.ref");
        uiAnims.loadFrames("x.chk");
        uiAnims.loadAnimations("x.anm");
        uiAnims.clearAll();
        uiAnims.loadFrameImages(0);
        uiAnims.loadFrameImages(1);
        uiAnims.loadFrameImages(2);
        charAnims.loadRefs("chars/Anim.ref");
        charAnims.loadFrames("chars/Anim.chk");
        charAnims.loadAnimations("chars/Anim.anm");
        charAnims.clearAll();
        for (int index = 0; index < 19; index++) {
            charAnims.loadFrameImages(index);
        }
        heroes[0] = new Actor(0, 0, 0);
        heroes[1] = new Actor(3, 0, 0);
        heroes[2] = new Actor(6, 0, 0);
        heroes[3] = new Actor(9, 0, 0);
        createIcons();
        instance.loadStringTable();
        prepareGame();
        resetScriptVars();
        // resetScriptVars keeps these variables, so the values here are only the defaults for the
        // first start.
        scriptVars[200] = 1;
        scriptVars[202] = 1;
        scriptVars[201] = 0;
        scriptVars[203] = 0;
        scriptVars[1] = 1;
        scriptVars[2] = 1;
        cursor.loadImage("cursor.png");
        heldItem = -1;
        currentScreen = 25;
        gameState = 13;
        level.loadScreen(currentScreen);
        splashStart = System.currentTimeMillis();
        // Variable 3 records whether a save exists.
        if (!hasSave()) {
            scriptVars[3] = 0;
        } else {
            scriptVars[3] = 1;
        }
    }

    public void createIcons() {
        iconPlayer = new Actor(15, 88, 220);
        iconMenu = new Actor(14, 0, 0);
        iconWalk = new Actor(13, 176, 0);
        icons[0] = new Actor(17, 12, 12);
        icons[1] = new Actor(16, 12, 12);
        icons[2] = new Actor(12, 12, 12);
        icons[3] = new Actor(18, 12, 12);
        icons[4] = new Actor(123, 12, 12);
        icons[5] = new Actor(124, 12, 12);
        icons[6] = new Actor(125, 12, 12);
        icons[7] = new Actor(126, 12, 12);
        icons[8] = new Actor(128, 12, 12);
        icons[9] = new Actor(129, 12, 12);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -11) {
            return;
        }
        // keyMask returns a long, but every mask fits below 2^16, so narrowing the result back to
        // int loses nothing.
        keyBits = (int) (keyBits | keyMask(keyCode));
    }

    protected void keyReleased(int keyCode) {
        long mask = keyMask(keyCode);
        // Clears the mask's bit even when the other key sharing that bit is still held.
        keyBits = (int) (keyBits & ~mask);
        // A released direction key stops the cursor acceleration
        if (mask == KEY_MASK_UP || mask == KEY_MASK_DOWN || mask == KEY_MASK_LEFT || mask == KEY_MASK_RIGHT) {
            pressRepeat = 0;
        }
    }

    /**
     * Reads the whole resource into stringData. ISO-8859-1 turns each byte into one char of the
     * same value, which keeps the byte offsets used by getString valid. On any failure the
     * exception is discarded and stringData stays as it was at that point, which is null when the
     * resource is missing.
     */
    void loadStrings(String path) {
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            if (stream == null) {
                throw new Exception(new StringBuffer().append("File Does Not Exist(").append(path).append(")").toString());
            }
            InputStreamReader reader = new InputStreamReader(stream, "ISO-8859-1");
            stringData = new StringBuffer();
            int read;
            while ((read = reader.read()) > -1) {
                stringData.append((char) read);
            }
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the active character one frame toward targetNode. When it stands on a node away from
     * the target, it picks the next node and a per-frame step of (pixel difference << 8) / edge
     * length, so the edge takes exactly that many frames. For example, 30 pixels over length 10
     * gives 768, which is 3 pixels per frame for 10 frames.
     */
    void updateWalk() {
        if (currentNode != targetNode && moveState != 1) {
            nextNode = findNextNode(currentNode, targetNode);
            moveDx = ((Screen.nodeX[nextNode] - Screen.nodeX[currentNode]) << 8) / Screen.nodeDistances[nextNode][currentNode];
            moveDy = ((Screen.nodeY[nextNode] - Screen.nodeY[currentNode]) << 8) / Screen.nodeDistances[nextNode][currentNode];
            moveRemaining = Screen.nodeDistances[nextNode][currentNode];
            moveState = 1;
            if (moveDx > 0) {
                heroes[activeChar].reset(activeChar * 3 + 2, heroes[activeChar].x, heroes[activeChar].y);
            } else {
                heroes[activeChar].reset(activeChar * 3 + 1, heroes[activeChar].x, heroes[activeChar].y);
            }
        }
        if (moveState == 1) {
            charX[activeChar] += moveDx;
            charY[activeChar] += moveDy;
            moveRemaining--;
            if (moveRemaining <= 0) {
                currentNode = nextNode;
                moveState = 0;
                // Arrival at the target runs the registered script. A -1 is passed through
                // harmlessly, because runScript ignores negative numbers.
                if (currentNode == targetNode) {
                    runScript(registeredScript);
                    registeredScript = -1;
                    heroes[activeChar].reset(activeChar * 3, heroes[activeChar].x, heroes[activeChar].y);
                    // Completes a deferred character switch. The new character appears on its own
                    // rest node and, when the switch node's flag is 0, then walks to where the
                    // previous character stood.
                    if (pendingChar != activeChar && pendingChar >= 0) {
                        activeChar = pendingChar;
                        placeAtNode(activeChar, activeChar);
                        pendingChar = -1;
                        if (Screen.nodeFlags[switchNode] == 0) {
                            setTarget(switchNode);
                        }
                    }
                }
            }
        }
    }

    void setTarget(int node) {
        targetNode = node;
    }

    /**
     * Moves the wandering figure of screen 14 one frame. When it comes within 20 pixels of the
     * active character, script 120 runs and the figure does not move that frame.
     */
    void updateGrook() {
        if (Constants.approxDistance((charX[activeChar] - pathX) >> 8, (charY[activeChar] - pathY) >> 8) < 20) {
            runScript(120);
            return;
        }
        if (grookNode != pathTarget && pathSteps <= 0) {
            grookNextNode = findNextNode(grookNode, pathTarget);
            log(new StringBuffer().append("FindGrookNextNode(").append(grookNode).append(",").append(pathTarget)
                    .append(") returned ").append(grookNextNode).toString());
            pathDx = ((Screen.nodeX[grookNextNode] - Screen.nodeX[grookNode]) << 8) / Screen.nodeDistances[grookNextNode][grookNode];
            pathDy = ((Screen.nodeY[grookNextNode] - Screen.nodeY[grookNode]) << 8) / Screen.nodeDistances[grookNextNode][grookNode];
            pathSteps = Screen.nodeDistances[grookNextNode][grookNode];
            if (pathDx > 0) {
                pathDirection = 5;
            } else {
                pathDirection = 4;
            }
        }
        if (pathSteps > 0) {
            pathX += pathDx;
            pathY += pathDy;
            pathSteps--;
            // On arrival the position snaps to the node's exact coordinates, so rounding in the
            // per-frame step does not build up from edge to edge.
            if (pathSteps <= 0) {
                grookNode = grookNextNode;
                pathX = Screen.nodeX[grookNode] << 8;
                pathY = Screen.nodeY[grookNode] << 8;
                while (grookNode == pathTarget) {
                    pathTarget = Math.abs(random.nextInt() % 48);
                }
            }
        }
    }

    /**
     * The cell puzzleGrid[puzzleGapY][puzzleGapX] is the empty one, with value 0. Each direction
     * copies the neighbouring tile into it and moves the empty cell there. Directions 0 and 2
     * lower or raise the first index, 1 and 3 the second; at a border the move is ignored.
     * drawPuzzle draws the first index as the horizontal position.
     */
    void slideTile(byte direction) {
        switch (direction) {
            case 0:
                if (puzzleGapY == 0) {
                    return;
                }
                puzzleGrid[puzzleGapY][puzzleGapX] = puzzleGrid[puzzleGapY - 1][puzzleGapX];
                puzzleGapY--;
                puzzleGrid[puzzleGapY][puzzleGapX] = 0;
                break;
            case 1:
                if (puzzleGapX == 0) {
                    return;
                }
                puzzleGrid[puzzleGapY][puzzleGapX] = puzzleGrid[puzzleGapY][puzzleGapX - 1];
                puzzleGapX--;
                puzzleGrid[puzzleGapY][puzzleGapX] = 0;
                break;
            case 2:
                if (puzzleGapY == 2) {
                    return;
                }
                puzzleGrid[puzzleGapY][puzzleGapX] = puzzleGrid[puzzleGapY + 1][puzzleGapX];
                puzzleGapY++;
                puzzleGrid[puzzleGapY][puzzleGapX] = 0;
                break;
            default:
                if (puzzleGapX == 2) {
                    return;
                }
                puzzleGrid[puzzleGapY][puzzleGapX] = puzzleGrid[puzzleGapY][puzzleGapX + 1];
                puzzleGapX++;
                puzzleGrid[puzzleGapY][puzzleGapX] = 0;
                break;
        }
    }

    /**
     * The back buffer is drawn first, then the mode's own layer, then any open message box on top.
     * States 0 and 6 get only the back buffer.
     */
    public void paint(Graphics graphics) {
        if (backBuffer == null) {
            return;
        }
        if (drawing) {
            return;
        }
        drawing = true;
        screenGraphics = graphics;
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        switch (gameState) {
            case 1:
                drawTitle();
                break;
            case 2:
                drawScene();
                break;
            case 3:
                drawWorld();
                break;
            case 4:
                drawStateFour();
                break;
            case 5:
                drawStateFive();
                break;
            case 7:
                drawLoading();
                break;
            case 8:
                drawMap();
                break;
            case 9:
                drawBoardGame();
                drawHud();
                break;
            case 10:
                drawPuzzle();
                drawHud();
                break;
            case 11:
                drawColumnGame();
                drawHud();
                break;
            case 12:
                drawIntro();
                break;
            case 13:
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 176, 220);
                level.draw(firstFrame);
                break;
            case 14:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                level.draw(firstFrame);
                break;
            default:
                break;
        }
        if (messageIndex != -1) {
            drawMessage();
        }
        drawing = false;
        // firstFrame stays true for the first paints after a state switch and is cleared only once
        // frameCount has passed 1.
        if (firstFrame && frameCount > 1L) {
            firstFrame = false;
        }
    }

    public void drawIntro() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
        level.draw(firstFrame);
    }

    /**
     * Board positions run past the 16 nodes of the screen and are shown modulo 16; for example,
     * position 20 is drawn at node 4. The two tokens are drawn 5 pixels apart in opposite
     * directions so they do not cover each other. The player's icon is then moved again to the
     * fixed portrait spot.
     */
    public static void drawBoardGame() {
        level.draw(true);
        screenGraphics.setClip(0, 0, 176, 220);
        icons[activeChar].setPosition(Screen.nodeX[playerPos % 16] - 5, Screen.nodeY[playerPos % 16] - 5);
        icons[activeChar].draw(screenGraphics, instance.charAnims);
        icons[9].setPosition(Screen.nodeX[enemyPos % 16] + 5, Screen.nodeY[enemyPos % 16] + 5);
        icons[9].draw(screenGraphics, instance.uiAnims);
        icons[activeChar].setPosition(46, 43);
        icons[activeChar].draw(screenGraphics, instance.charAnims);
        fontRenderer.drawText(screenGraphics, 65, 65, "Lives " + enemyLives, BitmapFont.ALIGN_LEFT);
        fontRenderer.drawText(screenGraphics, 65, 40, "Lives " + playerLives, BitmapFont.ALIGN_LEFT);
        fontRenderer.drawText(screenGraphics, 88, 115, "Level " + minigameRound, BitmapFont.ALIGN_CENTER);
        fontRenderer.drawText(screenGraphics, 88, 125, "Press 5 to play", BitmapFont.ALIGN_CENTER);
        fontRenderer.drawText(screenGraphics, 88, 135, "Press 0 to exit", BitmapFont.ALIGN_CENTER);
        if (!minigameTurn) {
            screenGraphics.setColor(65535);
            screenGraphics.drawRect(36, 57, 18, 20);
        } else {
            screenGraphics.setColor(65535);
            screenGraphics.drawRect(36, 34, 18, 18);
        }
        screenGraphics.setColor(16711680);
        screenGraphics.fillRoundRect(78, 88, 20, 20, 15, 15);
        screenGraphics.setColor(16777215);
        // Die face pips
        switch (minigameDie / 3 + 1) {
            case 1:
                screenGraphics.fillRect(86, 96, 4, 4);
                break;
            case 2:
                screenGraphics.fillRect(80, 90, 4, 4);
                screenGraphics.fillRect(92, 102, 4, 4);
                break;
            case 3:
                screenGraphics.fillRect(80, 90, 4, 4);
                screenGraphics.fillRect(86, 96, 4, 4);
                screenGraphics.fillRect(92, 102, 4, 4);
                break;
            case 4:
                screenGraphics.fillRect(80, 90, 4, 4);
                screenGraphics.fillRect(92, 102, 4, 4);
                screenGraphics.fillRect(80, 102, 4, 4);
                screenGraphics.fillRect(92, 90, 4, 4);
                break;
            case 5:
                screenGraphics.fillRect(80, 90, 4, 4);
                screenGraphics.fillRect(92, 102, 4, 4);
                screenGraphics.fillRect(80, 102, 4, 4);
                screenGraphics.fillRect(92, 90, 4, 4);
                screenGraphics.fillRect(86, 96, 4, 4);
                break;
            case 6:
                screenGraphics.fillRect(80, 90, 4, 4);
                screenGraphics.fillRect(92, 102, 4, 4);
                screenGraphics.fillRect(80, 102, 4, 4);
                screenGraphics.fillRect(92, 90, 4, 4);
                screenGraphics.fillRect(80, 96, 4, 4);
                screenGraphics.fillRect(92, 96, 4, 4);
                break;
            default:
                break;
        }
    }

    public void drawCharacters() {
        // Draw back to front: sort the four characters by their y position
        int[] order = new int[4];
        int[] ys = new int[4];
        for (int index = 0; index < 4; index++) {
            order[index] = index;
            ys[index] = charY[index];
        }
        // Each of the four rounds compares either the pairs (0,1) and (2,3) or the pair (1,2), in
        // turn. The y values and the character indices are swapped together.
        if (ys[0] > ys[1]) {
            int y = ys[0];
            ys[0] = ys[1];
            ys[1] = y;
            int swap = order[0];
            order[0] = order[1];
            order[1] = swap;
        }
        if (ys[2] > ys[3]) {
            int y = ys[2];
            ys[2] = ys[3];
            ys[3] = y;
            int swap = order[2];
            order[2] = order[3];
            order[3] = swap;
        }
        if (ys[1] > ys[2]) {
            int y = ys[1];
            ys[1] = ys[2];
            ys[2] = y;
            int swap = order[1];
            order[1] = order[2];
            order[2] = swap;
        }
        if (ys[0] > ys[1]) {
            int y = ys[0];
            ys[0] = ys[1];
            ys[1] = y;
            int swap = order[0];
            order[0] = order[1];
            order[1] = swap;
        }
        if (ys[2] > ys[3]) {
            int y = ys[2];
            ys[2] = ys[3];
            ys[3] = y;
            int swap = order[2];
            order[2] = order[3];
            order[3] = swap;
        }
        // Odd-even transposition sorts four values in four rounds; this is the fourth.
        if (ys[1] > ys[2]) {
            int y = ys[1];
            ys[1] = ys[2];
            ys[2] = y;
            int swap = order[1];
            order[1] = order[2];
            order[2] = swap;
        }
        // Smaller y is drawn first, so a character lower on the screen covers the ones above it.
        // Characters on other screens are skipped.
        for (int index = 0; index < 4; index++) {
            if (charScreens[order[index]] == currentScreen) {
                heroes[order[index]].draw(screenGraphics, charAnims);
            }
        }
    }

    public static void drawCursor() {
        cursor.animate();
        // The cursor fields are in 1/16 pixel, so shifting right by 4 gives screen pixels.
        cursor.moveTo(cursorPixelX >> 4, cursorPixelY >> 4);
        cursor.render(screenGraphics);
    }

    public void drawMessage() {
        fontRenderer.drawScrollBox(screenGraphics, 5, 30, 166, 14, msgTitleText, msgBodyText);
    }

    public void drawWorld() {
        screenGraphics.setClip(0, 0, 176, 220);
        level.draw(firstFrame);
        // The wandering figure exists only on screen 14, and the cursor is hidden while a message
        // box is open.
        if (currentScreen == 14) {
            drawGrook();
        }
        drawCharacters();
        drawHud();
        if (messageIndex == -1) {
            drawCursor();
        }
    }

    public void drawGrook() {
        screenGraphics.setClip(0, 0, 176, 220);
        level.actors[pathDirection].setPosition(pathX >> 8, pathY >> 8);
        level.actors[pathDirection].draw(screenGraphics, instance.uiAnims);
    }

    public void drawStateFive() {}

    /**
     * All modes that call this get the player icon, the menu hint, the hint text and the held item
     * icon. Only state 3 adds the menu and walk icons, the active character's portrait and, when
     * open, the character list with a box behind menuSelection; other modes return before that
     * part.
     */
    public void drawHud() {
        screenGraphics.setClip(0, 0, 176, 220);
        iconPlayer.draw(screenGraphics, charAnims);
        drawMenuHint(menuCursor);
        if (messageText != "") {
            fontRenderer.drawLines(messageText, 75, 178, screenGraphics, fontRenderer.countLines(messageText), BitmapFont.ALIGN_CENTER);
        }
        if (gameState != 3 && gameState != 8) {
            return;
        }
        if (gameState == 3) {
            iconMenu.draw(screenGraphics, charAnims);
            icons[activeChar].setPosition(12, 12);
            icons[activeChar].draw(screenGraphics, charAnims);
            if (charMenuOpen) {
                for (int index = 0; index < 4; index++) {
                    screenGraphics.setColor(16711680);
                    if (index == menuSelection) {
                        screenGraphics.fillRect(3, 25 + index * 20, 17, 20);
                    }
                    icons[index].setPosition(11, 35 + index * 20);
                    icons[index].draw(screenGraphics, charAnims);
                }
            }
            iconWalk.draw(screenGraphics, charAnims);
            fontRenderer.drawText(screenGraphics, 88, 208, "Press 0 to enter menu", BitmapFont.ALIGN_CENTER);
        }
        if (heldItem != -1) {
            heldItemIcon.setPosition(152, 181);
            heldItemIcon.draw(screenGraphics, uiAnims);
        }
    }

    public void drawTitle() {
        screenGraphics.setClip(0, 0, 176, 220);
        level.draw(firstFrame);
        // The prompt is shown on 8 frames out of every 10, and only on screen 20.
        if (frameCount % 10L < 8L && currentScreen == 20) {
            fontRenderer.drawText(screenGraphics, 88, 210, "Press 5 to continue", BitmapFont.ALIGN_CENTER);
        }
    }

    public void drawMap() {
        level.draw(firstFrame);
        drawHud();
        drawCursor();
    }

    public void drawStateFour() {}

    /**
     * Each column is a stack of blocks drawn upward from y 155, 20 pixels per block, at x 16, 78
     * and 140. The first five blocks use one sprite and any above them use another. The bar on the
     * left is 150 × timer / 1000 tall; for example, 500 gives 75 pixels.
     */
    void drawColumnGame() {
        level.draw(true);
        screenGraphics.setClip(0, 0, 176, 220);
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < columnCounts[column]; row++) {
                if (row < 5) {
                    minigameDie = 56;
                } else {
                    minigameDie = 55;
                }
                level.actors[minigameDie].setPosition(column * 62 + 16, 155 - row * 20);
                level.actors[minigameDie].draw(screenGraphics, instance.uiAnims);
            }
        }
        int barHeight = 150 * minigameTimer / 1000;
        screenGraphics.setColor(3355443);
        screenGraphics.fillRect(3, 10, 7, 150);
        screenGraphics.setColor(65280);
        screenGraphics.fillRect(3, 160 - barHeight, 5, barHeight);
    }

    public void drawScene() {
        level.draw(firstFrame);
        drawHud();
    }

    public void drawLoading() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
        backGraphics.fillRect(0, 0, 176, 220);
        fontRenderer.drawText(screenGraphics, 88, 110, "Please wait...", BitmapFont.ALIGN_CENTER);
    }

    /**
     * Bit 1 of the flags selects whether string 1 is drawn at the bottom left.
     */
    public static void drawMenuHint(int flags) {
        if ((flags & 1) != 0) {
            drawPlainText(screenGraphics, getText(1), 0, 168, 0);
        }
    }

    /**
     * Both edges count, so a box of width w covers w + 1 pixels; for example, x 10 with width 20
     * accepts 10 to 30.
     */
    public static boolean isInside(int px, int py, int x, int y, int width, int height) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    /**
     * Starts a round with both tokens at 0 and three lives each, with the player to move.
     * nextInt() % 18 lies in -17..17, so the opponent's wait starts between 19 and 53 frames.
     * Rounds 2 and 3 also queue a message.
     */
    public static void resetBoardGame(boolean newGame) {
        if (newGame) {
            minigameRound = 1;
        }
        enemyPos = 0;
        playerPos = 0;
        enemyLives = 3;
        playerLives = 3;
        minigameTurn = true;
        minigameStep = 0;
        minigameDie = 0;
        minigameTimer = (short) (random.nextInt() % 18);
        minigameTimer += 36;
        if (minigameRound == 2) {
            queueMessage(9, 278, 284);
        }
        if (minigameRound == 3) {
            queueMessage(9, 278, 285);
        }
        clearKeys();
    }

    public static void resetColumnGame() {
        columnCounts[0] = 1;
        columnCounts[1] = 1;
        columnCounts[2] = 1;
        minigameTimer = 1000;
    }

    public static void resetDie() {
        minigameStep = 0;
        minigameDie = 0;
    }

    /**
     * The started flag keeps a second call from running a second loop. While the game is paused or
     * paint is busy, the loop only yields and does no update.
     */
    public void run() {
        if (started) {
            return;
        }
        started = true;
        init();
        while (gameState != 0) {
            Thread.yield();
            if (isPaused || drawing) {
                continue;
            }
            frameCount += 1L;
            // Keys are sampled before any update, so every handler in this frame sees the same
            // pressed and released bits.
            updateKeys();
            if (frameCount >= 20000L) {
                frameCount = 0L;
            }
            long frameStart = System.currentTimeMillis();
            updateHeldItem();
            switch (gameState) {
                case 1:
                    updateTitle();
                    break;
                case 2:
                    updateScene();
                    break;
                case 3:
                    if (messageIndex == -1) {
                        updateWorld();
                    }
                    break;
                case 4:
                    updateStateFour();
                    break;
                case 5:
                    updateStateFive();
                    break;
                case 7:
                    // A switch completes only once nextState is set and pendingLoads is negative.
                    // The old screen is released and the new one loaded only when nextScreen names
                    // a different screen.
                    if (pendingLoads < 0 && nextState != -1) {
                        gameState = nextState;
                        nextState = -1;
                        firstFrame = true;
                        if (nextScreen != -1 && nextScreen != currentScreen) {
                            level.release();
                            currentScreen = nextScreen;
                            nextScreen = -1;
                            level.loadScreen(currentScreen);
                        }
                    }
                    break;
                case 8:
                    if (messageIndex == -1) {
                        updateMap();
                    }
                    break;
                case 9:
                    handleBoardGameInput();
                    break;
                case 10:
                    updatePuzzle();
                    break;
                case 11:
                    if (messageIndex == -1) {
                        updateColumnGame();
                    }
                    break;
                case 12:
                    updateIntro();
                    break;
                case 13:
                    level.handleInput(currentScreen);
                    splashNow = System.currentTimeMillis();
                    // The splash of state 13 lasts a little over 5000 ms, after which screen 24 is
                    // loaded and state 12 begins.
                    if (splashNow - splashStart > 5000L) {
                        level.loadScreen(24);
                        gameState = 12;
                    }
                    break;
                case 14:
                    level.handleInput(currentScreen);
                    break;
                default:
                    break;
            }
            // This runs after the mode's update, so a script that opens a box and calls clearKeys
            // keeps the same Fire press from also closing that box in this frame.
            if (messageIndex != -1) {
                updateMessage();
            }
            frameCounter++;
            if (frameCounter == 20) {
                System.gc();
                frameCounter = 0;
            }
            repaint();
            serviceRepaints();
            Thread.yield();
            int elapsed = (int) (System.currentTimeMillis() - frameStart);
            if (elapsed < FRAME_TICKS) {
                try {
                    Thread.sleep(FRAME_TICKS - elapsed);
                } catch (Exception e) {}
            }
        }
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Interprets scriptCode from the start offset of the given script until it reads OP_END.
     * Operands sit inline after their opcode. Each case reads them by pre-incrementing
     * scriptCurrentOp, and the shared step at the bottom of the loop then moves past the last
     * operand.
     */
    public static void runScript(int script) {
        if (script == 21) {
            script = 4;
        }
        log(new StringBuffer().append("SCRIPT :: Trying to execute script number ").append(script).toString());
        // A -1 for no script, as used by registeredScript, falls through to the error log, so
        // callers may pass it without checking.
        if (script >= 0 && script != 65535) {
            scriptCurrentOp = scriptOffsets[script];
            log("_IP address computed ok!");
            scriptOpValue = scriptCode[scriptCurrentOp];
            // OP_END ends the script. An operand word equal to 1 never stops it, because the
            // cases consume their operands before this check.
            while (scriptOpValue != OP_END) {
                switch (scriptOpValue) {
                    case OP_NOP:
                    case 7:
                    case 8:
                    case 9:
                        break;
                    case OP_TEST_EQUAL:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        scriptVarB = scriptCode[++scriptCurrentOp];
                        scriptJump = scriptCode[++scriptCurrentOp];
                        log(new StringBuffer().append("SCRIPT :: TEST EQUAL cvar[").append(scriptVarA)
                                .append("] compared with ").append(scriptVarB).append(" jmp = ").append(scriptJump).toString());
                        if (scriptVars[scriptVarA] == scriptVarB) {
                            // The jump is added to the index of the jump operand, so a jump of 0
                            // goes on with the next instruction and a jump of n skips the next n
                            // words.
                            scriptCurrentOp += scriptJump;
                            log("SCRIPT :: TEST EQUAL >> Jmp executed");
                        }
                        break;
                    case OP_JUMP:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        scriptCurrentOp += scriptVarA;
                        log("SCRIPT :: JUMP  ");
                        break;
                    case OP_EXEC:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        // Execution continues at the start marker of the other script, and the
                        // shared step then moves past it. The rest of the calling script does not
                        // run, because execution ends at the other script's OP_END.
                        scriptCurrentOp = scriptOffsets[scriptVarA];
                        log("SCRIPT :: EXEC  ");
                        break;
                    case OP_SET:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        // The value is stored as a byte, so operands outside -128..127 wrap.
                        scriptVars[scriptVarA] = (byte) scriptCode[++scriptCurrentOp];
                        log(new StringBuffer().append("SCRIPT :: SET  cVar[").append(scriptVarA).append("] = ")
                                .append(scriptVars[scriptVarA]).toString());
                        break;
                    case OP_NEW_SCREEN:
                        // Only records the screen. It is loaded once gameState passes through 7,
                        // usually set by the OP_GAME_STATE and OP_NEXT_GAME_STATE instructions
                        // that come with it.
                        nextScreen = scriptCode[++scriptCurrentOp];
                        log(new StringBuffer().append("SCRIPT :: NEW SCREEN = ").append(scriptCode[scriptCurrentOp]).toString());
                        break;
                    case OP_TEST_DIFFERENT:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        scriptVarB = scriptCode[++scriptCurrentOp];
                        scriptJump = scriptCode[++scriptCurrentOp];
                        log(new StringBuffer().append("SCRIPT :: TEST  DIFFERENT cvar[").append(scriptVarA)
                                .append("] compared with ").append(scriptVarB).append(" jmp = ").append(scriptJump).toString());
                        if (scriptVars[scriptVarA] != scriptVarB) {
                            scriptCurrentOp += scriptJump;
                            log("SCRIPT :: TEST DIFFERENT >> Jmp executed");
                        }
                        break;
                    case OP_TEST_INV_EQUAL:
                        {
                            scriptVarA = scriptCode[++scriptCurrentOp];
                            scriptVarB = scriptCode[++scriptCurrentOp];
                            scriptJump = scriptCode[++scriptCurrentOp];
                            log(new StringBuffer().append("SCRIPT :: TEST EQUAL cvar[").append(scriptVarA)
                                    .append("] compared with ").append(scriptVarB).append(" jmp = ").append(scriptJump).toString());
                            if (scriptVars[scriptVarA] == scriptVarB) {
                                scriptCurrentOp += scriptJump;
                                log("SCRIPT :: TEST INV EQUAL >> Jmp executed");
                                break;
                            }
                            // Math.abs of nextInt() % 3 is 0, 1 or 2, which picks one of three
                            // message bodies under the same title.
                            int roll = Math.abs(random.nextInt() % 3);
                            int messageId;
                            if (roll == 0) {
                                messageId = 275;
                            } else if (roll == 1) {
                                messageId = 276;
                            } else {
                                messageId = 277;
                            }
                            queueMessage(0, 274, messageId);
                            break;
                        }
                    // Opposite of OP_TEST_INV_EQUAL: the jump and the random message happen when the
                    // variable differs. Keys are cleared so the same press is not handled again.
                    case OP_TEST_INV_DIFFERENT:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        scriptVarB = scriptCode[++scriptCurrentOp];
                        scriptJump = scriptCode[++scriptCurrentOp];
                        log(new StringBuffer().append("SCRIPT :: TEST  DIFFERENT cvar[").append(scriptVarA)
                                .append("] compared with ").append(scriptVarB).append(" jmp = ").append(scriptJump).toString());
                        if (scriptVars[scriptVarA] != scriptVarB) {
                            scriptCurrentOp += scriptJump;
                            log("SCRIPT :: TEST INV DIFFERENT >> Jmp executed");
                            int roll = Math.abs(random.nextInt() % 3);
                            int messageId;
                            if (roll == 0) {
                                messageId = 275;
                            } else if (roll == 1) {
                                messageId = 276;
                            } else {
                                messageId = 277;
                            }
                            queueMessage(0, 274, messageId);
                            clearKeys();
                        }
                        break;
                    case OP_INCREMENT:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        // Byte arithmetic: 127 becomes -128.
                        scriptVars[scriptVarA]++;
                        log(new StringBuffer().append("SCRIPT :: INCREMENT  cVar[").append(scriptVarA).append("] = ")
                                .append(scriptVars[scriptVarA]).toString());
                        break;
                    case OP_SAVE:
                        {
                            saveOrLoad(true);
                            break;
                        }
                    case OP_LOAD:
                        {
                            saveOrLoad(false);
                            break;
                        }
                    case OP_RESET:
                        resetScriptVars();
                        break;
                    // Byte arithmetic, as in OP_INCREMENT: the sum wraps outside -128..127.
                    case OP_ADD:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        scriptVarB = scriptCode[++scriptCurrentOp];
                        scriptVars[scriptVarA] += scriptVarB;
                        log(new StringBuffer().append("SCRIPT :: ADD  cVar[").append(scriptVarA).append("] += ")
                                .append(scriptVarB).toString());
                        break;
                    case OP_FOCUS_INDEX:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        level.activeIndex = scriptVarA;
                        log(new StringBuffer().append("SCRIPT :: FOCUS IDX = ").append(scriptVarA).toString());
                        break;
                    case OP_GAME_LEVEL:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        gameLevel = scriptVarA;
                        log(new StringBuffer().append("SCRIPT :: GAME LEVEL = ").append(scriptVarA).toString());
                        break;
                    case OP_GAME_STATE:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        gameState = scriptVarA;
                        log(new StringBuffer().append("SCRIPT :: GAME STATE = ").append(scriptVarA).toString());
                        break;
                    case OP_NEXT_GAME_STATE:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        nextState = scriptVarA;
                        log(new StringBuffer().append("SCRIPT :: NEXT GAME STATE = ").append(scriptVarA).toString());
                        break;
                    case OP_PICK:
                        // Sound plays only when variable 1 is 1, and vibration for 1000 ms only
                        // when variable 2 is 1.
                        if (scriptVars[1] == 1) {
                            sfx.playEffect();
                        }
                        if (scriptVars[2] == 1) {
                            Display.getDisplay(CMIDlet.instance).vibrate(1000);
                        }
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        // Marks item n as picked and makes it the held item; updateHeldItem shows
                        // it from the next frame.
                        scriptVars[300 + scriptVarA] = 3;
                        scriptVars[12] = (byte) scriptVarA;
                        log(new StringBuffer().append("SCRIPT:: PICK ").append(scriptVarA).append(" with character no ")
                                .append(activeChar).toString());
                        break;
                    case OP_GIVE:
                        log("SCRIPT:: GIVE <<< NOT IMPLEMENTED >>> ");
                        break;
                    case OP_TEST_CHAR:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        scriptVarB = scriptCode[++scriptCurrentOp];
                        scriptJump = scriptCode[++scriptCurrentOp];
                        // -1 acts as a wildcard for either the character or the node. The jump is
                        // taken only when both match.
                        if (activeChar == scriptVarA || scriptVarA == -1) {
                            if (currentNode == scriptVarB || scriptVarB == -1) {
                                scriptCurrentOp += scriptJump;
                            }
                        }
                        log("SCRIPT:: TEST_CHAR ");
                        break;
                    case OP_TEST_CHAR_ONLY:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        scriptVarB = scriptCode[++scriptCurrentOp];
                        // Unlike the test opcodes, a match skips ahead here, while a mismatch
                        // shows a message about the required character and goes on with the next
                        // instruction.
                        if (activeChar != scriptVarA && scriptVarA != -1) {
                            clearKeys();
                            switch (scriptVarA) {
                                case 0:
                                    queueMessage(0, 273, 360);
                                    break;
                                case 1:
                                    queueMessage(0, 273, 358);
                                    break;
                                case 2:
                                    queueMessage(0, 273, 364);
                                    break;
                                case 3:
                                    queueMessage(0, 273, 362);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            scriptCurrentOp += scriptVarB;
                        }
                        log("SCRIPT:: TEST_CHAR_ONLY ");
                        break;
                    // Same test as OP_TEST_CHAR_ONLY, but it shows a different set of messages on a
                    // mismatch.
                    case OP_TEST_CHAR_ONLY_OTHER:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        scriptVarB = scriptCode[++scriptCurrentOp];
                        if (activeChar != scriptVarA && scriptVarA != -1) {
                            clearKeys();
                            switch (scriptVarA) {
                                case 0:
                                    queueMessage(0, 273, 359);
                                    break;
                                case 1:
                                    queueMessage(0, 273, 357);
                                    break;
                                case 2:
                                    queueMessage(0, 273, 363);
                                    break;
                                case 3:
                                    queueMessage(0, 273, 361);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            scriptCurrentOp += scriptVarB;
                        }
                        log("SCRIPT:: TEST_CHAR_ONLY ");
                        break;
                    case OP_MESSAGE_BOX:
                        {
                            scriptVarA = scriptCode[++scriptCurrentOp];
                            scriptVarB = scriptCode[++scriptCurrentOp];
                            scriptJump = scriptCode[++scriptCurrentOp];
                            log(new StringBuffer().append("SCRIPT:: MESSAGE BOX head = ").append(scriptVarA)
                                    .append("; title idx = ").append(scriptVarB).append("; msg idx = ").append(scriptJump).toString());
                            // A head of -1 stands for the active character.
                            if (scriptVarA == -1) {
                                scriptVarA = (short) activeChar;
                            }
                            queueMessage(scriptVarA, scriptVarB, scriptJump);
                            // Cleared so updateMessage, which runs later in the same frame, does
                            // not treat the press that started the script as closing the new box.
                            clearKeys();
                            break;
                        }
                    case OP_SET_CURRENT_CHAR_NODE:
                        {
                            scriptVarA = scriptCode[++scriptCurrentOp];
                            scriptVarB = scriptCode[++scriptCurrentOp];
                            // Moves the active character to a node and screen in the logic only;
                            // charX and charY keep their old values.
                            currentNode = targetNode = scriptVarA;
                            moveState = 0;
                            charScreens[activeChar] = scriptVarB;
                            log("SCRIPT:: OP_SET_CURRENT_CHAR_NODE");
                            break;
                        }
                    // Makes the given character active and sets its node and screen. As in
                    // OP_SET_CURRENT_CHAR_NODE, pixel positions are not updated here.
                    case OP_SET_CHAR_NODE:
                        {
                            scriptVarA = scriptCode[++scriptCurrentOp];
                            scriptVarB = scriptCode[++scriptCurrentOp];
                            scriptJump = scriptCode[++scriptCurrentOp];
                            activeChar = scriptVarA;
                            currentNode = targetNode = scriptVarB;
                            moveState = 0;
                            charScreens[scriptVarA] = scriptJump;
                            log("SCRIPT:: OP_SET_CHAR_NODE");
                            break;
                        }
                    case OP_MOVE_CHAR:
                        scriptVarA = scriptCode[++scriptCurrentOp];
                        instance.setTarget(scriptVarA);
                        log(new StringBuffer().append("SCRIPT:: OP_MOVE_CHAR ").append(scriptVarA).toString());
                        break;
                    case OP_PLAY_SOUNDTRACK:
                        sfx.playSoundtrack();
                        break;
                    case OP_REGISTER_SCRIPT:
                        // Registers the number actually run (after the 21-to-4 redirection). When
                        // the character arrives, the script runs again from its beginning.
                        registeredScript = script;
                        log("SCRIPT:: OP_REGISTER_SCRIPT");
                        break;
                    case OP_UNREGISTER_SCRIPTS:
                        registeredScript = -1;
                        log("SCRIPT:: OP_UNREGISTER_SCRIPTS");
                        break;
                    case OP_BEGIN:
                        log("SCRIPT:: OP_BEGIN");
                        break;
                    default:
                        log(new StringBuffer().append("SCRIPT :: Unknown instruction (code + ").append(scriptOpValue)
                                .append(" ).").toString());
                        break;
                }
                // The shared step: every case leaves scriptCurrentOp on its last operand, so this
                // moves to the next opcode.
                scriptCurrentOp++;
                scriptOpValue = scriptCode[scriptCurrentOp];
            }
            return;
        }
        log(">> ERROR :: SCRIPT :: Negative script idx");
    }

    public static void prepareGame() {}

    protected void showNotify() {
        isPaused = false;
        firstFrame = true;
    }

    public static void drawPlainText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Static callers get strings through the single instance, so this works only after the
     * constructor and loadStringTable have run.
     */
    public static String getText(int id) {
        return instance.getString(id);
    }

    public void loadStringTable() {
        instance.loadStrings("strings.res");
    }

    public void updateIntro() {
        level.handleInput(currentScreen);
    }

    /**
     * Advances the dice board game one frame. Step 0 spins the die by the round number each frame,
     * modulo 18, and on the opponent's turn counts down its wait. Step 1 holds the die. Step 2
     * moves the current token by the face (1 to 6); for example, die 11 moves 4. Step 3 waits for
     * Fire. Script 116 follows the player finishing round 3 or the opponent losing all lives in
     * it, and 117 follows the opposite.
     */
    public static void updateBoardGame() {
        if (minigameStep == 0) {
            minigameDie += minigameRound;
            minigameDie %= 18;
            if (!minigameTurn) {
                minigameTimer--;
                if (minigameTimer <= 0) {
                    minigameStep = 2;
                    minigameTimer = (short) (random.nextInt() % 18 + 36);
                }
            }
        } else if (minigameStep != 1) {
            if (minigameStep == 2) {
                if (minigameTurn) {
                    log(new StringBuffer().append("minigame -> move peon = ").append(minigameDie / 3 + 1).toString());
                    playerPos += minigameDie / 3 + 1;
                    if (playerPos > 48) {
                        minigameRound++;
                        if (minigameRound > 3) {
                            runScript(116);
                            return;
                        }
                        resetBoardGame(false);
                        return;
                    }
                    // The node flag under the token changes its lives by flag − 1: flag 0 costs a
                    // life, 1 leaves them as they are and 2 adds one.
                    playerLives += Screen.nodeFlags[playerPos % 16] - 1;
                    if (playerLives <= 0) {
                        runScript(117);
                        return;
                    }
                    minigameStep = 3;
                } else {
                    log(new StringBuffer().append("minigame -> move enemy = ").append(minigameDie / 3 + 1).toString());
                    enemyPos += minigameDie / 3 + 1;
                    if (enemyPos > 48) {
                        minigameRound++;
                        if (minigameRound > 3) {
                            runScript(117);
                            return;
                        }
                        resetBoardGame(false);
                        return;
                    }
                    enemyLives += Screen.nodeFlags[enemyPos % 16] - 1;
                    if (enemyLives <= 0) {
                        minigameRound++;
                        if (minigameRound > 3) {
                            runScript(116);
                            return;
                        }
                        resetBoardGame(false);
                        return;
                    }
                    minigameStep = 3;
                }
                // The turn passes at step 3, so handleBoardGameInput needs one Fire press before
                // the next spin starts.
                minigameTurn = !minigameTurn;
            }
        }
    }

    public void updateCharacters() {
        // Walking runs first, so the sprites below are placed at the positions reached in this
        // frame.
        updateWalk();
        for (int index = 0; index < 4; index++) {
            if (charScreens[index] == currentScreen) {
                heroes[index].advance(charAnims, false);
                heroes[index].setPosition(charX[index] >> 8, charY[index] >> 8);
            }
        }
    }

    /**
     * Each held direction moves the cursor by 4 + pressRepeat sixteenths of a pixel, so holding a
     * key gives steps of 4, 6, 8 and so on. Fire in the top strip (below 25 pixels) away from
     * screen 14 toggles the character menu at the left end, but only when the character is
     * standing still, and opens the map at the right end (past 150 pixels).
     */
    public void handleCursor() {
        if ((heldKeys & KEY_MASK_RIGHT) != 0 && cursorPixelY <= 2816) {
            cursorPixelX += 4 + pressRepeat;
            pressRepeat += 2;
        }
        if ((heldKeys & KEY_MASK_UP) != 0 && cursorPixelY > 2) {
            cursorPixelY -= 4 + pressRepeat;
            pressRepeat += 2;
        }
        if ((heldKeys & KEY_MASK_LEFT) != 0 && cursorPixelY >= 0) {
            cursorPixelX -= 4 + pressRepeat;
            pressRepeat += 2;
        }
        if ((heldKeys & KEY_MASK_DOWN) != 0 && cursorPixelY < 2816) {
            cursorPixelY += 4 + pressRepeat;
            pressRepeat += 2;
        }
        if (cursorPixelX < 0) {
            cursorPixelX = 0;
        }
        if (cursorPixelX > 2816) {
            cursorPixelX = 2816;
        }
        if (cursorPixelY < 0) {
            cursorPixelY = 0;
        }
        if (cursorPixelY > 2816) {
            cursorPixelY = 2816;
        }
        // Fire and 5 share the same bit, so the two tests here are the same test.
        if (currentScreen != 14 && gameState == 3 && cursorPixelY < 400
                && ((pressedKeys & KEY_MASK_FIRE) != 0 || (pressedKeys & KEY_MASK_NUM5) != 0)) {
            if (cursorPixelX < 400 && targetNode == currentNode) {
                charMenuOpen = !charMenuOpen;
                menuSelection = activeChar;
                return;
            }
            if (cursorPixelX > 2400 && currentScreen != 14) {
                returnState = 3;
                gameState = 8;
                scriptVars[8] = 1;
                returnScreen = currentScreen;
                nextScreen = 0;
                // The map opens through state 7, which loads screen 0 and then enters state 8 as
                // nextState says.
                gameState = 7;
                nextState = 8;
                return;
            }
        }
        messageText = "";
        int pointedNode = NODE_NONE;
        // The scan starts at node 4 because nodes 0 to 3 are the characters' rest nodes, which the
        // cursor never offers as targets.
        for (int node = 4; node < Screen.nodeCount; node++) {
            if (isInside(cursorPixelX >> 4, cursorPixelY >> 4, Screen.nodeX[node] - (Screen.nodeSize >> 1),
                    Screen.nodeY[node] - (Screen.nodeSize >> 1), Screen.nodeSize, Screen.nodeSize)) {
                messageText = "5 to Move here.";
                pointedNode = node;
                break;
            }
        }
        // While a character switch is waiting, new targets and hotspot scripts are ignored.
        if (pendingChar != -1) {
            return;
        }
        if (((pressedKeys & KEY_MASK_FIRE) != 0 || (pressedKeys & KEY_MASK_NUM5) != 0) && pointedNode >= 0) {
            setTarget(pointedNode);
        }
        hotspot = level.findHit(cursorPixelX >> 4, cursorPixelY >> 4);
        if (hotspot != -1) {
            if (((pressedKeys & KEY_MASK_FIRE) != 0 || (pressedKeys & KEY_MASK_NUM5) != 0) && level.scriptIds[hotspot] >= 0) {
                runScript(level.scriptIds[hotspot]);
            }
            // Key 9 runs the hotspot's second script, and only while an item is held.
            if ((pressedKeys & KEY_MASK_NUM9) != 0) {
                if (heldItem == -1) {
                    return;
                }
                runScript(level.extents[hotspot]);
            }
        }
    }

    /**
     * Up and Down scroll the box on every frame they are held. Fire or 5 moves to the next queued
     * message, and after the last one the queue count goes back to 0 so the slots are reused.
     */
    public void updateMessage() {
        if ((heldKeys & KEY_MASK_UP) != 0) {
            fontRenderer.scrollUp();
        }
        if ((heldKeys & KEY_MASK_DOWN) != 0) {
            fontRenderer.scrollDown();
        }
        if ((pressedKeys & KEY_MASK_FIRE) != 0 || (pressedKeys & KEY_MASK_NUM5) != 0) {
            fontRenderer.reset();
            clearKeys();
            messageIndex++;
            if (messageIndex >= msgCount) {
                messageIndex = -1;
                msgCount = 0;
            } else {
                msgTitleText = getText(msgTitle[messageIndex]);
                msgBodyText = fontRenderer.wrapText(getText(msgBody[messageIndex]), 156);
            }
        }
    }

    public void updateWorld() {
        // Runs a registered script whose target has been reached by other means, for example when
        // the character is already standing on it.
        if (registeredScript != -1 && currentNode == targetNode) {
            runScript(registeredScript);
            registeredScript = -1;
        }
        if (charMenuOpen) {
            if ((pressedKeys & KEY_MASK_UP) != 0) {
                menuSelection--;
            }
            if ((pressedKeys & KEY_MASK_DOWN) != 0) {
                menuSelection++;
            }
            // Adding 4 before the modulo wraps the selection both ways; for example, -1 becomes 3.
            menuSelection = (menuSelection + 4) % 4;
            messageText = getText(375 + menuSelection);
            if ((pressedKeys & KEY_MASK_FIRE) != 0) {
                messageText = "";
                // The chosen character is on another screen. The current character goes back to
                // its rest node, the chosen one takes its own rest node, and state 7 loads the
                // chosen character's screen.
                if (charScreens[menuSelection] != charScreens[activeChar]) {
                    placeAtNode(activeChar, activeChar);
                    activeChar = menuSelection;
                    placeAtNode(activeChar, activeChar);
                    nextScreen = charScreens[menuSelection];
                    gameState = 7;
                    nextState = 3;
                    if (scriptVars[299] == 1) {
                        scriptVars[62] = 0;
                        scriptVars[61] = 0;
                    }
                } else {
                    if (activeChar == menuSelection) {
                        charMenuOpen = false;
                        return;
                    }
                    // The current character is away from its rest node. It walks home first, and
                    // updateWalk finishes the switch when it arrives.
                    if (currentNode != activeChar) {
                        log("nu e in restnode");
                        pendingChar = menuSelection;
                        switchNode = currentNode;
                        setTarget(activeChar);
                    } else {
                        log("e in restnode");
                        activeChar = menuSelection;
                        placeAtNode(activeChar, activeChar);
                        pendingChar = -1;
                    }
                }
                charMenuOpen = false;
            }
        } else if (messageIndex == -1) {
            handleCursor();
        }
        updateCharacters();
        if (currentScreen == 14) {
            updateGrook();
        }
        if ((pressedKeys & KEY_MASK_NUM3) != 0 && gameState == 3 && currentScreen != 14 && pendingChar == -1) {
            returnState = 3;
            gameState = 8;
            scriptVars[8] = 1;
            returnScreen = currentScreen;
            nextScreen = 0;
            gameState = 7;
            nextState = 8;
        }
        if ((pressedKeys & KEY_MASK_NUM1) != 0 && currentScreen != 14 && targetNode == currentNode) {
            charMenuOpen = !charMenuOpen;
            menuSelection = activeChar;
        }
        // Key 0 saves when the screen is from 4 to 17 and then leaves for screen 1 in state 2. The
        // two sleeps hold up the game thread for about two seconds.
        if ((pressedKeys & KEY_MASK_NUM0) != 0) {
            try {
                System.gc();
                Thread.sleep(500L);
                if (currentScreen >= 4 && currentScreen <= 17) {
                    saveOrLoad(true);
                }
                log(new StringBuffer().append("saved scr=").append(currentScreen).toString());
                Thread.sleep(1500L);
            } catch (Exception e) {}
            nextState = 2;
            gameState = 7;
            nextScreen = 1;
            // Every character is put on the current screen before leaving, as updateTitle also
            // does.
            for (int index = 0; index < 4; index++) {
                charScreens[index] = currentScreen;
            }
            return;
        }
    }

    public void updateStateFive() {}

    /**
     * Fire leaves the title for screen 1 in state 2 through the loading step, stops the music and
     * puts all characters on the current screen.
     */
    public void updateTitle() {
        if ((pressedKeys & KEY_MASK_FIRE) != 0) {
            nextState = 2;
            gameState = 7;
            nextScreen = 1;
            sfx.stopSoundtrack();
            for (int index = 0; index < 4; index++) {
                charScreens[index] = currentScreen;
            }
            return;
        }
    }

    public void updateMap() {
        // Taken as a whole, the two branches return through state 7 to the saved state and screen
        // when soft-left or 3 is pressed and both return values are set. The cursor keeps working
        // either way.
        if ((pressedKeys & KEY_MASK_SOFT_LEFT) == 0 && (pressedKeys & KEY_MASK_NUM3) == 0 || returnState == -1 || returnScreen == -1
                || gameState != 8) {
            if ((pressedKeys & KEY_MASK_SOFT_LEFT) != 0 && returnState != -1 && returnScreen != -1) {
                nextState = returnState;
                gameState = 7;
                nextScreen = returnScreen;
            }
        } else {
            nextState = returnState;
            gameState = 7;
            nextScreen = returnScreen;
        }
        if (messageIndex == -1) {
            handleCursor();
        }
    }

    /**
     * Edge detection example: if Up (2) was held and keyBits is now Up | Fire (258), pressed
     * becomes 256, released 0, and held 258.
     */
    public void updateKeys() {
        if (skipFrames > 0) {
            clearKeys();
            skipFrames--;
            return;
        }
        pressedKeys = ~heldKeys & keyBits;
        releasedKeys = heldKeys & ~keyBits;
        heldKeys = keyBits;
    }

    public void updateStateFour() {}

    void updateColumnGame() {
        // Keys 4, 5 and 6 lower columns 0, 1 and 2, never below one block. Fire shares the bit of
        // 5, so it also lowers the middle column.
        if ((pressedKeys & KEY_MASK_NUM4) != 0 && columnCounts[0] > 1) {
            columnCounts[0]--;
        }
        if ((pressedKeys & KEY_MASK_NUM5) != 0 && columnCounts[1] > 1) {
            columnCounts[1]--;
        }
        if ((pressedKeys & KEY_MASK_NUM6) != 0 && columnCounts[2] > 1) {
            columnCounts[2]--;
        }
        minigameTimer--;
        // On every fifth frame a random column grows. nextInt() % 2 is -1, 0 or 1, so the growth
        // is 0, 1 or 2 blocks.
        if (minigameTimer % 5 == 0) {
            int column = Math.abs(random.nextInt()) % 3;
            log(new StringBuffer().append("coloana:").append(column).toString());
            columnCounts[column] += random.nextInt() % 2 + 1;
            // A column that passes 8 blocks is capped at 8 and ends the game through script 119.
            if (columnCounts[column] > 8) {
                columnCounts[column] = 8;
                runScript(119);
                return;
            }
        }
        // When the countdown runs out, the script chosen depends on the held item: 22 and 23 each
        // have their own, and any other value uses 118.
        if (minigameTimer <= 0) {
            if (scriptVars[12] == 22) {
                runScript(137);
            } else if (scriptVars[12] == 23) {
                runScript(138);
            } else {
                runScript(118);
            }
            return;
        }
    }

    public void updateScene() {
        level.handleInput(currentScreen);
    }

    /**
     * Does nothing while a message box is open. Key 0 runs script 117. On the player's turn each
     * Fire press moves one step: the first stops the die, the second makes the move, and after the
     * move the next press starts a new spin. On the opponent's turn, Fire only starts the spin
     * after step 3.
     */
    public static final void handleBoardGameInput() {
        if (messageIndex != -1) {
            return;
        }
        if ((pressedKeys & KEY_MASK_NUM0) != 0) {
            runScript(117);
        }
        if ((pressedKeys & KEY_MASK_FIRE) != 0) {
            if (minigameTurn) {
                minigameStep++;
                if (minigameStep > 3) {
                    minigameStep = 0;
                    minigameDie = 0;
                }
            } else if (minigameStep == 3) {
                minigameStep = 0;
                minigameDie = 0;
            }
        }
        updateBoardGame();
    }

    void updatePuzzle() {
        // Step 0 lays out the solved board: tile t at puzzleGrid[t % 3][t / 3], with the empty cell
        // at [2][2]. Step 1 then shuffles for 90 frames, and step 2 takes input.
        if (minigameStep == 0) {
            minigameTimer = 90;
            minigameStep = 1;
            for (int tile = 0; tile < 8; tile++) {
                puzzleGrid[tile % 3][tile / 3] = (short) (tile + 1);
            }
            puzzleGrid[2][2] = 0;
            puzzleGapX = 2;
            puzzleGapY = 2;
            return;
        }
        if (minigameStep == 1) {
            // Shuffle with random moves, never repeating the previous direction
            if (minigameTimer > 0) {
                byte direction = (byte) minigameDie;
                // Starting from the last direction makes the loop draw at least once. Directions
                // that would leave the grid are turned back into the last direction so the loop
                // draws again, which means a shuffle move never repeats the last direction.
                while (direction == minigameDie) {
                    direction = (byte) (Math.abs(random.nextInt()) % 4);
                    if (puzzleGapY == 0 && direction == 0 || puzzleGapY == 2 && direction == 2
                            || puzzleGapX == 0 && direction == 1 || puzzleGapX == 2 && direction == 3) {
                        direction = (byte) minigameDie;
                    }
                }
                slideTile(direction);
                minigameDie = direction;
                minigameTimer--;
                return;
            }
            minigameStep = 2;
        } else if (minigameStep == 2) {
            // Each key slides the neighbouring tile into the gap in the key's own direction on
            // screen; for example, Left moves the tile to the right of the gap leftward.
            if ((pressedKeys & KEY_MASK_LEFT) != 0) {
                slideTile((byte) 2);
            }
            if ((pressedKeys & KEY_MASK_RIGHT) != 0) {
                slideTile((byte) 0);
            }
            if ((pressedKeys & KEY_MASK_UP) != 0) {
                slideTile((byte) 3);
            }
            if ((pressedKeys & KEY_MASK_DOWN) != 0) {
                slideTile((byte) 1);
            }
            if ((pressedKeys & KEY_MASK_NUM0) != 0) {
                runScript(122);
            }
            // The grid is solved when it matches the layout built at step 0, with the gap back at
            // [2][2].
            boolean solved = true;
            for (int tile = 0; tile < 8; tile++) {
                if (puzzleGrid[tile % 3][tile / 3] != tile + 1) {
                    solved = false;
                }
            }
            if (solved) {
                runScript(121);
                return;
            }
            return;
        }
    }

    public void updateHeldItem() {
        // Copies the held item from the script variables every frame. The icon is updated only for
        // item numbers 0 to 25, so -1 leaves it as it was.
        heldItem = scriptVars[12];
        if (heldItem >= 0 && heldItem <= 25) {
            heldItemIcon.reset(itemIcons[heldItem], 152, 181);
        }
    }
}
