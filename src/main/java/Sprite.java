/*
 * Animated, positioned game object that builds each frame from image parts and paints it through
 * GameScreen. sequences chooses which boxes entry is shown and for how many updates, and boxes
 * supply the part images and rectangles. update draws a shadow, draws the parts when the sprite is
 * near the camera and advances the frame clock; getBoxRect maps a rectangle of the current frame
 * to the screen. Resources must be set through the full constructor or setData, and game must be
 * non-null, before update runs.
 */
import javax.microedition.lcdui.Image;

public class Sprite {
    // Resources
    Image[] images;
    /**
     * For each box frame, getBoxRect reads an entry as corners x1, y1, x2, y2, while update draws
     * the entries from index 2 on as parts {image index, transform, x, y}.
     */
    short[][][] boxes;
    /**
     * sequences[seqIndex][frameNo] is {box frame, x offset mirrored by facing, y offset, ticks to
     * show}.
     */
    byte[][][] sequences;
    byte[][][] hitSequences;
    byte[][][] spawnLists;

    byte[][] spawnList;

    int posX;
    /**
     * Subtracted from posY when drawing, so a positive value raises the sprite while its shadow
     * stays at posY.
     */
    int yOffset;
    int posY;
    int baseTransform;
    byte state;
    byte prevState;
    int boundX;
    int boundHeight;
    int boundY;
    int facing;
    int attackPower;
    int baseDamage;
    byte subState;
    int dirX;
    int dirY;
    int walkSpeedX;
    int walkSpeedY;
    int startSpeedX;
    int startJumpSpeed;
    int startSpeedY;
    int speedX;
    int accelX;
    int jumpSpeed;
    int gravity;
    int speedY;
    int accelY;
    byte role;
    byte kind;
    byte actionId;
    byte weaponId;
    byte nextState;
    int life;
    int baseMaxLife;
    byte phase;
    int aiState;
    int stepCount;
    boolean dead;
    int boxFrame;
    int seqIndex;
    int frameNo;
    int tickCounter;
    /**
     * Set when the last frame of the sequence has run out; reset does not clear it.
     */
    boolean finished;
    private int imageIndex;
    private int partTransform;
    GameScreen game;
    private int baseX;
    private int baseY;
    private int drawX;
    private int drawY;
    private int[] hitRect;
    private int[] offsetRect;
    private byte[] flags = new byte[2];
    private int transform;
    boolean hidden;
    /**
     * update replaces this with the array getBoxRect returns, so after the first update it is the
     * same array as drawRect.
     */
    private int[] screenRect = new int[4];
    /**
     * Shared result of getBoxRect; each call overwrites what the previous caller received.
     */
    private int[] drawRect = new int[4];


    public Sprite() {
        this.aiState = 0;
        this.prevState = -1;
        reset();
    }
    public Sprite(GameScreen game) {
        this.aiState = 0;
        this.prevState = -1;
        this.game = game;
        reset();
    }
    public Sprite(GameScreen game, Image[] images, short[][][] boxes, byte[][][] actionFrames, byte[][][] hitSequences, byte[][][] spawnLists) {
        this.aiState = 0;
        this.prevState = -1;
        setData(images, boxes, actionFrames, hitSequences, spawnLists);
        this.game = game;
        System.out.println("new sprite canvas =" + this.game);

        reset();
    }
    /**
     * The reset that follows puts seqIndex, frameNo and boxFrame back to 0, so playback starts
     * from the first entry of the new arrays.
     */
    final void setData(Image[] images, short[][][] boxes, byte[][][] sequences, byte[][][] hitSequences, byte[][][] spawnLists) {
        this.images = images;
        this.boxes = boxes;
        this.sequences = sequences;
        this.hitSequences = hitSequences;
        this.spawnLists = spawnLists;
        reset();
    }
    /**
     * Life, speeds, role, state and finished are left as they were.
     */
    private void reset() {
        this.boxFrame = 0;
        this.seqIndex = 0;
        this.frameNo = 0;
        this.imageIndex = 0;
        this.posX = 0;
        this.yOffset = 0;
        this.posY = 0;
        this.weaponId = 0;
        this.phase = 0;
        this.facing = -1;
        this.dirX = 0;
        this.dirY = 0;
        this.tickCounter = 0;
        this.baseTransform = 0;
        this.nextState = -1;
        this.aiState = 0;
        this.stepCount = 0;
        this.hidden = false;
        this.dead = false;
    }

    final void setPosition(int x, int z, int y) {
        this.posX = x;
        // yOffset goes back to 0, so the sprite is drawn at posY.
        this.yOffset = 0;
        this.posY = y;
    }
    final void setWalkSpeed(int x, int y) {
        this.startSpeedX = (this.walkSpeedX = x);
        this.walkSpeedY = y;
        // Jump speed, gravity and both accelerations end as 0; only the horizontal and vertical
        // speeds take the arguments.
        this.startJumpSpeed = 0;
        this.startSpeedY = y;
        this.speedX = this.startSpeedX;
        this.accelX = 0;
        this.jumpSpeed = (this.gravity = startJumpSpeed);
        this.gravity = 0;
        this.speedY = (this.startSpeedY);
        this.accelY = 0;
    }
    final void setLife(int life) {
        this.baseMaxLife = (this.life = life);
    }
    final void update() {
        
        // Re-read so that a change of seqIndex or frameNo since the last update shows up in this
        // frame.
        this.boxFrame = this.sequences[this.seqIndex][this.frameNo][0];

        // The shadow is an ellipse as wide as box 1, spanning posY - 5 to posY + 4. Role 3 uses
        // a 28x2 bar instead.
        if(this.role != 3){
            // The shadow is painted before the visibility test, so it shows even for hidden or
            // off-camera sprites.
            screenRect = this.getBoxRect(1);
            this.game.graphics.setColor(0);
            this.game.graphics.fillArc(screenRect[0], this.posY - 5, screenRect[2], 9,0, 360);
        }else{
            this.game.graphics.setColor(0);
            this.game.graphics.fillRect(this.posX - 9, this.posY , 28, 2);
        }
        
       
        // draw
        if (!this.hidden && this.posX>TileMap.cameraX-20&& this.posY>TileMap.cameraY && this.posX<TileMap.cameraX+TileMap.viewWidth+20&& this.posY<TileMap.cameraY+TileMap.viewHeight+60)
        {
            // Parts are drawn only when the test above passes. With cameraX 100 and viewWidth 128,
            // posX must lie strictly between 80 and 248, and posY strictly between cameraY and
            // cameraY + viewHeight + 60.
            for (int i = 2; i < this.boxes[this.boxFrame].length; i++)
            {
                this.imageIndex = this.boxes[this.boxFrame][i][0];
                this.partTransform = this.boxes[this.boxFrame][i][1];

                // A negative part transform is treated as 0.
                this.partTransform = this.partTransform < 0 ? 0: this.partTransform;

                baseX = this.posX;
                baseY = this.posY - this.yOffset;
                hitRect = this.game.transformRect(this.partTransform, this.boxes[this.boxFrame][i][2], this.boxes[this.boxFrame][i][3], this.images[imageIndex].getWidth(), this.images[imageIndex].getHeight());
                flags[0] = (byte)baseTransform;
                // facing 1 selects flag 2 and facing -1 selects flag 0; any other value keeps the
                // previous flag.
                if (this.facing == 1)
                    flags[1] = 2;
                else if (this.facing == -1)
                    flags[1] = 0;


                // flags is reused. The first lookup uses (baseTransform, facing flag) and the
                // second uses (part transform, first result). The second result is what gets
                // drawn.
                this.transform = this.game.combineTransform(flags);
                offsetRect = this.game.transformPoint(transform, hitRect[0], hitRect[1], hitRect[2], hitRect[3]);

                this.flags[0] = (byte)this.partTransform;
                this.flags[1] = (byte)this.transform;
                this.partTransform = this.game.combineTransform(this.flags);

                // Example: posX 50, frame x offset 3, facing -1 and part offset -4 give drawX 43.
                this.drawX = baseX + this.sequences[this.seqIndex][this.frameNo][1]*facing + offsetRect[0];
                this.drawY = baseY + this.sequences[this.seqIndex][this.frameNo][2] + offsetRect[1];


                this.game.drawImage(this.images[this.imageIndex], drawX, drawY, 20, this.partTransform);
            }
        }

        // A frame with tick count 3 is shown for three updates; a count of 0 or 1 moves on every
        // update.
        if (++this.tickCounter > this.sequences[seqIndex][frameNo][3] - 1)
        {
            this.tickCounter = 0;
            if (++this.frameNo > this.sequences[this.seqIndex].length - 1)
            {
                // The last frame is held and finished is set, since nothing here wraps frameNo
                // back to 0.
                this.frameNo = (byte )(this.sequences[this.seqIndex].length - 1);
                this.finished = true;
            }
        }
        // Refreshed so that getBoxRect calls made after update see the frame that will be drawn
        // next.
        this.boxFrame = sequences[seqIndex][frameNo][0];
    }

    final int[] getBoxRect(int id) {
        // Uses the transform left by the last part drawn in update, and takes width and height
        // from the corners, so corners (-6, -20, 6, 0) give 12 by 20 before transforming. The
        // result is the shared drawRect.
        offsetRect = this.game.transformPoint(transform, this.boxes[boxFrame][id][0], this.boxes[this.boxFrame][id][1], this.boxes[this.boxFrame][id][2] - this.boxes[this.boxFrame][id][0], this.boxes[this.boxFrame][id][3] - this.boxes[this.boxFrame][id][1]);
        hitRect = this.game.transformRect(transform, this.boxes[this.boxFrame][id][0], this.boxes[this.boxFrame][id][1], this.boxes[this.boxFrame][id][2] - this.boxes[this.boxFrame][id][0], this.boxes[this.boxFrame][id][3] - this.boxes[this.boxFrame][id][1]);
        this.drawRect[0] = this.posX + offsetRect[0] + this.sequences[this.seqIndex][this.frameNo][1]*(this.facing);
        this.drawRect[1] = this.posY - this.yOffset + offsetRect[1] + this.sequences[this.seqIndex][this.frameNo][2];
        this.drawRect[2] = hitRect[2];
        this.drawRect[3] = hitRect[3];
        return this.drawRect;
    }
}
