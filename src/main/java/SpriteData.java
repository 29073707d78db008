import javax.microedition.lcdui.Image;

/**
 * Bundles one sprite's images, boxes and frame tables. The arrays are kept by reference, not
 * copied.
 */
final class SpriteData
{
    Image[] images;
    short[][][] boxes;
    byte[][][] actionFrames;
    byte[][][] attackFrames;
    byte[][][] rangeFrames;

    public SpriteData(Player player, Image[] images, short[][][] boxes, byte[][][] actionFrames, byte[][][] rangeFrames, byte[][][] attackFrames)
    {
        this.images = images;
        this.boxes = boxes;
        this.actionFrames = actionFrames;

        this.rangeFrames = rangeFrames;
        this.attackFrames = attackFrames;
    }
}
