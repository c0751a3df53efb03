package unnamed;

public class GameBase {
    public byte[] mapBytes, scoreBytes, saveData, defaultData, initData, initDataCopy, itemFlags, unlockBytes, clearBytes;
    public int[] saveOffsets, scoreArray, enemyCountPerStage;
    public short[] spawnBounds, frameTable, frameDelays, weaponLevelLimits;
    public int[][] animIds, bossHp, bossAttackFlags, mapIndexTable;
    public short[][] animTable, npcSizes, npcAnims, enemyStats, projectileSizes, spawnPositions, tileShapes;
    public int[][][] talkScripts;
    public String helpText, aboutText;
    public short[][] spriteTableA, spriteTableB, objData, objGrid, objGridB, npcTable, bulletIds, playerBox;
    public short[][][] titleGridA, titleGridB, shotIndex, shotSizes, tileBuffer, rowFlags, colFlags, colliderA, colliderB,
            bulletAnimA, bulletAnimB, mapBoxes, mapBoxesB, actorSpriteA, actorSpriteB, actorSpriteC, actorSpriteD;
    public short[][][][] mapTiles, tileAnimB;

    public final void loadAnimData(int slot, String name, int[] ids, int offset) {
    }

    public final void releaseAnimData(int slot) {
    }
}
