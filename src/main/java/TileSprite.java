/*
 * Holds a sprite sheet cut into a grid of equal frames. The constructor derives the frame size
 * from the image, and setFrame turns a frame index into that frame's pixel origin in the sheet.
 */
import javax.microedition.lcdui.Image;

/**
 * An image split into a grid of equally sized frames.
 */
public class TileSprite {
    public Image image;
    public int offsetX;
    public int offsetY;
    public int frameWidth;
    public int frameHeight;
    public int pixelX;
    public int pixelY;
    public int columns;
    public int rows;
    public int frame;
    public boolean visible;

    public TileSprite(Image image, int columns, int rows) {
        this.image = image;
        this.columns = columns;
        this.rows = rows;
        // Integer division drops leftover pixels: a 100-pixel-wide image with 3 columns gives
        // 33-pixel frames.
        this.frameWidth = this.image.getWidth() / this.columns;
        this.frameHeight = this.image.getHeight() / this.rows;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        // Frames are numbered row by row, so with 4 columns frame 6 starts at column 2, row 1.
        this.pixelX = (this.frame % this.columns) * this.frameWidth;
        this.pixelY = (this.frame / this.columns) * this.frameHeight;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
