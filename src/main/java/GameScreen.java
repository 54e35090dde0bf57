/*
 * Runs a 240×320 movie-trivia game on a GameCanvas. A low-priority thread runs 50 ms update steps
 * and redraws, while short-lived loader threads run handleState to set up each screen. screenState
 * packs a phase in the top nibble (0 entering, 0x1 loading, 0x2 active), a group in bits 12..15
 * (0x1 start-up, 0x2 menus, 0x3 game) and a subscreen in the low 12 bits; setScreen, changeState
 * and onStateChange keep it in step with the two soft-key slots in actionSlots. Key events fill
 * shared masks under keyLock, which run() hands to tick, and tick routes them to handleEvent for
 * menus and start-up screens or to handleGameKeys during play. Questions are built from two packed
 * resources, movies with their names and roles plus bonus records, and per-side stats are kept in
 * a GameApp section. Sounds use a five-slot pool of MMAPI players, and createPngImage assembles
 * indexed PNGs in memory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas, media listener, thread body and command listener in one object; every part works through
 * the shared fields below.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    /**
     * Index of a soft-key slot whose command updateFrame fires on the next step of the active
     * phase; -1 means none, and it goes back to -1 whether or not a command ran.
     */
    public int pendingAction;
    /**
     * Set by onFrameReset after the canvas was hidden; on the first active step of a game
     * subscreen 0..7, updateFrame records the subscreen and opens the pause menu.
     */
    public boolean pendingRedraw;
    /**
     * Cleared by onStateChange and dispatchCommand. tick runs catch-up updates after the first
     * only while it stays true, so once a step changes state no further steps run in that frame.
     */
    public boolean inputHandled;
    /**
     * Milliseconds of frame time not yet turned into 50 ms update steps.
     */
    public int frameAccumulator;
    /**
     * Key bits gathered over ticks too short for an update and merged into the next one;
     * pressedKeys is also written by command 0x40000006.
     */
    public int heldKeys;
    public int pressedKeys;
    /**
     * Counts 0..159, one per step, and drives the soft-key label slide in drawLabel; addAction
     * sets it to 10 so a new label is fully shown at once.
     */
    public int animFrame;
    /**
     * Game subscreen (0..7) that command 0x40000003 returns to from the pause menu.
     */
    public int lastGameScreen;
    /**
     * Set together with pendingRedraw on resume; tick opens the pause menu through command
     * 0x40000002 as soon as a game-group state is not in a wipe.
     */
    public boolean pendingIdle;
    /**
     * When true, paintScreen sets the clip and font and then draws nothing.
     */
    private static boolean suppressPaint = false;
    /**
     * True once drawCenteredImage has painted an image over the backdrop; cleared wherever the
     * background images are replaced.
     */
    public boolean backgroundDirty;

    /**
     * Extra held keys merged into the next tick and cleared after its first update step.
     */
    public long queuedKeys;

    /**
     * Extra presses merged into the next tick in the same way as queuedKeys.
     */
    public long queuedPresses;

    /**
     * Right answers per side in the current session, indexed by currentSide (0 or 1); cleared by
     * recordResult and handleState case 11.
     */
    public int[] winCount;

    /**
     * Wrong answers per side; together with winCount it gives the question number in getTurnCount.
     */
    public int[] lossCount;

    /**
     * Money per side; addMoney clamps it at 0 and raises bestBankroll along with it.
     */
    public int[] bankroll;

    /**
     * Highest bankroll reached per side; kept across sessions because resetSession does not clear
     * it.
     */
    public int[] bestBankroll;

    /**
     * Lives per side: resetSession gives side 0 three and side 1 one, and a wrong non-bonus answer
     * removes one in handleState case 8.
     */
    public int[] livesLeft;

    /**
     * Number shown in the HUD badge, refreshed from getTurnCount(true) as each game screen loads:
     * questions left on side 0, the question number on side 1.
     */
    public int turnsLeft;

    /**
     * Score text for the final screen, built by recordResult.
     */
    public String lastResult;

    /**
     * Set when a right answer's payout will pass bestBankroll; picks effect 62 instead of 61 on
     * the final screen. Choosing side 1 clears it.
     */
    public boolean newRecord;

    /**
     * A payout is pendingAmount steps of pendingWager each, paid one step per update on subscreens
     * 5 and 7; a right answer at tier 1 gives 10 steps of 300,000.
     */
    public int pendingWager;

    public int pendingAmount;

    /**
     * True when the last confirmed answer was wrong; confirmChoice reads it to decide whether the
     * session ends.
     */
    public boolean roundLost;

    /**
     * While true, loadConfig takes menuMode from gmgCode instead of the url.dat byte.
     */
    public boolean useGmgCode;

    /**
     * Debug value 0..9, stepped with the left and right key pairs on menu screens.
     */
    public int gmgCode;

    /**
     * Debug mode, turned on in handleGameKeys subscreen 0 when cheatProgress equals 1, that is
     * when only the first cheat sequence has been typed. It enables the GMG stepper, record
     * forcing and the small on-screen marker.
     */
    public boolean debugOverlay;

    /**
     * System font used by drawText before fontReady and set on the Graphics in every paintScreen.
     */
    public Font font;

    /**
     * Font slots. The constructor sets 100, 200 and 300 as colour markers for the system-font
     * path; handleState case -1 replaces them with GameApp item ids for the bitmap fonts.
     */
    public int normalFont;

    public int highlightFont;

    public int alertFont;

    /**
     * Switches drawText from the system font to the bitmap fonts.
     */
    public boolean fontReady;

    /**
     * Assumed width of every character, 10 px, used to wrap text and size soft-key labels without
     * measuring glyphs.
     */
    public int charWidth;

    /**
     * Line step for wrapped text, 20 px.
     */
    public int lineHeight;

    /**
     * Height of a single-line text box and of each menu row: lineHeight + 12 = 32 px.
     */
    public int defaultSpacing;

    /**
     * True while the current session should be kept: handleState cases 3 and 5 call resetSession
     * only when it is false. resetSession, continue (0x40000005) and hasRecordedAnswers set it;
     * new game (0x40000004), handleState case 11 and saving on the way to another menu clear it.
     */
    public boolean needsReset;

    /**
     * Keeps effect 58 from restarting every step on menu 112; cleared by startTransition and
     * handleState case 5.
     */
    public boolean menuMusicStarted;

    /**
     * Images indexed by resource id, 70 slots, filled by loadImage and emptied by unloadImage.
     */
    public Image[] images;

    /**
     * Wipe state: transDir 1 closes toward the subscreen in transTarget and -1 opens; transSteps
     * moves by transDir each step, see updateTransition.
     */
    public boolean transitioning;

    public int transDir;

    public int transTarget;

    public int transSteps;

    /**
     * Steps left to show the highlighted up arrow (image 41) and down arrow (image 43) after
     * moveCursor moves the answer tab.
     */
    public int arrowUpTimer;

    public int arrowDownTimer;

    /**
     * True while the current question comes from the bonus table; bonus answers pay or cost a
     * fixed amount and never take a life.
     */
    public boolean bonusRound;

    /**
     * Forced bonus record in debug mode, -1 for a random pick; the '*' key in debug advances it
     * and wraps at 100.
     */
    public int bonusSeed;

    /**
     * Category row chosen on subscreen 2 (0..2). It is also the difficulty tier that picks a third
     * of the movies or bonus records, and the wager level in confirmChoice.
     */
    public int categoryCursor;

    /**
     * Question type 0..4 passed to generateQuestion, taken from categoryTypes at the chosen row.
     */
    public int selectedType;

    /**
     * Three distinct question types offered on the category screen, drawn in handleState case 5.
     */
    public int[] categoryTypes;
    
    /**
     * Counts 8 down to 0 and restarts, so a test of blinkTimer > 0 is true for 8 of every 9 steps,
     * which makes arrows and icons blink.
     */
    public int blinkTimer;

    /**
     * Wrapped title text for drawTextBox style 1; drawMenuList rebuilds it when it is null.
     */
    public String[] titleLines;

    /**
     * Wrapped body text: the intro text on subscreens 0 and 3, the question on subscreen 4.
     */
    public String[] bodyLines;

    /**
     * Wrapped text of the answer tab on show on subscreen 4.
     */
    public String[] answerLines;

    /**
     * Output of wrapText; every caller moves it into one of the line arrays and sets it back to
     * null.
     */
    public String[] wrapLines;

    /**
     * Pixel height of the title block as returned by wrapText, used to place what is drawn below
     * it.
     */
    public int titleHeight;

    /**
     * Answer tab on screen, 0..3. Tab t shows questionTexts[t + 1], so tab 0 is always the right
     * answer.
     */
    public int selectedAnswer;

    /**
     * Characters revealed so far in each bodyLines line, for the typewriter effect.
     */
    public int[] typewriterCounts;

    /**
     * Which player record is in use, 0 or 1. It selects the rules (side 0: 20 questions, 3 lives
     * and bonus rounds; side 1: one life, no limit) and the entry of every per-side array.
     */
    public int currentSide;

    /**
     * Question at 0, right answer at 1, decoys at 2..4; bonus questions add the film title and
     * year at 5 and 6.
     */
    public String[] questionTexts;

    /**
     * Row n lists the question types that may fill category slot n; a type is a generateQuestion
     * case, and text 368 + type is its display name.
     */
    public static final byte[][] categoryTypeSets = { { 4, 1, 2 }, { 4, 1, 2, 3 }, { 1, 2, 3, 0 } };

    /**
     * Wrapped lines of a non-selectable menu row, drawn as a scrolling text box; loadMenuEntry
     * clears it so a newly opened menu rewraps.
     */
    public String[] scrollLines;

    public int scrollLineCount;

    /**
     * Scroll position in pixels, 0 at the top and negative further down. scrollVelocity is the
     * pending page move (+1 back up, -1 down), set by handleEvent and applied once in
     * drawMenuList.
     */
    public int scrollOffset;

    public int scrollVelocity;

    /**
     * Wrap width in pixels, set to 218 in handleState case -1, so 21 characters fit at charWidth
     * 10.
     */
    public int maxLineWidth;

    /**
     * Height of the answer box, from wrapText in moveCursor.
     */
    public int textHeight;

    /**
     * Hides the answer arrows once a choice is confirmed; startRound shows them again.
     */
    public boolean arrowsHidden;

    /**
     * When set, drawMenuBackground draws images[portraitIndex - 1] near the middle of the screen.
     */
    public boolean showPortrait;

    public int portraitIndex;

    /**
     * Records currentSide when the side intro loads.
     */
    public int savedSide;

    /**
     * Steps until the next life is cashed in on subscreen 7; 20 steps of 50 ms is about one
     * second.
     */
    public int lifePayoutTimer;

    /**
     * Set to 50 by recordResult, counted down on subscreen 7 once no lives remain, and set to -1
     * when confirm is pressed there.
     */
    public int penaltyTimer;

    /**
     * True after loadDatabase; releaseData clears it, and the next question reloads both
     * resources.
     */
    public boolean dataLoaded;

    /**
     * Resource 56 and a read cursor into it; readString reads the length-prefixed string at
     * dataPos and leaves dataPos where it was.
     */
    private byte[] dataBlob;

    private int dataPos;

    /**
     * Total number of strings, the sum of the six section counts.
     */
    private int stringCount;

    /**
     * Ring of the last 20 movie indexes asked (-1 when empty) with its head; generateQuestion
     * refuses any movie still in it.
     */
    private int recentMovieHead;

    private short[] recentMovies;

    /**
     * Blob offset of each string by string index; stored as shorts, so every string must start
     * below offset 32768.
     */
    private short[] stringOffsets;

    /**
     * Per movie: entry 0 packs title index and year, entries 1..directorCounts[movie] are name
     * indexes below movieCount + directorCount, the rest are actor and role index pairs.
     */
    private short[][] movieData;

    private byte[] directorCounts;

    /**
     * Sizes of the six consecutive string sections: titles, directors, two actor groups and two
     * role groups; a string's section follows from its index.
     */
    private int movieCount;

    private int directorCount;

    private int firstActorCount;

    private int secondActorCount;

    private int firstRoleCount;

    private int secondRoleCount;

    /**
     * Resource 57 and its read cursor; readLabel reads at bonusPos without moving it.
     */
    private byte[] bonusBlob;

    private int bonusPos;

    /**
     * Number of bonus records, with the start offset of each in bonusStarts.
     */
    private int bonusCount;

    private int recentBonusHead;

    /**
     * Last 20 bonus records asked, -1 when empty, with recentBonusHead as the ring head.
     */
    private short[] recentBonus;

    private short[] bonusStarts;

    private int[][] questionTemplates;

    /**
     * Configuration mode from url.dat or the debug stepper: 0 hides the last row of menu 112, and
     * 2 or 4 set urlMode; loadConfig folds the other values.
     */
    public int menuMode;

    /**
     * Texts and link read by loadConfig; in menus, text id 312 stands for menuTitle and 336 for
     * helpText.
     */
    public String menuTitle;

    public String helpText;

    public String purchaseUrl;

    /**
     * Makes command 0x4000000C open menu 272 instead of 256.
     */
    public boolean urlMode;

    /**
     * With menu 44 on screen, lets handleEvent exit once gameTimer passes 6 s.
     */
    public boolean endingReady;

    /**
     * Copy of the current menu's record: [0] title text id, [1] flags with the list type in the
     * low byte, [2] row count, [3] initial row, then four ints per row (text id, kind, value,
     * command), followed by the soft-key entries.
     */
    public int[] menuRecord;

    /**
     * Offset of the open menu's record in menuData; menu codes are these offsets.
     */
    public int currentMenu;

    /**
     * Highlighted row; rows whose value is -1 hold scrolling text and are skipped.
     */
    public int selectedRow;

    /**
     * Back stack of up to 8 menu codes, each with the row it had selected in stackRows.
     */
    public int[] screenStack;

    public int[] stackRows;

    public int stackDepth;

    /**
     * All menu records in one int array, loaded from resource 63.
     */
    public int[] menuData;

    /**
     * Twelve ints: [2] counts added actions, [4..7] hold soft-key slot 0 and [8..11] slot 1, each
     * as text id, kind, value, command. Odd kinds fill slot 1 and even kinds slot 0; a label is
     * drawn on the left only when its kind is 1.
     */
    public int[] actionSlots;

    /**
     * The index is the format id kept in playerFormats: extensions are tried in this order when a
     * sound is not a packed resource, paired with the MIME type at the same index. "bin" (6) has
     * no MIME type and plays as a tone sequence.
     */
    public static final String[] audioExtensions = { "mid", "wav", "amr", "mmf", "spf", "mp3", "bin" };

    public static final String[] audioMimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg" };

    /**
     * Five sound slots, each with a Player, its source stream (kept so a closed player can be
     * rebuilt), format, sound id (0 = free), play count and looping flag.
     */
    private Player[] players;

    private InputStream[] playerStreams;

    private int[] playerFormats;

    private short[] playerSounds;

    private short[] playerPlays;

    private boolean[] playerLooping;

    /**
     * Number of players counted as prefetched or started, and total bytes of loaded sound data;
     * openPlayer keeps both under its limits.
     */
    private int preparedCount;

    private int bufferedBytes;

    /**
     * Level used by playSoundAtVolume; below 100 it is set through VolumeControl, and 0 or less
     * plays nothing.
     */
    public int volume;

    /**
     * Loops left for a looping player; at -1, endOfMedia events are ignored.
     */
    private int loopCount;

    public int pendingCount;

    /**
     * State before the last change, passed to onStateChange.
     */
    public int previousScreen;

    /**
     * The frame-loop thread; run() loops while it is not null, so stopThread ends the loop after
     * the current frame.
     */
    private Thread gameThread;

    /**
     * Start of the current frame in ms; markTime moves it forward so time spent in slow calls is
     * not counted as frame time.
     */
    public long frameStartTime;

    /**
     * Milliseconds since the last reset, used by start-up screens and menu 44 to time their waits.
     */
    public long gameTimer;

    public boolean running;

    /**
     * Asks the frame loop to run onFrameReset once; set by hideNotify on game screens and by
     * handleState case 12.
     */
    public boolean resumePending;

    /**
     * True between hideNotify and showNotify; no updates, drawing or new sounds run while it is
     * set.
     */
    public boolean hidden;

    /**
     * handleState code for the next loader thread started by startLoading.
     */
    private int loadingCode;

    /**
     * bitMasks[k] is the bit set for keyCodes[k]; a key code listed twice sets both bits.
     */
    private static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432 };

    /**
     * Key code per bit. Pairs used throughout: 0x100020 ('5' or -5), 0x40004 ('2' or -1), 0x80100
     * ('8' or -2), 0x10010 ('4' or -3), 0x20040 ('6' or -4), and bits 14 (-7) and 15 (-6) for the
     * soft keys.
     */
    private int[] keyCodes;

    /**
     * heldMask: keys down. releasedMask: keys released since the last frame, removed from heldMask
     * at the start of the next. pressedMask: keys pressed since the frame loop last read it.
     */
    public long heldMask;

    public long releasedMask;

    public long pressedMask;

    /**
     * Guards the three key masks, which the event thread sets and the game thread reads and clears.
     */
    private final Object keyLock = new Object();

    /**
     * Last eight typed keys as 4-bit digits, compared with cheatCodes.
     */
    public int keyBuffer;

    /**
     * Ten key sequences in keyBuffer form, set in initResources.
     */
    private int[] cheatCodes;

    private int cheatCount;

    /**
     * Bit n is set once cheatCodes[n] has been typed.
     */
    public int cheatProgress;

    /**
     * Loading progress 0..100 drawn as a bar; run() sets 101 when a load finishes.
     */
    public int progressValue;

    /**
     * Full-screen image for start-up screens and menu 44.
     */
    public Image backgroundImage;

    /**
     * Title image shown on state 0x1004.
     */
    public Image overlayImage;

    /**
     * Whether consumeAction takes the soft keys -7 and -6; onStateChange sets it only in the
     * active phase.
     */
    public boolean active;

    // PNG signature with an empty IHDR chunk (bytes 0..28) followed by the IEND chunk (bytes 29..40)
    public static final byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
            0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26,
            -40, 102 };

    /**
     * State word: top nibble phase (0 entering, 0x1 loading, 0x2 active), bits 12..15 group (0x1
     * start-up, 0x2 menus, 0x3 game), low 12 bits subscreen. 0x20003004 is the question screen
     * while active.
     */
    public int screenState;

    /**
     * Owning MIDlet, which holds settings, saved sections, texts and app properties.
     */
    public GameApp app;

    /**
     * Off-screen Graphics from getGraphics, drawn by renderFrame and shown with flushGraphics.
     */
    private Graphics screenGraphics;

    /**
     * Screen size recorded by setViewport.
     */
    public int viewportWidth;

    public int viewportHeight;

    public int persistentValue;

    /**
     * Hands purchaseUrl to the platform and then ends the MIDlet; any exception leaves the game
     * running.
     */
    private void openPurchaseUrl() {
        try {
            this.app.platformRequest("" + purchaseUrl);
            this.app.notifyDestroyed();
        } catch (Exception iexception) {}
    }

    /**
     * True when the app property HO-BuySetup exists; loadConfig and menu 44 also look for words
     * inside it.
     */
    private boolean hasBuySetup() {
        return this.app.getAppProperty("HO-BuySetup") != null;
    }

    /**
     * Runs on a loader thread from startLoading, between the loading and active phases, to load
     * and set up what a screen needs; its progress steps move the bar the frame loop draws. Codes
     * -1, -5 and -2 serve start-up, 2 the game assets and save, 3 and 5..11 the game subscreens
     * reached through updateTransition, and 12 the move to menu 44.
     */
    private void handleState(int code) throws IOException {
        switch (code) {
        // Code -5: splash image 16 for start-up state 0x1002.
        case -5:
            showProgress(15);
            overlayImage = null;
            backgroundImage = null;
            backgroundImage = GameApp.loadImage(16);
            backgroundDirty = false;
            showProgress(25);
            showProgress(70);
            showProgress(80);
            showProgress(100);
            return;

        // Code -2: loads the title overlay, starts the opening wipe and moves to 0x1004. setScreen
        // cleared the soft keys, so one is installed whose command 0x10000000 opens main menu 112.
        case -2:
            backgroundImage = null;
            overlayImage = null;
            overlayImage = GameApp.loadImage(18);
            startTransition(-1, -1);
            setScreen(4100);
            if (actionSlots[7] == 0) {
                resetActions();
                addAction(324, 1, 0, 268435456);
                setActive(true);
                return;
            }
            break;

        // Code -1, the first start-up load: resources, settings, fonts, the images shared by menus
        // and game, and the url.dat configuration.
        case -1:
            showProgress(15);
            initResources();
            images = new Image[70];
            showProgress(30);
            app.loadSettings();
            GameApp.initTables();
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            showProgress(40);
            normalFont = GameApp.loadItem(27);
            showProgress(45);
            highlightFont = GameApp.loadItem(21);
            showProgress(50);
            alertFont = GameApp.loadItem(24);
            showProgress(55);
            fontReady = true;
            // charWidth and lineHeight are fixed estimates, not measured from the fonts.
            charWidth = 10;
            lineHeight = 20;
            defaultSpacing = lineHeight + 12;
            showProgress(60);
            loadImage(31);
            loadImage(32);
            loadImage(33);
            loadImage(35);
            loadImage(34);
            loadImage(36);
            loadImage(37);
            loadImage(38);
            loadImage(39);
            showProgress(70);
            loadImage(30);
            loadImage(29);
            loadImage(28);
            showProgress(80);
            loadConfig();
            showProgress(90);
            maxLineWidth = 218;
            // Setting 1 is forced to 1 for this call and then restored. A loop count of 0 makes
            // Player.setLoopCount throw IllegalArgumentException, which playSoundAtVolume catches
            // after openPlayer has run, so sound 58 gets loaded and prefetched here without
            // starting.
            int soundSetting = app.getSetting(1);
            app.setSetting(1, 1);
            playSoundWithLoop(0, 58, 0, false);
            app.setSetting(1, soundSetting);
            showProgress(100);
            return;

        // Code 2: game images and fresh per-side arrays, then the saved stats.
        case 2:
            overlayImage = null;
            backgroundImage = null;
            backgroundImage = GameApp.loadImage(17);
            backgroundDirty = false;
            showProgress(15);
            loadImage(44);
            loadImage(28);
            loadImage(40);
            loadImage(41);
            loadImage(42);
            loadImage(43);
            showProgress(30);
            loadImage(45);
            loadImage(46);
            loadImage(47);
            showProgress(45);
            // New arrays start at zero, so a missing or unreadable save leaves every stat at 0.
            winCount = new int[2];
            lossCount = new int[2];
            bankroll = new int[2];
            bestBankroll = new int[2];
            livesLeft = new int[2];
            showProgress(60);
            loadSaveData();
            showProgress(100);
            return;

        // Code 3 (subscreen 0): intro text and title by side, then a session reset unless the
        // session is being kept.
        case 3:
            savedSide = currentSide;
            overlayImage = null;
            backgroundImage = null;
            backgroundDirty = false;
            bodyLines = null;
            titleLines = null;
            if (currentSide == 1) {
                loadImage(52);
                wrapText(lookupText(376));
            } else {
                loadImage(51);
                wrapText(lookupText(375));
            }
            // wrapText left its lines in wrapLines; they are moved to bodyLines before the title
            // call overwrites wrapLines.
            bodyLines = wrapLines;
            wrapLines = null;
            if (currentSide == 1) {
                titleHeight = wrapText(lookupText(302));
            } else {
                titleHeight = wrapText(lookupText(301));
            }
            titleLines = wrapLines;
            wrapLines = null;
            if (!needsReset)
                resetSession();
            arrowDownTimer = 0;
            arrowUpTimer = 0;
            // Computed after resetSession, so a new side-0 session shows 20 in the badge.
            turnsLeft = getTurnCount(true);
            return;

        // Code 5 (subscreen 2): picks three category types for the coming question.
        case 5:
            unloadImages(1);
            categoryCursor = 0;
            categoryTypes = new int[3];
            // Picks three distinct ids, one from each categoryTypeSets row. Earlier picks already
            // differ, so a duplicate matches at most one of them, and n-- retries just this slot.
            for (int n = 0; n < 3; n++) {
                int setSize = categoryTypeSets[n].length;
                categoryTypes[n] = categoryTypeSets[n][GameApp.nextRandom(setSize)];
                for (int earlier = 0; earlier < n; earlier++)
                    if (categoryTypes[n] == categoryTypes[earlier])
                        n--;
            }
            titleHeight = wrapText(lookupText(354));
            titleLines = wrapLines;
            wrapLines = null;
            if (!needsReset)
                resetSession();
            menuMusicStarted = false;
            categoryCursor = 0;
            turnsLeft = getTurnCount(true);
            return;

        // Code 6 (subscreen 3): bonus intro; its text was already wrapped in updateTransition.
        case 6:
            loadImage(53);
            turnsLeft = getTurnCount(true);
            playEffect(100, 59);
            return;

        // Code 7 (subscreen 4): builds the question.
        case 7:
            startRound();
            turnsLeft = getTurnCount(true);
            return;

        // Codes 8 (subscreen 5, more to come) and 9 (subscreen 7, all 20 answered): result image
        // and effect, and a wrong answer outside a bonus round costs a life here, after
        // confirmChoice has already judged the end of the session.
        case 8:
        case 9:
            loadImage(48);
            // selectedAnswer 0 is always the right answer, because the generators put it in
            // questionTexts[1].
            if (selectedAnswer + 1 == 1) {
                loadImage(49);
            } else {
                loadImage(50);
            }
            int effect = 61;
            if (selectedAnswer + 1 == 1) {
                effect = 60;
            } else if (!bonusRound) {
                livesLeft[currentSide]--;
            }
            playEffect(100, effect);
            // The save includes winnings still being counted up, so quitting mid-count keeps them.
            // The amount is taken back at once because handleGameKeys pays it out step by step.
            // For example, 300,000 x 10 saves $3m more than is shown.
            bankroll[currentSide] += pendingWager * pendingAmount;
            saveProgress();
            bankroll[currentSide] -= pendingWager * pendingAmount;
            return;

        // Code 10 (subscreen 6): final results with text 361 as title, an effect chosen by
        // newRecord, and a save.
        case 10:
            loadImage(54);
            loadImage(55);
            bodyLines = wrapLines;
            wrapLines = null;
            titleHeight = wrapText(lookupText(361));
            titleLines = wrapLines;
            wrapLines = null;
            if (newRecord) {
                playEffect(100, 62);
            } else {
                playEffect(100, 61);
            }
            saveProgress();
            return;

        // Code 11, reached through transition target 9 from the final screen: frees the game
        // images, clears the side's counts, saves and returns to main menu 112.
        case 11:
            unloadImages(0);
            collectGarbage();
            winCount[currentSide] = 0;
            lossCount[currentSide] = 0;
            saveProgress();
            needsReset = false;
            returnToMenu();
            break;

        // Code 12, started together with menu 44: drops the question database and loads image 16.
        // gameTimer restarts the 6 s wait used by handleEvent, and resumePending makes the next
        // frame stop the music.
        case 12:
            try {
                showProgress(10);
                releaseData();
                showProgress(50);
                backgroundImage = GameApp.loadImage(16);
                showProgress(90);
                gameTimer = 0L;
                resumePending = true;
                return;
            } catch (IOException ignored) {
                return;
            }

        default:
            break;
        }
    }

    /**
     * Clears the screen, then, when an image is given, fills with bgColor and centres the image: a
     * 200×100 image lands at (20, 110).
     */
    private void drawCenteredImage(Graphics g, Image img, int bgColor) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        if(img != null) {
            g.setColor(bgColor);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(img, (240 - img.getWidth()) >> 1, (320 - img.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            backgroundDirty = true;
        }
    }
    
    /**
     * Runs on every state change, with the old and new state. Entering an active game subscreen
     * other than 8 records it in lastGameScreen. If the first soft key is empty, it installs text
     * 324 (subscreens 0, 3, 5, 6, 7) or 327 (2, 4), plus text 321, whose command 0x40000002
     * settles the bet and opens the pause menu.
     */
    private void onStateChange(int oldState, int newState) {
        inputHandled = false;
        if((newState & 0xf000f000) == 0x20003000 && (newState & 0xfff) != 8) {
            lastGameScreen = (newState & 0xfff);
            if(actionSlots[7] == 0) {
                resetActions();
                switch(newState & 0xfff) {
                case 0: case 3: case 5: case 6: case 7:
                    addAction(324, 1, 0, 0x40000006); break;
                case 2: case 4:
                    addAction(327, 1, 0, 0x40000006); break;
                }
                addAction(321, 2, 0, 0x40000002);
                setActive(true);
            }
        }
        if((newState & 0xf0000000) != 0)
            setActive((newState & 0xf0000000) == 0x20000000);
    }

    /**
     * Opens the menu whose record starts at menuCode in menuData: pushes it on the back stack,
     * copies its record, sets the initial row and installs its two soft keys. Returns menuCode.
     */
    private int openMenu(int menuCode) {
        int key2;
        // Menu 96 keeps bodyLines. Menu 148 keeps both text arrays and stops music. Any other menu
        // clears both. Opening 112 empties the stack first.
        if(menuCode == 96) {
            titleLines = null;
        } else if(menuCode != 148) {
            bodyLines = null;
            titleLines = null;
        } else {
            stopMusic();
        }
        if(menuCode == 112) {
            clearStack();
            setScreen(8192);
        }
        // Reopening the menu already on top does not push it a second time.
        if(stackDepth == 0 || menuCode != screenStack[stackDepth-1])
            screenStack[stackDepth++] = menuCode;
        currentMenu = menuCode;
        menuRecord = loadMenuEntry(menuCode);
        selectedRow = menuRecord[3];
        key2 = menuRecord[2];
        // Hides the last row of main menu 112 when menuMode is 0; key2 keeps the full count, so
        // the soft-key entries after the rows are still found.
        if(menuMode == 0 && menuCode == 112)
            menuRecord[2]--;
        int offsetA = 4+key2*4;
        int offsetB = offsetA+4;
        // On menu 44, a soft key labelled 312 (menuTitle) is turned off by setting its kind to 0,
        // unless HO-BuySetup contains "exit".
        if(menuCode == 44 && !(this.app.getAppProperty("HO-BuySetup") != null && this.app.getAppProperty("HO-BuySetup").indexOf("exit") != -1)) {
            if(menuRecord[offsetA+0] == 312)
                menuRecord[offsetA+1] = 0;
            if(menuRecord[offsetB+0] == 312)
                menuRecord[offsetB+1] = 0;
        }
        resetActions();
        // Kind 0 means no key, so only the soft keys that exist are added.
        if(menuRecord[offsetA+1] != 0)
            addAction(menuRecord[offsetA+0], menuRecord[offsetA+1], menuRecord[offsetA+2], menuRecord[offsetA+3]);
        if(menuRecord[offsetB+1] != 0)
            addAction(menuRecord[offsetB+0], menuRecord[offsetB+1], menuRecord[offsetB+2], menuRecord[offsetB+3]);
        setActive(true);
        return menuCode;
    }

    /**
     * Fills soft-key slot (kind & 1): odd kinds write indices 8..11, even kinds 4..7, so a second
     * action of the same parity overwrites the first. Soft keys are switched off while the slot is
     * edited, and animFrame 10 shows the label fully.
     */
    private void addAction(int textId, int kind, int value, int command) {
        setActive(false);
        int slot = 4+(kind & 1)*4;
        actionSlots[slot++] = textId;
        actionSlots[slot++] = kind;
        actionSlots[slot++] = value;
        actionSlots[slot] = command;
        actionSlots[2]++;
        animFrame = 10;
    }

    /**
     * Copies the record at offset: four header ints, four per row, then twelve more covering the
     * soft-key entries after the rows, so a menu with three rows copies 28 ints. Also resets the
     * scroll text so it is rewrapped.
     */
    private int[] loadMenuEntry(int offset) {
        scrollLines = null;
        scrollOffset = 0;
        int length = 4+menuData[offset+2]*4 + 4;
        length += 8;
        int record[] = new int[length];
        System.arraycopy(menuData, offset, record, 0, length);
        return record;
    }

    /**
     * Runs a menu or soft-key command; ignored during a wipe. Commands with bit 30 set are fixed
     * actions. Others carry the action in the high 16 bits and an argument (menu offset, row or
     * setting) in the low bits.
     */
    private void dispatchCommand(int command) {
        if(transitioning)
            return;
        inputHandled = false;
        if(((command & 0x40000000) != 0)) {
            switch(command) {
            // 0x40000000 and 0x40000001 pick side 0 or 1. A side with answers already recorded
            // asks first through menu 196; otherwise the wipe closes toward its intro (target 0).
            case 0x40000000:
                currentSide = 0;
                if(hasRecordedAnswers()) {
                    openMenu(196);
                    return;
                }
                startTransition(1, 0);
                return;

            case 0x40000001:
                currentSide = 1;
                newRecord = false;
                if(hasRecordedAnswers()) {
                    openMenu(196);
                    return;
                }
                startTransition(1, 0);
                return;

            // Pause: pays out any pending payout at once, switches to subscreen 8 and opens menu
            // 148.
            case 0x40000002:
                settleBet();
                applySubScreen(8);
                openMenu(148);
                return;

            // Resume from the pause menu into lastGameScreen; enterActivePhase makes onStateChange
            // install that subscreen's soft keys again.
            case 0x40000003:
                resetActions();
                setSubScreen(lastGameScreen);
                enterActivePhase();
                return;

            // New session: with needsReset false, handleState case 3 calls resetSession.
            case 0x40000004:
                needsReset = false;
                startTransition(1, 0);
                return;

            // Continue the saved session: needsReset true keeps its stats, and play resumes at the
            // next question.
            case 0x40000005:
                needsReset = true;
                loadImage(45);
                // Bonus rule, repeated in handleGameKeys. On side 0, a question number (1 +
                // answered) above 3 with (number - 1) divisible by 5 is a bonus, so after 5, 10 or
                // 15 answers.
                if(currentSide == 0 && getTurnCount(false) > 3 && (getTurnCount(false)-1)%5 == 0) {
                    bonusRound = true;
                    startTransition(1, 3);
                    return;
                }
                bonusRound = false;
                startTransition(1, 2);
                return;

            // Queues the confirm bits ('5' or -5) in pressedKeys, so this soft key acts as a
            // confirm press on a later update.
            case 0x40000006:
                pressedKeys |= 0x100020;
                return;

            // Toggles setting 1 between 0 and 1 and plays effect 60 when it is now on.
            case 0x40000007:
                if(app.getSetting(1)>0)
                    app.setSetting(1, 0);
                else
                    app.setSetting(1, 1);
                if(app.getSetting(1)>0)
                    playEffect(100, 60);
                return;

            case 0x40000009:
                openMenu(272);
                return;

            case 0x4000000A:
                return;

            case 0x4000000B:
                openPurchaseUrl();
                return;

            case 0x4000000C:
                if(urlMode) {
                    openMenu(272);
                } else {
                    openMenu(256);
                }
                return;
            }
        } else {
            switch((command & 0xffff0000)) {
            // 0x10000: sets setting 1 from bit 0 and moves on to start-up state 0x1002.
            case 0x10000:
                app.setSetting(1, command & 1);
                setScreen(4098);
                return;

            // 0x40000: opens the menu in the low 16 bits. Leaving a kept session for any menu but
            // pause (148) or 96 saves it and stops keeping it.
            case 0x40000:
                if(needsReset && currentMenu != 148 && currentMenu != 96) {
                    needsReset = false;
                    saveProgress();
                }
                openMenu(command & 0xffff);
                return;

            case 0x80000:
                popState();
                return;

            case 0x100000:
                // A row of 0 keeps selectedRow, so the command runs the highlighted row.
                if((command & 0xffff) > 0)
                    selectedRow = (command & 0xffff);
                runMenuItem(selectedRow);
                return;

            case 0x800000:
                startLoading(12);
                openMenu(44);
                return;

            case 0x4000000:
                // 0x4000000: toggles the setting numbered in bits 8..15.
                int setting = (command & 0xff00) >> 8;
                app.setSetting(setting, app.isSettingOff(setting));
                return;

            case 0x10000000:
                overlayImage = null;
                backgroundImage = null;
                backgroundDirty = false;
                openMenu(112);
                return;

            case 0x20000000:
                exitGame();
                return;
            }
        }
    }

    /**
     * Step handler for every state except active game subscreens 0..7. Menu states enter the
     * active phase and then move the highlight or scroll. Start-up states chain loads and timed
     * waits through 0x1000, menu 4 at 0x1001, 0x1002, 0x100D, 0x1800 and 0x1004: in phase 0 each
     * starts its load, and once active each moves on to the next.
     */
    private void handleEvent(int state, long presses) {
        if(state == 4097) {
            openMenu(4);
            enterActivePhase();
            return;
        }
        // Menu screens: every 0x2000 group state, plus start-up 0x1001 and 0x100E and the pause
        // menu 0x3008 shown inside a game.
        if((state & 0xf000) == 0x2000 || state == 0x20001001 || state == 0x20003008 || state == 0x2000100e) {
            if(currentMenu == 44 && endingReady && gameTimer > 6000)
                exitGame();
            switch(state & 0xf0000000) {
            case 0x00000000:
                enterActivePhase();
                break;

            case 0x20000000:
                if(currentMenu == 112 && !menuMusicStarted && !transitioning) {
                    playEffect(100, 58);
                    menuMusicStarted = true;
                }
                if(transitioning)
                    return;
                if(debugOverlay) {
                    if((presses&0x10010) != 0)
                        stepGmgCode(-1);
                    if((presses&0x20040) != 0)
                        stepGmgCode(1);
                }
                // List type 5 moves the highlight; list type 6 asks for a page scroll.
                switch(menuRecord[1]&0xff) {
                case 5:
                    if((presses&0x40004) != 0) {
                        // A negative row moves without wrapping: up raises it toward -1 and down
                        // lowers it.
                        if(selectedRow < 0) {
                            if(selectedRow < -1)
                                selectedRow++;
                            break;
                        }
                        // Up wraps from row 0 to the last row, and the loop repeats past text rows
                        // whose value is -1.
                        do if(selectedRow > 0)
                            selectedRow--;
                        else
                            selectedRow = menuRecord[2]-1;
                        while(menuRecord[4+selectedRow*4+2] == -1);
                        break;
                    }
                    if((presses&0x80100) != 0) {
                        if(selectedRow < 0) {
                            selectedRow--;
                            break;
                        }
                        // Down wraps from the last row to row 0, skipping text rows the same way.
                        do if(selectedRow+1 < menuRecord[2])
                            selectedRow++;
                        else
                            selectedRow = 0;
                        while(menuRecord[4+selectedRow*4+2] == -1);
                    }
                    break;

                case 6:
                    if((presses&0x40004) != 0)
                        scrollVelocity = 1;
                    if((presses&0x80100) != 0)
                        scrollVelocity = -1;
                    break;
                }
                break;
            }
        } else {
            switch(state) {
            case 4100:
                startLoading(-2);
                break;

            case 4109:
                startLoading(2);
                break;

            case 6144:
                startLoading(257);
                break;

            case 4096:
                startLoading(-1);
                break;

            case 4098:
                startLoading(-5);
                gameTimer = 0L;
                break;

            // Waits 8 s on 0x1800 before going to the title screen 0x1004.
            case 0x20001800:
                if(gameTimer > 8000)
                    setScreen(4100);
                break;

            case 0x20001000:
                setScreen(4097);
                break;

            case 0x2000100D:
                setScreen(6144);
                break;

            // The 4 s count from the gameTimer reset in state 4098 and include its loading time.
            case 0x20001002:
                if(gameTimer > 4000)
                    setScreen(4109);
                break;
            }
            return;
        }
    }

    /**
     * Turns frame time into 50 ms updates; synchronized with paintScreen, so an update never
     * interleaves with a draw. Keys from frames shorter than 50 ms are kept in heldKeys and
     * pressedKeys for the next update. The first update always runs and gets the presses, and at
     * most three catch-up updates follow without presses, only while inputHandled stays true;
     * further time is used up without updating, so 300 ms gives 4 updates and 0 ms left.
     */
    private synchronized void tick(long elapsed, int state, long held, long pressed) {
        long keys = held | queuedKeys;
        long presses = pressed | queuedPresses;
        // After a resume, opens the pause menu once the game screen is not in a wipe.
        if((state & 0xf000) == 0x3000 && !transitioning && pendingIdle) {
            dispatchCommand(0x40000002);
            pendingIdle = false;
        }
        frameAccumulator = (int)(frameAccumulator + elapsed);
        if(frameAccumulator < 50) {
            heldKeys = (int)(heldKeys | keys);
            pressedKeys = (int)(pressedKeys | presses);
            return;
        }
        keys |= heldKeys;
        presses |= pressedKeys;
        heldKeys = 0;
        pressedKeys = 0;
        int step = 0;
        inputHandled = true;
        do {
            frameAccumulator -= 50;
            if(step == 0 || inputHandled && step < 4) {
                updateFrame(50, state, keys, presses);
                presses = 0L;
                queuedPresses = 0L;
                queuedKeys = 0L;
            }
            step++;
        } while(frameAccumulator >= 50);
    }

    /**
     * One 50 ms step: blink and label timers, soft-key firing and resume handling, then the
     * handler for the state, then the wipe.
     */
    private void updateFrame(long elapsed, int state, long held, long presses) {
        int sub = state&0xfff;
        if(--blinkTimer < 0)
            blinkTimer = 8;
        // When animFrame is a multiple of 11 the shared key masks are cleared, so a key held
        // through that step must be pressed again to count as held.
        if(animFrame % 11 == 0)
            clearInput();
        // A held key parks animFrame at 120, which keeps labels hidden; after release it runs on
        // to 159, wraps to 0 and the labels slide back in about two seconds later.
        if(held != 0 && animFrame > 60)
            animFrame = 120;
        else
            animFrame = (animFrame+1)%160;
        // '5' or -5 fires soft-key slot 1 first; when that slot has no command the press still
        // reaches the screen handler.
        if((presses & 0x100020) != 0)
            triggerAction(1);
        if(pendingAction != -1) {
            if((state & 0xf0000000) == 0x20000000) {
                int command = actionSlots[4+pendingAction*4+3];
                if(command != 0) {
                    dispatchCommand(command);
                    pendingAction = -1;
                    inputHandled = false;
                    return;
                }
            }
            pendingAction = -1;
        }
        if(pendingRedraw && (state & 0xf0000000) == 0x20000000) {
            pendingRedraw = false;
            if((state & 0xf000) == 0x3000) {
                if(sub == 0 || sub == 4 || sub == 5 || sub == 1 || sub == 3 || sub == 2 || sub == 6 || sub == 7) {
                    lastGameScreen = sub;
                    dispatchCommand(0x40000002);
                    return;
                }
            }
        }
        // Active game subscreens 0..7 take keys in handleGameKeys. Subscreen 8 and every other
        // state go to handleEvent.
        switch(state & 0xf000f000) {
        case 0x20003000:
            switch(sub) {
            default:
                handleEvent(state, presses);
                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                handleGameKeys(sub, presses);
                break;
            }
            break;

        default:
            handleEvent(state, presses);
            break;
        }
        updateTransition();
    }

    /**
     * Draws the current state into screenGraphics. Loading outside the start-up group draws only
     * the progress bar over the last frame, and phase 0 draws nothing. Soft-key labels go on top,
     * except during a wipe.
     */
    private synchronized void paintScreen(Graphics g, int state) {
        int sub = state&0xfff;
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        if(suppressPaint) {
            return;
        }
        // Bar at y 156, or at 276 when the title overlay is loaded.
        if((state & 0xf0000000) == 0x10000000 && (state & 0xf000) != 0x1000) {
            if(progressValue > 0) {
                drawProgressBar(g, 0x6ac4bd, 156 + (overlayImage != null ? 120 : 0));
            }
            return;
        } else if((state & 0xf0000000) == 0)
            return;
        switch(state & 0xf000) {
        case 0x1000:
            if(sub == 1 || sub == 14) {
                drawMenuBackground(g);
                drawMenuList(g);
            } else {
                if(state == 0x20001004 && overlayImage != null) {
                    drawCenteredImage(g, overlayImage, 0xffffff);
                    backgroundImage = null;
                    backgroundDirty = false;
                } else {
                    drawCenteredImage(g, backgroundImage, 0xffffff);
                    if(state != 0x20001004) {
                        if(progressValue <= 100 && progressValue > 0) {
                            drawProgressBar(g, 0xff3333, 300);   
                            return;
                        }
                    }
                }
            }
            drawTransition(g);
            break;

        case 0x2000:
            // Menu 44 shows only the full-screen background image.
            if(currentMenu == 44) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                if (backgroundImage != null) {
                    drawCenteredImage(g, backgroundImage, 0xffffff);
                }
                break;
            }
            drawMenuBackground(g);
            drawMenuList(g);
            drawTransition(g);
            break;

        case 0x3000:
            drawMenuBackground(g);
            if(sub == 8)
                drawMenuList(g);
            else
                drawScreen(g, sub);
            break;

        default:
            break;
        }
        if(!transitioning) {
            if(actionSlots[5] != 0)
                drawLabel(g, (actionSlots[4] == 312 ? menuTitle : lookupText(actionSlots[4])), actionSlots[5] == 1);
            if(actionSlots[9] != 0)
                drawLabel(g, (actionSlots[8] == 312 ? menuTitle : lookupText(actionSlots[8])), actionSlots[9] == 1);
        }
    }

    // Draws a soft-key label that slides in and out with the animation frame
    private void drawLabel(Graphics g, String text, boolean left) {
        // The width assumes charWidth for every character plus one on each side: "Back" gives 60
        // px, placed at 8..68 on the left or 172..232 on the right, with its top at y 300 when
        // fully shown.
        int width = text.length()+2;
        width *= charWidth;
        int drop = lineHeight;
        // drop pushes the label below the screen edge. With lineHeight 20, animFrame 5 gives 10 px,
        // frames 10..49 give 0, and frames 60 and up give the full 20. Screen state 1 and menu 44
        // always show it.
        if(screenState != 1 && currentMenu != 44) {
            if(animFrame < 10)
                drop = (drop*(10-animFrame))/10;
            else if(animFrame < 50)
                drop = 0;
            else if(animFrame < 60)
                drop = (drop*(animFrame-50))/10;
        } else {
            drop = 0;
        }
        // With left, the label's left edge sits at x 8; otherwise its right edge sits at 232.
        int x = 8+(width>>1)+(left ? 0 : (224-width));
        g.setColor(0x313131);
        g.fillRect(x-(width>>1), 320+drop-12-(lineHeight>>1)+2, width, lineHeight+1+2);
        g.setColor(0xffce00);
        // A 3 px accent bar marks the label's outer edge: the left edge for left labels, the right
        // edge for right ones.
        g.fillRect(x+(left ? -(width>>1) : (width>>1)-3), 320+drop-12-(lineHeight>>1)+2, 3, lineHeight+1+2);
        drawText(g, normalFont, text, x, 320+drop-12+2, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Draws the title bar, a backing strip and one box per row of menuRecord. Rows whose value is
     * -1 become a scrolling text box; the others are option boxes, framed when highlighted. Labels
     * can be replaced by configuration texts or get a setting's state appended.
     */
    private void drawMenuList(Graphics g) {
        int titleId = menuRecord[0];
        int rowCount = menuRecord[2];
        // A negative title id means no title, so the rows centre on the whole screen.
        if(titleId >= 0) {
            if(titleLines == null) {
                if(titleId == 312)
                    titleHeight = wrapText(menuTitle);
                else
                    titleHeight = wrapText(lookupText(titleId));
                titleHeight += 10;
                titleLines = wrapLines;
                wrapLines = null;
            }
            int titleStyle = 1;
            int titleBoxHeight = titleHeight;
            // Title 310 uses style 4, which draws that one text in a box sized by its own wrap.
            if(titleId == 310) {
                titleStyle = 4;
                titleBoxHeight = wrapText(lookupText(310));
            }
            drawTextBox(g, "", titleStyle, 5, titleBoxHeight, true, false, false, true);
        } else {
            titleHeight = 0;
        }
        // Rows are centred in the space below the title block. With titleHeight 62, three rows and
        // defaultSpacing 32, the centre is 62 + 129 = 191 and the first row starts at 143.
        int centre = 320 - titleHeight;
        centre >>= 1;
        centre += titleHeight;
        int firstRowY = centre - ((rowCount*defaultSpacing)>>1);
        if(rowCount > 0) {
            g.setColor(0xffce00);
            g.fillRect(8, firstRowY -3, 224, rowCount*defaultSpacing + 3);
        }
        int row = 0;
        int entry = 4;
        while(row < rowCount) {
            String label = lookupText(menuRecord[entry]);
            // Special rows: 307 shows setting 1 as text 334 or 335, 312 and 336 use menuTitle and
            // helpText, 340 appends text 343 when HO-BuySetup exists, and 342 takes the
            // HO-TEXT-en-GB property when it is set.
            switch(menuRecord[entry]) {
                case 307:
                    if(app.getSetting(1) == 1)
                        label = label + ": " + lookupText(334);
                    else
                        label = label + ": " + lookupText(335);
                    break;
                case 312:
                    label = menuTitle;
                    break;
                case 336:
                    label = helpText;
                    break;
                case 340:
                    if(this.app.getAppProperty("HO-BuySetup") != null)
                        label = label + lookupText(343);
                    break;
                case 342:
                    String customText = app.getAppProperty("HO-TEXT-en-GB");
                    if(customText != null) {
                        label = customText;
                    }
                    break;
                default:
                    break;
            }
            // Rows whose command has bit 0x4000000 toggle a setting; the setting numbered in bits
            // 8..15 picks text 326 when it is 0, otherwise 325.
            if((menuRecord[entry+3]&0x4000000)>0) {
                label = label + ": " + lookupText(this.app.getSetting((menuRecord[entry+3]&0xff00)>>8) == 0 ? 326 : 325);
            }
            int rowStyle = 0;
            if(menuRecord[entry+2] == -1)
                rowStyle = 0;
            else if(selectedRow == row)
                rowStyle = 2;
            else
                rowStyle = 1;
            switch(rowStyle) {
            case 0:
                if(scrollLines == null) {
                    wrapText(label);
                    scrollLines = wrapLines;
                    scrollLineCount = scrollLines.length;
                    wrapLines = null;
                }
                // The scroll box height is rounded down to whole lines. titleHeight 62 gives 226 /
                // 20 = 11 lines, 220 px, capped at (lines + 1) * lineHeight + 18.
                int boxHeight = (320 - titleHeight - 32)/lineHeight*lineHeight;
                int contentHeight = scrollLines.length + 1;
                boxHeight = Math.min(boxHeight, contentHeight*lineHeight + 18);
                int visibleLines = boxHeight/lineHeight - 1;
                int boxTop = titleHeight + ((320 - titleHeight) >> 1) - (boxHeight >> 1);
                drawTextBox(g, "", -1, boxTop, boxHeight, false, false, true, false);
                for(int line = 0; line < scrollLines.length; line++) {
                    int lineY = boxTop + scrollOffset + line*lineHeight + 18;
                    // Lines outside the box are skipped rather than clipped, so a partly visible
                    // line is never drawn.
                    if(lineY < boxTop || lineY >= boxTop + boxHeight - lineHeight)
                        continue;
                    g.setColor(0xffffff);
                    drawText(g, normalFont, scrollLines[line], 120, lineY - 8, Graphics.TOP | Graphics.HCENTER);
                }

                contentHeight = scrollLineCount + 1;
                contentHeight *= lineHeight;
                // minOffset is the most negative offset, rounded to whole lines: 30 lines in a 220
                // px box give (-620 + 220) / 20 * 20 = -400.
                int minOffset = (-contentHeight+boxHeight)/lineHeight;
                minOffset *= lineHeight;
                // The up and down arrows blink while more text lies above or below.
                if(blinkTimer > 0) {
                    if(scrollOffset < 0)
                        drawIcon(g, -1, boxTop, Graphics.BOTTOM | Graphics.HCENTER);
                    if(scrollOffset > minOffset)
                        drawIcon(g, 1, boxTop + boxHeight, Graphics.TOP | Graphics.HCENTER);
                }
                if(contentHeight > boxHeight) {
                    // One press moves a page less one line: visibleLines - 1 lines, 180 px for a 220
                    // px box. The result is clamped to minOffset..0.
                    scrollOffset += scrollVelocity*((visibleLines-1)*lineHeight);
                    scrollVelocity = 0;
                    // This break only leaves the row switch, so row and entry still advance.
                    if(scrollOffset > 0) {
                        scrollOffset = 0;
                        break;
                    }
                    contentHeight = scrollLineCount + 1;
                    contentHeight *= lineHeight;
                    if(contentHeight > boxHeight && scrollOffset < minOffset)
                        scrollOffset = minOffset;
                }
                break;

            default:
                drawTextBox(g, label, 0, firstRowY + row*defaultSpacing, defaultSpacing, true, false, rowStyle != 1, true);
                break;
            }
            row++;
            entry += 4;
        }
        
        if(debugOverlay) {
            g.setColor(0x00ff00);
            g.fillRect(2, 2, 4, 4);
            g.drawString("GMG: " + gmgCode, 238, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Reads section 0: a version byte 0, then lives, wins, losses, bankroll and best bankroll,
     * each for side 0 and then side 1. Any other version or a read error falls back to
     * initDefaultSave.
     */
    private void loadSaveData() {
        byte section[] = app.getSection(0);
        boolean loaded;
        loaded = false;
        if(section != null)
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(section));
                if(in.readByte() == 0) {
                    livesLeft[0] = in.readInt();
                    livesLeft[1] = in.readInt();
                    winCount[0] = in.readInt();
                    winCount[1] = in.readInt();
                    lossCount[0] = in.readInt();
                    lossCount[1] = in.readInt();
                    bankroll[0] = in.readInt();
                    bankroll[1] = in.readInt();
                    bestBankroll[0] = in.readInt();
                    bestBankroll[1] = in.readInt();
                    loaded = true;
                }
            } catch (Exception ignored) { }
        if(!loaded)
            initDefaultSave();
    }

    /**
     * Replaces only the win and loss arrays; lives, bankroll and best bankroll stay as handleState
     * case 2 allocated them, all 0.
     */
    private void initDefaultSave() {
        winCount = new int[2];
        lossCount = new int[2];
    }

    /**
     * Runs once on resume. On a game screen it arms pendingIdle and pendingRedraw so the pause
     * menu opens, and it stops all sound; it returns true, so run() clears resumePending.
     */
    private boolean onFrameReset() {
        if((screenState & 0xf000) == 0x3000) {
            pendingIdle = true;
            pendingRedraw = true;
        }
        stopMusic();
        return true;
    }

    /**
     * Steps the debug code with wrap-around (9 + 1 gives 0, 0 - 1 gives 9), reloads the
     * configuration with it and reopens main menu 112.
     */
    private void stepGmgCode(int step) {
        gmgCode += step;
        if(gmgCode < 0) {
            gmgCode = 9;
        }
        if(gmgCode > 9) {
            gmgCode = 0;
        }
        if(gmgCode != -1) {   
            showPortrait = false;
            unloadImages(1);
            cheatProgress = 0;
            useGmgCode = true;
            loadConfig();
            useGmgCode = false;
            openMenu(112);
        }
    }
    
    /**
     * Loads resource id into images[id]; -1 and failed loads leave the slot as it was.
     */
    private void loadImage(int id) {
        try {
            if(id == -1) {
                return;
            }
            
            Image image = GameApp.loadImage(id);
            images[id] = image;
        } catch(Exception ignored) {
            return;
        }
    }

    /**
     * Key handler on the event thread: feeds the cheat buffer, then marks the key's bits as held
     * and pressed and cancels a pending release of the same key.
     */
    public final void keyPressed(int keyCode) {
        int digit = 0;
        switch(keyCode) {
        case '0':
            digit = 0;
            break;

        case '1':
            digit = 1;
            break;

        case '2':
            digit = 2;
            break;

        case '3':
            digit = 3;
            break;

        case '4':
            digit = 4;
            break;

        case '5':
            digit = 5;
            break;

        case '6':
            digit = 6;
            break;

        case '7':
            digit = 7;
            break;

        case '8':
            digit = 8;
            break;

        case '9':
            digit = 9;
            break;

        case '*':
            digit = 10;
            break;

        case '#':
            digit = 11;
            break;

        default:
            keyBuffer = 0;
            break;
        }
        
        // Each key shifts one 4-bit digit into keyBuffer: 0..9, 10 for '*', 11 for '#'. Any other
        // key clears it. The int keeps the last eight digits. A match sets bit n of cheatProgress
        // and starts the buffer over.
        keyBuffer = keyBuffer <<4|digit;
        for(int n = 0; n < cheatCount; n++) {
            if(cheatCodes[n] != keyBuffer) {
                continue;
            }
            cheatProgress |= 1 << n;
            keyBuffer = 0;
            break;
        }
        int mask = keyToMask(keyCode);
        synchronized(keyLock) {
            heldMask |= mask;
            pressedMask |= mask;
            // Clearing the release bit keeps a quick release and press within one frame from
            // dropping the key at the next frame.
            releasedMask &= ~mask;
        }
    }

    private void setActive(boolean on) {
        if(active == on) {
            return;
        } else {
            active = on;
            return;
        }
    }

    /**
     * Switches subscreen and enters the active phase, so onStateChange runs twice, first in phase
     * 0 and then active.
     */
    private void applySubScreen(int sub) {
        setSubScreen(sub);
        enterActivePhase();
    }

    /**
     * Clears the current side's session: counts, bankroll, pending payout and bonus flag;
     * bestBankroll is kept.
     */
    private void resetSession() {
        winCount[currentSide] = 0;
        lossCount[currentSide] = 0;
        bankroll[currentSide] = 0;
        pendingAmount = 0;
        pendingWager = 0;
        bonusRound = false;
        if(currentSide == 1)
            livesLeft[1] = 1;
        else
            livesLeft[0] = 3;
        // Side 0 starts with 3 lives and 20 questions; side 1 has one life and no question limit.
        // lifePayoutTimer 20 steps is one second between life payouts on screen 7.
        lifePayoutTimer = 20;
        needsReset = true;
        bonusSeed = -1;
    }

    /**
     * Step input and timers for game subscreens 0..7 while no wipe runs; subscreen 1 has no case
     * here.
     */
    private void handleGameKeys(int sub, long presses) {
        if(transitioning)
            return;
        switch(sub) {
        case 0:
            if((presses & 0x100020) != 0) {
                // Intro confirmed: a bonus question (target 3) when the bonus rule holds,
                // otherwise the category choice (target 2).
                if(currentSide == 0 && getTurnCount(false) > 3 && (getTurnCount(false)-1)%5 == 0) {
                    bonusRound = true;
                    startTransition(1, 3);
                } else {
                    bonusRound = false;
                    startTransition(1, 2);
                }
            }
            // cheatProgress == 1 means only the first sequence in cheatCodes has been typed.
            if(!debugOverlay && cheatProgress == 1) {
                debugOverlay = true;
            }
            break;

        case 5:
        case 7:
            // Pays one step of the pending payout per update, so 10 steps take half a second and
            // keys are ignored until it is done.
            if(pendingAmount > 0) {
                addMoney(pendingWager);
                pendingAmount--;
                return;
            }
            if(sub == 7) {
                // Subscreen 7 cashes each remaining life for $5m about once a second; confirm pays
                // all remaining lives at once and goes to the final screen (target 6).
                if(livesLeft[currentSide] > 0) {
                    if(--lifePayoutTimer < 0) {
                        livesLeft[currentSide]--;
                        addMoney(5000000);
                        lifePayoutTimer = 20;
                    }
                } else if(penaltyTimer > 0)
                    penaltyTimer--;
                if((presses & 0x100020) != 0) {
                    penaltyTimer = -1;
                    addMoney(livesLeft[currentSide]*5000000);
                    startTransition(1, 6);
                    return;
                }
            } else {
                if((presses & 0x100020) != 0) {
                    // Confirm skips the count-up by paying the rest of the payout at once.
                    settleBet();
                    if(currentSide == 0 && getTurnCount(false) > 3 && (getTurnCount(false)-1)%5 == 0) {
                        bonusRound = true;
                        startTransition(1, 3);
                        return;
                    }
                    bonusRound = false;
                    startTransition(1, 2);
                    return;
                }
            }
            break;

        case 6:
            if((presses & 0x100020) != 0)
                startTransition(1, 9);
            break;

        // Up and down wrap the category cursor over rows 0..2; confirm fixes the type and goes to
        // the question (target 4).
        case 2:
            if((presses & 0x40004) != 0 && --categoryCursor < 0)
                categoryCursor = 2;
            if((presses & 0x80100) != 0 && ++categoryCursor > 2)
                categoryCursor = 0;
            if((presses & 0x100020) != 0) {
                selectedType = categoryTypes[categoryCursor];
                startTransition(1, 4);
                return;
            }
            break;

        case 3:
            if((presses & 0x100020) != 0)
                startTransition(1, 4);
            break;

        case 4:
            // Reveals one character per step across all lines together; setting line to 99 ends
            // the loop once one line has advanced.
            for(int line = 0; line < bodyLines.length; line++)
                if(typewriterCounts[line] != bodyLines[line].length()) {
                    typewriterCounts[line]++;
                    line = 99;
                }

            if((presses & 0x40004) != 0)
                moveCursor(-1);
            if((presses & 0x80100) != 0)
                moveCursor(1);
            if((presses & 0x100020) != 0)
                confirmChoice();
            if(arrowUpTimer > 0)
                arrowUpTimer--;
            if(arrowDownTimer > 0)
                arrowDownTimer--;
            // Debug: '*' builds a new question, stepping bonusSeed in bonus rounds, and '0' jumps
            // to tab 0, the right answer.
            if(debugOverlay) {
                if((presses & 0x400) != 0) {
                    if(bonusRound && ++bonusSeed >= 100)
                        bonusSeed = 0;
                    startRound();
                }
                if((presses & 1) != 0) {
                    selectedAnswer = 0;
                    moveCursor(0);
                    return;
                }
            }
            break;
        }
    }

    /**
     * Adds amount to the current side, and a new high raises bestBankroll too. At 0 or below the
     * bankroll is set to 0 and the pending payout is dropped, which ends a losing bonus count-down
     * early.
     */
    private void addMoney(int amount) {
        bankroll[currentSide] += amount;
        if(bankroll[currentSide] > bestBankroll[currentSide])
            bestBankroll[currentSide] = bankroll[currentSide];
        if(bankroll[currentSide] <= 0) {
            bankroll[currentSide] = 0;
            pendingWager = 0;
            pendingAmount = 0;
        }
    }

    /**
     * Wraps over the four answers; step = 0 only refreshes the text.
     */
    private void moveCursor(int step) {
        selectedAnswer += step;
        if(selectedAnswer > 3)
            selectedAnswer = 0;
        else
        if(selectedAnswer < 0)
            selectedAnswer = 3;
        // Tab t shows questionTexts[t + 1].
        textHeight = wrapText(questionTexts[selectedAnswer+1]);
        answerLines = wrapLines;
        wrapLines = null;
        if(step < 0)
            arrowUpTimer = 8;
        if(step > 0)
            arrowDownTimer = 8;
    }

    /**
     * Draws a game subscreen over drawMenuBackground, then the wipe and the debug marker.
     */
    private void drawScreen(Graphics g, int sub) {
        switch(sub) {
        case 0:
            drawHud(g, false);
            int textBoxHeight = bodyLines.length*lineHeight;
            drawTextBox(g, "", 2, getTopY(true), textBoxHeight, true, true, false, false);
            drawPortrait(g, currentSide == 1 ? 52 : 51);
            break;

        case 2:
            drawHud(g, false);
            // The category screen has four rows, a heading and three categories, centred on
            // getTopY.
            int top = getTopY(true) - ((defaultSpacing*4)>>1);
            g.setColor(0xffce00);
            g.fillRect(8, top + (defaultSpacing + 5 - ((defaultSpacing+3)>>1)), 224, defaultSpacing*3+3);
            for(int row = 0; row < 4; row++) {
                if(row == 0) {
                    drawText(g, normalFont, lookupText(354), 240/2, top + row*defaultSpacing, Graphics.VCENTER | Graphics.HCENTER);
                    continue;
                }
                int rowY = top + row*defaultSpacing + 5;
                // This string is not drawn, because withText is false. The visible price
                // comes from the two drawText calls that meet at x 120, giving $1m, $3m and $5m,
                // the three wagers x 10.
                drawTextBox(g, lookupText(368 + categoryTypes[row-1]) + " $" + (1+row*2) + "m", 0, rowY, defaultSpacing, false, true, row - 1 == categoryCursor, true);
                drawText(g, normalFont, lookupText(368 + categoryTypes[row-1]), 120, rowY, Graphics.VCENTER | Graphics.RIGHT);
                drawText(g, normalFont, " $" + (1+(row-1)*2) + "m", 120, rowY, Graphics.VCENTER | Graphics.LEFT);
            }

            break;

        case 3:
            drawHud(g, false);
            int introBoxHeight = 18 + bodyLines.length*lineHeight;
            drawTextBox(g, "", 2, getTopY(true), introBoxHeight, true, true, false, false);
            drawPortrait(g, 53);
            break;

        case 6:
            drawHud(g, false);
            String label = null;
            String value = null;
            for(int line = 0; line < 3; line++) {
                // Three lines centred on getTopY: bankroll, best bankroll (image 55 as its label,
                // in the highlight font) and lastResult.
                int lineY = getTopY(true) - ((lineHeight*3)>>1) + (line*lineHeight);
                switch(line) {
                case 0:
                    label = lookupText(363) + ":";
                    value = " " + formatMoney(bankroll[currentSide], true);
                    break;

                case 1:
                    value = " " + formatMoney(bestBankroll[currentSide], true);
                    break;

                case 2:
                    label = lookupText(365) + ":";
                    value = " " + lastResult;
                    break;
                }
                if(line == 1) {
                    g.setColor(0xde0818);
                    g.fillRect(8, lineY - (lineHeight>>1), 224, lineHeight);
                    g.drawImage(images[55], 240/2, lineY, Graphics.RIGHT | Graphics.VCENTER);
                } else {
                    drawText(g, normalFont, label, 120, lineY, Graphics.RIGHT | Graphics.VCENTER);
                }
                drawText(g, line != 1 ? normalFont : highlightFont, value, 120, lineY, Graphics.LEFT | Graphics.VCENTER);
            }

            drawPortrait(g, 54);
            break;

        case 4:
            drawHud(g, false);
            drawChoices(g);
            break;

        case 5:
        case 7:
            // A wrong answer lets drawHud blink the lost life.
            boolean wrong = selectedAnswer + 1 != 1;
            drawHud(g, wrong);
            g.drawImage(images[48], 240/2, 69, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(images[selectedAnswer + 1 == 1 ? 49 : 50], 240/2, 69 + (images[48].getHeight()>>1), Graphics.VCENTER | Graphics.HCENTER);
            int panelBottom = 69 + images[48].getHeight();
            drawText(g, normalFont, lookupText(366) + ": " + formatMoney(bestBankroll[currentSide], true), 120, panelBottom + (278 - panelBottom >> 1), Graphics.VCENTER | Graphics.HCENTER);
            break;
        }
        drawTransition(g);

        if(debugOverlay) {
            g.setColor(0x00ff00);
            g.fillRect(2, 2, 4, 4);
        }
    }

    /**
     * Centre of the space between the header and y 284, below 36 plus the portrait frame (image
     * 47) or the badge (image 45) + 5. A 60 px frame gives 96 + (284 - 96) / 2 = 190.
     */
    private int getTopY(boolean withPortrait) {
        int y = 36 + (withPortrait ? images[47].getHeight() : images[45].getHeight() + 5);
        y += ((284 - y) >> 1);
        return y;
    }

    /**
     * With questionsLeft on side 0, returns the questions left out of 20; otherwise the current
     * question number. 4 wins and 2 losses give 14 left and question 7.
     */
    private int getTurnCount(boolean questionsLeft) {
        int left = 21 - (1 + winCount[currentSide] + lossCount[currentSide]);
        return (!questionsLeft || currentSide != 0) ? 1 + winCount[currentSide] + lossCount[currentSide] : left;
    }

    /**
     * Frame image 47 at the top right, with the chosen portrait centred in it.
     */
    private void drawPortrait(Graphics g, int imageId) {
        g.drawImage(images[47], 232, 36, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(images[imageId], 232 - (images[47].getWidth()>>1), 36 + (images[47].getHeight()>>1), Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Group 0 drops the game-only images loaded by handleState cases 3..10; the garbage collector
     * is then asked to run.
     */
    private void unloadImages(int group) {
        switch(group)
        {
        case 0:
            unloadImage(48);
            unloadImage(49);
            unloadImage(50);
            unloadImage(53);
            unloadImage(54);
            unloadImage(55);
            unloadImage(52);
            unloadImage(51);
            break;

        case 1:
            unloadImage(-1);
            unloadImage(-1);
            unloadImage(-1);
            break;

        default:
            break;
        }
        System.gc();
    }

    /**
     * Clears one image slot; -1 is ignored.
     */
    private void unloadImage(int id) {
        if(id == -1) {
            return;
        } else {
            images[id] = null;
            return;
        }
    }

    /**
     * Ignored while a transition runs. Closing (direction 1) starts at transSteps 0 and clears the
     * soft keys; opening (direction -1) starts at 8.
     */
    private void startTransition(int direction, int target) {
        if(transitioning) {
            return;
        } else {
            transDir = direction;
            transTarget = target;
            transitioning = true;
            menuMusicStarted = false;
            // (2 - direction * 2) * 2 gives 0 for a close and 8 for an open.
            transSteps = (2 - direction*2)*2;
            if(transDir == 1)
                resetActions();
            return;
        }
    }

    /**
     * Fills progressValue - 1 pixels of a 100 px bar at x 70 and frames it; the clip keeps larger
     * values inside the bar.
     */
    private void drawProgressBar(Graphics g, int color, int y) {
        g.setClip(70, y, 100, 6);
        g.setColor(color);
        g.fillRect(70, y, progressValue-1, 6);
        g.setColor(0);
        g.drawRect(70, y, 99, 5);
    }

    private void showProgress(int percent) {
        setProgress(percent);
    }

    /**
     * Wipe: while transSteps / 2 is below 3, each 32 px cell shows image 28 shifted left by 32 px
     * per step; from 3 on the screen is black.
     */
    private void drawTransition(Graphics g) {
        if(transitioning) {
            g.setColor(0);
        } else {
            return;
        }
        int step = transSteps/2;
        if(step >= 3) {
            g.fillRect(0, 0, 240, 320);
            return;
        }
        // 8 by 11 cells cover 256 × 352, past the edges of the 240 × 320 screen.
        for(int column = 0; column <= 7; column++) {
            for(int row = 0; row <= 10; row++) {
                g.setClip(column*32, row*32, 32, 32);
                g.drawImage(images[28], column*32 - step*32, row*32, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Advances the wipe by one step. It keeps going while transSteps / 2 lies in 0..4: a close
     * ends after 0 → 10, an open after 8 → -2, because Java's -1 / 2 is 0. A finished close enters
     * the target subscreen in phase 0, starts its loader (target → code: 0→3, 2→5, 3→6, 4→7, 5→8,
     * 6→10, 7→9, 9→11) and then starts the opening wipe.
     */
    private void updateTransition() {
        if(!transitioning) {
            return;
        }
        boolean running = false;
        transSteps += transDir;
        if(transSteps/2 >= 0 && transSteps/2 <= 4)
            running = true;
        if(running) {
            return;
        }
        transitioning = false;
        if(transDir != 1) {
            return;
        }
        setScreen(0x3000 | transTarget);
        switch(transTarget)
        {
        case 0:
            startLoading(3);
            clearInput();
            break;

        case 2:
            startLoading(5);
            clearInput();
            break;

        case 3:
            startLoading(6);
            // The bonus intro text is wrapped here, before its loader runs.
            wrapText(lookupText(377));
            bodyLines = wrapLines;
            wrapLines = null;
            titleHeight = wrapText(lookupText(360));
            titleLines = wrapLines;
            wrapLines = null;
            clearInput();
            break;

        case 4:
            startLoading(7);
            clearInput();
            break;

        case 5:
            startLoading(8);
            clearInput();
            break;

        case 6:
            startLoading(10);
            clearInput();
            break;

        case 7:
            startLoading(9);
            clearInput();
            break;

        case 9:
            needsReset = false;
            startLoading(11);
            clearInput();
            break;
        }
        startTransition(-1, -1);
    }

    /**
     * Top bar: bankroll on the right in the highlight font, two header images, up to three life
     * icons and, except on the final screen, the question badge at (40, 67).
     */
    private void drawHud(Graphics g, boolean wrongAnswer) {
        String money = formatMoney(bankroll[currentSide], true);
        drawText(g, highlightFont, money, 210, 54, Graphics.VCENTER | Graphics.RIGHT);
        g.drawImage(images[44], 8, 16, Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(images[31], 240, 16, Graphics.VCENTER | Graphics.RIGHT);
        // Icons sit right to left with right edges at 235, 214 and 193. life == livesLeft finds
        // the icon just lost because handleState case 8 already decremented livesLeft, so going
        // from 3 lives to 2 blinks the icon at 193.
        for(int life = 0; life < 3; life++) {
            // Draws up to 3 life icons from the right. After a wrong answer outside a bonus round,
            // the icon just lost blinks.
            if(((screenState & 0xfff) != 6 && life < livesLeft[currentSide]) || (!bonusRound && wrongAnswer && blinkTimer > 0 && life == livesLeft[currentSide] && !transitioning))
                g.drawImage(images[46], 235 - 21*life, 16, Graphics.VCENTER | Graphics.RIGHT);
        }

        if((screenState  & 0xfff) != 6) {
            g.drawImage(images[45], 40, 67, Graphics.VCENTER | Graphics.HCENTER);
            drawText(g, alertFont, "" + turnsLeft, 40, 67, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * In millions, shows whole millions (truncated) followed by "m", so 12,500,000 becomes
     * "$12m". Without it, 1234567 becomes "$1,234,567". The sign is dropped, and 0 prints as "$0"
     * because the loop runs at least once.
     */
    private static String formatMoney(int amount, boolean millions) {
        String text = "";
        String separator = ",";
        if(millions)
            amount /= 1000000;
        int digits = 0;
        int rest = amount > 0 ? amount : -amount;
        while(rest != 0 || digits == 0) {
            text = (rest % 10) + text;
            rest /= 10;
            digits++;
            if(digits % 3 == 0 && rest != 0)
                text = separator + text;
        }
        text = "$" + text;
        if(millions)
            text = text + "m";
        return text;
    }

    /**
     * Question screen: the panel with the typed-out question and, below it, the answer box with
     * its arrows.
     */
    private void drawChoices(Graphics g) {
        if(bodyLines == null) {
            return;
        }
        int lineCount = bodyLines.length;
        int panelHeight = 18 + lineCount*lineHeight;
        int top = 41 + images[45].getHeight();
        int bottom = top + panelHeight;
        int panelCentre = top + ((bottom - top)>>1);
        drawPanel(g, bottom);
        for(int line = 0; line < lineCount; line++)
            if(typewriterCounts[line] > 0)
                drawText(g, normalFont, bodyLines[line].substring(0, typewriterCounts[line]), 120, panelCentre - ((lineCount*lineHeight)>>1) + line*lineHeight, Graphics.VCENTER | Graphics.HCENTER);

        // The answer box centres in the space between the panel and y 314, but goes no lower than
        // keeps the down arrow (image 42) on screen.
        int answerY = Math.min(314 - ((314 - (top + panelHeight)) >> 1), 320 - (textHeight >> 1) - images[42].getHeight());
        drawTextBox(g, "", 3, answerY, textHeight, true, true, true, false);
        if(!arrowsHidden) {
            g.drawImage(images[arrowUpTimer > 0 ? 41 : 40], 240/2, answerY - (textHeight>>1) - 8 + 3, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(images[arrowDownTimer > 0 ? 43 : 42], 240/2, answerY + (textHeight>>1) + 8 - 3, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Panel from top down to y 309, with corner images 33 and 29.
     */
    private void drawPanel(Graphics g, int top) {
        g.setColor(0xc6d6d6);
        g.fillRect(8, top, 224, 309 - top);
        g.drawImage(images[33], 232, top-1, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(images[29], 8, top-5, Graphics.TOP | Graphics.LEFT);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    // Splits text into wrapLines (first pass counts, second pass fills) and returns the block height
    private int wrapText(String text) {
        // Text of at most 21 characters without '\n' becomes one line of height defaultSpacing.
        // Longer text runs the same logic twice: pass 0 counts lines to size wrapLines, and pass 1
        // fills them. Width counts charWidth per non-space character, plus one for each space
        // between words.
        if(text.length()*charWidth > maxLineWidth || text.indexOf('\n') != -1) {
            char chars[] = text.toCharArray();
            for(int pass = 0; pass < 2; pass++) {
                int lineCount = 0;
                int lineStart = 0;
                int currentLineWidth = 0;
                int currentLineChars = 0;
                int width = 0;
                for(int pos = 0; pos < chars.length; pos++) {
                    if(chars[pos] != ' ' && chars[pos] != '\n') {
                        currentLineWidth += this.charWidth;
                        currentLineChars++;
                    }
                    // A word ends at a space, a newline or the last character.
                    if(pos == chars.length-1 || chars[pos] == ' ' || chars[pos] == '\n') {
                        // Calculate if adding the current word would exceed the max line width
                        if(width + currentLineWidth + charWidth > maxLineWidth) { 
                            // wordStart is the first character of the word just ended.
                            int wordStart = pos - currentLineChars + (pos == chars.length-1 ? 1 : 0);
                            if(width != 0) {
                                if(pass == 1)
                                    wrapLines[lineCount] = new String(chars, lineStart, (wordStart-1) - lineStart);
                                lineCount++;
                                width = 0;
                            }
                            // A word wider than a line is split in the middle, and the first half
                            // goes on its own line ending in '-'.
                            if(currentLineWidth > maxLineWidth) { // Word is too long and needs hyphenation
                                String firstHalf = new String(chars, wordStart, pos - (currentLineChars >> 1) - wordStart);
                                if(pass == 1)
                                    wrapLines[lineCount] = firstHalf + "-";
                                lineCount++;
                                lineStart = pos - (currentLineChars >> 1);
                                currentLineWidth -= firstHalf.length()*this.charWidth;
                            } else // Just a wrapped word
                                lineStart = wordStart;
                        } else // Word fits on the current line
                            width += charWidth;
                        width += currentLineWidth;
                        currentLineWidth = 0;
                        currentLineChars = 0;
                        // A newline or the end of the text closes the current line.
                        if(pos == chars.length-1 || chars[pos] == '\n') {
                            if(pass == 1)
                                wrapLines[lineCount] = new String(chars, lineStart, pos - lineStart + (pos == chars.length-1 ? 1 : 0));
                            lineStart = pos+1; // Starts a new line
                            lineCount++;
                            width = 0;
                        }
                    }
                }
                
                if(pass == 0)
                    wrapLines = new String[lineCount];
            }

        } else { // Line is short enough and doesn't need wrapping
            wrapLines = new String[1];
            wrapLines[0] = text;
            return defaultSpacing;
        }
        // Tildes turn into spaces only after wrapping, so '~' joins words that must stay on one
        // line.
        for(int line = 0; line < wrapLines.length; line++)
            wrapLines[line] = removeTildes(wrapLines[line]);

        // Wrapped height: 3 lines give 18 + 60 = 78 px.
        return 18 + wrapLines.length*lineHeight;
    }

    private static String removeTildes(String text) {
        for(; text.indexOf('~') != -1; text = replaceToken(text, "~", " "));      
        return text;
    }

    /**
     * Replaces only the first occurrence of token; text without it is returned unchanged.
     */
    private static String replaceToken(String text, String token, String value) {
        int at = text.indexOf(token);
        if(at == -1)
            return text;
        String result = text.substring(0, at) + value;
        if(at != text.length() - token.length())
            result = result + text.substring(at + token.length());
        return result;
    }

    /**
     * Bonus question from the bonus table. The tier (categoryCursor) picks one third of the
     * records, so 300 records at tier 1 draw from 100..199, and the last 20 picks are not reused. A
     * seed >= 0 forces record bonusSeed; in debug mode a pick is forced after 20 tries.
     */
    private String[] generateBonusQuestion(int tier, int seed) {
        if(!dataLoaded) {
            loadDatabase(false);
        }
        String texts[] = new String[7];
        int pick = -1;
        int tries = 0;
        while(pick == -1) {
            int cand = GameApp.nextRandom(bonusCount / 3) + tier * (bonusCount / 3);
            if(seed >= 0) {
                cand = bonusSeed;
            }
            if(cand >= bonusCount)
                cand = bonusCount - 1;
            boolean fresh = true;
            for(int n = 0; n < 20; n++) {
                if(recentBonus[n] == cand) {
                    fresh = false;
                    break;
                }
            }
            if(fresh) {
                pick = cand;
                recentBonusHead = (recentBonusHead + 1) % 20;
                recentBonus[recentBonusHead] = (short)pick;
            }
            if(debugOverlay && ++tries > 20)
                pick = GameApp.nextRandom(bonusCount / 3) + tier * (bonusCount / 3);
        }

        // A bonus record is a 1-based movie number followed by five length-prefixed labels.
        // texts[0] is the question ("title, year - label"), texts[1] the right answer, and
        // texts[2..4] the decoys.
        bonusPos = bonusStarts[pick];
        int movie = readIndex();
        int titleIndex = movieData[movie - 1][0] & 0xff;
        dataPos = stringOffsets[titleIndex];
        texts[5] = readString();
        texts[6] = String.valueOf(((movieData[movie - 1][0] >> 8) & 0xff) + 1925);
        texts[0] = texts[5] + ", " + texts[6] + " - " + readLabel();
        // readLabel leaves bonusPos in place, so each label is skipped by hand: its length byte
        // plus its contents.
        bonusPos += bonusBlob[bonusPos] + 1;
        texts[1] = readLabel();
        bonusPos += bonusBlob[bonusPos] + 1;
        texts[2] = readLabel();
        bonusPos += bonusBlob[bonusPos] + 1;
        texts[3] = readLabel();
        bonusPos += bonusBlob[bonusPos] + 1;
        texts[4] = readLabel();
        return texts;
    }

    /**
     * Builds a question of the given type (templates in questionTemplates[type]) about a movie from
     * the given tier, avoiding the last 20 picks. texts[0] is the question, texts[1] the right
     * answer, texts[2..4] distinct decoys. Each third of movieCount needs more than 20 entries for
     * the pick loop to end.
     */
    private String[] generateQuestion(int tier, int type) {
        if(!dataLoaded) {
            loadDatabase(false);
        }
        if(dataLoaded) {
            String texts[] = new String[5];
            int movie = -1;
            while(movie == -1) {
                int cand = GameApp.nextRandom(movieCount / 3) + tier * (movieCount / 3);
                if(cand >= movieCount)
                    cand = movieCount - 1;
                boolean fresh = true;
                for(int n = 0; n < 20; n++) {
                    if(recentMovies[n] == cand) {
                        fresh = false;
                        break;
                    }
                }
                if(fresh) {
                    movie = cand;
                    recentMovieHead = (recentMovieHead + 1) % 20;
                    recentMovies[recentMovieHead] = (short)movie;
                }
            }

            int template = GameApp.nextRandom(questionTemplates[type].length);
            texts[0] = lookupText(questionTemplates[type][template]);
            switch(type) {
            case 0: {
                // Type 0 asks the year of a film by one of its directors; decoys lie 1 to 5 years
                // away, below 2008 and distinct.
                dataPos = stringOffsets[movieData[movie][0] & 0xff];
                texts[0] = replaceToken(texts[0], "@FILM@", readString());
                dataPos = stringOffsets[movieData[movie][1 + GameApp.nextRandom(directorCounts[movie])]];
                texts[0] = replaceToken(texts[0], "@DIRECTOR@", readString());
                // The year is the record's high byte plus 1925: a high byte of 72 gives 1997.
                int year = ((movieData[movie][0] >> 8) & 0xff) + 1925;
                texts[1] = String.valueOf(year);
                for(int decoy = 0; decoy < 3; decoy++) {
                    while(texts[decoy + 2] == null) {
                        int offset = GameApp.nextRandom(5) + 1;
                        int guess = GameApp.nextRandom(2) > 0 ? year + offset : year - offset;
                        if(guess < 2008) {
                            String text = String.valueOf(guess);
                            boolean fresh = true;
                            for(int other = 0; other < decoy; other++) {
                                if(text.equals(texts[other + 2])) {
                                    fresh = false;
                                    break;
                                }
                            }
                            if(fresh)
                                texts[decoy + 2] = text;
                        }
                    }
                }
                break;
            }

            // Type 1 names a role in a film and year and asks for the actor.
            case 1: {
                short role = -1;
                short actor = -1;
                while(role == -1) {
                    int pairCount = (movieData[movie].length - (1 + directorCounts[movie])) / 2;
                    if(pairCount > 0) {
                        int pair = GameApp.nextRandom(pairCount);
                        // Above tier 0 the first listed pair is skipped when there is another.
                        if(tier > 0 && pairCount > 1)
                            pair = 1 + GameApp.nextRandom(pairCount - 1);
                        actor = movieData[movie][1 + directorCounts[movie] + pair * 2];
                        role = movieData[movie][1 + directorCounts[movie] + pair * 2 + 1];
                        continue;
                    }
                    // A film with no actor and role pairs is swapped for another random film of
                    // the tier.
                    movie = GameApp.nextRandom(movieCount / 3) + tier * (movieCount / 3);
                    if(movie >= movieCount)
                        movie = movieCount - 1;
                }

                int year = ((movieData[movie][0] >> 8) & 0xff) + 1925;
                texts[0] = replaceToken(texts[0], "@YER@", String.valueOf(year));
                dataPos = stringOffsets[movieData[movie][0] & 0xff];
                texts[0] = replaceToken(texts[0], "@FILM@", readString());
                dataPos = stringOffsets[role];
                texts[0] = replaceToken(texts[0], "@ROLE@", readString());
                dataPos = stringOffsets[actor];
                texts[1] = readString();
                // Decoy names come from within 5 - tier indexes of the right actor, so ±3 at tier 2.
                // The centre is moved so the window stays inside the actor's own group: the first,
                // or the second above it.
                int window = 5 - tier;
                int center = actor;
                int secondGroupStart = movieCount + directorCount + firstActorCount;
                int secondGroupEnd = movieCount + directorCount + firstActorCount + secondActorCount;
                if(actor >= secondGroupStart) {
                    if(center + window > secondGroupEnd)
                        center = secondGroupEnd - window;
                    else if(center - window < secondGroupStart)
                        center = secondGroupStart + window;
                } else if(center + window > secondGroupStart)
                    center = secondGroupStart - window;
                else if(center - window < secondGroupStart - firstActorCount)
                    center = secondGroupStart - firstActorCount + window;
                for(int decoy = 0; decoy < 3; decoy++) {
                    while(texts[decoy + 2] == null) {
                        int offset = GameApp.nextRandom(window);
                        int index = GameApp.nextRandom(2) > 0 ? center + offset : center - offset;
                        dataPos = stringOffsets[index];
                        String name = readString();
                        boolean fresh = true;
                        // A decoy must differ from the answer and from earlier decoys.
                        if(!name.equals(texts[1])) {
                            for(int other = 0; other < decoy; other++) {
                                if(name.equals(texts[other + 2])) {
                                    fresh = false;
                                    break;
                                }
                            }
                        } else {
                            fresh = false;
                        }
                        if(fresh)
                            texts[decoy + 2] = name;
                    }
                }
                break;
            }

            // Type 2 gives a year and a director and asks for the film title.
            case 2: {
                int year = ((movieData[movie][0] >> 8) & 0xff) + 1925;
                texts[0] = replaceToken(texts[0], "@YER@", String.valueOf(year));
                dataPos = stringOffsets[movieData[movie][1 + GameApp.nextRandom(directorCounts[movie])]];
                String director = readString();
                texts[0] = replaceToken(texts[0], "@DIRECTOR@", director);
                dataPos = stringOffsets[movieData[movie][0] & 0xff];
                texts[1] = readString();
                for(int decoy = 0; decoy < 3; decoy++) {
                    while(texts[decoy + 2] == null) {
                        int offset = GameApp.nextRandom(5);
                        // Decoy titles are other movies within 4 positions that do not list the
                        // named person among their first directorCounts entries.
                        int neighbour = GameApp.nextRandom(2) > 0 ? movie + offset : movie - offset;
                        if(neighbour != movie && neighbour >= 0 && neighbour < movieCount) {
                            boolean fresh = true;
                            int directors = directorCounts[neighbour];
                            for(int d = 0; d < directors; d++) {
                                dataPos = stringOffsets[movieData[neighbour][1 + d]];
                                if(readString().equals(director)) {
                                    fresh = false;
                                    break;
                                }
                            }

                            if(fresh) {
                                dataPos = stringOffsets[movieData[neighbour][0] & 0xff];
                                String title = readString();
                                for(int other = 0; other < decoy; other++) {
                                    if(title.equals(texts[other + 2])) {
                                        fresh = false;
                                        break;
                                    }
                                }
                                if(fresh)
                                    texts[decoy + 2] = title;
                            }
                        }
                    }
                }
                break;
            }

            // Type 3 gives a film and year and asks for one of its directors.
            case 3: {
                int year = ((movieData[movie][0] >> 8) & 0xff) + 1925;
                texts[0] = replaceToken(texts[0], "@YER@", String.valueOf(year));
                dataPos = stringOffsets[movieData[movie][0] & 0xff];
                texts[0] = replaceToken(texts[0], "@FILM@", readString());
                int directors = directorCounts[movie];
                String names[] = new String[directors];
                for(int d = 0; d < directors; d++) {
                    dataPos = stringOffsets[movieData[movie][1 + d]];
                    names[d] = readString();
                }

                texts[1] = names[GameApp.nextRandom(directors)];
                for(int decoy = 0; decoy < 3; decoy++) {
                    while(texts[decoy + 2] == null) {
                        int offset = GameApp.nextRandom(10);
                        // Decoys come from the 10 indexes starting at the movie's first listed
                        // name, kept below movieCount + directorCount. Indexes inside the
                        // movie's own range, and names equal to its own, are refused.
                        int base = movieData[movie][1];
                        if(base + 10 > movieCount + directorCount)
                            base = (movieCount + directorCount) - 10;
                        int index = base + offset;
                        if(index >= movieData[movie][1] && index <= movieData[movie][directors])
                            continue;
                        dataPos = stringOffsets[index];
                        String name = readString();
                        boolean fresh = true;
                        for(int d = 0; d < directors; d++) {
                            if(name.equals(names[d])) {
                                fresh = false;
                                break;
                            }
                        }
                        for(int other = 0; other < decoy; other++) {
                            if(name.equals(texts[other + 2])) {
                                fresh = false;
                                break;
                            }
                        }
                        if(fresh)
                            texts[decoy + 2] = name;
                    }
                }
                break;
            }

            // Type 4 names an actor in a film and year and asks for the role.
            case 4: {
                short role = -1;
                short actor = -1;
                while(role == -1) {
                    int pairCount = (movieData[movie].length - (1 + directorCounts[movie])) / 2;
                    if(pairCount > 0) {
                        int pair = GameApp.nextRandom(pairCount);
                        if(tier > 0 && pairCount > 1)
                            pair = 1 + GameApp.nextRandom(pairCount - 1);
                        actor = movieData[movie][1 + directorCounts[movie] + pair * 2];
                        role = movieData[movie][1 + directorCounts[movie] + pair * 2 + 1];
                        continue;
                    }
                    movie = GameApp.nextRandom(movieCount / 3) + tier * (movieCount / 3);
                    if(movie >= movieCount)
                        movie = movieCount - 1;
                }

                int year = ((movieData[movie][0] >> 8) & 0xff) + 1925;
                texts[0] = replaceToken(texts[0], "@YER@", String.valueOf(year));
                dataPos = stringOffsets[movieData[movie][0] & 0xff];
                texts[0] = replaceToken(texts[0], "@FILM@", readString());
                dataPos = stringOffsets[actor];
                texts[0] = replaceToken(texts[0], "@ACTOR@", readString());
                dataPos = stringOffsets[role];
                texts[1] = readString();
                // Same window rule as case 1, applied to the two role groups.
                int window = 5 - tier;
                int center = role;
                int secondGroupStart = movieCount + directorCount + firstActorCount + secondActorCount + firstRoleCount;
                if(role >= secondGroupStart) {
                    if(center + window > stringCount)
                        center = stringCount - window;
                    else if(center - window < secondGroupStart)
                        center = secondGroupStart + window;
                } else if(center + window > secondGroupStart)
                    center = secondGroupStart - window;
                else if(center - window < secondGroupStart - firstRoleCount)
                    center = secondGroupStart - firstRoleCount + window;
                for(int decoy = 0; decoy < 3; decoy++) {
                    while(texts[decoy + 2] == null) {
                        int offset = GameApp.nextRandom(window);
                        int index = GameApp.nextRandom(2) > 0 ? center + offset : center - offset;
                        dataPos = stringOffsets[index];
                        String name = readString();
                        boolean fresh = true;
                        if(!name.equals(texts[1])) {
                            for(int other = 0; other < decoy; other++) {
                                if(name.equals(texts[other + 2])) {
                                    fresh = false;
                                    break;
                                }
                            }
                        } else {
                            fresh = false;
                        }
                        if(fresh)
                            texts[decoy + 2] = name;
                    }
                }
                break;
            }

            default:
                break;
            }
            return texts;
        } else {
            return null;
        }
    }

    /**
     * Resource 56 holds six big-endian counts, then stringCount length-prefixed strings, whose
     * offsets are kept so strings can be read by index. Then come movieCount records, each a
     * length byte and that many shorts. Entry 0 keeps the title string index in its low byte, so
     * titles must be among the first 256 strings, and the year in its high byte. Later entries
     * below movieCount + directorCount are counted in directorCounts and read as entries
     * 1..directorCounts; the rest are actor/role pairs. With reportProgress, the bar moves.
     */
    private void loadDatabase(boolean reportProgress) {
        // Both recent-pick rings restart at -1, which no record index equals.
        for(int slot = 0; slot < 20; slot++) {
            recentMovies[slot] = -1;
            recentBonus[slot] = -1;
        }

        dataBlob = GameApp.loadResourceBytes(56);
        dataPos = 0;
        if(reportProgress)
            showProgress(35);
        movieCount = readShort();
        directorCount = readShort();
        firstActorCount = readShort();
        secondActorCount = readShort();
        firstRoleCount = readShort();
        secondRoleCount = readShort();
        if(reportProgress)
            showProgress(40);
        stringCount = movieCount + directorCount + firstActorCount + secondActorCount + firstRoleCount + secondRoleCount;
        stringOffsets = new short[stringCount];
        // The string table starts right after the six counts at offset 12; only offsets are kept,
        // and the text is read when needed.
        for(int n = 0; n < stringCount; n++) {
            stringOffsets[n] = (short)dataPos;
            byte length = dataBlob[dataPos++];
            dataPos += length;
        }

        if(reportProgress)
            showProgress(45);
        movieData = new short[movieCount][];
        directorCounts = new byte[movieCount];
        for(int movie = 0; movie < movieCount; movie++) {
            directorCounts[movie] = 0;
            byte length = dataBlob[dataPos++];
            movieData[movie] = new short[length];
            for(int entry = 0; entry < length; entry++) {
                int high = (dataBlob[dataPos++] & 0xff) << 8;
                movieData[movie][entry] = (short)(high + (dataBlob[dataPos++] & 0xff));
                // Any later entry below movieCount + directorCount counts as a director, wherever
                // it sits in the record.
                if(entry > 0 && movieData[movie][entry] < movieCount + directorCount)
                    directorCounts[movie]++;
            }

        }

        if(reportProgress)
            showProgress(55);
        bonusBlob = GameApp.loadResourceBytes(57);
        bonusPos = 0;
        // Bonus table: a two-byte count, then per record a two-byte movie number and five
        // length-prefixed labels, skipped here to note where each record starts.
        bonusCount = readIndex();
        bonusStarts = new short[bonusCount];
        for(int record = 0; record < bonusCount; record++) {
            bonusStarts[record] = (short)bonusPos;
            bonusPos += 2;
            for(int n = 0; n < 5; n++) {
                byte length = bonusBlob[bonusPos++];
                bonusPos += length;
            }
        }

        dataLoaded = true;
    }

    /**
     * Frees both blobs; the tables built from them stay until the next loadDatabase rebuilds them.
     */
    private void releaseData() {
        dataBlob = null;
        bonusBlob = null;
        dataLoaded = false;
    }

    /**
     * Big-endian unsigned 16-bit value at dataPos, which advances by 2.
     */
    private int readShort() {
        return ((dataBlob[dataPos++] & 0xff) << 8) + (dataBlob[dataPos++] & 0xff);
    }

    /**
     * Same evaluation order as readLabel: returns the string whose length byte is at dataPos and
     * leaves dataPos there, so callers set dataPos before every read.
     */
    private String readString() {
        return new String(dataBlob, ++dataPos, dataBlob[--dataPos]);
    }

    /**
     * Big-endian unsigned 16-bit value at bonusPos, which advances by 2.
     */
    private int readIndex() {
        return ((bonusBlob[bonusPos++] & 0xff) << 8) + (bonusBlob[bonusPos++] & 0xff);
    }

    /**
     * Java evaluates the arguments left to right. ++bonusPos gives the text offset, then
     * --bonusPos puts the cursor back on the length byte so it can be read as the count. bonusPos
     * therefore ends where it started, and callers skip a label themselves with bonusPos +=
     * bonusBlob[bonusPos] + 1. The length byte is signed, so a label holds at most 127 bytes.
     */
    private String readLabel() {
        return new String(bonusBlob, ++bonusPos, bonusBlob[--bonusPos]);
    }

    /**
     * Style 0 draws text, 1 the titleLines, 4 text 310, 2 bodyLines, 3 answerLines; 1 and 4 use
     * the full-width title bar. height loses 3 px for the border. When centred, y is the box
     * centre rather than its top.
     */
    private void drawTextBox(Graphics g, String text, int style, int y, int height, boolean withText, boolean centred, boolean framed, boolean ornament) {
        resetClip(g);
        height -= 3;
        if(centred)
            y -= height>>1;
        // Boxes other than title bars span x 8..232, with a 3 px border when framed.
        if(style != 1 && style != 4) {
            if(framed) {
                g.setColor(0xde0818);
                g.fillRect(8, y - 3, 224, height + 6);
                g.setColor(0x313131);
                g.fillRect(11, y, 218, height);
            } else {
                g.setColor(0x313131);
                g.fillRect(8, y, 224, height);
            }
            int ornamentIndex;
            // The ornament image (37..39) is chosen from y, and its x is y % 240, so each row
            // position keeps the same decoration.
            if(ornament && (ornamentIndex = y / defaultSpacing % 3) < 3) {
                g.setClip(11, 0, 218, 320);
                g.drawImage(images[37 + ornamentIndex], y % 240, y + (ornamentIndex == 2 ? height - 1 : 0), ornamentIndex == 2 ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.TOP | Graphics.HCENTER);
                resetClip(g);
            }
        } else {
            g.setColor(0x313131);
            g.fillRect(0, y, 240, height);
            g.drawImage(images[36], 240, y, Graphics.TOP | Graphics.RIGHT);
        }
        if(withText) {
            switch(style) {
            case 0:
                drawText(g, normalFont, text, 240/2, y + (height>>1), Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 1:
            case 4:
                int lineCount = 1;
                if(style != 4)
                    lineCount = titleLines.length;
                if(style == 4) {
                    drawText(g, normalFont, lookupText(310), 240/2, y + (height>>1), Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                for(int line = 0; line < lineCount; line++) {
                    // Lines centre on the box: 3 lines at lineHeight 20 start 20 px above the
                    // centre.
                    int lineY = y + (height>>1) - (((titleLines.length-1)*lineHeight)>>1) + (line*lineHeight);
                    drawText(g, normalFont, titleLines[line], 240/2, lineY, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            case 2:
                for(int line = 0; line < bodyLines.length; line++) {
                    int lineY = y + (height>>1) - (((bodyLines.length-1)*lineHeight)>>1) + (line*lineHeight);
                    drawText(g, normalFont, bodyLines[line], 240/2, lineY, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            case 3:
                for(int line = 0; line < answerLines.length; line++) {
                    int lineY = y + (height>>1) - (((answerLines.length-1)*lineHeight)>>1) + (line*lineHeight);
                    drawText(g, normalFont, answerLines[line], 240/2, lineY, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            default:
                break;
            }
            resetClip(g);
        }
    }

    private void collectGarbage() {
        System.gc();
    }

    /**
     * True when the current side has answers in its session. It also sets needsReset to the same
     * value, so the follow-up choice knows whether to keep that session.
     */
    private boolean hasRecordedAnswers() {
        if(winCount[currentSide] <= 0 && lossCount[currentSide] <= 0) {
            needsReset = false;
            return false;
        }
        needsReset = true;
        return true;
    }

    /**
     * Writes the layout that loadSaveData reads into section 0.
     */
    private void saveProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(0);
            out.writeInt(livesLeft[0]);
            out.writeInt(livesLeft[1]);
            out.writeInt(winCount[0]);
            out.writeInt(winCount[1]);
            out.writeInt(lossCount[0]);
            out.writeInt(lossCount[1]);
            out.writeInt(bankroll[0]);
            out.writeInt(bankroll[1]);
            out.writeInt(bestBankroll[0]);
            out.writeInt(bestBankroll[1]);
        } catch(Exception ignored) { }
        app.setSection(0, bytes.toByteArray(), true);
    }

    /**
     * Up arrow (image 40) for -1, down arrow (image 42) otherwise, centred at x 120.
     */
    private void drawIcon(Graphics g, int direction, int y, int anchor) {
        int imageId = 0;
        if(direction == -1)
            imageId = 40;
        else
            imageId = 42;
        g.drawImage(images[imageId], 240/2, y, anchor);
    }

    /**
     * Backdrop shared by menus and game screens: header strip, content area, decorations, bottom
     * panel and frame lines.
     */
    private void drawMenuBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffce00);
        g.fillRect(0, 0, 240, 33);
        g.fillRect(8, 67, 224, 216);
        g.setColor(0x313131);
        g.fillRect(8, 67, 224, 216);
        g.drawImage(images[34], 5, 280, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(images[35], 232, 83, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xde0818);
        g.fillRect(8, 41, 224, 26);
        g.drawImage(images[32], 240/2, 41, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(images[30], 232, 65, Graphics.TOP | Graphics.RIGHT);
        drawPanel(g, 283);

        g.setColor(0);
        g.fillRect(0, 33, 240, 3);
        g.fillRect(5, 33, 3, 317);
        g.fillRect(232, 33, 3, 317);
        g.drawLine(5, 315, 232, 315);
        if(showPortrait)
            g.drawImage(images[portraitIndex - 1], 240/2, 320 + defaultSpacing>>1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Builds a question for the chosen tier and type, or from the bonus table, shows a random
     * answer tab first so the right answer is not always seen first, and restarts the typewriter.
     */
    private void startRound() {
        arrowsHidden = false;
        roundLost = false;
        if(bonusRound) {
            questionTexts = generateBonusQuestion(categoryCursor, bonusSeed);
        } else {
            questionTexts = generateQuestion(categoryCursor, selectedType);
        }
        selectedAnswer = GameApp.nextRandom(4);
        wrapText(" " + questionTexts[0]);
        bodyLines = wrapLines;
        typewriterCounts = new int[bodyLines.length];
        wrapLines = null;
        moveCursor(0);
    }

    /**
     * Correct answers pay wager x 10: $1m, $3m or $5m by categoryCursor, or $10m in a bonus round.
     * A wrong bonus answer takes $5m. Side 0 ends on a wrong non-bonus answer with one life left,
     * or after 20 answers; side 1 ends on its first wrong answer.
     */
    private void confirmChoice() {
        // markTime before and after keeps this work out of the next frame's elapsed time.
        markTime();
        arrowsHidden = true;
        if(selectedAnswer + 1 == 1) {
            winCount[currentSide]++;
            pendingAmount = 10;
            if(bonusRound) {
                pendingWager = 1000000;
            } else {
                switch(categoryCursor) {
                case 0:
                    pendingWager = 100000;
                    break;

                case 1:
                    pendingWager = 300000;
                    break;

                case 2:
                    pendingWager = 500000;
                    break;
                }
            }
            // newRecord compares the bankroll after the whole payout: $4m banked, a best of $4.5m
            // and a $1m win set it.
            if(bankroll[currentSide] + pendingWager * pendingAmount > bestBankroll[currentSide])
                newRecord = true;
        } else {
            lossCount[currentSide]++;
            pendingAmount = 0;
            pendingWager = 0;
            if(bonusRound) {
                pendingAmount = 10;
                pendingWager = -500000;
            }
            roundLost = true;
        }
        switch(currentSide) {
        case 0:
            // livesLeft drops only later, in handleState case 8, so 1 here means the last life was
            // just lost.
            if(livesLeft[currentSide] <= 1 && roundLost && !bonusRound) {
                recordResult();
                startTransition(1, 6);
            } else
            if(getTurnCount(true) < 1) {
                recordResult();
                startTransition(1, 7);
            } else {
                startTransition(1, 5);
            }
            break;

        case 1:
            if(roundLost) {
                recordResult();
                startTransition(1, 6);
            } else {
                startTransition(1, 5);
            }
            break;
        }
        markTime();
    }

    /**
     * With HO-BuySetup present, reads url.dat: a header byte (bit 7 a flag, bits 4..6 a record
     * count, bits 0..3 the mode), then per record two skipped bytes and length-prefixed texts, and
     * a final link when the flag is 0. The HO-URL, HO-TEXT and HO-MENU en-GB properties override
     * these. menuMode becomes 0 unless HO-BuySetup contains "menu", and is then folded: 3 → 1; 4,
     * 5, 8 → 2; 6, 7 → 0.
     */
    private void loadConfig() {
        if(hasBuySetup()) {
            try {
                Class class1 = getClass();
                InputStream inputstream = class1.getResourceAsStream("/url.dat");
                if(inputstream != null) {
                    int j = inputstream.read();
                    int i = (j&0x80)>>7;
                    int j1 = (j&0x70)>>4;
                    menuMode = (j&0xf);
                    if(useGmgCode) {
                        // In debug mode the value chosen with stepGmgCode replaces the file's.
                        menuMode = gmgCode;
                    }
                    if(j1 > 0) {
                        byte abyte0[];
                        for(int k = 0; k < j1; k++) {
                            inputstream.read(new byte[2]);
                            abyte0 = new byte[inputstream.read()];
                            inputstream.read(abyte0);
                            menuTitle = new String(abyte0);
                            abyte0 = new byte[inputstream.read()];
                            inputstream.read(abyte0);
                            helpText = new String(abyte0);
                            if(i == 1) {
                                abyte0 = new byte[inputstream.read()];
                                inputstream.read(abyte0);
                                // With the flag set, each record has a third text, read and
                                // dropped.
                                new String(abyte0);
                            }
                        }
                        if(i == 0) {
                            abyte0 = new byte[inputstream.read()];
                            inputstream.read(abyte0);
                            purchaseUrl = new String(abyte0);
                        }
                    }
                }
                String s1 = this.app.getAppProperty("HO-URL-en-GB");
                if(s1 != null)
                    purchaseUrl = s1;
                s1 = this.app.getAppProperty("HO-TEXT-en-GB");
                if(s1 != null)
                    helpText = s1;
                s1 = this.app.getAppProperty("HO-MENU-en-GB");
                if(s1 != null)
                    menuTitle = s1;
            } catch (Exception _ex) { }
        }
        if(!hasBuySetup() || this.app.getAppProperty("HO-BuySetup") == null || this.app.getAppProperty("HO-BuySetup").indexOf("menu") == -1)
            menuMode = 0;
        switch(menuMode) {
        case 3: // '\003'
            menuMode = 1;
            break;

        case 4: // '\004'
        case 5: // '\005'
        case 8: // '\b'
            menuMode = 2;
            break;

        case 6: // '\006'
        case 7: // '\007'
            menuMode = 0;
            break;
        }
        urlMode = menuMode == 2 || menuMode == 4;
    }

    /**
     * Plays effect on channel 0 at volume; negative ids are ignored.
     */
    private void playEffect(int volume, int effect) {
        if(effect <= -1) {
            return;
        } else {
            this.volume = volume;
            playSound(0, effect);
            return;
        }
    }

    /**
     * Pays the remaining payout at once and clears it.
     */
    private void settleBet() {
        addMoney(pendingWager*pendingAmount);
        pendingWager = 0;
        pendingAmount = 0;
    }

    // Draws text with the bitmap font when it is loaded, otherwise with the system font
    private void drawText(Graphics graphics, int fontSlot, String text, int x, int y, int anchor) {
        // Once fontReady, fontSlot is an index into the GameApp font tables. Before that, the
        // constructor's 100/200/300 select white or red for the system font.
        if (fontReady) {
            if (fontSlot < 0) {
                return;
            }
            // Bitmap path: glyph images, offsets and widths come from the GameApp tables for this
            // slot, and each character is looked up in the slot's glyph string.
            int itemId = GameApp.itemIds[fontSlot];
            int fontIndex = GameApp.commandTable[itemId + 7];
            int[] glyphOffsets = GameApp.imageCoords[fontIndex];
            Image[] fontImages = GameApp.images[fontIndex];
            String glyphs = GameApp.itemTexts[fontSlot];
            int startX = x;
            int textLength = text.length();
            int[] widths = GameApp.itemWidths[fontSlot];
            int fontLineHeight = GameApp.itemFlags[fontSlot];
            boolean centered = (anchor & Graphics.HCENTER) != 0;
            // HCENTER and RIGHT need the line width measured first.
            boolean aligned = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0;
            int top = y;
            if ((anchor & Graphics.VCENTER) != 0) {
                top -= fontLineHeight / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                top -= fontLineHeight;
            }
            char c = '\n';
            // yy starts one line up, because the initial c = '\n' moves it down before the first
            // character.
            int yy = top - fontLineHeight;
            int next = 0;
            int xx = x;
            while (true) {
                if (c == '\n') {
                    xx = startX;
                    if (aligned) {
                        int lineWidth = 0;
                        char ch;
                        for (int pos = next; pos < textLength && (ch = text.charAt(pos)) != '\n'; pos++) {
                            // Widths are indexed glyph + 1, so a character missing from the font
                            // uses widths[0] as its advance.
                            lineWidth += widths[glyphs.indexOf(ch) + 1];
                        }
                        if (centered) {
                            xx -= lineWidth / 2;
                        } else {
                            xx -= lineWidth;
                        }
                    }
                    yy += fontLineHeight;
                } else {
                    int glyph = glyphs.indexOf(c);
                    // A character missing from the font draws nothing but still advances by
                    // widths[0].
                    if (graphics != null && glyph > -1) {
                        graphics.drawImage(fontImages[glyph], xx, yy + glyphOffsets[(glyph << 1) + 1], Graphics.TOP | Graphics.LEFT);
                    }
                    xx += widths[glyph + 1];
                }
                if (next == textLength) {
                    return;
                }
                c = text.charAt(next);
                next++;
            }
        }
        // System-font path: VCENTER becomes TOP with y moved up half the font height, since
        // drawString does not accept VCENTER.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= font.getHeight() >> 1;
        }
        if (fontSlot == normalFont || fontSlot == highlightFont) {
            graphics.setColor(0xffffff);
        } else if (fontSlot == alertFont) {
            graphics.setColor(0xff0000);
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Ends a session. Side 1 scores its right answers before the miss (question number minus 2:
     * six right then a miss gives 8 - 2 = 6), side 0 its wins out of 20. The counts are cleared,
     * so the side starts fresh next time.
     */
    private void recordResult() {
        if(currentSide == 1) {
            lastResult = "" + (getTurnCount(false) - 1 - 1);
        } else {
            lastResult = "" + winCount[currentSide] + "/20";
        }
        penaltyTimer = 50;
        winCount[currentSide] = 0;
        lossCount[currentSide] = 0;
    }

    /**
     * Loads resource group 1, sets the ten cheat sequences in order (the first turns on debug
     * mode), loads the menu table and creates the empty soft-key slots.
     */
    private void initResources() {
        GameApp.loadResources(1);
        cheatCount = 0;
        cheatCodes = new int[10];
        cheatCodes[cheatCount++] = 1667910;
        cheatCodes[cheatCount++] = 619280;
        cheatCodes[cheatCount++] = 619281;
        cheatCodes[cheatCount++] = 619282;
        cheatCodes[cheatCount++] = 619283;
        cheatCodes[cheatCount++] = 619284;
        cheatCodes[cheatCount++] = 619285;
        cheatCodes[cheatCount++] = 619286;
        cheatCodes[cheatCount++] = 619287;
        cheatCodes[cheatCount++] = 619288;
        menuData = GameApp.readIntArray(63);
        resetActions();
        setActive(true);
    }

    /**
     * Switches soft keys off and zeroes all twelve slot ints; the first call allocates them.
     */
    private void resetActions() {
        setActive(false);
        if(actionSlots == null) {
            actionSlots = new int[12];
            return;
        }
        for(int i = 0; i < actionSlots.length; i++)
            actionSlots[i] = 0;
    }

    /**
     * Fires the command of soft-key slot 0 or 1 only in the active phase; a command of 0 means
     * none.
     */
    private boolean triggerAction(int slot) {
        if((screenState & 0xf0000000) != 0x20000000) return false;
        else {
            int slotOffset = 4+slot*4;
            int command = actionSlots[slotOffset+3];
            if(command == 0)
                return false;
            dispatchCommand(command);
            return true;
        }
    }

    /**
     * No Command objects are handled; soft keys arrive as key codes through keyPressed and
     * consumeAction.
     */
    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Reopens a menu and restores its row; openMenu pushes it onto the stack again.
     */
    private int restoreState(int menuCode, int selected) {
        openMenu(menuCode);
        selectedRow = selected;
        return menuCode;
    }

    /**
     * Drops two entries because restoreState runs openMenu, which pushes the target again.
     * With stack [112, 200, 300] at depth 3: depth becomes 1, menu 200 is reopened and pushed back
     * (depth 2), and its saved row is restored.
     */
    private void popState() {
        if(stackDepth > 1) {
            stackDepth--;
            stackDepth--;
            restoreState(screenStack[stackDepth], stackRows[stackDepth]);
        }
    }

    private void clearStack() {
        stackDepth = 0;
    }

    /**
     * Remembers the row in the stack so popState can restore it, unless the menu's flag 0x1000 is
     * set, then runs the row's command.
     */
    private void runMenuItem(int row) {
        if((menuRecord[1] & 0x1000) == 0)
            stackRows[stackDepth-1] = row;
        dispatchCommand(menuRecord[4+row*4+3]);
    }

    private void returnToMenu() {
        openMenu(112);
    }

    private void playSound(int channel, int sound) {
        playSoundWithLoop(channel, sound, 1, false);
    }

    private void playSoundWithLoop(int channel, int sound, int loops, boolean looping) {
        playSoundAtVolume(channel, sound, loops, looping, volume);
    }

    /**
     * Plays a sound from its start: channel 0 needs app.vibrationOn, other channels app.soundOn,
     * and nothing plays while hidden or at a level of 0 or less. Any failure is swallowed.
     */
    private void playSoundAtVolume(int channel, int sound, int loops, boolean looping, int level) {
        if((channel == 0 && !app.vibrationOn) || (channel >= 1 && !app.soundOn))
            return;
        if(!app.vibrationOn && !app.soundOn)
            return;
        if(hidden) {
            return;
        }
        if(level <= 0)
            return;
        try {
            // Only one sound plays at a time, so every player is stopped first.
            stopMusic();
            int slot = openPlayer(sound);
            playerLooping[slot] = looping;
            loopCount = loops;
            players[slot].setLoopCount(loops);
            if(level < 100)
                try {
                    VolumeControl volumeControl = (VolumeControl)players[slot].getControl("VolumeControl");
                    volumeControl.setLevel(level);
                } catch (Exception ignored) { }
            try {
                // Rewinds, so a reused player starts from the beginning.
                players[slot].setMediaTime(0L);
            } catch (Exception ignored) { }
            players[slot].start();
            playerPlays[slot]++;
            return;
        } catch (Exception ignored) {
            return;
        }
    }
    
    /**
     * Stops the five players without closing them and cancels looping counts.
     */
    public final void stopAllPlayers() {
        loopCount = 0;
        for(int i = 0; i < 5; i++)
            if(players[i] != null)
                try {
                    players[i].stop();
                } catch (Exception ignored) { }

    }

    public final void stopMusic() {
        stopAllPlayers();
    }

    /**
     * Listener for all players. For a slot marked looping, end, stop, unavailable or close events
     * count loopCount down and close the player once it reaches 0; endOfMedia is ignored while
     * loopCount is -1.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        int slot = -1;
        for(int k = 0; k < 5; k++) {
            if(players[k] == player) {
                slot = k;
                break;
            }
        }

        if((event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) && slot != -1 && playerLooping[slot]) {
            if(event.equals("endOfMedia") && loopCount == -1)
                return;
            if(--loopCount > 0) {
                return;
            } else {
                playerLooping[slot] = false;
                closePlayer(playerSounds[slot]);
                return;
            }
        } else {
            return;
        }
    }

    // Finds or creates the player for a sound, evicting the least-played prepared players when over budget
    private int openPlayer(int sound) throws IOException {
        // Reuses the slot already holding the sound, else the first slot whose sound is 0; sound id
        // 0 marks a free slot.
        int slot = -1;
        for(int i = 0; i < 5; i++)
            if(playerSounds[i] == sound) {
                slot = i;
                break;
            }

        if(slot == -1) {
            for(int i = 0; i < 5; i++)
                if(playerSounds[i] == 0) {
                    slot = i;
                    break;
                }

        }
        // An empty slot gets a player built from its kept stream, or from bytes loaded now: a
        // packed resource gives its format as getResourceFlags() - 3, otherwise the files are
        // tried in audioExtensions order.
        if(players[slot] == null) {
            InputStream stream;
            if((stream = playerStreams[slot]) == null) {
                int format;
                byte bytes[];
                if((bytes = GameApp.loadResourceBytes(sound)) != null) {
                    format = GameApp.getResourceFlags() - 3;
                } else {
                    for(format = 0; format < audioExtensions.length && (bytes = GameApp.readFile(GameApp.buildResourcePath(sound, audioExtensions[format]))) == null; format++);
                    if(bytes == null) {
                        throw new IOException();
                    }
                }
                stream = new ByteArrayInputStream(bytes);
                playerFormats[slot] = format;
                bufferedBytes += bytes.length;
            }
            // reset rewinds the ByteArrayInputStream to its start, so the same bytes serve a
            // rebuilt player.
            stream.reset();
            try {
                // Format 6 is a tone sequence: its bytes are copied out and handed to a device
                // tone player's ToneControl.
                if(playerFormats[slot] == 6) {
                    ByteArrayOutputStream tones = new ByteArrayOutputStream();
                    int read;
                    while((read = stream.read()) != -1) 
                        tones.write(read);
                    players[slot] = Manager.createPlayer("device://tone");
                    players[slot].realize();
                    ToneControl toneControl = (ToneControl)players[slot].getControl("ToneControl");
                    toneControl.setSequence(tones.toByteArray());
                } else {
                    players[slot] = Manager.createPlayer(stream, audioMimeTypes[playerFormats[slot]]);
                }
            } catch (MediaException e) {
                throw new IOException(e.toString());
            }
            playerStreams[slot] = stream;
            players[slot].addPlayerListener(this);
        }

        // Claiming the slot resets its play count.
        playerSounds[slot] = (short)sound;
        playerPlays[slot] = 0;
        int state = players[slot].getState();
        // Before prefetching, other players are closed, fewest plays first, until no other
        // prefetched player remains and the buffered total is at most 32,768 bytes. Over the byte
        // limit, any player counts.
        if(!(state == Player.PREFETCHED || state == Player.STARTED)) {
            while(preparedCount >= 1 || bufferedBytes > 32768) {
                int victim = -1;
                int fewestPlays = 0x7fffffff;
                for(int other = 0; other < 5; other++) {
                    int otherState;
                    if(slot != other && players[other] != null && ((otherState = players[other].getState()) == Player.PREFETCHED || otherState == Player.STARTED || bufferedBytes > 32768) && playerPlays[other] < fewestPlays) {
                        victim = other;
                        fewestPlays = playerPlays[other];
                    }
                }

                if(victim == -1)
                    break;
                Player player;
                if((player = players[victim]) != null) {
                    int playerState;
                    boolean wasPrepared = (playerState = player.getState()) == Player.PREFETCHED || playerState == Player.STARTED;
                    player.close();
                    if(player.getState() == Player.CLOSED) {
                        boolean isPrepared = (playerState = player.getState()) == Player.PREFETCHED || playerState == Player.STARTED;
                        if(wasPrepared && !isPrepared)
                            preparedCount--;
                        players[victim] = null;
                        playerPlays[victim] = 0;
                    }
                }
            }
            try {
                players[slot].prefetch();
                preparedCount++;
            } catch (Exception ignored) { }
        }
        markTime();
        return slot;
    }
    
    /**
     * Closes the player holding sound and frees its Player when the close worked; sound id and
     * stream stay, so the sound can be rebuilt.
     */
    private void closePlayer(int sound) {
        int slot = -1;
        for(int i = 0; i < 5; i++)
            if(playerSounds[i] == sound) {
                slot = i;
                break;
            }

        if(slot != -1)
            try {
                Player player;
                if((player = players[slot]) != null) {
                    int state;
                    boolean wasPrepared = (state = player.getState()) == Player.PREFETCHED || state == Player.STARTED;
                    player.close();
                    if(player.getState() == Player.CLOSED) {
                        boolean isPrepared = (state = player.getState()) == Player.PREFETCHED || state == Player.STARTED;
                        if(wasPrepared && !isPrepared)
                            preparedCount--;
                        players[slot] = null;
                        playerPlays[slot] = 0;
                        return;
                    }
                }
            } catch (Exception ignored) { }
    }

    /**
     * Closes every slot that has held a sound.
     */
    public final void closeAllPlayers() {
        for(int i = 0; i < playerSounds.length; i++)
            if(playerSounds[i] != 0)
                closePlayer(playerSounds[i]);

    }

    /**
     * Starts the frame loop once, at minimum priority, so loader threads at normal priority get
     * the processor first.
     */
    public final void startThread() {
        if(gameThread == null) {
            gameThread = new Thread(this);
            gameThread.setPriority(Thread.MIN_PRIORITY);
            gameThread.start();
        }
    }

    /**
     * The loop checks this field every frame and ends when it is null.
     */
    public final void stopThread() {
        gameThread = null;
    }

    /**
     * Two roles. On the game thread this is the frame loop. On a thread from startLoading it runs
     * handleState(loadingCode) once, sets progressValue to 101 (past the 0..100 bar range) and
     * switches to the active phase.
     */
    public final void run() {
        if(Thread.currentThread() == gameThread) {
            for(frameStartTime = System.currentTimeMillis(); gameThread != null;) {
                long now;
                // Elapsed outside 0..499 ms, such as after a long pause, skips the update but
                // still draws.
                long elapsed = (int)((now = System.currentTimeMillis()) - frameStartTime);
                frameStartTime = now;
                gameTimer += elapsed;
                // A key released since the last frame leaves heldMask here, before the frame
                // reads it. pressedMask holds only presses since the last frame and is cleared
                // below, so a tap shorter than a frame still arrives as a press.
                synchronized(keyLock) {
                    heldMask &= ~releasedMask;
                    releasedMask = 0L;
                }
                if(resumePending && onFrameReset()) {
                    resumePending = false;
                    continue;
                }
                if(elapsed >= 0L && elapsed < 500) {
                    try {
                        long held, presses;
                        synchronized(keyLock) {
                            held = heldMask;
                            presses = pressedMask;
                            pressedMask = 0L;
                        }
                        // A soft-key press uses up the whole frame: no update and no draw.
                        if(consumeAction(presses))
                            continue;
                        if(!hidden)
                            tick(elapsed, screenState, held, presses);
                    } catch (Exception ignored) {
                        continue;
                    }
                }
                if(!hidden)
                    renderFrame();
                sleepFor(5);
            }

            return;
        }

        resumePending = false;
        try {
            handleState(loadingCode);
        } catch (IOException ignored) { }
        progressValue = 101;
        loadingCode = 0;
        enterActivePhase();
    }

    /**
     * Bit 14 (key -7) fires slot 0 and bit 15 (key -6) fires slot 1, only while soft keys are
     * active; bit 14 wins when both are set.
     */
    private boolean consumeAction(long presses) {
        if((presses & 16384) != 0 && active)
            return triggerAction(0);
        if((presses & 32768) != 0 && active)
            return triggerAction(1);
        else
            return false;
    }

    private static void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch(Exception ignored) { }
    }

    /**
     * Sleeps 100 ms after each step, giving the low-priority frame loop time to draw the bar.
     */
    private void setProgress(int percent) {
        progressValue = percent;
        sleepFor(100L);
    }

    private void markTime() {
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * Moves to a new screen: clears the soft keys and the phase nibble, so every new screen starts
     * in phase 0, then lets onStateChange react.
     */
    public final void setScreen(int state) {
        resetActions();
        previousScreen = screenState;
        screenState = state & 0xfffffff;
        onStateChange(previousScreen, screenState);
    }

    /**
     * Keeps the group and replaces the low 12 bits; setScreen clears the phase as well.
     */
    private void setSubScreen(int subScreen) {
        setScreen(screenState & ~0xfff | subScreen);
    }

    /**
     * Replaces only the phase nibble, keeping group and subscreen.
     */
    private final void changeState(int phase) {
        previousScreen = screenState;
        screenState = (screenState & 0xfffffff) | phase;
        onStateChange(previousScreen, screenState);
    }

    /**
     * Drops keys from before the change, then enters phase 0x20000000.
     */
    private void enterActivePhase() {
        clearInput();
        changeState(0x20000000);
    }

    /**
     * ORs the bit of every table entry equal to key: -5 gives bits 20 and 21, and an unlisted key
     * gives 0.
     */
    private int keyToMask(int key) {
        int mask = 0;
        for(int k = keyCodes.length - 1; k >= 0; k--)
            if(key == keyCodes[k])
                mask |= bitMasks[k];

        return mask;
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * Only records the release; run() removes it from heldMask at the next frame, so a press and
     * release within one frame still count as a press.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        synchronized(keyLock) {
            releasedMask |= mask;
        }
    }

    /**
     * Forgets all held, pressed and released keys.
     */
    private void clearInput() {
        heldMask = releasedMask = pressedMask = 0L;
    }

    public final void pointerPressed(int x, int y) { }

    public final void pointerReleased(int x, int y) { }

    public final void pointerDragged(int x, int y) { }

    /**
     * Stops the game state and destroys the MIDlet.
     */
    private void exitGame() {
        running = false;
        setActive(false);
        app.destroyApp(true);
    }

    public final void showNotify() {
        hidden = false;
    }

    /**
     * On the first hide only: stops sound and, on a game screen, asks for the pause menu on
     * return.
     */
    public final void hideNotify() {
        if(hidden)
            return;
        hidden = true;
        stopMusic();
        if((screenState & 0xf000) == 0x3000)
            resumePending = true;
    }

    /**
     * handleState runs on its own thread at normal priority, while the game thread (minimum
     * priority) keeps drawing the progress bar.
     */
    private void startLoading(int code) {
        loadingCode = code;
        progressValue = 0;
        // The phase becomes loading at once, so the phase-0 handlers in handleEvent stop starting
        // this load again on later frames.
        changeState(0x10000000);
        Thread thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Localized text by id from the MIDlet.
     */
    private String lookupText(int id) {
        return this.app.getLocalizedString(id);
    }

    /**
     * CRC-32 (reflected polynomial 0xEDB88320, as PNG uses) over the length bytes that end just
     * before index end, that is data[end-length .. end-1]. Callers pass their current write
     * position, so the CRC covers what they just wrote.
     */
    private static int crc32(byte data[], int end, int length) {
        int crc = -1;
        int pos = end - length;
        for(; pos < end; pos++) {
            int c = (crc ^ data[pos]) & 0xff;
            for(int bit = 0; bit < 8; bit++)
                if((c & 1) == 1)
                    c = 0xedb88320 ^ c >>> 1;
                else
                    c >>>= 1;

            crc = c ^ crc >>> 8;
        }

        return crc ^ 0xffffffff;
    }

    /**
     * Writes value big-endian at pos and returns pos + 4.
     */
    private static int putInt(byte buffer[], int pos, int value) {
        buffer[pos++] = (byte)(value >> 24);
        buffer[pos++] = (byte)(value >> 16);
        buffer[pos++] = (byte)(value >> 8);
        buffer[pos++] = (byte)value;
        return pos;
    }

    /**
     * Reports a fixed 320 px height; all layout assumes 240 × 320.
     */
    public final int getHeight() {
        return 320;
    }

    public final void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    /**
     * Draws and flushes the frame; on any exception it fetches a new Graphics for the next frame.
     */
    private void renderFrame() {
        try {
            paintScreen(screenGraphics, screenState);
            flushGraphics();
        } catch(Exception ignored) {
            screenGraphics = getGraphics();
        }
        return;
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    private void setViewport(int x, int y, int w, int h) {
        viewportWidth = w;
        viewportHeight = h;
    }

    // Builds an indexed-colour PNG (IHDR, PLTE, tRNS, IDAT, IEND) from raw rows or a ready IDAT payload
    public static Image createPngImage(int w, int h, int bpp, byte data[], int rawLength, byte palette[], int alpha, int flags) {
        // stride is bytes per row: a width of 100 at 4 bits gives 50.
        int stride = (w*bpp + 7)>>3;
        // Flag 1: data is a ready IDAT payload of rawLength bytes. Otherwise data holds raw rows,
        // and each gains a filter byte.
        int rawBytes = (flags & 0x1) != 0 ? rawLength : (stride + 1)*h;
        // Largest multiple of the row size up to 64000, so each stored block, which holds at most
        // 65535 bytes, carries whole rows: a row size of 51 gives 63954.
        int blockSize = 64000/(stride + 1)*(stride + 1);
        // One alpha entry per RGB triplet of the palette.
        int numAlphaEntries = palette.length/3;
        // Signature and IHDR (33), PLTE and tRNS with 12 bytes each of length, type and CRC, IDAT
        // with 2 stream header and 4 checksum bytes plus 5 per block, and IEND (12).
        int pngSize = 33 + (12 + palette.length) + (12 + numAlphaEntries) + (18 + 5 * ((rawBytes + blockSize - 1) / blockSize) + rawBytes) + 12;
        byte png[] = new byte[pngSize];
        int i = 0;
        System.arraycopy(pngHeader, 0, png, i, 29); i += 29;
        // Only the low 16 bits of width and height are written, so both must be below 65536.
        png[18] = (byte)(w >> 8); png[19] = (byte)w;
        png[22] = (byte)(h >> 8); png[23] = (byte)h;
        png[24] = (byte)bpp;
        // The IHDR CRC covers its type and 13 data bytes, the 17 bytes before i.
        i = putInt(png, i, crc32(png, i, 17));
        /* PLTE */
        i = putInt(png, i, palette.length);
        i = putInt(png, i, 1347179589);
        System.arraycopy(palette, 0, png, i, palette.length);
        i += palette.length;
        i = putInt(png, i, crc32(png, i, 4 + palette.length));
        /* tRNS */
        i = putInt(png,i,numAlphaEntries);
        i = putInt(png,i,1951551059);
        // Flag 4 makes palette entry 0 fully transparent; every other entry gets alpha alpha.
        if ((flags & 0x4) != 0) {
            png[i++] = 0;
        } else {
            png[i++] = (byte)alpha;
        }
        for (int j = 1; j < numAlphaEntries; ++j) {
            png[i++] = (byte)alpha;
        }
        i = putInt(png,i,crc32(png,i,numAlphaEntries + 4));
        if ((flags & 0x1) != 0) {
            /* IDAT with an already compressed payload */
            i = putInt(png, i, rawLength);
            i = putInt(png, i, 1229209940);
            System.arraycopy(data, 0, png, i, rawLength);
            i += rawLength;
            i = putInt(png, i, crc32(png, i, 4 + rawBytes));
        } else {
            /* IDAT as a zlib stream of stored blocks */
            i = putInt(png, i, rawBytes + 6 + 5 * ((rawBytes + blockSize - 1) / blockSize));
            i = putInt(png, i, 1229209940);
            // Two stream header bytes, then stored blocks: a final-block flag, LEN little-endian
            // and its one's complement, then the rows.
            png[i++] = 0x78;
            png[i++] = (byte)0xDA;
            for (int x = 0; x < rawBytes; x += blockSize) {
                int blockLength = rawBytes - x;
                if (blockLength > blockSize) {
                    blockLength = blockSize;
                }
                png[i++] = (byte)((x + blockLength == rawBytes ? 1 : 0));
                png[i++] = (byte)(blockLength);
                png[i++] = (byte)(blockLength >> 8);
                png[i++] = (byte)(~blockLength);
                png[i++] = (byte)((~blockLength) >> 8);
                // Whole rows only: a filter byte 0, then stride bytes from data[y * stride].
                for (int y = x / (stride + 1); y < (x + blockLength) / (stride + 1); ++y) {
                    png[i++] = 0;
                    System.arraycopy(data, y * stride, png, i, stride);
                    i += stride;
                }
            }
            /* Adler-32 over the stored data, skipping the block headers */
            int offset = i;
            int a = 1;
            int b = 0;
            int blockPos = blockSize;
            // Starts at the first data byte, past the first block's header, and after every
            // blockSize bytes jumps over the next 5-byte header.
            for (i = offset - (rawBytes + 5 * ((rawBytes - 1) / blockSize)); i < offset; ++i) {
                a = (a + (png[i] & 255)) % 65521;
                b = (b + a) % 65521;
                if (--blockPos == 0) {
                    i += 5;
                    blockPos = blockSize;
                }
            }
            i = putInt(png, offset, (b << 16) + a);
            // The CRC covers type (4), stream header (2), first block header (5), data, later
            // block headers and checksum (4), hence 15 + rawBytes + 5 per later block.
            i = putInt(png, i, crc32(png, i, 15 + rawBytes + 5 * ((rawBytes - 1) / blockSize)));
        }
        // Ends with the IEND chunk copied from pngHeader.
        System.arraycopy(pngHeader, 29, png, i, 12);
        return Image.createImage(png, 0, png.length);
    }
    
    /**
     * Sets up the full-screen canvas, key table, sound slots, menu stack, recent-pick rings and
     * question templates; assets load later in handleState.
     */
    public GameScreen(GameApp app) throws IOException {
        super(false);
        this.app = app;
        setFullScreenMode(true);
        setViewport(0, 0, 240, 320);
        screenGraphics = getGraphics();
        // keyCodes[k] maps to bit k; codes that repeat set two bits each.
        keyCodes = new int[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#',
            -10, -12, -7, -6, -3, -4, -1, -2, -5,
            -5, '*', '0', '#', 0
        };
        volume = 100;
        players = new Player[5];
        playerSounds = new short[5];
        playerLooping = new boolean[5];
        playerPlays = new short[5];
        playerStreams = new InputStream[5];
        playerFormats = new int[5];
        screenStack = new int[8];
        stackRows = new int[8];
        // Markers read by the system-font path of drawText until handleState case -1 loads the
        // real font slots.
        normalFont = 100;
        highlightFont = 200;
        alertFont = 300;
        bonusSeed = -1;
        dataLoaded = false;
        recentMovieHead = 0;
        recentMovies = new short[20];
        recentBonusHead = 0;
        recentBonus = new short[20];
        questionTemplates = new int[][] {
            { 
                418, 419, 420, 421
            }, {
                404, 405, 406, 407
            }, {
                408, 409, 410, 411
            }, {
            412, 413, 414, 415, 416, 417
            }, {
                400, 401, 402, 403
            }
        };
        endingReady = false;
        pendingAction = -1;
        backgroundDirty = false;
    }

}
