/*
 * Runs the game as a per-tick state machine. tick calls handleInput, update and paint in turn, and
 * each of them first serves any open overlay (menu, pause, ammunition note, bonus prompt) before
 * switching on the state byte. Play moves from splash and sound choice through the main menu,
 * tutorial and stage select into multi-tick stage loading and battle. It leaves battle through
 * stage completion, retreat or the ending pages. Actors are rows of short arrays that share one
 * layout: slot 11 is -1 for a free row, 12/13 are tile coordinates, 14/15 are pixel offsets inside
 * a 16-pixel tile, 16/17 are the box size, 18 is the facing and 19 the requested direction.
 * Multi-tick screens step stateCounters[0] toward stateCounters[10].
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Reads and writes the save, configuration, stage-progress and table arrays it inherits from
 * GameBase directly. MainCanvas does all drawing and is handed the relevant arrays each frame.
 */
public final class GameScene extends GameBase {

    /**
     * Values of state. tick, update and paint all switch on them, and a state that a switch does
     * not list does nothing in that phase; for example GAME_INITIAL has no drawing step.
     */
    private static final byte GAME_INITIAL = 3;

    private static final byte GAME_INTRO = 4;

    private static final byte GAME_WAITING = 5;

    private static final byte GAME_TITLELOAD = 6;

    private static final byte GAME_TITLE = 8;

    private static final byte GAME_FIELDLOAD = 11;

    private static final byte GAME_FIELD = 12;

    private static final byte GAME_STAGESELECT = 18;

    private static final byte GAME_STAGELOAD = 21;

    private static final byte GAME_TUTORIAL = 27;

    private static final byte GAME_BATTLE = 30;

    private static final byte GAME_ENDING = 36;

    /**
     * Sub-state held in battleState[0] for live play. Other values used here: 1 is the in-battle
     * menu, 2 its second page, 4 a state that only records directions and confirm/back into
     * dialogState, and 5 a talk scene.
     */
    private static final byte STAGE_BATTLE = 0;

    /**
     * Indices into KeyInput.keyMasks. In menus index 6 confirms and index 7 backs out. On tutorial
     * and ending pages 6 steps back and 7 steps forward. Index 14 opens the stage-select extras
     * and closes the last tutorial and ending page.
     */
    private static final byte BUTTON_LEFT = 6;
    private static final byte BUTTON_RIGHT = 7;
    private static final byte BUTTON_ZERO = 14;

    /**
     * Set by pause and cleared only by key 7 in handlePauseInput. While it is true, update does
     * nothing and paint shows only the pause screen.
     */
    public boolean paused = false;
    public boolean stageUnfinished = false;
    public MainCanvas view;
    public int menuIndex = 0;
    /**
     * Picks the applyLevelStats mode used by initPlayer. 0 also refills health and the slot-21
     * pool to their maxima, while 1 and 2 recompute only power and the stored maxima.
     * updateStageSelect puts it back to 0 every tick.
     */
    public int statsMode = 0;

    /**
     * Distinct enemy type numbers that spawnInitialEnemies records for the current stage.
     * loadStage, loadEnemyImages and loadVisionImages read it.
     */
    private Vector enemyTypes = null;

    /**
     * Ascending copy of enemyTypes built in loadStage. updateTimers picks a random entry for every
     * enemy a spawner makes, so on boss-free stages it must be filled before battle starts.
     */
    private int[] enemyTypeIds = null;

    public KeyInput keys = null;

    public SpriteManager renderer = null;

    public MoveSolver solver;

    public SoundPlayer sound = null;
    /**
     * Stays -1 until the player chooses on the title screen, which is what updateTitle waits for.
     * After that it is the volume handed to sound.play.
     */
    public int musicVolume = -1;
    /**
     * Working copy of the volume, edited on the options pages between 0 and 4. Confirm copies it
     * into musicVolume; back discards it by copying musicVolume over it.
     */
    public int savedVolume = -1;
    public Player music = null;

    /**
     * Pages of wrapped help or about text. optionState[3] or selectState[3] holds the current page
     * and scrolls with wraparound, so the array must be set before those pages take directions.
     */
    private String[][] textOptions;

    /**
     * Handed to several drawing calls; this class only ever resets entry 1 when a tutorial or
     * ending page changes.
     */
    public int[] saveBuffer = new int[3];

    /**
     * While 1, the camera follows the player and battle action keys are accepted. At 0,
     * updateCamera follows enemySprites[0] and action keys are ignored.
     */
    private int playerActive;
    /**
     * Count of live enemies made by spawning. Initial spawning stops once it passes 5, spawners
     * wait while it is 4 or more, and kills and self-destructs lower it.
     */
    private int enemyCount;
    /**
     * Ticks until spawners may act again. updateTimers counts it down and resets it to 15 after
     * each spawning round.
     */
    private int spawnTimer;
    private int animFrame;
    /**
     * Enemies killed in this stage. A stage without a boss counts as cleared once this reaches
     * totalEnemies.
     */
    private int killCount;
    private int totalEnemies;
    /**
     * Enemies made by spawners in this stage. When it reaches enemyCountPerStage for the stage,
     * every spawner is switched off.
     */
    private int spawnCounter;

    /**
     * Lines of stage_talk_str.txt, handed to the stage-select drawing.
     */
    private String[] talkLines;

    /**
     * Current tutorial page, 0 to 4. Page 4 is the last one and waits for key 14.
     */
    private int introPage;

    /**
     * Current ending page, 0 to 3.
     */
    private int endingPage;

    /**
     * Set to 30 on each level-up and counted down by updateTimers. It is only passed to the HUD.
     */
    private int levelUpTimer;
    /**
     * Ticks left between clearing a stage and completeStage. loadStage sets it to 50.
     */
    private int delayFrames;
    /**
     * 1 while the key that KeyInput maps to action 5 is held. updateCharge builds a charged shot
     * only while it is 1.
     */
    public int fireHeld;
    public Image backdrop;

    /**
     * Runs from 0 to 201 and then wraps, in updateTimers. It is only passed to the HUD.
     */
    private int idleTimer;

    /**
     * Set to 6 when an enemy dies and counted down each tick. SpriteManager.shakeView receives it.
     */
    private int hitFlash;

    /**
     * Factor in charged player shots: power is multiplied by (random/50+1)*stageFlags[0]+1. With
     * the initial value 0, the multiplier is therefore 1.
     */
    public byte[] stageFlags;

    /**
     * Chooses the player's graphics and shots. selfFrame/2 picks the image entry and the data
     * file, and selfFrame%2 picks which half of the shell kind table fires.
     */
    private int selfFrame;

    /**
     * Current stage, 0 to 21. Stages 0-10 record progress in unlockBytes[stage] and stages 11-21
     * in clearBytes[stage-11]. Stages 10 and 21 create a boss.
     */
    private int stageIndex;

    private int[] scratchInts;

    /**
     * Becomes true once checkStageState sees the clear condition. It stays true until the next
     * stage load resets it.
     */
    private boolean stageClear;

    /**
     * Up to five nearest enemies targeted by the homing bullets of shell type 1.
     */
    private byte[] homingTargets;

    /**
     * Enemies picked when the player's special attack starts; they are damaged every other tick
     * while it lasts.
     */
    private byte[] specialTargets;

    /**
     * Copy of the last collision result. Entries 0 to 3 are the steps allowed up, down, left and
     * right; entry 4 is nonzero when the move hit something.
     */
    private int[] moveDeltas;

    private ItemList effectList;

    /**
     * One row per layer-1 tile frame, built by buildTileFlags and passed to every collision check.
     */
    private byte[][] tileData;

    /**
     * Direction sets built by buildTileFlags: 0 for normal walking, 1 when menuIndex is 5, and 2
     * for shells. The solver receives one of them as dirTable.
     */
    private byte[][] directionTables;

    private Image[] logoImages;

    /**
     * Image slots with fixed meanings by index. For example, 16 is the tileset, 17 the vision
     * image, 1+t enemy type t, and 11 to 14 the enemy vision images.
     */
    private Image[] sprites;
    /**
     * Ticks of the player's death sequence, 0 to 30. While it is nonzero, battle action keys are
     * ignored.
     */
    private int deathTimer;
    private int frameTimer;

    /**
     * Per stage, 1 once the first-clear talk has been started, so that talk plays only once.
     * openSave zeroes it when the store already exists.
     */
    private int[] talkStarted;
    /**
     * Talk script count handed to startTalk for each stage, or -1 for none. For example, stage 10
     * starts talk 12 and stage 21 talk 13.
     */
    private int[] stageTalks;

    private byte[] battleState;

    /**
     * Slot 0 counts steps or ticks on the current screen and slot 10 is the target. Loaders and
     * timers compare them for equality, so slot 0 must never step past slot 10.
     */
    private byte[] stateCounters;

    private int saveSlot;

    private RecordStorage saveStore;

    private MenuController menu;

    private RecordStorage configStore;
    /**
     * Which dialog is open. 0 comes from stage 2 on stage select; 1 from key 17 or a shot counter
     * that ran out; 2 from key 14 on stage select; 5 after the player dies; 6 and above are
     * multi-press dialogs. confirmDialog switches on it, and settings[8+offer] and
     * [16+offer] are indexed by it.
     */
    private int offer;
    /**
     * Step of the two-step choice in handleDialogChoice, either 0 or 1.
     */
    private int dialogStep;
    /**
     * Becomes 1 when dialog 5 is confirmed. After that, pool costs are skipped, and cancelling
     * dialog 5 no longer ends the stage.
     */
    private int revived;
    /**
     * Counts ticks between counter refills in regenerateAmmo.
     */
    private int waitTicks;
    /**
     * 1 shows the prompt served by handleBonusInput and freezes the game. -1 after that prompt is
     * accepted, which makes kills score tenfold and adds a clear bonus. 0 otherwise.
     */
    private int bonusState;
    public boolean ammoNoteOpen;
    /**
     * Dialog state: 0 the choice, 1 the menu direction, 2 confirm presses so far, 3 presses
     * needed, 4 the result (1 accepts, -1 cancels). resetDialog restores the starting values.
     */
    private int[] offerState;

    /**
     * Only slot 1 is read here. loadField highlights option 1 when it is 0 and option 2 otherwise.
     */
    private byte[] menuState;
    private int selectedItem;

    /**
     * Row 0 holds four shorts, saved at saveOffsets[4] as two bytes each.
     */
    private short[][] levelBounds;
    private int state;

    /**
     * In-battle menu state. 0 is the highlighted item 1 to 5; 1 the direction this tick; 2 the
     * open page (0 the list, -1 or 1 resume, 2 help, 3 volume, 4 and 5 leave); 3 the text page.
     */
    private byte[] selectState;

    /**
     * State for battle sub-state 4. Slot 1 is the direction pressed; slot 2 is 1 on confirm and -1
     * on back. Both are reset every tick.
     */
    private short[] dialogState;

    private int[] rewardState;

    /**
     * Talk state: 0 the script count; 1 the advance request; 2 the current line starting at 1; 3
     * that line's length; 4 the characters revealed; 5 the talkText index of the script's first
     * line.
     */
    private short[] talkState;

    /**
     * Main menu state. 0 is the highlighted item 1 to 6; 1 the direction this tick; 2 the open
     * page (0 the list, 1 the confirm that wipes the slot, 2 start without wiping, 3 help, 4
     * volume, 5 about, 6 stop); 3 the text page; 4 is 1 while the menu takes input.
     */
    private byte[] optionState;

    /**
     * Per-player timers and flags: 1 charge ticks; 4 attack-pose flag; 5 burst timer; 6 counts
     * toward 16 and shows the hurt pose while they differ; 11 charge level; 15 special timer.
     */
    private short[][] playerAnim;
    /**
     * Per-enemy timers: 4 attack pose; 5 hold; 6 counts toward 16 (hurt pose while they differ); 8
     * wander timer; 9 attack timer; 19 windup, where -1 arms a self-destruct; 20 counted down.
     */
    private short[][] enemyAnim;
    /**
     * Boss timers for bossSprites[0], shared by updateBoss, moveBoss and updateTimers. Examples: 1
     * rest timer, 3 pattern step, 11 step delay, 13 approach cycle, 22 vanish phase of type 3.
     */
    private short[][] bossState;
    /**
     * The single player row, with 31 slots. Besides the common layout: 20 must be negative for
     * action keys; 21 pool; 22 a countdown; 24 speed; 25 health; 26 power; 27 shell table index;
     * 28 fire request; 29 fire cooldown.
     */
    private short[][] playerSprites2;

    private int playerIndex;

    private short[][] dummySprites;
    /**
     * Up to 40 enemies. Besides the common layout: 20 must be 0 for AI; 21 level; 22 missile
     * damage; 23 type; 24 speed; 25 health; 30 chase range; 31 behaviour class; 32 attack range;
     * 33 score.
     */
    private short[][] enemySprites;
    /**
     * Up to 10 homing missiles. Slot 18 is speed, 19 the owning enemy and 20 the lifetime.
     */
    private short[][] missileSprites;
    private byte[][] coverImages;
    /**
     * Up to 50 one-shot effect rows for explosions and blasts. onAnimationEnd kind 7 frees them at
     * their last frame.
     */
    private short[][] effectSprites;
    /**
     * Ten rows animated on the main menu.
     */
    private short[][] mainMenuSprites;
    private short[][] menuPanelSprites;
    /**
     * Up to 30 shells fired by the player and enemies. Slot 18 is direction, 19 speed, 20 shell
     * type, 21 damage and 23 remaining extra hits.
     */
    private short[][] shells;
    private short[][] flashSprites;
    private short[][] gridA;
    private short[][] tileSprites;
    private short[][] bossShots;

    /**
     * Per-row result flags for the boss shots in bossShots: -1 none, 1 hit, 2 left the map.
     * removeBullets clears them each tick.
     */
    private byte[] bossShotFlags;
    /**
     * Per-row result flags for shells: -1 none, 1 hit, 2 out of map, 3 solver hit.
     * resolveShellHits reads and resets them.
     */
    private byte[] shellFlags;

    /**
     * Up to 30 homing bullets from type-1 shells. Slot 21 is damage and slot 22 the target enemy
     * row.
     */
    private short[][] bulletSprites;

    /**
     * Result flags for bulletSprites, handled like the boss shot flags.
     */
    private byte[] bulletFlags;

    /**
     * The boss row, or null on stages without a boss. Many steps test for null to choose between
     * boss play and spawner play.
     */
    private short[][] bossSprites;
    /**
     * Objects read from the npc resource for this stage. Slot 18 is the type code: 25 to 34 are
     * enemy placements, 35 spawners, and the listed solid types take part in drawing and
     * collisions.
     */
    private short[][] npcSprites;
    private short[][] exitSprites;
    private short[][] titleSprites;
    private short[][] menuSprites;
    private short[][] damageSprites;
    /**
     * Tile indices collected during movement. clearPickedTiles erases them from layer 1.
     */
    private ItemList pickedTiles;
    /**
     * One entry per layer-1 tile, set to -1 once that tile has been erased so it is not cleared
     * twice.
     */
    private int[] erasedTiles;
    private byte[] mapRows;
    /**
     * Map width and height in tiles.
     */
    private byte[] mapSize;
    private byte[][] mapBlob;
    private byte[][] layerHeaders;
    private byte[][] layerFrames;
    private byte[][] layerData;
    /**
     * Solid object lookup: 0 is the row in npcSprites, 1 the tile index y*width+x, 2 the width in
     * tiles.
     */
    private short[][] npcIndex;
    /**
     * Depth list of {kind, index, x, y} rows, with positions in pixels, used for drawing and
     * collisions. It is null outside battle, which turns off actor collisions in moveSprite.
     */
    private int[][] drawOrder;
    /**
     * Camera row. Slots 4 to 7 are the visible tile bounds that isInView tests against.
     */
    private short[][] camera;
    /**
     * Passed to the camera calls. updateBattle runs live play only while slot 2 is 0 and slot 3 is
     * 0 or 2.
     */
    private short[] cameraState;

    public String[] talkText;

    public int[] menuInput;

    /**
     * Stage to return to after the bonus stage, or -1. selectNextStage consumes it only after
     * stage 21 is cleared.
     */
    public int pendingStage;

    public int[] battleInput;

    /**
     * Sets every field to its starting value and loads the splash frames. openConfig runs before
     * MenuController is created, and loadConfig then copies the stored record into settings; the
     * first tick runs initIntro.
     */
    public GameScene(MainCanvas view) {
        playerActive = 1;
        enemyCount = 0;
        spawnTimer = 50;
        animFrame = 0;
        killCount = 0;
        totalEnemies = 0;
        spawnCounter = 0;
        talkLines = null;
        introPage = 0;
        endingPage = 0;
        levelUpTimer = 0;
        delayFrames = 0;
        fireHeld = 0;
        backdrop = null;
        idleTimer = 0;
        hitFlash = 0;
        stageFlags = new byte[]{0};
        selfFrame = 0;
        stageIndex = 0;
        scratchInts = new int[]{0, 0};
        stageClear = false;
        moveDeltas = new int[5];
        effectList = null;
        logoImages = null;
        sprites = new Image[41];
        deathTimer = 0;
        frameTimer = 0;
        talkStarted = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Indexed by stage. For example, stage 0 starts talk 0, stage 3 talk 2, and entries of -1
        // start none.
        stageTalks = new int[]{0, 1, -1, 2, -1, 3, -1, 4, -1, 5, 12, 6, -1, 7, -1, 8, -1, 9, -1,
                10, 11, 13};
        saveSlot = 0;
        menu = null;
        offer = 0;
        dialogStep = 0;
        revived = 0;
        waitTicks = 0;
        bonusState = 0;
        ammoNoteOpen = false;
        // Same starting values as resetDialog: choice 0, no direction, no presses, one press
        // needed, no result.
        offerState = new int[]{0, -1, 0, 1, 0};
        menuState = new byte[]{-1, -1, 0, 0, 0, 0};
        selectedItem = -1;
        levelBounds = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        state = 1;
        selectState = new byte[]{1, -1, 0, 0};
        dialogState = new short[]{0, -1, 0, 0, 0, 2, 0};
        rewardState = new int[]{0, 0, 0};
        talkState = new short[]{0, -1, 0, 0, 0, 0};
        optionState = new byte[]{1, -1, 0, 0, 0};
        playerIndex = 0;
        bossShotFlags = null;
        bulletSprites = null;
        bulletFlags = null;
        talkText = null;
        menuInput = new int[]{-1};
        pendingStage = -1;
        battleInput = new int[]{-1};
        stateCounters = new byte[20];
        stateCounters[0] = 0;
        stateCounters[10] = 0;
        this.view = view;
        logoImages = new Image[4];
        int i = 0;
        try {
            // The loop sits inside the try, so the first frame that fails to load also leaves
            // every later frame null.
            for (; i < logoImages.length; i++) {
                logoImages[i] = Image.createImage(new StringBuffer().append("/logo").append(i)
                        .append(".png").toString());
            }
        } catch (Exception e1) {
            // logo frames that fail to load stay null
        }
        keys = new KeyInput("game.key", 171);
        state = GAME_INITIAL;
        keys.setMode((byte) 2);
        openConfig();
        menu = new MenuController(this);
        loadConfig();
    }

    /**
     * Runs one frame: input, then logic, then the counter refill during live battle, then key
     * housekeeping and drawing. Any exception is printed and the rest of the frame abandoned, so
     * one failing frame does not stop later ticks.
     */
    public final void tick() {
        try {
            handleInput();
            update();
            if (state == GAME_BATTLE && battleState[0] == STAGE_BATTLE) {
                regenerateAmmo();
            }
            // Pressed keys are cleared after update, so each press acts in exactly one tick.
            keys.clearPressed();
            keys.tick();
            keys.clearDirection();
            paint();
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Snapshots pressed keys into is[0] and held keys into is[1], then clears the pressed keys at
     * once. Overlays take input before the state, in the same priority order that update and paint
     * use, so only one handler sees a given press.
     */
    private void handleInput() {
        int[] is = {keys.getPressedKeys(), keys.getHeldKeys()};
        keys.clearPressed();
        if (menu.visible) {
            menu.handleInput(is);
            return;
        }
        if (paused) {
            handlePauseInput(is);
            return;
        }
        if (ammoNoteOpen) {
            handleAmmoNoteInput(is);
            return;
        }
        if (bonusState == 1) {
            handleBonusInput(is);
            return;
        }
        switch (state) {
            case GAME_TITLE:
                handleTitleInput(is);
                return;
            case GAME_FIELD:
                handleFieldInput(is);
                return;
            case GAME_STAGESELECT:
                handleStageSelectInput(is);
                return;
            case GAME_TUTORIAL:
                handleTutorialInput(is);
                break;
            case GAME_BATTLE:
                handleBattleInput(is);
                return;
            case GAME_ENDING:
                handleEndingInput(is);
                return;
            default:
                break;
        }
    }

    /**
     * Overlays freeze game logic; only an open menu still updates. Stage loading and battle are
     * wrapped separately, so an exception there skips only the rest of that step.
     */
    private void update() {
        if (menu.visible) {
            menu.update();
            return;
        }
        if (paused) {
            return;
        }
        if (ammoNoteOpen) {
            return;
        }
        if (bonusState == 1) {
            return;
        }
        switch (state) {
            case GAME_INITIAL:
                initIntro();
                return;
            case GAME_INTRO:
                updateIntro();
                return;
            case GAME_WAITING:
                initTitleLoad();
                return;
            case GAME_TITLELOAD:
                updateTitleLoad();
                return;
            case GAME_TITLE:
                updateTitle();
                return;
            case GAME_FIELDLOAD:
                loadField();
                return;
            case GAME_FIELD:
                updateField();
                return;
            case GAME_STAGESELECT:
                updateStageSelect();
                return;
            case GAME_STAGELOAD:
                try {
                    loadStage();
                    return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            case GAME_TUTORIAL:
                updateTutorial();
                break;
            case GAME_BATTLE:
                try {
                    updateBattle();
                    return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            case GAME_ENDING:
                return;
            default:
                break;
        }
    }

    /**
     * Follows the same priority order as update. GAME_INITIAL, GAME_WAITING and GAME_FIELDLOAD
     * have no drawing step.
     */
    private void paint() {
        if (menu.visible) {
            menu.paint();
            return;
        }
        if (paused) {
            paintPause();
            return;
        }
        if (ammoNoteOpen) {
            paintAmmoNote();
            return;
        }
        if (bonusState == 1) {
            paintBonusPrompt();
            return;
        }
        switch (state) {
            case GAME_INTRO:
                paintIntro();
                return;
            case GAME_TITLELOAD:
                paintTitleLoad();
                return;
            case GAME_TITLE:
                paintTitle();
                return;
            case GAME_FIELD:
                paintField();
                return;
            case GAME_STAGESELECT:
                paintStageSelect();
                return;
            case GAME_STAGELOAD:
                paintStageLoad();
                return;
            case GAME_TUTORIAL:
                paintTutorial();
                break;
            case GAME_BATTLE:
                paintBattle();
                return;
            case GAME_ENDING:
                paintEnding();
                return;
            default:
                break;
        }
    }

    /**
     * Arms a 30-tick splash. updateIntro counts from 0 to 30, so the splash shows for 31 ticks.
     */
    private void initIntro() {
        stateCounters[0] = 0;
        stateCounters[10] = 30;
        state = GAME_INTRO;
    }

    private void updateIntro() {
        // On reaching the target, the state moves to GAME_WAITING, whose update immediately arms
        // GAME_TITLELOAD.
        if (stateCounters[0] == stateCounters[10]) {
            stateCounters[0] = 0;
            stateCounters[10] = 10;
            state = GAME_WAITING;
            return;
        }
        stateCounters[0]++;
    }

    private void paintIntro() {
        view.drawSplash(logoImages);
    }

    private void initTitleLoad() {
        stateCounters[0] = 0;
        stateCounters[10] = 10;
        state = GAME_TITLELOAD;
    }

    /**
     * After 10 ticks, opens the title screen with input mode 2.
     */
    private void updateTitleLoad() {
        if (stateCounters[0] == stateCounters[10]) {
            stateCounters[0] = 0;
            stateCounters[10] = 5;
            keys.setMode((byte) 2);
            state = GAME_TITLE;
            return;
        }
        stateCounters[0]++;
    }

    private void paintTitleLoad() {
        view.drawCenteredImage(logoImages);
    }

    /**
     * Key 6 picks volume 1 and key 7 picks 0, setting both the live and the working volume.
     * updateTitle reacts on the next tick.
     */
    private void handleTitleInput(int[] is) {
        if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
            musicVolume = 1;
            savedVolume = 1;
            return;
        }
        if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
            musicVolume = 0;
            savedVolume = 0;
        }
    }

    /**
     * Runs once, on the first tick after the sound choice. It frees the splash frames, allocates
     * every actor pool, and creates the renderer, solver and sound player. It then opens the
     * progress store without resetting any slot, copies record 1 and starts a five-step menu load.
     */
    private void updateTitle() {
        if (musicVolume != -1) {
            stateCounters[0] = 0;
            stateCounters[10] = 5;
            keys.setMode((byte) 0);
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = null;
            }
            createActors();
            renderer = new SpriteManager(this);
            solver = MoveSolver.getInstance();
            sound = new SoundPlayer("NOKIA");
            openSave(-1);
            loadInitData();
            state = GAME_FIELDLOAD;
        }
    }

    private void paintTitle() {
        view.drawSoundPrompt();
    }

    /**
     * Loads the main menu over several ticks; the caller sets the target (3 from stage select, 5
     * otherwise). Step 0 loads the menu images and data. Step 2 places the menu rows, picks the
     * highlighted option and rebuilds the music player. The call after the last step plays music,
     * enables menu input and re-arms the counter to 10 for updateField. For example, with a target
     * of 3 the menu starts on the fourth tick.
     */
    private void loadField() {
        if (stateCounters[0] != stateCounters[10]) {
            if (stateCounters[0] == 0) {
                sprites = loadImages(sprites, "start_animation", imageGroups[15]);
                releaseAnimData(10);
                loadAnimData(10, "start_data", null, 0);
            } else if (stateCounters[0] != 1 && stateCounters[0] == 2) {
                hideAll(mainMenuSprites);
                if (menuState[1] == 0) {
                    optionState[0] = 1;
                } else {
                    optionState[0] = 2;
                }
                SpriteManager.placeSprites(mainMenuSprites, 0, 0, 64, 80, 0, 0, 0, 0);
                sound.closePlayer(music);
                sound.loadSound(0, "sound");
                music = sound.createPlayer(sound.getSound(0), "mid", 1);
            }
            stateCounters[0]++;
            return;
        }
        sound.play(music, musicVolume);
        optionState[4] = 1;
        stateCounters[0] = 0;
        stateCounters[10] = 10;
        state = GAME_FIELD;
    }

    /**
     * Acts only while optionState[4] is 1. On the list, key 6 opens the highlighted page and
     * prepares it: the volume page selects item 0, and help and about wrap their text. Pages 3, 4
     * and 5 record directions for updateField. Page 1 handles the wipe confirmation itself.
     */
    private void handleFieldInput(int[] is) {
        if (optionState[4] == 1) {
            if (optionState[2] == 0) {
                if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                    optionState[2] = optionState[0];
                    if (optionState[2] == 4) {
                        selectedItem = 0;
                    } else if (optionState[2] == 3) {
                        textOptions = GameData.wrapText(helpText, 6, 7);
                    } else if (optionState[2] == 5) {
                        textOptions = null;
                        textOptions = GameData.wrapText(aboutText, 6, 16);
                    }
                }
                if (keys.getMenuDirection() != -1) {
                    optionState[1] = (byte) keys.getMenuDirection();
                    return;
                }
            } else if (optionState[2] == 1) {
                keys.setMode((byte) 2);
                if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                    keys.setMode((byte) 0);
                    optionState[2] = 0;
                    optionState[3] = 0;
                    return;
                }
                // Confirming the wipe resets the menu and turns off its input. It overwrites this
                // save slot with defaults and zeroes and saves initData, so the tutorial plays
                // again. Finally it sets the counter equal to its target so updateField proceeds
                // on the next tick.
                if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                    stageIndex = 0;
                    optionState[0] = 1;
                    optionState[1] = -1;
                    optionState[2] = 0;
                    optionState[3] = 0;
                    optionState[4] = 0;
                    openSave(saveSlot);
                    for (int i = 0; i < initData.length; i++) {
                        initData[i] = 0;
                    }
                    saveRecord(1, initData);
                    keys.setMode((byte) 0);
                    stateCounters[0] = stateCounters[10];
                    return;
                }
            } else if (optionState[2] == 3) {
                if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                    // Leaving help also hides the rows in titleSprites.
                    for (int i = 0; i < titleSprites.length; i++) {
                        titleSprites[i][11] = -1;
                    }
                    optionState[2] = 0;
                    optionState[3] = 0;
                }
                if (keys.getMenuDirection() != -1) {
                    optionState[1] = (byte) keys.getMenuDirection();
                    return;
                }
            } else if (optionState[2] == 4) {
                if (keys.getMenuDirection() != -1) {
                    optionState[1] = (byte) keys.getMenuDirection();
                }
                // Key 7 discards the edited volume; key 6 applies it and restarts the music at
                // that volume.
                if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                    optionState[2] = 0;
                    savedVolume = musicVolume;
                    optionState[3] = 0;
                    return;
                }
                if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                    optionState[2] = 0;
                    optionState[3] = 0;
                    musicVolume = savedVolume;
                    sound.play(music, musicVolume);
                    return;
                }
            } else if (optionState[2] == 5) {
                if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                    optionState[2] = 0;
                    optionState[3] = 0;
                }
                if (keys.getMenuDirection() != -1) {
                    optionState[1] = (byte) keys.getMenuDirection();
                }
            }
        }
    }

    /**
     * Animates the menu rows, then applies the direction recorded by input. On the list, left and
     * right wrap through items 1 to 6. On the volume page, left and right change the working volume
     * within 0 to 4. On text pages, up and down wrap through the pages. Nothing here advances
     * stateCounters[0], so the menu ends only when page 1 or 2 makes it equal to the target.
     */
    private void updateField() {
        for (int i = 0; i < mainMenuSprites.length; i++) {
            if (mainMenuSprites[i][11] != -1) {
                onAnimationEnd(mainMenuSprites, i, 13);
            }
        }
        if (optionState[4] == 1) {
            if (optionState[2] != 1) {
                // Page 2 keeps the save as it is: it resets the menu, frees the menu assets and
                // jumps the counter to the target.
                if (optionState[2] == 2) {
                    optionState[0] = 1;
                    optionState[1] = -1;
                    optionState[2] = 0;
                    optionState[3] = 0;
                    optionState[4] = 0;
                    sprites[38] = null;
                    releaseAnimData(10);
                    keys.setMode((byte) 0);
                    stateCounters[0] = stateCounters[10];
                } else if (optionState[2] == 0) {
                    // For example, left on item 1 moves to item 6, and right on item 6 moves to
                    // item 1.
                    if (optionState[1] == 2) {
                        if (optionState[0] == 1) {
                            optionState[0] = 6;
                        } else {
                            optionState[0]--;
                        }
                    } else if (optionState[1] == 3) {
                        if (optionState[0] == 6) {
                            optionState[0] = 1;
                        } else {
                            optionState[0]++;
                        }
                    }
                } else if (optionState[2] != 3 && optionState[2] != 5) {
                    if (optionState[2] == 4) {
                        if (optionState[1] == 2) {
                            // The volume never leaves 0 to 4; at 4, a right press leaves it at 4.
                            savedVolume = savedVolume - 1 < 0 ? savedVolume : savedVolume - 1;
                        } else if (optionState[1] == 3) {
                            savedVolume = savedVolume + 1 > 4 ? savedVolume : savedVolume + 1;
                        }
                        System.out.println(new StringBuffer().append("temp_volume_value ").append(savedVolume).toString());
                    } else if (optionState[2] != 5 && optionState[2] == 6) {
                        view.stopped = true;
                    }
                } else if (optionState[1] == 0) {
                    // Reached only on pages 3 and 5. Up from page 0 wraps to the last text page,
                    // and down past the last page wraps to 0.
                    optionState[3] = optionState[3] - 1 < 0 ? (byte) (textOptions.length - 1) : (byte) (optionState[3] - 1);
                } else if (optionState[1] == 1) {
                    optionState[3] = optionState[3] + 1 >= textOptions.length ? (byte) 0 : (byte) (optionState[3] + 1);
                }
            }
            optionState[1] = -1;
        }
        if (stateCounters[0] != stateCounters[10]) {
            return;
        }
        if (stateCounters[0] == stateCounters[10]) {
            // Loads the slot and its experience threshold, then the text used on stage select and
            // in talk scenes.
            loadSlot(saveSlot);
            loadExp(scoreArray, scoreBytes);
            talkLines = GameData.splitLines(GameData.readText("stage_talk_str.txt"));
            talkText = GameData.splitLines(GameData.readText("talk_str.txt"));
            // The first line is used without its first character.
            talkText[0] = talkText[0].substring(1);
            initData = saveStore.getRecord(1);
            // initData[0] stays 0 until the tutorial has been finished once. A fresh or wiped save
            // therefore goes to the tutorial pages, with a 20-tick wait on the last one.
            if (initData[0] == 0) {
                stateCounters[0] = 0;
                stateCounters[10] = 20;
                sprites[38] = null;
                state = GAME_TUTORIAL;
                keys.setMode((byte) 2);
                return;
            }
            sprites[38] = null;
            selectNextStage();
            state = GAME_STAGESELECT;
        }
    }

    private void paintField() {
        view.drawMenuPage(sprites, imageGroups, menuFrames, spriteTableB, objData, mainMenuSprites, titleSprites,
                menuPoses, menuAnimations, actorSpriteA, actorSpriteB, actorSpriteC, actorSpriteD, optionState,
                savedVolume, selectedItem, textOptions);
    }

    /**
     * Builds a stage over five steps (callers set the target to 5), then starts music, sets input
     * mode 4 and enters battle. Later steps depend on earlier ones. Tile shapes need the tileset
     * from step 1. Tile flags and objects need the map from step 0. Step 4 needs the enemyTypes
     * built in step 3.
     */
    private void loadStage() {
        if (stateCounters[0] != stateCounters[10]) {
            if (stateCounters[0] == 0) {
                loadMap(stageIndex);
                erasedTiles = new int[layerData[1].length];
                sprites[38] = null;
                backdrop = null;
                sprites[17] = loadImage(sprites[17], "vision_animation", 0);
            } else if (stateCounters[0] == 1) {
                // Stages 0-10 use the first tileset and object images; stages 11-21 use the second
                // set plus a backdrop image.
                if (stageIndex < 11) {
                    sprites[16] = loadImage(sprites[16], "map_img_1");
                    sprites[18] = loadImage(sprites[18], "npc_animation_1");
                } else if (stageIndex < 22) {
                    sprites[16] = loadImage(sprites[16], "map_img_2");
                    sprites[19] = loadImage(sprites[19], "npc_animation_2");
                    backdrop = loadImage(backdrop, "bg_map_img", 0);
                }
                sound.closePlayer(music);
                sound.loadSound(0, "sound");
                music = sound.createPlayer(sound.getSound(0), "mid", -1);
            } else if (stateCounters[0] == 2) {
                buildTileShapes(sprites[16]);
                battleState[0] = STAGE_BATTLE;
                initPlayer(playerSprites2, playerIndex, 0, 0, 0);
                // Stages 10 and 21 load boss graphics and data and create bossSprites; other
                // stages clear the boss image slots.
                if (stageIndex == 10) {
                    System.out.println("init boss ");
                    sprites = loadImages(sprites, "boss_3_animation", imageGroups[16]);
                    loadAnimData(5, "boss_3_data", new int[]{3}, 0);
                    initBoss(3);
                } else if (stageIndex == 21) {
                    sprites = loadImages(sprites, "boss_4_animation", imageGroups[17]);
                    loadAnimData(5, "boss_4_data", new int[]{4}, 0);
                    initBoss(4);
                } else {
                    sprites[37] = null;
                    sprites[39] = null;
                }
                // buildTileFlags also fills directionTables, which every movement call reads.
                tileData = buildTileFlags(tileData, layerFrames);
            } else if (stateCounters[0] == 3) {
                sprites[23] = loadImage(sprites[23], "explode_animation", 0);
                loadAnimData(7, "explode_data", null, 0);
                loadAnimData(17, "bullet_data", null, 0);
                loadAnimData(6, "npc_data", null, 0);
                // loadNpcs also refills exitSprites. initNpcs then needs mapSize from step 0 to
                // index the solid objects.
                npcSprites = loadNpcs(npcSprites, "npc", stageIndex);
                delayFrames = 50;
                stageClear = false;
                spawnTimer = 0;
                spawnCounter = 0;
                initNpcs();
                enemyCount = 0;
                // Enemies are hidden before spawnInitialEnemies, so only this stage's placements
                // are live. That call also builds the enemyTypes that step 4 reads.
                hideAll(enemySprites);
                spawnInitialEnemies();
            } else if (stateCounters[0] == 4) {
                // For example, selfFrame 3 loads image entry 1 and self_2_2_data, while selfFrame
                // 0 loads entry 0 and self_1_1_data.
                sprites[0] = loadImage(sprites[0], "self_animation", selfFrame / 2);
                loadAnimData(4, new StringBuffer().append("self_").append(selfFrame / 2 + 1).append("_")
                        .append(selfFrame % 2 + 1).append("_data").toString(), new int[]{selfFrame}, 0);
                // On boss stages, enemy images and enemyTypeIds are not loaded; updateTimers reads
                // enemyTypeIds only when bossSprites is null.
                if (bossSprites != null) {
                    hideAll(enemySprites);
                    loadVisionImages();
                    killCount = 0;
                    countEnemies();
                    revived = 0;
                } else {
                    killCount = 0;
                    countEnemies();
                    loadEnemyImages();
                    loadVisionImages();
                    revived = 0;
                    enemyTypeIds = new int[enemyTypes.size()];
                    for (int i = 0; i < enemyTypes.size(); i++) {
                        enemyTypeIds[i] = (Integer) enemyTypes.elementAt(i);
                    }
                    // Bubble sort into ascending order; for example {4, 0, 3} becomes {0, 3, 4}.
                    // One data file per type is then loaded into animation slot 3.
                    for (int i = 0; i < enemyTypeIds.length; i++) {
                        for (int j = 0; j < enemyTypeIds.length - 1; j++) {
                            if (enemyTypeIds[j] > enemyTypeIds[j + 1]) {
                                int swap = enemyTypeIds[j + 1];
                                enemyTypeIds[j + 1] = enemyTypeIds[j];
                                enemyTypeIds[j] = swap;
                            }
                        }
                    }
                    releaseAnimData(3);
                    for (int i = 0; i < enemyTypeIds.length; i++) {
                        loadAnimData(3, new StringBuffer().append("").append(enemyTypeIds[i]).toString(),
                                enemyTypeIds, 9);
                    }
                }
                // The camera is set up last, once the player's spawn position and the map size
                // exist.
                renderer.initCamera(1, playerSprites2[playerIndex], camera, mapSize, cameraState,
                        layerHeaders, playerSprites2, effectList);
            }
            stateCounters[0]++;
            return;
        }
        // Reached on the call after the last step.
        sound.play(music, musicVolume);
        keys.setMode((byte) 4);
        state = GAME_BATTLE;
        stateCounters[0] = 0;
    }

    private void paintStageLoad() {
        view.onLoadProgress(stateCounters[0], stateCounters[10]);
    }

    /**
     * Unpacks one map record, located through GameData.findIndex in mapIndexTable. The record
     * holds 2 size bytes, then a count byte and that many row bytes. Each of the two layers
     * follows with a 6-byte header, a count byte with count*4 frame bytes, and header[2]*header[3]
     * data bytes. For example, a header with 20 and 15 gives 300 data bytes. The pack is read
     * again on every call because mapBlob is dropped at the end.
     */
    private void loadMap(int index) {
        int mapIndex = GameData.findIndex(mapIndexTable, 0, index);
        if (mapBlob == null) {
            mapBlob = GameData.loadPack(mapBlob, "map");
        }
        mapSize = new byte[2];
        System.arraycopy(mapBlob[mapIndex], 0, mapSize, 0, mapSize.length);
        int offset = 0 + mapSize.length;
        mapRows = new byte[mapBlob[mapIndex][offset++]];
        System.arraycopy(mapBlob[mapIndex], offset, mapRows, 0, mapRows.length);
        offset += mapRows.length;
        layerHeaders = new byte[2][];
        layerFrames = new byte[2][];
        layerData = new byte[2][];
        for (int layer = 0; layer < 2; layer++) {
            layerHeaders[layer] = new byte[6];
            System.arraycopy(mapBlob[mapIndex], offset, layerHeaders[layer], 0, layerHeaders[layer].length);
            // Header bytes 4 and 5 are set to 16 whatever the record holds.
            layerHeaders[layer][4] = 16;
            layerHeaders[layer][5] = 16;
            offset += layerHeaders[layer].length;
            layerFrames[layer] = new byte[mapBlob[mapIndex][offset++] * 4];
            System.arraycopy(mapBlob[mapIndex], offset, layerFrames[layer], 0, layerFrames[layer].length);
            offset += layerFrames[layer].length;
            layerData[layer] = new byte[layerHeaders[layer][2] * layerHeaders[layer][3]];
            System.arraycopy(mapBlob[mapIndex], offset, layerData[layer], 0, layerData[layer].length);
            offset += layerData[layer].length;
        }
        mapBlob = null;
    }

    /**
     * Cuts the tileset into 16x16 cells in row order and stores each one as {x, y, 16, 16} in
     * tileShapes. For example, a 64x32 image gives four cells per row and two rows, eight cells in
     * all, with cell 4 at (0, 16). A null image leaves tileShapes unchanged.
     */
    private void buildTileShapes(Image image) {
        if (image != null) {
            int rowLength = image.getWidth() / 16 * 4;
            short[] shapes = new short[rowLength * (image.getHeight() / 16)];
            shapes[0] = 0;
            shapes[1] = 0;
            shapes[2] = 16;
            shapes[3] = 16;
            int y = 0;
            if (shapes.length > 4) {
                for (int k = 4; k < shapes.length; k++) {
                    // k walks every short, but only multiples of 4 start a cell. A multiple of the
                    // row length starts a new row at x 0, 16 pixels lower.
                    if (k % rowLength == 0) {
                        y += 16;
                        shapes[k] = 0;
                        shapes[k + 1] = (short) y;
                        shapes[k + 2] = 16;
                        shapes[k + 3] = 16;
                    } else if (k % 4 == 0) {
                        shapes[k] = (short) (shapes[k - 4] + 16);
                        shapes[k + 1] = (short) y;
                        shapes[k + 2] = 16;
                        shapes[k + 3] = 16;
                    }
                }
            }
            int source = 0;
            tileShapes = new short[shapes.length / 4][4];
            for (int row = 0; row < tileShapes.length; row++) {
                for (int col = 0; col < tileShapes[row].length; col++) {
                    tileShapes[row][col] = shapes[source];
                    source++;
                }
            }
        }
    }

    /**
     * Chooses the stage to show. While stage 21 is uncleared: if stage 10 is not yet unlocked, it
     * picks the first stage 0-10 not yet unlocked; otherwise it picks the first uncleared stage
     * 11-21. For example, unlock bytes 1, 1, 0 select stage 2. After stage 21 is cleared, the
     * current stage is kept unless pendingStage holds one.
     */
    private void selectNextStage() {
        if (clearBytes[10] == 0) {
            if (unlockBytes[10] == 0) {
                for (int i = 0; i < 11; i++) {
                    if (unlockBytes[i] == 0) {
                        stageIndex = i;
                        return;
                    }
                }
                return;
            }
            for (int i = 11; i <= 21; i++) {
                if (clearBytes[i - 11] == 0) {
                    stageIndex = i;
                    return;
                }
            }
            return;
        }
        if (pendingStage != -1) {
            stageIndex = pendingStage;
            pendingStage = -1;
        }
    }

    /**
     * Key 6 on stage 2 opens dialog 0 while settings[0] is not negative; any other key 6 press
     * starts a five-step stage load. Key 7 returns to the main menu with a three-step load. Key 14
     * opens the bonus prompt if settings[2] is nonzero, and dialog 2 otherwise. A direction is
     * stored in menuInput for updateStageSelect.
     */
    private void handleStageSelectInput(int[] is) {
        if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
            if (stageIndex == 2 && settings[0] >= 0 && settings[0] != -1) {
                keys.setMode((byte) 0);
                menu.open();
                offer = 0;
            } else {
                stateCounters[0] = 0;
                stateCounters[10] = 5;
                state = GAME_STAGELOAD;
                menuInput[0] = -1;
            }
        } else if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
            stateCounters[0] = 0;
            stateCounters[10] = 3;
            state = GAME_FIELDLOAD;
            battleInput[0] = -1;
        } else if ((is[0] & KeyInput.keyMasks[BUTTON_ZERO]) != 0) {
            if (settings[2] != 0) {
                bonusState = 1;
                return;
            }
            keys.setMode((byte) 0);
            menu.open();
            offer = 2;
            return;
        }
        if (keys.getMenuDirection() != -1) {
            menuInput[0] = keys.getMenuDirection();
        }
    }

    /**
     * Clamps the stage to 0-21. Left always moves back one. Right moves on only if the current
     * stage is done: unlockBytes[stage] for 0-10, clearBytes[stage-11] for 11-20. For example, at
     * stage 4 with unlockBytes[4] at 0, a right press is ignored.
     */
    private void updateStageSelect() {
        statsMode = 0;
        animFrame = animFrame + 1 > 3 ? 0 : animFrame + 1;
        if (stageIndex > 21) {
            stageIndex = 21;
        } else if (stageIndex < 0) {
            stageIndex = 0;
        }
        if (menuInput[0] == 2) {
            if (stageIndex > 0) {
                stageIndex--;
            }
        } else if (menuInput[0] == 3 && stageIndex < 21) {
            if (stageIndex < 11) {
                if (unlockBytes[stageIndex] == 1) {
                    stageIndex++;
                }
            } else if (clearBytes[stageIndex - 11] == 1) {
                stageIndex++;
            }
        }
        menuInput[0] = -1;
    }

    private void paintStageSelect() {
        view.drawLevelIntro(stageIndex, talkLines, saveBuffer);
    }

    /**
     * In sub-state 0 (live play), key 7 opens the in-battle menu and key 6 its second page; both
     * stop the music and hide the menu rows. The other sub-states feed the prompt, the talk scene
     * and the menu pages.
     */
    private void handleBattleInput(int[] is) {
        if (battleState[0] == STAGE_BATTLE) {
            if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                battleState[0] = 1;
                SoundPlayer.stopPlayer(music);
                keys.setMode((byte) 0);
                for (int i = 0; i < menuSprites.length; i++) {
                    menuSprites[i][11] = -1;
                }
                return;
            }
            if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                textOptions = null;
                battleState[0] = 2;
                selectState[0] = 0;
                SoundPlayer.stopPlayer(music);
                keys.setMode((byte) 0);
                hideAll(menuSprites);
                return;
            }
            // Action keys work only while the player is controllable, not during the death
            // sequence, while slot 20 is negative, and while no special attack is running.
            if (playerActive != 0) {
                if (deathTimer != 0) {
                    return;
                }
                if (playerSprites2[playerIndex][20] < 0) {
                    if (playerAnim[playerIndex][15] != 0) {
                        return;
                    }
                    // The fire action starts a charge; updateCharge turns the hold length into a
                    // shot request.
                    if (keys.getFireAction() != -1) {
                        playerSprites2[playerIndex][28] = 1;
                    } else if ((is[0] & KeyInput.keyMasks[23]) != 0) {
                        if (playerAnim[playerIndex][15] == 0 && playerSprites2[playerIndex][21] - 60 >= 0) {
                            if (revived != 1) {
                                playerSprites2[playerIndex][21] -= 60;
                            }
                            playerAnim[playerIndex][15] = 15;
                            playerSprites2[playerIndex][22] = 15;
                        }
                    } else if ((is[0] & KeyInput.keyMasks[21]) != 0) {
                        if (playerAnim[playerIndex][5] == 0 && playerSprites2[playerIndex][21] - 50 >= 0) {
                            if (revived != 1) {
                                playerSprites2[playerIndex][21] -= 50;
                            }
                            int[] durations = {10, 30, 40, 50, 60, 35, 40, 45, 50, 55, 60};
                            playerAnim[playerIndex][5] = (short) durations[itemFlags[0]];
                            playerSprites2[playerIndex][22] = playerAnim[playerIndex][5];
                        }
                    } else if ((is[0] & KeyInput.keyMasks[17]) != 0 && settings[1] != -1) {
                        menu.open();
                        keys.setMode((byte) 0);
                        offer = 1;
                        ammoNoteOpen = true;
                        playerAnim[playerIndex][5] = 0;
                        playerSprites2[playerIndex][21] = playerStats[1];
                    }
                    // Movement is read in the same tick as any action, so firing and walking
                    // combine. paintBattle clears the request after drawing, so it acts for one
                    // tick per read.
                    if (keys.getMoveDirection() != -1) {
                        playerAnim[playerIndex][8] = 100;
                        playerSprites2[playerIndex][19] = (short) keys.getMoveDirection();
                        return;
                    }
                }
            }
        } else if (battleState[0] == 4) {
            // Both outputs of sub-state 4 are cleared every tick before being set again.
            dialogState[1] = -1;
            dialogState[2] = 0;
            if (keys.getMenuDirection() != -1) {
                dialogState[1] = (short) keys.getMenuDirection();
            }
            if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                dialogState[2] = 1;
                return;
            }
            if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                dialogState[2] = -1;
                return;
            }
        } else if (battleState[0] == 5) {
            // During a talk scene, any key requests the next part of the text.
            if (is[0] != 0) {
                talkState[1] = 1;
                return;
            }
        } else if (battleState[0] == 1) {
            if (selectState[2] == 0) {
                if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                    selectState[2] = selectState[0];
                    if (selectState[2] == 3) {
                        selectedItem = 0;
                    }
                    if (selectState[2] == 2) {
                        textOptions = GameData.wrapText(helpText, 6, 7);
                    }
                } else if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                    selectState[2]--;
                }
                if (keys.getMenuDirection() != -1) {
                    selectState[1] = (byte) keys.getMenuDirection();
                    return;
                }
            } else if (selectState[2] == 2) {
                if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                    selectState[2] = 0;
                    selectState[3] = 0;
                }
                if (keys.getMenuDirection() != -1) {
                    selectState[1] = (byte) keys.getMenuDirection();
                    return;
                }
            } else if (selectState[2] == 3) {
                // On the volume page, key 7 discards the edit; key 6 applies it and restarts the
                // music.
                if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                    selectState[3] = 0;
                    selectState[2] = 0;
                    savedVolume = musicVolume;
                } else if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                    System.out.println(new StringBuffer().append("volume_value").append(musicVolume).toString());
                    selectState[3] = 0;
                    selectState[2] = 0;
                    musicVolume = savedVolume;
                    sound.play(music, musicVolume);
                }
                if (keys.getMenuDirection() != -1) {
                    selectState[1] = (byte) keys.getMenuDirection();
                    return;
                }
            }
        } else if (battleState[0] == 2 && (is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
            battleState[0] = STAGE_BATTLE;
            selectState[0] = 1;
            selectState[1] = -1;
            selectState[2] = 0;
            selectState[3] = 0;
            textOptions = null;
            hideAll(menuSprites);
            sound.play(music, musicVolume);
            keys.setMode((byte) 4);
        }
    }

    /**
     * Runs live play only while cameraState[2] is 0 and cameraState[3] is 0 or 2. The order of
     * steps matters because each one reads what earlier steps wrote this tick. Sub-state 5
     * advances the talk text and sub-state 1 runs the menu.
     */
    private void updateBattle() {
        if (battleState[0] == STAGE_BATTLE) {
            // The first time live play runs on a stage that is not yet done, its talk script
            // starts. talkStarted keeps it from repeating, and startTalk switches to sub-state 5.
            if (cameraState[2] == 0 && (cameraState[3] == 0 || cameraState[3] == 2)) {
                stageUnfinished = false;
                if (stageIndex < 11) {
                    if (unlockBytes[stageIndex] == 0) {
                        stageUnfinished = true;
                    }
                } else if (clearBytes[stageIndex - 11] == 0) {
                    stageUnfinished = true;
                }
                if (stageUnfinished && talkStarted[stageIndex] == 0) {
                    if (stageTalks[stageIndex] != -1) {
                        startTalk(talkScripts, talkText, talkState, (short) stageTalks[stageIndex]);
                    }
                    talkStarted[stageIndex] = 1;
                }
                // Charge and animation ends come before attacks, so a shot released this tick uses
                // the level just computed, and poses that ended this tick are already cleared.
                updateCharge(playerSprites2, playerAnim, playerIndex);
                for (int i = 0; i < effectSprites.length; i++) {
                    if (effectSprites[i][11] != -1) {
                        onAnimationEnd(effectSprites, i, 7);
                    }
                }
                onAnimationEnd(playerSprites2, playerIndex, 4);
                for (int i = 0; i < enemySprites.length; i++) {
                    if (enemySprites[i][11] != -1) {
                        onAnimationEnd(enemySprites, i, 3);
                    }
                }
                if (bossSprites != null) {
                    for (int i = 0; i < bossSprites.length; i++) {
                        if (bossSprites[i][11] != -1) {
                            onAnimationEnd(bossSprites, i, 5);
                        }
                    }
                }
                // Shell flags set during the previous tick's updateShells are acted on here,
                // before new shells fire, and are then reset.
                resolveShellHits(shellFlags, shells);
                // The player attacks as kind 4 and each active enemy as kind 3, all firing into
                // the shared shells pool.
                updateAttack(playerIndex, playerSprites2, shells, playerAnim, (byte) 4);
                for (int i = 0; i < enemySprites.length; i++) {
                    if (enemySprites[i][11] != -1) {
                        updateAttack(i, enemySprites, shells, enemyAnim, (byte) 3);
                    }
                }
                updateShells();
                // Homing bullets and boss shots are removed in the same tick they are flagged;
                // shells wait for resolveShellHits on the next tick.
                updateBullets(bulletSprites, bulletFlags);
                removeBullets(bulletFlags, bulletSprites);
                // Boss attacks start from the boss position plus an offset: 20,-7 for type 3,
                // 50,-40 for type 4, and 50,0 otherwise.
                if (bossSprites != null && bossSprites[0][11] != -1) {
                    int offsetX = 50;
                    int offsetY = 0;
                    if (bossSprites[0][20] == 3) {
                        offsetX = 20;
                        offsetY = -7;
                    } else if (bossSprites[0][20] == 4) {
                        offsetY = -40;
                    }
                    for (int i = 0; i < bossAttackFlags.length; i++) {
                        renderer.bossAttack(i, bossShots, bossAttackFlags, bossSprites[0][12], bossSprites[0][13],
                                bossSprites[0][14] + offsetX, bossSprites[0][15] + offsetY);
                    }
                }
                updateBossShots(bossShots, bossShotFlags);
                removeBullets(bossShotFlags, bossShots);
                // While a burst runs (playerAnim[5] above 0), neither enemies nor the player move.
                if (playerAnim[playerIndex][5] <= 0) {
                    // Only rows 0 to 9 of enemySprites get AI and movement here.
                    for (int i = 0; i < 10; i++) {
                        updateEnemyAi(enemySprites[i], layerHeaders, layerFrames, layerData, mapSize,
                                directionTables[0], (byte) i, (byte) 0);
                    }
                    for (int i = 0; i < playerSprites2.length; i++) {
                        if (i == playerIndex) {
                            // When menuIndex is 5, the player moves with direction set 1 on layer
                            // 1 instead of set 0 on layer 0.
                            if (menuIndex != 5) {
                                updatePlayerMove(playerSprites2, layerHeaders, layerFrames, layerData, mapSize,
                                        directionTables[0], playerIndex, (byte) 0);
                            } else {
                                updatePlayerMove(playerSprites2, layerHeaders, layerFrames, layerData, mapSize,
                                        directionTables[1], playerIndex, (byte) 1);
                            }
                        }
                    }
                }
                updateHoming(missileSprites);
                if (bossSprites != null && bossSprites[0][11] != -1) {
                    updateBoss(bossSprites, bossState);
                    moveBoss(bossSprites[0], (byte) 0);
                }
                SpriteManager.shakeView(hitFlash, camera);
                // The camera follows the player when playerActive is 1 and enemySprites[0] when it
                // is 0.
                if (playerActive == 1) {
                    renderer.updateCamera(0, playerSprites2[0], mapSize[0], mapSize[1], camera, 128, 160,
                            (byte) 0, (byte) 0, 0, moveDeltas, mapSize, cameraState, null);
                } else if (playerActive == 0) {
                    renderer.updateCamera(playerIndex, enemySprites[0], mapSize[0], mapSize[1], camera, 128,
                            160, (byte) 0, (byte) 0, 2, moveDeltas, mapSize, cameraState, coverImages[0]);
                }
                renderer.autoPilot = 1;
                renderer.tickCooldown();
                clearPickedTiles(pickedTiles, layerData);
                updateAnimations(playerAnim, enemyAnim, playerSprites2, enemySprites);
                SpriteManager.updateDamageNumbers(damageSprites);
                checkStageState();
                // The draw order is rebuilt after all movement, so drawing and the next tick's
                // actor collisions see current positions.
                buildDrawOrder();
                sortDrawOrder();
                updateTimers();
                return;
            }
        } else {
            if (battleState[0] == 4) {
                return;
            }
            // Each advance request reveals 20 more characters. Once the reveal would reach the
            // line length, the next line starts, and after the script's last line the scene ends
            // and play resumes. For example, a 45-character line takes three requests: 0 to 20, 20
            // to 40, then the next line.
            if (battleState[0] == 5) {
                if (talkState[1] == 1) {
                    if (talkState[4] + 20 >= talkState[3]) {
                        if (talkState[2] == talkScripts[talkState[0]].length - 1) {
                            talkState[0] = -1;
                            talkState[1] = -1;
                            talkState[2] = -1;
                            talkState[3] = 0;
                            talkState[4] = 0;
                            talkState[5] = 0;
                            battleState[0] = STAGE_BATTLE;
                            keys.setMode((byte) 4);
                        } else {
                            talkState[2]++;
                            // The line's text sits at talkState[5] plus the line number minus one.
                            talkState[3] = (short) talkText[talkState[5] + talkState[2] - 1].length();
                            talkState[4] = 0;
                        }
                    } else {
                        talkState[4] += 20;
                    }
                }
                talkState[1] = -1;
                return;
            }
            if (battleState[0] == 1) {
                updateBattleMenu();
            }
        }
    }

    /**
     * Sub-states 0 and 3 draw the battle. Sub-state 4 draws nothing, 5 draws the talk scene, and 1
     * and 2 draw the menu with page flag 0 or 1. Stage 21 fills the screen with one colour instead
     * of drawing the map.
     */
    private void paintBattle() {
        if (battleState[0] != STAGE_BATTLE && battleState[0] != 3) {
            if (battleState[0] == 4) {
                return;
            }
            if (battleState[0] == 5) {
                view.drawStoryText(talkScripts, talkText, talkState);
                return;
            }
            if (battleState[0] == 1) {
                view.drawBattleMenu(sprites, imageGroups, menuPanelSprites, spriteTableB, menuSprites, selectState,
                        actorSpriteA, actorSpriteB, 0, savedVolume, selectedItem, textOptions, scoreArray, scoreBytes,
                        playerStats);
                return;
            }
            if (battleState[0] == 2) {
                view.drawBattleMenu(sprites, imageGroups, menuPanelSprites, spriteTableB, menuSprites, selectState,
                        actorSpriteA, actorSpriteB, 1, savedVolume, selectedItem, textOptions, scoreArray, scoreBytes,
                        playerStats);
            }
            return;
        }
        try {
            if (stageIndex == 21) {
                if (stageIndex == 21) {
                    view.fillScreen(198945);
                }
                paintBattleScene();
            } else {
                view.drawMap(sprites, imageGroups, tileShapes, camera, layerHeaders, layerFrames, layerData,
                        battleState, pickedTiles, backdrop);
                paintBattleScene();
            }
            // Clearing the requested move and fire after drawing makes each read of input act for
            // one tick only.
            stopActor(playerSprites2[playerIndex]);
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Draws in layer order: full-screen flashes for a running special or burst, map objects,
     * depth-sorted actors, homing bullets, boss shots, the boss bar, effects, missiles, damage
     * numbers, the HUD and the shot counter.
     */
    private void paintBattleScene() {
        if (playerAnim[playerIndex][15] > 0) {
            view.flashScreen(playerAnim[playerIndex][15], 3);
        }
        if (playerAnim[playerIndex][5] != 0) {
            view.flashScreen(playerAnim[playerIndex][5], 61);
        }
        view.drawGroundMarks(sprites, imageGroups, npcFrames, npcSprites, npcPoses, npcAnimations, camera);
        view.drawLayers(sprites, imageGroups, playerFrames, enemyFrames, npcFrames, bossFrames, shotFrames,
                playerSprites2, enemySprites, npcSprites, shells, bossSprites, playerPoses, playerAnimations, enemyPoses,
                enemyAnimations, npcPoses, npcAnimations, bossPoses, bossAnimations, shotPoses, shotAnimations, drawOrder,
                camera);
        if (bulletSprites != null) {
            view.drawShots(sprites, imageGroups, shotFrames, shotPoses, shotAnimations, bulletSprites, camera);
        }
        if (bossShots != null) {
            view.drawShots(sprites, imageGroups, shotFrames, shotPoses, shotAnimations, bossShots, camera);
        }
        if (bossSprites != null) {
            // Boss health is stored as slot 22 times 10000 plus slot 23 and shown against the
            // maximum from bossHp for its type.
            view.drawProgressBar(bossSprites[0][22] * 10000 + bossSprites[0][23],
                    bossHp[bossSprites[0][20] - 1][0]);
        }
        for (int i = 0; i < effectSprites.length; i++) {
            if (effectSprites[i][11] != -1) {
                view.drawEffect(sprites, imageGroups, shotFrames, explosionFrames, i, effectSprites, shotPoses,
                        shotAnimations, explosionPoses, explosionAnimations, camera);
            }
        }
        if (missileSprites != null) {
            for (int i = 0; i < missileSprites.length; i++) {
                if (missileSprites[i][11] != -1) {
                    view.drawMissile(i, missileSprites, sprites, imageGroups, shotFrames, shotPoses, shotAnimations,
                            camera);
                }
            }
        }
        view.drawDamageNumbers(damageSprites, camera);
        view.drawHud(playerSprites2, scoreBytes, playerStats, playerIndex, scoreArray, scratchInts, camera,
                idleTimer, stageClear, levelUpTimer, deathTimer);
        // The counter is drawn as unlimited when settings[1] is -1. Otherwise its count is
        // settings[3]*100 plus settings[1].
        int unlimited = 0;
        if (settings[1] == -1) {
            unlimited = 1;
        }
        view.drawAmmoCounter(unlimited, settings[1], settings[3]);
    }

    /**
     * Allocates every battle pool once per run. Rows start inactive with slot 11 at -1 (some rows
     * are filled entirely with -1), and the flag arrays start at -1, meaning no event.
     */
    private void createActors() {
        playerSprites2 = new short[1][31];
        for (int i = 0; i < playerSprites2.length; i++) {
            for (int j = 0; j < playerSprites2[i].length; j++) {
                playerSprites2[i][j] = -1;
            }
        }
        enemySprites = new short[40][34];
        for (int i = 0; i < enemySprites.length; i++) {
            for (int j = 0; j < enemySprites[i].length; j++) {
                enemySprites[i][j] = -1;
            }
        }
        missileSprites = new short[10][21];
        for (int i = 0; i < missileSprites.length; i++) {
            for (int j = 0; j < missileSprites[i].length; j++) {
                missileSprites[i][j] = -1;
            }
        }
        enemyAnim = new short[40][22];
        for (int i = 0; i < enemyAnim.length; i++) {
            for (int j = 0; j < enemyAnim[i].length; j++) {
                enemyAnim[i][j] = 0;
            }
        }
        bulletSprites = new short[30][23];
        bulletFlags = new byte[30];
        for (int i = 0; i < bulletSprites.length; i++) {
            bulletSprites[i][11] = -1;
            bulletFlags[i] = -1;
        }
        bossShots = new short[90][27];
        bossShotFlags = new byte[90];
        for (int i = 0; i < 90; i++) {
            bossShots[i][11] = -1;
            bossShotFlags[i] = -1;
        }
        shells = new short[30][25];
        shellFlags = new byte[30];
        for (int i = 0; i < 30; i++) {
            shells[i][11] = -1;
            shellFlags[i] = -1;
        }
        effectSprites = new short[50][22];
        for (int i = 0; i < effectSprites.length; i++) {
            effectSprites[i][11] = -1;
        }
        flashSprites = new short[10][22];
        for (int i = 0; i < flashSprites.length; i++) {
            flashSprites[i][11] = -1;
        }
        gridA = new short[10][22];
        for (int i = 0; i < gridA.length; i++) {
            gridA[i][11] = -1;
        }
        dummySprites = new short[1][31];
        hideAll(dummySprites);
        titleSprites = new short[30][20];
        for (int i = 0; i < titleSprites.length; i++) {
            titleSprites[i][11] = -1;
        }
        menuSprites = new short[10][20];
        hideAll(menuSprites);
        damageSprites = new short[100][22];
        hideAll(damageSprites);
        camera = new short[1][14];
        for (int i = 0; i < camera.length; i++) {
            for (int j = 0; j < camera[i].length; j++) {
                camera[i][j] = -1;
            }
        }
        cameraState = new short[4];
        battleState = new byte[2];
        moveDeltas = new int[5];
        directionTables = new byte[3][];
        playerAnim = new short[1][22];
        for (int i = 0; i < playerAnim.length; i++) {
            for (int j = 0; j < playerAnim[i].length; j++) {
                playerAnim[i][j] = 0;
            }
        }
        for (int i = 0; i < levelBounds[1].length; i++) {
            levelBounds[1][i] = 0;
        }
        mainMenuSprites = new short[10][18];
        hideAll(mainMenuSprites);
        homingTargets = new byte[1];
        specialTargets = new byte[1];
        pickedTiles = new ItemList();
        effectList = new ItemList(1);
        tileSprites = new short[3][18];
        for (int i = 0; i < tileSprites.length; i++) {
            tileSprites[i][11] = -1;
        }
    }

    /**
     * Marks every row inactive. Rows with fewer than 12 slots have no slot 11, so slot 0 is marked
     * instead. A null array is ignored.
     */
    private static void hideAll(short[][] actors) {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].length < 12) {
                actors[i][0] = -1;
            } else {
                actors[i][11] = -1;
            }
        }
    }

    /**
     * Applies the menu direction and page. Page -1 or 1 resumes play; page 0 wraps the highlight
     * through 1 to 5; page 2 scrolls help; page 3 adjusts the working volume within 0 to 4. Page 4
     * saves and returns to stage select; page 5 saves and returns to the main menu. The direction
     * is cleared at the end so it acts once.
     */
    private void updateBattleMenu() {
        if (selectState[2] != -1 && selectState[2] != 1) {
            if (selectState[2] == 0) {
                // For example, up on item 1 goes to item 5 and down on item 5 goes to item 1.
                if (selectState[1] == 0) {
                    if (selectState[0] == 1) {
                        selectState[0] = 5;
                    } else {
                        selectState[0]--;
                    }
                } else if (selectState[1] == 1) {
                    if (selectState[0] == 5) {
                        selectState[0] = 1;
                    } else {
                        selectState[0]++;
                    }
                }
            } else if (selectState[2] == 2) {
                if (selectState[1] == 0) {
                    selectState[3] = selectState[3] - 1 < 0 ? (byte) (textOptions.length - 1) : (byte) (selectState[3] - 1);
                } else if (selectState[1] == 1) {
                    selectState[3] = selectState[3] + 1 >= textOptions.length ? (byte) 0 : (byte) (selectState[3] + 1);
                }
            } else if (selectState[2] == 3) {
                selectState[3] = 0;
                if (selectState[3] == 0) {
                    if (selectState[1] == 2) {
                        savedVolume = savedVolume - 1 < 0 ? savedVolume : savedVolume - 1;
                    } else if (selectState[1] == 3) {
                        savedVolume = savedVolume + 1 > 4 ? savedVolume : savedVolume + 1;
                    }
                }
            } else if (selectState[2] == 4) {
                // Leaving for stage select frees all images, animation slot 3 and the stage data.
                // It saves the slot to record saveSlot+2 and lets selectNextStage pick the
                // stage.
                battleState[0] = STAGE_BATTLE;
                selectState[0] = 1;
                selectState[1] = -1;
                selectState[2] = 0;
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i] = null;
                }
                releaseAnimData(3);
                releaseStage();
                keys.setMode((byte) 0);
                drawOrder = null;
                bossSprites = null;
                stateCounters[0] = 0;
                stateCounters[10] = 5;
                packSaveData();
                saveRecord(1 + saveSlot + 1, saveData);
                selectNextStage();
                state = GAME_STAGESELECT;
            } else if (selectState[2] == 5) {
                battleState[0] = STAGE_BATTLE;
                selectState[0] = 1;
                selectState[1] = -1;
                selectState[2] = 0;
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i] = null;
                }
                releaseStage();
                keys.setMode((byte) 0);
                drawOrder = null;
                bossSprites = null;
                stateCounters[0] = 0;
                stateCounters[10] = 5;
                packSaveData();
                saveRecord(1 + saveSlot + 1, saveData);
                state = GAME_FIELDLOAD;
            }
        } else {
            battleState[0] = STAGE_BATTLE;
            selectState[0] = 1;
            selectState[1] = -1;
            selectState[2] = 0;
            sound.play(music, musicVolume);
            keys.setMode((byte) 4);
        }
        selectState[1] = -1;
    }

    /**
     * Drops everything tied to the current stage before collecting garbage: map layers, tile
     * tables, objects, exits, animation slots 0 to 17 and the effect rows. It also clears the
     * death timer and bonusState.
     */
    private void releaseStage() {
        deathTimer = 0;
        bonusState = 0;
        textOptions = null;
        backdrop = null;
        view.clearMapImage();
        hideAll(effectSprites);
        hideAll(bossShots);
        releaseAnimations();
        tileData = null;
        layerHeaders = null;
        layerFrames = null;
        layerData = null;
        enemyTypeIds = null;
        erasedTiles = null;
        enemyFrames = null;
        enemyPoses = null;
        enemyAnimations = null;
        tileShapes = null;
        npcSprites = null;
        exitSprites = null;
        npcIndex = null;
        System.gc();
    }

    /**
     * Builds the depth list in two passes, counting first and then filling. The conditions in both
     * passes must stay identical, or the fill pass overruns or leaves empty rows. Kinds are 0
     * player (only if alive), 1 enemy, 2 solid object, 3 shell and 4 boss, and only rows within
     * one tile of the view count. Positions are tile*16+offset; for example, tile (3,5) with
     * offset (4,8) gives (52, 88).
     */
    private void buildDrawOrder() {
        drawOrder = null;
        int count = 0;
        if (playerSprites2[playerIndex][25] > 0) {
            count++;
        }
        for (int i = 0; i < enemySprites.length; i++) {
            if (enemySprites[i][11] != -1 && isInView(enemySprites[i], camera, 0)) {
                count++;
            }
        }
        if (npcSprites != null) {
            for (int i = 0; i < npcSprites.length; i++) {
                // Object types 0, 2-7, 10-15 and 17-24 with slot 19 above 0 take part. initNpcs
                // uses the same type list.
                if ((npcSprites[i][18] == 0 || npcSprites[i][18] == 2 || npcSprites[i][18] == 3
                        || npcSprites[i][18] == 4 || npcSprites[i][18] == 5 || npcSprites[i][18] == 6
                        || npcSprites[i][18] == 7 || npcSprites[i][18] == 10 || npcSprites[i][18] == 11
                        || npcSprites[i][18] == 12 || npcSprites[i][18] == 13 || npcSprites[i][18] == 14
                        || npcSprites[i][18] == 15 || npcSprites[i][18] == 17 || npcSprites[i][18] == 18
                        || npcSprites[i][18] == 19 || npcSprites[i][18] == 20 || npcSprites[i][18] == 21
                        || npcSprites[i][18] == 22 || npcSprites[i][18] == 23 || npcSprites[i][18] == 24)
                        && npcSprites[i][19] > 0 && isInView(npcSprites[i], camera, 0)) {
                    count++;
                }
            }
        }
        for (int i = 0; i < shells.length; i++) {
            if (shells[i][11] != -1 && isInView(shells[i], camera, 0)) {
                count++;
            }
        }
        if (bossSprites != null && bossSprites[0][11] != -1) {
            count++;
        }
        drawOrder = new int[count][4];
        int slot = 0;
        if (playerSprites2[playerIndex][25] > 0) {
            drawOrder[0][0] = 0;
            drawOrder[0][1] = 0;
            drawOrder[0][2] = playerSprites2[playerIndex][12] * 16 + playerSprites2[playerIndex][14];
            drawOrder[0][3] = playerSprites2[playerIndex][13] * 16 + playerSprites2[playerIndex][15];
            slot++;
        }
        for (int i = 0; i < enemySprites.length; i++) {
            if (enemySprites[i][11] != -1 && isInView(enemySprites[i], camera, 0)) {
                drawOrder[slot][0] = 1;
                drawOrder[slot][1] = i;
                drawOrder[slot][2] = enemySprites[i][12] * 16 + enemySprites[i][14];
                drawOrder[slot][3] = enemySprites[i][13] * 16 + enemySprites[i][15];
                slot++;
            }
        }
        if (npcSprites != null) {
            for (int i = 0; i < npcSprites.length; i++) {
                if ((npcSprites[i][18] == 0 || npcSprites[i][18] == 2 || npcSprites[i][18] == 3
                        || npcSprites[i][18] == 4 || npcSprites[i][18] == 5 || npcSprites[i][18] == 6
                        || npcSprites[i][18] == 7 || npcSprites[i][18] == 10 || npcSprites[i][18] == 11
                        || npcSprites[i][18] == 12 || npcSprites[i][18] == 13 || npcSprites[i][18] == 14
                        || npcSprites[i][18] == 15 || npcSprites[i][18] == 17 || npcSprites[i][18] == 18
                        || npcSprites[i][18] == 19 || npcSprites[i][18] == 20 || npcSprites[i][18] == 21
                        || npcSprites[i][18] == 22 || npcSprites[i][18] == 23 || npcSprites[i][18] == 24)
                        && npcSprites[i][19] > 0 && isInView(npcSprites[i], camera, 0)) {
                    drawOrder[slot][0] = 2;
                    drawOrder[slot][1] = i;
                    // Objects use their tile corner with y one tile lower, because their pixel
                    // offsets are always 0.
                    drawOrder[slot][2] = npcSprites[i][12] * 16;
                    drawOrder[slot][3] = npcSprites[i][13] * 16 + 16;
                    slot++;
                }
            }
        }
        for (int i = 0; i < shells.length; i++) {
            if (shells[i][11] != -1 && isInView(shells[i], camera, 0)) {
                drawOrder[slot][0] = 3;
                drawOrder[slot][1] = i;
                drawOrder[slot][2] = shells[i][12] * 16 + shells[i][14];
                drawOrder[slot][3] = shells[i][13] * 16 + shells[i][15];
                slot++;
            }
        }
        if (bossSprites != null && bossSprites[0][11] != -1) {
            drawOrder[slot][0] = 4;
            drawOrder[slot][1] = 0;
            drawOrder[slot][2] = bossSprites[0][12] * 16 + bossSprites[0][14];
            drawOrder[slot][3] = bossSprites[0][13] * 16 + bossSprites[0][15];
        }
    }

    /**
     * Bubble sort by y, ascending, so rows higher on screen are drawn first. The strict comparison
     * keeps equal rows in the order they were built.
     */
    private void sortDrawOrder() {
        for (int i = 0; i < drawOrder.length; i++) {
            for (int j = 0; j < drawOrder.length - i - 1; j++) {
                if (drawOrder[j][3] > drawOrder[j + 1][3]) {
                    int[] swap = drawOrder[j];
                    drawOrder[j] = drawOrder[j + 1];
                    drawOrder[j + 1] = swap;
                }
            }
        }
    }

    /**
     * Refreshes the draw entry of an actor that just moved. Kind 4 updates the player entry, kind
     * 3 the entry of that enemy; other kinds change nothing.
     */
    private static void updatePositions(int[][] order, short[][] actors, int index, int kind) {
        if (order != null) {
            if (kind == 4) {
                for (int i = 0; i < order.length; i++) {
                    if (order[i][0] == 0) {
                        order[i][2] = actors[index][12] * 16 + actors[index][14];
                        order[i][3] = actors[index][13] * 16 + actors[index][15];
                    }
                }
                return;
            }
            if (kind == 3) {
                for (int i = 0; i < order.length; i++) {
                    if (order[i][0] == 1 && order[i][1] == index) {
                        order[i][2] = actors[index][12] * 16 + actors[index][14];
                        order[i][3] = actors[index][13] * 16 + actors[index][15];
                    }
                }
            }
        }
    }

    /**
     * Acts only on rows whose slot 0 is 0 (one-shot animations set by setAnimation) and only on
     * the last frame, when slot 1 equals slot 2 minus 1. The kind selects the pool: 4 player, 3
     * enemy, 7 effect, 9 object, 5 boss. Other kinds, such as 13 for the menu rows, do nothing.
     */
    private void onAnimationEnd(short[][] actors, int i, int kind) {
        switch (actors[i][0]) {
            case 0:
                if (actors[i][1] == actors[i][2] - 1) {
                    if (kind == 4) {
                        playerAnim[i][4] = 0;
                        return;
                    }
                    // An enemy's attack pose ends here. Behaviour classes 2 and 3 also end their
                    // attack timer, class 6 ends its hold, and class 4 leaves a blast at the
                    // player's position.
                    if (kind == 3) {
                        if (actors[i][31] == 2 || actors[i][31] == 3) {
                            enemyAnim[i][9] = 0;
                        }
                        if (actors[i][31] == 6) {
                            enemyAnim[i][5] = 0;
                        }
                        if (actors[i][31] == 4) {
                            SpriteManager.spawnEffect(effectSprites, playerSprites2[playerIndex][12],
                                    playerSprites2[playerIndex][13], playerSprites2[playerIndex][14],
                                    playerSprites2[playerIndex][15], 0, 0, 49, 0, 7, 0, 0, 17);
                        }
                        enemyAnim[i][4] = 0;
                        return;
                    }
                    // Effect rows free themselves at their end. The one spawned with 17 and frame
                    // 49 spawns a follow-up effect. If its 16x16 box above its base overlaps the
                    // player, it deals 900 on boss stages or 120 plus 15 times the level of
                    // enemySprites[0]; for example, level 4 gives 180.
                    if (kind == 7) {
                        actors[i][11] = -1;
                        if (actors[i][21] == 17 && actors[i][5] == 49) {
                            SpriteManager.spawnEffect(effectSprites, actors[i][12], actors[i][13], actors[i][14],
                                    actors[i][15], 0, 0, 1, 0, 7, 0, 0, 17);
                            if (GameData.intersects(actors[i][12] * 16 + actors[i][14],
                                    actors[i][13] * 16 + actors[i][15] - 16, 16, 16,
                                    playerSprites2[playerIndex][12] * 16 + playerSprites2[playerIndex][14],
                                    playerSprites2[playerIndex][13] * 16 + playerSprites2[playerIndex][15]
                                            - playerSprites2[playerIndex][17],
                                    playerSprites2[playerIndex][16], playerSprites2[playerIndex][17])) {
                                if (bossSprites != null) {
                                    renderer.dealDamage(damageSprites, playerSprites2[playerIndex],
                                            playerAnim[playerIndex], 900, (byte) 4);
                                    return;
                                }
                                renderer.dealDamage(damageSprites, playerSprites2[playerIndex], playerAnim[playerIndex],
                                        120 + enemySprites[0][21] * 15, (byte) 4);
                                return;
                            }
                        }
                        break;
                    }
                    if (kind == 9) {
                        setAnimation(actors, i, 9, 0, npcAnims[actors[i][18]][0]);
                        return;
                    }
                    if (kind == 6) {
                        return;
                    }
                    // Boss ends: type 4 goes back from frame 0 to frame 2. Type 3 finishing frame
                    // 7 jumps to a random tile and enters phase 2; finishing frame 9 returns it to
                    // phase 0.
                    if (kind == 5) {
                        bossState[i][14] = 0;
                        if (actors[i][5] == 0 && actors[i][20] == 4) {
                            setAnimation(bossSprites, 0, 5, 0, 2);
                            return;
                        }
                        if (actors[i][5] == 7 && actors[i][20] == 3) {
                            bossSprites[0][12] = (short) (GameData.random(0, 8) + 6);
                            bossSprites[0][13] = (short) (GameData.random(1, 8) + 6);
                            bossState[0][22] = 2;
                            return;
                        }
                        if (actors[i][5] == 9 && actors[i][20] == 3) {
                            bossState[0][22] = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks each actor's animation by priority and indexes the frame table by a base plus the
     * facing 0 to 3. Player priority: hurt (base 20), charge level 2 or 12 (12), charge level 1 or
     * 11 (8), special (16), attack pose (4, one-shot), standing (24), walking (0). For example,
     * walking right uses playerAnimIds[3].
     */
    private void updateAnimations(short[][] playerAnims, short[][] enemyAnims, short[][] players, short[][] enemies) {
        for (int i = 0; i < playerAnims.length; i++) {
            if (playerAnims[i][16] != playerAnims[i][6]) {
                setAnimation(players, i, 4, 5, playerAnimIds[20 + players[i][18]]);
                playerAnims[i][4] = 0;
            } else if (playerAnims[i][11] != 2 && playerAnims[i][11] != 12) {
                if (playerAnims[i][11] != 1 && playerAnims[i][11] != 11) {
                    if (playerAnims[i][15] != 0) {
                        setAnimation(players, i, 4, 4, playerAnimIds[16 + players[i][18]]);
                    } else if (playerAnims[i][4] != 0) {
                        if (playerAnims[i][4] == 1) {
                            setAnimation(players, i, 4, 3, playerAnimIds[4 + players[i][18]]);
                        }
                    } else if (players[i][19] == -1) {
                        setAnimation(playerSprites2, playerIndex, 4, 0, playerAnimIds[24 + players[i][18]]);
                    } else {
                        setAnimation(playerSprites2, playerIndex, 4, 1, playerAnimIds[0 + players[i][18]]);
                    }
                } else {
                    setAnimation(players, i, 4, 4, playerAnimIds[8 + players[i][18]]);
                }
            } else {
                setAnimation(players, i, 4, 4, playerAnimIds[12 + players[i][18]]);
            }
        }
        // Enemies use their type's row of enemyAnimIds. Priority: hurt 16; windup 20; attack 8,
        // looping for classes 0, 1 and 5 and one-shot for 2, 3 and 4; hold 8 one-shot; attack pose
        // 4 one-shot; standing 28; walking 0.
        for (int i = 0; i < enemyAnims.length; i++) {
            if (enemies[i][11] != -1) {
                if (enemyAnims[i][16] != enemyAnims[i][6]) {
                    setAnimation(enemies, i, 3, 5, enemyAnimIds[enemies[i][23]][16 + enemies[i][18]]);
                } else if (enemyAnims[i][19] != 0) {
                    setAnimation(enemies, i, 3, 4, enemyAnimIds[enemies[i][23]][20 + enemies[i][18]]);
                } else {
                    if (enemyAnims[i][9] != 0) {
                        if (enemies[i][31] == 0 || enemies[i][31] == 1 || enemies[i][31] == 5) {
                            setAnimation(enemies, i, 3, 4, enemyAnimIds[enemies[i][23]][8 + enemies[i][18]]);
                            continue;
                        }
                        if (enemies[i][31] == 2 || enemies[i][31] == 3 || enemies[i][31] == 4) {
                            setAnimation(enemies, i, 3, 3, enemyAnimIds[enemies[i][23]][8 + enemies[i][18]]);
                            continue;
                        }
                        // Class 6 during its attack timer falls through to the walking animation.
                        // Any other class not listed keeps its current animation.
                        if (enemies[i][31] != 6) {
                            continue;
                        }
                    } else {
                        if (enemyAnims[i][5] != 0) {
                            setAnimation(enemies, i, 3, 3, enemyAnimIds[enemies[i][23]][8 + enemies[i][18]]);
                            continue;
                        }
                        if (enemyAnims[i][4] != 0) {
                            setAnimation(enemies, i, 3, 3, enemyAnimIds[enemies[i][23]][4 + enemies[i][18]]);
                            continue;
                        }
                        if (enemies[i][19] == -1) {
                            setAnimation(enemies, i, 3, 0, enemyAnimIds[enemies[i][23]][28 + enemies[i][18]]);
                            continue;
                        }
                    }
                    setAnimation(enemies, i, 3, 1, enemyAnimIds[enemies[i][23]][0 + enemies[i][18]]);
                }
            }
        }
    }

    /**
     * Switching to a different animation restarts the frame counters in slots 1 and 8, but only
     * for active rows, so an inactive row stays inactive. The kind decides what else is written:
     * slot 0 becomes 1 for looping and 0 for one-shot animations, and slot 5 takes the frame set
     * for kinds 3, 4, 5 and 9.
     */
    private static void setAnimation(short[][] actors, int index, int kind, int anim, int frame) {
        if (actors[index][11] != anim && actors[index][11] != -1) {
            actors[index][11] = (short) anim;
            actors[index][1] = 0;
            actors[index][8] = 0;
        }
        switch (kind) {
            case 2:
                switch (anim) {
                    case 1:
                        actors[index][0] = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
            case 4:
                switch (anim) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        actors[index][0] = 1;
                        actors[index][5] = (short) frame;
                        break;
                    case 3:
                        actors[index][0] = 0;
                        actors[index][5] = (short) frame;
                        break;
                    case 4:
                        actors[index][0] = 1;
                        actors[index][5] = (short) frame;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (anim) {
                    case 0:
                    case 1:
                        actors[index][0] = 1;
                        actors[index][5] = (short) frame;
                        return;
                    case 3:
                    case 4:
                        actors[index][0] = 0;
                        actors[index][5] = (short) frame;
                        return;
                    case 5:
                    case 6:
                        actors[index][0] = 1;
                        actors[index][5] = (short) frame;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (anim) {
                    case 0:
                        actors[index][0] = 0;
                        break;
                    case 1:
                        actors[index][0] = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (anim) {
                    case 0:
                        actors[index][0] = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (anim) {
                    case 0:
                    case 1:
                        actors[index][0] = 1;
                        actors[index][5] = (short) frame;
                        break;
                    case 3:
                        actors[index][0] = 0;
                        actors[index][5] = (short) frame;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Decides whether the stage is over and handles the player's death. The stage counts as clear
     * if it was already flagged, else when no boss row is alive on boss stages, else when
     * killCount reaches totalEnemies. With the delay of 50 set at load, completeStage runs on the
     * 51st call after the clear is first seen. A dead player gets an explosion on the first tick
     * and 30 ticks of death sequence, then dialog 5.
     */
    private void checkStageState() {
        int cleared = 1;
        if (stageClear) {
            cleared = 1;
            // Runs every tick during the clear delay. With bonusState at -1, the first pass adds 11
            // times 3000 to experience; afterwards bonusState is 0 and only level-ups are checked.
            for (int i = 0; i <= 10; i++) {
                if (bonusState == -1) {
                    scoreArray[0] += 3000;
                }
                addExp(scoreArray, 0, scoreBytes[0]);
            }
            bonusState = 0;
        } else if (bossSprites != null) {
            int i = 0;
            while (true) {
                if (i >= bossState.length) {
                    break;
                }
                if (bossSprites[i][11] != -1) {
                    cleared = 0;
                    break;
                }
                i++;
            }
        } else if (killCount < totalEnemies) {
            cleared = 0;
        }
        if (cleared != 0) {
            stageClear = true;
            if (delayFrames == 0) {
                completeStage();
            } else {
                delayFrames--;
            }
        }
        if (playerSprites2[playerIndex][25] <= 0) {
            if (deathTimer != 30) {
                if (deathTimer == 0) {
                    SpriteManager.spawnEffect(effectSprites, playerSprites2[playerIndex][12],
                            playerSprites2[playerIndex][13], playerSprites2[playerIndex][14],
                            playerSprites2[playerIndex][15], -29, 29, 4, 0, 7, 0, 0, 7);
                }
                deathTimer++;
                return;
            }
            deathTimer = 0;
            keys.setMode((byte) 0);
            menu.open();
            revived = 0;
            offer = 5;
        }
    }

    /**
     * Marks the stage done and saves. Clearing stage 21 for the first time goes to the ending.
     * Otherwise it moves one stage on (never past 21) and lets selectNextStage choose.
     */
    private void completeStage() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        releaseStage();
        int finished = 0;
        if (stageIndex >= 11) {
            if (clearBytes[stageIndex - 11] == 0 && stageIndex == 21) {
                finished = 1;
            }
            clearBytes[stageIndex - 11] = 1;
        } else {
            unlockBytes[stageIndex] = 1;
        }
        packSaveData();
        saveRecord(1 + saveSlot + 1, saveData);
        battleState[0] = STAGE_BATTLE;
        selectState[0] = 1;
        selectState[1] = -1;
        selectState[2] = 0;
        keys.setMode((byte) 0);
        drawOrder = null;
        bossSprites = null;
        if (finished != 0) {
            state = GAME_ENDING;
            return;
        }
        if (stageIndex != 21) {
            stageIndex++;
        }
        stateCounters[0] = 0;
        stateCounters[10] = 5;
        selectNextStage();
        state = GAME_STAGESELECT;
    }

    /**
     * Leaves the stage without marking it done: it saves the slot, frees the stage data and
     * returns to stage select.
     */
    private void retreat() {
        packSaveData();
        saveRecord(1 + saveSlot + 1, saveData);
        battleState[0] = STAGE_BATTLE;
        selectState[0] = 1;
        selectState[1] = -1;
        selectState[2] = 0;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        releaseStage();
        keys.setMode((byte) 0);
        drawOrder = null;
        bossSprites = null;
        stateCounters[0] = 0;
        stateCounters[10] = 5;
        selectNextStage();
        state = GAME_STAGESELECT;
    }

    /**
     * Four ending pages: key 6 steps back (not below 0) and key 7 steps forward. On the last page,
     * key 14 frees the images and returns to the main menu with a five-step load.
     */
    private void handleEndingInput(int[] is) {
        if (endingPage + 1 == 4) {
            if ((is[0] & KeyInput.keyMasks[BUTTON_ZERO]) != 0) {
                battleState[0] = STAGE_BATTLE;
                selectState[0] = 1;
                selectState[1] = -1;
                selectState[2] = 0;
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i] = null;
                }
                System.gc();
                keys.setMode((byte) 0);
                drawOrder = null;
                bossSprites = null;
                endingPage = 0;
                stateCounters[0] = 0;
                stateCounters[10] = 5;
                state = GAME_FIELDLOAD;
                return;
            }
        } else {
            if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                endingPage = endingPage - 1 < 0 ? 0 : endingPage - 1;
                saveBuffer[1] = 0;
                return;
            }
            if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                endingPage++;
                stateCounters[0] = 0;
                saveBuffer[1] = 0;
            }
        }
    }

    private void paintEnding() {
        view.drawEpilogue(endingPage, saveBuffer);
    }

    /**
     * Runs one enemy's decision and step. While its health is below
     * enemyStats[type][6]*level+enemyStats[type][5], it fights; for example, with 10 and 100 at
     * level 3 the limit is 130. Otherwise it only chases within its slot-30 range or wanders on a
     * 20-tick timer. A change of direction only turns the enemy that tick; it steps through
     * moveSprite only when it already faces the requested way.
     */
    private void updateEnemyAi(short[] enemy, byte[][] headers, byte[][] frames, byte[][] data, byte[] size,
                               byte[] dirTable, byte index, byte layer) {
        if (enemy[11] != -1 && enemy[20] == 0) {
            int toPlayer = SpriteManager.directionToward(enemy, playerSprites2[0]);
            int attackDir = SpriteManager.directionInRange(enemy, playerSprites2[0], enemy[32], index);
            int chaseDir = SpriteManager.directionInRange(enemy, playerSprites2[0], enemy[30], index);
            if (enemy[25] < enemyStats[enemy[23]][6] * enemy[21] + enemyStats[enemy[23]][5]) {
                // A hold stops the enemy. Without a running attack timer: a windup of -1 makes it
                // explode and sets its health to -1, so updateTimers removes it. A player in
                // attack range starts an attack with the type's windup and a timer of 20 plus the
                // windup (30 gives 50), and class 3 also drops a missile near the player.
                // Otherwise the enemy re-picks a direction when its wander timer expires.
                if (enemyAnim[index][5] != 0) {
                    enemy[19] = -1;
                    enemy[28] = -1;
                } else if (enemyAnim[index][9] == 0) {
                    if (enemyAnim[index][19] == -1) {
                        SpriteManager.spawnEffect(effectSprites, enemy[12], enemy[13], enemy[14], enemy[15], -29, 29,
                                4, 0, 7, 0, 0, 7);
                        enemy[25] = -1;
                    } else if (toPlayer != -1 && attackDir != -1) {
                        enemy[19] = (short) toPlayer;
                        enemyAnim[index][8] = 0;
                        enemyAnim[index][19] = enemyStats[enemy[23]][1];
                        if (enemy[31] == 3) {
                            SpriteManager.spawnEffect(missileSprites,
                                    playerSprites2[playerIndex][12] + GameData.random(index, 2) - 1,
                                    playerSprites2[playerIndex][13] + GameData.random(index, 2) - 1,
                                    playerSprites2[playerIndex][14] + GameData.random(index, 16) - 8,
                                    playerSprites2[playerIndex][15] + GameData.random(index, 16) - 8, 0, 8, 53, 1, 4,
                                    index, enemyAnim[index][19]);
                        }
                        enemyAnim[index][9] = (short) (byte) (20 + enemyAnim[index][19]);
                    } else if (enemyAnim[index][8] == 0) {
                        if (chaseDir != -1) {
                            enemy[28] = (short) GameData.random(index, 10);
                            enemy[19] = (short) chaseDir;
                            enemyAnim[index][8] = 20;
                        } else {
                            enemy[19] = (short) GameData.random(index, 3);
                            enemyAnim[index][8] = 20;
                        }
                        if (enemy[31] == 3 || enemy[31] == 4 || enemy[31] == 6) {
                            enemy[28] = -1;
                        }
                    }
                } else if (enemy[31] == 0) {
                    if (enemyAnim[index][19] > 0) {
                        enemy[19] = -1;
                        enemyAnim[index][19]--;
                    } else {
                        enemy[19] = -1;
                        enemy[28] = 1;
                    }
                } else if (enemy[31] == 1) {
                    if (enemyAnim[index][19] > 0) {
                        enemy[19] = -1;
                        enemyAnim[index][19]--;
                    } else {
                        enemy[24] = 14;
                        enemy[19] = enemy[18];
                        enemy[28] = -1;
                    }
                } else if (enemy[31] == 2) {
                    if (enemyAnim[index][19] > 0) {
                        enemy[19] = -1;
                        enemyAnim[index][19]--;
                    } else {
                        enemy[19] = -1;
                        if (enemy[23] == 4) {
                            enemy[28] = 1;
                        }
                    }
                } else if (enemy[31] == 3) {
                    if (enemyAnim[index][19] > 0) {
                        enemy[19] = -1;
                        enemyAnim[index][19]--;
                    } else {
                        enemy[19] = -1;
                    }
                } else if (enemy[31] == 4) {
                    if (enemyAnim[index][19] > 0) {
                        enemy[24] = 6;
                        enemy[19] = enemy[18];
                        enemy[28] = -1;
                        enemyAnim[index][19]--;
                    } else {
                        enemy[19] = -1;
                    }
                } else if (enemy[31] == 5) {
                    if (enemyAnim[index][19] > 0) {
                        enemy[19] = -1;
                        enemyAnim[index][19]--;
                    } else {
                        enemy[24] = 12;
                        enemy[19] = enemy[18];
                        enemy[28] = -1;
                        enemyAnim[index][19] = -1;
                    }
                } else if (enemy[31] == 6) {
                    if (enemyAnim[index][19] > 0) {
                        enemy[19] = -1;
                        enemyAnim[index][19]--;
                    } else {
                        enemy[19] = enemy[18];
                        enemy[28] = -1;
                    }
                }
            } else if (enemyAnim[index][8] == 0) {
                if (chaseDir != -1) {
                    enemy[28] = -1;
                    enemy[19] = (short) chaseDir;
                    enemyAnim[index][8] = 20;
                } else {
                    enemy[19] = (short) GameData.random(index, 3);
                    enemyAnim[index][8] = 20;
                }
                if (enemy[31] == 3 || enemy[31] == 4 || enemy[31] == 6) {
                    enemy[28] = -1;
                }
            }
            if (enemy[19] == -1) {
                return;
            }
            if (enemy[19] != enemy[18] && enemy[19] != -1) {
                enemy[18] = enemy[19];
                enemyAnim[index][4] = 0;
                return;
            }
            enemy[18] = enemy[19];
            moveSprite(enemySprites, index, enemy[12], enemy[13], enemy[14], enemy[15], enemy[16], enemy[17],
                    enemy[18], enemy[24], headers, frames, data, dirTable, layer, tileData, npcIndex, size,
                    npcSprites, pickedTiles, 3);
        }
    }

    /**
     * Moves the living player. A new direction only turns it that tick, and no direction does
     * nothing. Otherwise moveSprite steps it and checkNpcContact looks at the objects it touches.
     */
    private void updatePlayerMove(short[][] players, byte[][] headers, byte[][] frames, byte[][] data, byte[] size,
                                  byte[] dirTable, int i, byte layer) {
        if (players[i][25] > 0) {
            if (players[i][19] != players[i][18] && players[i][19] != -1) {
                players[i][18] = players[i][19];
                playerAnim[i][4] = 0;
                return;
            }
            if (players[i][19] == -1) {
                return;
            }
            players[i] = moveSprite(players, i, players[i][12], players[i][13], players[i][14], players[i][15],
                    players[i][16], players[i][17], players[i][18], players[i][24], headers, frames, data, dirTable,
                    layer, tileData, npcIndex, size, npcSprites, pickedTiles, 4);
            SpriteManager.checkNpcContact(players[i][16], players[i][17], players[i][18], players[i][24], players[i],
                    npcSprites);
        }
    }

    /**
     * Moves one actor along its facing: 0 up, 1 down, 2 left, 3 right. Collision runs in stages,
     * each only while result[4] reports no hit: map tiles, then solid objects, then other actors
     * through drawOrder when it exists. The result is copied into moveDeltas. A blocked step may
     * turn toward an allowed perpendicular direction. The position is then normalised, clamped to
     * the map, and its draw entry refreshed.
     */
    private short[] moveSprite(short[][] actors, int i, int tileX, int tileY, int offsetX, int offsetY, int width,
                               int height, int direction, int speed, byte[][] headers, byte[][] frames,
                               byte[][] data, byte[] dirTable, byte layer, byte[][] tiles, short[][] npcIndex,
                               byte[] size, short[][] npcs, ItemList picked, int kind) {
        int[] result = new int[5];
        if (result[4] == 0) {
            result = solver.checkTiles((short) tileX, (short) tileY, (short) offsetX, (short) offsetY, (short) width,
                    (short) height, (short) direction, (short) speed, headers, frames, data, dirTable, layer, tiles,
                    picked);
        }
        if (result[4] == 0) {
            result = solver.checkNpcs((short) tileX, (short) tileY, (short) offsetX, (short) offsetY,
                    (short) width, (short) height, (short) direction, (short) speed, npcIndex, headers, size);
        }
        if (drawOrder != null && result[4] == 0) {
            result = renderer.resolveCollision(actors, i, kind, (short) speed, (short) direction, drawOrder,
                    playerSprites2, enemySprites, shells, bossSprites, npcs, flashSprites, npcIndex, headers, size,
                    damageSprites, playerAnim, enemyAnim, bossState);
        }
        for (int k = 0; k < result.length; k++) {
            moveDeltas[k] = result[k];
        }
        // If an actor facing up or down gets a left or right allowance, it turns that way and
        // moves along it this tick; the same applies the other way round.
        if (actors[i][19] == 0) {
            if (moveDeltas[2] != 0) {
                actors[i][19] = 2;
                actors[i][18] = 2;
            } else if (moveDeltas[3] != 0) {
                actors[i][19] = 3;
                actors[i][18] = 3;
            }
        } else if (actors[i][19] == 1) {
            if (moveDeltas[2] != 0) {
                actors[i][19] = 2;
                actors[i][18] = 2;
            } else if (moveDeltas[3] != 0) {
                actors[i][19] = 3;
                actors[i][18] = 3;
            }
        } else if (actors[i][19] == 2) {
            if (moveDeltas[0] != 0) {
                actors[i][19] = 0;
                actors[i][18] = 0;
            } else if (moveDeltas[1] != 0) {
                actors[i][19] = 1;
                actors[i][18] = 1;
            }
        } else if (actors[i][19] == 3) {
            if (moveDeltas[0] != 0) {
                actors[i][19] = 0;
                actors[i][18] = 0;
            } else if (moveDeltas[1] != 0) {
                actors[i][19] = 1;
                actors[i][18] = 1;
            }
        }
        switch (actors[i][18]) {
            case 0:
                actors[i][15] -= moveDeltas[0];
                break;
            case 1:
                actors[i][15] += moveDeltas[1];
                break;
            case 2:
                actors[i][14] -= moveDeltas[2];
                break;
            case 3:
                actors[i][14] += moveDeltas[3];
                break;
            default:
                break;
        }
        scaleCoords(actors[i], (byte) 16, (byte) 16);
        // Clamps x to tiles 0..width-1 and y to tiles 1..height, zeroing the offset and that
        // direction's delta. For example, on a 20-wide map x never passes tile 19.
        if (actors[i][12] * 16 + actors[i][14] >= (size[0] - 1) * 16) {
            actors[i][12] = (short) (size[0] - 1);
            actors[i][14] = 0;
            moveDeltas[3] = 0;
        } else if (actors[i][12] * 16 + actors[i][14] <= 0) {
            actors[i][12] = 0;
            actors[i][14] = 0;
            moveDeltas[2] = 0;
        }
        if (actors[i][13] * 16 + actors[i][15] >= size[1] * 16) {
            actors[i][13] = (short) size[1];
            actors[i][15] = 0;
            moveDeltas[1] = 0;
        } else if (actors[i][13] * 16 + actors[i][15] <= 16) {
            actors[i][13] = 1;
            actors[i][15] = 0;
            moveDeltas[0] = 0;
        }
        updatePositions(drawOrder, actors, i, kind);
        return actors[i];
    }

    private void updateShells() {
        for (int i = 0; i < shells.length; i++) {
            if (shells[i][11] != -1) {
                moveShell(i, shells, shellFlags, layerHeaders, layerFrames, layerData, mapSize,
                        directionTables[2], (byte) 2);
            }
        }
    }

    /**
     * Moves one unflagged shell, probing first at half speed minus one (3 for speed 8) and then at
     * full speed. The full-speed checks run only if the probe found nothing, so a hit at the
     * shorter distance is kept. A hit flags the shell through markHit. Leaving the map zeroes its
     * remaining hits and flags it as out.
     */
    private void moveShell(int i, short[][] shells, byte[] flags, byte[][] headers, byte[][] frames, byte[][] data,
                            byte[] size, byte[] dirTable, byte layer) {
        if (flags[i] == -1) {
            int[] result = new int[5];
            int slowSpeed = shells[i][19] / 2 - 1;
            if (result[4] == 0) {
                result = solver.checkTiles(shells[i][12], shells[i][13], shells[i][14], shells[i][15], shells[i][16],
                        shells[i][17], shells[i][18], (short) slowSpeed, headers, frames, data, dirTable, layer,
                        tileData, pickedTiles);
            }
            if (drawOrder != null && result[4] == 0) {
                result = renderer.resolveCollision(shells, i, 2, (short) slowSpeed, shells[i][18], drawOrder,
                        playerSprites2, enemySprites, shells, bossSprites, npcSprites, flashSprites, npcIndex,
                        headers, size, damageSprites, playerAnim, enemyAnim, bossState);
            }
            if (result[4] == 0) {
                result = solver.checkTiles(shells[i][12], shells[i][13], shells[i][14], shells[i][15], shells[i][16],
                        shells[i][17], shells[i][18], shells[i][19], headers, frames, data, dirTable, layer,
                        tileData, pickedTiles);
            }
            if (drawOrder != null && result[4] == 0) {
                result = renderer.resolveCollision(shells, i, 2, shells[i][19], shells[i][18], drawOrder,
                        playerSprites2, enemySprites, shells, bossSprites, npcSprites, flashSprites, npcIndex,
                        headers, size, damageSprites, playerAnim, enemyAnim, bossState);
            }
            if (result[4] == 1) {
                markHit(i, flags);
            }
            switch (shells[i][18]) {
                case 0:
                    shells[i][15] -= result[0];
                    break;
                case 1:
                    shells[i][15] += result[1];
                    break;
                case 2:
                    shells[i][14] -= result[2];
                    break;
                case 3:
                    shells[i][14] += result[3];
                    break;
                default:
                    break;
            }
            scaleCoords(shells[i], (byte) 16, (byte) 16);
            if (shells[i][12] * 16 + shells[i][14] >= size[0] * 16) {
                shells[i][12] = (short) size[0];
                shells[i][14] = 0;
                shells[i][23] = 0;
                markOut(i, flags);
                return;
            }
            if (shells[i][12] * 16 + shells[i][14] <= 0) {
                shells[i][12] = 0;
                shells[i][14] = 0;
                shells[i][23] = 0;
                markOut(i, flags);
                return;
            }
            if (shells[i][13] * 16 + shells[i][15] >= size[1] * 16) {
                shells[i][13] = (short) size[1];
                shells[i][15] = 0;
                shells[i][23] = 0;
                markOut(i, flags);
                return;
            }
            if (shells[i][13] * 16 + shells[i][15] <= 0) {
                shells[i][13] = 0;
                shells[i][15] = 0;
                shells[i][23] = 0;
                markOut(i, flags);
            }
        }
    }

    /**
     * Drives attacks. For the player, a running burst or special charges the shot counter once,
     * when its timer reaches 1, or opens dialog 1 when fewer than 20 units remain. The burst hits
     * every 10 ticks: the boss for half power, and visible enemies for twice power plus a random
     * bonus scaled by the time left. Otherwise, actors with a fire request of 1 to 3, no cooldown
     * and no charge building fire a shell.
     */
    private void updateAttack(int i, short[][] actors, short[][] shells, short[][] anims, byte kind) {
        if (kind == 4 && anims[i][5] != 0) {
            if (settings[1] < 20 && settings[3] == 0 && settings[1] != -1) {
                menu.open();
                keys.setMode((byte) 0);
                offer = 1;
                ammoNoteOpen = true;
                anims[i][5] = 0;
                playerSprites2[i][21] = playerStats[1];
            } else {
                // The count is settings[3]*100 plus settings[1]. With 2 and 5, a cost of 20
                // borrows a hundred and leaves 1 and 85, so 205 becomes 185.
                if (settings[1] != -1 && anims[i][5] == 1) {
                    if (settings[1] >= 20) {
                        settings[1] -= 20;
                    } else {
                        settings[3]--;
                        settings[1] += 80;
                    }
                }
                if (anims[i][5] % 10 == 0) {
                    if (bossSprites != null) {
                        renderer.dealDamage(damageSprites, bossSprites[0], bossState[0], actors[i][26] / 2, (byte) 5);
                    }
                    for (int k = 0; k < enemySprites.length; k++) {
                        if (enemySprites[k][11] != -1 && isInView(enemySprites[k], camera, 0)) {
                            renderer.dealDamage(damageSprites, enemySprites[k], enemyAnim[k],
                                    actors[i][26] * 2 + GameData.random(0, 50) * (anims[i][5] / 10), (byte) 3);
                        }
                    }
                }
            }
        }
        if (kind == 4 && anims[i][15] != 0) {
            if (settings[1] < 20 && settings[3] == 0 && settings[1] != -1) {
                menu.open();
                keys.setMode((byte) 0);
                offer = 1;
                ammoNoteOpen = true;
                anims[i][15] = 0;
                playerSprites2[i][21] = playerStats[1];
                return;
            }
            if (settings[1] != -1 && anims[i][15] == 1) {
                if (settings[1] >= 20) {
                    settings[1] -= 20;
                } else {
                    settings[3]--;
                    settings[1] += 80;
                }
            }
            // On boss stages, every even tick of the special places an effect at a random point of
            // the boss and deals power*7/2 plus up to 200; for example, power 150 gives 525 plus
            // the random part. Without a boss, the nearest enemies are chosen on the first tick,
            // as many as the itemFlags[1] table allows, and are hit every even tick.
            if (bossSprites != null) {
                if (anims[i][15] > 0) {
                    hideAll(bossShots);
                }
                if (anims[i][15] % 2 == 0) {
                    SpriteManager.spawnEffect(effectSprites, bossSprites[0][12], bossSprites[0][13],
                            bossSprites[0][14] + GameData.random(bossSprites[0][14], bossSprites[0][16] / 3 * 2),
                            bossSprites[0][15] - GameData.random(bossSprites[0][15], bossSprites[0][17] / 3 * 2), 0, 0,
                            1, 0, 7, 0, 0, 17);
                    renderer.dealDamage(damageSprites, bossSprites[0], bossState[0],
                            actors[i][26] * 7 / 2 + GameData.random(0, 200), (byte) 5);
                    return;
                }
            } else {
                if (anims[i][15] > 0) {
                    hideAll(bossShots);
                }
                if (anims[i][15] == 15) {
                    int[] targetCounts = {3, 5, 7, 9, 11, 7, 8, 9, 10, 11, 12};
                    specialTargets = findNearest(specialTargets, targetCounts[itemFlags[1]], enemySprites, 3, camera,
                            playerSprites2, i, 4);
                }
                if (anims[i][15] % 2 == 0) {
                    for (int k = 0; k < specialTargets.length; k++) {
                        if (specialTargets[k] != -1) {
                            SpriteManager.spawnEffect(effectSprites, enemySprites[specialTargets[k]][12],
                                    enemySprites[specialTargets[k]][13], enemySprites[specialTargets[k]][14],
                                    enemySprites[specialTargets[k]][15], 0, 0, 1, 0, 7, 0, 0, 17);
                            renderer.dealDamage(damageSprites, enemySprites[specialTargets[k]],
                                    enemyAnim[specialTargets[k]], actors[i][26] * 7 / 2 + GameData.random(0, 200),
                                    (byte) 3);
                        }
                    }
                    return;
                }
            }
        } else {
            if (actors[i][29] > 0) {
                actors[i][29]--;
            }
            // Fires when the request is 1 to 3 (tap, charge level 1, charge level 2), the cooldown
            // is over and no charge is building.
            if (actors[i][28] < 4 && actors[i][28] > 0 && actors[i][29] == 0 && anims[i][11] == 0) {
                anims[i][4] = 1;
                int[][] muzzles = {{-1, 16}, {-1, 0}, {0, -4}, {-20, -4}};
                int muzzleX = 0;
                int muzzleY = 0;
                int shellType = 0;
                short[] shellKinds = {0, 1, 4, 2, 3, 5};
                short power;
                short shellKind;
                if (kind == 4) {
                    muzzleX = muzzles[actors[i][18]][0];
                    muzzleY = muzzles[actors[i][18]][1];
                    power = (short) (actors[i][26] + GameData.random(0, 50));
                    // The shell table index is selfFrame%2*3 + request - 1. An even selfFrame with
                    // a charged request gives index 1 or 2: power is multiplied, the counter pays
                    // 9 and the pool 10. An odd selfFrame gives 4 or 5, and the pool pays 15. A
                    // pool that is too small falls back to the basic shell.
                    shellKind = shellKinds[selfFrame % 2 * 3 + actors[i][28] - 1];
                    if (selfFrame % 2 * 3 + actors[i][28] - 1 != 1 && selfFrame % 2 * 3 + actors[i][28] - 1 != 2) {
                        if (selfFrame % 2 * 3 + actors[i][28] - 1 == 4 || selfFrame % 2 * 3 + actors[i][28] - 1 == 5) {
                            if (actors[i][21] - 15 >= 0) {
                                if (revived != 1) {
                                    playerSprites2[i][21] -= 15;
                                }
                            } else {
                                shellKind = shellKinds[selfFrame % 2 * 3];
                            }
                        }
                    } else {
                        power *= (GameData.random(0, scoreBytes[0]) / 50 + 1) * stageFlags[0] + 1;
                        if (settings[1] < 9 && settings[3] == 0 && settings[1] != -1) {
                            menu.open();
                            keys.setMode((byte) 0);
                            offer = 1;
                            ammoNoteOpen = true;
                        } else {
                            if (kind == 4 && settings[1] != -1) {
                                if (settings[1] >= 9) {
                                    settings[1] -= 9;
                                } else {
                                    settings[1] += 91;
                                    settings[3]--;
                                }
                            }
                            if (actors[i][21] - 10 >= 0) {
                                if (revived != 1) {
                                    playerSprites2[i][21] -= 10;
                                }
                            } else {
                                shellKind = shellKinds[selfFrame % 2 * 3];
                            }
                        }
                    }
                } else {
                    // Enemies use their own power and shell kind. Types 4, 5 or 6, and 10 choose
                    // shell types 3, 1 and 2. Type 10 switches to the second shell kind when
                    // GameData.random(0, 5) returns 0.
                    power = actors[i][26];
                    shellKind = (short) (byte) actors[i][27];
                    if (actors[i][23] == 4) {
                        shellType = 3;
                    } else if (actors[i][23] != 5 && actors[i][23] != 6) {
                        if (actors[i][23] == 10) {
                            shellType = 2;
                            if (GameData.random(0, 5) == 0) {
                                shellKind = shellKinds[selfFrame % 2 * 3 + 1];
                            }
                        }
                    } else {
                        shellType = 1;
                    }
                }
                // Every player shot also costs 1, and at a count of 0 the shot is replaced by
                // dialog 1. For example, 1 and 0 becomes 0 and 99, so 100 becomes 99.
                if (settings[1] == 0 && settings[3] == 0 && settings[1] != -1 && kind == 4) {
                    menu.open();
                    keys.setMode((byte) 0);
                    offer = 1;
                    ammoNoteOpen = true;
                } else {
                    if (kind == 4 && settings[1] != -1) {
                        if (settings[1] > 0) {
                            settings[1]--;
                        } else {
                            settings[1] += 99;
                            settings[3]--;
                        }
                    }
                    renderer.fireShell(actors[i][12], actors[i][13], actors[i][14], actors[i][15], shellKind,
                            actors[i][16], actors[i][17], (byte) actors[i][18], power, (short) kind,
                            (short) (kind == 4 ? 5 : 0), shells, mapSize, muzzleX, muzzleY,
                            (short) (kind == 4 ? selfFrame : shellType));
                }
                // The cooldown comes from frameDelays for the shell table index, and the request
                // is consumed.
                actors[i][29] = frameDelays[actors[i][27]];
                actors[i][28] = -1;
            }
        }
    }

    /**
     * Counts hold ticks while the fire request is 1 and the fire key is down: 5 ticks reach level
     * 1 and 30 reach level 2. On release, level 2 becomes request 3 and level 1 request 2; a
     * shorter hold leaves request 1 for a tap shot. For example, a 12-tick hold fires a level-1
     * shot.
     */
    private void updateCharge(short[][] actors, short[][] anims, int i) {
        if (actors[i][28] == 1 && fireHeld == 1) {
            anims[i][1]++;
            if (anims[i][1] >= 30) {
                anims[i][11] = 2;
                return;
            }
            if (anims[i][1] >= 5) {
                anims[i][11] = 1;
                return;
            }
        } else {
            if (anims[i][11] == 2) {
                actors[i][28] = 3;
            } else if (anims[i][11] == 1) {
                actors[i][28] = 2;
            }
            anims[i][1] = 0;
            anims[i][11] = 0;
        }
    }

    /**
     * Steers each missile toward the player, splitting its speed along the axes. For example, dx
     * 30 and dy 40 at distance 50 with speed 5 give steps 3 and 4. When its lifetime runs out it
     * bursts, hurting the player by the owner's slot 22 if their boxes overlap; with 5 ticks or
     * fewer left it changes frame. A missile whose owner is gone is removed.
     */
    private void updateHoming(short[][] missiles) {
        for (int i = 0; i < missiles.length; i++) {
            if (missiles[i][11] != -1) {
                int dx = playerSprites2[playerIndex][12] * 16 + playerSprites2[playerIndex][14]
                        - (missiles[i][12] * 16 + missiles[i][14]);
                int dy = playerSprites2[playerIndex][13] * 16 + playerSprites2[playerIndex][15]
                        - (missiles[i][13] * 16 + missiles[i][15]);
                int distance = GameData.distance(dx, dy);
                int stepX = 0;
                int stepY = 0;
                if (distance != 0) {
                    stepY = Math.abs(missiles[i][18] * dy) / distance;
                    stepX = Math.abs(missiles[i][18] * dx) / distance;
                }
                if (dx <= 0) {
                    stepX = -stepX;
                }
                if (dy <= 0) {
                    stepY = -stepY;
                }
                missiles[i][12] = (short) (byte) ((missiles[i][12] * 16 + missiles[i][14] + stepX) / 16);
                missiles[i][13] = (short) (byte) ((missiles[i][13] * 16 + missiles[i][15] + stepY) / 16);
                missiles[i][14] = (short) (byte) ((missiles[i][12] * 16 + missiles[i][14] + stepX) % 16);
                missiles[i][15] = (short) (byte) ((missiles[i][13] * 16 + missiles[i][15] + stepY) % 16);
                missiles[i][20]--;
                if (missiles[i][20] <= 0) {
                    if (GameData.intersects(missiles[i][12] * 16 + missiles[i][14],
                            missiles[i][13] * 16 + missiles[i][15] - missiles[i][17], missiles[i][16], missiles[i][17],
                            playerSprites2[playerIndex][12] * 16 + playerSprites2[playerIndex][14],
                            playerSprites2[playerIndex][13] * 16 + playerSprites2[playerIndex][15]
                                    - playerSprites2[playerIndex][17],
                            playerSprites2[playerIndex][16], playerSprites2[playerIndex][17])) {
                        renderer.dealDamage(damageSprites, playerSprites2[playerIndex], playerAnim[playerIndex],
                                enemySprites[missiles[i][19]][22], (byte) 4);
                    }
                    SpriteManager.spawnEffect(effectSprites, missiles[i][12], missiles[i][13], missiles[i][14],
                            missiles[i][15], 0, 0, 55, 0, 7, 0, 0, 17);
                    missiles[i][11] = -1;
                } else if (missiles[i][20] <= 5) {
                    missiles[i][5] = 54;
                }
                if (enemySprites[missiles[i][19]][11] == -1) {
                    missiles[i][11] = -1;
                }
            }
        }
    }

    /**
     * Puts a homing bullet in the first free row with a fixed frame, a 12x12 box and speed 8. When
     * all 30 rows are busy, the bullet is dropped.
     */
    private static void spawnBullet(short[][] bullets, short tileX, short tileY, short offsetX, short offsetY,
                                    int damage, int target) {
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i][11] == -1) {
                bullets[i][11] = 1;
                bullets[i][0] = 1;
                bullets[i][5] = 51;
                bullets[i][6] = 0;
                bullets[i][7] = 0;
                bullets[i][12] = tileX;
                bullets[i][13] = tileY;
                bullets[i][14] = offsetX;
                bullets[i][15] = offsetY;
                bullets[i][16] = 12;
                bullets[i][17] = 12;
                bullets[i][18] = 8;
                bullets[i][21] = (short) damage;
                bullets[i][22] = (short) target;
                return;
            }
        }
    }

    private void updateBullets(short[][] bullets, byte[] flags) {
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i][11] != -1) {
                updateBullet(bullets, i, flags);
            }
        }
    }

    /**
     * Checks the hit before moving, so a bullet already touching its target deals damage and is
     * flagged without stepping. Unflagged bullets steer toward their target the same way missiles
     * do and are flagged 2 when they leave the map.
     */
    private void updateBullet(short[][] bullets, int i, byte[] flags) {
        short[] target = enemySprites[bullets[i][22]];
        if (GameData.intersects(target[12] * 16 + target[14], target[13] * 16 + target[15] - target[17], target[16],
                target[17], bullets[i][12] * 16 + bullets[i][14], bullets[i][13] * 16 + bullets[i][15] - bullets[i][17],
                bullets[i][16], bullets[i][17])) {
            renderer.dealDamage(damageSprites, enemySprites[bullets[i][22]], enemyAnim[bullets[i][22]], bullets[i][21],
                    (byte) 3);
            flags[i] = 1;
        }
        if (flags[i] == -1) {
            int dx = target[12] * 16 + target[14] - (bullets[i][12] * 16 + bullets[i][14]);
            int dy = target[13] * 16 + target[15] - (bullets[i][13] * 16 + bullets[i][15]);
            int distance = GameData.distance(dx, dy);
            int stepX = 0;
            int stepY = 0;
            if (distance != 0) {
                stepY = Math.abs(bullets[i][18] * dy) / distance;
                stepX = Math.abs(bullets[i][18] * dx) / distance;
            }
            if (dx <= 0) {
                stepX = -stepX;
            }
            if (dy <= 0) {
                stepY = -stepY;
            }
            bullets[i][19] = (short) (byte) stepX;
            bullets[i][20] = (short) (byte) stepY;
            bullets[i][12] = (short) (byte) ((bullets[i][12] * 16 + bullets[i][14] + bullets[i][19]) / 16);
            bullets[i][13] = (short) (byte) ((bullets[i][13] * 16 + bullets[i][15] + bullets[i][20]) / 16);
            bullets[i][14] = (short) (byte) ((bullets[i][12] * 16 + bullets[i][14] + bullets[i][19]) % 16);
            bullets[i][15] = (short) (byte) ((bullets[i][13] * 16 + bullets[i][15] + bullets[i][20]) % 16);
            if (bullets[i][12] < 0 || bullets[i][12] > mapSize[0]) {
                flags[i] = 2;
                return;
            }
            if (bullets[i][13] < 0 || bullets[i][13] > mapSize[1]) {
                flags[i] = 2;
            }
        }
    }

    /**
     * Frees every flagged row, then resets all flags to -1 for the next tick.
     */
    private void removeBullets(byte[] flags, short[][] bullets) {
        if (null != flags) {
            for (int i = flags.length - 1; i >= 0; i--) {
                if (flags[i] == 1) {
                    bullets[i][11] = -1;
                } else if (flags[i] == 2) {
                    bullets[i][11] = -1;
                }
            }
        }
        resetFlags(flags);
    }

    private void updateBossShots(short[][] shots, byte[] flags) {
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][11] != -1) {
                updateBossShot(shots, i, flags);
            }
        }
    }

    /**
     * A shot waits out its start delay in slot 20, then hits the player on overlap for the damage
     * of the boss type. While slot 23 is positive it re-aims at the player with the speed in slot
     * 22; otherwise it keeps its last step. Slots 25 and 26 add a constant drift to the offsets.
     */
    private void updateBossShot(short[][] shots, int i, byte[] flags) {
        if (shots[i][20] > 0) {
            shots[i][20]--;
            return;
        }
        int damage = bossHp[bossSprites[0][20] - 1][1];
        if (flags[i] == -1) {
            if (GameData.intersects(playerSprites2[playerIndex][12] * 16 + playerSprites2[playerIndex][14],
                    playerSprites2[playerIndex][13] * 16 + playerSprites2[playerIndex][15]
                            - playerSprites2[playerIndex][17],
                    playerSprites2[playerIndex][16], playerSprites2[playerIndex][17],
                    shots[i][12] * 16 + shots[i][14], shots[i][13] * 16 + shots[i][15] - shots[i][17], shots[i][16],
                    shots[i][17])) {
                renderer.dealDamage(damageSprites, playerSprites2[0], playerAnim[0], damage, (byte) 4);
                flags[i] = 1;
            }
            if (shots[i][23] > 0) {
                int dx = playerSprites2[playerIndex][12] * 16 + playerSprites2[playerIndex][14]
                        - (shots[i][12] * 16 + shots[i][14]);
                int dy = playerSprites2[playerIndex][13] * 16 + playerSprites2[playerIndex][15]
                        - (shots[i][13] * 16 + shots[i][15]);
                int distance = GameData.distance(dx, dy);
                int stepX = 0;
                int stepY = 0;
                if (distance == 0) {
                    flags[i] = 2;
                } else {
                    stepY = Math.abs(shots[i][22] * dy) / distance;
                    stepX = Math.abs(shots[i][22] * dx) / distance;
                }
                if (dx <= 0) {
                    stepX = -stepX;
                }
                if (dy <= 0) {
                    stepY = -stepY;
                }
                shots[i][18] = (short) (byte) stepX;
                shots[i][19] = (short) (byte) stepY;
                shots[i][23]--;
            }
            shots[i][14] += shots[i][25];
            shots[i][15] += shots[i][26];
            shots[i][12] = (short) (byte) ((shots[i][12] * 16 + shots[i][14] + shots[i][18]) / 16);
            shots[i][13] = (short) (byte) ((shots[i][13] * 16 + shots[i][15] + shots[i][19]) / 16);
            shots[i][14] = (short) (byte) ((shots[i][12] * 16 + shots[i][14] + shots[i][18]) % 16);
            shots[i][15] = (short) (byte) ((shots[i][13] * 16 + shots[i][15] + shots[i][19]) % 16);
            if (shots[i][12] < 0 || shots[i][12] > mapSize[0]) {
                flags[i] = 2;
                return;
            }
            if (shots[i][13] < 0 || shots[i][13] > mapSize[1]) {
                flags[i] = 2;
            }
        }
    }

    /**
     * Runs the boss attack script. Each pattern is a list of (attack, ticks to next step) pairs
     * ending in -1. When a step's delay runs out, the next attack is flagged; on -1 the boss rests
     * for 120 ticks (type 3) or 150 (type 4) and the pattern restarts. For example, pattern 4
     * flags attack 1, waits 20, then flags 8, 8, 0, 5 and a final 0 before resting.
     */
    private void updateBoss(short[][] boss, short[][] state) {
        short[][] attackPatterns = {{6, 20, 5, 20, 3, -1}, {4, 15, 2, 15, 6, 2, 6, -1},
                {5, 20, 5, 10, 2, 10, 3, 10, 6, 2, 6, -1}, {3, 30, 7, 30, 7, 30, 0, 12, 5, 12, 0, -1},
                {1, 20, 8, 20, 8, 25, 0, 6, 5, 6, 0, -1}, {8, 35, 0, 35, 1, 2, 1, 5, 4, 20, 6, -1},
                {0, 20, 0, 10, 2, 10, 3, 10, 1, 2, 1, 3, 1, 15, 7, 15, 7, 15, 7, 15, 4, -1}};
        int pattern = 0;
        int hp = boss[0][22] * 10000 + boss[0][23];
        int maxHp = bossHp[boss[0][20] - 1][0];
        switch (boss[0][20]) {
            case 3:
                // Type 3 switches to pattern 3 below three quarters of its maximum; for example,
                // below 30000 of 40000.
                if (hp < maxHp / 4 * 3) {
                    state[0][0] = 1;
                    if (state[0][22] == 0) {
                        if (state[0][4] == 1) {
                            setAnimation(boss, 0, 5, 0, 1);
                        } else if (state[0][6] != state[0][16]) {
                            setAnimation(boss, 0, 5, 5, 2);
                        } else {
                            setAnimation(boss, 0, 5, 0, 0);
                        }
                    }
                } else {
                    state[0][0] = 0;
                    if (state[0][22] == 0) {
                        if (state[0][4] == 1) {
                            setAnimation(boss, 0, 5, 0, 5);
                        } else if (state[0][6] != state[0][16]) {
                            setAnimation(boss, 0, 5, 5, 4);
                        } else {
                            setAnimation(boss, 0, 5, 0, 3);
                        }
                    }
                }
                switch (state[0][0]) {
                    case 0:
                        pattern = 4;
                        break;
                    case 1:
                        pattern = 3;
                        break;
                    default:
                        break;
                }
                if (state[0][22] == 0) {
                    if (state[0][1] == 0) {
                        state[0][4] = 1;
                        if (state[0][11] == 0) {
                            short attack = attackPatterns[pattern][state[0][3] * 2 + 0];
                            if (bossAttackFlags[attack][1] != 1) {
                                bossAttackFlags[attack][1] = 1;
                            }
                            state[0][11] = attackPatterns[pattern][state[0][3] * 2 + 1];
                            if (state[0][11] == -1) {
                                state[0][1] = 120;
                                state[0][11] = 0;
                                state[0][3] = 0;
                            } else {
                                state[0][3]++;
                            }
                        }
                    } else {
                        state[0][4] = 0;
                    }
                    // While resting with its vanish timer at 0, the type 3 boss starts vanishing.
                    // onAnimationEnd then moves it and sets phase 2, and the reappear animation of
                    // phase 2 ends in phase 0.
                    if (state[0][1] != 0 && state[0][21] == 0) {
                        state[0][22] = 1;
                        state[0][21] = 100;
                        setAnimation(boss, 0, 5, 3, 7);
                        return;
                    }
                    break;
                }
                if (state[0][22] == 1) {
                    return;
                }
                if (state[0][22] == 2) {
                    System.out.println("boss chu lai");
                    setAnimation(boss, 0, 5, 3, 9);
                    return;
                }
                break;
            case 4:
                state[0][0] = 0;
                if (state[0][18] == 0) {
                    if (state[0][14] == 1) {
                        setAnimation(boss, 0, 5, 3, 1);
                    } else if (state[0][4] == 1) {
                        setAnimation(boss, 0, 5, 0, 4);
                    } else if (state[0][6] != state[0][16]) {
                        setAnimation(boss, 0, 5, 5, 3);
                    } else {
                        setAnimation(boss, 0, 5, 0, 2);
                    }
                }
                switch (state[0][0]) {
                    case 0:
                        pattern = 5;
                        break;
                    case 1:
                        pattern = 6;
                        break;
                    default:
                        break;
                }
                if (state[0][18] == 0) {
                    if (state[0][1] == 0) {
                        state[0][4] = 1;
                        if (state[0][11] == 0) {
                            short attack = attackPatterns[pattern][state[0][3] * 2 + 0];
                            if (bossAttackFlags[attack][1] != 1) {
                                bossAttackFlags[attack][1] = 1;
                            }
                            state[0][11] = attackPatterns[pattern][state[0][3] * 2 + 1];
                            if (state[0][11] == -1) {
                                state[0][1] = 150;
                                state[0][11] = 0;
                                state[0][3] = 0;
                            } else {
                                state[0][3]++;
                            }
                        }
                    } else {
                        state[0][4] = 0;
                    }
                    // While resting with slot 8 at 0, the type 4 boss starts a 60-tick blast
                    // phase. Every third tick of that phase drops a blast effect near the player,
                    // the same kind that onAnimationEnd turns into damage.
                    if (state[0][1] != 0 && state[0][8] == 0) {
                        state[0][18] = 60;
                        state[0][8] = 150;
                        setAnimation(boss, 0, 5, 3, 0);
                        return;
                    }
                    break;
                }
                if (state[0][18] % 3 == 0) {
                    SpriteManager.spawnEffect(effectSprites, playerSprites2[playerIndex][12],
                            playerSprites2[playerIndex][13], -16 + GameData.random(0, 32),
                            -24 + GameData.random(0, 32), 0, 0, 49, 0, 7, 0, 0, 17);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Aims by asking for the direction to the player from a copy shifted two tiles right. Type 3
     * moves straight toward the player but turns back at pixel y 80 going down and 20 going up.
     * Type 4 approaches while bossState[13] is above 25 and otherwise backs off vertically; as
     * that timer cycles from 51 down to 1, it approaches for 26 ticks and retreats for 25. It
     * stops at y 190 going down and 60 going up.
     */
    private void moveBoss(short[] boss, byte index) {
        short[] probe = new short[boss.length];
        for (int i = 0; i < boss.length; i++) {
            probe[i] = boss[i];
        }
        probe[12] += 2;
        int direction = SpriteManager.directionInRange(probe, playerSprites2[0], 10, index);
        if (bossSprites[0][20] == 3) {
            boss[19] = (short) direction;
            if (boss[13] * 16 + boss[15] >= 80 && boss[19] == 1) {
                boss[19] = 0;
            } else if (boss[13] * 16 + boss[15] <= 20 && boss[19] == 0) {
                boss[19] = 1;
            }
        } else if (bossSprites[0][20] == 4) {
            if (bossState[0][13] > 25) {
                boss[19] = (short) direction;
            } else if (direction != -1) {
                if (direction != 2 && direction != 3) {
                    boss[19] = (short) GameData.oppositeDirection(direction);
                } else {
                    boss[19] = (short) direction;
                }
            }
            if (boss[13] * 16 + boss[15] >= 190 && boss[19] == 1) {
                boss[19] = -1;
            } else if (boss[13] * 16 + boss[15] <= 60 && boss[19] == 0) {
                boss[19] = -1;
            }
        }
        if (boss[19] == -1) {
            return;
        }
        switch (boss[19]) {
            case 0:
                boss[15] -= boss[21];
                return;
            case 1:
                boss[15] += boss[21];
                return;
            case 2:
                boss[14] -= boss[21];
                return;
            case 3:
                boss[14] += boss[21];
                break;
            default:
                break;
        }
    }

    /**
     * Erases each tile collected this tick from layer 1 once. erasedTiles remembers erased tiles so
     * repeats are skipped.
     */
    private void clearPickedTiles(ItemList picked, byte[][] data) {
        if (picked.count != 0) {
            for (int i = 0; i < picked.count; i++) {
                if (erasedTiles[GameData.cellOf(picked.get(i))] != -1) {
                    data[1][GameData.cellOf(picked.get(i))] = -1;
                    erasedTiles[GameData.cellOf(picked.get(i))] = -1;
                }
            }
        }
    }

    /**
     * Handles the previous tick's shell results. Out-of-map shells are freed, and hits spawn an
     * explosion. Type-1 shells also fire homing bullets at up to five nearest enemies for twice
     * the shell's damage. A solver hit (3) frees the shell. An ordinary hit frees it only once
     * slot 23 is 0, so a value of 2 lets the shell survive two more hits.
     */
    private void resolveShellHits(byte[] flags, short[][] shells) {
        if (null != flags) {
            for (int i = flags.length - 1; i >= 0; i--) {
                if (flags[i] != 1 && flags[i] != 3) {
                    if (flags[i] == 2) {
                        shells[i][11] = -1;
                    }
                } else {
                    SpriteManager.spawnEffect(effectSprites, shells[i][12], shells[i][13], shells[i][14],
                            shells[i][15], -8, 8, 8, 0, 7, 0, 0, 7);
                    switch (shells[i][20]) {
                        case 1:
                            homingTargets = findNearest(homingTargets, 5, enemySprites, 3, camera, playerSprites2,
                                    playerIndex, 4);
                            for (int k = 0; k < homingTargets.length; k++) {
                                if (homingTargets[k] != -1) {
                                    spawnBullet(bulletSprites, shells[i][12], shells[i][13], shells[i][14],
                                            shells[i][15], shells[i][21] * 2, homingTargets[k]);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (flags[i] == 3) {
                        shells[i][11] = -1;
                    } else if (shells[i][23] <= 0) {
                        shells[i][11] = -1;
                    } else {
                        shells[i][23]--;
                    }
                }
            }
        }
        resetFlags(flags);
    }

    /**
     * A hit the solver reported is flagged 3, and the solver flag is cleared so it does not carry
     * over to the next shell.
     */
    private void markHit(int i, byte[] flags) {
        if (solver.hitFlag == 1) {
            flags[i] = 3;
            solver.hitFlag = 0;
            return;
        }
        flags[i] = 1;
    }

    private static void markOut(int i, byte[] flags) {
        flags[i] = 2;
    }

    private static void resetFlags(byte[] flags) {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = -1;
        }
    }

    /**
     * Returns up to count nearest visible targets in order, by Manhattan distance in pixels,
     * skipping the source itself when both are the same kind; unused entries stay -1. Each target
     * is inserted into the sorted list, shifting farther ones down and dropping the last. For
     * example, distances 40, 10 and 25 with count 3 give the order 10, 25, 40.
     */
    private byte[] findNearest(byte[] previous, int count, short[][] targets, int targetKind, short[][] view,
                               short[][] sources, int sourceIndex, int sourceKind) {
        byte[] nearest = new byte[count];
        short[] distances = new short[count];
        for (int i = 0; i < distances.length; i++) {
            nearest[i] = -1;
            distances[i] = -1;
        }
        for (int i = 0; i < targets.length; i++) {
            if (targets[i][11] != -1 && (sourceKind != targetKind || i != sourceIndex)
                    && isInView(targets[i], view, 0)) {
                for (int slot = 0; slot < distances.length; slot++) {
                    int distance = Math.abs(sources[sourceIndex][12] * 16 + sources[sourceIndex][14]
                            - (targets[i][12] * 16 + targets[i][14]))
                            + Math.abs(sources[sourceIndex][13] * 16 + sources[sourceIndex][15]
                            - (targets[i][13] * 16 + targets[i][15]));
                    if (distances[slot] == -1) {
                        distances[slot] = (short) distance;
                        nearest[slot] = (byte) i;
                        break;
                    }
                    if (distances[slot] > distance) {
                        for (int k = distances.length - 2; k >= slot; k--) {
                            distances[k + 1] = distances[k];
                            nearest[k + 1] = nearest[k];
                        }
                        distances[slot] = (short) distance;
                        nearest[slot] = (byte) i;
                        break;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Moves whole tiles out of the pixel offsets. Java division truncates toward zero, so tile 3
     * with offset -4 (44 pixels) becomes tile 2 offset 12, while a total of -4 stays tile 0 offset
     * -4.
     */
    private static void scaleCoords(short[] actor, byte tileHeight, byte tileWidth) {
        short tileX = (short) ((actor[12] * tileWidth + actor[14]) / tileWidth);
        short offsetX = (short) ((actor[12] * tileWidth + actor[14]) % tileWidth);
        actor[12] = tileX;
        actor[14] = offsetX;
        short tileY = (short) ((actor[13] * tileHeight + actor[15]) / tileHeight);
        short offsetY = (short) ((actor[13] * tileHeight + actor[15]) % tileHeight);
        actor[13] = tileY;
        actor[15] = offsetY;
    }

    /**
     * Reads experience from bytes 1-4 of levelBytes. It sets the next-level threshold to
     * step*3*(level+1), with step 400 for levels 30-44, 600 for 45-59 and 200 otherwise. For
     * example, level 31 needs 38400.
     */
    private static void loadExp(int[] exp, byte[] levelBytes) {
        byte[] expBytes = new byte[4];
        System.arraycopy(levelBytes, 1, expBytes, 0, 4);
        exp[0] = GameData.bytesToInt(expBytes);
        int step;
        if (levelBytes[0] < 60 && levelBytes[0] >= 45) {
            step = 600;
        } else if (levelBytes[0] < 45 && levelBytes[0] >= 30) {
            step = 400;
        } else {
            if (levelBytes[0] < 30 && levelBytes[0] >= 15) {
            }
            step = 200;
        }
        exp[1] = step * 3 * (levelBytes[0] + 1);
    }

    /**
     * Levels up while experience reaches the threshold, carrying the remainder over and recursing
     * with the count. For example, 5000 at level 5 (threshold 3600) becomes level 6 with 1400
     * toward 4200. The experience is written back into scoreBytes. After any level-up, stats
     * return to the new maxima, item levels below 4 become (level+1)/15, the slot is saved and the
     * level-up timer is set.
     */
    private void addExp(int[] exp, int levelsGained, int level) {
        if (exp[0] >= exp[1]) {
            exp[0] -= exp[1];
            scoreBytes[0]++;
            int step;
            if (scoreBytes[0] < 60 && scoreBytes[0] >= 45) {
                step = 600;
            } else if (scoreBytes[0] < 45 && scoreBytes[0] >= 30) {
                step = 400;
            } else {
                if (scoreBytes[0] < 30 && scoreBytes[0] >= 15) {
                }
                step = 200;
            }
            exp[1] = step * 3 * (scoreBytes[0] + 1);
            addExp(exp, levelsGained + 1, level);
            return;
        }
        System.arraycopy(GameData.intToBytes(exp[0]), 0, scoreBytes, 1, 4);
        if (levelsGained != 0) {
            applyLevelStats(0);
            for (int i = 0; i < itemFlags.length; i++) {
                if (itemFlags[i] < 4) {
                    itemFlags[i] = (byte) ((scoreBytes[0] + 1) / 15);
                }
            }
            packSaveData();
            saveRecord(1 + saveSlot + 1, saveData);
            levelUpTimer = 30;
        }
    }

    /**
     * Sets up the objects. Types 10 to 24 get their animation, their width in tiles from npcSizes
     * and 200 in slot 19. Solid types are then indexed by tile number y*width+x; for example, tile
     * (4,2) on a 20-wide map is 44. Both loops must use the same type list so the count matches.
     */
    private void initNpcs() {
        int count = 0;
        for (int i = 0; i < npcSprites.length; i++) {
            npcSprites[i][0] = 1;
            if (npcSprites[i][18] >= 10 && npcSprites[i][18] <= 24) {
                npcSprites[i][5] = npcAnims[npcSprites[i][18]][0];
                npcSprites[i][6] = npcSizes[npcSprites[i][18]][1];
                npcSprites[i][7] = npcSizes[npcSprites[i][18]][2];
                npcSprites[i][16] = (short) (16 * npcSizes[npcSprites[i][18]][0]);
                npcSprites[i][17] = 16;
                npcSprites[i][20] = 0;
                npcSprites[i][19] = 200;
            }
            if (npcSprites[i][18] == 0 || npcSprites[i][18] == 2 || npcSprites[i][18] == 3 || npcSprites[i][18] == 4
                    || npcSprites[i][18] == 5 || npcSprites[i][18] == 6 || npcSprites[i][18] == 7
                    || npcSprites[i][18] == 10 || npcSprites[i][18] == 11 || npcSprites[i][18] == 12
                    || npcSprites[i][18] == 13 || npcSprites[i][18] == 14 || npcSprites[i][18] == 15
                    || npcSprites[i][18] == 17 || npcSprites[i][18] == 18 || npcSprites[i][18] == 19
                    || npcSprites[i][18] == 20 || npcSprites[i][18] == 21 || npcSprites[i][18] == 22
                    || npcSprites[i][18] == 23 || npcSprites[i][18] == 24) {
                count++;
            }
        }
        npcIndex = new short[count][3];
        int slot = 0;
        for (int i = 0; i < npcSprites.length; i++) {
            if (npcSprites[i][18] == 0 || npcSprites[i][18] == 2 || npcSprites[i][18] == 3 || npcSprites[i][18] == 4
                    || npcSprites[i][18] == 5 || npcSprites[i][18] == 6 || npcSprites[i][18] == 7
                    || npcSprites[i][18] == 10 || npcSprites[i][18] == 11 || npcSprites[i][18] == 12
                    || npcSprites[i][18] == 13 || npcSprites[i][18] == 14 || npcSprites[i][18] == 15
                    || npcSprites[i][18] == 17 || npcSprites[i][18] == 18 || npcSprites[i][18] == 19
                    || npcSprites[i][18] == 20 || npcSprites[i][18] == 21 || npcSprites[i][18] == 22
                    || npcSprites[i][18] == 23 || npcSprites[i][18] == 24) {
                npcIndex[slot][0] = (short) i;
                npcIndex[slot][1] = (short) (npcSprites[i][13] * mapSize[0] + npcSprites[i][12]);
                npcIndex[slot][2] = npcSizes[npcSprites[i][18]][0];
                slot++;
            }
        }
    }

    /**
     * Builds one row per layer-1 frame entry (four bytes each), keeping the entry's first byte.
     * Value 3 sets slot 5 to 2; value 2 sets slot 2 to 1 and slot 5 to 2; value 1 sets slot 5 to
     * 1; all other slots stay -1. It also fills the three direction sets {1,2,3}, {1,3} and {2,3}.
     */
    private byte[][] buildTileFlags(byte[][] previous, byte[][] frames) {
        byte[][] flags = new byte[frames[1].length / 4][6];
        for (int i = 0; i < flags.length; i++) {
            flags[i][0] = frames[1][i * 4];
            flags[i][1] = -1;
            flags[i][2] = -1;
            flags[i][3] = -1;
            flags[i][4] = -1;
            flags[i][5] = -1;
        }
        for (int i = 0; i < flags.length; i++) {
            if (flags[i][0] == 3) {
                flags[i][5] = 2;
            }
        }
        for (int i = 0; i < flags.length; i++) {
            if (flags[i][0] == 2) {
                flags[i][2] = 1;
                flags[i][5] = 2;
            }
        }
        for (int i = 0; i < flags.length; i++) {
            if (flags[i][0] == 1) {
                flags[i][5] = 1;
            }
        }
        directionTables[0] = new byte[3];
        directionTables[0][0] = 1;
        directionTables[0][1] = 2;
        directionTables[0][2] = 3;
        directionTables[1] = new byte[2];
        directionTables[1][0] = 1;
        directionTables[1][1] = 3;
        directionTables[2] = new byte[2];
        directionTables[2][0] = 2;
        directionTables[2][1] = 3;
        return flags;
    }

    /**
     * Reads one stage's objects from the resource. After a leading byte, each earlier stage is
     * skipped by its short length prefix. Then come a short, the object count, and for each object
     * a byte, x, y, three bytes, the type and two blocks of count*2 bytes. Exits follow as a short
     * count and 9 bytes each. On an exception the trace is printed and whatever npcs refers to at
     * that point is returned.
     */
    private short[][] loadNpcs(short[][] npcs, String name, int index) {
        try {
            InputStream resourceAsStream = new Object().getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.readByte();
            // skip the entries of the stages before the requested one
            for (int i = 0; i < index; i++) {
                stream.skip(stream.readShort());
            }
            stream.readShort();
            byte count = stream.readByte();
            npcs = new short[count][];
            for (int i = 0; i < npcs.length; i++) {
                npcs[i] = new short[23];
                stream.readByte();
                npcs[i][11] = 1;
                npcs[i][12] = (short) stream.readByte();
                npcs[i][13] = (short) stream.readByte();
                npcs[i][14] = 0;
                npcs[i][15] = 0;
                stream.readByte();
                stream.readByte();
                stream.readByte();
                npcs[i][18] = (short) stream.readByte();
                stream.skip(stream.readByte() * 2);
                stream.skip(stream.readByte() * 2);
            }
            short exitCount = stream.readShort();
            exitSprites = new short[exitCount][20];
            for (int i = 0; i < exitCount; i++) {
                exitSprites[i][11] = 0;
                exitSprites[i][12] = (short) stream.readByte();
                exitSprites[i][13] = (short) stream.readByte();
                exitSprites[i][14] = 0;
                exitSprites[i][15] = 0;
                exitSprites[i][18] = (short) (stream.readByte() - 1);
                stream.readByte();
                stream.readByte();
                stream.readByte();
                exitSprites[i][19] = (short) stream.readByte();
                stream.readByte();
                stream.readByte();
                exitSprites[i][16] = 16;
                exitSprites[i][17] = 16;
            }
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return npcs;
    }

    /**
     * True when the actor's tile lies inside the view's tile bounds widened by one tile on each
     * side.
     */
    private static boolean isInView(short[] actor, short[][] view, int i) {
        if (actor[12] <= view[i][6] + 1 && actor[12] >= view[i][4] - 1 && actor[13] <= view[i][7] + 1
                && actor[13] >= view[i][5] - 1) {
            return true;
        }
        return false;
    }

    /**
     * Builds the image from entry index of the named pack.
     */
    private Image loadImage(Image image, String name, int index) {
        byte[][] pack = GameData.loadPack(null, name);
        return createImage(pack[index], 0, pack[index].length);
    }

    private Image loadImage(Image image, String name) {
        byte[][] pack = GameData.loadPack(null, name);
        return createImage(pack[0], 0, pack[0].length);
    }

    /**
     * Pack entry i goes to image slot slots[i].
     */
    private Image[] loadImages(Image[] images, String name, int[] slots) {
        byte[][] pack = GameData.loadPack(null, name);
        for (int i = 0; i < pack.length; i++) {
            images[slots[i]] = createImage(pack[i], 0, pack[i].length);
        }
        return images;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Action 5 going down sets fireHeld, which updateCharge needs to build a charge.
     */
    public final void keyPressed(int keyCode) {
        if (keys.mapKey(keyCode) == 5) {
            fireHeld = 1;
        }
        keys.keyPressed(keyCode);
    }

    /**
     * Releasing action 5 ends the charge. Releasing a direction clears the held direction, except
     * in battle while the player has no requested move.
     */
    public final void keyReleased(int keyCode) {
        int action = keys.mapKey(keyCode);
        if (action == 5) {
            fireHeld = 0;
        }
        keys.keyReleased(keyCode);
        if (action >= 1 && action <= 4 && (state != GAME_BATTLE || playerSprites2[0][19] != -1)) {
            keys.clearDirection();
        }
    }

    private static void stopActor(short[] actor) {
        actor[19] = -1;
        actor[28] = -1;
    }

    /**
     * Key 7 resumes. In battle it also drops the player's move and fire requests, so input held
     * before the pause does not act.
     */
    private void handlePauseInput(int[] is) {
        if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
            paused = false;
            if (state == GAME_BATTLE) {
                playerSprites2[playerIndex][19] = -1;
                playerSprites2[playerIndex][28] = -1;
                sound.play(music, musicVolume);
                return;
            }
            if (sound != null && music != null) {
                sound.play(music, musicVolume);
            }
        }
    }

    private void paintPause() {
        view.drawBackToGame();
    }

    /**
     * Freezes the game: stops the music, switches input to mode 0 and clears all keys. In live
     * battle the player's requests and the text pages are dropped too.
     */
    public final void pause() {
        paused = true;
        if (state == GAME_BATTLE && battleState[0] == STAGE_BATTLE) {
            textOptions = null;
            SoundPlayer.stopPlayer(music);
            playerSprites2[playerIndex][19] = -1;
            playerSprites2[playerIndex][28] = -1;
            keys.setMode((byte) 0);
        } else {
            keys.setMode((byte) 0);
            if (sound != null && music != null) {
                SoundPlayer.stopPlayer(music);
            }
        }
        keys.resetAll();
    }

    /**
     * Animation slots 0 to 17 cover every slot number loaded in this class.
     */
    private void releaseAnimations() {
        for (int i = 0; i < 18; i++) {
            releaseAnimData(i);
        }
        System.gc();
    }

    /**
     * Type t loads enemy_animation_(t+1) into sprites[1+t]; for example, type 3 goes into
     * sprites[4].
     */
    private void loadEnemyImages() {
        for (int i = 0; i < enemyTypes.size(); i++) {
            sprites[1 + ((Integer) enemyTypes.elementAt(i)).intValue()] = loadImage(
                    sprites[1 + ((Integer) enemyTypes.elementAt(i)).intValue()],
                    new StringBuffer().append("enemy_animation_")
                            .append(((Integer) enemyTypes.elementAt(i)).intValue() + 1).toString());
        }
    }

    /**
     * Vision images 1 and 3 always load. Image 2 loads when type 3 is present, and image 4 for
     * types 5 or 6.
     */
    private void loadVisionImages() {
        sprites[11] = loadImage(sprites[11], "enemy_vision_animation_1");
        sprites[13] = loadImage(sprites[13], "enemy_vision_animation_3");
        for (int i = 0; i < enemyTypes.size(); i++) {
            if (((Integer) enemyTypes.elementAt(i)).intValue() == 3) {
                sprites[12] = loadImage(sprites[12], "enemy_vision_animation_2");
            } else if (((Integer) enemyTypes.elementAt(i)).intValue() == 5
                    || ((Integer) enemyTypes.elementAt(i)).intValue() == 6) {
                sprites[14] = loadImage(sprites[14], "enemy_vision_animation_4");
            }
        }
    }

    /**
     * Turns object types 25 to 34 into enemies, at most six, placed one tile lower than the
     * object. Every enemy after the first takes the first recorded type, so enemyTypes ends with a
     * single entry. Types 2, 5 and 6 become 3, 4 and 4.
     */
    private void spawnInitialEnemies() {
        enemyTypes = new Vector();
        for (int i = 0; i < npcSprites.length; i++) {
            if (npcSprites[i][18] >= 25 && npcSprites[i][18] <= 34 && enemyCount <= 5) {
                enemyCount++;
                int type = npcSprites[i][18] - 25;
                if (enemyTypes.size() != 0) {
                    type = (Integer) enemyTypes.firstElement();
                }
                if (type == 2) {
                    type = 3;
                }
                if (type == 6 || type == 5) {
                    type = 4;
                }
                if (enemyTypes.size() != 0) {
                    int found = 0;
                    for (int k = 0; k < enemyTypes.size(); k++) {
                        if (((Integer) enemyTypes.elementAt(k)).intValue() == type) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0) {
                        enemyTypes.addElement(new Integer(type));
                    }
                } else {
                    enemyTypes.addElement(new Integer(type));
                }
                renderer.spawnEnemy(enemySprites, enemyAnim, npcSprites[i][12], npcSprites[i][13] + 1,
                        npcSprites[i][14], npcSprites[i][15], 0, 0, 0, type, stageIndex, false);
            }
        }
    }

    /**
     * Recomputes player stats from the level L in scoreBytes[0]. Health is 900 plus 100 per level
     * below 30 and 200 per level from 30; the pool is 5*(L+1)+100; power is 15*(L+1)+135; speed is
     * 12. Mode 0 also fills health and the pool, and playerStats keeps the maxima and the
     * experience threshold. For example, L 32 gives health 4300, pool 265 and power 630.
     */
    private void applyLevelStats(int mode) {
        int bonus = 0;
        for (int i = 0; i < scoreBytes[0]; i++) {
            bonus += i < 30 ? 100 : 200;
        }
        if (mode == 0) {
            playerSprites2[playerIndex][25] = (short) (900 + bonus);
            playerSprites2[playerIndex][21] = (short) (5 * (scoreBytes[0] + 1) + 100);
        }
        playerSprites2[playerIndex][26] = (short) (15 * (scoreBytes[0] + 1) + 135);
        playerStats[3] = playerSprites2[playerIndex][26];
        int levelGap = 0 - scoreBytes[0];
        System.out.println(new StringBuffer().append("level_s_e : ").append(levelGap).toString());
        int halvings = 0;
        if (levelGap > 0) {
            halvings = levelGap / 5;
        }
        for (int i = 0; i < halvings; i++) {
            playerSprites2[playerIndex][26] /= 2;
        }
        playerSprites2[playerIndex][24] = 12;
        playerStats[0] = (short) (900 + bonus);
        playerStats[1] = (short) (5 * (scoreBytes[0] + 1) + 100);
        playerStats[2] = (short) scoreArray[1];
    }

    /**
     * Activates the player, sets its stats by statsMode and places it. Mode 0 puts it at the
     * stage's spawn point one tile lower, facing right; other modes place it at a pixel offset. It
     * then starts the standing frame or a mode-specific one. Mode 0 also ends any running special
     * and burst and sets the targets in playerAnim 16 and 17 to 3 and 10.
     */
    private void initPlayer(short[][] players, int i, int mode, int offsetX, int offsetY) {
        players[i][11] = 0;
        if (statsMode == 0) {
            applyLevelStats(0);
        } else if (statsMode == 1) {
            applyLevelStats(1);
        } else if (statsMode == 2) {
            applyLevelStats(2);
        }
        if (mode == 0) {
            players[i][18] = 3;
            players[i][12] = spawnPositions[stageIndex][0];
            players[i][13] = (short) (spawnPositions[stageIndex][1] + 1);
            players[i][14] = 0;
            players[i][15] = 0;
        } else if (mode == 1) {
            players[i][18] = 1;
            players[i][12] = 0;
            players[i][13] = 0;
            players[i][14] = (short) offsetX;
            players[i][15] = (short) offsetY;
        } else if (mode == 2 || mode == 3 || mode == 4 || mode == 5) {
            players[i][18] = 2;
            players[i][12] = 0;
            players[i][13] = 0;
            players[i][14] = (short) offsetX;
            players[i][15] = (short) offsetY;
        }
        players[i][16] = 16;
        players[i][17] = 16;
        players[i][27] = 0;
        players[i][29] = 0;
        short frame = playerAnimIds[24 + players[i][18]];
        switch (mode) {
            case 2:
                frame = 28;
                break;
            case 3:
                frame = 29;
                break;
            case 4:
                frame = 31;
                break;
            case 5:
                frame = 30;
                break;
            default:
                break;
        }
        setAnimation(players, i, 4, 0, frame);
        players[i][1] = 0;
        players[i][8] = 0;
        players[i][6] = 0;
        players[i][7] = 0;
        if (mode == 0) {
            playerAnim[i][15] = 0;
            playerAnim[i][5] = 0;
            playerAnim[i][16] = 3;
            playerAnim[i][17] = 10;
        }
    }

    /**
     * Creates the single boss row for type 3 or 4 with its position, box size and speed. It splits
     * the maximum health from bossHp into two shorts, for example 35000 into 3 and 5000, so values
     * beyond a short's range fit. bossState starts zeroed apart from the type's rest and cycle
     * timers.
     */
    private void initBoss(int type) {
        bossSprites = new short[1][24];
        for (int i = 0; i < bossSprites.length; i++) {
            bossSprites[i][11] = -1;
        }
        bossSprites[0][11] = 0;
        bossSprites[0][20] = (short) type;
        if (bossSprites[0][20] == 3) {
            bossSprites[0][12] = 5;
            bossSprites[0][13] = 7;
            bossSprites[0][14] = 0;
            bossSprites[0][15] = 0;
            bossSprites[0][16] = 60;
            bossSprites[0][17] = 50;
            bossSprites[0][21] = 2;
        } else if (bossSprites[0][20] == 4) {
            bossSprites[0][12] = 5;
            bossSprites[0][13] = 7;
            bossSprites[0][14] = 0;
            bossSprites[0][15] = 0;
            bossSprites[0][16] = 95;
            bossSprites[0][17] = 100;
            bossSprites[0][21] = 4;
        }
        bossSprites[0][18] = 1;
        bossSprites[0][19] = -1;
        bossSprites[0][22] = (short) (bossHp[bossSprites[0][20] - 1][0] / 10000);
        bossSprites[0][23] = (short) (bossHp[bossSprites[0][20] - 1][0] % 10000);
        int frame = 0;
        if (bossSprites[0][20] == 4) {
            frame = 3;
        }
        setAnimation(bossSprites, 0, 5, 0, frame);
        bossSprites[0][1] = 0;
        bossSprites[0][8] = 0;
        bossSprites[0][6] = 0;
        bossSprites[0][7] = 0;
        bossState = new short[1][23];
        for (int i = 0; i < bossState.length; i++) {
            for (int j = 0; j < bossState[i].length; j++) {
                bossState[i][j] = 0;
            }
        }
        if (bossSprites[0][20] == 3) {
            bossState[0][0] = 0;
            bossState[0][1] = 20;
            bossState[0][13] = 100;
            bossState[0][16] = 5;
            bossState[0][21] = 100;
        } else if (bossSprites[0][20] == 4) {
            bossState[0][0] = 0;
            bossState[0][1] = 10;
            bossState[0][13] = 51;
            bossState[0][16] = 5;
            bossState[0][5] = 50;
            bossState[0][8] = 100;
        }
        bossState[0][17] = 4;
    }

    private void startTalk(int[][][] scripts, String[] text, short[] controller, short count) {
        battleState[0] = 5;
        controller[0] = count;
        controller[1] = -1;
        controller[2] = 1;
        controller[4] = 0;
        int total = 0;
        for (int index = 0; index < count; index++) {
            total += scripts[index].length - 1;
        }
        controller[5] = (short) total;
        controller[3] = (short) text[controller[5] + controller[2] - 1].length();
        keys.setMode((byte) 0);
    }

    /**
     * The total to kill is the enemies live now plus enemyCountPerStage for the stage, which
     * spawners will add.
     */
    private void countEnemies() {
        totalEnemies = 0;
        for (int i = 0; i < enemySprites.length; i++) {
            if (enemySprites[i][11] != -1) {
                totalEnemies++;
            }
        }
        totalEnemies += enemyCountPerStage[stageIndex];
    }

    /**
     * Per-tick timers for live battle. On a boss-free stage, spawners act when spawnTimer is 0 and
     * fewer than 4 enemies live: each spawns a random type, all turn off at the stage quota, and
     * the timer then waits 15 ticks. Bosses at 0 health are removed with an explosion. Enemies at
     * 0 health explode, count as kills, and give score (tenfold when bonusState is -1) and
     * experience.
     */
    private void updateTimers() {
        if (levelUpTimer > 0) {
            levelUpTimer--;
        } else {
            levelUpTimer = 0;
        }
        if (idleTimer > 200) {
            idleTimer = 0;
        } else {
            idleTimer++;
        }
        // When 4 or more enemies live, the timer simply stays at 0, so spawning resumes as soon as
        // one dies.
        if (spawnTimer == 0 && enemyCount < 4) {
            if (bossSprites == null) {
                if (npcSprites != null) {
                    for (int i = 0; i < npcSprites.length; i++) {
                        if (npcSprites[i][11] != -1 && npcSprites[i][18] == 35) {
                            renderer.spawnEnemy(enemySprites, enemyAnim, npcSprites[i][12], npcSprites[i][13] + 1, 0,
                                    0, 0, 0, 0, enemyTypeIds[GameData.random(i, enemyTypeIds.length - 1)], stageIndex,
                                    false);
                            enemyCount++;
                            spawnCounter++;
                            if (spawnCounter >= enemyCountPerStage[stageIndex]) {
                                for (int k = 0; k < npcSprites.length; k++) {
                                    if (npcSprites[k][18] == 35) {
                                        npcSprites[k][11] = -1;
                                    }
                                }
                            }
                        }
                    }
                }
                spawnTimer = 15;
            }
        } else if (spawnTimer <= 0) {
            spawnTimer = 0;
        } else {
            spawnTimer--;
        }
        if (bossSprites != null) {
            for (int i = 0; i < bossState.length; i++) {
                if (bossSprites[i][11] != -1) {
                    if (bossSprites[i][22] * 10000 + bossSprites[i][23] <= 0) {
                        bossSprites[i][11] = -1;
                        int[] offsets = {20, 50, -30, 30, -10, 20};
                        // Explosion offsets are picked by boss type: type 3 uses -30 and 30, type
                        // 4 uses -10 and 20.
                        SpriteManager.spawnEffect(effectSprites, bossSprites[i][12], bossSprites[i][13],
                                bossSprites[i][14], bossSprites[i][15], offsets[(bossSprites[0][20] - 2) * 2],
                                offsets[(bossSprites[0][20] - 2) * 2 + 1], 5, 0, 7, 0, 0, 7);
                    }
                    if (bossState[i][7] < bossState[i][17]) {
                        bossState[i][7]++;
                    } else {
                        bossState[i][7] = bossState[i][17];
                    }
                    if (bossState[i][1] != 0) {
                        bossState[i][1]--;
                        if (bossState[i][1] == 0) {
                            bossState[i][14] = 1;
                        }
                    }
                    if (bossState[i][11] != 0) {
                        bossState[i][11]--;
                    }
                    // Slot 5 counts down and restarts at 100.
                    if (bossState[i][5] > 0) {
                        bossState[i][5]--;
                        if (bossState[i][5] == 0) {
                            bossState[i][5] = 100;
                        }
                    }
                    // When slot 15 runs out, the boss speed becomes 1.
                    if (bossState[0][15] > 0) {
                        bossState[0][15]--;
                        if (bossState[0][15] == 0) {
                            bossSprites[0][21] = 1;
                        }
                    }
                    if (bossState[0][18] > 0) {
                        bossState[0][18]--;
                    }
                    if (bossState[0][12] > 0) {
                        bossState[0][12]--;
                    }
                    if (bossState[0][8] > 0) {
                        bossState[0][8]--;
                    }
                    if (bossState[0][21] > 0) {
                        bossState[0][21]--;
                    }
                    if (bossState[i][20] > 0) {
                        bossState[i][20]--;
                    }
                    if (bossState[i][13] > 0) {
                        bossState[i][13]--;
                        if (bossState[i][13] == 0) {
                            if (bossSprites[i][20] == 2) {
                                bossState[i][13] = 200;
                            } else if (bossSprites[i][20] == 4) {
                                bossState[i][13] = 51;
                            }
                        }
                    }
                    if (bossState[i][6] != bossState[i][16]) {
                        bossState[i][6]++;
                    }
                }
            }
        }
        for (int i = 0; i < enemyAnim.length; i++) {
            if (enemySprites[i][11] != -1) {
                if (enemyAnim[i][9] > 0) {
                    enemyAnim[i][9]--;
                } else if (enemySprites[i][23] != 8) {
                    enemySprites[i][24] = enemyStats[enemySprites[i][23]][2];
                }
                if (enemyAnim[i][8] > 0) {
                    enemyAnim[i][8]--;
                }
                if (enemyAnim[i][20] > 0) {
                    enemyAnim[i][20]--;
                }
                if (enemyAnim[i][6] != enemyAnim[i][16]) {
                    enemyAnim[i][6]++;
                }
                if (enemySprites[i][25] <= 0) {
                    SpriteManager.spawnEffect(effectSprites, enemySprites[i][12], enemySprites[i][13],
                            enemySprites[i][14], enemySprites[i][15], 0, 0, 0, 0, 7, 0, 0, 7);
                    enemySprites[i][11] = -1;
                    enemyCount--;
                    killCount++;
                    hitFlash = 6;
                    if (bonusState == -1) {
                        scoreArray[0] += enemySprites[i][33] * 10;
                    } else {
                        scoreArray[0] += enemySprites[i][33];
                    }
                    addExp(scoreArray, 0, scoreBytes[0]);
                }
            }
        }
        if (playerSprites2[playerIndex][22] > -1) {
            playerSprites2[playerIndex][22]--;
        }
        if (playerAnim[playerIndex][5] > 0) {
            playerAnim[playerIndex][5]--;
        }
        if (playerAnim[playerIndex][15] > 0) {
            playerAnim[playerIndex][15]--;
        }
        if (playerAnim[playerIndex][7] != playerAnim[playerIndex][17]) {
            playerAnim[playerIndex][7]++;
        }
        if (playerAnim[playerIndex][6] != playerAnim[playerIndex][16]) {
            playerAnim[playerIndex][6]++;
        }
        if (playerAnim[playerIndex][20] > 0) {
            playerAnim[playerIndex][20]--;
        }
        if (hitFlash > 0) {
            hitFlash--;
        }
    }

    /**
     * Five tutorial pages: key 6 steps back and key 7 forward. On the last page, key 14 works only
     * after the page has been shown for 20 ticks. It then sets a starting count of 200 unless the
     * counter is unlimited, marks the tutorial done in record 1 and opens stage select.
     */
    private void handleTutorialInput(int[] is) {
        if (introPage + 1 == 5) {
            if (stateCounters[0] == stateCounters[10] && (is[0] & KeyInput.keyMasks[BUTTON_ZERO]) != 0) {
                introPage = 0;
                if (settings[1] != -1) {
                    settings[1] = 0;
                    settings[3] = 2;
                }
                initData[0] = 1;
                saveRecord(1, initData);
                selectNextStage();
                state = GAME_STAGESELECT;
                keys.setMode((byte) 0);
                return;
            }
        } else {
            if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                introPage = introPage - 1 < 0 ? 0 : introPage - 1;
                saveBuffer[1] = 0;
                return;
            }
            if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                introPage++;
                stateCounters[0] = 0;
                saveBuffer[1] = 0;
            }
        }
    }

    private void updateTutorial() {
        if (stateCounters[0] != stateCounters[10]) {
            stateCounters[0]++;
        }
    }

    private void paintTutorial() {
        view.drawPrologue(saveBuffer, stateCounters, introPage);
    }

    /**
     * Opens the settings store and writes settings as its first record when the store is empty.
     */
    private void openConfig() {
        configStore = new RecordStorage("tank4_sms");
        if (configStore.getNumRecords() == 0) {
            configStore.addRecord(settings, 0, settings.length);
        }
    }

    /**
     * Copies record 1 of the settings store into settings.
     */
    private void loadConfig() {
        byte[] record = new byte[configStore.getRecord(1).length];
        configStore.close();
        System.arraycopy(configStore.getRecord(1), 0, record, 0, record.length);
        configStore.close();
        System.arraycopy(record, 0, settings, 0, record.length);
    }

    private void saveConfig(int recordId, byte[] data) {
        configStore.setRecord(recordId, data, 0, data.length);
        configStore.close();
    }

    /**
     * Opens the progress store. A new store gets record 1 from initData and two default slots as
     * records 2 and 3. An existing store keeps its records, clears talkStarted and, for a slot of
     * 0 or more, overwrites that slot with defaults. Slot s lives in record s+2.
     */
    private void openSave(int slot) {
        saveStore = new RecordStorage("tank4");
        if (saveStore.getNumRecords() == 0) {
            saveStore.addRecord(initData, 0, initData.length);
            for (int i = 0; i < 2; i++) {
                saveStore.addRecord(defaultData, 0, defaultData.length);
            }
        } else {
            for (int i = 0; i < talkStarted.length; i++) {
                talkStarted[i] = 0;
            }
            if (slot >= 0) {
                saveRecord(1 + slot + 1, defaultData);
            }
        }
        saveStore.close();
    }

    /**
     * Packs level and experience bytes, item levels, both stage-progress arrays and levelBounds[0]
     * into saveData at the saveOffsets positions. loadSlot reads the same layout back. The settings
     * record, which holds the ammunition, is saved with it.
     */
    private void packSaveData() {
        System.arraycopy(scoreBytes, 0, saveData, saveOffsets[0], scoreBytes.length);
        System.arraycopy(itemFlags, 0, saveData, saveOffsets[1], itemFlags.length);
        System.arraycopy(unlockBytes, 0, saveData, saveOffsets[2], unlockBytes.length);
        System.arraycopy(clearBytes, 0, saveData, saveOffsets[3], clearBytes.length);
        for (int i = 0; i < levelBounds[0].length; i++) {
            byte[] bytes = GameData.shortToBytes(levelBounds[0][i]);
            System.arraycopy(bytes, 0, saveData, saveOffsets[4] + i * 2, 2);
        }
        saveConfig(1, settings);
    }

    private void saveRecord(int recordId, byte[] data) {
        saveStore.setRecord(recordId, data, 0, data.length);
        saveStore.close();
    }

    private void loadInitData() {
        initDataCopy = new byte[initData.length];
        System.arraycopy(saveStore.getRecord(1), 0, initDataCopy, 0, initDataCopy.length);
        saveStore.close();
    }

    /**
     * Loads slot 0 or 1; other slots are ignored.
     */
    private void loadSlot(int slot) {
        if (slot >= 0) {
            if (slot > 1) {
                return;
            }
            saveData = new byte[defaultData.length];
            System.out.println();
            System.arraycopy(saveStore.getRecord(1 + slot + 1), 0, saveData, 0, saveData.length);
            saveStore.close();
            System.arraycopy(saveData, saveOffsets[0], scoreBytes, 0, scoreBytes.length);
            System.arraycopy(saveData, saveOffsets[1], itemFlags, 0, itemFlags.length);
            System.arraycopy(saveData, saveOffsets[2], unlockBytes, 0, unlockBytes.length);
            System.arraycopy(saveData, saveOffsets[3], clearBytes, 0, clearBytes.length);
            for (int i = 0; i < levelBounds[0].length; i++) {
                byte[] bytes = new byte[2];
                System.arraycopy(saveData, saveOffsets[4] + i * 2, bytes, 0, 2);
                levelBounds[0][i] = GameData.bytesToShort(bytes);
            }
        }
    }

    public final void resetDialogKey() {
        offerState[1] = -1;
    }

    /**
     * Two-step choice. At step 0, key 6 moves to step 1 and key 7 cancels with result -1. At step
     * 1, key 7 steps back and key 6 returns to step 0 and shows the dialog, returning true.
     * Offer 6 shows only after offerState[2] has been counted up to offerState[3], one count
     * per such confirm.
     */
    public final boolean handleDialogChoice(int[] is) {
        boolean accepted = false;
        if (this.dialogStep < 1) {
            if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                this.dialogStep++;
                System.out.println("fuck");
            } else if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                if (this.dialogStep == 0) {
                    offerState[0] = 0;
                    setDialogResult(-1);
                    offerState[1] = -1;
                    confirmDialog();
                } else {
                    this.dialogStep--;
                }
            }
        } else if (this.dialogStep == 1) {
            if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
                this.dialogStep = 0;
                if (offer == 6) {
                    if (offerState[2] == offerState[3]) {
                        offer = 6 + offerState[0];
                        accepted = true;
                        showMenuDialog();
                    } else {
                        offerState[2]++;
                    }
                } else {
                    accepted = true;
                    showMenuDialog();
                }
            } else if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
                this.dialogStep--;
            }
        }
        if (keys.getMenuDirection() != -1) {
            offerState[1] = keys.getMenuDirection();
        }
        return accepted;
    }

    /**
     * Shows the dialog for the current offer with its two stored values, settings[8+t] and
     * [16+t].
     */
    private void showMenuDialog() {
        menu.show(offer, 0, settings[8 + offer], settings[16 + offer]);
    }

    /**
     * Stores a value for the current offer and writes the settings record at once.
     */
    public final void setDialogValue(int value) {
        settings[8 + offer] = (byte) value;
        saveConfig(1, settings);
    }

    public final void setDialogResult(int result) {
        offerState[4] = (short) result;
    }

    /**
     * Applies the result: 1 confirms and anything else cancels. Confirming sets the offer's
     * setting and raises settings[24] by 1, or by 2 for offer 0. 0 sets settings[0] to -1; 1
     * makes the counter unlimited; 2 sets settings[2] to 5 and opens the prompt; 4 sets
     * settings[4] to -1; 5 adds five levels capped at 99 (96 becomes 99), refills stats, waives
     * costs and sets the player countdown to 250.
     */
    public final void confirmDialog() {
        int confirmed = 0;
        if (offerState[4] == -1) {
            confirmed = 0;
        } else if (offerState[4] == 1) {
            confirmed = 1;
        }
        if (confirmed != 0) {
            switch (offer) {
                case 0:
                    settings[0] = -1;
                    settings[24] += 2;
                    break;
                case 1:
                    keys.setMode((byte) 4);
                    settings[1] = -1;
                    settings[24]++;
                    break;
                case 2:
                    settings[2] = 5;
                    settings[24]++;
                    bonusState = 1;
                    System.out.println("1111111");
                    break;
                case 4:
                    settings[4] = -1;
                    settings[24]++;
                    break;
                case 5:
                    if (scoreBytes[0] + 5 >= 99) {
                        scoreBytes[0] = 99;
                    } else {
                        scoreBytes[0] += 5;
                    }
                    applyLevelStats(0);
                    revived = 1;
                    keys.setMode((byte) 4);
                    playerSprites2[playerIndex][22] = 250;
                    settings[24]++;
                    break;
                default:
                    break;
            }
            ammoNoteOpen = false;
            saveConfig(1, settings);
            return;
        }
        // Cancelling closes the menu. Offer 1 restores battle input first, and offer 5
        // ends the stage through retreat unless revived is 1.
        switch (offer) {
            case 0:
                menu.close();
                break;
            case 1:
                keys.setMode((byte) 4);
                // falls through to close the menu
            case 2:
                menu.close();
                break;
            case 5:
                keys.setMode((byte) 2);
                menu.close();
                if (revived == 1) {
                    break;
                }
                deathTimer = 0;
                retreat();
                break;
            default:
                break;
        }
        keys.resetAll();
        // Live battle always gets battle input back after a dialog.
        if (state == GAME_BATTLE && battleState[0] == STAGE_BATTLE) {
            keys.setMode((byte) 4);
        }
    }

    public final void paintDialog() {
        view.drawPurchasePage(offer, offerState, saveBuffer, settings[8 + offer], dialogStep);
    }

    /**
     * Part 0 draws the confirmation and part 1 the dialog with its two stored values; other parts
     * draw nothing.
     */
    public final void paintDialogPart(int part) {
        if (part == 0) {
            view.drawPurchaseSuccess();
            return;
        }
        if (part == 1) {
            view.drawPurchaseFail(settings[8 + offer], settings[16 + offer]);
        }
    }

    public final void paintNotice() {
        view.drawSending();
    }

    /**
     * Restores the starting dialog state, with one confirm press needed.
     */
    public final void resetDialog() {
        offerState[0] = 0;
        offerState[1] = -1;
        offerState[2] = 0;
        offerState[3] = 1;
        offerState[4] = 0;
    }

    /**
     * Key 7 closes the overlay. In live battle it drops the player's requests instead of
     * restarting the music.
     */
    private void handleAmmoNoteInput(int[] is) {
        if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
            keys.setMode((byte) 4);
            ammoNoteOpen = false;
            if (state == GAME_BATTLE && battleState[0] == STAGE_BATTLE) {
                playerSprites2[playerIndex][19] = -1;
                playerSprites2[playerIndex][28] = -1;
                return;
            }
            if (sound != null && music != null) {
                sound.play(music, musicVolume);
            }
        }
    }

    private void paintAmmoNote() {
        view.drawAmmoNote(ammoNoteOpen);
    }

    /**
     * Key 6 moves settings[2] one step toward 0 and remembers the current stage in pendingStage.
     * It sets bonusState to -1 for the bonus, loads stage 0 in five steps and saves the setting.
     * Key 7 dismisses the prompt and resumes the music.
     */
    private void handleBonusInput(int[] is) {
        if ((is[0] & KeyInput.keyMasks[BUTTON_LEFT]) != 0) {
            releaseStage();
            if (settings[2] < 0) {
                settings[2]++;
            } else if (settings[2] > 0) {
                settings[2]--;
            }
            bonusState = -1;
            pendingStage = stageIndex;
            stageIndex = 0;
            stateCounters[0] = 0;
            stateCounters[10] = 5;
            menuInput[0] = -1;
            state = GAME_STAGELOAD;
            saveConfig(1, settings);
        }
        if ((is[0] & KeyInput.keyMasks[BUTTON_RIGHT]) != 0) {
            bonusState = 0;
            if (sound != null && music != null) {
                sound.play(music, musicVolume);
            }
        }
    }

    private void paintBonusPrompt() {
        view.drawBonusPrompt(bonusState, saveBuffer, settings[2]);
    }

    /**
     * Adds one to the shot counter every 21 ticks of live battle, carrying into settings[3] (99
     * and 3 become 0 and 4) and stopping at 99 and 9. An unlimited counter is left alone.
     */
    private void regenerateAmmo() {
        if (waitTicks == 20) {
            waitTicks = 0;
            if (settings[1] != -1) {
                if (settings[1] == 99 && settings[3] == 9) {
                    return;
                }
                settings[1]++;
                if (settings[1] == 100) {
                    settings[1] = 0;
                    settings[3]++;
                    return;
                }
            }
        } else {
            waitTicks++;
        }
    }
}
