import javax.microedition.lcdui.Image;

/**
 * Projectile sprite fired by a Player or spawned on its own; once recycle runs it is idle until set
 * up again.
 */
public final class Bullet extends Sprite {

    Player owner;
    private byte outOfBounds;

    public Bullet(GameScreen game) {
        super(game);
    }

    /**
     * Rewinds the animation so a reused bullet starts from its first frame with the new data.
     */
    final void loadFrames(Image[] images, short[][][] boxData, byte[][][] seqData, byte[][][] hitData, byte[][][] spawnData) {

        super.setData(images, boxData, seqData, hitData, spawnData);
        finished = false;
        tickCounter = 0;
        frameNo = 0;
        weaponId = 100;
    }

    /**
     * y is the height above the ground (yOffset), while z goes to posY, the depth on screen.
     * nextState 0 marks the bullet live again; recycle sets it to -1.
     */
    final void launch(int x, int y, int z) {
        posX = (short) x;
        yOffset = (short) y;
        posY = (short) z;
        nextState = 0;
    }

    /**
     * Loads the motion from columns 7 to 12 of the current hit entry. If column 9 is zero,
     * dirY keeps whatever value it had before.
     */
    final void loadMotion() {

        if (hitSequences != null) {
            speedX = hitSequences[state][subState][7];
            dirX = facing;
            jumpSpeed = hitSequences[state][subState][8];
            speedY = hitSequences[state][subState][9];
            if (speedY < 0) {
                dirY = -1;//refy <0 方向向上
            } else if (speedY > 0) {
                dirY = 1;//refy >0 方向向下
            }
            accelX = hitSequences[state][subState][10];
            gravity = hitSequences[state][subState][11];
            accelY = hitSequences[state][subState][12];
        }

    }

    /**
     * Works on copies in boundX, boundHeight and boundY, then writes them back. This keeps the
     * step-by-step reads consistent within one tick.
     */
    final void updateState() {

        outOfBounds = 0;

        //绝对X Y坐标
        boundX = posX;
        boundHeight = yOffset;
        boundY = posY;

        if (dirX != 0) {
            // The speed changes by accelX before it is applied. With speedX 6 and accelX -2, the
            // steps are 4, 2, 0, 0.
            speedX += accelX;
            if (accelX < 0) {
                // A decelerating bullet stops at speed 0 instead of reversing.
                speedX = (speedX < 0 ? 0 : speedX);
            }
            boundX += (dirX * speedX);

            // A 10 pixel margin lets the bullet leave the view fully before it counts as gone.
            if (boundX < (TileMap.cameraX - 10) || boundX > (TileMap.cameraX + TileMap.viewWidth + 10)) {
                outOfBounds = 1;
            }
        }

        /*
         * 上下移动与跳锋
         */
        if (dirY != 0) {
            speedY += accelY;
            boundY += (dirY * speedY);

            if (boundY < -10 || boundY > (TileMap.cameraY + TileMap.viewHeight + 10)) {
                outOfBounds = 1;
            }
        }

        /*
         * 下落
         */
        boundHeight += jumpSpeed;
        jumpSpeed += gravity;
        if (boundHeight < 0) {
            boundHeight = 0;
            jumpSpeed = 0;
            gravity = 0;
        }

        posX = boundX;
        yOffset = boundHeight;
        posY = boundY;


        // Role 3 deals damage and is recycled on a hit or once off screen. Role 4 is recycled when
        // its animation ends.
        switch (role) {
            case 3:
                // A bullet without an owner still calls attack, with 0 damage.
                if (super.game.battle.attack(this, (owner == null ? 0 : owner.getDamage())) == 1) {
                    recycle();
                } else {
                    /*
                     * 判断是否在画面范围
                     *
                     * */
                    if (outOfBounds == 1) {
                        recycle();
                    }

                }
                break;
            case 4:
                if (finished) {
                    recycle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the owner and image references and marks the bullet idle with nextState -1.
     */
    final void recycle() {
        owner = null;
        images = null;
        boxes = null;
        sequences = null;
        nextState = -1;
        finished = false;
        tickCounter = 0;
        frameNo = 0;
    }
}
