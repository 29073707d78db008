/**
 * Projectile owned by a BattleScreen and driven by static helpers: spawn places it at a pixel
 * point, records its tile and registers it with the owner, applyGravity eases its height offset
 * velocityY down to zero, getHitBox returns a 17 by 17 box raised by that offset, and despawn
 * clears its target cell. A state of -1, set at construction and by despawn, marks it inactive.
 */
final class Projectile {
    /* The owner of the projectile. */
    private final BattleScreen owner;
    int state;
    int type;
    int tileRow;
    private int tileCol;
    int pixelX;
    int pixelY;
    int velocityY;
    private int initialVelocity;
    private int acceleration;
    private int target;
    int targeted;
    private byte[] hitBox;

    public Projectile(BattleScreen battle) {
        this.owner = battle;
        this.hitBox = new byte[]{-8, -8, 17, 17};
        this.state = -1;
    }

    static void despawn(Projectile projectile) {
        // Only a non-negative target has a cell to clear, which is set to -1 at the current pixel
        // position.
        if (projectile.target >= 0) BattleScreen.setCell(projectile.owner, projectile.target, projectile.pixelX, projectile.pixelY, -1);
        projectile.state = -1;
    }

    static int[] getHitBox(Projectile instance) {
        return new int[]{instance.pixelX + instance.hitBox[0], instance.pixelY - instance.velocityY + instance.hitBox[1], instance.hitBox[2], instance.hitBox[3]};
    }

    static void spawn(Projectile projectile, int type, int x, int y, int target) {
        projectile.tileRow = TileMap.rowOf(y);
        projectile.tileCol = TileMap.colOf(x);
        projectile.pixelX = x;
        projectile.velocityY = -19;
        projectile.pixelY = y;
        projectile.state = 0;
        projectile.type = type;
        projectile.target = target;
        projectile.targeted = projectile.target >= 0? 1: 0;
        projectile.initialVelocity = 20;
        projectile.acceleration = -9;
        if (projectile.targeted == 1) {
            projectile.owner.placeProjectile(projectile.tileRow, projectile.tileCol, new byte[]{0, 0}, projectile);
        }
        else {
            projectile.owner.placeProjectile(projectile.tileRow, projectile.tileCol, new byte[]{1, 0}, projectile);
        }
    }

    /* Applies gravity to the projectile. */
    static void applyGravity(Projectile p) {
        // Example from the spawn values -19, 20 and -9: velocityY goes 1, 12, 14, 7, then -9 is
        // clamped to 0, after which further calls change nothing.
        if (p.velocityY != 0) {
            p.velocityY += p.initialVelocity;
            p.initialVelocity += p.acceleration;
            if (p.velocityY <= 0) p.velocityY = 0;
        }
    }
}
