/*
 * Checks saving. Loading a record that is not there clears progress, leaving options writes
 * exactly one record, and loading that record after a reset brings back the unlocked level and the
 * score.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecordStoreTest
{
  @Test
  public void optionsSaveProgressAndARestartLoadsIt() throws Exception
  {
    GameRun.start();
    GameScreen.unlockedLevels[3] = true;
    // The assertion message reads this store as holding no record yet, so loading must clear the
    // unlockedLevels[3] set just before.
    GameMidlet.loadRecord("dahcgd");
    assertFalse("no record: progress starts afresh", GameScreen.unlockedLevels[3]);
    GameScreen.unlockedLevels[3] = true;
    GameScreen.levelScores[2] = 1234;
    // Two downs and fire open options, screen 15, from the main menu, and leaving it with the
    // right soft key is what writes the record counted below.
    GameRun.key(GameRun.DOWN);
    GameRun.key(GameRun.DOWN);
    GameRun.key(GameRun.FIRE);
    GameRun.await(15);
    GameRun.rightSoftKey();
    GameRun.await(2);
    RecordStore store = RecordStore.openRecordStore("dahcgd", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    GameScreen.resetProgress();
    GameScreen.resetLevelScores();
    GameMidlet.loadRecord("dahcgd");
    assertTrue(GameScreen.unlockedLevels[3]);
    assertEquals(1234, GameScreen.levelScores[2]);
  }
}
