/*
 * Loads every packed resource through the game's own readers and checks counts and links between
 * them: 35 strings, nine animation headers whose kind matches their index, 23 background banks, 32
 * images, four levels with each scene's map and sprite images, and the two tile records. An
 * exception from any reader fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest extends GameTestSupport {
    @Test
    public void everyResourceLoadsThroughTheGamesReaders() {
        assertEquals(35, GameScreen.loadStrings(0).length);
        ResourceReader headers = new ResourceReader("/res/sp");
        for (int kind = 0; kind < 9; kind++) {
            assertEquals(kind, new AnimationHeader(headers, kind).kind);
        }
        headers.close();
        ResourceReader bankReader = new ResourceReader("/res/bp");
        for (int index = 0; index < 23; index++) {
            BackgroundBank bank = new BackgroundBank(bankReader, index);
            for (int action = 0; action < 8; action++) {
                // Only actions with their flag bit set must point at a frame inside the bank;
                // frameIds of other actions are not checked.
                if ((bank.flags & 1 << action) != 0) {
                    assertTrue(bank.frameIds[action] < bank.durations.length);
                }
            }
        }
        bankReader.close();
        screen.loadHudImages();
        screen.loadExtraImages();
        for (int image = 0; image < 32; image++) {
            assertNotNull("image " + image, GameScreen.images[image]);
        }
        for (int level = 0; level < 4; level++) {
            screen.loadLevel(level);
            assertTrue(screen.messages.length > 0);
            assertNotNull(screen.cueLists[0]);
            for (int scene = 0; scene < screen.sceneCount; scene++) {
                screen.loadMap(scene);
                assertTrue(GameScreen.tileView.mapRows >= 18 && GameScreen.tileView.mapCols >= 13);
                assertTrue(screen.spawnerCount > 0);
                for (int image = 0; image < 46; image++) {
                    // A sprite image is required only where spriteImageUsed marks it.
                    assertTrue(!screen.spriteImageUsed[image] || GameScreen.spriteImages[image] != null);
                }
            }
        }
        ResourceReader tiles = new ResourceReader("/res/tl");
        byte[] baseTiles = tiles.readRecord();
        byte[] setTiles = tiles.readRecord();
        tiles.close();
        // The two views differ in their last three constructor flags: the set-only view loads the
        // second tile record's images from /res/ti1 and must hold image 14, while the preloaded
        // view must reuse the images handed to it, image 4 becoming bitmap 6.
        TileMapView setOnly = new TileMapView(0, 0, 96, 65, true, false, false);
        setOnly.loadLayout(baseTiles, setTiles, 1, null, "/res/ti1");
        assertNotNull("a tile set's images load without the base images", setOnly.tileImages[14]);
        TileMapView preloaded = new TileMapView(0, 0, 96, 65, true, false, true);
        preloaded.tileImages = GameScreen.tileView.tileImages;
        Image wall = preloaded.tileImages[4];
        preloaded.loadLayout(baseTiles, null, 0, null, null);
        assertSame("a preloaded view's tiles take the handed-in images", wall, preloaded.tileBitmaps[6]);
    }
}
