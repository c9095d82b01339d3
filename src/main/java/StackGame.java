/*
 * Runs a two-column block-stacking game on one full-screen canvas, with its splash, loading, menu,
 * options, instructions, gallery, pause and play screens all selected by the single screenState
 * value. A run() callback re-queues itself through Display.callSerially and does work at most once
 * per 40 ms. In play it reads the keys gathered since the last tick, moves the crane, drops
 * pieces, clears matches and counts down the timers. paint() then draws layers in a fixed order:
 * play field, then menu screens, then overlays. Key events set per-event flags and a held-key
 * bitmask, and processInput consumes that bitmask once per tick. Settings, a saved game and high
 * scores persist in record stores A, C and B, texts come from a keyed resource, and nearly all
 * game state sits in static fields shared by every path.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class StackGame extends GameCanvas implements Runnable, PlayerListener
{
    // =========================================================================
    // CONSTANTES — COLORES
    // =========================================================================
    private static final int COLOR_BLACK = 0x000000;
    /**
     * Fill for the selected menu row, the soft-key boxes, popups and the filled part of the
     * loading bar.
     */
    private static final int HIGHLIGHT_COLOR = 15945047;
    /**
     * Panel background behind menus and unselected rows; it is also the text colour of panel
     * titles drawn on their black header bar.
     */
    private static final int PANEL_COLOR = 11976403;

    // =========================================================================
    // CONSTANTES — ESTADOS DE PANTALLA
    // =========================================================================
    private static final int SCREEN_NONE = 0;
    /**
     * run(), handleKeyPress, handleMenuKey and the three paint layers all switch on these values.
     * SCREEN_NONE matches no case, so while it is set the canvas draws nothing and run() stops
     * re-queuing itself.
     */
    private static final int SCREEN_SPLASH_FIRST = 1;
    private static final int SCREEN_SPLASH_SECOND = 2;
    private static final int SCREEN_MAIN_MENU = 3;
    private static final int SCREEN_GAME = 5;
    private static final int SCREEN_LEVEL_COMPLETE = 6;
    private static final int SCREEN_OPTIONS = 8;
    private static final int SCREEN_SCORES = 9;
    private static final int SCREEN_INSTRUCTIONS = 11;
    private static final int SCREEN_LIFE_LOST = 12;
    private static final int SCREEN_LEVEL_START = 13;
    private static final int SCREEN_GAME_COMPLETE = 14;
    private static final int SCREEN_GAME_OVER = 15;
    private static final int SCREEN_LOADING = 16;
    private static final int SCREEN_PAUSE_MENU = 17;
    private static final int SCREEN_PAUSE_OPTIONS = 18;
    private static final int SCREEN_SOUND_PROMPT = 19;
    private static final int SCREEN_GALLERY = 20;

    // =========================================================================
    // CONSTANTES — MENUS
    // =========================================================================
    private static final int MENU_CONTINUE_GAME = 0;
    /**
     * Indexes into mainMenuItems, so they must follow the order of the addElement calls in the
     * constructor. MENU_CONTINUE_GAME is hidden and skipped while no saved game exists.
     */
    private static final int MENU_NEW_GAME = 1;
    private static final int MENU_GALLERY = 2;
    private static final int MENU_INSTRUCTIONS = 3;
    private static final int MENU_OPTIONS = 4;
    private static final int MENU_SCORES = 5;
    private static final int MENU_EXIT = 6;

    /**
     * Indexes into pauseMenuItems, in the order the constructor adds them.
     */
    private static final int PAUSE_RESUME = 0;
    private static final int PAUSE_RESTART = 1;
    private static final int PAUSE_OPTIONS = 2;
    private static final int PAUSE_SAVE_AND_QUIT = 3;

    /**
     * Row order of drawOptions. handleMenuKey wraps optionIndex between OPTION_VIBRATION and
     * OPTION_SOUND_VOLUME, so adding a row means changing those bounds and the six-row height in
     * drawOptions.
     */
    private static final int OPTION_VIBRATION = 0;
    private static final int OPTION_MUSIC = 1;
    private static final int OPTION_MUSIC_VOLUME = 2;
    private static final int OPTION_SOUND = 3;
    private static final int OPTION_SOUND_VOLUME = 4;

    // =========================================================================
    // CONSTANTES — TECLADO
    // =========================================================================
    private static final int SOFT_KEY_LEFT = -21;
    /**
     * Soft keys are compared through Math.abs, so a key code of -22 and one of 22 both match.
     */
    private static final int SOFT_KEY_RIGHT = -22;
    /**
     * Marks that no game action is held in lastAction; setKeyFlags then falls back to the
     * number-key codes alone.
     */
    private static final int NO_KEY = 9999;

    // Bits de teclas mantenidas durante la partida.
    private static final int KEY_BIT_UP = 0x2;
    /**
     * Bits gathered in heldKeys between ticks. processInput turns them into the input booleans and
     * then clears the mask.
     */
    private static final int KEY_BIT_LEFT = 0x4;
    private static final int KEY_BIT_RIGHT = 0x20;
    private static final int KEY_BIT_DOWN = 0x40;
    private static final int KEY_BIT_FIRE = 0x100;

    // =========================================================================
    // CONSTANTES — CELDAS
    // =========================================================================
    private static final int EMPTY = -1979;
    // Comodin: encaja con cualquier color.
    private static final int CELL_WILD = 9;
    // Bomba: borra las celdas vecinas al caer.
    private static final int CELL_BOMB = 10;

    /**
     * One image slot shared by the two splash pictures, the loading screen and the menu backdrop;
     * it becomes null whenever loadImage fails.
     */
    public static Image splashImage;
    /**
     * The single generator behind randomInt and randomIndex.
     */
    public static final Random random;
    /**
     * Shared scratch buffer for HUD numbers, page counters and loadText output. Callers clear it
     * with setLength(0), and instruction setup reads it straight after loadText, so any write in
     * between would replace the text.
     */
    public static final StringBuffer sb;
    /**
     * Filled by loadTiles from /0.png to /11.png. Index 0 is the digit strip, 1 the cell corner
     * sheet, 2 and 3 the crane pieces, 6 and 8 the bomb and wildcard icons, 7 the limit marker,
     * and 9 to 11 the HUD icons.
     */
    public Image[] tileImages = new Image[12];
    /**
     * Number of images in the current load batch and index of the one being loaded; paintOverlay
     * turns these two into the loading-bar width.
     */
    public int resourceCount = 0;
    public int loadIndex = 0;
    /**
     * Memo table for cachedString, keyed by text key.
     */
    public Hashtable textCache = new Hashtable();
    public static Font font;
    /**
     * Baseline of the small system font plus 2 px. Menu, popup, soft-key and instruction layouts
     * are all derived from it.
     */
    public static int lineHeight;
    public static int screenState;
    /**
     * Countdown in milliseconds for the splash and loading screens. run() takes 40 from it per
     * tick, and releasing fire on those screens sets it to 0 to skip ahead.
     */
    public static int stateTimer;
    /**
     * Time of the last tick that did work; run() re-queues without doing anything until 40 ms have
     * passed since it.
     */
    private static long lastFrameTime;
    /**
     * Recomputed by setKeyFlags on every key event. They are true only while keyDown is set, so
     * the recompute at key release clears them all.
     */
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    public static boolean firePressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    /**
     * Set by drawBackdrop to 35 and 70. Panels therefore run from x 35 to 141, i.e. 176 - 70 = 106
     * px wide, and drawPopup and the menu rows reuse whatever values were last set.
     */
    public int panelX = 0;
    public int panelMargin = 0;
    public int panelWidth = 170;
    /**
     * Opened and closed around each read or write instead of being held open.
     */
    public static RecordStore settingsStore;
    public static RecordStore savedGameStore;
    /**
     * Parallel lists: entry i of scoreNames belongs with entry i of scoreValues. Only addScore,
     * swapScores and the paired removals in sortScores change them, and each touches both lists
     * together.
     */
    public Vector scoreNames = new Vector();
    public Vector scoreValues = new Vector();

    // =========================================================================
    // PARTICULAS
    // =========================================================================
    public int[] particleX = new int[200];
    public int[] particleY = new int[200];
    public int[] particleVelX = new int[200];
    public int[] particleVelY = new int[200];
    public int[] particleAccelX = new int[200];
    public int[] particleAccelY = new int[200];
    public int[] particleColor = new int[200];
    public int[] particleSize = new int[200];
    public int[] particleTtl = new int[200];

    // =========================================================================
    // AUDIO Y CONFIGURACION
    // =========================================================================
    public static boolean soundEnabled;
    /**
     * Effect volume as a percentage, stepped by 5 within 0 to 100 and stored as one byte in the
     * settings record.
     */
    public static byte sfxVolume;
    /**
     * Priority and id of the last effect started; playSound compares against them to decide
     * whether a new effect may cut in and whether the player can be reused.
     */
    private int activeFxPriority = 0;
    private int activeFxId = -1;
    private Player fxPlayer = null;
    /**
     * Set by playerUpdate from player events; while true, only a higher-priority effect can start.
     */
    private boolean fxPlaying;
    public static boolean musicEnabled;
    public static byte musicVolume;
    /**
     * The single music player. playMusic stops and replaces it, and stopMusic closes it and sets
     * it to null.
     */
    private Player bgPlayer = null;
    public static boolean vibrationEnabled;
    /**
     * Exists only while a high-score screen is up; set to null once control returns to the canvas.
     */
    public Menu menu = null;
    public int menuX = 5;
    /**
     * 176 - 2 * 5 = 166 px, the width of the score panel drawn by drawMenuBackground.
     */
    public int menuWidth = 176 - 2 * menuX;
    /**
     * Built by initGraphics, which fills only slots 1 (corner sheet) and 7 (limit marker).
     * releaseSprites sets it to null between games.
     */
    public Sprite[] gameSprites = null;
    public static boolean assetsLoaded;
    /**
     * Cached result of hasSaveGame, refreshed by each showMainMenu. It decides whether the
     * continue entry is shown and which index is the lowest selectable.
     */
    public static boolean hasSavedGame;
    /**
     * Digit height plus 6 px; the play field, the timer bar and popups all start below this.
     */
    public static int hudHeight;
    /**
     * Picture shown by the gallery or the even-level completion screen. Setting it to null makes
     * drawGallery load the current page again.
     */
    public static Image background;
    /**
     * On even levels, the first confirm press sets this to hide the completion popup so the
     * picture shows alone; the second press continues.
     */
    public static boolean levelMessageShown;
    public static int galleryPage;
    /**
     * Persisted in the settings record. It is the number of gallery pages that can be browsed and
     * only grows, as levels are completed.
     */
    public static int unlockedPictures;

    // =========================================================================
    // ESTADO DEL JUEGO
    // =========================================================================
    public static boolean inputLeft;
    public static boolean inputRight;
    public static boolean inputUp;
    public static boolean inputDown;
    public static boolean inputDrop;
    public static int lives;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Cell size in pixels, set by initLevel; rows are spaced cellHeight + 1 apart.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int leftColumnX;
    public static int rightColumnX;
    /**
     * Y of row 0 (the bottom row). Row r is drawn at baseY - r * (cellHeight + 1).
     */
    public static int baseY;
    public static int craneX;
    /**
     * Row 0 to 11 where both hanging pieces will be inserted on a drop.
     */
    public static int craneRow;
    /**
     * Pixel offset of a crane move still being animated. It is set to plus or minus half a cell
     * and eased back to 0 by updateTimers, and processInput ignores keys until it reaches 0.
     */
    public static int craneOffsetY;
    /**
     * Horizontal offsets of the two rail groups inside the crane image, chosen by initGraphics
     * from the crane image width.
     */
    public static int leftRailX;
    public static int rightRailX;
    public static int railOutlineColor;
    public static int[] railColors;
    public static int[] cableColors;
    /**
     * Origin of the lightning bolts, relative to the top-left corner of the crane top image.
     */
    public static int sparkX;
    public static int sparkY;
    public static int craneWidth;
    public static int craneHeight;
    public static int craneBaseHeight;
    public static int markerWidth;
    public static int markerHeight;
    /**
     * One third of cellHeight, but at least 1 px.
     */
    public static int timerBarHeight;
    /**
     * Zero-based level; the HUD shows level + 1, and it is saved as a single byte.
     */
    public static int level;
    /**
     * Milliseconds left before a forced drop; it is refilled from dropDelay, which
     * dropDelayForLevel derives from level.
     */
    public static int dropTimer;
    public static int dropDelay;
    /**
     * Set when dropTimer runs out; the next processInput then drops the pieces as if fire had been
     * pressed.
     */
    public static boolean dropForced;
    /**
     * Blocks still to clear on this level; every cleared cell subtracts one, and the level ends
     * once it is 0 or less.
     */
    public static int blocksLeft;
    /**
     * Index [column][row], with row 0 at the bottom. Each cell is a cell id from 0 to 10 or EMPTY,
     * and compactCells keeps the filled cells packed from row 0 upward.
     */
    public static int[][] fieldCellIds;
    /**
     * Cell ids hanging from the crane for the left and right columns.
     */
    public static int[] nextCells;
    /**
     * False after a drop or a match. processInput then runs match detection on later ticks until a
     * tick finds nothing to clear.
     */
    public static boolean fieldSettled;
    /**
     * -1 when idle. While above 0 it counts down by 40 per tick; reaching exactly 0 swaps
     * nextCells and goes back to -1.
     */
    public static int swapTimer;
    public static int dropAnimTimer;
    /**
     * Cells cleared so far in the current cascade. It raises the match multiplier and resets once
     * a tick finds no match.
     */
    public static int comboCount;
    /**
     * Makes drawPlayfield repaint the HUD strip; the HUD is skipped while this is false.
     */
    public static boolean redrawHud;
    public static int score;
    /**
     * Swings between -2 and 2, one step per tick with the crane at rest; bobDirection 2 counts up
     * and any other value counts down.
     */
    public static int bobOffset;
    public static int bobDirection;
    /**
     * Effect countdowns in milliseconds. A level can end only once both are 0 or less, and a
     * running shakeTimer jitters the play field.
     */
    public static int flashTimer;
    public static int shakeTimer;
    /**
     * One entry per cell id 0 to 10; initGraphics paints cell i of the tile strip with entry i of
     * each table.
     */
    public static int[] cellOutlineColors;
    public static int[] cellFillColors;
    public static int[] cellHighlightColors;
    public static int[] cellShadowColors;
    /**
     * Canvas game action of the last key event, or NO_KEY for soft keys and unmapped keys.
     */
    private int lastAction = NO_KEY;
    private int heldKeys = 0;
    private boolean keyDown = false;
    /**
     * Wrapped instruction text and its paging. handleSelectMenu fills these, and drawInstructions
     * shows lines from instructionPage * instructionPageSize onward.
     */
    public Vector instructionLines;
    public int instructionPageSize;
    public int instructionPage;
    public int instructionPages;
    /**
     * Shared by the main menu and the pause menu. Each transition sets it to a valid index for the
     * screen being entered.
     */
    public static int menuSelection;
    public static int optionIndex;
    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;
    /**
     * Image with the 11 cell looks side by side, plus a sprite over it whose frame number equals
     * the cell id.
     */
    public Image tileStrip = null;
    public Sprite tileSprite = null;

    // =========================================================================
    // INICIALIZADOR ESTATICO
    // =========================================================================
    static
    {
        random = new Random();
        sb = new StringBuffer();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Most layout heights are derived from this, so it must be set before any screen is drawn.
        lineHeight = font.getBaselinePosition() + 2;
        // The first splash screen stays up for 3000 ms, i.e. 75 ticks of 40 ms.
        stateTimer = 3000;
        lastFrameTime = 0L;
        settingsStore = null;
        savedGameStore = null;
        assetsLoaded = false;
        railOutlineColor = 0;
        railColors = new int[]{16777206, 12764360, 9279137};
        cableColors = new int[]{12764360, 8753310};
        dropForced = false;
        // Two columns of 12 rows each; initLevel fills them with EMPTY before play.
        fieldCellIds = new int[2][12];
        nextCells = new int[2];
        // Eleven entries, one per cell id: 0 to 8 are colours, 9 is the wildcard and 10 the bomb.
        cellOutlineColors = new int[]{4230431, 2066829, 6362449, 1397089, 9248627, 9264415, 4088085, 6366485, 5581600, 7763574, 0};
        cellFillColors = new int[]{10543762, 9623010, 10953870, 2396071, 14848710, 14862738, 7317284, 10959652, 5384730, 14474460,
                2960685};
        cellHighlightColors = new int[]{12119979, 11265519, 12991663, 3977414, 15707095, 15718827, 9356860, 12996924, 7816240, 15395562,
                6974058};
        cellShadowColors = new int[]{4230431, 2066829, 6362449, 1397089, 9248627, 9264415, 4088085, 6366485, 5581600, 7763574, 0};
    }

    // =========================================================================
    // CARGA DE RECURSOS (ASSETS)
    // =========================================================================
    private void loadTiles(byte[] indices)
    {
        // Before each image it repaints and flushes the repaint, so the loading bar advances
        // between loads. The gc call frees memory before each decode. An image that fails to load
        // is left null in tileImages without any notice.
        int length = indices.length;
        resourceCount = length;
        for (int i = 0; i < length; i++)
        {
            loadIndex = i;
            repaintFrame();
            serviceRepaints();
            System.gc();
            try
            {
                tileImages[indices[i]] = Image.createImage(new StringBuffer().append("/").append(indices[i]).append(".png").toString());
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Starts the main music before the slow load so it plays during it, then marks loading done so
     * run() does not load again.
     */
    private void loadAssets()
    {
        playMainMusicIfStopped();
        loadTiles(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
        assetsLoaded = true;
    }

    // Busca un texto por clave en el recurso /s.b.
    private String readString(String key)
    {
        // The resource holds an int count followed by that many pairs of readUTF strings (key,
        // then value). Each call scans from the start, which costs a resource read per lookup. The
        // result is the trimmed value, or null when the key is absent, the resource is missing or
        // reading fails.
        InputStream is = null;
        DataInputStream dis = null;
        try
        {
            is = getClass().getResourceAsStream("/s.b");
            dis = new DataInputStream(is);

            int count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
                String k = dis.readUTF();
                String v = dis.readUTF();
                if (k.equals(key))
                {
                    return v.trim();
                }
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Throwable ignore)
                {
                }
            }
        }
        return null;
    }

    /**
     * Memoizes readString per key, so repeated menu labels scan the resource only once.
     */
    private String cachedString(String key)
    {
        if (textCache.containsKey(key))
        {
            return (String) textCache.get(key);
        }
        String value = readString(key);
        textCache.put(key, value);
        return value;
    }

    /**
     * Maps effect ids 0, 1 and 2 to their wav resources; any other id gives an empty path.
     */
    private static String soundPath(int sfxId)
    {
        if (sfxId == 0)
        {
            return "/p.wav";
        }
        if (sfxId == 1)
        {
            return "/e.wav";
        }
        if (sfxId == 2)
        {
            return "/b.wav";
        }
        return "";
    }

    /**
     * Stops the music first so the sample effect can be heard, then plays effect 0 at the lowest
     * priority.
     */
    private void previewSound()
    {
        stopMusic();
        playSound(0, 0);
    }

    private void playGameCompleteMusic()
    {
        playMusic("/mgc.mid", -1);
    }

    /**
     * Restarts the menu track only when nothing is playing, so moving between menu screens does
     * not restart it.
     */
    private void playMainMusicIfStopped()
    {
        if (!isMusicPlaying())
        {
            playMusic("/mm.mid", -1);
        }
    }

    // =========================================================================
    // RENDERIZADO — TEXTO
    // =========================================================================
    // Parte el texto en lineas que caben en el ancho dado; " \n " fuerza salto.
    private static Vector wrapText(String text, int maxWidth)
    {
        // Words are split on single spaces and each adds its width plus a fixed 7 px gap to the
        // line width. A word that would pass maxWidth starts a new line. A "\n" token with spaces
        // on both sides forces a break. Emitted lines keep their trailing space, and blank lines
        // are dropped.
        Vector lines = new Vector();
        // The trailing space makes indexOf find an end for the last word, so no word is lost after
        // the loop.
        String padded = text.concat(" ");
        int lineWidth = 0;
        int wordStart = 0;
        int lineStart = 0;
        int spaceAt;
        while ((spaceAt = padded.indexOf(" ", wordStart)) != -1)
        {
            int wordWidth = font.stringWidth(padded.substring(wordStart, spaceAt));
            if (lineWidth + wordWidth > maxWidth || padded.substring(wordStart, spaceAt).equals("\n"))
            {
                if (!padded.substring(lineStart, wordStart).trim().equals(""))
                {
                    lines.addElement(padded.substring(lineStart, wordStart));
                }
                if (padded.substring(wordStart, spaceAt).equals("\n"))
                {
                    // The next line starts at the space after the "\n" token, so the token itself
                    // never appears in the output.
                    lineStart = spaceAt;
                }
                else
                {
                    lineStart = wordStart;
                }
                lineWidth = 0;
            }
            wordStart = spaceAt + 1;
            lineWidth += wordWidth + 7;
        }
        // Flushes the last line. For "aa \n bb" the lines are "aa " and " bb ".
        if (!padded.substring(lineStart, wordStart).trim().equals(""))
        {
            lines.addElement(padded.substring(lineStart, wordStart));
        }
        return lines;
    }

    /**
     * Centres inside the current clip rectangle rather than the screen, so callers set the clip
     * first; drawSoftKey uses this to centre labels in its box.
     */
    private static void drawCentered(String text, int y, Graphics g)
    {
        g.drawString(text, g.getClipX() + (g.getClipWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres over the full canvas width when the clip starts at x 0.
     */
    private static void drawCenteredOn(String text, int y, Graphics g, Canvas canvas)
    {
        g.drawString(text, (g.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Aligns to the clip's left edge plus 3 px.
     */
    private static void drawLeft(String text, int y, Graphics g)
    {
        g.drawString(text, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Aligns the text's right edge 3 px inside the clip's right edge.
     */
    private static void drawRight(String text, int y, Graphics g)
    {
        g.drawString(text, g.getClipX() + (g.getClipWidth() - font.stringWidth(text) - 3), y, Graphics.TOP | Graphics.LEFT);
    }

    // Dibuja numeros con la tira de digitos de tileImages[0], recortando cada celda.
    private void drawDigits(String text, int x, int y, Graphics g)
    {
        // The strip holds ten equal glyphs for 0 to 9. To show digit v, the clip is narrowed to
        // one glyph cell and the strip is drawn shifted left by v * cw. With a 70 px strip, cw is
        // 7, so "25" draws the strip at x - 14, moves 8 px on and draws it at x - 35. The clip is
        // left on the last glyph, so callers reset it.
        Image digits = tileImages[0];
        int cw = tileImages[0].getWidth() / 10;
        int ch = tileImages[0].getHeight();
        for (int i = 0; i < text.length(); i++)
        {
            int v = "0123456789".indexOf(text.charAt(i));
            // Characters that are not digits, such as a minus sign, only advance 3 px.
            if (v < 0)
            {
                x += 3;
            }
            else
            {
                g.setClip(x, y, cw, ch);
                g.drawImage(digits, x - cw * v, y, Graphics.TOP | Graphics.LEFT);
                x += cw + 1;
            }
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences. The char array is sized to the byte
     * count, which is an upper bound on the result length.
     */
    private static String decodeUtf8(byte[] data)
    {
        char[] chars = new char[data.length];
        int count = 0;
        int i = 0;
        int len = data.length;
        while (i < len)
        {
            int c = data[i] & 0xFF;
            int decoded = c;
            if (c >= 128)
            {
                // Two-byte form: 0xC3 followed by 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                if (c < 224)
                {
                    decoded = ((c & 0x1F) << 6) | (data[++i] & 0x3F);
                }
                else
                {
                    decoded = ((c & 0x0F) << 12) | ((data[++i] & 0x3F) << 6) | (data[++i] & 0x3F);
                    // Se descarta la marca BOM.
                    if (decoded == 0xFEFF)
                    {
                        // The index already rests on the BOM's last byte; stepping once more skips
                        // it without emitting a char.
                        i++;
                        continue;
                    }
                }
            }
            chars[count++] = (char) decoded;
            i++;
        }
        return new String(chars, 0, count);
    }

    // =========================================================================
    // BUCLE PRINCIPAL
    // =========================================================================
    public final void run()
    {
        // Lets other threads run before the frame check, since this callback re-queues itself
        // continuously.
        Thread.yield();
        // Less than 40 ms since the last tick: re-queue and return. This caps the loop at about 25
        // ticks per second, and every timer step of 40 in this class assumes that pace.
        if (System.currentTimeMillis() - lastFrameTime < 40L)
        {
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            return;
        }
        // The chain stops while another Displayable is current, such as the score menu; showNotify
        // starts it again when the canvas returns.
        if (Display.getDisplay(MainMidlet.instance).getCurrent() != this)
        {
            return;
        }

        // States not listed here (menus, options, gallery, pause) do not re-queue. They are
        // redrawn only from key handlers through refreshScreen.
        switch (screenState)
        {
            case SCREEN_SPLASH_FIRST:
                if (stateTimer > 0)
                {
                    stateTimer -= 40;
                }
                else
                {
                    // Drops the old splash before decoding the next one, so the two pictures are
                    // never in memory together.
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage("/p.png");
                    screenState = SCREEN_SPLASH_SECOND;
                    stateTimer = 3000;
                    repaintFrame();
                }
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case SCREEN_SPLASH_SECOND:
                if (stateTimer > 0)
                {
                    stateTimer -= 40;
                }
                else
                {
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage("/s.png");
                    screenState = SCREEN_LOADING;
                    stateTimer = 3000;
                    repaintFrame();
                }
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case SCREEN_GAME:
                updateFrame();
                repaintFrame();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case SCREEN_LEVEL_START:
                repaintFrame();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case SCREEN_LOADING:
                // Loading runs synchronously inside this callback on its first pass, and
                // assetsLoaded keeps it from running again. The countdown that follows keeps the
                // splash up for at least the rest of stateTimer.
                if (!assetsLoaded)
                {
                    playMainMusicIfStopped();
                    loadAssets();
                }
                if (stateTimer > 0)
                {
                    stateTimer -= 40;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    break;
                }
                // Returns without setting lastFrameTime, because showMainMenu repaints and
                // re-queues on its own.
                showMainMenu();
                return;

            default:
                break;
        }

        lastFrameTime = System.currentTimeMillis();
    }

    // =========================================================================
    // HELPERS DE INPUT
    // =========================================================================
    private void setKeyFlags(int k)
    {
        // Each flag requires keyDown, so calling this after keyDown is cleared resets every flag.
        // Directions and fire match either a number key or the game action held in lastAction.
        softLeftPressed = keyDown && Math.abs(k) == Math.abs(SOFT_KEY_LEFT);
        softRightPressed = keyDown && Math.abs(k) == Math.abs(SOFT_KEY_RIGHT);
        firePressed = keyDown && (k == Canvas.KEY_NUM5 || lastAction == Canvas.FIRE);
        leftPressed = keyDown && (k == Canvas.KEY_NUM4 || lastAction == Canvas.LEFT);
        rightPressed = keyDown && (k == Canvas.KEY_NUM6 || lastAction == Canvas.RIGHT);
        upPressed = keyDown && (k == Canvas.KEY_NUM2 || lastAction == Canvas.UP);
        downPressed = keyDown && (k == Canvas.KEY_NUM8 || lastAction == Canvas.DOWN);
    }

    /**
     * Clears lastAction and all the flags, so a handled press cannot be acted on again.
     */
    private void resetKeys()
    {
        lastAction = NO_KEY;
        setKeyFlags(NO_KEY);
    }

    /**
     * Called after a key changes a screen: clears the flags, requests a repaint and re-queues
     * run() to restart the loop.
     */
    private void refreshScreen()
    {
        resetKeys();
        repaintFrame();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Handles play-related screens. It runs only when handleMenuKey left screenState unchanged for
     * this press.
     */
    private void handleKeyPress(int k)
    {
        setKeyFlags(k);
        switch (screenState)
        {
            case SCREEN_GAME:
                // Las diagonales marcan dos direcciones y anulan las opuestas.
                if (k == Canvas.KEY_NUM9)
                {
                    heldKeys = heldKeys | KEY_BIT_DOWN | KEY_BIT_RIGHT;
                    heldKeys &= ~(KEY_BIT_UP | KEY_BIT_LEFT);
                }
                else if (k == Canvas.KEY_NUM3)
                {
                    heldKeys = heldKeys | KEY_BIT_UP | KEY_BIT_RIGHT;
                    heldKeys &= ~(KEY_BIT_DOWN | KEY_BIT_LEFT);
                }
                else if (k == Canvas.KEY_NUM7)
                {
                    heldKeys = heldKeys | KEY_BIT_DOWN | KEY_BIT_LEFT;
                    heldKeys &= ~(KEY_BIT_UP | KEY_BIT_RIGHT);
                }
                else if (k == Canvas.KEY_NUM1)
                {
                    heldKeys = heldKeys | KEY_BIT_UP | KEY_BIT_LEFT;
                    heldKeys &= ~(KEY_BIT_RIGHT | KEY_BIT_DOWN);
                }
                else if (k != Canvas.KEY_NUM8 && lastAction != Canvas.DOWN)
                {
                    // Together with the enclosing test, these negated checks form a priority
                    // chain. The first of down, up, left or right to match sets its bit and clears
                    // the opposite one where one exists; fire is checked only when no direction
                    // matched.
                    if (k != Canvas.KEY_NUM2 && lastAction != Canvas.UP)
                    {
                        if (k != Canvas.KEY_NUM4 && lastAction != Canvas.LEFT)
                        {
                            if (k != Canvas.KEY_NUM6 && lastAction != Canvas.RIGHT)
                            {
                                if (k == Canvas.KEY_NUM5 || lastAction == Canvas.FIRE)
                                {
                                    heldKeys += KEY_BIT_FIRE;
                                }
                            }
                            else
                            {
                                heldKeys |= KEY_BIT_RIGHT;
                                heldKeys &= ~KEY_BIT_LEFT;
                            }
                        }
                        else
                        {
                            heldKeys |= KEY_BIT_LEFT;
                            heldKeys &= ~KEY_BIT_RIGHT;
                        }
                    }
                    else
                    {
                        heldKeys |= KEY_BIT_UP;
                    }
                }
                else
                {
                    heldKeys |= KEY_BIT_DOWN;
                }
                // Either soft key pauses the game from play.
                if (!softLeftPressed && !softRightPressed)
                {
                    break;
                }
                showPauseMenu();
                return;

            case SCREEN_LEVEL_COMPLETE:
                // Only the right soft key or fire leaves the completion screen.
                if (!softRightPressed && !firePressed)
                {
                    break;
                }
                // En niveles pares primero se muestra la imagen sin el mensaje.
                if (!levelMessageShown && level % 2 == 0)
                {
                    levelMessageShown = true;
                    repaintFrame();
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    return;
                }
                // updateTimers has already incremented level, so level / 2 >= 8 means level is at
                // least 16. Finishing the sixteenth level (index 15) ends the game; otherwise the
                // next level starts with score and lives kept.
                if (level / 2 >= 8)
                {
                    screenState = SCREEN_GAME_COMPLETE;
                    deleteGameSave();
                    playGameCompleteMusic();
                }
                else
                {
                    startLevel();
                }
                repaintFrame();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                return;

            case SCREEN_LIFE_LOST:
                // The life was already taken in updateTimers. Fire rebuilds the current level with
                // an empty field and full blocksLeft, then goes straight to play without the
                // level-start popup.
                if (firePressed)
                {
                    initLevel();
                    screenState = SCREEN_GAME;
                    refreshScreen();
                    return;
                }
                break;

            case SCREEN_LEVEL_START:
                if (firePressed)
                {
                    screenState = SCREEN_GAME;
                    refreshScreen();
                    return;
                }
                break;

            case SCREEN_GAME_COMPLETE:
            case SCREEN_GAME_OVER:
                if (!softRightPressed && !firePressed)
                {
                    break;
                }
                // Sprites and the save are released first, then a score menu is built only to test
                // whether the score qualifies.
                releaseSprites();
                deleteGameSave();
                createMenu();
                // On a qualifying score the menu takes over the display to enter it. showMainMenu
                // still runs, so the canvas is already in main-menu state when backToMenu returns
                // to it.
                if (menu.isHighScore(score))
                {
                    menu.enterScore(score);
                    Display.getDisplay(MainMidlet.instance).setCurrent(menu);
                    menu.show();
                    Thread.yield();
                }
                else
                {
                    menu = null;
                    collectGarbage();
                }
                // The selection is set after showMainMenu because that call can change it.
                showMainMenu();
                menuSelection = hasSavedGame ? MENU_CONTINUE_GAME : MENU_NEW_GAME;
                return;

            default:
                break;
        }
    }

    /**
     * Recomputes the flags after a release; with keyDown false this clears them all.
     */
    private void updateKeyState(int k)
    {
        setKeyFlags(k);
    }

    public final void keyPressed(int k)
    {
        keyDown = true;
        lastAction = NO_KEY;
        // Soft keys get no game action, so they can match only through the soft-key flags.
        if (Math.abs(k) != Math.abs(SOFT_KEY_LEFT) && Math.abs(k) != Math.abs(SOFT_KEY_RIGHT))
        {
            lastAction = getGameAction(k);
        }
        // La pulsacion que cambia de pantalla no vuelve a contar en la nueva.
        int state = screenState;
        // Menu handling runs first. If it changes the screen, the same press is not handled again
        // by the new screen's play logic.
        handleMenuKey(k);
        if (screenState == state)
        {
            handleKeyPress(k);
        }
    }

    private void handleKeyRelease(int k)
    {
        switch (screenState)
        {
            case SCREEN_SPLASH_FIRST:
            case SCREEN_SPLASH_SECOND:
            case SCREEN_LOADING:
                // firePressed still holds its value from the matching press, because keyReleased
                // recomputes the flags only after this call.
                if (firePressed)
                {
                    stateTimer = 0;
                    return;
                }
                break;

            case SCREEN_SOUND_PROMPT:
                // Left soft enables music and sound, right soft disables both. Either choice is
                // saved and starts the 3000 ms first splash; any other key only redraws.
                if (Math.abs(k) == Math.abs(SOFT_KEY_LEFT))
                {
                    musicEnabled = true;
                    soundEnabled = true;
                    saveSettingsRecord();
                    screenState = SCREEN_SPLASH_FIRST;
                    stateTimer = 3000;
                }
                if (Math.abs(k) == Math.abs(SOFT_KEY_RIGHT))
                {
                    musicEnabled = false;
                    soundEnabled = false;
                    saveSettingsRecord();
                    screenState = SCREEN_SPLASH_FIRST;
                    stateTimer = 3000;
                }
                refreshScreen();
                return;

            default:
                break;
        }
    }

    // =========================================================================
    // MANEJADORES DE EVENTOS DEL MENU
    // =========================================================================
    private void handleSelectMenu()
    {
        // Continue stops the music and loads the save. loadGame leaves the level-start screen set,
        // and because menuSelection stays 0 none of the later branches runs.
        if (menuSelection == MENU_CONTINUE_GAME)
        {
            stopMusic();
            loadGame();
        }
        if (menuSelection == MENU_NEW_GAME)
        {
            stopMusic();
            startNewGame();
            return;
        }
        if (menuSelection == MENU_GALLERY)
        {
            // background is cleared so drawGallery loads page 0 afresh.
            galleryPage = 0;
            background = null;
            screenState = SCREEN_GALLERY;
            return;
        }
        if (menuSelection == MENU_INSTRUCTIONS)
        {
            instructionLines = null;
            System.gc();
            loadText("/ins.d");
            int rowH = lineHeight + 1;
            // Lines per page, leaving room for the title row and one spare row. With lineHeight
            // 14, rowH is 15 and (204 - 30) / 15 - 1 = 10 lines.
            instructionPageSize = (204 - 2 * rowH) / rowH - 1;
            instructionLines = wrapText(sb.toString(), 150);
            // Ceiling of lines divided by page size: 23 lines at 10 per page give 3 pages, and an
            // empty text gives 0.
            instructionPages = instructionLines.size() / instructionPageSize + (instructionLines.size() % instructionPageSize > 0 ? 1 : 0);
            instructionPage = 0;
            screenState = SCREEN_INSTRUCTIONS;
            return;
        }
        if (menuSelection == MENU_OPTIONS)
        {
            screenState = SCREEN_OPTIONS;
            return;
        }
        if (menuSelection == MENU_SCORES)
        {
            // SCREEN_NONE stops the canvas loop and drawing while the score menu is current;
            // backToMenu restores the main menu.
            screenState = SCREEN_NONE;
            createMenu();
            Display.getDisplay(MainMidlet.instance).setCurrent(menu);
            menu.show();
            Thread.yield();
            return;
        }
        if (menuSelection == MENU_EXIT)
        {
            screenState = SCREEN_NONE;
            MainMidlet.quit();
        }
    }

    /**
     * Exactly one branch matches, since menuSelection holds a single pause index.
     */
    private void handleSelectPauseMenu()
    {
        if (menuSelection == PAUSE_RESUME)
        {
            screenState = SCREEN_GAME;
            repaintFrame();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        if (menuSelection == PAUSE_RESTART)
        {
            // Restart drops the sprites and starts level 0 with score and lives reset; resetGame
            // builds new sprites through initLevel.
            releaseSprites();
            level = 0;
            resetGame();
            repaintFrame();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        if (menuSelection == PAUSE_OPTIONS)
        {
            screenState = SCREEN_PAUSE_OPTIONS;
            repaintFrame();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        if (menuSelection == PAUSE_SAVE_AND_QUIT)
        {
            // The game is saved before the sprites are released. showMainMenu then re-checks the
            // store, so the continue entry shows the new save.
            saveGame();
            releaseSprites();
            stopMusic();
            showMainMenu();
            // menuSelection still holds the pause index, which showMainMenu does not fix, so it is
            // reset here for the main menu.
            menuSelection = hasSavedGame ? MENU_CONTINUE_GAME : MENU_NEW_GAME;
        }
    }

    /**
     * Handles menu-style screens. Most branches end in refreshScreen, which clears the flags, so
     * one press moves only one step.
     */
    private void handleMenuKey(int key)
    {
        setKeyFlags(key);
        switch (screenState)
        {
            case SCREEN_MAIN_MENU:
                // Sin partida guardada, la primera entrada (continuar) se salta.
                if (upPressed)
                {
                    // The lowest selectable index is 0 when a save exists, otherwise 1; moving up
                    // from it wraps to the last entry, e.g. from 1 to 6 when there is no save.
                    if (menuSelection > (hasSavedGame ? MENU_CONTINUE_GAME : MENU_NEW_GAME))
                    {
                        menuSelection--;
                    }
                    else
                    {
                        menuSelection = mainMenuItems.size() - 1;
                    }
                    refreshScreen();
                    return;
                }
                if (downPressed)
                {
                    // Moving down from the last entry wraps to the lowest selectable index.
                    menuSelection = menuSelection < mainMenuItems.size() - 1 ? menuSelection + 1 : hasSavedGame ? MENU_CONTINUE_GAME : MENU_NEW_GAME;
                    refreshScreen();
                    return;
                }
                if (firePressed)
                {
                    handleSelectMenu();
                    // After scores or exit the canvas is no longer driving the display, so it is
                    // not redrawn.
                    if (screenState != SCREEN_NONE)
                    {
                        refreshScreen();
                        return;
                    }
                }
                break;

            case SCREEN_OPTIONS:
            case SCREEN_PAUSE_OPTIONS:
                if (upPressed)
                {
                    // Up and down wrap optionIndex over the five rows from 0 to 4.
                    if (optionIndex > 0)
                    {
                        optionIndex--;
                    }
                    else
                    {
                        optionIndex = OPTION_SOUND_VOLUME;
                    }
                    refreshScreen();
                }
                if (downPressed)
                {
                    if (optionIndex < OPTION_SOUND_VOLUME)
                    {
                        optionIndex++;
                    }
                    else
                    {
                        optionIndex = OPTION_VIBRATION;
                    }
                    refreshScreen();
                }
                if (rightPressed)
                {
                    // Toggling music on restarts the menu track only in the main-menu options; in
                    // pause options it stays silent until the game leaves play.
                    if (optionIndex == OPTION_MUSIC)
                    {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled)
                        {
                            stopMusic();
                        }
                        else if (screenState == SCREEN_OPTIONS)
                        {
                            playMainMusicIfStopped();
                        }
                    }
                    if (optionIndex == OPTION_MUSIC_VOLUME)
                    {
                        // Volumes move in steps of 5 within 0 to 100: 95 goes to 100, and at 100
                        // the value stays. The new level is applied to the music at once.
                        if (musicVolume < 100)
                        {
                            musicVolume += 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    // Turning sound on or off with right plays the preview, which is heard only
                    // when sound ends up enabled, since playSound checks the flag.
                    if (optionIndex == OPTION_SOUND)
                    {
                        soundEnabled = !soundEnabled;
                        previewSound();
                    }
                    if (optionIndex == OPTION_SOUND_VOLUME)
                    {
                        if (sfxVolume < 100)
                        {
                            sfxVolume += 5;
                        }
                        previewSound();
                    }
                    if (optionIndex == OPTION_VIBRATION)
                    {
                        // When vibration is turned on, a 200 ms buzz confirms it.
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled)
                        {
                            vibrate(200);
                        }
                    }
                    refreshScreen();
                }
                if (leftPressed)
                {
                    if (optionIndex == OPTION_MUSIC)
                    {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled)
                        {
                            stopMusic();
                        }
                        else if (screenState == SCREEN_OPTIONS)
                        {
                            playMainMusicIfStopped();
                        }
                    }
                    if (optionIndex == OPTION_MUSIC_VOLUME)
                    {
                        if (musicVolume > 0)
                        {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (optionIndex == OPTION_SOUND)
                    {
                        soundEnabled = !soundEnabled;
                    }
                    if (optionIndex == OPTION_SOUND_VOLUME)
                    {
                        if (sfxVolume > 0)
                        {
                            sfxVolume -= 5;
                        }
                        previewSound();
                    }
                    if (optionIndex == OPTION_VIBRATION)
                    {
                        vibrationEnabled = !vibrationEnabled;
                    }
                    refreshScreen();
                }
                if (firePressed)
                {
                    // Fire toggles only the three on/off rows; it leaves the volume rows
                    // unchanged.
                    if (optionIndex == OPTION_VIBRATION)
                    {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled)
                        {
                            vibrate(200);
                        }
                    }
                    if (optionIndex == OPTION_MUSIC)
                    {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled)
                        {
                            stopMusic();
                        }
                        else if (screenState == SCREEN_OPTIONS)
                        {
                            playMainMusicIfStopped();
                        }
                    }
                    if (optionIndex == OPTION_SOUND)
                    {
                        soundEnabled = !soundEnabled;
                    }
                    refreshScreen();
                }
                // Soft izquierda: descarta los cambios recargando lo guardado.
                if (softLeftPressed)
                {
                    // Music is stopped before the saved values are reloaded, so the restored music
                    // setting decides whether showMainMenu starts it again.
                    stopMusic();
                    loadSettings();
                    if (screenState == SCREEN_OPTIONS)
                    {
                        menuSelection = MENU_OPTIONS;
                        showMainMenu();
                    }
                    if (screenState == SCREEN_PAUSE_OPTIONS)
                    {
                        showPauseMenu();
                    }
                    refreshScreen();
                }
                // Soft derecha: guarda los cambios.
                if (softRightPressed)
                {
                    // Persists the current values, then goes back to the main menu with Options
                    // selected, or to the pause menu.
                    saveSettingsRecord();
                    if (screenState == SCREEN_OPTIONS)
                    {
                        menuSelection = MENU_OPTIONS;
                        showMainMenu();
                    }
                    if (screenState == SCREEN_PAUSE_OPTIONS)
                    {
                        showPauseMenu();
                        return;
                    }
                }
                break;

            case SCREEN_SCORES:
                // Any key on this screen opens the score menu in its place.
                screenState = SCREEN_NONE;
                createMenu();
                Display.getDisplay(MainMidlet.instance).setCurrent(menu);
                menu.show();
                Thread.yield();
                break;

            case SCREEN_INSTRUCTIONS:
                if (downPressed)
                {
                    // Paging stops at the first and last page instead of wrapping.
                    if (instructionPage < instructionPages - 1)
                    {
                        instructionPage++;
                        refreshScreen();
                        return;
                    }
                    break;
                }
                if (upPressed)
                {
                    if (instructionPage > 0)
                    {
                        instructionPage--;
                        refreshScreen();
                        return;
                    }
                    break;
                }
                if (!firePressed && !softLeftPressed)
                {
                    break;
                }
                // Fire or left soft returns to the main menu with Instructions selected.
                menuSelection = MENU_INSTRUCTIONS;
                showMainMenu();
                refreshScreen();
                return;

            case SCREEN_PAUSE_MENU:
                if (upPressed)
                {
                    // Up and down wrap across the pause entries.
                    if (menuSelection > 0)
                    {
                        menuSelection--;
                    }
                    else
                    {
                        menuSelection = pauseMenuItems.size() - 1;
                    }
                    refreshScreen();
                }
                if (downPressed)
                {
                    if (menuSelection < pauseMenuItems.size() - 1)
                    {
                        menuSelection++;
                    }
                    else
                    {
                        menuSelection = PAUSE_RESUME;
                    }
                    refreshScreen();
                }
                if (firePressed)
                {
                    handleSelectPauseMenu();
                    refreshScreen();
                    return;
                }
                break;

            case SCREEN_GALLERY:
                if (leftPressed)
                {
                    // Pages stay within 0 to unlockedPictures - 1; clearing background makes the
                    // next paint load the new page.
                    if (galleryPage > 0)
                    {
                        galleryPage--;
                        background = null;
                        refreshScreen();
                        return;
                    }
                    break;
                }
                if (rightPressed)
                {
                    if (galleryPage < unlockedPictures - 1)
                    {
                        galleryPage++;
                        background = null;
                        refreshScreen();
                        return;
                    }
                    break;
                }
                if (!firePressed && !softLeftPressed)
                {
                    break;
                }
                menuSelection = MENU_GALLERY;
                showMainMenu();
                refreshScreen();
                return;

            default:
                break;
        }
    }

    /**
     * Mirrors keyPressed's bit logic but clears bits. A press released before the next tick has
     * its bit cleared here, so processInput never sees it.
     */
    public final void keyReleased(int k)
    {
        lastAction = NO_KEY;
        if (Math.abs(k) != Math.abs(SOFT_KEY_LEFT) && Math.abs(k) != Math.abs(SOFT_KEY_RIGHT))
        {
            lastAction = getGameAction(k);
        }
        // Releasing a diagonal clears both of its directions.
        if (k == Canvas.KEY_NUM9)
        {
            heldKeys &= ~(KEY_BIT_RIGHT | KEY_BIT_DOWN);
        }
        else if (k == Canvas.KEY_NUM3)
        {
            heldKeys &= ~(KEY_BIT_UP | KEY_BIT_RIGHT);
        }
        else if (k == Canvas.KEY_NUM7)
        {
            heldKeys &= ~(KEY_BIT_DOWN | KEY_BIT_LEFT);
        }
        else if (k == Canvas.KEY_NUM1)
        {
            heldKeys &= ~(KEY_BIT_UP | KEY_BIT_LEFT);
        }
        else if (k != Canvas.KEY_NUM8 && lastAction != Canvas.DOWN)
        {
            if (k != Canvas.KEY_NUM2 && lastAction != Canvas.UP)
            {
                if (k != Canvas.KEY_NUM4 && lastAction != Canvas.LEFT)
                {
                    if (k != Canvas.KEY_NUM6 && lastAction != Canvas.RIGHT)
                    {
                        if (k == Canvas.KEY_NUM5 || lastAction == Canvas.FIRE)
                        {
                            heldKeys &= ~KEY_BIT_FIRE;
                        }
                    }
                    else
                    {
                        heldKeys &= ~KEY_BIT_RIGHT;
                    }
                }
                else
                {
                    heldKeys &= ~KEY_BIT_LEFT;
                }
            }
            else
            {
                heldKeys &= ~KEY_BIT_UP;
            }
        }
        else
        {
            heldKeys &= ~KEY_BIT_DOWN;
        }
        // keyDown is cleared before handleKeyRelease, which still reads the flags set at press
        // time, and updateKeyState then clears all the flags.
        keyDown = false;
        handleKeyRelease(k);
        updateKeyState(k);
    }

    // =========================================================================
    // RENDERIZADO — RAYO ENTRE DOS PUNTOS
    // =========================================================================
    private static void drawJaggedLine(Graphics g, int maxOffset, int sx, int sy, int ex, int ey)
    {
        // The longer axis gives the step count n, so each step moves one pixel along it.
        int dx = ex - sx;
        int dy = ey - sy;
        int n;
        if (Math.abs(dx) > Math.abs(dy))
        {
            n = Math.abs(dx);
        }
        else
        {
            n = Math.abs(dy);
        }
        // jit counts the steps until the next kink, a random 0 to maxOffset - 1.
        int jit = randomIndex(maxOffset);
        // Per-step increments in 24.8 fixed point: (dx << 16) / (n << 8) equals (dx << 8) / n. For
        // dx 20 and dy 10, n is 20, stepX 256 (1 px) and stepY 128 (0.5 px).
        int stepX = ((dx << 8) << 8) / (n << 8);
        int stepY = ((dy << 8) << 8) / (n << 8);
        // The exact position is tracked with 8 fractional bits, while drawn points are jittered
        // copies of it.
        int cx = sx << 8;
        int cy = sy << 8;
        g.drawLine(sx, sy, sx, sy);
        for (int i = 1; i <= n; i++)
        {
            cx += stepX;
            cy += stepY;
            if (jit > 0)
            {
                jit--;
            }
            else
            {
                // At each kink a segment runs from the previous kink to the current point, shifted
                // by -3 to 3 px on each axis, and the next kink spacing is chosen at random.
                jit = randomIndex(maxOffset);
                int nx = (cx >> 8) + randomInt(4);
                int ny = (cy >> 8) + randomInt(4);
                g.drawLine(sx, sy, nx, ny);
                sx = nx;
                sy = ny;
            }
        }
    }

    /**
     * Only requests a repaint; paint runs later unless serviceRepaints forces it.
     */
    private void repaintFrame()
    {
        repaint();
    }

    // =========================================================================
    // CAPA OVERLAY — SPLASH, CARGA Y AVISO DE SONIDO
    // =========================================================================
    private void paintOverlay(Graphics g)
    {
        // Drawn last in paint, so splash, loading and the sound prompt cover the other layers
        // completely.
        switch (screenState)
        {
            case SCREEN_SPLASH_FIRST:
            case SCREEN_SPLASH_SECOND:
                g.setColor(COLOR_BLACK);
                g.fillRect(0, 0, 176, 204);
                if (splashImage != null)
                {
                    g.drawImage(splashImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;

            case SCREEN_LOADING:
                g.setColor(COLOR_BLACK);
                g.fillRect(0, 0, 176, 204);
                if (splashImage != null)
                {
                    g.drawImage(splashImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Barra de progreso de la carga.
                if (resourceCount > 0 && loadIndex < resourceCount - 1)
                {
                    g.setColor(COLOR_BLACK);
                    g.fillRect(0, 204 - lineHeight - 2, 176, lineHeight + 2);
                    // Bar width is loadIndex / (resourceCount - 1) of 176 px, computed in fixed
                    // point, with 45056 being 176 << 8. For index 5 of 12: (5 << 16) / (11 << 8) =
                    // 116, then 116 * 45056 >> 16 = 79 px.
                    int lx = (loadIndex << 8 << 8) / (resourceCount - 1 << 8) * 45056 >> 8 >> 8;
                    g.setColor(HIGHLIGHT_COLOR);
                    g.fillRect(0, 204 - lineHeight - 2, lx, lineHeight + 2);
                    g.setColor(COLOR_BLACK);
                    drawCenteredOn(readString("37"), 204 - lineHeight - 1, g, this);
                    // The label is drawn a second time with the clip limited to the filled width,
                    // over the full-width copy just drawn.
                    g.setClip(0, 0, lx, 204);
                    g.setColor(COLOR_BLACK);
                    drawCenteredOn(readString("37"), 204 - lineHeight - 1, g, this);
                    g.setColor(COLOR_BLACK);
                    g.drawRect(0, 204 - lineHeight - 2, 176, lineHeight + 2);
                }
                break;

            case SCREEN_SOUND_PROMPT:
            {
                // Full black screen with the prompt text centred and the two soft-key labels at
                // the bottom corners.
                g.setColor(COLOR_BLACK);
                g.fillRect(0, 0, 176, 204);
                g.setColor(16777215);
                drawCentered(readString("42"), (204 - lineHeight) / 2, g);
                drawLeft(readString("43"), 204 - lineHeight - 1, g);
                drawRight(readString("44"), 204 - lineHeight - 1, g);
                return;
            }

            default:
                break;
        }
    }

    // =========================================================================
    // RENDERIZADO — PANTALLAS DE MENU
    // =========================================================================
    private void paintScreen(Graphics g)
    {
        // Runs after drawGameState. The two pause screens draw no backdrop, so they appear over
        // the play field painted just before.
        switch (screenState)
        {
            case SCREEN_MAIN_MENU:
                drawBackdrop(g);
                drawMainMenu(g);
                return;

            case SCREEN_OPTIONS:
                drawBackdrop(g);
                drawOptions(g);
                break;

            case SCREEN_INSTRUCTIONS:
                drawBackdrop(g);
                drawInstructions(g);
                return;

            case SCREEN_PAUSE_MENU:
                drawPauseMenu(g);
                return;

            case SCREEN_PAUSE_OPTIONS:
                drawOptions(g);
                return;

            case SCREEN_GALLERY:
                drawGallery(g);
                return;

            default:
                break;
        }
    }

    /**
     * A 70 px box at x 0 or 106 (176 - 70) on the bottom line. The clip is narrowed to the box so
     * drawCentered centres the lower-cased label in it, and that clip is left in place.
     */
    private void drawSoftKey(Graphics g, String label, boolean left)
    {
        int fh = lineHeight + 2;
        // 106 puts the right box flush with the 176 px screen edge.
        int x = left ? 0 : 106;
        g.setClip(0, 0, 176, 204);
        g.setColor(HIGHLIGHT_COLOR);
        g.fillRect(x, 204 - fh, 70, fh);
        g.setClip(x, 204 - fh, 70, fh);
        g.setColor(COLOR_BLACK);
        drawCentered(label.toLowerCase(), 204 - fh + 1, g);
        g.setColor(COLOR_BLACK);
        g.drawRect(x, 204 - fh, 69, fh - 1);
    }

    private void drawBackSoftKey(Graphics g)
    {
        drawSoftKey(g, readString("29"), true);
    }

    private void drawPopup(Graphics g, String msg)
    {
        // Centres the strip vertically in the area below the HUD. Its width comes from panelX and
        // panelMargin as last set by drawBackdrop.
        int y = (204 - lineHeight + hudHeight) / 2;
        g.setColor(COLOR_BLACK);
        g.drawRect(panelX - 2, y - 2, 176 - panelMargin + 3, lineHeight + 3);
        g.drawRect(panelX - 1, y - 3, 176 - panelMargin + 1, lineHeight + 5);
        g.setColor(PANEL_COLOR);
        g.setClip(0, 0, 176, 204);
        g.setColor(HIGHLIGHT_COLOR);
        g.fillRect(panelX, y - 1, 176 - panelMargin, lineHeight + 2);
        g.setColor(15140888);
        g.drawLine(panelX, y - 1, 176 - panelX - 1, y - 1);
        g.setColor(COLOR_BLACK);
        drawCentered(msg.toLowerCase(), y, g);
    }

    /**
     * Besides clearing to black and drawing the splash picture, it sets the panel geometry that
     * later panel drawing relies on.
     */
    private void drawBackdrop(Graphics g)
    {
        panelX = 35;
        panelMargin = panelX * 2;
        g.setClip(0, 0, 176, 204);
        g.setColor(COLOR_BLACK);
        g.fillRect(0, 0, 176, 204);
        if (splashImage != null)
        {
            g.drawImage(splashImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws lower-cased text in the panel colour at x + 3, clipped to the given column; panel
     * titles use it on their black header bar.
     */
    private void drawClippedText(Graphics g, String text, int y, int x, int width)
    {
        g.setClip(x, 0, width, 204);
        g.setColor(PANEL_COLOR);
        drawLeft(text.toLowerCase(), y + 1, g);
    }

    private void drawMenuText(Graphics g, String text, int y)
    {
        drawClippedText(g, text, y, panelX, 176 - panelMargin);
    }

    /**
     * The selected row gets the highlight fill, and every row gets a black underline. The label is
     * centred on the clip left by the caller, normally the full screen.
     */
    private void drawMenuRow(Graphics g, String text, int y, boolean selected)
    {
        if (selected)
        {
            g.setColor(HIGHLIGHT_COLOR);
            g.fillRect(panelX, y - 2, 176 - panelMargin, lineHeight + 2);
            g.setColor(15140888);
            g.drawLine(panelX, y - 2, 176 - panelX - 1, y - 2);
            g.setColor(COLOR_BLACK);
        }
        else
        {
            g.setColor(PANEL_COLOR);
            g.fillRect(panelX, y - 1, 176 - panelMargin, lineHeight + 1);
            g.setColor(15200247);
            g.drawLine(panelX, y - 2, 176 - panelX - 1, y - 2);
            g.setColor(COLOR_BLACK);
        }

        drawCentered(text.toLowerCase(), y, g);
        g.setColor(COLOR_BLACK);
        g.drawLine(panelX, y + lineHeight, 176 - panelX, y + lineHeight);
    }

    /**
     * Label on the left and value on the right, both inside the panel clip. The clip is set again
     * before the value because drawLeft leaves it unchanged but the highlight code may run
     * between.
     */
    private void drawSettingRow(Graphics g, String label, String value, int y, boolean selected)
    {
        g.setClip(panelX, 0, 176 - panelMargin, 204);
        g.setColor(15200247);
        g.drawLine(panelX, y - 1, 176 - panelX - 1, y - 1);
        g.setColor(COLOR_BLACK);
        if (selected)
        {
            g.setColor(HIGHLIGHT_COLOR);
            g.fillRect(panelX, y - 1, 176 - panelMargin, lineHeight + 1);
            g.setColor(15140888);
            g.drawLine(panelX, y - 1, 176 - panelX - 1, y - 1);
            g.setColor(COLOR_BLACK);
        }
        drawLeft(label.toLowerCase(), y, g);
        g.setClip(panelX, 0, 176 - panelMargin, 204);
        drawRight(value.toLowerCase(), y, g);
        g.setColor(COLOR_BLACK);
        g.drawLine(panelX, y + lineHeight, 176 - panelX, y + lineHeight);
        g.setColor(COLOR_BLACK);
    }

    private void drawMainMenu(Graphics g)
    {
        int itemLines = mainMenuItems.size();
        int rowH = lineHeight + 3;
        // Title row plus one row per entry, minus one pixel; one row less when continue is hidden.
        // With lineHeight 14, rowH is 17, the full height is 135 and without a save it is 118, so
        // y = (204 - 118) / 2 = 43.
        int fullH = itemLines * rowH + rowH - 1;
        int h = fullH - (hasSavedGame ? 0 : rowH);
        int y = (204 - h) / 2;

        g.setColor(COLOR_BLACK);
        g.drawRect(panelX - 2, y - 1, 176 - panelMargin + 3, h + 1);
        g.drawRect(panelX - 1, y - 2, 176 - panelMargin + 1, h + 3);
        g.setColor(PANEL_COLOR);
        g.fillRect(panelX, y, 176 - panelMargin, h);
        g.setColor(COLOR_BLACK);
        g.fillRect(panelX, y, 176 - panelMargin + 1, rowH);
        drawMenuText(g, readString("12"), y);

        // Entries start one pixel below the title bar.
        int rowY = y + rowH;
        rowY++;
        g.setClip(0, 0, 176, 204);
        for (int i = 0; i < itemLines; i++)
        {
            // Sin partida guardada no se muestra "continuar".
            if (i >= (hasSavedGame ? MENU_CONTINUE_GAME : MENU_NEW_GAME))
            {
                drawMenuRow(g, mainMenuItems.elementAt(i).toString(), rowY, i == menuSelection);
                rowY += rowH;
            }
        }
    }

    // Galeria de imagenes desbloqueadas.
    private void drawGallery(Graphics g)
    {
        // Covers the whole screen in the panel colour; no backdrop is drawn here.
        g.setClip(0, 0, 176, 204);
        g.setColor(PANEL_COLOR);
        g.fillRect(0, 0, 176, 204);

        if (unlockedPictures > 0)
        {
            // The picture for the current page is loaded only when background has been cleared,
            // i.e. on entering the gallery or changing page.
            if (background == null)
            {
                try
                {
                    background = Image.createImage(new StringBuffer().append("/b").append(galleryPage).append(".png").toString());
                }
                catch (Exception e)
                {
                }
            }
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

            // "page/total" counter, e.g. "2/5", shown in the right soft-key box.
            sb.setLength(0);
            sb.append(galleryPage + 1);
            sb.append("/");
            sb.append(unlockedPictures);
            g.setColor(5592405);
            g.fillRect(0, 204 - lineHeight - 2, font.stringWidth(sb.toString()) + 4, lineHeight + 2);
            g.setColor(16777215);
            drawSoftKey(g, sb.toString(), false);
        }
        else
        {
            drawPopup(g, readString("36"));
        }
        drawBackSoftKey(g);
    }

    // Pantalla de instrucciones paginada.
    private void drawInstructions(Graphics g)
    {
        // Box height covers a full page plus the title, or shrinks on a short last page. With 10
        // per page and 23 lines, page 2 starts at 20, and 3 remaining lines give (3 + 1) * rowH.
        int start = instructionPage * instructionPageSize;
        int total = instructionLines.size();
        int rowH = lineHeight + 1;
        int h = (instructionPageSize + 1) * rowH + 2;
        int remaining;
        if ((remaining = total - start) < instructionPageSize)
        {
            h = (remaining + 1) * rowH;
        }

        g.setClip(0, 0, 176, 204);
        g.setColor(COLOR_BLACK);
        g.drawRect(8, 4, 159, h + 2);
        g.drawRect(9, 3, 157, h + 4);
        g.setColor(PANEL_COLOR);
        g.fillRect(10, 5, 156, h + 1);
        g.setColor(COLOR_BLACK);
        g.fillRect(10, 5, 156, rowH + 1);
        drawClippedText(g, readString("17"), 5, 10, 156);

        int textTop = rowH + 2;
        g.setClip(0, 0, 176, 204);
        g.setColor(COLOR_BLACK);
        // Lines start at x 13, one title row plus 2 px below the box top.
        for (int i = start; i < total && i < start + instructionPageSize; i++)
        {
            g.drawString((String) instructionLines.elementAt(i), 13, 5 + textTop + (i - start) * rowH, Graphics.TOP | Graphics.LEFT);
        }

        drawBackSoftKey(g);
        if (instructionPages > 1)
        {
            sb.setLength(0);
            sb.append(instructionPage + 1);
            sb.append("/");
            sb.append(instructionPages);
            drawSoftKey(g, sb.toString(), false);
        }
    }

    private void drawOptions(Graphics g)
    {
        int rowH = lineHeight + 2;
        drawBackSoftKey(g);
        drawSoftKey(g, readString("28"), false);
        // Six rows: the title plus the five settings.
        int listH = rowH * 6;
        int listY = (204 - listH) / 2;
        g.setClip(0, 0, 176, 204);
        g.setColor(COLOR_BLACK);
        g.drawRect(panelX - 2, listY - 1, 176 - panelMargin + 3, listH + 1);
        g.drawRect(panelX - 1, listY - 2, 176 - panelMargin + 1, listH + 3);
        g.setColor(PANEL_COLOR);
        g.fillRect(panelX, listY, 176 - panelMargin, listH);
        g.setColor(COLOR_BLACK);
        g.fillRect(panelX, listY, 176 - panelMargin, rowH);
        drawMenuText(g, readString("16"), listY);

        int y = listY + (rowH + 1);
        // cursorY is one pixel above the selected row. The test y >= cursorY && y <= cursorY +
        // rowH then holds only for that row, since its neighbours sit at cursorY + 1 - rowH and
        // cursorY + 1 + rowH.
        int cursorY = y + optionIndex * rowH - 1;
        g.setColor(COLOR_BLACK);
        drawSettingRow(g, readString("23"), vibrationEnabled ? readString("30") : readString("31"), y, y >= cursorY && y <= cursorY + rowH);
        y += rowH;
        drawSettingRow(g, readString("24"), musicEnabled ? readString("30") : readString("31"), y, y >= cursorY && y <= cursorY + rowH);
        y += rowH;
        drawSettingRow(g, readString("25"), new StringBuffer().append(musicVolume).append("%").toString(), y, y >= cursorY && y <= cursorY + rowH);
        y += rowH;
        drawSettingRow(g, readString("26"), soundEnabled ? readString("30") : readString("31"), y, y >= cursorY && y <= cursorY + rowH);
        y += rowH;
        drawSettingRow(g, readString("27"), new StringBuffer().append(sfxVolume).append("%").toString(), y, y >= cursorY && y <= cursorY + rowH);
    }

    // Menu de pausa dentro de la partida.
    private void drawPauseMenu(Graphics g)
    {
        // One extra row for the title.
        int n = pauseMenuItems.size() + 1;
        int rowH = lineHeight + 3;
        int totalH = n * rowH;
        int listY = (204 - totalH) / 2;
        g.setClip(0, 0, 176, 204);
        g.setColor(COLOR_BLACK);
        g.drawRect(panelX - 2, listY - 1, 176 - panelMargin + 3, totalH);
        g.drawRect(panelX - 1, listY - 2, 176 - panelMargin + 1, totalH + 2);
        g.setColor(PANEL_COLOR);
        g.fillRect(panelX, listY, 176 - panelMargin, totalH - 1);
        g.setColor(COLOR_BLACK);
        g.fillRect(panelX, listY, 176 - panelMargin, rowH);
        drawMenuText(g, readString("13"), listY);

        int y = listY + (rowH + 1);
        for (int i = 0; i < n - 1; i++)
        {
            drawMenuRow(g, pauseMenuItems.elementAt(i).toString(), y, i == menuSelection);
            y += rowH;
        }
    }

    // =========================================================================
    // RENDERIZADO — PARTIDA
    // =========================================================================
    private void drawGameState(Graphics g)
    {
        // Bottom layer of paint. Play-related screens draw the field first, and each message
        // screen adds its popup on top.
        switch (screenState)
        {
            case SCREEN_GAME:
            case SCREEN_PAUSE_MENU:
            case SCREEN_PAUSE_OPTIONS:
                drawPlayfield(g);
                return;

            case SCREEN_LEVEL_COMPLETE:
                drawPlayfield(g);
                drawLevelComplete(g);
                return;

            case SCREEN_LIFE_LOST:
                drawPlayfield(g);
                drawLifeLost(g);
                return;

            case SCREEN_LEVEL_START:
                drawPlayfield(g);
                drawPopup(g, readString("38"));
                return;

            case SCREEN_GAME_COMPLETE:
                drawGameComplete(g);
                break;

            case SCREEN_GAME_OVER:
                drawPlayfield(g);
                drawGameOver(g);
                return;

            default:
                break;
        }
    }

    /**
     * Fixed layout across the top: lives at x 14, blocks left at 54, level at 100 and score
     * right-aligned. Below the HUD come the timer bar, both columns, the crane, the hanging
     * pieces, the bolts, the limit line and the particles.
     */
    private void drawPlayfield(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        // Vertically centres the digit strip in the HUD.
        int textY = (hudHeight - digitHeight) / 2;
        // El HUD superior solo se redibuja cuando cambia.
        if (redrawHud)
        {
            g.setClip(0, 0, 176, hudHeight);
            g.setColor(5059672);
            g.fillRect(0, 0, 176, hudHeight);
            g.setColor(7559295);
            g.fillRect(0, 0, 176, 1);
            g.fillRect(0, hudHeight - 1, 176, 1);
            g.setColor(2627630);
            g.fillRect(0, 1, 176, 1);
            g.drawImage(tileImages[11], 7, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            sb.setLength(0);
            sb.append(lives);
            drawDigits(sb.toString(), 14, textY, g);
            g.setClip(0, 0, 176, 204);
            g.drawImage(tileImages[9], 46, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            int shownBlocks;
            if ((shownBlocks = blocksLeft) < 0)
            {
                shownBlocks = 0;
            }
            sb.setLength(0);
            sb.append(shownBlocks);
            drawDigits(sb.toString(), 54, textY, g);
            g.setClip(0, 0, 176, 204);
            g.drawImage(tileImages[10], 93, hudHeight / 2 + 1, Graphics.HCENTER | Graphics.VCENTER);
            sb.setLength(0);
            sb.append(level + 1);
            drawDigits(sb.toString(), 100, textY, g);
            sb.setLength(0);
            sb.append(score);
            // Leaves one digit width of margin on the right: for score 1234 with 7 px digits, x =
            // 176 - 5 * 7 = 141.
            int scoreX = 176 - (sb.length() + 1) * digitWidth;
            drawDigits(sb.toString(), scoreX, textY, g);
            redrawHud = false;
        }

        // Everything below is clipped to start under the HUD. That area is not redrawn on frames
        // where the HUD block above is skipped.
        g.setClip(0, hudHeight, 176, 204);
        int shakeX = 0;
        int shakeY = 0;
        if (flashTimer == 0 || flashTimer <= 160 || flashTimer >= 80)
        {
            g.setColor(8212856);
            g.fillRect(0, hudHeight, 176, 204);
        }
        else
        {
            g.setColor(railColors[0]);
            g.fillRect(0, hudHeight, 176, 204);
        }
        if (shakeTimer > 0)
        {
            // Each axis gets a jitter of -1, 0 or 1 px per frame while shakeTimer runs.
            shakeX = randomIndex(2) - randomIndex(2);
            shakeY = randomIndex(2) - randomIndex(2);
        }
        // Barra del tiempo restante hasta la caida forzada.
        g.setColor(11328217);
        // Width is dropTimer / dropDelay of 176 px, in the same fixed point as the loading bar;
        // 3500 of 7000 ms gives 88 px.
        g.fillRect(0, hudHeight, (dropTimer << 8 << 8) / (dropDelay << 8) * 45056 >> 8 >> 8, timerBarHeight);

        // Rows at or above the crane are raised by half a cell, opening a gap where the crane
        // sits. With cellHeight 12 and craneRow 3, rows 3 and up move up 6 px.
        int lift = 0;
        for (int r = 0; r < 12; r++)
        {
            if (r >= craneRow)
            {
                lift = cellHeight / 2;
            }
            int v;
            if ((v = fieldCellIds[0][r]) != EMPTY)
            {
                tileSprite.setFrame(v);
                tileSprite.setPosition(leftColumnX + shakeX, baseY - r * (cellHeight + 1) - lift + shakeY);
                tileSprite.paint(g);
            }
            if ((v = fieldCellIds[1][r]) != EMPTY)
            {
                tileSprite.setFrame(v);
                tileSprite.setPosition(rightColumnX + shakeX, baseY - r * (cellHeight + 1) - lift + shakeY);
                tileSprite.paint(g);
            }
        }

        // Centre of the gap at the crane row. The top image sits above it and the base image sits
        // one cell lower, and both slide by craneOffsetY while the crane moves.
        int craneY = baseY - craneRow * (cellHeight + 1) + cellHeight / 2 + shakeY;
        g.drawImage(tileImages[2], craneX + shakeX, craneY - craneHeight - craneOffsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileImages[3], craneX + shakeX, craneY + cellHeight - craneOffsetY, Graphics.TOP | Graphics.LEFT);

        // Rieles de la grua junto a la pieza.
        int leftStep = 0;
        // Each rail is a run of one-pixel vertical lines across the gap. Crane widths over 42 and
        // over 54 add inner lines, so a 72 px crane gets five lines on the left.
        g.setColor(railOutlineColor);
        g.drawLine(craneX + leftRailX, craneY - craneOffsetY, craneX + leftRailX, craneY + cellHeight - craneOffsetY);
        leftStep++;
        g.setColor(railColors[0]);
        g.drawLine(craneX + leftRailX + 1, craneY - craneOffsetY, craneX + leftRailX + 1, craneY + cellHeight - craneOffsetY);
        if (craneWidth > 42)
        {
            leftStep++;
            g.setColor(railColors[1]);
            g.drawLine(craneX + leftRailX + 2, craneY - craneOffsetY, craneX + leftRailX + 2, craneY + cellHeight - craneOffsetY);
        }
        if (craneWidth > 54)
        {
            leftStep++;
            g.setColor(railColors[2]);
            g.drawLine(craneX + leftRailX + leftStep, craneY - craneOffsetY, craneX + leftRailX + leftStep, craneY + cellHeight - craneOffsetY);
        }
        leftStep++;
        g.setColor(railOutlineColor);
        g.drawLine(craneX + leftRailX + leftStep, craneY - craneOffsetY, craneX + leftRailX + leftStep, craneY + cellHeight - craneOffsetY);
        int rightStep = 0;
        g.setColor(railOutlineColor);
        g.drawLine(craneX + rightRailX, craneY - craneOffsetY, craneX + rightRailX, craneY + cellHeight - craneOffsetY);
        if (craneWidth > 42)
        {
            rightStep++;
            g.setColor(railColors[0]);
            g.drawLine(craneX + rightRailX + 1, craneY - craneOffsetY, craneX + rightRailX + 1, craneY + cellHeight - craneOffsetY);
        }
        rightStep++;
        g.setColor(railColors[1]);
        g.drawLine(craneX + rightRailX + rightStep, craneY - craneOffsetY, craneX + rightRailX + rightStep, craneY + cellHeight - craneOffsetY);
        if (craneWidth > 54)
        {
            rightStep++;
            g.setColor(railColors[2]);
            g.drawLine(craneX + rightRailX + rightStep, craneY - craneOffsetY, craneX + rightRailX + rightStep, craneY + cellHeight - craneOffsetY);
        }
        rightStep++;
        g.setColor(railOutlineColor);
        g.drawLine(craneX + rightRailX + rightStep, craneY - craneOffsetY, craneX + rightRailX + rightStep, craneY + cellHeight - craneOffsetY);

        // Cable central.
        g.setColor(railOutlineColor);
        g.drawLine(craneX + craneWidth / 2 - 2, craneY - craneOffsetY, craneX + craneWidth / 2 - 2, craneY + cellHeight - craneOffsetY);
        g.setColor(cableColors[0]);
        g.drawLine(craneX + craneWidth / 2 - 1, craneY - craneOffsetY, craneX + craneWidth / 2 - 1, craneY + cellHeight - craneOffsetY);
        g.setColor(cableColors[1]);
        g.drawLine(craneX + craneWidth / 2, craneY - craneOffsetY, craneX + craneWidth / 2, craneY + cellHeight - craneOffsetY);
        g.setColor(railOutlineColor);
        g.drawLine(craneX + craneWidth / 2 + 1, craneY - craneOffsetY, craneX + craneWidth / 2 + 1, craneY + cellHeight - craneOffsetY);

        // Rieles bajo la base de la grua hasta el borde inferior.
        if (craneY + cellHeight + craneBaseHeight < 204)
        {
            // Repeats the rail lines from under the crane base down to the bottom edge, only when
            // the base ends above the screen bottom.
            int lowerLeftStep = 0;
            g.setColor(railOutlineColor);
            g.drawLine(craneX + leftRailX, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + leftRailX, 204);
            lowerLeftStep++;
            g.setColor(railColors[0]);
            g.drawLine(craneX + leftRailX + 1, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + leftRailX + 1, 204);
            if (craneWidth > 42)
            {
                lowerLeftStep++;
                g.setColor(railColors[1]);
                g.drawLine(craneX + leftRailX + 2, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + leftRailX + 2, 204);
            }
            if (craneWidth > 54)
            {
                lowerLeftStep++;
                g.setColor(railColors[2]);
                g.drawLine(craneX + leftRailX + lowerLeftStep, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + leftRailX + lowerLeftStep, 204);
            }
            lowerLeftStep++;
            g.setColor(railOutlineColor);
            g.drawLine(craneX + leftRailX + lowerLeftStep, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + leftRailX + lowerLeftStep, 204);
            int lowerRightStep = 0;
            g.setColor(railOutlineColor);
            g.drawLine(craneX + rightRailX, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + rightRailX, 204);
            if (craneWidth > 42)
            {
                lowerRightStep++;
                g.setColor(railColors[0]);
                g.drawLine(craneX + rightRailX + 1, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + rightRailX + 1, 204);
            }
            lowerRightStep++;
            g.setColor(railColors[1]);
            g.drawLine(craneX + rightRailX + lowerRightStep, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + rightRailX + lowerRightStep, 204);
            if (craneWidth > 54)
            {
                lowerRightStep++;
                g.setColor(railColors[2]);
                g.drawLine(craneX + rightRailX + lowerRightStep, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + rightRailX + lowerRightStep, 204);
            }
            lowerRightStep++;
            g.setColor(railOutlineColor);
            g.drawLine(craneX + rightRailX + lowerRightStep, craneY + cellHeight + craneBaseHeight - craneOffsetY, craneX + rightRailX + lowerRightStep, 204);
        }

        // Piezas siguientes colgando de la grua.
        if (dropAnimTimer == 0)
        {
            // The hanging pieces are hidden while a drop animates. The left piece sits cellWidth /
            // 5 * 3 px left of the crane and the right one overlaps its right edge by cellWidth /
            // 5 * 2; with cellWidth 22 these are 12 and 8 px.
            if (nextCells[0] != EMPTY)
            {
                tileSprite.setFrame(nextCells[0]);
                tileSprite.setPosition(craneX - cellWidth / 5 * 3 + shakeX, craneY - craneOffsetY);
                tileSprite.paint(g);
            }
            if (nextCells[1] != EMPTY)
            {
                tileSprite.setFrame(nextCells[1]);
                tileSprite.setPosition(craneX + craneWidth - cellWidth / 5 * 2 + shakeX, craneY - craneOffsetY);
                tileSprite.paint(g);
            }
        }

        // Rayos al intercambiar o soltar las piezas.
        if (swapTimer > 0 || dropAnimTimer > 0)
        {
            g.setColor(65535);
            // The three bolts run from the spark point to the centre of each hanging piece and
            // then between the two piece centres.
            drawJaggedLine(g, 3, craneX + sparkX, craneY - craneHeight + sparkY, craneX - cellWidth / 5 * 3 + cellWidth / 2, craneY + cellHeight / 2);
            drawJaggedLine(g, 3, craneX + sparkX, craneY - craneHeight + sparkY, craneX + craneWidth - cellWidth / 5 * 2 + cellWidth / 2, craneY + cellHeight / 2);
            drawJaggedLine(g, 3, craneX - cellWidth / 5 * 3 + cellWidth / 2, craneY + cellHeight / 2, craneX + craneWidth - cellWidth / 5 * 2 + cellWidth / 2, craneY + cellHeight / 2);
        }

        // Linea limite: si una columna llega a 12 celdas se pierde una vida.
        int limitY = baseY - 11 * (cellHeight + 1) + shakeY;
        g.setColor(16711680);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(shakeX, limitY, 176 + shakeX, limitY);
        g.setStrokeStyle(Graphics.SOLID);
        // Marker frame 0 goes at the left edge and frame 1 at the right, both centred on the limit
        // line.
        gameSprites[7].setFrame(0);
        gameSprites[7].setPosition(shakeX, limitY - markerHeight / 2);
        gameSprites[7].paint(g);
        gameSprites[7].setFrame(1);
        gameSprites[7].setPosition(176 - markerWidth + shakeX, limitY - markerHeight / 2);
        gameSprites[7].paint(g);
        drawParticles(g);
    }

    /**
     * Even levels (counted after the increment) cover the field with the newly unlocked picture.
     * The popup shows only until the first confirm press sets levelMessageShown.
     */
    private void drawLevelComplete(Graphics g)
    {
        if (level % 2 == 0)
        {
            g.setClip(0, 0, 176, 204);
            g.setColor(COLOR_BLACK);
            g.fillRect(0, 0, 176, 204);
            if (background != null)
            {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (!levelMessageShown)
        {
            g.setColor(COLOR_BLACK);
            drawPopup(g, readString("39"));
        }
    }

    private void drawGameComplete(Graphics g)
    {
        drawBackdrop(g);
        g.setClip(0, 0, 176, 204);
        drawPopup(g, readString("41"));
        drawSoftKey(g, readString("15"), false);
    }

    private void drawGameOver(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        drawPopup(g, readString("40"));
        drawSoftKey(g, readString("15"), false);
    }

    /**
     * Popup over the frozen field, waiting for fire in handleKeyPress.
     */
    private void drawLifeLost(Graphics g)
    {
        g.setColor(COLOR_BLACK);
        drawPopup(g, readString("46"));
    }

    /**
     * Fixed layer order: play-related screens, then menu screens, then full-screen overlays. Each
     * layer checks screenState and draws nothing for states it does not handle.
     */
    public final void paint(Graphics g)
    {
        g.setFont(font);
        drawGameState(g);
        paintScreen(g);
        paintOverlay(g);
    }

    // =========================================================================
    // PERSISTENCIA — CONFIGURACION (RECORDSTORE)
    // =========================================================================
    private static void setDefaultSettings()
    {
        // Defaults: sound on at 25%, music on at 50%, vibration on.
        soundEnabled = true;
        sfxVolume = 25;
        musicEnabled = true;
        musicVolume = 50;
        vibrationEnabled = true;
    }

    private static void initSettingsStore()
    {
        // Creates store A and writes the settings record only when the store is empty. The first
        // record added to a new store gets id 1, which saveSettingsRecord overwrites later.
        try
        {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(unlockedPictures);
                dos.writeBoolean(soundEnabled);
                dos.writeByte(sfxVolume);
                dos.writeBoolean(musicEnabled);
                dos.writeByte(musicVolume);
                dos.writeBoolean(vibrationEnabled);
                // Record layout: int unlockedPictures, then boolean sound, byte volume, boolean
                // music, byte volume, boolean vibration. loadSettings and saveSettingsRecord use
                // this same order.
                settingsStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the first record of store A in the layout written by initSettingsStore; a missing
     * store or short record counts as failure.
     */
    private void loadSettings()
    {
        boolean loaded = true;
        try
        {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
            int id = re.nextRecordId();
            byte[] data = settingsStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            unlockedPictures = dis.readInt();
            soundEnabled = dis.readBoolean();
            sfxVolume = dis.readByte();
            musicEnabled = dis.readBoolean();
            musicVolume = dis.readByte();
            vibrationEnabled = dis.readBoolean();
            settingsStore.closeRecordStore();
        }
        catch (Exception e)
        {
            loaded = false;
        }
        // On failure the defaults are applied and the store is created holding them, so the next
        // load succeeds.
        if (!loaded)
        {
            setDefaultSettings();
            initSettingsStore();
        }
    }

    /**
     * Overwrites record 1 of store A in the shared layout. If the store is missing, opening throws
     * and nothing is written.
     */
    private static void saveSettingsRecord()
    {
        try
        {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(unlockedPictures);
            dos.writeBoolean(soundEnabled);
            dos.writeByte(sfxVolume);
            dos.writeBoolean(musicEnabled);
            dos.writeByte(musicVolume);
            dos.writeBoolean(vibrationEnabled);
            // Record id 1 matches the first record created by initSettingsStore.
            settingsStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            settingsStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // =========================================================================
    // PERSISTENCIA — PARTIDA GUARDADA
    // =========================================================================

    /**Guarda el estado minimo para retomar la partida actual.*/
    private static void writeGameState(DataOutputStream dos) throws IOException
    {
        // The byte fields fit because level and craneRow are small. readGameState must read these
        // fields in exactly this order: level, score, crane row, drop timer, blocks left, 24 cell
        // ints, 2 next-piece ints, then lives, 119 bytes in all.
        dos.writeByte(level);
        dos.writeInt(score);
        dos.writeByte(craneRow);
        dos.writeInt(dropTimer);
        dos.writeInt(blocksLeft);
        for (int i = 0; i < 12; i++)
        {
            dos.writeInt(fieldCellIds[0][i]);
        }
        for (int i = 0; i < 12; i++)
        {
            dos.writeInt(fieldCellIds[1][i]);
        }
        dos.writeInt(nextCells[0]);
        dos.writeInt(nextCells[1]);
        dos.writeByte(lives);
    }

    private void saveGame()
    {
        // Deleting first leaves store C holding only the new record, which is the one loadGame
        // reads back.
        deleteGameSave();
        try
        {
            savedGameStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeGameState(dos);
            savedGameStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            savedGameStore.closeRecordStore();
        }
        catch (Exception e)
        {
            // A failed write removes the store, so a partial save is never offered as continue.
            deleteGameSave();
        }
        finally
        {
            // This may close the store a second time after the close inside try; the exception
            // from that is discarded.
            if (savedGameStore != null)
            {
                try
                {
                    savedGameStore.closeRecordStore();
                }
                catch (Exception ignore)
                {
                }
            }
        }
    }

    /**
     * A missing store makes deleteRecordStore throw, and that exception is discarded, so deleting
     * twice is harmless.
     */
    private static void deleteGameSave()
    {
        try
        {
            RecordStore.deleteRecordStore("C");
        }
        catch (Exception e)
        {
        }
    }

    /**Carga el estado minimo para retomar la partida guardada.*/
    private static void readGameState(DataInputStream dis) throws IOException
    {
        // Mirrors writeGameState field by field. dropDelay is derived from the restored level
        // instead of being stored.
        level = dis.readByte();
        // Must follow the level read, because dropDelayForLevel reads the static level.
        dropDelay = dropDelayForLevel();
        score = dis.readInt();
        craneRow = dis.readByte();
        dropTimer = dis.readInt();
        blocksLeft = dis.readInt();
        for (int i = 0; i < 12; i++)
        {
            fieldCellIds[0][i] = dis.readInt();
        }
        for (int i = 0; i < 12; i++)
        {
            fieldCellIds[1][i] = dis.readInt();
        }
        nextCells[0] = dis.readInt();
        nextCells[1] = dis.readInt();
        lives = dis.readByte();
    }

    /**
     * Builds a fresh level-0 game first (layout, sprites, level-start screen), then overwrites its
     * state with the saved values.
     */
    private void loadGame()
    {
        releaseSprites();
        // If reading fails partway, play continues from the fresh game with whatever fields had
        // already been restored.
        resetGame();
        try
        {
            savedGameStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = savedGameStore.enumerateRecords(null, null, false);
            int id = re.nextRecordId();
            byte[] data = savedGameStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            readGameState(dis);
            savedGameStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (savedGameStore != null)
            {
                try
                {
                    savedGameStore.closeRecordStore();
                }
                catch (Exception ignore)
                {
                }
            }
        }
    }

    /**
     * True only when store C opens and holds at least one record; a missing store gives false.
     */
    private static boolean hasSaveGame()
    {
        boolean result;
        try
        {
            savedGameStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = savedGameStore.enumerateRecords(null, null, false);
            result = re.numRecords() > 0;
            savedGameStore.closeRecordStore();
            savedGameStore = null;
            System.gc();
        }
        catch (Exception e)
        {
            result = false;
        }
        if (savedGameStore != null)
        {
            try
            {
                savedGameStore.closeRecordStore();
            }
            catch (Exception ignore)
            {
            }
        }
        savedGameStore = null;
        System.gc();
        return result;
    }

    // =========================================================================
    // PERSISTENCIA — TOP SCORES
    // =========================================================================
    private void clearScores()
    {
        // Empties both lists together to keep them aligned.
        scoreNames.removeAllElements();
        scoreValues.removeAllElements();
    }

    /**
     * Starts from five placeholder entries sorted high to low, which loadScores replaces when
     * store B has records.
     */
    private void loadDefaultScores()
    {
        clearScores();
        addScore("stacker", 1000);
        addScore("stacker", 5000);
        addScore("stacker", 10000);
        addScore("stacker", 15000);
        addScore("stacker", 20000);
        sortScores(scoreValues, scoreNames);
    }

    /**
     * Appends to both lists, so the pair stays at the same index.
     */
    private void addScore(String name, int value)
    {
        scoreNames.addElement(name);
        scoreValues.addElement(new Integer(value));
    }

    /**
     * Swaps the same positions in both lists, keeping each name with its score.
     */
    private static void swapScores(Vector values, Vector names, int index1, int index2)
    {
        Integer n1 = (Integer) values.elementAt(index1);
        Integer n2 = (Integer) values.elementAt(index2);
        String s1 = (String) names.elementAt(index1);
        String s2 = (String) names.elementAt(index2);

        values.setElementAt(n2, index1);
        names.setElementAt(s2, index1);

        values.setElementAt(n1, index2);
        names.setElementAt(s1, index2);

        System.gc();
    }

    /**
     * Exchange sort, highest first: each position i is compared with every later j and swapped
     * when j is higher. The lists are then cut to the top five.
     */
    private void sortScores(Vector values, Vector names)
    {
        int i, j;
        Integer val, val2;

        // With scores 1000, 5000, 10000, 15000, 20000 the result is 20000, 15000, 10000, 5000,
        // 1000.
        for (i = 0; i < values.size() - 1; i++)
        {
            for (j = i + 1; j < values.size(); j++)
            {
                val = (Integer) values.elementAt(i);
                val2 = (Integer) values.elementAt(j);
                if (val2.intValue() > val.intValue())
                {
                    swapScores(values, names, i, j);
                }
            }
        }

        // Solo se conservan las 5 mejores puntuaciones.
        if (values.size() > 5)
        {
            do
            {
                values.removeElementAt(5);
                names.removeElementAt(5);
            }
            while (values.size() > 5);
        }
    }

    /**
     * Replaces the defaults with the entries in store B. Each record holds one readUTF name
     * followed by an int score.
     */
    private void loadScores()
    {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dataInput = null;

        try
        {
            rs = RecordStore.openRecordStore("B", false);
            // An empty store returns early and keeps the defaults; the finally block still closes
            // it.
            if (rs.getNumRecords() <= 0)
            {
                return;
            }
            clearScores();
            try
            {
                RecordEnumeration e = rs.enumerateRecords(null, null, false);
                // do-while is safe here because the check above guarantees at least one record.
                do
                {
                    byte[] data = rs.getRecord(e.nextRecordId());
                    bais = new ByteArrayInputStream(data);
                    dataInput = new DataInputStream(bais);
                    addScore(dataInput.readUTF(), dataInput.readInt());
                    bais = null;
                    dataInput = null;
                }
                while (e.hasNextElement());
                System.gc();
                sortScores(scoreValues, scoreNames);
            }
            catch (RecordStoreNotOpenException rse)
            {
            }
        }
        catch (IOException e)
        {
        }
        catch (RecordStoreException e)
        {
        }
        finally
        {
            // The streams are set to null after each record, so these closes act only when a read
            // failed midway.
            if (dataInput != null)
            {
                try
                {
                    dataInput.close();
                }
                catch (IOException ignore)
                {
                }
            }
            if (bais != null)
            {
                try
                {
                    bais.close();
                }
                catch (IOException ignore)
                {
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (RecordStoreException ignore)
                {
                }
            }
        }
    }

    // =========================================================================
    // PARTICULAS (CREAR, ACTUALIZAR, DIBUJAR)
    // =========================================================================
    private int spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int col)
    {
        // Linear search for the first free slot.
        for (int i = 0; i < particleX.length; i++)
        {
            if (particleX[i] == EMPTY)
            {
                particleX[i] = x;
                particleY[i] = y;
                particleVelX[i] = vx;
                particleVelY[i] = vy;
                particleAccelX[i] = ax;
                particleAccelY[i] = ay;
                particleSize[i] = size;
                particleColor[i] = col;
                // Lives for 5 to 9 ticks, i.e. about 200 to 360 ms.
                particleTtl[i] = 5 + randomIndex(5);
                return i;
            }
        }
        // -1 when all 200 slots are busy; the particle is then dropped.
        return -1;
    }

    /**
     * A slot whose TTL has reached 0 is freed on the following tick, so it is drawn one tick
     * longer than its TTL alone suggests.
     */
    private void updateParticles()
    {
        for (int i = 0; i < particleX.length; i++)
        {
            if (particleX[i] == EMPTY)
            {
                continue;
            }
            if (particleTtl[i] <= 0)
            {
                particleX[i] = EMPTY;
                continue;
            }
            particleTtl[i]--;
            // Moves by velocity / 10 before applying acceleration: with vx 30 and ax 1 it moves 3
            // px, then vx becomes 31.
            particleX[i] += particleVelX[i] / 10;
            particleY[i] += particleVelY[i] / 10;
            particleVelX[i] += particleAccelX[i];
            particleVelY[i] += particleAccelY[i];
        }
    }

    /**
     * Each particle is a filled square of particleSize centred on its position.
     */
    private void drawParticles(Graphics g)
    {
        for (int i = 0; i < particleX.length; i++)
        {
            if (particleX[i] == EMPTY)
            {
                continue;
            }
            g.setColor(particleColor[i]);
            // The size is halved so the square is centred; odd sizes lean one pixel right and
            // down.
            int s = particleSize[i] / 2;
            g.fillRect(particleX[i] - s, particleY[i] - s, particleSize[i], particleSize[i]);
        }
    }

    /**
     * updateTimers waits for this to reach 0 before checking for a lost life or a finished level.
     */
    private int countParticles()
    {
        return countActive(particleX);
    }

    // =========================================================================
    // AUDIO
    // =========================================================================
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Tracks effect playback for playSound's priority test: STARTED sets fxPlaying and
        // END_OF_MEDIA clears it.
        if (event == PlayerListener.STARTED)
        {
            fxPlaying = true;
        }
        if (event == PlayerListener.END_OF_MEDIA)
        {
            fxPlaying = false;
        }
    }

    /**
     * Does nothing when sound is off. Otherwise it may start the effect depending on the priority
     * test, and errors are discarded.
     */
    private void playSound(int sndId, int priority)
    {
        if (!soundEnabled)
        {
            return;
        }
        String name = soundPath(sndId);
        try
        {
            // Un efecto en curso solo se interrumpe por otro de mayor prioridad.
            if (fxPlaying && priority <= activeFxPriority)
            {
                return;
            }
            // The player is kept and replayed when the same effect comes again; a different effect
            // closes it and a new one is built from the stream opened below.
            if (fxPlayer != null && activeFxId != sndId)
            {
                fxPlayer.deallocate();
                fxPlayer.close();
                fxPlayer = null;
            }
            // The stream is opened on every call, even when the existing player is reused.
            InputStream is = getClass().getResourceAsStream(name);
            if (fxPlayer == null)
            {
                fxPlayer = Manager.createPlayer(is, "audio/x-wav");
                fxPlayer.prefetch();
            }
            try
            {
                if (fxPlayer.getState() == Player.PREFETCHED || fxPlayer.getState() == Player.REALIZED)
                {
                    fxPlayer.start();
                }
                // Priority and id are recorded only if starting did not throw.
                activeFxPriority = priority;
                activeFxId = sndId;
            }
            catch (Exception ex)
            {
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Replaces any current track. A loop count of -1 makes the player repeat until stopped.
     */
    private void playMusic(String path, int loopCount)
    {
        if (!musicEnabled)
        {
            return;
        }
        stopMusic();
        try
        {
            bgPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            bgPlayer.realize();
            bgPlayer.prefetch();
            // The stored volume is applied before start, so the track does not begin at the
            // player's default level.
            setMusicVolume(musicVolume);
            bgPlayer.setLoopCount(loopCount);
            bgPlayer.start();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Applies a 0 to 100 level to the current music player; nothing happens when no music player
     * exists.
     */
    private void setMusicVolume(int vol)
    {
        if (bgPlayer != null)
        {
            ((VolumeControl) bgPlayer.getControl("VolumeControl")).setLevel(vol);
        }
    }

    private boolean isMusicPlaying()
    {
        if (bgPlayer == null)
        {
            return false;
        }
        // True only while the player is in the STARTED state.
        return (bgPlayer.getState() & Player.STARTED) == Player.STARTED;
    }

    /**
     * Respects vibrationEnabled, so callers need not check it; errors from the display are
     * discarded.
     */
    private static void vibrate(int millis)
    {
        if (vibrationEnabled)
        {
            try
            {
                Display.getDisplay(MainMidlet.instance).vibrate(millis);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Fully releases the player and sets it to null, so isMusicPlaying turns false and the next
     * playMusic builds a new one.
     */
    public final void stopMusic()
    {
        try
        {
            if (bgPlayer != null)
            {
                bgPlayer.stop();
                bgPlayer.deallocate();
                bgPlayer.close();
                bgPlayer = null;
                collectGarbage();
            }
        }
        catch (Exception e)
        {
        }
    }

    // =========================================================================
    // MENU DE PUNTUACIONES — CALLBACKS
    // =========================================================================
    private void createMenu()
    {
        // List height is 126 px rounded down to whole text lines: 126 for lineHeight 14, 120 for
        // 15. It is centred vertically, and the same figure is repeated in drawMenuBackground.
        int listHeight = 126 / lineHeight * lineHeight;
        menu = new Menu("StackMe", this, font, SOFT_KEY_LEFT, SOFT_KEY_RIGHT, 1, menuX, (204 - listHeight) / 2, menuWidth, listHeight);
        // The list starts below a header of lineHeight + 3 px plus one pixel.
        menu.setListTop(menu.top + lineHeight + 3 + 1);
        menu.setEntryTop(menu.listTop + (menuCellPadding() << 1) + font.getHeight() + 2);
        menu.columnOffset = 0;
        menu.rowOffset = 0;
        menu.promptX = menuX + 10;
        // Position, width and colour of the name-entry prompt, set on the menu after construction.
        menu.promptY = 204 - listHeight + 3 * font.getHeight() + lineHeight + 3;
        menu.promptWidth = menuWidth - 20;
        menu.promptColor = HIGHLIGHT_COLOR;
    }

    /**
     * Backdrop plus a panel framed like the other menus: a black title bar of lineHeight + 3 px
     * sits above the list area that createMenu centres.
     */
    public final void drawMenuBackground(Graphics g)
    {
        drawBackdrop(g);
        int listHeight = 126 / lineHeight * lineHeight;
        int listY = (204 - listHeight) / 2;
        // Panel height covers the list plus the title row above it.
        int h = listHeight + (lineHeight + 3);
        int py = listY - (lineHeight + 3);
        g.setColor(COLOR_BLACK);
        g.drawRect(menuX - 2, py - 1, menuWidth + 3, h + 1);
        g.drawRect(menuX - 1, py - 2, menuWidth + 1, h + 3);
        g.setColor(PANEL_COLOR);
        g.fillRect(menuX, py, menuWidth, h);
        g.setColor(COLOR_BLACK);
        g.fillRect(menuX, py, menuWidth + 1, lineHeight + 3);
        drawMenuText(g, readString("32"), py);
        g.setColor(COLOR_BLACK);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Highlight fill with a black border inset by one pixel.
     */
    public final void drawPanelFrame(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(HIGHLIGHT_COLOR);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setColor(COLOR_BLACK);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(COLOR_BLACK);
    }

    public final void drawLeftSoftKey(Graphics g, String s)
    {
        drawSoftKey(g, s, true);
    }

    public final void drawRightSoftKey(Graphics g, String s)
    {
        drawSoftKey(g, s, false);
    }

    /**
     * Selected wins over pressed; only the fill is drawn, 2 px inside the given rectangle.
     */
    public final void drawButton(Graphics g, int x, int y, int width, int height, boolean pressed, boolean selected)
    {
        if (selected)
        {
            g.setColor(HIGHLIGHT_COLOR);
        }
        else if (pressed)
        {
            g.setColor(6593179);
        }
        else
        {
            g.setColor(PANEL_COLOR);
        }
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(COLOR_BLACK);
    }

    /**
     * These three return fixed values; createMenu uses the padding in its entry spacing.
     */
    public final int menuCellPadding()
    {
        return 3;
    }

    public final int menuTitleLines()
    {
        return 3;
    }

    public final int menuFooterLines()
    {
        return 3;
    }

    /**
     * Maps label indexes 0 to 12 to text keys, looked up through the cache; any other index gives
     * null.
     */
    public final String menuLabel(int i)
    {
        switch (i)
        {
            case 0:
                return cachedString("11");
            case 1:
                return cachedString("10");
            case 2:
                return cachedString("9");
            case 3:
                return cachedString("8");
            case 4:
                return cachedString("7");
            case 5:
                return cachedString("6");
            case 6:
                return cachedString("5");
            case 7:
                return cachedString("4");
            case 8:
                return cachedString("3");
            case 9:
                return cachedString("2");
            case 10:
                return cachedString("29");
            case 11:
                return cachedString("1");
            case 12:
                return cachedString("0");
            default:
                return null;
        }
    }

    /**
     * Making the canvas current again triggers showNotify, which restarts the run() chain. The
     * menu is dropped, and the main menu opens with Scores selected.
     */
    public final void backToMenu()
    {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        menu = null;
        collectGarbage();
        menuSelection = MENU_SCORES;
        showMainMenu();
    }

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================
    public StackGame()
    {
        // Key events stay enabled on the GameCanvas, and full-screen mode gives the 176 x 204 area
        // every drawing call assumes.
        super(false);
        setFullScreenMode(true);
        menuSelection = MENU_CONTINUE_GAME;
        optionIndex = OPTION_VIBRATION;
        // Defaults are set first so every field has a value if loading the saved settings fails.
        setDefaultSettings();
        loadSettings();

        // Entry order must match the MENU_* constants; the same text key can appear in both lists.
        mainMenuItems = new Vector();
        mainMenuItems.addElement(readString("15"));
        mainMenuItems.addElement(readString("14"));
        mainMenuItems.addElement(readString("18"));
        mainMenuItems.addElement(readString("17"));
        mainMenuItems.addElement(readString("16"));
        mainMenuItems.addElement(readString("19"));
        mainMenuItems.addElement(readString("20"));

        // Entry order must match the PAUSE_* constants.
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(readString("15"));
        pauseMenuItems.addElement(readString("21"));
        pauseMenuItems.addElement(readString("16"));
        pauseMenuItems.addElement(readString("22"));

        // Defaults first; loadScores keeps them when store B is missing or empty.
        loadDefaultScores();
        loadScores();

        // The canvas opens on the sound prompt, and the run() chain begins from showNotify once
        // the canvas is shown.
        screenState = SCREEN_SOUND_PROMPT;
    }

    private static void collectGarbage()
    {
        System.gc();
    }

    /**
     * Returns null on any failure, including memory errors, since it catches Throwable.
     */
    private static Image loadImage(String path)
    {
        Image image;
        try
        {
            image = Image.createImage(path);
        }
        catch (Throwable e)
        {
            image = null;
        }
        return image;
    }

    /**
     * Repaints at once and restarts the run() chain, which ends while another screen is current.
     */
    public final void showNotify()
    {
        repaintFrame();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Leaving the canvas during play pauses the game and flags the HUD for a full redraw on
     * return.
     */
    public final void hideNotify()
    {
        if (screenState == SCREEN_GAME)
        {
            redrawHud = true;
            showPauseMenu();
        }
    }

    /**
     * Nulls each element so sprites held elsewhere through the array lose those references as
     * well; a null array is ignored.
     */
    private static void clearArray(Object[] items)
    {
        if (items == null)
        {
            return;
        }
        int length = items.length;
        for (int i = 0; i < length; i++)
        {
            items[i] = null;
        }
    }

    /**
     * Called before each new game or load; initGraphics builds the sprites again.
     */
    private void releaseSprites()
    {
        clearArray(gameSprites);
        gameSprites = null;
        System.gc();
    }

    private void startNewGame()
    {
        resetGame();
    }

    /**
     * Music stops for play. Level 0, score 0 and three lives are set, and startLevel opens the
     * level-start screen.
     */
    private void resetGame()
    {
        stopMusic();
        level = 0;
        score = 0;
        lives = 3;
        redrawHud = true;
        startLevel();
    }

    // Lee un recurso de texto en sb y lo decodifica como UTF-8.
    private void loadText(String path)
    {
        // Chars read with the platform default encoding are collected in sb, turned back into
        // bytes and decoded with decodeUtf8. The result replaces sb's contents. A missing resource
        // leaves sb empty.
        sb.setLength(0);
        try
        {
            InputStream is = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(is);
            for (int read = reader.read(); read != -1; read = reader.read())
            {
                sb.append((char) read);
            }
            System.gc();
        }
        catch (Exception e)
        {
        }
        // The decoded text replaces the raw chars in sb, where the caller reads it.
        String decoded = decodeUtf8(sb.toString().getBytes());
        sb.setLength(0);
        sb.append(decoded);
        System.gc();
    }

    /**
     * Resets the field and timers for the current level, keeping score and lives, and waits on the
     * level-start popup for fire.
     */
    private void startLevel()
    {
        System.gc();
        initLevel();
        screenState = SCREEN_LEVEL_START;
        repaintFrame();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * The remainder keeps the sign of nextInt, so the result ranges from -(bound - 1) to bound -
     * 1; randomInt(4) gives -3 to 3.
     */
    private static int randomInt(int bound)
    {
        return random.nextInt() % bound;
    }

    /**
     * Non-negative version: 0 to bound - 1, used for array indexes and colour picks.
     */
    private static int randomIndex(int bound)
    {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Refreshes the save check on every entry and moves the selection off continue when that entry
     * is hidden. It resumes the menu music and repaints synchronously before re-queuing run().
     */
    private void showMainMenu()
    {
        hasSavedGame = hasSaveGame();
        if (menuSelection == MENU_CONTINUE_GAME && !hasSavedGame)
        {
            menuSelection = MENU_NEW_GAME;
        }
        playMainMusicIfStopped();
        screenState = SCREEN_MAIN_MENU;
        repaintFrame();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Always opens on resume.
     */
    private void showPauseMenu()
    {
        menuSelection = PAUSE_RESUME;
        screenState = SCREEN_PAUSE_MENU;
        repaintFrame();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Splits the image into equal frames of width / columns by height / rows; the corner sheet as
     * 11 by 4 gives 44 frames. Returns null when the image is missing.
     */
    private static Sprite createSprite(Image image, int columns, int rows)
    {
        Sprite sprite;
        try
        {
            int frameW = image.getWidth() / columns;
            int frameH = image.getHeight() / rows;
            sprite = new Sprite(image, frameW, frameH);
        }
        catch (Exception e)
        {
            sprite = null;
        }
        return sprite;
    }

    // =========================================================================
    // COLUMNAS DE CELDAS
    // =========================================================================
    private static void clearCells(int[] cells)
    {
        // Marks every cell EMPTY.
        int length = cells.length;
        for (int i = 0; i < length; i++)
        {
            cells[i] = EMPTY;
        }
    }

    /**
     * Counts cells that are not EMPTY; updateTimers treats a count of 12 as a full column.
     */
    private static int countActive(int[] cells)
    {
        int count = 0;
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i] != EMPTY)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Plain swap; processInput's swap animation uses it to exchange the two hanging pieces.
     */
    private static void swapCells(int[] cells, int index1, int index2)
    {
        int tmp = cells[index1];
        cells[index1] = cells[index2];
        cells[index2] = tmp;
    }

    // Inserta un valor desplazando hacia arriba las celdas siguientes.
    private static void insertCell(int[] cells, int value, int index)
    {
        // An index beyond the array is ignored.
        if (cells.length - 1 < index)
        {
            return;
        }
        // Shifts cells up from the top down, dropping the top cell: inserting X at index 1 into
        // [A, B, EMPTY, ...] gives [A, X, B, ...].
        for (int i = cells.length - 2; i >= index; i--)
        {
            cells[i + 1] = cells[i];
        }
        cells[index] = value;
    }

    // Baja las celdas ocupadas para cerrar los huecos.
    private static void compactCells(int[] cells)
    {
        // Stable packing toward index 0 with order kept: [A, EMPTY, B, EMPTY] becomes [A, B,
        // EMPTY, EMPTY].
        int target = 0;
        int length = cells.length;
        for (int i = 0; i < length; i++)
        {
            if (cells[i] != EMPTY)
            {
                if (target != i)
                {
                    cells[target] = cells[i];
                    cells[i] = EMPTY;
                }
                target++;
            }
        }
    }

    // =========================================================================
    // INICIALIZACION DEL NIVEL
    // =========================================================================
    private void initGraphics()
    {
        // Runs on every initLevel, rebuilding the sprites and the tile strip for each level and
        // each retry.
        gameSprites = new Sprite[12];
        // The corner sheet holds four rows of 11 frames; frames i, i + 11, i + 22 and i + 33 are
        // the top-left, top-right, bottom-left and bottom-right corners for cell id i.
        gameSprites[1] = createSprite(tileImages[1], 11, 4);
        gameSprites[7] = createSprite(tileImages[7], 2, 1);
        craneWidth = tileImages[2].getWidth();
        craneHeight = tileImages[2].getHeight();
        craneBaseHeight = tileImages[3].getHeight();
        markerWidth = gameSprites[7].getWidth();
        markerHeight = gameSprites[7].getHeight();
        // Crane widths other than 40, 42, 54 and 72 keep the rail and spark offsets from before.
        switch (craneWidth)
        {
            case 40:
                leftRailX = 14;
                rightRailX = 23;
                sparkX = 20;
                sparkY = 3;
                break;
            case 42:
                leftRailX = 15;
                rightRailX = 24;
                sparkX = 21;
                sparkY = 12;
                break;
            case 54:
                leftRailX = 19;
                rightRailX = 31;
                sparkX = 27;
                sparkY = 15;
                break;
            case 72:
                leftRailX = 27;
                rightRailX = 40;
                sparkX = 36;
                sparkY = 18;
                break;
            default:
                break;
        }
        int cornerW = 0;
        int cornerH = 0;
        if (gameSprites[1] != null)
        {
            cornerW = gameSprites[1].getWidth();
            cornerH = gameSprites[1].getHeight();
        }
        // Se pinta una tira con las 11 celdas y se usa como sprite.
        tileStrip = Image.createImage(cellWidth * 11, cellHeight);
        // Each of the 11 frames is painted from the colour tables, then overlaid with corners and,
        // for ids 9 and 10, a centred icon.
        Graphics sg = tileStrip.getGraphics();
        for (int i = 0; i < 11; i++)
        {
            int x = i * cellWidth;
            sg.setColor(cellFillColors[i]);
            sg.fillRect(x, 0, cellWidth, cellHeight);
            sg.setColor(cellOutlineColors[i]);
            sg.drawLine(x, 0, x + cellWidth, 0);
            sg.drawLine(x, 0, x, cellHeight);
            sg.setColor(cellHighlightColors[i]);
            sg.drawRect(x + 1, 1, cellWidth - 3, cellHeight - 3);
            sg.setColor(cellShadowColors[i]);
            sg.drawLine(x, cellHeight - 1, x + cellWidth - 1, cellHeight - 1);
            sg.drawLine(x + cellWidth - 1, cellHeight - 1, x + cellWidth - 1, 0);
            if (gameSprites[1] != null)
            {
                // Corners are placed flush with each corner of the cell using the sheet's frame
                // size.
                gameSprites[1].setFrame(i);
                gameSprites[1].setPosition(x, 0);
                gameSprites[1].paint(sg);
                gameSprites[1].setFrame(i + 11);
                gameSprites[1].setPosition(x + cellWidth - cornerW, 0);
                gameSprites[1].paint(sg);
                gameSprites[1].setFrame(i + 22);
                gameSprites[1].setPosition(x, cellHeight - cornerH);
                gameSprites[1].paint(sg);
                gameSprites[1].setFrame(i + 33);
                gameSprites[1].setPosition(x + cellWidth - cornerW, cellHeight - cornerH);
                gameSprites[1].paint(sg);
            }
            // The wildcard icon is drawn only if its image loaded; the bomb icon is drawn without
            // that check.
            if (i == CELL_WILD && tileImages[8] != null)
            {
                int ox = (cellWidth - tileImages[8].getWidth()) / 2;
                int oy = (cellHeight - tileImages[8].getHeight()) / 2;
                sg.drawImage(tileImages[8], x + ox, oy, Graphics.TOP | Graphics.LEFT);
            }
            else if (i == CELL_BOMB)
            {
                int ox = (cellWidth - tileImages[6].getWidth()) / 2;
                int oy = (cellHeight - tileImages[6].getHeight()) / 2;
                sg.drawImage(tileImages[6], x + ox, oy, Graphics.TOP | Graphics.LEFT);
            }
        }
        tileSprite = createSprite(tileStrip, 11, 1);
    }

    /**
     * Both columns are emptied and the first two pieces are plain colours, since bombs and
     * wildcards come only with later drops.
     */
    private void resetField()
    {
        clearCells(fieldCellIds[0]);
        clearCells(fieldCellIds[1]);
        fieldSettled = false;
        nextCells[0] = randomIndex(colorCount());
        nextCells[1] = randomIndex(colorCount());
    }

    // Numero de colores en juego segun el nivel.
    private static int colorCount()
    {
        // Four colours, plus one each at levels 5, 10, 15 and 20, so at most 8 colours (ids 0 to
        // 7).
        int count = 4;
        if (level >= 5)
        {
            count++;
        }
        if (level >= 10)
        {
            count++;
        }
        if (level >= 15)
        {
            count++;
        }
        if (level >= 20)
        {
            count++;
        }
        return count;
    }

    /**
     * 50 + 10 * level, minus 50 for each full five levels, plus 10 per level beyond 20. Level 0
     * needs 50, level 4 needs 90, and level 5 drops back to 50.
     */
    private static int blocksForLevel()
    {
        int blocks = 50 + level * 10 - level / 5 * 50;
        if (level - 20 > 0)
        {
            blocks += (level - 20) * 10;
        }
        return blocks;
    }

    /**
     * 7000 ms at level 0, 300 ms shorter per level; level 15 gives 2500 ms, i.e. 62 ticks.
     */
    private static int dropDelayForLevel()
    {
        return 7000 - level * 300;
    }

    /**
     * Order matters: the cell size must be known before the field reset and initGraphics (which
     * paints the tile strip), and craneX needs craneWidth from initGraphics.
     */
    private void initLevel()
    {
        digitWidth = tileImages[0].getWidth() / 10;
        digitHeight = tileImages[0].getHeight();
        hudHeight = digitHeight + 6;
        cellWidth = 22;
        // Columns start at x 11 and x 143, 22 px wide, leaving the middle for the crane.
        leftColumnX = 22 - cellWidth / 2;
        rightColumnX = 132 + cellWidth / 2;
        // Eight tenths of a twelfth of the space below the HUD, in 8-bit fixed point. With
        // hudHeight 16: 188 / 12 = 15, then (15 << 8) / 10 * 8 >> 8 = 12, so baseY is 204 - 12 - 1
        // = 191.
        cellHeight = ((204 - hudHeight) / 12 << 8) / 10 * 8 >> 8;
        baseY = 204 - cellHeight - 1;
        timerBarHeight = cellHeight / 3;
        // Small cells would give a zero-height bar, so it is kept at least 1 px.
        timerBarHeight = timerBarHeight == 0 ? 1 : timerBarHeight;
        resetField();
        dropDelay = dropDelayForLevel();
        dropTimer = dropDelay;
        blocksLeft = blocksForLevel();
        // Needs cellWidth and cellHeight, which size the tile strip.
        initGraphics();
        craneX = 88 - craneWidth / 2;
        craneRow = 0;
        craneOffsetY = 0;
        comboCount = 0;
        swapTimer = -1;
        dropAnimTimer = 0;
        flashTimer = 0;
        shakeTimer = 0;
        redrawHud = true;
    }

    /**
     * Flags the HUD so the new score is drawn on the next frame.
     */
    private static void addScorePoints(int points)
    {
        score += points;
        redrawHud = true;
    }

    // =========================================================================
    // LOGICA DEL JUEGO
    // =========================================================================
    // Devuelve el inicio de la primera serie de tres celdas iguales (con comodines) o EMPTY.
    private static int findMatch(int[] cells)
    {
        // Scans upward from row 0 to the first EMPTY, relying on compaction to keep cells
        // contiguous. A wildcard joins any run. The start index of the first run of three is
        // returned, or EMPTY when there is none.
        int length = cells.length;
        boolean inWild = false;
        int wildRun = 0;
        int run = 0;
        int current = cells[0];
        // For [1, 9, 2, 2]: row 0 starts a run of 1, the wildcard makes it 2, and row 2 breaks it.
        // The new run starts at wildRun + 1 = 2 because the wildcard counts for the 2s, and row 3
        // reaches 3, so 3 + 1 - 3 = 1 is returned.
        for (int i = 0; i < length && cells[i] != EMPTY; i++)
        {
            if (current == CELL_WILD)
            {
                current = cells[i];
            }
            if (cells[i] == CELL_WILD)
            {
                inWild = true;
                wildRun++;
            }
            if (cells[i] != CELL_WILD && inWild)
            {
                inWild = false;
            }
            // A colour change outside a wildcard stretch restarts the run, carrying over the
            // wildcards just passed.
            if (current != cells[i] && !inWild)
            {
                run = wildRun + 1;
                wildRun = 0;
            }
            else if (++run == 3)
            {
                // i + 1 - run is the bottom row of the run, including any wildcards before it.
                return i + 1 - run;
            }
            if (cells[i] != CELL_WILD)
            {
                current = cells[i];
            }
        }
        return EMPTY;
    }

    /**
     * Ten particles whose velocities are -3 to 3 times speed in tenths of a pixel, each
     * accelerating one unit per tick away from the centre.
     */
    private void spawnExplosion(int x, int y, int speed)
    {
        for (int i = 0; i < 10; i++)
        {
            int vx = randomInt(4) * speed;
            int vy = randomInt(4) * speed;
            // A zero velocity counts as negative, so such a particle drifts left or up.
            spawnParticle(x, y, vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 2 + randomIndex(3), 15987852);
        }
    }

    /**
     * Clears upward from start while cells match the run colour or are wildcards, stopping at the
     * first other colour or EMPTY; runs longer than three are cleared whole.
     */
    private int removeMatch(int[] cells, int start, int columnX, int combo)
    {
        int removed = 0;
        int length = cells.length;
        int current = cells[start];
        // For [1, 9, 2, 2, 2, EMPTY] from row 1: the wildcard is removed, the colour becomes 2,
        // rows 2 to 4 are removed, and EMPTY stops the loop, so 4 are removed.
        for (int i = start; i < length; i++)
        {
            if (current == CELL_WILD)
            {
                current = cells[i];
            }
            // EMPTY never equals a colour or the wildcard, so the top of the stack also ends the
            // loop.
            if (cells[i] != current && cells[i] != CELL_WILD)
            {
                break;
            }
            blocksLeft--;
            removed++;
            cells[i] = EMPTY;
        }
        shakeTimer = 400;
        // Las cadenas largas multiplican los puntos.
        int multiplier = 1;
        // Points are cells removed times a multiplier based on cells plus the cascade so far. A
        // 3-cell first match scores 3; a second 3-cell match in the same cascade reaches 6 and
        // scores 3 * 4 = 12, with a flash.
        if (removed + combo >= 6)
        {
            flashTimer = 240;
            multiplier = 4;
            vibrate(300);
        }
        else if (removed + combo >= 5)
        {
            multiplier = 3;
            vibrate(200);
        }
        else if (removed + combo >= 4)
        {
            multiplier = 2;
            vibrate(150);
        }
        else
        {
            vibrate(100);
        }
        addScorePoints(removed * multiplier);
        spawnExplosion(columnX + cellWidth / 2, baseY - start * (cellHeight + 1) - cellHeight / 2, 10);
        playSound(1, 1);
        return removed;
    }

    // La bomba borra hasta dos celdas por encima y por debajo.
    private int detonateBomb(int[] cells, int row, int columnX)
    {
        // One point per cell destroyed, with no multiplier.
        int removed = 0;
        // Compaction may have moved the bomb below the crane row, so this searches downward from
        // there. With craneRow 5 and a column two cells high, the bomb sits at row 2 and rows 0 to
        // 4 are cleared.
        for (int r = row; r >= 0; r--)
        {
            if (cells[r] == CELL_BOMB)
            {
                row = r;
                break;
            }
        }
        // Clears up to two rows on each side of the bomb, including the bomb itself, clamped to
        // rows 0 to 11.
        for (int r = row - 2; r <= row + 2; r++)
        {
            if (r >= 0 && r < 12 && cells[r] != EMPTY)
            {
                blocksLeft--;
                cells[r] = EMPTY;
                removed++;
            }
        }
        addScorePoints(removed);
        vibrate(300);
        spawnExplosion(columnX + cellWidth / 2, baseY - row * (cellHeight + 1) - cellHeight / 2, 15);
        playSound(1, 1);
        return removed;
    }

    /**
     * Runs once per tick before updateTimers. It consumes held keys, performs drops and resolves
     * at most one match per column per tick.
     */
    private void processInput()
    {
        if (screenState != SCREEN_GAME)
        {
            return;
        }
        // Keys are held over, not lost, while the crane is still sliding.
        if (craneOffsetY != 0)
        {
            return;
        }
        // Bob swing: direction 2 counts up to 2, then flips to 3 and counts down to -2.
        if (bobDirection == 2)
        {
            if (bobOffset < 2)
            {
                bobOffset++;
            }
            else
            {
                bobDirection = 3;
            }
        }
        else if (bobOffset > -2)
        {
            bobOffset--;
        }
        else
        {
            bobDirection = 2;
        }
        inputLeft = (heldKeys & KEY_BIT_LEFT) != 0;
        inputRight = (heldKeys & KEY_BIT_RIGHT) != 0;
        inputUp = (heldKeys & KEY_BIT_UP) != 0;
        inputDown = (heldKeys & KEY_BIT_DOWN) != 0;
        inputDrop = (heldKeys & KEY_BIT_FIRE) != 0;
        // Clearing the mask makes each press act once, even if the key is still held.
        heldKeys = 0;
        // Left or right starts a 200 ms swap animation; updateTimers swaps the pieces five ticks
        // later, when the timer hits 0.
        if (inputLeft)
        {
            swapTimer = 200;
        }
        if (inputRight)
        {
            swapTimer = 200;
        }
        // The crane moves one row within 0 to 11 and starts half a cell away, so it visibly slides
        // into place.
        if (inputUp && craneRow < 11)
        {
            craneOffsetY = -(cellHeight / 2);
            craneRow++;
        }
        if (inputDown && craneRow > 0)
        {
            craneOffsetY = cellHeight / 2;
            craneRow--;
        }
        if (inputDrop || dropForced)
        {
            // Each piece is inserted at the crane row of its own column, shifting higher cells up;
            // compaction then drops it onto the stack when the crane is above the top.
            insertCell(fieldCellIds[0], nextCells[0], craneRow);
            compactCells(fieldCellIds[0]);
            // A bomb goes off right after landing, and the cells it destroys add to the cascade
            // count.
            if (nextCells[0] == CELL_BOMB)
            {
                comboCount += detonateBomb(fieldCellIds[0], craneRow, leftColumnX);
                compactCells(fieldCellIds[0]);
            }
            insertCell(fieldCellIds[1], nextCells[1], craneRow);
            compactCells(fieldCellIds[1]);
            if (nextCells[1] == CELL_BOMB)
            {
                comboCount += detonateBomb(fieldCellIds[1], craneRow, rightColumnX);
                compactCells(fieldCellIds[1]);
            }
            // New pieces are plain colours for the current level.
            nextCells[0] = randomIndex(colorCount());
            nextCells[1] = randomIndex(colorCount());
            // Una de cada diez veces aparece una bomba o un comodin.
            if (randomIndex(10) == 0)
            {
                // Then, one time in ten, one slot chosen at random is replaced by a bomb or a
                // wildcard with equal chance.
                nextCells[randomIndex(2)] = randomIndex(2) == 0 ? CELL_BOMB : CELL_WILD;
            }
            dropAnimTimer = 200;
            fieldSettled = false;
            dropTimer = dropDelay;
            dropForced = false;
        }
        // Resolves one match per column per tick. Finding one leaves fieldSettled false, so the
        // next tick looks again and the cascade count keeps growing.
        if (!fieldSettled)
        {
            fieldSettled = true;
            int leftMatch;
            if ((leftMatch = findMatch(fieldCellIds[0])) != EMPTY)
            {
                // The count before this match is passed in, so the multiplier reflects earlier
                // clears in the cascade.
                comboCount += removeMatch(fieldCellIds[0], leftMatch, leftColumnX, comboCount);
                compactCells(fieldCellIds[0]);
                fieldSettled = false;
            }
            int rightMatch;
            if ((rightMatch = findMatch(fieldCellIds[1])) != EMPTY)
            {
                comboCount += removeMatch(fieldCellIds[1], rightMatch, rightColumnX, comboCount);
                compactCells(fieldCellIds[1]);
                fieldSettled = false;
            }
            // A tick with no match in either column ends the cascade.
            if (fieldSettled)
            {
                comboCount = 0;
            }
        }
    }

    /**
     * Runs after processInput each tick. Every timer steps by 40 ms to match the run() pace, and a
     * negative value is clamped to 0 on the next tick.
     */
    private void updateTimers()
    {
        if (flashTimer < 0)
        {
            flashTimer = 0;
        }
        else if (flashTimer > 0)
        {
            flashTimer -= 40;
        }
        if (shakeTimer < 0)
        {
            shakeTimer = 0;
        }
        else if (shakeTimer > 0)
        {
            shakeTimer -= 40;
        }
        // When the drop timer runs out it refills and flags a forced drop, which processInput
        // carries out on the next tick.
        if (dropTimer > 0)
        {
            dropTimer -= 40;
        }
        else
        {
            dropTimer = dropDelay;
            dropForced = true;
        }
        // Al terminar la animacion se intercambian las piezas siguientes.
        if (swapTimer > 0)
        {
            // Only the step that reaches exactly 0 swaps the pieces; -1 marks idle.
            swapTimer -= 40;
        }
        else if (swapTimer == 0)
        {
            swapCells(nextCells, 0, 1);
            swapTimer = -1;
        }
        if (dropAnimTimer > 0)
        {
            dropAnimTimer -= 40;
        }
        // Moves one pixel toward 0 per tick and snaps from plus or minus 1. A 6 px offset goes 5,
        // 4, 3, 2, 1, then 0 within five ticks.
        if (craneOffsetY > 0)
        {
            craneOffsetY--;
        }
        else if (craneOffsetY < 0)
        {
            craneOffsetY++;
        }
        // The snap also ends moves that start at plus or minus 1 px, which happens when half a
        // cell is 1 px.
        if (craneOffsetY == -1 || craneOffsetY == 1)
        {
            craneOffsetY = 0;
        }
        // Life and level checks wait until every particle has expired.
        if (countParticles() > 0)
        {
            return;
        }
        // A column holding 12 cells costs a life; reaching 0 lives ends the game and deletes the
        // save.
        if (countActive(fieldCellIds[0]) == 12 || countActive(fieldCellIds[1]) == 12)
        {
            lives--;
            if (lives == 0)
            {
                screenState = SCREEN_GAME_OVER;
                deleteGameSave();
                repaintFrame();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                return;
            }
            // The level-completion check below still runs in the same tick.
            screenState = SCREEN_LIFE_LOST;
        }
        // Completion also waits for the flash, shake, drop and swap effects to end.
        if (flashTimer <= 0 && shakeTimer <= 0 && dropAnimTimer <= 0 && swapTimer <= 0)
        {
            if (blocksLeft <= 0)
            {
                level++;
                levelMessageShown = false;
                // Cada dos niveles se desbloquea una imagen de la galeria.
                if (level % 2 == 0)
                {
                    // Reaching level 2k unlocks page k: picture /b(k-1).png is loaded for the
                    // completion screen, and unlockedPictures is raised and saved when k is new.
                    int page = level / 2;
                    try
                    {
                        background = Image.createImage(new StringBuffer().append("/b").append(page - 1).append(".png").toString());
                        System.gc();
                    }
                    catch (Exception e)
                    {
                        background = null;
                    }
                    if (unlockedPictures < page)
                    {
                        unlockedPictures = page;
                        saveSettingsRecord();
                    }
                }
                screenState = SCREEN_LEVEL_COMPLETE;
                repaintFrame();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
            }
        }
    }

    /**
     * Input first, then timers, then particles; a forced drop flagged by the timers is applied on
     * the following tick.
     */
    private void updateFrame()
    {
        processInput();
        updateTimers();
        updateParticles();
    }
}
