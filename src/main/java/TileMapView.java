/*
 * Renders a scrolling tile map into a shared off-screen buffer used as a ring: only rows and
 * columns uncovered by a scroll are redrawn, and paint blits the buffer in up to four pieces to
 * hide the seam. loadLayout reads tile definitions and images, loadMap the cell grid, and initView
 * sizes the buffer, in that order, as each uses values set before it. Each frame setTarget and
 * followTarget move the view, and refresh shifts the ring origin, marks dirty slots and redraws
 * them. Clamped axes stop at map edges; others wrap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {
    // map cells [row][column]
    public byte[][] tileMap;
    //tile elements
    public byte[] tileKinds;
    public byte[] tileBlocked;
    public byte[] tileFlags;
    public byte[] tileParam;
    public short[] tileImageIndex;
    // prepared image per tile
    public Image[] tileBitmaps;
    /**
     * scrollX and scrollY are subtracted from the target when placing the view. cellRow and
     * cellCol are the map cell at the view's top-left, viewX and viewY its layout pixel, and
     * pixelOffsetX/Y where that pixel sits in the ring buffer.
     */
    public int scrollX, scrollY, viewRows, viewCols, cellRow, cellCol, mapRows, mapCols, scrollSpeed = 4, tileWidth, tileHeight, tileCount, targetX, targetY, viewX, viewY, originX, originY, viewWidth, viewHeight, pixelOffsetX, pixelOffsetY, layerOffset, pixelWidth, pixelHeight, tileIndexMask = 127;
    public Graphics backGraphics;
    public boolean hasImages, preloaded, clampHorizontal, clampVertical, hasBackground, atVerticalLimit, atHorizontalLimit;
    public Image[] tileImages;
    /**
     * Indexed by buffer slot [row][column], not by map cell; a true slot is repainted by the next
     * redrawDirty.
     */
    private boolean[][] dirty;
    /**
     * offsetRow and offsetCol are the buffer slot holding the top-left visible cell; slackX and
     * slackY are the buffer pixels beyond the view size.
     */
    private int offsetRow, offsetCol, prevOffsetCol, prevOffsetRow, slackX, slackY, bufferWidth, bufferHeight;
    /**
     * Maps a rotation index, such as a tile's param, to the value handed to drawRotatedImage; 0
     * takes its plain drawImage path.
     */
    public static int[] rotationTable = {0, 270, 180, 90, 8192, -1, -1, -1, 16384, -1, -1, -1};
    public static GameScreen engine;

    /**
     * Loops rather than using %, so negatives land in range: wrapIndex(-3, 10) is 7 and
     * wrapIndex(23, 10) is 3. range must be positive or the loops never end.
     */
    public static int wrapIndex(int i, int range) {
        while (i >= range) {
            i -= range;
        }
        while (i < 0) {
            i += range;
        }
        return i;
    }

    public static int clampIndex(int i, int range) {
        if (i < 0) {
            return 0;
        }
        if (i >= range) {
            return range - 1;
        }
        return i;
    }

    public TileMapView(int originX, int originY, int width, int height,
            boolean hasLayer, boolean hasImages, boolean unload) {
        this.originX = originX;
        this.originY = originY;
        this.viewWidth = width;
        this.viewHeight = height;
        this.hasBackground = hasLayer;
        // A preloaded view receives ready images in tileImages, so it is treated as having images.
        this.hasImages = hasImages || unload;
        this.preloaded = unload;
    }

    public void loadLayout(byte[] header, byte[] extraTiles, int tileSet, String basePath, String extraPath) {
        ResourceReader r;
        byte[] buffer = null;

        int index = 0, count = 0;
        int baseImageCount = 0, baseTileCount = 0;
        tileCount = 0;

        // read header
        byte numImageSets;
        // Header bytes: image set count, base image count, one image count per set, base tile
        // count, one tile count per set, two clamp flags, tile width and height, mask, layer
        // offset, four skipped bytes.
        numImageSets = header[index++];
        baseImageCount = header[index++] & 255;
        count = baseImageCount;

        int j;

        //read the image count of each image set and add the selected one
        for (int image = 1; image <= numImageSets; image++) {
            // Sets are numbered from 1 and only the chosen one is added, so tileSet 0 uses base
            // images only; base 10, set counts 4, 6, 2 and tileSet 2 give count 16.
            j = header[index++] & 255;
            if (image == tileSet) {
                count += j;
            }
        }

        tileCount = header[index++] & 255;
        baseTileCount = tileCount;
        for (int image = 1; image <= numImageSets; ++image) {
            j = header[index++] & 255;
            if (image == tileSet) {
                tileCount += j;
            }
        }

        clampHorizontal = header[index++] != 0;
        clampVertical = header[index++] != 0;
        tileWidth = header[index++] & 255;
        tileHeight = header[index++] & 255;
        tileIndexMask = header[index++] & 255;
        layerOffset = header[index++] & 255;
        // skip four unused bytes
        index += 4;

        // The mask and layer offset just read are replaced, so every cell byte 0 to 255 indexes
        // the tile arrays as is.
        tileIndexMask = 255;
        layerOffset = 0;
        engine.advanceTransition(1);

        if (!preloaded) {
            tileImages = new Image[count];
            r = null;
            // Image records are read straight into this array, so each must fit in 1024 bytes.
            buffer = new byte[1024];
            // load the base images first (singular Image objects)
            if (basePath != null) {
                r = new ResourceReader(basePath);
                for (int idx = 0; idx < baseImageCount; idx++) {
                    int n = r.readRecordInto(buffer);
                   tileImages[idx] = Image.createImage(buffer, 0, n);
                }
            }
            engine.advanceTransition(1);

            // then the tile set's extra images (singular Image objects)
            if (extraPath != null) {
                // The second resource opens only when the chosen set adds images, after the base
                // reader is closed and the collector run, so two streams are not held at once.
                if (baseImageCount < count) {
                    if (r != null) {
                        r.close();
                    }
                    System.gc();
                    r = new ResourceReader(extraPath);

                    for (int idx = baseImageCount; idx < count; idx++) {
                        int n = r.readRecordInto(buffer);
                        tileImages[idx] = Image.createImage(buffer, 0, n);
                    }
                }
            }
            engine.advanceTransition(1);
            if (r != null) {
                r.close();
            }
        }

        // read tile info
        index++;
        // After one skipped byte each tile record is nine bytes: unused width, kind, unsigned
        // image index, param, blocked flag and four flag bytes. Tiles from baseTileCount on come
        // from extraTiles, starting at its index 0.
        tileKinds = new byte[tileCount];
        tileBlocked = new byte[tileCount];
        tileFlags = new byte[tileCount];
        tileParam = new byte[tileCount];
        tileImageIndex = new short[tileCount];
        if (hasImages) {
            tileBitmaps = new Image[tileCount];
        }
        for (int tile = 0; tile < tileCount; ++tile) {
            // the remaining tiles are read from the second array
            if (tile == baseTileCount) {
                header = extraTiles;
                index = 0;
            }
            byte width = header[index++];
            tileKinds[tile] = header[index++];
            tileImageIndex[tile] = (short) (header[index++] & 255);
            tileParam[tile] = header[index++];
            tileBlocked[tile] = header[index++];
            // The four bytes are joined into an int, then the cast to byte keeps only the last
            // one.
            tileFlags[tile] = (byte) ((header[index++] & 255) << 24
                    | (header[index++] & 255) << 16
                    | (header[index++] & 255) << 8
                    | (header[index++] & 255));
        }
        engine.advanceTransition(1);
        // use or construct tile images
        if (hasImages) {
            for (int tile = 0; tile < tileCount; tile++) {
                if (tileKinds[tile] == 1) {
                    if (preloaded) {
                        // use the base and extra images handed in through tileImages, as they are
                        tileBitmaps[tile] = tileImages[tileImageIndex[tile]];
                    } else {
                        // construct images
                        Image src = tileImages[tileImageIndex[tile]];
                        // Param 0 reuses the source image; any other param draws it into a new
                        // image of the same size, turned by rotationTable[param].
                        if (tileParam[tile] == 0) {
                            tileBitmaps[tile] = src;
                        } else {
                            tileBitmaps[tile] = Image.createImage(src.getWidth(), src.getHeight());
                            GameCanvas.drawRotatedImage(tileBitmaps[tile].getGraphics(),
                                    src, 0, 0, Graphics.LEFT | Graphics.TOP,
                                    rotationTable[tileParam[tile]]);
                        }
                    }
                }
            }

            // These have outlived their usefulness
            tileImages = null;
        } else {
            // get rid of unneeded images
            boolean[] imageUsed = new boolean[tileImages.length];
            // Without bitmaps drawTile draws from tileImages, so images no kind 1 tile refers to
            // are dropped to free memory.
            for (int tile = 0; tile < tileCount; tile++) {
                if (tileKinds[tile] == 1) {
                    imageUsed[tileImageIndex[tile]] = true;
                }
            }
            for (int n = 0; n < imageUsed.length; n++) {
                if (!imageUsed[n]) {
                    tileImages[n] = null;
                }
            }
        }
        engine.advanceTransition(1);
    }

    /**
     * Bytes 0 and 1 are skipped; rows and columns are signed bytes, then cells follow row by row,
     * e.g. a 3 by 4 map has 12 cell bytes from offset 4. tileWidth and tileHeight must already be
     * set by loadLayout.
     */
    public void loadMap(byte[] data) {
        // read header
        int pos = 2;
        mapRows = data[pos++];
        mapCols = data[pos++];

        // calculate total width and height in pixels
        pixelWidth = mapCols * tileWidth;
        pixelHeight = mapRows * tileHeight;

        // load tiles
        tileMap = new byte[mapRows][mapCols];
        for (int row = 0; row < mapRows; ++row) {
            for (int column = 0; column < mapCols; ++column) {
                tileMap[row][column] = data[pos++];
            }
        }
    }

    /**
     * Sets the tile map view's target in layout coordinates.
     */
    public void setTarget(int x, int y) {
        // Clamped axes are held to 0 through pixelWidth-1 or pixelHeight-1; wrapping axes keep the
        // raw value for recomputeView to wrap.
        if (clampHorizontal) {
            targetX = clampIndex(x, pixelWidth);
        } else {
            targetX = x;
        }
        if (clampVertical) {
            targetY = clampIndex(y, pixelHeight);
        } else {
            targetY = y;
        }
    }

    /**
     * The parameters shadow the fields set by setTarget. Each axis moves toward its value by at
     * most scrollSpeed, and gaps of 4 pixels or less are left: from 0 toward 10 at speed 4,
     * scrollX goes to 4, then 8, then stays.
     */
    public void followTarget(int targetX, int targetY) {
        int d = targetX - scrollX;
        int d2 = (d < 0) ? -d : d;
        if (d2 > 4) {
            int scroll = (scrollSpeed < d2) ? scrollSpeed : d2;
            scrollX += (d == d2) ? scroll : -scroll;
        }
        d = targetY - scrollY;
        d2 = (d < 0) ? -d : d;
        if (d2 > 4) {
            int scroll = (scrollSpeed < d2) ? scrollSpeed : d2;
            scrollY += (d == d2) ? scroll : -scroll;
        }
    }

    /**
     * Updates map display after target changes or animation updates, but does
     * not paint.
     */
    public void refresh(boolean force) {
        // scroll runs first so the ring origin and dirty marks match the new view; a large jump or
        // force repaints every slot.
        redraw(scroll() || force);
    }

    /**
     * Checks the map data to see if there is a wall in the given tile.
     */
    public boolean isBlocked(int row, int column) {
        if (row >= 0 && column >= 0 && row < mapRows && column < mapCols) {
            // Cells off the map count as blocked, which lets findFreeCell probe past the edges.
            return tileBlocked[tileMap[row][column] & tileIndexMask] != 0;
        } else {
            // cells outside the layout count as walls
            return true;
        }
    }

    public void paint(Graphics g) {
        // The buffer is placed so its pixelOffset lands at the view origin; when an offset exceeds
        // the slack, the buffer start is drawn again to the right or below to fill the wrapped
        // part. Buffer 192, view 176 and offset 40: the first copy fills 152 pixels, the second
        // starts at origin+152.
        g.setClip(originX, originY, viewWidth, viewHeight);
        if (hasBackground) {
            if (backBuffer == null) {
                return;
            }
            g.drawImage(backBuffer, originX - pixelOffsetX, originY - pixelOffsetY, Graphics.LEFT | Graphics.TOP);
            if (pixelOffsetX > slackX) {
                g.drawImage(backBuffer, originX + bufferWidth - pixelOffsetX, originY - pixelOffsetY, Graphics.LEFT | Graphics.TOP);
            }
            if (pixelOffsetY > slackY) {
                g.drawImage(backBuffer, originX - pixelOffsetX, originY + bufferHeight - pixelOffsetY, Graphics.LEFT | Graphics.TOP);
                if (pixelOffsetX > slackX) {
                    g.drawImage(backBuffer, originX + bufferWidth - pixelOffsetX, originY + bufferHeight - pixelOffsetY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    public int toScreenX(int layoutX) {
        // (cellCol - offsetCol) * tileWidth is the layout x of buffer pixel 0. With 16-pixel
        // tiles, cellCol 10, offsetCol 3 and pixelOffsetX 53, layout 165 maps to originX.
        return layoutX + originX - (cellCol - offsetCol) * tileWidth - pixelOffsetX;
    }

    public int toScreenY(int layoutY) {
        return layoutY + originY - (cellRow - offsetRow) * tileHeight - pixelOffsetY;
    }

    /**
     * Probes a = 1, 2 and so on columns to the left, trying the same row, then a rows up, then a
     * rows down, and stores the first free cell at index 0 of cellRows and cellColumns, which
     * initView allocates.
     */
    public final void findFreeCell(int row, int column) {
        int a = 1;
        for (boolean found = false; !found; a++) {
            found = true;
            // same row, a columns back
            if (!isBlocked(row, column - a)) {
                column -= a;
            } // a rows back, a columns back
            else if (!isBlocked(row - a, column - a)) {
                row -= a;
                column -= a;
            } // a rows forward, a columns back
            else if (!isBlocked(row + a, column - a)) {
                row += a;
                column -= a;
            } else {
                found = false;
            }
        }
        cellRows[0] = row;
        cellColumns[0] = column;
    }

    public boolean isOutsideView(int objectX, int objectY, int objectWidth, int objectHeight) {
        //layout y-coordinate of visible viewport upper edge
        int mapY = cellRow * tileHeight;
        //layout x-coordinate of visible viewport left edge
        int mapX = cellCol * tileWidth;
        //layout y-coordinate of the buffer's lower edge
        int mapYh = mapY + bufferHeight;

        // Tests against the whole buffer span from the first visible cell, so objects in the spare
        // row or column count as inside, as do those touching an edge.
        return (objectX > mapX + bufferWidth || objectX + objectWidth < mapX
                || objectY > mapYh || objectY + objectHeight < mapY);
    }
    /**
     * Result of findFreeCell; the found cell is stored at index 0.
     */
    public int[] cellColumns, cellRows;
    public static Image backBuffer;

    public void initView() {
        // calculate view rows & columns (with spare cells for scrolling)
        viewCols = ((viewWidth - 1) / tileWidth) + 2;
        viewRows = ((viewHeight - 1) / tileHeight) + 2;

        bufferWidth = viewCols * tileWidth;
        bufferHeight = viewRows * tileHeight;

        slackX = bufferWidth - viewWidth;
        slackY = bufferHeight - viewHeight;

        // result arrays for findFreeCell
        cellColumns = new int[5];
        cellRows = new int[5];

        if (hasBackground) {
            // create background buffer image
            if (backBuffer == null) {
                System.gc();
                backBuffer = Image.createImage(bufferWidth, bufferHeight);
            }
            backGraphics = backBuffer.getGraphics();

            offsetRow = 0;
            offsetCol = 0;

            // Sets cellRow and cellCol before the first redraw; every slot starts dirty so the
            // whole buffer is painted.
            recomputeView();

            // initialize dirty tiles array (all dirty at start)
            dirty = new boolean[viewRows][viewCols];
            for (int r = 0; r < viewRows; ++r) {
                for (int a = 0; a < viewCols; ++a) {
                    dirty[r][a] = true;
                }
            }
        }
    }

    private boolean scroll() {
        // Becomes true only when the view jumps at least a whole buffer height or width, making
        // refresh repaint every slot.
        boolean forceDraw = false;

        //log clipped first view row & column coordinates
        prevOffsetRow = offsetRow;
        prevOffsetCol = offsetCol;

        //log screen map tile column & row coordinates
        int prevTileRow = cellRow;
        int prevTileCol = cellCol;

        recomputeView();
        int rowsScrolled = cellRow - prevTileRow;
        int colsScrolled = cellCol - prevTileCol;

        // handle some wrapping situations to ensure shortest scroll
        int halfRows;

        // Wrapping axes take the short way round: with 40 columns, going from column 39 to 0 gives
        // -39, which becomes +1.
        if (!clampVertical) {
            //use short direction when the map wraps vertically
            halfRows = this.mapRows >> 1;

            if (rowsScrolled >= halfRows) {
                rowsScrolled -= this.mapRows;
            } else if (rowsScrolled <= -halfRows) {
                rowsScrolled += this.mapRows;
            }
        }

        int halfCols;
        if (!this.clampHorizontal) {
            //use short direction when the map wraps horizontally
            halfCols = mapCols >> 1;

            if (colsScrolled >= halfCols) {
                colsScrolled -= this.mapCols;
            } else if (colsScrolled <= -halfCols) {
                colsScrolled += this.mapCols;
            }
        }

        //nothing scrolled
        int r;
        if (rowsScrolled == 0 && colsScrolled == 0) {
            return forceDraw;
        }
        //check whether the jump is too large for partial redraw
        if (Math.abs(rowsScrolled) >= viewRows || Math.abs(colsScrolled) >= viewCols) {
            // reset the buffer origin
            if (clampVertical) {
                offsetRow = 0;
            }
            if (clampHorizontal) {
                offsetCol = 0;
            }

            // Only clamped axes reset the ring origin; no dirty marks are set because every slot
            // will be repainted.
            forceDraw = true;
        } else {
            offsetRow = wrapIndex(offsetRow + rowsScrolled, viewRows);
            offsetCol = wrapIndex(offsetCol + colsScrolled, viewCols);

            // set dirty rows
            r = prevOffsetRow;
            if (rowsScrolled < 0) {
                r = wrapIndex(r - 1, viewRows);
            }
            int lastRow = wrapIndex(r + rowsScrolled, viewRows);
            int rDelta = (rowsScrolled < 0) ? -1 : 1;

            for (; r != lastRow; r = wrapIndex(r + rDelta, viewRows)) {
                for (int a = 0; a < viewCols; a++) {
                    dirty[r][a] = true;
                }
            }

            // set dirty columns
            r = prevOffsetCol;
            if (colsScrolled < 0) {
                r = wrapIndex(r - 1, viewCols);
            }
            lastRow = wrapIndex(r + colsScrolled, viewCols);
            rDelta = (colsScrolled < 0) ? -1 : 1;
            for (; r != lastRow; r = wrapIndex(r + rDelta, viewCols)) {
                for (int a = 0; a < viewRows; a++) {
                    dirty[a][r] = true;
                }
            }
        }
        // Runs again because pixelOffsetX and pixelOffsetY include the ring origin just changed.
        recomputeView();
        return forceDraw;
    }

    private void redraw(boolean forceDraw) {
        if (hasBackground) {
            redrawDirty(forceDraw);
        } else {
            redrawPlain();
        }
    }

    private void redrawDirty(boolean forceDraw) {
        int tileRow = mapRows, r;

        for (r = viewRows - 1; r >= 0; --r) {
            // Slot r holds map row cellRow + r - offsetRow, plus viewRows for slots before the
            // origin: cellRow 10, offsetRow 3 and 12 rows map slot 1 to 8, then 20.
            tileRow = this.cellRow + r - offsetRow;
            if (tileRow < this.cellRow) {
                tileRow += viewRows;
            }
            tileRow = wrapIndex(tileRow, mapRows);
            for (int column = viewCols - 1; column >= 0; --column) {
                if (forceDraw || dirty[r][column]) {
                    int tileColI = this.cellCol + column - offsetCol;
                    if (tileColI < this.cellCol) {
                        tileColI += viewCols;
                    }
                    tileColI = wrapIndex(tileColI, mapCols);
                    drawTile(tileMap[tileRow][tileColI],
                            column * tileWidth, r * tileHeight, true, 0);
                    // A forced pass leaves the dirty flags as they were.
                    if (!forceDraw) {
                        dirty[r][column] = false;
                    }
                }
            }
        }
    }

    private void redrawPlain() {
    }

    private void drawTile(int tileIndex, int xPos, int yPos, boolean withTransparency, int rotation) {
        // Kind 0 tiles draw nothing; only kinds 1 and 5 are drawn.
        tileIndex &= tileIndexMask;
        byte tileKind = tileKinds[tileIndex];
        if (tileKind == 0) {
            return;
        }
        switch (tileKind) {
            case 1:
            case 5:
                if (hasImages) {
                    if (rotation == 0) {
                        backGraphics.drawImage(tileBitmaps[tileIndex],
                                xPos, yPos, Graphics.LEFT | Graphics.TOP);
                    } else {
                        GameCanvas.drawRotatedImage(backGraphics, tileBitmaps[tileIndex],
                                xPos, yPos, Graphics.LEFT | Graphics.TOP, rotationTable[rotation]);
                    }
                } else {
                    // Without bitmaps the tile's own param is the rotation index unless one is
                    // passed.
                    int trans = (rotation == 0) ? (int) tileParam[tileIndex] : rotation;
                    if (trans == 0) {
                        backGraphics.drawImage(tileImages[tileImageIndex[tileIndex]],
                                xPos, yPos, Graphics.LEFT | Graphics.TOP);
                    }
                    GameCanvas.drawRotatedImage(backGraphics, tileImages[tileImageIndex[tileIndex]],
                            xPos, yPos, Graphics.LEFT | Graphics.TOP, rotationTable[trans]);
                }
                break;
            default:
        }
    }

    private void recomputeView() {
        atVerticalLimit = true;
        atHorizontalLimit = true;

        // The view centres on target minus scroll: target 300, scroll 0 and width 176 give viewX
        // 212; with 16-pixel tiles cellCol is 13 and pixelOffsetX is 4 plus offsetCol times 16.
        viewX = targetX - scrollX - (viewWidth >> 1);

        if (!clampHorizontal) {
            viewX = wrapIndex(viewX, pixelWidth);
        }

        viewY = targetY - scrollY - (viewHeight >> 1);

        if (!clampVertical) {
            viewY = wrapIndex(viewY, pixelHeight);
        }

        cellRow = (viewY / tileHeight);
        cellCol = (viewX / tileWidth);

        pixelOffsetX = viewX - cellCol * tileWidth + offsetCol * tileWidth;
        pixelOffsetY = viewY - cellRow * tileHeight + offsetRow * tileHeight;

        // Clamped axes pin a view that passed an edge to the first or last viewCols columns and
        // set atHorizontalLimit false; it is true otherwise.
        if (clampHorizontal) {
            if (viewX < 0) {
                viewX = 0;
                cellCol = 0;
                pixelOffsetX = offsetCol * tileWidth;
                atHorizontalLimit = false;
            } else if (viewX >= pixelWidth - viewWidth) {
                cellCol = mapCols - viewCols;
                viewX = cellCol * tileWidth;
                pixelOffsetX = (pixelWidth - viewWidth) - (cellCol * tileWidth)
                        + offsetCol * tileWidth;
                atHorizontalLimit = false;
            }

        } else {
            // Wrapping axes fold a negative buffer offset and an out-of-range cell back into
            // range.
            if (pixelOffsetX < 0) {
                pixelOffsetX += bufferWidth;
            }
            if (cellCol < 0) {
                cellCol += mapCols;
            } else if (cellCol > mapCols) {
                cellCol -= mapCols;
            }
        }

        if (clampVertical) {
            if (viewY < 0) {
                viewY = 0;
                cellRow = 0;
                pixelOffsetY = offsetRow * tileHeight;
                atVerticalLimit = false;
            } else if (viewY >= pixelHeight - viewHeight) {
                cellRow = mapRows - viewRows;
                viewY = cellRow * tileHeight;
                pixelOffsetY = (pixelHeight - viewHeight) - (cellRow * tileHeight)
                        + offsetRow * tileHeight;
                atVerticalLimit = false;
            }
        } else {
            if (pixelOffsetY < 0) {
                pixelOffsetY += bufferHeight;
            }
            if (cellRow < 0) {
                cellRow += mapRows;
            } else if (cellRow > mapRows) {
                cellRow -= mapRows;
            }
        }
    }

    public void markDirty(int r, int c) {
        // Converts a map cell to its ring slot: cellCol 10, offsetCol 3 and column 12 give slot 5.
        // Needs dirty from initView with a background.
        c = wrapIndex(c - cellCol + offsetCol, viewCols);
        r = wrapIndex(r - cellRow + offsetRow, viewRows);
        dirty[r][c] = true;
    }

    /**
     * Releases the buffer graphics only.
     */
    public void releaseBuffers() {
        // release screen buffer graphics
        backGraphics = null;

        // release screen buffer image
        backBuffer = null;

        // release buffer arrays
        dirty = null;
        // backBuffer is static, so this clears it for every view; the next initView creates a new
        // one.
        cellRows = cellColumns = null;
    }

    /**
     * Releases the buffers and all loaded map and tile data.
     */
    public void unload() {
        // After this the view needs loadLayout, loadMap and initView again before it can draw.
        releaseBuffers();

        tileMap = null;

        if (tileImages != null) {
            for (int i = tileImages.length - 1; i >= 0; --i) {
                if (tileImages[i] != null) {
                    tileImages[i] = null;
                }
            }
            tileImages = null;
        }

        tileKinds = null;
        tileBlocked = null;
        tileFlags = null;
        tileParam = null;

        tileImageIndex = null;
        tileBitmaps = null;
        //Set the garbage collector to run for good measure
        System.gc();
    }
}
