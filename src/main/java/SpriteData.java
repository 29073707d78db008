/*
 * Holder for one sprite's images, box tables, action frames, hit sequences and spawn lists, in the
 * order Sprite's constructor takes them; the Player argument is not kept.
 */
import javax.microedition.lcdui.Image;

final class SpriteData
{
    Image[] images;
    short[][][] boxes;
    byte[][][] actionFrames;
    byte[][][] spawnLists;
    byte[][][] hitSequences;

    public SpriteData(Player player, Image[] images, short[][][] boxes, byte[][][] actionFrames, byte[][][] hitSequences, byte[][][] spawnLists)
    {
        this.images = images;
        this.boxes = boxes;
        this.actionFrames = actionFrames;

        this.hitSequences = hitSequences;
        this.spawnLists = spawnLists;
    }
}
