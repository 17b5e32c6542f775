import javax.microedition.lcdui.Graphics;

/**
 * The current mode's map: a byte a cell, row-major. The low nibble is the cell code that
 * Actor.computeSlideTiles reads; Game.images[0] holds one square a code, side by side.
 */
public final class TileMap {
    public static byte[] tiles;
    public static int columns;
    public static int mapRows;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int pixelWidth;
    public static int pixelHeight;
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    // drawTiles paints straight from the camera, so there is no back buffer for scrollTo to move
    public static boolean followCamera;

    public static int tileAt(int col, int row) {
        if (col < 0 || row < 0 || col >= columns || row >= mapRows) {
            // Cells off the map read as empty.
            return 0;
        }
        return tiles[row * columns + col];
    }

    public static void clear() {
        tiles = null;
    }

    public static void scrollTo(int x, int y, boolean full) {
    }

    public static void drawTiles(Graphics g, int cameraX, int cameraY) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        // Bounds are inclusive, so partly seen rows and columns are drawn; with cameraY 20 that is
        // rows 1 to 21.
        for (int row = cameraY / tileHeight; row <= (cameraY + viewHeight) / tileHeight; row++) {
            for (int col = cameraX / tileWidth; col <= (cameraX + viewWidth) / tileWidth; col++) {
                // Only the low nibble picks the square.
                int code = tileAt(col, row) & 0xf;
                if (code != 0) {
                    int x = col * tileWidth - cameraX;
                    int y = row * tileHeight - cameraY;
                    g.setClip(x, y, tileWidth, tileHeight);
                    // The sheet is shifted left by code squares so the clip shows that code's one;
                    // code 3 shifts it 48 pixels.
                    g.drawImage(Game.images[0], x - code * tileWidth, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, viewWidth, viewHeight);
    }
}
