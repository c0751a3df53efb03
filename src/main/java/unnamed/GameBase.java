/*
 * The game's tables: save and settings records, stage data, texts, stats, image groups and the
 * animation data loaded per slot. GameScene inherits them; SpriteManager reads them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class GameBase {

    // Save and settings records.
    /**
     * Settings, record 1 of store tank4_sms, 25 bytes: [0] trial gate (0 trial, -1 full game
     * bought); [1] and [3] the ammunition count [3]*100 + [1] ([1] 0-99, [3] 0-9; [1] -1 is
     * unlimited); [2] bonus-stage entries left; [4] set to -1 by offer 4; [8+t] messages sent and
     * [16+t] messages needed for offer t (2 for the full game, 1 for the others); [24] purchases.
     * These are the values of a fresh store: the trial in force and 200 rounds.
     */
    public byte[] settings = {
            0, 0, 0, 2, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            2, 1, 1, 1, 1, 1, 1, 0,
            0};

    /**
     * Record 1 of store tank4: [0] is 1 once the prologue has been seen.
     */
    public byte[] initData = {0};
    public byte[] initDataCopy = new byte[1];

    /**
     * Level (shown plus one) and experience as 4 big-endian bytes.
     */
    public byte[] scoreBytes = new byte[5];

    /**
     * Item levels: [0] picks the burst length, [1] the special's target count.
     */
    public byte[] itemFlags = new byte[2];

    /**
     * Finished stages: unlockBytes[s] is 1 once stage s (0-10) is cleared, clearBytes[s - 11] once
     * stage s (11-21) is.
     */
    public byte[] unlockBytes = new byte[11];
    public byte[] clearBytes = new byte[11];

    /**
     * Save slot layout, records 2 and 3 of store tank4, 37 bytes: scoreBytes at 0 (5), itemFlags
     * at 5 (2), unlockBytes at 7 (11), clearBytes at 18 (11), GameScene's levelBounds[0] as four
     * big-endian shorts at 29 (8).
     */
    public int[] saveOffsets = {0, 5, 7, 18, 29};

    /**
     * An empty slot: level 1, no experience, no item levels, no stage finished.
     */
    public byte[] defaultData = new byte[37];
    public byte[] saveData = new byte[37];

    // Stages, objects and texts.
    /** Enemies the spawners (object type 35) make on each stage; 0 on the boss stages 10 and 21. */
    public int[] enemyCountPerStage = {3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0, 10, 11, 12, 13, 14, 15, 16, 17, 18, 18, 0};

    /** Column 0 is the stage; the row number is that stage's record in the map pack. */
    public int[][] mapIndexTable = {
            {0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16}, {17}, {18},
            {19}, {20}, {21}};

    /**
     * Per object type 0-24: width in tiles, then the x and y offsets the object is drawn at.
     * Types 10-16 are drawn from npc_animation_1 (stages 0-10), types 17-24 from npc_animation_2
     * (stages 11-21); types 0 and 2-7 are unseen blockers and 1, 8, 9 ground marks.
     */
    public short[][] npcSizes = {
            {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0},
            {1, 0, 0}, {1, 0, 0}, {2, 0, 0}, {2, 0, 0}, {1, 0, -8}, {1, 0, -8}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0},
            {1, 0, 0}, {1, 0, -8}, {2, 0, 0}, {1, 0, -8}, {1, 0, 0}, {2, 0, 0}, {1, 0, 0}};

    /** Per object type 0-24: the npc_data animation it plays. */
    public short[][] npcAnims = {
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11},
            {12}, {13}, {14}, {15}};

    /** Per stage: the tile {x, y} the player starts on. */
    public short[][] spawnPositions = {
            {2, 2}, {7, 14}, {11, 16}, {1, 16}, {7, 18}, {15, 18}, {1, 20}, {9, 20}, {17, 22}, {1, 22}, {9, 17},
            {13, 16}, {1, 16}, {9, 16}, {15, 18}, {1, 18}, {9, 18}, {17, 18}, {1, 18}, {9, 18}, {17, 18}, {8, 16}};

    /**
     * Talk scripts 0-13 (GameScene.stageMapping picks one per stage). Row 0 holds the line count;
     * each further row is one line of talk_str.txt, in order, holding the speaker index into
     * MainCanvas.drawStoryText's names: 0 none, 1 舒天爱, 2 苏玛, 4 戚枫, 5 苏婉, 6 武烈.
     */
    public int[][][] talkScripts = {
            {{5}, {2}, {4}, {2}, {4}, {0}}, // stage 0
            {{4}, {5}, {4}, {5}, {5}}, // stage 1
            {{3}, {2}, {4}, {2}}, // stage 3
            {{3}, {5}, {1}, {4}}, // stage 5
            {{3}, {6}, {4}, {6}}, // stage 7
            {{3}, {2}, {5}, {4}}, // stage 9
            {{3}, {0}, {5}, {4}}, // stage 11
            {{3}, {2}, {2}, {4}}, // stage 13
            {{4}, {1}, {4}, {1}, {4}}, // stage 15
            {{2}, {5}, {4}}, // stage 17
            {{3}, {2}, {2}, {4}}, // stage 19
            {{3}, {6}, {6}, {4}}, // stage 20
            {{3}, {6}, {4}, {6}}, // stage 10
            {{4}, {0}, {1}, {4}, {0}} // stage 21
    };

    /** Help text, one source line per page of 6 rows; wrapped 7 characters a row, no line is longer. */
    public String helpText =
            "【按键】\n方向键或\n2468移动\n5键开火\n按住5键蓄力\n7键黑洞\n"
            + "9键天雷\n3键无限弹药\n选关时按0键\n进入奖励关卡\n左软键看状态\n右软键开菜单\n"
            + "【规则】\n消灭本关所有\n敌人即可过关\n炮弹能打破砖\n墙，墙和水会\n挡住坦克。\n"
            + "炮弹能飞越水\n面。黑洞耗能\n五十，天雷耗\n能六十。\n每次开火耗一\n发弹药。\n"
            + "弹药会自动恢\n复。升级后生\n命、能量和攻\n击都会提升。";

    /** About text, one source line per page of 6 rows; lines are kept to 10 characters to fit 128 px. */
    public String aboutText =
            "坦克射击游戏\n版本 1.0\n共二十二关，第十一\n关和第二十二关有\n机甲首领把守。\n\n"
            + "故事发生在2129年\n的地球。被俘的将\n领戚枫，为了回到\n小爱身边，驾驶坦\n克重返战场。";

    // Stats, image groups and animation data.
    /**
     * Experience toward the next level and the threshold for it; loadExp fills both.
     */
    public int[] scoreArray = {0, 600};
    /**
     * Maximum health, maximum pool, experience threshold and power, shown by the HUD and the status
     * page; applyLevelStats fills them (these are the level-0 values).
     */
    public short[] playerStats = {900, 105, 600, 150};
    /**
     * Player animation by base + facing: 0 walk, 4 attack pose, 8 charge 1, 12 charge 2, 16
     * special, 20 hurt, 24 standing. self data also holds 28-31, which initPlayer names directly.
     */
    public short[] playerAnimIds = sequence(28);
    /**
     * Fire cooldown in ticks per shell table index (the actor's slot 27).
     */
    public short[] frameDelays = {4, 8, 10, 4, 8, 10};
    /**
     * [1] caps the pool that the player's hits on enemies refill one unit at a time.
     */
    public short[] weaponLevelLimits = {0, 105};
    /**
     * Image groups. {-1, s}: frame rows are {x, y, w, h} in sprites[s]. Otherwise frame rows are
     * {image, x, y, w, h} with the image sprites[group[image]], and loadImages puts pack entry i
     * into sprites[group[i]]. 0 player, 1+t enemy type t, 11 tileset, 12 map objects, 13 shells
     * and shots (vision_animation, enemy_vision_animation_1 to _4), 14 explosions, 15 menu art,
     * 16 and 17 bosses of types 3 and 4.
     */
    public int[][] imageGroups = {{-1, 0}, {-1, 1}, {-1, 2}, {-1, 3}, {-1, 4}, {-1, 5}, {-1, 6}, {-1, 7}, {-1, 8},
            {-1, 9}, {-1, 10}, {-1, 16}, {0, 18, 19}, {17, 11, 12, 13, 14}, {-1, 23}, {38}, {37}, {39}};
    /**
     * Per boss type - 1: maximum health and the damage of one boss shot.
     */
    public int[][] bossHp = {{20000, 100}, {25000, 120}, {35000, 150}, {60000, 250}};
    /**
     * Per boss attack 0-8: attack number, 1 while it runs, shots made so far, shots (or ticks) it
     * runs for. Attacks 7 and 8 must stay at 15 or less (zigzag table).
     */
    public int[][] bossAttackFlags = {{0, 0, 0, 5}, {1, 0, 0, 18}, {2, 0, 0, 10}, {3, 0, 0, 40}, {4, 0, 0, 20},
            {5, 0, 0, 10}, {6, 0, 0, 10}, {7, 0, 0, 15}, {8, 0, 0, 15}};
    /**
     * Per enemy type, animation by base + facing: 0 walk, 4 attack pose, 8 attack, 16 hurt, 20
     * windup, 28 standing (12 and 24 spare).
     */
    public short[][] enemyAnimIds = {sequence(32), sequence(32), sequence(32), sequence(32), sequence(32),
            sequence(32), sequence(32), sequence(32), sequence(32), sequence(32)};
    /**
     * Per enemy type 0-9: behaviour class, windup ticks, speed, chase range and attack range in
     * tiles, health base and per level (health is (base + per level * level) * 2, and below half
     * of it the enemy fights), shell power base and per level, missile damage base and per level.
     * The enemy level is 2 * (stage + 1).
     */
    public short[][] enemyStats = {{0, 5, 4, 6, 4, 160, 20, 30, 5, 60, 5}, {1, 8, 5, 7, 4, 180, 22, 30, 5, 60, 5},
            {2, 6, 4, 6, 4, 160, 20, 30, 5, 60, 5}, {3, 12, 3, 7, 6, 150, 18, 30, 5, 80, 8},
            {2, 6, 4, 6, 5, 200, 25, 40, 6, 60, 5}, {0, 5, 3, 6, 5, 300, 35, 50, 7, 80, 8},
            {4, 10, 3, 6, 4, 300, 35, 50, 7, 80, 8}, {4, 10, 4, 6, 4, 180, 22, 30, 5, 60, 5},
            {5, 6, 5, 8, 4, 140, 16, 30, 5, 100, 10}, {6, 8, 4, 6, 4, 220, 26, 35, 5, 60, 5}};
    /**
     * Shell box per direction 0-3: width and height of the player's plain shell, of its charged
     * shell, a spare column, then of the enemy shells drawn with bullet_data animation 6 and with
     * animations 7 and 0.
     */
    public short[][] projectileSizes = {{4, 8, 6, 12, 0, 6, 6, 8, 8}, {4, 8, 6, 12, 0, 6, 6, 8, 8},
            {8, 4, 12, 6, 0, 6, 6, 8, 8}, {8, 4, 12, 6, 0, 6, 6, 8, 8}};
    /**
     * Tileset cells {x, y, 16, 16}, built by GameScene.buildTileShapes.
     */
    public short[][] tileShapes;
    /**
     * Frames, poses and animations of each animation slot (see loadAnimData). Tables only passed
     * to drawing that never reads them stay null.
     */
    public short[][] menuFrames, spriteTableB, objData, playerFrames, bossFrames, npcFrames, explosionFrames,
            shotFrames;
    public short[][][] menuPoses, menuAnimations, playerPoses, playerAnimations, enemyFrames, bossPoses, bossAnimations,
            npcPoses, npcAnimations, explosionPoses, explosionAnimations, shotPoses, shotAnimations, actorSpriteA,
            actorSpriteB, actorSpriteC, actorSpriteD;
    public short[][][][] enemyPoses, enemyAnimations;

    /**
     * Reads the animation data resource "/"+name, big-endian:
     * short frameCount; byte frameWidth (4: rows {x, y, w, h} for a {-1, s} image group, 5: rows
     * {image, x, y, w, h}); frameCount * frameWidth shorts.
     * short poseCount; per pose: byte partCount, then partCount * 4 shorts {frame, dx, dy,
     * transform index into GameData.transforms}, dx and dy from the actor's bottom-left corner.
     * short animCount; per animation: byte rowCount, then rowCount * 2 shorts {duration in ticks,
     * pose}; a whole cycle stays within 127 ticks (MainCanvas keeps the countdown in a byte).
     * The frames, poses and animations go to: slot 10 (start_data) menuFrames, menuPoses,
     * menuAnimations; 4 (player) playerFrames, playerPoses, playerAnimations; 5 (boss) bossFrames,
     * bossPoses, bossAnimations; 6 (npc_data) npcFrames, npcPoses, npcAnimations; 7 (explode_data)
     * explosionFrames, explosionPoses, explosionAnimations; 17 (bullet_data) shotFrames, shotPoses,
     * shotAnimations; 3 one enemy type t into enemyFrames[t], enemyPoses[t], enemyAnimations[t].
     * For slot 3, ids lists the enemy types that the caller loads one after another in that order
     * and offset is the highest type number: the per-type tables get offset + 1 rows and the file
     * fills the first listed type whose row is still empty. The other slots hold one set and need
     * neither.
     */
    public final void loadAnimData(int slot, String name, int[] ids, int offset) {
        short[][] frames;
        short[][][] poses;
        short[][][] anims;
        try {
            DataInputStream in = new DataInputStream(
                    GameBase.class.getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            frames = new short[in.readShort()][];
            int width = in.readByte();
            for (int i = 0; i < frames.length; i++) {
                frames[i] = readShorts(in, width);
            }
            poses = readRows(in, 4);
            anims = readRows(in, 2);
            in.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("err ").append(e).append(" at : loadAnimData ").append(name)
                    .toString());
            return;
        }
        switch (slot) {
            case 3:
                if (enemyFrames == null) {
                    enemyFrames = new short[offset + 1][][];
                    enemyPoses = new short[offset + 1][][][];
                    enemyAnimations = new short[offset + 1][][][];
                }
                for (int i = 0; i < ids.length; i++) {
                    if (enemyFrames[ids[i]] == null) {
                        enemyFrames[ids[i]] = frames;
                        enemyPoses[ids[i]] = poses;
                        enemyAnimations[ids[i]] = anims;
                        break;
                    }
                }
                break;
            case 4:
                playerFrames = frames;
                playerPoses = poses;
                playerAnimations = anims;
                break;
            case 5:
                bossFrames = frames;
                bossPoses = poses;
                bossAnimations = anims;
                break;
            case 6:
                npcFrames = frames;
                npcPoses = poses;
                npcAnimations = anims;
                break;
            case 7:
                explosionFrames = frames;
                explosionPoses = poses;
                explosionAnimations = anims;
                break;
            case 10:
                menuFrames = frames;
                menuPoses = poses;
                menuAnimations = anims;
                break;
            case 17:
                shotFrames = frames;
                shotPoses = poses;
                shotAnimations = anims;
                break;
            default:
                break;
        }
    }

    /**
     * Drops the tables loadAnimData filled for the slot; slot 3 drops every enemy type.
     */
    public final void releaseAnimData(int slot) {
        switch (slot) {
            case 3:
                enemyFrames = null;
                enemyPoses = null;
                enemyAnimations = null;
                break;
            case 4:
                playerFrames = null;
                playerPoses = null;
                playerAnimations = null;
                break;
            case 5:
                bossFrames = null;
                bossPoses = null;
                bossAnimations = null;
                break;
            case 6:
                npcFrames = null;
                npcPoses = null;
                npcAnimations = null;
                break;
            case 7:
                explosionFrames = null;
                explosionPoses = null;
                explosionAnimations = null;
                break;
            case 10:
                menuFrames = null;
                menuPoses = null;
                menuAnimations = null;
                break;
            case 17:
                shotFrames = null;
                shotPoses = null;
                shotAnimations = null;
                break;
            default:
                break;
        }
    }

    /**
     * Reads a count short, then per row a count byte and that many groups of width shorts.
     */
    private static short[][][] readRows(DataInputStream in, int width) throws IOException {
        short[][][] table = new short[in.readShort()][][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readUnsignedByte()][];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = readShorts(in, width);
            }
        }
        return table;
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] row = new short[count];
        for (int i = 0; i < count; i++) {
            row[i] = in.readShort();
        }
        return row;
    }

    /**
     * {0, 1, ..., length - 1}.
     */
    private static short[] sequence(int length) {
        short[] values = new short[length];
        for (int i = 0; i < length; i++) {
            values[i] = (short) i;
        }
        return values;
    }
}
