/*
 * Runs a MIDP game screen through a state machine in run(), which moves between the title, level
 * loading, the pause menu and play; each normal frame updates actors and spawners, moves the tile
 * view's camera and repaints. Level, map, sprite and image data come from numbered records under
 * /res, read with ResourceReader. clearScene clears the bank use flags, loadSceneData marks the
 * ones a scene needs, and loadBanks and loadSpriteImages then drop unused banks and load missing
 * ones. Key events set bits in keyMask, which the player actor reads each frame. Dialogue, result
 * and banner screens are driven by screenMode, the cue lists and advanceDialogue, while settings
 * and three high scores persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Shared image table filled by index. loadHudImages decodes slots 0 to 10 and clears 11 to 17,
     * and loadExtraImages fills 11 to 17 for the menus, so the play and menu groups are swapped
     * rather than held together.
     */
    public static Image[] images = new Image[32];
    public GameThread gameThread;
    public boolean inMenu = true;
    public boolean titleShown = true;
    /**
     * Pending state code that run() handles instead of a frame: 1 and 3 reset to the title, 4 does
     * the same and plays sound 0, 5 and 6 start level stateArg, 7 moves to pendingScene, 8
     * advances the stage, 9 opens the pause menu and 10 continues; 0 means nothing is pending.
     */
    public byte nextState = 0;
    public byte stateArg;
    /**
     * Stays false until the first normal frame finishes; until then paint shows the splash image
     * and the loading bar.
     */
    public boolean frameReady = false;
    public String[] menuLabels;
    public String[][] menuOptions;
    /**
     * Index into menuOptions for each menu item; item 3 picks the level, and items 4 and 5 use 0
     * for the first option text and 1 for the second.
     */
    public byte[] menuChoice;
    public boolean[] menuEnabled;
    public byte menuCursor;
    /**
     * Page shown by drawTitleBanner; the value -1 together with stageStart 0 restarts the page
     * cycle on the next draw.
     */
    public byte introStage;
    public long stageStart;
    public int scrollX;
    public byte scrollY;
    public boolean sessionOpen = false;
    /**
     * Scene that changeScene receives when state 7 runs; -1 makes changeScene look for an exit at
     * the player's position instead.
     */
    public byte pendingScene = -1;
    public int heldFrames = 0;
    public int hitCount = 0;
    public int missCount = 0;
    public Font smallFont;
    public Font largeFont;
    /**
     * Sprite banks 0 to 8 and background banks 0 to 22, each with per-scene use data. clearScene
     * resets the flags, keeping sprite bank 0, and loadBanks then drops or loads banks to match.
     */
    public AnimationHeader[] spriteBanks;
    public boolean[] spriteBankUsed;
    public BackgroundBank[] backgroundBanks;
    public byte[] backgroundUsage;
    /**
     * Static, so decoded images outlive a scene; an entry is set to null only when its
     * spriteImageUsed flag is false at the time loadSpriteImages runs.
     */
    public static Image[] spriteImages;
    public boolean[] spriteImageUsed;
    /**
     * Shown until the first complete frame is painted and then set to null; keyPressed ignores all
     * keys while it is non-null.
     */
    public static Image splashImage;
    public int mapWidth;
    public int mapHeight;
    public boolean blinkOn;
    public long blinkTime;
    public long hintTime;
    public static TileMapView tileView;
    public int viewWidth;
    public int viewHeight;
    public EffectManager renderer;
    /**
     * Slot 0 always holds the player. drawOrder lists actor indices by descending posY, with -1
     * for unused slots, and paint walks it from the front.
     */
    public Actor[] actors;
    public byte[] drawOrder;
    public static Actor player;
    public Actor cameraTarget;
    public Actor boss;
    public Spawner[] spawners;
    public byte spawnerCount;
    public char[] fmtChars = new char[6];
    /**
     * Game clock in milliseconds: the wall clock minus pausedTotal, so pauses and long stalls do
     * not advance it. frameDelta is the step since the previous update and is capped at 200.
     */
    public long now;
    public int frameDelta;
    public int pausedTotal;
    public long startMillis;
    public boolean redrawNeeded = true;
    /**
     * Kept at a tenth of the shown value: the result screen adds a tenth of the points, and the
     * title page appends a 0 to each high score.
     */
    public int score = 0;
    public int collectedCount;
    public int bonusCount;
    public char[] labelChars = new char[6];
    public byte lives = 2;
    /**
     * One state per entry of slotIds; drawHud shows values 0 to 6 and draws -1 or any out-of-range
     * value as 6.
     */
    public byte[] slotStates;
    public byte selectedSlot;
    public static String bannerText;
    public static final byte[] slotIds = {12, 13, 14, 15, 16, 17, 18};
    public byte[] sharedBytes;
    public int[] highScores;
    public String[] texts;
    public String[] messages;
    public int levelIndex;
    public int mapIndex;
    /**
     * -1 is normal play, 0 to 3 index cueLists for dialogue, 4 is the level result screen and 6
     * shows bannerText.
     */
    public int screenMode;
    public int cueIndex;
    public StringBuffer textBuffer;
    /**
     * High byte of the current cue, which selects the speaker's portrait; lastCueCode keeps the
     * previous one so that a change of speaker shows the portrait first. -99 marks a finished
     * list.
     */
    public short cueCode = -2;
    public short lastCueCode = -1;
    public Font currentFont;
    public boolean wasPaused;
    /**
     * When not -1, run() returns to the title once now passes this time.
     */
    public long timerDeadline = -1L;
    /**
     * Input bits read by the player actor: 1 fire, 2 up, 4 down, 8 left, 16 right, 0x20 for the *
     * key and 0x40 for the # key.
     */
    public byte keyMask;
    public int lastKey;
    public int lastAction;
    public String toastText;
    /**
     * 0 means no toast has been shown and -1 means the last one has ended; both keep the slide
     * logic in run() and the drawing in paint off.
     */
    public long toastStart = 0L;
    /**
     * Copied from player.facing: 0 draws the toast at the right edge, any other value at the left
     * edge.
     */
    public int toastSide = 0;
    public boolean toastWide;
    public int toastY;
    public int toastHeight;
    public int targetColumn;
    public int targetRow;
    public Actor activeActor;
    public int lastStage;
    public int resetCount;
    /**
     * Saved with the settings; it also limits menu item 3, where any level choice at or above this
     * value wraps around.
     */
    public byte difficulty = 1;
    /**
     * True while a level or scene loads. paint then draws only the loading bar, and keys and
     * pausing are ignored.
     */
    private boolean transitioning;
    private int transitionTicks;
    private int transitionMax;
    public boolean atDoor;
    /**
     * Earliest game time at which state 7 may change scene again, set 250 ms after each change.
     */
    public long nextTick;
    public static int tickCount = 0;
    public byte unlockFlags;
    public byte startMap;
    public byte startRow;
    public byte startColumn;
    public byte loadedTileId = -1;
    /**
     * Four cue lists read from the level record. A cue's high byte selects the speaker and its low
     * byte the message index.
     */
    public short[][] cueLists;
    public byte sceneCount;
    /**
     * sceneLayers picks each scene's map record. Each sceneEvents value packs an exit column in
     * bits 16 to 23, a target scene in bits 8 to 15 and an entry event index in bits 0 to 7.
     */
    public short[] sceneLayers;
    public int[][] sceneEvents;
    public int textX;
    public int textY;
    public long nextJitter;
    /**
     * Layout cache for drawBubble, rebuilt only when the text differs from lastText.
     */
    private String lastText;
    private int textWidth;
    private int textHeight;
    private int[] lineBreaks;
    private String[] lines;

    public GameScreen(Joe app) {
        this.midlet = app;
        try {
            // A failed splash load is ignored; paint then skips the image and draws only the
            // loading bar.
            splashImage = Image.createImage("/res/kj.png");
        } catch (Exception e) {
        }
        this.renderer = new EffectManager(this);
        // Static back-references let actors, animation headers and spawners reach this screen.
        Actor.screen = this;
        AnimationHeader.gameEngine = this;
        Spawner.game = this;
        this.spriteBanks = new AnimationHeader[9];
        this.spriteBankUsed = new boolean[9];
        this.backgroundBanks = new BackgroundBank[23];
        this.backgroundUsage = new byte[23];
        spriteImages = new Image[46];
        this.spriteImageUsed = new boolean[46];
        // Bank 0 is marked used here, and clearScene never clears that flag, so the player's bank
        // stays loaded across scenes.
        this.spriteBankUsed[0] = true;
        this.slotStates = new byte[slotIds.length];
        // Slots 0 and 1 start at -1, the same values startLevel gives them.
        this.slotStates[0] = -1;
        this.slotStates[1] = -1;
        this.actors = new Actor[11];
        this.drawOrder = new byte[11];
        // Order matters: initMenu reads the saved sound, vibration and difficulty settings for its
        // initial choices, and it takes its labels from texts.
        this.loadSaveData();
        this.texts = loadStrings(0);
        this.initMenu();
        // Font constants: face system, plain, small; then face proportional, bold, medium.
        this.smallFont = Font.getFont(0, 0, 8);
        this.largeFont = Font.getFont(64, 1, 0);
        this.currentFont = this.smallFont;
        this.toastHeight = this.smallFont.getHeight() + 6;
        // State 4 makes the first run() call build the title scene and play sound 0.
        this.nextState = 4;
    }

    public synchronized void startGameThread() {
        // Stopping the old thread first keeps at most one GameThread attached to this screen.
        this.stopGameThread();
        this.gameThread = new GameThread(this, 25);
    }

    public synchronized void stopGameThread() {
        if (this.gameThread != null) {
            this.gameThread.stop();
            Thread.yield();
            this.gameThread = null;
        }
    }

    public void hideNotify() {
        this.pauseGame();
    }

    public void pauseGame() {
        // Only unpaused play that is not loading switches to the pause menu. keyMask is cleared in
        // every case, so a key held while the screen was hidden does not stay pressed.
        if (!this.inMenu && !this.transitioning) {
            this.nextState = 9;
        }
        this.keyMask = 0;
    }

    public void showNotify() {
        this.keyMask = 0;
    }

    public void run() {
        try {
            // A pending state change is handled instead of a normal frame
            if (this.nextState != 0) {
                // The state is captured first, so that a handler setting a different nextState
                // keeps it for the next call. For example, advanceStage on the last level sets 3,
                // which differs from 8 and is not cleared.
                byte state = this.nextState;
                switch (this.nextState) {
                    case 1:
                    case 3:
                        this.resetToTitle();
                        break;
                    case 4:
                        this.resetToTitle();
                        this.playSound(0);
                        break;
                    case 5:
                    case 6:
                        this.startLevel(this.stateArg);
                        break;
                    case 7:
                        // A scene change runs at most once every 250 ms of game time; the state is
                        // cleared whether or not the change happened.
                        if (this.now > this.nextTick) {
                            this.nextTick = this.now + 250L;
                            this.changeScene(this.pendingScene);
                        }
                        break;
                    case 8:
                        this.advanceStage();
                        break;
                    case 9:
                        this.showPauseMenu();
                        break;
                    case 10:
                        this.continueGame();
                        break;
                    default:
                        break;
                }
                if (state == this.nextState) {
                    this.nextState = 0;
                }
                return;
            }
            this.updateTime();
            // The player actor reads this frame's key bits.
            this.actors[0].inputFlags = this.keyMask;
            // Actors and spawners only run during play, on the title, or in a dialogue mode with
            // no cue list, so dialogue, result and banner screens freeze them. Without a tile view
            // the frame ends here.
            if (this.titleShown || this.screenMode == -1 || this.screenMode < 4 && this.cueLists[this.screenMode] == null) {
                for (int idx = this.actors.length - 1; idx >= 0; idx--) {
                    Actor actor = this.actors[idx];
                    if (actor != null && actor.alive) {
                        actor.update();
                    }
                }
                for (int idx = this.spawnerCount - 1; idx >= 0; idx--) {
                    this.spawners[idx].update(this.now);
                }
                if (tileView == null) {
                    return;
                }
            }
            if (tileView != null) {
                this.renderer.updateAll(this.frameDelta, tileView);
            }
            // The scroll offset is applied first, then the view centres on the camera target's
            // world position converted to map pixels, then it redraws what changed.
            tileView.followTarget(this.scrollX, this.scrollY);
            tileView.setTarget(toScreenX(this.cameraTarget.posX), toScreenY(this.cameraTarget.posY));
            tileView.refresh(false);
            if (this.timerDeadline >= 0L && this.now > this.timerDeadline) {
                this.nextState = 4;
                this.timerDeadline = -1L;
            }
            // Toast slides in for 250 ms, stays, then slides out before 2500 ms
            if (this.toastStart > 0L) {
                // The toast slides in over 250 ms, stays, then slides out before 2500 ms. For
                // example, with toastHeight 16 and 100 ms elapsed, toastY is 16 * 100 / 250 = 6;
                // at 2400 ms it is 16 * 100 / 250 = 6 again on the way out.
                int elapsed = (int) (this.now - this.toastStart);
                if (elapsed > 2500) {
                    this.toastY = 0;
                    this.toastStart = -1L;
                    this.toastText = null;
                } else if (elapsed < 250) {
                    this.toastY = this.toastHeight * elapsed / 250;
                } else if (elapsed < 2250) {
                    this.toastY = this.toastHeight;
                } else {
                    this.toastY = this.toastHeight * (250 - (elapsed - 2250)) / 250;
                }
            }
            // serviceRepaints waits for paint to finish, so each frame is drawn before run()
            // returns.
            this.frameReady = true;
            this.repaint();
            this.serviceRepaints();
        } catch (Exception e) {
        }
    }

    public void paint(Graphics graphics) {
        boolean splash = false;
        // Until the first frame is ready, the splash is drawn centred on a white 96 by 65 screen,
        // with the loading bar over it.
        if (!this.frameReady) {
            splash = true;
            if (splashImage != null) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 96, 65);
                graphics.drawImage(splashImage, 48, 8, 17);
            }
            if (!this.transitioning) {
                this.drawLoading(graphics, splash);
                return;
            }
        }
        if (this.transitioning) {
            this.drawLoading(graphics, splash);
            return;
        }
        // Reaching this line ends the splash for good, and from then on keyPressed accepts keys.
        splashImage = null;
        if (tileView == null) {
            return;
        }
        tileView.paint(graphics);
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(16777215);
        this.renderer.reset();
        // Effects are drawn interleaved with actors: before each actor, drawEffects gets that
        // actor's posY minus half its width, and after all actors it gets 0, so effects are
        // layered between actors by that value.
        for (int idx = 0; idx < this.actors.length; idx++) {
            if (this.drawOrder[idx] >= 0) {
                Actor actor = this.actors[this.drawOrder[idx]];
                this.renderer.drawEffects(graphics, tileView, actor.posY - (actor.width >> 1));
                // The player is hidden in screen mode 6.
                if (actor.alive && (actor != player || this.screenMode != 6)) {
                    actor.draw(graphics);
                }
            }
        }
        this.renderer.drawEffects(graphics, tileView, 0);
        graphics.setClip(0, 0, 96, 65);
        // A health bar is shown only for a living, damaged actor other than the player, unless
        // lastStage is 17.
        if (this.activeActor != null && this.activeActor.alive && this.activeActor.health > 0
                && this.activeActor.health != this.activeActor.initialHealth
                && (this.activeActor != player || this.lastStage == 17)) {
            // Red when health is 1 or less and bit 1 of the animation flags is set; green
            // otherwise.
            if (this.activeActor.health <= 1 && (this.activeActor.anim.flags & 1) == 1) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(65280);
            }
            int barWidth = 12;
            if (this.activeActor.spawner != null && this.activeActor.spawner.spawnsBoss) {
                barWidth = 30;
            }
            // Centres the bar on the actor: its middle in world units is converted to map pixels
            // and then to screen pixels.
            int barX = tileView.toScreenX(toScreenX(this.activeActor.posX + this.activeActor.width / 2)) - (barWidth / 2 - 2);
            // The fill is proportional to health; for example, health 3 of 6 on a 12-pixel bar
            // fills 6 pixels.
            graphics.fillRect(barX, 5, this.activeActor.health * barWidth / this.activeActor.initialHealth, 5);
            graphics.setColor(16777215);
            graphics.drawRect(barX - 2, 3, barWidth + 4, 8);
        }
        if (this.inMenu) {
            this.drawHud(graphics);
            if (this.titleShown) {
                this.drawTitleBanner(graphics);
            }
            this.drawMenuLabel(graphics);
        } else {
            this.redrawNeeded = false;
            this.drawHud(graphics);
            // A message box is drawn for the result and banner screens and for dialogue modes that
            // have a cue list; redrawNeeded stays true while one is shown.
            if (this.screenMode != -1 && (this.screenMode >= 4 || this.cueLists[this.screenMode] != null)) {
                this.drawMessage(graphics);
                this.redrawNeeded = true;
            }
        }
        // The toast is drawn only once images[2] is loaded, since a wide toast uses it as an icon.
        if (this.toastStart > 0L && images[2] != null) {
            int boxWidth = this.smallFont.stringWidth(this.toastText) + 10;
            if (this.toastWide) {
                boxWidth += 8 * 1;
            }
            graphics.setColor(0);
            int textLeft;
            // The box hangs from the top edge and is toastY + 4 pixels tall, with a two-pixel grey
            // rule under it.
            if (this.toastSide == 0) {
                graphics.fillRect(96 - boxWidth, 0, boxWidth, this.toastY + 4);
                graphics.setColor(10066329);
                graphics.fillRect(96 - boxWidth, this.toastY + 4, boxWidth, 2);
                graphics.setColor(16777215);
                graphics.setFont(this.smallFont);
                textLeft = 96 - boxWidth + 5;
            } else {
                graphics.fillRect(0, 0, boxWidth, this.toastY + 4);
                graphics.setColor(10066329);
                graphics.fillRect(0, this.toastY + 4, boxWidth, 2);
                graphics.setColor(16777215);
                graphics.setFont(this.smallFont);
                textLeft = 5;
            }
            // Draws one 4-pixel-wide slice of images[2] before the text. The text start then moves
            // 8 pixels right and back 2, a net 6.
            if (this.toastWide) {
                int iconCount = 1;
                for (int icon = 0; icon < iconCount; icon++) {
                    graphics.setClip(textLeft, this.toastY - 5, 4, 7);
                    graphics.drawImage(images[2], textLeft, this.toastY + 2, 0x20 | 4);
                    textLeft += 8;
                    graphics.setClip(0, 0, 96, 65);
                    textLeft -= 2;
                }
            }
            graphics.drawString(this.toastText, textLeft, this.toastY + 2, 4 | 0x20);
        }
    }

    public void beginTransition(int level) {
        TileMapView.engine = this;
        // 23 is the full scale of the loading bar for a level load; changeScene uses 10 for a
        // scene change.
        this.transitionMax = 23;
    }

    public void advanceTransition(int step) {
        // Counts only while transitioning and is clamped at transitionMax. It forces an immediate
        // repaint so the bar moves during a long load on the calling thread.
        if (this.transitioning) {
            this.transitionTicks += step;
            if (this.transitionTicks > this.transitionMax) {
                this.transitionTicks = this.transitionMax;
            }
            this.repaint(0, 0, 96, 65);
            this.serviceRepaints();
        }
    }

    public void loadLevel(int level) {
        this.keyMask = 0;
        this.transitioning = true;
        this.transitionTicks = 0;
        this.beginTransition(level);
        this.levelIndex = level;
        this.collectedCount = 0;
        this.bonusCount = 0;
        // Effect images are loaded once and reused across levels.
        if (!this.renderer.ready) {
            this.renderer.loadImages();
        }
        ResourceReader reader = new ResourceReader("/res/pr");
        byte[] data = reader.loadRecord(level);
        reader.close();
        // Byte 0 of the level record is skipped; the next four bytes are unlock flags, start map,
        // start row and start column.
        int pos = 1;
        this.advanceTransition(1);
        this.unlockFlags = data[pos++];
        this.startMap = data[pos++];
        this.startRow = data[pos++];
        this.startColumn = data[pos++];
        // Each of the four cue lists is a count byte followed by that many two-byte cues, high
        // byte first; a count of 0 leaves the list null.
        this.cueLists = new short[4][];
        for (int list = 0; list < 4; list++) {
            byte count = data[pos++];
            if (count > 0) {
                this.cueLists[list] = new short[count];
                for (int cue = 0; cue < count; cue++) {
                    this.cueLists[list][cue] = (short) (data[pos++] << 8 | data[pos++]);
                }
            }
        }
        this.sceneCount = data[pos++];
        this.sceneLayers = new short[this.sceneCount];
        this.sceneEvents = new int[this.sceneCount][];
        for (int scene = 0; scene < this.sceneCount; scene++) {
            // Each scene is four header bytes, of which the second is the layer and the fourth the
            // event count, followed by four bytes per event, of which the first is ignored.
            pos++;
            byte layer = data[pos++];
            this.sceneLayers[scene] = layer;
            pos++;
            byte eventCount = data[pos++];
            this.sceneEvents[scene] = new int[eventCount];
            for (int event = 0; event < eventCount; event++) {
                byte unused = data[pos++];
                byte high = data[pos++];
                byte middle = data[pos++];
                byte low = data[pos++];
                this.sceneEvents[scene][event] = high << 16 | middle << 8 | low;
            }
        }
        this.advanceTransition(1);
        // The player enters the first map at the start position.
        this.targetRow = this.startRow;
        this.targetColumn = this.startColumn;
        // String record 0 holds the shared texts, so level n uses record n + 1.
        this.messages = loadStrings(1 + level);
        this.advanceTransition(1);
        // Forcing loadedTileId to -1 makes loadMap rebuild the tile view for every level except
        // level 0.
        if (level != 0) {
            this.loadedTileId = -1;
        }
        this.loadMap(this.startMap);
        this.updateTime();
        this.cueIndex = 0;
        this.screenMode = 0;
        // The opening dialogue starts only in a real game; the title scene keeps screenMode 0
        // without cues being read.
        if (!this.titleShown) {
            this.advanceDialogue(true);
        }
        this.transitioning = false;
    }

    public void loadMap(int map) {
        this.mapIndex = map;
        this.clearScene();
        // Each layer owns two consecutive records: the map at layer * 2, read here, and the scene
        // data that readRecord returns next.
        int record = this.sceneLayers[map] << 1;
        ResourceReader reader = new ResourceReader("/res/p" + this.levelIndex);
        byte[] mapData = reader.loadRecord(record);
        this.advanceTransition(1);
        byte[] sceneData = reader.readRecord();
        reader.close();
        this.advanceTransition(1);
        byte tileId = mapData[0];
        // If the tile set is unchanged, only the map is replaced in the existing view, and the
        // back buffer is redrawn when one exists.
        if (this.loadedTileId == tileId) {
            tileView.loadMap(mapData);
            if (TileMapView.backBuffer != null) {
                tileView.refresh(true);
            }
            this.advanceTransition(1);
        } else {
            this.loadedTileId = tileId;
            ResourceReader tileReader = new ResourceReader("/res/tl");
            byte[] baseTiles = tileReader.readRecord();
            byte[] extraTiles = null;
            this.advanceTransition(1);
            // Tile set 0 uses only the base tile record and image; a positive id adds its own tile
            // record and image.
            if (tileId > 0) {
                extraTiles = tileReader.loadRecord(tileId);
            }
            tileReader.close();
            String extraImage = null;
            if (tileId > 0) {
                extraImage = "/res/ti" + tileId;
            }
            System.gc();
            // The old view is unloaded and dropped before the new one is built, so the two are not
            // held at the same time.
            if (tileView != null) {
                tileView.unload();
                tileView = null;
                System.gc();
            }
            tileView = new TileMapView(0, 0, 96, 65, true, false, false);
            tileView.loadLayout(baseTiles, extraTiles, mapData[0], "/res/ti0", extraImage);
            baseTiles = null;
            extraTiles = null;
            tileView.loadMap(mapData);
            System.gc();
            this.advanceTransition(1);
        }
        // Map size in world units, converted back from the view's pixel size.
        this.mapWidth = toMapUnits(tileView.pixelWidth);
        this.mapHeight = toMapUnits(tileView.pixelHeight);
        Actor.mapView = tileView;
        this.viewWidth = toMapUnits(tileView.pixelWidth);
        this.viewHeight = fromMapRow(tileView.pixelHeight);
        // Parsing the scene data also loads the banks and images it needs.
        this.loadSceneData(sceneData, 0);
        this.advanceTransition(1);
        System.gc();
        // The player is placed at targetColumn and targetRow and goes back into the draw order
        // that clearScene emptied.
        player.alive = true;
        player.posX = toPixelX(this.targetColumn);
        player.posY = toRowPixels(this.targetRow);
        this.insertDrawOrder(0);
        this.advanceTransition(1);
        this.renderer.initArrays();
        this.renderer.removeAll();
        EffectManager.idle = true;
        this.advanceTransition(1);
        this.activeActor = null;
        this.nextJitter = 0L;
        this.updateTime();
        // Entering the last scene starts cue list 1 when the level has one.
        if (map == this.sceneCount - 1 && this.cueLists[1] != null) {
            this.screenMode = 1;
            this.cueIndex = 0;
            this.advanceDialogue(true);
        }
    }

    public void clearScene() {
        // Spawners and every non-player actor created for the old scene are released before the
        // new one loads.
        Spawner.releaseAll();
        if (this.spawners != null) {
            for (int idx = this.spawners.length - 1; idx >= 0; idx--) {
                this.spawners[idx] = null;
            }
            this.spawners = null;
        }
        this.boss = null;
        // Slot 0 and actors with spawnType 0 are kept; the others have their references cleared
        // and their slot emptied.
        for (int idx = 1; idx < this.actors.length; idx++) {
            Actor actor = this.actors[idx];
            if (actor != null && actor.spawnType != 0) {
                actor.anim = null;
                actor.scripts = null;
                actor.currentFrames = null;
                actor.spawner = null;
                actor.wantsAttack = false;
                actor.alive = false;
                actor.mode = 0;
                this.actors[idx] = null;
            }
        }
        for (int idx = this.drawOrder.length - 1; idx >= 0; idx--) {
            this.drawOrder[idx] = -1;
        }
        System.gc();
        // The loop stops above index 0, so sprite bank 0 keeps its used flag.
        for (int idx = 8; idx > 0; idx--) {
            this.spriteBankUsed[idx] = false;
        }
        for (int idx = 22; idx >= 0; idx--) {
            this.backgroundUsage[idx] = 0;
        }
        for (int idx = 45; idx >= 0; idx--) {
            this.spriteImageUsed[idx] = false;
        }
    }

    public void loadSceneData(byte[] data, int offset) {
        // A new player is made only when there is none yet or the first map is loading; other maps
        // keep the existing one.
        if (player == null || this.mapIndex == 0) {
            player = new Actor();
            player.init(0, 0, 0, 0);
            this.cameraTarget = player;
            this.actors[0] = player;
            player.attackKind = this.selectedSlot;
            Globals.player = player;
            Actor.player = player;
        }
        this.advanceTransition(1);
        int pos = offset;
        // Each spawner is seven header bytes (flags, y, x, pending limit, spawn limit, delay,
        // sprite kind), four finder bytes, a route count, and per route four bytes, an event count
        // and five bytes per event.
        this.spawnerCount = data[pos++];
        this.spawners = new Spawner[this.spawnerCount];
        for (int idx = 0; idx < this.spawnerCount; idx++) {
            Spawner spawner = this.spawners[idx] = new Spawner();
            // Flag bit 2 marks a boss spawner and bit 1 a spawner that starts active.
            spawner.spawnsBoss = (data[pos] & 2) != 0;
            spawner.spawning = (data[pos++] & 1) != 0;
            // The row byte is scaled by 4 and the column byte by 8, matching the 4-pixel rows and
            // 8-pixel columns used by toTileRow and toTileColumn.
            spawner.pixelY = (short) (data[pos++] * 4);
            spawner.pixelX = (short) (data[pos++] * 8);
            spawner.pendingLimit = data[pos++];
            spawner.spawnLimit = data[pos++];
            spawner.delay = (short) (data[pos++] * 1000);
            spawner.spriteKind = data[pos++];
            this.spriteBankUsed[spawner.spriteKind] = true;
            // Scales the fourth finder byte by 4/3 in place, for example 30 to 40. This writes
            // into data, so parsing the same array twice would scale it twice.
            data[pos + 3] = (byte) (data[pos + 3] * 4 / 3);
            spawner.finder = new Globals(data, pos);
            pos += 4;
            byte routeCount = data[pos++];
            spawner.routes = new Globals[routeCount];
            for (int route = 0; route < routeCount; route++) {
                spawner.routes[route] = new Globals(data, pos);
                pos += 4;
                byte eventCount = data[pos++];
                ScriptEvent previous = null;
                // Route events form a singly linked list in record order, starting at firstEvent.
                for (int event = 0; event < eventCount; event++) {
                    ScriptEvent current = new ScriptEvent(null, data, pos);
                    pos += 5;
                    if (previous == null) {
                        spawner.routes[route].firstEvent = current;
                    } else {
                        previous.next = current;
                    }
                    previous = current;
                }
            }
        }
        this.advanceTransition(1);
        this.loadBanks();
    }

    public void loadBanks() {
        // Banks no longer flagged are dropped and collected before new ones are read.
        for (int idx = 8; idx >= 0; idx--) {
            if (!this.spriteBankUsed[idx] && this.spriteBanks[idx] != null) {
                this.spriteBanks[idx] = null;
            }
        }
        System.gc();
        if (false & this.titleShown) {
            this.spriteBankUsed[6] = true;
        }
        ResourceReader reader = new ResourceReader("/res/sp");
        for (int idx = 0; idx < 9; idx++) {
            if (this.spriteBankUsed[idx]) {
                AnimationHeader bank = this.spriteBanks[idx];
                if (bank == null) {
                    bank = new AnimationHeader(reader, idx);
                    this.spriteBanks[bank.kind] = bank;
                }
                // Counts how many loaded sprite banks refer to each background bank, so shared
                // background banks are kept while any user remains.
                for (int tile = bank.count - 1; tile >= 0; tile--) {
                    this.backgroundUsage[bank.bankIds[tile]]++;
                }
            }
        }
        reader.close();
        this.advanceTransition(1);
        for (int idx = 22; idx >= 0; idx--) {
            if (this.backgroundUsage[idx] == 0 && this.backgroundBanks[idx] != null) {
                this.backgroundBanks[idx] = null;
            }
        }
        System.gc();
        ResourceReader bankReader = new ResourceReader("/res/bp");
        // Only background banks that are referenced and not yet loaded are read.
        for (int idx = 0; idx < 23; idx++) {
            if (this.backgroundUsage[idx] != 0 && this.backgroundBanks[idx] == null) {
                this.backgroundBanks[idx] = new BackgroundBank(bankReader, idx);
            }
        }
        bankReader.close();
        this.advanceTransition(1);
        // Must run before loadSpriteImages, which loads only images flagged as used and drops the
        // rest.
        for (int idx = 8; idx >= 0; idx--) {
            if (this.spriteBankUsed[idx]) {
                this.spriteBanks[idx].markImagesUsed();
            }
        }
        // A newly made player gets sprite bank 0 as its animation.
        if (this.actors[0] != null && this.actors[0].anim == null) {
            this.actors[0].setAnimation(this.spriteBanks[0]);
        }
        this.advanceTransition(1);
        this.loadSpriteImages();
    }

    public void loadSpriteImages() {
        for (int idx = 45; idx >= 0; idx--) {
            if (!this.spriteImageUsed[idx] && spriteImages[idx] != null) {
                spriteImages[idx] = null;
            }
        }
        System.gc();
        // Each image record is decoded from this shared 2096-byte buffer.
        byte[] buffer = new byte[2096];
        int lastLoaded = -1;
        int length = 0;
        ResourceReader reader = new ResourceReader("/res/spI");
        this.advanceTransition(1);
        for (int idx = 0; idx < 46; idx++) {
            if (this.spriteImageUsed[idx] && spriteImages[idx] == null) {
                // Sequential images are read in order, others by seeking to their record
                if (idx == lastLoaded + 1) {
                    length = reader.readRecordInto(buffer);
                } else {
                    length = reader.loadRecordInto(idx, buffer);
                }
                // Only the first length bytes of the buffer belong to this image.
                spriteImages[idx] = Image.createImage(buffer, 0, length);
                lastLoaded = idx;
                this.advanceTransition(1);
            }
        }
        if (reader != null) {
            reader.close();
        }
        this.advanceTransition(1);
        System.gc();
    }

    public void loadExtraImages() {
        // The set is treated as loaded once slot 11 is filled.
        if (images[11] != null) {
            return;
        }
        System.gc();
        ResourceReader reader = new ResourceReader("/res/aU");
        for (int idx = 11; idx < 18; idx++) {
            // Slots 11 and 12 are decoded only on the title; for a slot that is skipped, hasNext
            // is called instead of reading it.
            if (images[idx] == null && (idx > 12 || this.titleShown)) {
                images[idx] = Image.createImage(reader.readRecord(), 0, reader.buffer.length);
            } else {
                reader.hasNext();
            }
            System.gc();
        }
        reader.close();
    }

    public void loadHudImages() {
        // Menu images are released first, since play uses slots 0 to 10 instead.
        for (int idx = 11; idx < 18; idx++) {
            images[idx] = null;
        }
        System.gc();
        ResourceReader reader = new ResourceReader("/res/aG");
        // The first two records are data, not images: shared bytes and the weapon power table.
        this.sharedBytes = reader.readRecord();
        EffectManager.weaponPowers = reader.readRecord();
        reader.buffer = null;
        System.gc();
        byte[] buffer = new byte[4096];
        // Slots that are already loaded are skipped with hasNext, and their records are not
        // decoded.
        for (int idx = 0; idx < 11; idx++) {
            if (images[idx] == null) {
                int length = reader.readRecordInto(buffer);
                images[idx] = Image.createImage(buffer, 0, length);
                System.gc();
            } else {
                reader.hasNext();
            }
            System.gc();
        }
        reader.close();
        System.gc();
    }

    protected void keyRepeated(int keyCode) {
        // A repeat acts as a fresh press, so a held key keeps moving the menu cursor, while in
        // play it only sets the same bits again.
        this.keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        // Key -7 is never converted to a game action; it opens the pause menu during play.
        if (keyCode != -7) {
            this.lastAction = this.getGameAction(keyCode);
        } else {
            this.lastAction = 0;
        }
        // Keys are ignored while loading and until the splash is gone.
        if (!this.transitioning && splashImage == null) {
            if (this.inMenu) {
                this.handleMenuKey(keyCode);
            } else if (keyCode != -7 && this.screenMode != -1) {
                // During dialogue, fire, the 5 key or key -6 advances the text.
                if (this.lastAction == 8 || keyCode == 53 || keyCode == -6) {
                    this.advanceDialogue(false);
                }
            } else if (this.lastAction != 0 && this.lastAction < 9 && keyCode != 35 && keyCode != 42 && keyCode != -7) {
                // Bits: 1 fire, 2 up, 4 down, 8 left, 16 right
                switch (this.lastAction) {
                    // Game actions use the MIDP values UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
                    // Digit keys that the device reports as game actions take this branch, so the
                    // table below handles only unmapped digits, * and #.
                    case 1:
                        this.keyMask |= 2;
                        break;
                    case 2:
                        this.keyMask |= 8;
                        break;
                    case 5:
                        this.keyMask |= 0x10;
                        break;
                    case 6:
                        this.keyMask |= 4;
                        break;
                    case 8:
                        this.keyMask |= 1;
                        break;
                    default:
                        break;
                }
            } else {
                // Digit keys form a keypad cross: 2 up, 4 left, 6 right, 8 down, 5 fire, and 1, 3,
                // 7 and 9 set two bits for the diagonals.
                switch (keyCode) {
                    case -7:
                        this.nextState = 9;
                        break;
                    case 35:
                        this.keyMask |= 0x40;
                        break;
                    case 42:
                        this.keyMask |= 0x20;
                        break;
                    case 49:
                        this.keyMask |= 2;
                        this.keyMask |= 8;
                        break;
                    case 50:
                        this.keyMask |= 2;
                        break;
                    case 51:
                        this.keyMask |= 2;
                        this.keyMask |= 0x10;
                        break;
                    case 52:
                        this.keyMask |= 8;
                        break;
                    case 53:
                        this.keyMask |= 1;
                        break;
                    case 54:
                        this.keyMask |= 0x10;
                        break;
                    case 55:
                        this.keyMask |= 4;
                        this.keyMask |= 8;
                        break;
                    case 56:
                        this.keyMask |= 4;
                        break;
                    case 57:
                        this.keyMask |= 4;
                        this.keyMask |= 0x10;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected void keyReleased(int keyCode) {
        this.lastKey = 0;
        this.lastAction = 0;
        if (!this.inMenu) {
            // Releases in the menu are ignored. A release clears the same bits its press set, so
            // diagonals clear both directions.
            int action = 0;
            if (keyCode != -7) {
                action = this.getGameAction(keyCode);
            }
            if (action != 0 && action < 9 && keyCode != 35 && keyCode != 42 && keyCode != -7) {
                switch (this.getGameAction(keyCode)) {
                    case 1:
                        this.keyMask &= ~2;
                        break;
                    case 2:
                        this.keyMask &= ~8;
                        break;
                    case 5:
                        this.keyMask &= ~0x10;
                        break;
                    case 6:
                        this.keyMask &= ~4;
                        break;
                    case 8:
                        this.keyMask &= ~1;
                        break;
                    default:
                        break;
                }
            } else if (keyCode == 35) {
                this.keyMask &= ~0x40;
            } else if (keyCode == 42) {
                this.keyMask &= ~0x20;
            } else if (keyCode == 49) {
                this.keyMask &= ~2;
                this.keyMask &= ~8;
            } else if (keyCode == 51) {
                this.keyMask &= ~2;
                this.keyMask &= ~0x10;
            } else if (keyCode == 55) {
                this.keyMask &= ~4;
                this.keyMask &= ~8;
            } else if (keyCode == 57) {
                this.keyMask &= ~4;
                this.keyMask &= ~0x10;
            } else if (keyCode == 50) {
                this.keyMask &= ~2;
            } else if (keyCode == 56) {
                this.keyMask &= ~4;
            } else if (keyCode == 52) {
                this.keyMask &= ~8;
            } else if (keyCode == 54) {
                this.keyMask &= ~0x10;
            } else if (keyCode == 53) {
                this.keyMask &= ~1;
            }
        }
    }

    public void handleMenuKey(int keyCode) {
        // Any key in the menu marks the screen for redrawing.
        this.redrawNeeded = true;
        if (keyCode == -6) {
            this.activateMenuItem();
        } else if (this.menuLabels != null) {
            int action = this.getGameAction(keyCode);
            switch (action) {
                case 1:
                    // Moves up past disabled items, wraps to the last item and skips disabled
                    // items again, so the cursor lands on an enabled item when one exists.
                    this.menuCursor--;
                    while (this.menuCursor >= 0 && !this.menuEnabled[this.menuCursor]) {
                        this.menuCursor--;
                    }
                    if (this.menuCursor < 0) {
                        this.menuCursor = (byte) (this.menuLabels.length - 1);
                    }
                    while (this.menuCursor >= 0 && !this.menuEnabled[this.menuCursor]) {
                        this.menuCursor--;
                    }
                    break;
                case 2:
                case 5:
                    // Left and right step through the item's options with wraparound; items
                    // without options only run the checks below.
                    if (this.menuOptions[this.menuCursor] != null) {
                        if (action == 5) {
                            if (++this.menuChoice[this.menuCursor] >= this.menuOptions[this.menuCursor].length) {
                                this.menuChoice[this.menuCursor] = 0;
                            }
                        } else if (--this.menuChoice[this.menuCursor] < 0) {
                            this.menuChoice[this.menuCursor] = (byte) (this.menuOptions[this.menuCursor].length - 1);
                        }
                    }
                    // The sound and vibration items have two options, so any step flips the
                    // setting and gives feedback by playing sound 4 or vibrating.
                    if (this.menuCursor == 4) {
                        this.soundEnabled = !this.soundEnabled;
                        if (this.soundEnabled) {
                            this.playSound(4);
                        } else {
                            this.stopSound();
                        }
                    } else if (this.menuCursor == 5) {
                        this.vibrationEnabled = !this.vibrationEnabled;
                        vibrate(50, 300);
                    } else if (this.menuCursor == 3 && this.menuChoice[this.menuCursor] >= this.difficulty) {
                        // Level choices at or above difficulty wrap around. For example, with
                        // difficulty 2, pressing right from choice 1 reaches 2 and wraps to 0, and
                        // pressing left from 0 wraps to 3 and is set to 1.
                        this.menuChoice[this.menuCursor] = action == 5 ? (byte) 0 : (byte) (this.difficulty - 1);
                    }
                    break;
                case 6:
                    // Mirror of the upward move: skip disabled items, wrap to 0, then skip again.
                    this.menuCursor++;
                    while (this.menuCursor < this.menuEnabled.length && !this.menuEnabled[this.menuCursor]) {
                        this.menuCursor++;
                    }
                    if (this.menuCursor >= this.menuLabels.length) {
                        this.menuCursor = 0;
                    }
                    while (this.menuCursor < this.menuEnabled.length && !this.menuEnabled[this.menuCursor]) {
                        this.menuCursor++;
                    }
                    break;
                case 8:
                    this.activateMenuItem();
                    break;
                default:
                    break;
            }
        }
        // On the title the banner is redrawn by the frame loop, so an explicit repaint is
        // requested only in the pause menu.
        if (!this.titleShown) {
            this.repaint(0, 0, 96, 65);
        }
    }

    public void activateMenuItem() {
        switch (this.menuCursor) {
            case 0:
                // Item 0 quits, 1 resumes, 2 starts level 0, 3 starts the chosen level, and 4 and
                // 5 flip sound and vibration.
                this.quitApp();
                break;
            case 1:
                this.continueGame();
                break;
            case 2:
                // continueGame does nothing while the title is shown, so from the title only the
                // queued state 5 or 6 takes effect.
                this.continueGame();
                this.nextState = 5;
                this.stateArg = 0;
                break;
            case 3:
                this.continueGame();
                this.nextState = 6;
                this.stateArg = this.menuChoice[this.menuCursor];
                break;
            case 4:
                // The choice steps back one place so that the shown option follows the flipped
                // setting.
                if (--this.menuChoice[this.menuCursor] < 0) {
                    this.menuChoice[this.menuCursor] = (byte) (this.menuOptions[this.menuCursor].length - 1);
                }
                this.soundEnabled = !this.soundEnabled;
                if (this.soundEnabled) {
                    this.playSound(4);
                } else {
                    this.stopSound();
                }
                break;
            case 5:
                if (--this.menuChoice[this.menuCursor] < 0) {
                    this.menuChoice[this.menuCursor] = (byte) (this.menuOptions[this.menuCursor].length - 1);
                }
                this.vibrationEnabled = !this.vibrationEnabled;
                vibrate(50, 300);
                break;
            default:
                break;
        }
    }

    public void drawTitleBanner(Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(this.smallFont);
        // The top 45 rows are cleared for the intro page; the menu bar covers the rest.
        graphics.fillRect(0, 0, 96, 45);
        // Each intro page is shown for four seconds
        if (this.now - this.stageStart >= 4000L) {
            this.introStage++;
            this.stageStart = this.now;
        }
        // Pages 1 and 2 are skipped when their image is missing; page 0 moves on at once, and page
        // 7 restarts the cycle.
        switch (this.introStage) {
            case 0:
                this.introStage++;
                break;
            case 1:
                if (images[12] == null) {
                    this.introStage++;
                    break;
                }
                graphics.drawImage(images[12], 48 - (images[12].getWidth() >> 1), 0, 20);
                break;
            case 2:
                if (images[11] == null) {
                    this.introStage++;
                    break;
                }
                graphics.drawImage(images[11], 48, 0, 17);
                break;
            case 3:
                this.drawText(graphics, this.texts[11], 48, 1, 17, 16777215);
                for (int idx = 0; idx < 3; idx++) {
                    // Scores are stored at a tenth, so a 0 is appended; 300 is shown as 3000.
                    this.drawText(graphics, String.valueOf(this.highScores[idx]) + "0", 45, 19 + idx * 12, 33, 16777215);
                }
                break;
            case 4: {
                int lineY = 12;
                this.drawText(graphics, this.texts[19], 48, 1, 17, 16777215);
                this.drawText(graphics, this.texts[21], 1, lineY, 20, 16777215);
                lineY += 10;
                this.drawText(graphics, this.texts[22], 1, lineY, 20, 16777215);
                lineY += 10;
                this.drawText(graphics, this.texts[20], 1, lineY, 20, 16777215);
                lineY += 10;
                break;
            }
            case 5:
                this.drawText(graphics, this.texts[24], 48, 1, 17, 16777215);
                this.drawText(graphics, this.texts[25], 48, 13, 17, 16777215);
                break;
            case 6:
                this.drawText(graphics, this.texts[24], 48, 1, 17, 16777215);
                this.drawText(graphics, this.texts[26], 48, 13, 17, 16777215);
                this.drawText(graphics, this.texts[27], 48, 23, 17, 16777215);
                this.drawText(graphics, this.texts[28], 48, 33, 17, 16777215);
                break;
            case 7:
                // stageStart 0 makes the next draw's four-second check pass at once, going to page
                // 0 and then 1.
                this.introStage = -1;
                this.stageStart = 0L;
                break;
            default:
                break;
        }
    }

    public void drawMenuLabel(Graphics graphics) {
        // A %U in the label is replaced by the current option, for example the chosen level
        // number.
        String label = this.menuLabels[this.menuCursor];
        if (this.menuOptions[this.menuCursor] != null) {
            label = fillPlaceholder(label, this.menuOptions[this.menuCursor][this.menuChoice[this.menuCursor]]);
        }
        int labelWidth = this.largeFont.stringWidth(label);
        graphics.setFont(this.largeFont);
        graphics.setColor(16777215);
        // The label is centred at y 51, with images 14 and 15 drawn above and below it.
        graphics.drawString(label, 48 - (labelWidth >> 1), 51, 20);
        graphics.drawImage(images[14], 48 - (images[14].getWidth() >> 1), 49, 36);
        graphics.drawImage(images[15], 48 - (images[15].getWidth() >> 1), 61, 20);
        // Arrows appear only when there is more than one option, and for the level item only when
        // difficulty allows more than one level.
        if (this.menuOptions != null && this.menuOptions[this.menuCursor] != null && this.menuOptions[this.menuCursor].length != 1
                && (this.menuCursor != 3 || this.difficulty > 1)) {
            int halfHeight = this.largeFont.getHeight() >> 1;
            graphics.drawImage(images[16], 48 - (labelWidth >> 1) - 2, 51 + halfHeight, 10);
            graphics.drawImage(images[17], 48 + (labelWidth >> 1) + 1, 51 + halfHeight, 6);
        }
    }

    public void drawHud(Graphics g) {
        g.setClip(0, 0, 96, 65);
        // In the menu the lower 20 rows become a bar framed by coloured lines, with image 13 at
        // the left and a rotated copy at the right.
        if (this.inMenu) {
            g.setColor(0);
            g.fillRect(0, 45, 96, 20);
            g.setColor(15649860);
            g.drawLine(0, 45, 96, 45);
            g.setColor(14505216);
            g.drawLine(0, 46, 96, 46);
            g.setColor(14513920);
            g.drawLine(3, 64, 93, 64);
            g.drawImage(images[13], 1, 45, 20);
            g.setClip(0, 0, 96, 65);
            this.drawRotatedImage(g, images[13], 94, 45, 24, 8192);
            return;
        }
        g.setColor(0);
        g.drawRect(30, 1, 31, 4);
        g.setColor(2237183);
        // The health bar is 3 pixels per point inside a 31-pixel frame, so the health of 10 given
        // in startLevel fills 30 pixels.
        g.fillRect(31, 2, this.cameraTarget.health * 3, 3);
        g.drawImage(images[10], 76, 1, 0x10 | 4);
        g.setClip(88, 1, 3, 8);
        // The clip keeps a 3-pixel-wide cell of images[1], chosen by shifting the image left 3
        // pixels per count; with lives 2 the cell starts 6 pixels into the image.
        g.drawImage(images[1], 88 - 3 * this.lives, 1, 0x10 | 4);
        g.setClip(0, 0, 96, 65);
        if (this.slotStates != null) {
            byte slotState = this.slotStates[this.selectedSlot];
            if (slotState < 0 || slotState > 6) {
                slotState = 6;
            }
            g.drawImage(images[2], 4, 1, 0x10 | 4);
            g.setClip(12, 1, 3, 8);
            g.drawImage(images[1], 12 - 3 * slotState, 1, 0x10 | 4);
            g.setClip(0, 0, 96, 65);
        }
    }

    public void drawLoading(Graphics graphics, boolean splash) {
        graphics.setClip(0, 0, 96, 65);
        int progress = 0;
        if (this.transitionMax != 0) {
            // Maps progress onto 87 pixels; for example, 11 of 23 ticks fills 11 * 87 / 23 = 41
            // pixels.
            progress = this.transitionTicks * 87 / this.transitionMax;
        }
        if (splash) {
            graphics.setColor(16777215);
            graphics.fillRect(-1, 52, 98, 14);
            graphics.setColor(2263295);
            graphics.drawRect(2, 55, 92, 8);
            graphics.fillRect(5, 58, progress, 3);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(-1, 52, 98, 14);
            graphics.setColor(2263295);
            graphics.drawRect(2, 55, 92, 8);
            graphics.fillRect(5, 58, progress, 3);
        }
    }

    public void drawPrompt(Graphics graphics, int targetKind, char symbol) {
        // Symbol L draws texts[8] at a random spot that moves every 250 ms and advances the
        // dialogue after 5 seconds.
        if (symbol == 'L') {
            if (this.now > this.nextJitter) {
                this.textX = Math.abs(Globals.random.nextInt()) % 96;
                this.textY = Math.abs(Globals.random.nextInt()) % 65;
                this.nextJitter = this.now + 250L;
            }
            graphics.drawString(this.texts[8], this.textX, this.textY, 20);
            if (this.hintTime == 0L) {
                this.hintTime = this.now + 5000L;
            } else if (this.now > this.hintTime) {
                this.hintTime = 0L;
                this.advanceDialogue(false);
            }
        } else {
            Actor target = this.cameraTarget;
            // Target digit 0 marks the camera target, 1 the boss and 2 a fixed map point; a
            // missing boss also falls back to that point.
            if (targetKind == 1) {
                target = this.boss;
            } else if (targetKind == 2) {
                target = null;
            }
            if (target == null) {
                this.textX = tileView.toScreenX(422);
                this.textY = tileView.toScreenY(36);
            } else {
                // The mark sits over the target: horizontally offset by half the animation width,
                // and raised by the animation height.
                this.textX = tileView.toScreenX(toScreenX(target.posX)) + (target.anim.width >> 1);
                this.textY = tileView.toScreenY(toScreenY(target.posY)) - target.anim.height;
            }
            int imageIndex = -1;
            switch (symbol) {
                case '!':
                    imageIndex = 7;
                    break;
                case 'M':
                    imageIndex = 4;
                    break;
                case 'P':
                    imageIndex = 5;
                    break;
                case 'S':
                    imageIndex = 4;
                    break;
                default:
                    break;
            }
            Image image = null;
            if (imageIndex >= 0) {
                image = images[imageIndex];
            }
            // The mark blinks on for 400 ms and off for 100 ms.
            if (this.now > this.blinkTime) {
                this.blinkOn = !this.blinkOn;
                this.blinkTime = this.now + (this.blinkOn ? 400 : 100);
            }
            // Other prompts advance the dialogue after 3 seconds, ending with the mark hidden.
            if (this.hintTime == 0L) {
                this.hintTime = this.now + 3000L;
            } else if (this.now > this.hintTime) {
                this.blinkOn = false;
                this.hintTime = 0L;
                this.advanceDialogue(false);
            }
            if (this.blinkOn && image != null) {
                graphics.drawImage(image, this.textX, this.textY, 33);
            }
        }
    }

    public void drawMessage(Graphics g) {
        // The text is built once per cue: none for the result screen, bannerText for mode 6, and
        // otherwise the message picked by the cue's low byte.
        if (this.textBuffer == null) {
            this.textBuffer = new StringBuffer();
            switch (this.screenMode) {
                case 4:
                    this.textBuffer = null;
                    break;
                case 6:
                    this.textBuffer.append(bannerText);
                    break;
                default:
                    int messageIndex = this.cueLists[this.screenMode][this.cueIndex] & 0xff;
                    this.textBuffer.append(this.messages[messageIndex]);
                    break;
            }
        }
        // For cue 512, the scroll offset follows the distance between player and boss, or the
        // player's distance from map x 422 when there is no boss; other cues use the camera
        // target's own offset.
        if (this.cueCode == 512) {
            if (this.boss != null) {
                this.scrollX = toScreenX(player.posX - this.boss.posX);
            } else {
                this.scrollX = toScreenX(player.posX) - 422;
            }
        } else {
            this.cameraTarget.updateScrollOffset();
        }
        // Messages starting with '$' are prompts: target digit, then symbol
        if (this.textBuffer != null && this.textBuffer.length() > 0 && this.textBuffer.charAt(0) == '$') {
            this.drawPrompt(g, this.textBuffer.charAt(1) - 48, this.textBuffer.charAt(2));
        } else if (this.screenMode == 4) {
            // The result screen is worth 500 points per collected item and per bonus; for example,
            // 3 and 2 show 1500, 1000 and a total of 2500.
            String title = fillPlaceholder(this.texts[29], String.valueOf(this.levelIndex + 1));
            int color = 16777215;
            g.setFont(this.smallFont);
            g.setColor(0);
            g.fillRect(0, 0, 96, 65);
            this.drawText(g, title, 48, 11, 17, color);
            String collectedLabel = fillPlaceholder(this.texts[30], String.valueOf(this.collectedCount));
            String collectedPoints = String.valueOf(this.collectedCount * 500);
            this.drawText(g, collectedLabel, 5, 23, 20, color);
            this.drawText(g, collectedPoints, 91, 23, 24, color);
            String bonusLabel = fillPlaceholder(this.texts[31], String.valueOf(this.bonusCount));
            String bonusPoints = String.valueOf(this.bonusCount * 500);
            this.drawText(g, bonusLabel, 5, 33, 20, color);
            this.drawText(g, bonusPoints, 91, 33, 24, color);
            g.setColor(color);
            g.fillRect(5, 44, 86, 3);
            this.drawText(g, this.texts[34], 5, 53, 20, color);
            this.drawText(g, String.valueOf(this.bonusCount * 500 + this.collectedCount * 500), 91, 53, 24, color);
        } else if (this.textBuffer != null && this.textBuffer.length() > 0) {
            // When the speaker changes, a portrait is shown first: image 3 for cue 256, image 9
            // for 512 and image 0 otherwise. Once hintTime, set 2 seconds ahead, passes,
            // advanceDialogue only syncs lastCueCode, and the same message then appears in the
            // bubble.
            if (this.cueCode != this.lastCueCode && this.screenMode != 6) {
                int portrait = 0;
                if (this.cueCode == 256) {
                    portrait = 3;
                } else if (this.cueCode == 512) {
                    portrait = 9;
                }
                g.setColor(0);
                g.fillRoundRect(30, 11, 37, 43, 6, 6);
                g.setColor(16777215);
                g.drawRoundRect(29, 10, 38, 44, 6, 6);
                g.drawImage(images[portrait], 48, 32, 3);
                if (this.now > this.hintTime) {
                    this.advanceDialogue(false);
                }
            } else {
                this.drawBubble(g, 48, 57, this.textBuffer.toString(), false, true, 102, 43);
            }
        }
        // The view scrolls at speed 8 while a message is up; advanceDialogue sets it back to 4.
        tileView.scrollSpeed = 8;
    }

    public void insertDrawOrder(int actorIndex) {
        // Inserts before the first entry with a smaller posY, or into the first empty slot, then
        // shifts the rest right one at a time until the carried -1 from the old free slot is
        // placed.
        boolean shifting = false;
        byte carried = -1;
        for (int idx = 0; idx < this.drawOrder.length; idx++) {
            if (!shifting && this.drawOrder[idx] < 0) {
                this.drawOrder[idx] = (byte) actorIndex;
                break;
            }
            if (!shifting && idx >= 0 && this.actors[this.drawOrder[idx]].posY < this.actors[actorIndex].posY) {
                carried = this.drawOrder[idx];
                this.drawOrder[idx] = (byte) actorIndex;
                shifting = true;
            } else if (shifting) {
                byte moved = carried;
                carried = this.drawOrder[idx];
                this.drawOrder[idx] = moved;
                if (moved < 0) {
                    return;
                }
            }
        }
    }

    public void sortDrawOrder(int actorIndex) {
        // Finds the actor's slot and picks a direction: forward if the entry before it has a
        // smaller posY, backward if the entry after it has a larger one.
        int direction = 0;
        int position = -1;
        int actorY = this.actors[actorIndex].posY;
        for (int idx = this.actors.length - 1; idx >= 0; idx--) {
            if (this.drawOrder[idx] == actorIndex) {
                if (idx > 0 && this.actors[this.drawOrder[idx - 1]].posY < actorY) {
                    direction = -1;
                    position = idx;
                } else if (idx < this.actors.length - 2 && this.drawOrder[idx + 1] >= 0
                        && this.actors[this.drawOrder[idx + 1]].posY > actorY) {
                    direction = 1;
                    position = idx;
                }
            }
        }
        // Swaps with the neighbour in that direction. As traced, the neighbour checks stop the
        // loop after one swap, so each call moves the actor at most one slot and a larger change
        // in posY takes several calls to settle.
        while (direction != 0) {
            byte swapped = this.drawOrder[position];
            this.drawOrder[position] = this.drawOrder[position + direction];
            this.drawOrder[position + direction] = swapped;
            position += direction;
            if (position != 0 && position != this.actors.length - 2) {
                if (this.actors[this.drawOrder[position - 1]].posY >= actorY) {
                    direction = 0;
                    continue;
                }
                if (this.drawOrder[position + 1] >= 0 && this.actors[this.drawOrder[position + 1]].posY > actorY) {
                    continue;
                }
                direction = 0;
                continue;
            }
            direction = 0;
        }
    }

    public void removeDrawOrder(int actorIndex) {
        // Shifts every later entry left over the removed index and empties the last slot; if the
        // index is absent, only the last slot is cleared.
        boolean shifting = false;
        for (int idx = 0; idx < this.actors.length - 1; idx++) {
            if (shifting || this.drawOrder[idx] == actorIndex) {
                this.drawOrder[idx] = this.drawOrder[idx + 1];
                shifting = true;
            }
        }
        this.drawOrder[this.drawOrder.length - 1] = -1;
    }

    public void startLevel(int level) {
        // The old view's buffers are released before the HUD images and the level are loaded.
        if (tileView != null) {
            tileView.releaseBuffers();
            System.gc();
        }
        this.showMessage(null);
        this.textBuffer = null;
        // Setting titleShown false before loadLevel makes the load start the level's opening
        // dialogue.
        this.screenMode = -1;
        this.titleShown = false;
        this.inMenu = false;
        this.loadHudImages();
        this.loadLevel(level);
        // Lives, health, weapon slot and score are reset only here, so scene changes and later
        // stages keep them.
        this.lives = 2;
        player.health = 10;
        this.selectedSlot = 0;
        player.attackKind = this.selectedSlot;
        player.applyLayerFrames(0, true, false);
        // Slots 2 to 6 check unlock bits 2 to 6; for example, unlockFlags 12 sets slots 2 and 3 to
        // 6 and the others to 0.
        int flag = 4;
        this.slotStates[0] = -1;
        this.slotStates[1] = -1;
        for (int idx = 2; idx < slotIds.length; idx++) {
            if ((this.unlockFlags & flag) == flag) {
                this.slotStates[idx] = 6;
            } else {
                this.slotStates[idx] = 0;
            }
            flag <<= 1;
        }
        this.showMessage(this.texts[33]);
        this.score = 0;
        this.redrawNeeded = true;
        this.wasPaused = false;
        this.timerDeadline = -1L;
        System.gc();
        tileView.initView();
    }

    public void resetToTitle() {
        if (tileView != null) {
            tileView.releaseBuffers();
        }
        // Level 0 is loaded as the title backdrop with titleShown true, so no dialogue starts.
        this.titleShown = true;
        this.inMenu = true;
        this.redrawNeeded = true;
        this.lastStage = 0;
        this.resetCount = 0;
        this.loadExtraImages();
        this.setMenuForMode(0);
        this.lives = 2;
        this.score = 0;
        this.loadLevel(0);
        this.renderer.initArrays();
        player.applyLayerFrames(0, true, false);
        System.gc();
        tileView.initView();
        this.updateTime();
        // Restarts the intro pages from the beginning on the next banner draw.
        this.stageStart = 0L;
        this.introStage = -1;
    }

    public void showPauseMenu() {
        // The pause start time is recorded so that continueGame can leave the paused span out of
        // the game clock.
        this.startMillis = System.currentTimeMillis();
        this.loadExtraImages();
        this.setMenuForMode(1);
        this.inMenu = true;
        this.titleShown = false;
        this.redrawNeeded = true;
        this.repaint(0, 0, 96, 65);
        this.serviceRepaints();
        // The menu is painted before the thread stops, so it stays on screen while paused.
        this.stopGameThread();
    }

    public void continueGame() {
        if (!this.titleShown) {
            this.loadHudImages();
            this.inMenu = false;
            this.redrawNeeded = true;
            this.keyMask = 0;
            this.showMessage(this.texts[33]);
            // Adds the paused span to pausedTotal, so now continues where it stopped.
            this.pausedTotal = (int) (this.pausedTotal + (System.currentTimeMillis() - this.startMillis));
            this.startGameThread();
        }
    }

    public void quitApp() {
        this.midlet.destroyApp(true);
    }

    public void changeScene(int target) {
        // No scene change happens on the last scene or for target 10.
        if (this.mapIndex != this.sceneCount - 1 && target != 10) {
            boolean found = false;
            int event = 0;
            if (target == -1) {
                // Look for an exit event that matches the player's column
                for (int idx = this.sceneEvents[this.mapIndex].length - 1; idx >= 0 && !found; idx--) {
                    event = this.sceneEvents[this.mapIndex][idx];
                    // The exit column is read as a signed byte, so -1 and -2 mark the left and
                    // right map edges.
                    byte exitColumn = (byte) ((event & 0xff0000) >> 16);
                    int column = toTileColumn(player.posX);
                    // An edge exit matches when the player is in that half of the map and not at a
                    // door; a door exit matches when the door's column is the player's column or
                    // the one after it.
                    found = exitColumn == -1 && column < tileView.mapCols >> 1 && !this.atDoor
                            || exitColumn == -2 && column > tileView.mapCols >> 1 && !this.atDoor
                            || exitColumn >= column && exitColumn <= column + 1 && this.atDoor;
                }
                this.atDoor = false;
            }
            if (found || target != -1) {
                // Scene 10 in an exit means no change.
                int scene = target == -1 ? (event & 0xff00) >> 8 : target;
                if (scene == 10) {
                    return;
                }
                this.keyMask = 0;
                // Captured before loadMap, which moves the player to the old target position.
                int previousY = player.posY;
                this.transitioning = true;
                this.transitionTicks = 0;
                this.transitionMax = 10;
                this.loadMap(scene);
                this.transitioning = false;
                this.redrawNeeded = true;
                // An explicit jump to scene 0 returns to the level's start position; otherwise the
                // entry event in the new scene gives the arrival column.
                if (scene == 0 && target != -1) {
                    this.targetColumn = this.startColumn;
                    this.targetRow = this.startRow;
                } else {
                    int entry = target == -1 ? event & 0xff : 0;
                    this.targetColumn = (byte) ((this.sceneEvents[scene][entry] & 0xff0000) >> 16);
                    // A door column places the player on the first unblocked row from the top of
                    // that column, and the game clock is resynced, leaving out paused time.
                    if (this.targetColumn >= 0) {
                        for (int row = 0; row < tileView.mapRows; row++) {
                            int tile = tileView.tileMap[row][this.targetColumn] & tileView.tileIndexMask;
                            if (tileView.tileBlocked[tile] == 0) {
                                this.targetRow = row;
                                break;
                            }
                        }
                        this.now = System.currentTimeMillis() - this.pausedTotal;
                        this.keyMask = 0;
                    } else {
                        // Edge entries land one column inside the opposite edge, facing into the
                        // map.
                        if (this.targetColumn == -1) {
                            this.targetColumn = 1;
                            player.facing = 1;
                        } else {
                            this.targetColumn = tileView.mapCols - 2;
                            player.facing = 0;
                        }
                        // The previous row is kept when it is free; otherwise rows are searched
                        // outward, below first and then above, one step at a time.
                        int baseRow = toTileRow(previousY);
                        boolean searchForward = true;
                        boolean searchBackward = true;
                        int baseTile = tileView.tileMap[baseRow][this.targetColumn] & tileView.tileIndexMask;
                        if (tileView.tileBlocked[baseTile] != 0) {
                            // Search outward from the previous row for a free tile
                            int offset = 0;
                            while (true) {
                                if (searchForward) {
                                    int row = baseRow + offset;
                                    if (row >= tileView.mapRows) {
                                        searchForward = false;
                                    } else {
                                        int tile = tileView.tileMap[row][this.targetColumn] & tileView.tileIndexMask;
                                        if (tileView.tileBlocked[tile] == 0) {
                                            this.targetRow = row;
                                            break;
                                        }
                                    }
                                }
                                if (searchBackward) {
                                    int row = baseRow - offset;
                                    if (row < 0) {
                                        searchBackward = false;
                                    } else {
                                        int tile = tileView.tileMap[row][this.targetColumn] & tileView.tileIndexMask;
                                        if (tileView.tileBlocked[tile] == 0) {
                                            this.targetRow = row;
                                            break;
                                        }
                                    }
                                }
                                offset++;
                            }
                        } else {
                            this.targetRow = baseRow;
                        }
                    }
                }
                this.pendingScene = -1;
                this.keyMask = 0;
                player.alive = true;
                player.posX = toPixelX(this.targetColumn);
                player.posY = toRowPixels(this.targetRow);
                player.applyLayerFrames(0, true, false);
            }
        }
    }

    public void advanceStage() {
        // After level index 3 the score is entered into the high-score table and state 3 returns
        // to the title.
        if (this.levelIndex >= 3) {
            this.nextState = 3;
            this.recordScore();
        } else {
            this.levelIndex++;
            this.loadLevel(this.levelIndex);
            tileView.initView();
        }
    }

    public void updateTime() {
        long currentTime = System.currentTimeMillis();
        // Example: now 10000, pausedTotal 0 and clock 10700 give a delta of 700, so 500 goes into
        // pausedTotal, the delta becomes 200 and now becomes 10200.
        this.frameDelta = (int) (currentTime - this.pausedTotal - this.now);
        // Long gaps count as paused time so a frame never advances more than 200 ms
        if (this.frameDelta > 200) {
            this.pausedTotal += this.frameDelta - 200;
            this.frameDelta = 200;
        }
        this.now = currentTime - this.pausedTotal;
    }

    public static final String fillPlaceholder(String text, String value) {
        // Replaces only the first %U; text without one is returned unchanged.
        int index = text.indexOf("%U");
        if (index == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, index)).append(value).append(text.substring(index + 2)).toString();
    }

    // Converts a world coordinate to pixels (roughly 5/64 scale, rounded)
    public static final int toScreenX(int value) {
        return (value + 8 >> 4) + (value + 32 >> 6);
    }

    public static final int toScreenY(int value) {
        // Flips the axis, since world y counts up from the map's bottom edge while map pixels
        // count down, at about 5/128 scale.
        return tileView.pixelHeight - ((value + 16 >> 5) + (value + 64 >> 7));
    }

    public static final int toTileCoord(int value) {
        // Same scaling as toScreenX.
        return (value + 8 >> 4) + (value + 32 >> 6);
    }

    public static final int toTileColumn(int value) {
        // Map columns are 8 pixels wide.
        return toScreenX(value) >> 3;
    }

    public static final int toTileRow(int value) {
        // Map rows are 4 pixels tall.
        return toScreenY(value) >> 2;
    }

    public static final int toPixelX(int value) {
        // Example: column 5 gives (5 * 64 / 5) * 8 = 512, and toScreenX(512) = 40 maps back to
        // column 5.
        return toMapUnits(value) << 3;
    }

    public static final int toPixelY(int value) {
        return toMapUnitsY(value << 3);
    }

    public static final int toRowPixels(int value) {
        // Example with pixelHeight 80: row 5 gives ((80 - 20) * 128) / 5 = 1536, and
        // toScreenY(1536) = 20 maps back to row 5.
        return fromMapRow(value << 2);
    }

    public static final int toMapUnits(int value) {
        // Inverse of toScreenX: 64/5 world units per pixel, rounded down.
        return (value << 6) / 5;
    }

    public static final int fromMapRow(int value) {
        // Inverse of toScreenY; the difference pixelHeight - value is shifted, because << binds
        // less tightly than -.
        return (tileView.pixelHeight - value << 7) / 5;
    }

    public static final int toMapUnitsY(int value) {
        return (value << 6) / 5;
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static String[] loadStrings(int record) {
        ResourceReader reader = new ResourceReader("/res/en.loc");
        // A string record is a short count followed by that many UTF strings.
        byte[] data = reader.loadRecord(record);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        String[] strings = null;
        try {
            short count = input.readShort();
            strings = new String[count];
            for (int idx = 0; idx < count; idx++) {
                strings[idx] = input.readUTF();
            }
            input.close();
            stream.close();
        } catch (IOException e) {
            // On a read failure the partly filled array is returned, or null if the count could
            // not be read.
            return strings;
        } finally {
            reader.close();
        }
        return strings;
    }

    private void initMenu() {
        // Eight item slots, of which only 0 to 5 get labels.
        this.menuLabels = new String[8];
        this.menuLabels[0] = this.texts[4];
        this.menuLabels[1] = this.texts[0];
        this.menuLabels[2] = this.texts[1];
        this.menuLabels[3] = this.texts[7];
        this.menuLabels[4] = this.texts[5];
        this.menuLabels[5] = this.texts[6];
        this.menuOptions = new String[8][];
        // The level item offers 1 to 4, stored as choices 0 to 3.
        this.menuOptions[3] = new String[4];
        for (int idx = 0; idx <= 3; idx++) {
            this.menuOptions[3][idx] = String.valueOf(idx + 1);
        }
        this.menuOptions[4] = new String[2];
        this.menuOptions[4][0] = this.texts[9];
        this.menuOptions[4][1] = this.texts[10];
        // Sound and vibration share one two-entry option array; choice 0 means the setting is on.
        this.menuOptions[5] = this.menuOptions[4];
        this.menuChoice = new byte[8];
        this.menuChoice[3] = (byte) (this.difficulty > 1 ? 1 : 0);
        this.menuChoice[4] = (byte) (this.soundEnabled ? 0 : 1);
        this.menuChoice[5] = (byte) (this.vibrationEnabled ? 0 : 1);
        this.menuEnabled = new boolean[8];
    }

    private void setMenuForMode(int mode) {
        for (int idx = 0; idx < this.menuEnabled.length; idx++) {
            this.menuEnabled[idx] = false;
        }
        // Title mode enables every item except resume and starts on new game; pause mode enables
        // items 0 to 5 and starts on resume.
        if (mode == 0) {
            this.menuEnabled[0] = this.menuEnabled[2] = this.menuEnabled[3] = this.menuEnabled[4] = true;
            this.menuEnabled[5] = true;
            this.menuCursor = 2;
        } else if (mode == 1) {
            this.menuEnabled[0] = this.menuEnabled[1] = this.menuEnabled[2] = this.menuEnabled[3] = this.menuEnabled[4] = true;
            this.menuEnabled[5] = true;
            this.menuCursor = 1;
        }
    }

    public void loadSaveData() {
        RecordStore store = null;
        try {
            this.highScores = new int[3];
            store = RecordStore.openRecordStore("joerms", true);
            // The first record holds a sound byte, a vibration byte, three int high scores and a
            // difficulty byte, in that order.
            if (store != null && store.getNumRecords() > 0) {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                ByteArrayInputStream stream = new ByteArrayInputStream(records.nextRecord());
                DataInputStream input = new DataInputStream(stream);
                this.soundEnabled = input.readByte() == 1;
                this.vibrationEnabled = input.readByte() == 1;
                for (int idx = 0; idx < 3; idx++) {
                    this.highScores[idx] = input.readInt();
                }
                this.difficulty = input.readByte();
            } else {
                this.setDefaultScores();
            }
        } catch (Exception e) {
            // Any read failure falls back to the default scores while keeping whatever settings
            // were already read.
            this.setDefaultScores();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public void setDefaultScores() {
        for (int idx = 0; idx < 3; idx++) {
            // Defaults are 3000, 2000 and 1000, highest first.
            this.highScores[idx] = (3 - idx) * 1000;
        }
    }

    public void saveData() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            // Writes the same layout that loadSaveData reads.
            output.writeByte(this.soundEnabled ? 1 : 0);
            output.writeByte(this.vibrationEnabled ? 1 : 0);
            for (int idx = 0; idx < 3; idx++) {
                output.writeInt(this.highScores[idx]);
            }
            output.writeByte(this.difficulty);
            output.close();
            byte[] data = stream.toByteArray();
            store = RecordStore.openRecordStore("joerms", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Replaces the first record when one exists, so the store keeps a single settings
            // record.
            if (store.getNumRecords() > 0) {
                store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public int recordScore() {
        int rank = -1;
        // Inserts into the descending table and returns the 1-based rank, or -1 if the score beats
        // none. For example, 2500 into 3000, 2000, 1000 gives 3000, 2500, 2000 and rank 2. Only
        // memory changes; saveData writes the table.
        for (int idx = 0; idx < 3; idx++) {
            if (this.score > this.highScores[idx]) {
                rank = idx + 1;
                int remaining = this.highScores.length - (idx + 1);
                if (remaining > 0) {
                    System.arraycopy(this.highScores, idx, this.highScores, idx + 1, remaining);
                }
                this.highScores[idx] = this.score;
                break;
            }
        }
        return rank;
    }

    public void advanceDialogue(boolean restart) {
        this.lines = null;
        this.textBuffer = null;
        this.lastText = null;
        // A change of speaker or a restart shows the current cue again instead of stepping
        // forward.
        boolean cueChanged = this.cueCode != this.lastCueCode;
        // Modes below 4 must have a non-null cue list here; the result and banner modes go
        // straight to the ending branch.
        if (this.screenMode < 4 && (cueChanged || restart || this.cueIndex + 1 < this.cueLists[this.screenMode].length)) {
            if (!cueChanged && !restart) {
                this.cueIndex++;
            }
            this.lastCueCode = this.cueCode;
            // The high byte of a cue selects who speaks
            this.cueCode = (short) (this.cueLists[this.screenMode][this.cueIndex] & 0xff00);
            if (this.cueCode != this.lastCueCode) {
                this.hintTime = this.now + 2000L;
            }
        } else {
            // At the end of a list: mode 3 opens the result screen, mode 4 adds a tenth of the
            // points and queues the next stage, mode 6 queues a return to the title, and other
            // modes resume play.
            switch (this.screenMode) {
                case 3:
                    this.screenMode = 4;
                    this.playSound(1);
                    break;
                case 4:
                    this.score += (this.collectedCount * 500 + this.bonusCount * 500) / 10;
                    this.redrawNeeded = true;
                    this.nextState = 8;
                    break;
                case 6:
                    this.screenMode = -1;
                    this.nextState = 3;
                    break;
                default:
                    this.screenMode = -1;
                    break;
            }
            this.cueIndex = 0;
            this.cameraTarget.updateScrollOffset();
            tileView.scrollSpeed = 4;
            this.hintTime = 0L;
            this.cueCode = -99;
        }
    }

    public boolean isToastActive() {
        // True for 500 ms after showToast, roughly the slide-in time.
        return this.now - this.toastStart < 500L;
    }

    public void showToast(String text, boolean wide) {
        this.toastText = text;
        this.toastStart = this.now;
        this.toastWide = wide;
        // The toast appears on the side given by the player's facing.
        this.toastSide = player.facing;
    }

    protected void drawBubble(Graphics graphics, int x, int y, String text, boolean withTail, boolean tailRight, int tailX, int tailY) {
        int lineHeight = this.currentFont.getHeight();
        // Layout is recomputed only when the text changes, so a bubble shown over many frames is
        // measured once.
        if (this.lastText == null || !this.lastText.equals(text)) {
            int fullWidth = this.currentFont.stringWidth(text);
            // Pick a line count that keeps the bubble roughly square
            int lineCount = 2;
            // Picks the line count whose width-to-height ratio is nearest square. Example with
            // width 120 and line height 10: one line scores |12 - 1| = 11, two lines score |3 - 1|
            // = 2 and three score 0, which stops the loop because 0 is excluded, so two lines are
            // chosen.
            int bestRatio = Math.abs(fullWidth / lineHeight - 1);
            for (int ratio = Math.abs(fullWidth / 2 / (lineHeight * 2) - 1); ratio < bestRatio && ratio > 0;
                    ratio = Math.abs(fullWidth / lineCount / (lineHeight * lineCount) - 1)) {
                bestRatio = ratio;
                lineCount++;
            }
            lineCount--;
            this.lineBreaks = new int[lineCount];
            int lastSpace = -1;
            int line = 0;
            int pos = 0;
            int lineWidth = 0;
            // Each line may be about an equal share of the width, 61 pixels in the example above.
            int maxLineWidth = fullWidth / lineCount + 1;
            int length = text.length();
            while (pos < length) {
                if (text.charAt(pos) == ' ') {
                    lastSpace = pos;
                    this.lineBreaks[line] = lastSpace;
                }
                // Breaks only at the last space seen; a run with no space keeps growing past the
                // limit. Wrapping restarts measuring just after that space and grows lineBreaks
                // when more lines are needed.
                if (lineWidth > maxLineWidth && lastSpace >= 0) {
                    if (++line >= lineCount) {
                        lineCount++;
                        int[] grown = new int[lineCount];
                        for (int idx = 0; idx < this.lineBreaks.length; idx++) {
                            grown[idx] = this.lineBreaks[idx];
                        }
                        this.lineBreaks = grown;
                    }
                    pos = lastSpace + 1;
                    lastSpace = -1;
                    lineWidth = 0;
                    continue;
                }
                lineWidth += this.currentFont.substringWidth(text, pos, 1);
                pos++;
            }
            // Unused trailing break slots are trimmed, and the last line always ends at the text's
            // end.
            if (line < lineCount - 1) {
                lineCount = line + 1;
                int[] trimmed = new int[lineCount];
                System.arraycopy(this.lineBreaks, 0, trimmed, 0, lineCount);
                this.lineBreaks = trimmed;
            }
            this.lineBreaks[lineCount - 1] = text.length();
            this.textHeight = lineCount * lineHeight;
            // The box width is the widest line, measured between the break positions.
            this.textWidth = this.currentFont.substringWidth(text, 0, this.lineBreaks[0]);
            int previousBreak = this.lineBreaks[0];
            for (int idx = 1; idx < this.lineBreaks.length; idx++) {
                int charCount = this.lineBreaks[idx] - previousBreak - 1;
                int width = charCount == 0 ? 0 : this.currentFont.substringWidth(text, previousBreak + 1, charCount);
                previousBreak = this.lineBreaks[idx];
                if (width > this.textWidth) {
                    this.textWidth = width;
                }
            }
            this.lastText = text;
            this.lines = new String[this.lineBreaks.length];
            this.lines[0] = text.substring(0, this.lineBreaks[0]);
            for (int idx = 1; idx < this.lineBreaks.length; idx++) {
                int start = this.lineBreaks[idx - 1] + 1;
                int end = this.lineBreaks[idx];
                this.lines[idx] = text.substring(start, end);
            }
        }
        graphics.setFont(this.currentFont);
        graphics.setColor(16777215);
        // The box is centred on x and sits above y with a 2-pixel margin around the text.
        int boxX = x - (this.textWidth >> 1) - 2;
        int boxY = y - this.textHeight - 4;
        int boxWidth = this.textWidth + 4;
        int boxHeight = this.textHeight + 4;
        graphics.fillRoundRect(boxX + 1, boxY, boxWidth - 1, boxHeight, 2, 2);
        graphics.setColor(0);
        graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 2, 2);
        // The tail runs from two points 2 pixels apart on the box's bottom edge to tailX, tailY; a
        // white line first hides the border between them.
        if (withTail) {
            int tailLeft;
            int tailBase;
            int tailRightX;
            if (!tailRight) {
                tailLeft = boxX + 4;
                tailBase = boxY + boxHeight;
                tailRightX = boxX + 6;
            } else {
                tailLeft = boxX + boxWidth - 4;
                tailBase = boxY + boxHeight;
                tailRightX = boxX + boxWidth - 6;
            }
            graphics.setColor(16777215);
            graphics.drawLine(tailLeft, tailBase, tailRightX, tailBase);
            graphics.setColor(0);
            graphics.drawLine(tailLeft, tailBase, tailX, tailY);
            graphics.drawLine(tailRightX, tailBase, tailX, tailY);
        }
        graphics.setColor(0);
        graphics.setFont(this.smallFont);
        for (int idx = 0; idx < this.lines.length; idx++) {
            // Lines are trimmed and centred on x, one line height apart.
            graphics.drawString(this.lines[idx].trim(), x, y - this.textHeight - 2 + idx * lineHeight, 0x10 | 1);
        }
    }
}
