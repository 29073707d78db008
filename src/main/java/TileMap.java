/*
 * Tile map for the current BattleScreen stage and subStage. loadTiles cuts tile images from
 * sheets, buildGrid loads the layer grid and sizes the map, and loadMarkers asks the battle to
 * spawn along each marker. centerCamera and scrollCamera move the static camera that Sprite also
 * reads for its visibility test, isPathClear tests a movement box against the last layer, and draw
 * paints layer 0 and the marker arrows. buildGrid must run before loadMarkers, the camera methods,
 * draw and any rowOf or colOf call, and loadTiles must run before draw.
 */
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Holds {map width px, map height px, tile width, tile height}. It is static, so rowOf and
     * colOf need no instance, and it stays null until buildGrid runs.
     */
    static int[] mapSize;
    int mapRows, mapCols;
    int tileWidth = 16;
    int tileHeight = 16;
    Image[] tileImages;
    /**
     * Rows and columns of tiles that draw paints per frame, set by buildGrid.
     */
    private int[] tileCounts = new int[2];
    // per marker: 1 = row, 2 = col, 3 = direction
    byte[][] markers;
    /**
     * layers[layer][row][col] holds a tile image index, or a negative value for no tile; draw uses
     * layer 0 and isPathClear uses the last layer.
     */
    byte[][][] layers;
    /**
     * Static so that Sprite.update can test visibility against it.
     */
    static int cameraX;
    static int cameraY;
    private int cameraTargetX;
    private int cameraTargetY;
    private int firstRow;
    private int lastRow;
    private int firstCol;
    private int lastCol;
    private int startRow;
    private int startCol;
    private GameScreen game;
    static int viewWidth = 128;
    static int viewHeight = 128;
    static int screenWidth = 128;
    static int hudHeight = 60;
    public TileMap(GameScreen game) {
        this.game = game;
    }
    final void centerCamera(Player player) {
        // Example: posX 200 and facing 1 give 200 - 64 - 12 = 124, which is then clamped into 0 to
        // mapWidth - viewWidth. If the map is narrower than the view, the upper clamp leaves the
        // result negative.
        this.cameraTargetX = player.posX - viewWidth/2 - (player.facing * 12);
        cameraTargetX = cameraTargetX < 0 ? 0 : cameraTargetX;
        cameraTargetX = cameraTargetX > mapSize[0] - viewWidth ? mapSize[0] - viewWidth: cameraTargetX;
        cameraX = cameraTargetX;

        cameraTargetY = player.posY - viewHeight/2;
        cameraTargetY = cameraTargetY < 0 ? 0 : cameraTargetY;
        cameraTargetY = cameraTargetY > mapSize[1] - viewHeight ? mapSize[1] - viewHeight: cameraTargetY;
        cameraY = cameraTargetY;
    }

    final void loadTiles() {
        byte mapNum = BattleScreen.stage;
        byte mapChip = BattleScreen.subStage;
        // The table entry picked by stage and subStage is passed to loadBytes; each outer entry of
        // the result lists [row, col] tile positions within one sheet.
        byte[][][] mapImg = GameScreen.loadBytes("/map/s" + mapNum + ".s", 3, (new short[][]{{2, 76, 290, 540, 626}, {2, 60, 222, 328, 514, 644, 786}, {2, 76, 150, 224, 498}, {2, 122, 246, 358, 478, 594, 710, 826}, {2, 36, 70, 100, 134, 164}, {2, 154, 270, 434, 522, 650, 782}, {2, 60, 254, 310, 366, 422, 478}})[mapNum][mapChip])[0];
        String[][] tileImageNames = {
            {"0", "1"},
            {"0", "2"},
            {"0", "3"},
            {"0", "4"},
            {"0", "5"},
            {"0", "6"},
        };
        // Tiles are counted first so that tileImages is sized before cutting.
        int tileCount = 0;
        for (int renderRowCount = 0; renderRowCount < mapImg.length; ++renderRowCount)
            tileCount += mapImg[renderRowCount].length;
        this.tileImages = new Image[tileCount];
        tileCount = 0;
        // Tiles are stored flattened with sheet 0's tiles first, and a layer cell value indexes
        // this order. Sheets beyond the name list leave their slots null.
        for (int renderRowCount = 0; renderRowCount < mapImg.length && renderRowCount < tileImageNames[BattleScreen.stage].length; renderRowCount++) {
            Image map = this.game.loadImage("/map/" + tileImageNames[BattleScreen.stage][renderRowCount]);
            for (int renderColumn = 0; renderColumn < mapImg[renderRowCount].length; renderColumn++) {
                // An entry {2, 5} cuts the 16 by 16 region at x 80, y 32 of the sheet.
                this.tileImages[tileCount++] = GameScreen.cutImage(map, new short[]{0, (short)(mapImg[renderRowCount][renderColumn][1] *this.tileWidth), (short)(mapImg[renderRowCount][renderColumn][0] * this.tileHeight), (short)this.tileWidth, (short)this.tileHeight});
            }
        }
    }
    final void buildGrid() {
        byte mapNum = BattleScreen.stage;
        byte mapChip = BattleScreen.subStage;
        // Uses the same lookup scheme as loadTiles, this time for the layer grid.
        byte[][][] map = GameScreen.loadBytes("/map/s" + mapNum + ".m", 3, (new short[][]{{2, 848, 2134, 3420, 4706}, {2, 848, 2134, 3420, 4706, 5992, 7278}, {2, 1888, 3174, 4460, 5746}, {2, 1288, 2374, 3660, 4746, 6032, 7318, 8604}, {2, 1288, 2574, 3580, 4586, 5592}, {2, 1690, 3016, 4342, 5668, 6994, 8320}, {2, 1288, 2574, 3900, 5186, 6472, 8398}})[mapNum][mapChip])[0];
        this.layers = map;
        this.mapRows = this.layers[0].length;
        this.mapCols = this.layers[0][0].length;
        mapSize = new int[]{this.layers[0][0].length *this.tileWidth, this.layers[0].length *this.tileHeight, this.tileWidth, this.tileHeight};
        // With the 128 px view and 16 px tiles this gives 128 / 16 + 2 = 10 rows, plus one if
        // there is a remainder; columns are worked out the same way.
        this.tileCounts[0] = viewHeight / mapSize[3] + 2;
        this.tileCounts[0] = viewHeight % mapSize[3] > 0 ? this.tileCounts[0] + 1 : this.tileCounts[0];
        this.tileCounts[1] = viewWidth / mapSize[2] + 2;
        this.tileCounts[1] = viewWidth % mapSize[2] > 0 ? this.tileCounts[1] + 1 : this.tileCounts[1];
        // Start tiles follow the camera position at the time of this call.
        updateStartTiles();
    }
    final void loadMarkers() {
        // Needs buildGrid first, because markers are checked against mapRows and mapCols.
        this.markers = GameScreen.loadBytes("/mei", 3, (new int[]{2, 72, 206, 276, 432, 524, 658, 772})[BattleScreen.stage])[0][BattleScreen.subStage];
        for (int markerIndex = 0; markerIndex < this.markers.length; ++markerIndex) {
            byte row = this.markers[markerIndex][1];
            byte col = this.markers[markerIndex][2];
            if ((row < this.mapRows) && (col < this.mapCols)) {
                byte returnDir = this.markers[markerIndex][3];
                int i;
                // Directions 0 and 1 spawn down five rows from the marker, and 2 and 3 along five
                // columns; any other direction spawns nothing. Each spawnAt call gets the whole
                // marker and null.
                switch (returnDir) {
                    case 0:
                    case 1:
                        for (i = 0; i < 5; i++) {
                            this.game.battle.spawnAt(row + i, col, this.markers[markerIndex], null);
                        }
                        break;
                    case 2:
                    case 3:
                        for (i = 0; i < 5; i++) {
                            this.game.battle.spawnAt(row, col + i, this.markers[markerIndex], null);
                        }
                }
            }
        }
    }
    /**
     * Scans every tile between the current position and the bound position on the last layer, and
     * any value >= 0 blocks. Cells outside the map read as -1 and never block.
     */
    final boolean isPathClear(Player player) {
        // The range covers both posX/posY and boundX/boundY in either order; posX 40 and boundX 20
        // give columns 1 to 2, and both are checked.
        this.firstRow = rowOf(player.posY > player.boundY ? player.boundY : player.posY);
        this.lastRow = rowOf(player.posY > player.boundY ? player.posY : player.boundY);
        this.firstCol = colOf(player.posX > player.boundX ? player.boundX : player.posX);
        this.lastCol = colOf(player.posX > player.boundX ? player.posX : player.boundX);
        for (int row = this.firstRow; row < this.lastRow + 1; row++)
            for (int col = this.firstCol; col < this.lastCol + 1; col++) {
                short tile = ((row >= 0) && (row <= this.layers[0].length - 1)) ? (((col >= 0) && (col <= this.layers[0][0].length - 1)) ? this.layers[(this.layers.length - 1)][row][col] : -1) : -1;
                if (tile >= 0)
                    return false;
            }
        return true;
    }
    /**
     * Integer division truncates toward zero, so pixels -15 to 15 all map to row 0.
     */
    static int rowOf(int row) {
        return row / mapSize[3];
    }
    static int colOf(int col) {
        return col / mapSize[2];
    }
    final int pixelX(int col) {
        return col * this.tileWidth;
    }
    final int pixelY(int row) {
        return row * this.tileHeight;
    }
    /**
     * startRow is the first row, from cameraY, and startCol the first column, from cameraX. Each
     * is backed off one tile when possible.
     */
    private void updateStartTiles() {
        // Example: cameraY 40 gives row 2, which is backed off to 1; cameraY 10 gives row 0, which
        // stays 0.
        this.startRow = rowOf(this.cameraY);
        this.startRow = this.startRow - 1 >= 0 ? this.startRow - 1 : this.startRow;
        this.startCol = colOf(this.cameraX);
        this.startCol = this.startCol - 1 >= 0 ? this.startCol - 1 : this.startCol;
    }
    /**
     * Horizontal scrolling moves by stepX only once the player passes 12 px beyond centre in
     * the facing direction. Vertical scrolling moves by stepY outside a 4 px band around
     * centre.
     */
    final void scrollCamera(Player player) {
        // With cameraX 100 and the 128 px view, facing -1 scrolls left while posX is below 176,
        // and facing 1 scrolls right while posX is above 152. Each step is clamped to the map.
        if (player.facing == -1) {
            if (player.posX < this.cameraX + viewWidth / 2 + 12) {
                this.cameraX -= player.stepX;
                this.cameraX = this.cameraX < 0 ? 0 : this.cameraX;
            }
        } else if (player.facing == 1) {
            if (player.posX > this.cameraX + viewWidth / 2 - 12) {
                this.cameraX += player.stepX;
                this.cameraX = this.cameraX > mapSize[0] - viewWidth ? mapSize[0] - viewWidth: this.cameraX;
            }
        }
        // With cameraY 0, posY 70 is past 68 and moves the camera down by stepY; posY 59 is below
        // 60 and moves it up, clamped at 0.
        if (player.posY > this.cameraY + viewHeight / 2 + 4) {
            this.cameraY += player.stepY;
            this.cameraY = this.cameraY > mapSize[1] - viewHeight ? mapSize[1] - viewHeight : this.cameraY;
        } else if (player.posY < this.cameraY + viewHeight / 2 - 4) {
            this.cameraY -= player.stepY;
            this.cameraY = this.cameraY < 0 ? 0 : this.cameraY;
        } else if ((player.posY < this.cameraY) || (player.posY > this.cameraY + viewHeight)) {
            this.cameraY = (player.posY - viewHeight / 2 < 0) ? 0 : player.posY - viewHeight / 2;
            this.cameraY = this.cameraY > mapSize[1] - viewHeight ? mapSize[1] - viewHeight : this.cameraY;
        }
    }


    private int drawnRows;
    private int rowIndex;
    private int drawnCols;
    private int colIndex;
    /**
     * Tiles are painted at map pixel positions col * 16, row * 16, starting from the tile before
     * the camera when one exists.
     */
    final void draw() {
        updateStartTiles();
        this.drawnRows = 0;
        for (this.rowIndex = this.startRow;
                ((this.rowIndex < this.layers[0].length) && (this.drawnRows < this.tileCounts[0])); this.rowIndex += 1) {
            this.drawnCols = 0;
            for (this.colIndex = this.startCol;
                    ((this.colIndex < this.layers[0][this.rowIndex].length) && (this.drawnCols < this.tileCounts[1])); this.colIndex += 1) {
                // Negative cells are skipped but still count toward tileCounts.
                if (this.layers[0][this.rowIndex][this.colIndex] >= 0) this.game.drawImage(this.tileImages[this.layers[0][this.rowIndex][this.colIndex]], this.colIndex *mapSize[2], this.rowIndex *mapSize[3], 20, 0);
                this.drawnCols += 1;
            }
            this.drawnRows += 1;
        }

        // Every marker arrow uses arrowIcons[1].
        int imgTag = 1;

        // Arrows are drawn only while battle.showSprites is true.
        for (int markerIndex = 0; ((this.game.battle.showSprites) && (markerIndex < this.markers.length)); markerIndex++) {
            switch (this.markers[markerIndex][3]) {
                case 0:
                    // frameTick % 2 shifts each arrow by 1 px on alternate frames: left for
                    // direction 0, right for 1, and up for 2 and 3. For a marker at row 3, col 4,
                    // the direction 0 arrow sits at x 80 or 79, y 80.
                    this.game.drawImage(this.game.arrowIcons[imgTag], (this.markers[markerIndex][2] + 1) *this.tileWidth - GameScreen.frameTick %2, (this.markers[markerIndex][1] + 2) *this.tileHeight, 20, 5);
                    break;
                case 1:
                    this.game.drawImage(this.game.arrowIcons[imgTag], this.markers[markerIndex][2] *this.tileWidth + GameScreen.frameTick %2, (this.markers[markerIndex][1] + 2) *this.tileHeight, 20, 6);
                    break;
                case 2:
                    this.game.drawImage(this.game.arrowIcons[imgTag], (this.markers[markerIndex][2] + 2) *this.tileWidth, (this.markers[markerIndex][1] + 2) *this.tileHeight - GameScreen.frameTick %2, 20, 3);
                    break;
                case 3:
                    this.game.drawImage(this.game.arrowIcons[imgTag], (this.markers[markerIndex][2] + 2) *this.tileWidth, this.markers[markerIndex][1] *this.tileHeight - GameScreen.frameTick %2, 20, 0);
            }
        }
    }
}
