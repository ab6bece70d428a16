package javax.microedition.lcdui.game;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of cells, each showing one tile of an image. Tile 0 is an empty cell, tiles 1.. are
 * taken from the image left to right and top to bottom, and negative indices are animated tiles
 * that each stand for a static tile set by {@link #setAnimatedTile}.
 */
public class TiledLayer extends Layer {
    private final int[][] cells;
    private final Image image;
    private final int cellWidth;
    private final int cellHeight;
    private final List<Integer> animatedTiles = new ArrayList<>();

    public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
        // The pixel size follows from the grid: 10 columns of 16-pixel tiles make 160 wide.
        super(columns * tileWidth, rows * tileHeight);
        // Indexed [row][col] while the API takes (col, row). Every cell starts at 0, empty.
        this.cells = new int[rows][columns];
        this.image = image;
        this.cellWidth = tileWidth;
        this.cellHeight = tileHeight;
    }

    public int createAnimatedTile(int staticTileIndex) {
        animatedTiles.add(staticTileIndex);
        // The first animated tile is -1, the next -2. Index -n lives in list slot n - 1.
        return -animatedTiles.size();
    }

    public void setAnimatedTile(int animatedTileIndex, int staticTileIndex) {
        // An index never created throws IndexOutOfBoundsException from the list.
        animatedTiles.set(-animatedTileIndex - 1, staticTileIndex);
    }

    public int getAnimatedTile(int animatedTileIndex) {
        return animatedTiles.get(-animatedTileIndex - 1);
    }

    public void setCell(int col, int row, int tileIndex) {
        // No range checks: a bad col or row throws ArrayIndexOutOfBoundsException.
        cells[row][col] = tileIndex;
    }

    public int getCell(int col, int row) {
        return cells[row][col];
    }

    public void fillCells(int col, int row, int numCols, int numRows, int tileIndex) {
        for (int r = row; r < row + numRows; r++) {
            for (int c = col; c < col + numCols; c++) {
                cells[r][c] = tileIndex;
            }
        }
    }

    public final int getCellWidth() {
        return cellWidth;
    }

    public final int getCellHeight() {
        return cellHeight;
    }

    public final int getColumns() {
        return cells[0].length;
    }

    public final int getRows() {
        return cells.length;
    }

    /** The static tile a cell shows, animated tiles resolved; 0 for an empty cell. */
    private int tileAt(int col, int row) {
        int tile = cells[row][col];
        // Resolves one level only; the static tile stored for an animated tile is used as given.
        return tile < 0 ? getAnimatedTile(tile) : tile;
    }

    @Override
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // A 64-wide image of 16-wide tiles holds 4 per row, so tile 6 is taken from column 1, row
        // 1.
        int tilesPerRow = image.getWidth() / cellWidth;
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                int tile = tileAt(col, row);
                // An animated tile currently set to 0 draws nothing either.
                if (tile > 0) {
                    g.drawRegion(image, (tile - 1) % tilesPerRow * cellWidth, (tile - 1) / tilesPerRow * cellHeight,
                            cellWidth, cellHeight, Sprite.TRANS_NONE, x + col * cellWidth, y + row * cellHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Whether the tile pixel under a scene point has a non-zero alpha; empty cells are clear. */
    boolean opaqueAt(int sceneX, int sceneY) {
        int localX = sceneX - x;
        int localY = sceneY - y;
        // Points outside the layer count as clear.
        if (localX < 0 || localY < 0 || localX >= width || localY >= height) {
            return false;
        }
        int tile = tileAt(localX / cellWidth, localY / cellHeight);
        if (tile == 0) {
            return false;
        }
        int tilesPerRow = image.getWidth() / cellWidth;
        // Same tile-to-image mapping as paint, plus the point's offset inside its cell.
        int px = (tile - 1) % tilesPerRow * cellWidth + localX % cellWidth;
        int py = (tile - 1) / tilesPerRow * cellHeight + localY % cellHeight;
        // Pixels are row-major ARGB. The unsigned shift leaves the alpha byte alone, 0 to 255.
        return (image.pixels()[py * image.getWidth() + px] >>> 24) != 0;
    }
}
