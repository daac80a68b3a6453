/*
 * Draws one frame of a sprite sheet, optionally remapped through frameMap and mirrored by
 * frameFlips, and leaves the clip set to that frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of equal frames in one image, 1 << rowShift frames in a row.
 */
public class CarSprite {
    public int offsetX;
    public int offsetY;
    public int frameWidth;
    /**
     * maps a frame index to a frame of the sheet, when set
     */
    public byte[] frameMap;
    /**
     * marks frames drawn mirrored, when set
     */
    public boolean[] frameFlips;

    private int frameHeight;
    private Image image;
    private int rowShift;

    public CarSprite(Image image, int frameWidth, int frameHeight, int rowShift) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.rowShift = rowShift;
    }

    /**
     * Draws a frame at x + offsetX, y + offsetY and leaves the clip on it.
     */
    public void draw(Graphics g, int x, int y, int frame) {
        // Negative frames draw nothing.
        if (frame < 0) {
            return;
        }
        int transform = Sprite.TRANS_NONE;

        // The flip is looked up by the frame index before remapping, so flips belong to indexes,
        // not to frames of the sheet.
        if (frameFlips != null && frameFlips[frame]) {
            transform = Sprite.TRANS_MIRROR;
        }
        if (frameMap != null) {
            frame = frameMap[frame];
        }
        // The column is the low rowShift bits and the row the rest. rowShift 2 gives 4 frames a
        // row, so frame 6 is column 2, row 1.
        int column = frame & ((1 << rowShift) - 1);
        int row = frame >> rowShift;

        x += offsetX;
        y += offsetY;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawRegion(image, column * frameWidth, row * frameHeight,
                frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
