/**
 * Moves an enemy through a numbered AI state machine on each update call, steering it by setting
 * its direction, facing, state and actions. Per-enemy progress lives on the Player in aiState,
 * stepCount and status, while this object keeps only the target, the latest roll and the last
 * heading. In state 0 a percentage roll is split across cumulative thresholds from stateParams to
 * choose an attack, an idle wait, a retreat, an approach or an evade. Each later state counts
 * stepCount up to its own limit or until a position is reached, then returns to 0 through
 * resetState. The attack states read gap bounds from rangeTable and start the attack once the
 * target falls inside that window.
 */
public final class EnemyAi {

    /**
     * Hero the enemy aims at; it is filled on the first update that is not skipped because text is
     * visible.
     */
    private Player target;
    private GameScreen game;
    /**
     * Range windows indexed by enemy kind - 2 and then by aiState - 1, read only by states 1 to 3.
     * Each row is {vertical tolerance, lower horizontal bound, upper horizontal bound}, and a
     * negative upper bound removes the upper limit in both checks that read it.
     */
    private short[][][] rangeTable = {{{8, 0, 53}}, {{8, 65, 128}}, new short[0][], {{8, 10, 100}, {8, 10, 80}}, {{8, 10, 65}, {8, 10, 68}}, new short[0][], new short[0][], new short[0][], new short[0][], new short[0][], new short[0][], {{8, 10, 70}, {8, 10, 70}, {8, 80, 128}}};
    // AI parameters, indexed by enemy kind - 2 and then by AI state
    private byte[][][] stateParams = {
        {{15, 35, 15, 15, 100, 0, 0, 0, 30, 60, 20, 0}, {20, 0}, new byte[0], new byte[0], new byte[0], {20}, {3}, {15}, {10, 30}, {10, 30}, new byte[0], new byte[0]},
        {{10, 40, 15, 15, 100, 0, 0, 0, 30, 60, 20, 0}, {20, 0}, {0, 0}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 40}, {10, 30}, new byte[0], new byte[0]},
        new byte[0][],
        {{20, 20, 15, 25, 60, 40, 0, 0, 40, 60, 20, 0}, {20, 0}, {10, 1}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]},
        {{25, 15, 25, 15, 50, 50, 0, 0, 30, 60, 20, 0}, {20, 0}, {20, 1}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]},
        new byte[0][],
        new byte[0][],
        new byte[0][],
        new byte[0][],
        new byte[0][],
        new byte[0][],
        {{35, 20, 10, 15, 30, 30, 40, 0, 30, 60, 20, 0}, {20, 2}, {20, 1}, {30, 2}, new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}
    };
    /**
     * Most recent roll. State 0 compares the first roll of the update against its thresholds, and
     * later draws in the same update overwrite it.
     */
    private int lastRoll;
    /**
     * Sign of the target's horizontal offset from the latest setHeading call: 1 when the target is
     * strictly to the right, otherwise -1.
     */
    private byte heading;
    /**
     * Row of rangeTable for the enemy being processed, refreshed on every update in states 1 to 3.
     */
    private short[] currentRange;

    public EnemyAi(GameScreen game) {
        this.game = game;
    }

    final void update(Player enemy) {
        byte[] enemyParams;
        // While text is shown, the enemy is pinned in idle state 5, and setState(0) runs only on
        // the first such update rather than on every frame.
        if (GameScreen.textVisible) {
            if (enemy.aiState != 5) {
                enemy.aiState = 5;
                enemy.setState(0);
            }
            return;
        }
        // Fetched once on the first update and kept, so later replacing game.battle.hero is not
        // picked up.
        if (target == null) {
            target = game.battle.hero;
        }
        // In state 0, indexes 0 to 3 and 10 are cumulative percentages, 4 to 6 split the attack
        // choice, and 8 and 9 weigh vertical against horizontal moves. In states 1 to 3 and 5 to
        // 9, index 0 is the step limit.
        enemyParams = stateParams[enemy.kind - 2][enemy.aiState];
        // Decisions run only while status is 0 or 1. An attack sets status to 7, so the enemy is
        // left alone until status is back at 0 or 1.
        if (enemy.status == 0 || enemy.status == 1) {
            // decisions are routed depending on which range the roll value falls under
            nextRoll();
            // State 4, and any value not listed, matches no case, so the enemy is left as it is.
            switch (enemy.aiState) {
                case 0: {
                    // Rolls are acted on here only when the enemy is near the view: within 60
                    // units left or right of it, 60 below it and 20 above the camera rectangle.
                    if (enemy.posX >= TileMap.cameraX - 60 && enemy.posX <= TileMap.cameraX + TileMap.viewWidth + 60 && enemy.posY <= TileMap.cameraY + TileMap.viewHeight + 60 && enemy.posY >= TileMap.cameraY - 20) {
                        select:
                        {
                            // Worked example for kind 2, with params {15, 35, 15, 15, ..., 20}: a
                            // roll below 15 starts an attack, 15 to 49 idles, 50 to 64 retreats,
                            // 65 to 79 approaches and 80 to 99 evades. Each test uses the same
                            // first roll, because every inner draw ends in break select.
                            if (lastRoll < enemyParams[0]) {
                                int n;
                                // A second roll picks the attack slot using p[4], p[5] and p[6].
                                // Kind 2 has 100, so it always takes state 1; kind 5, with 60 and
                                // 40, takes state 1 below 60 and state 2 otherwise. A roll past
                                // all three leaves aiState at 0.
                                if ((n = nextRoll()) < enemyParams[4]) {
                                    enemy.aiState = 1;
                                    break select;
                                }
                                if (n < enemyParams[4] + enemyParams[5]) {
                                    enemy.aiState = 2;
                                    break select;
                                }
                                if (n < enemyParams[4] + enemyParams[5] + enemyParams[6]) {
                                    enemy.aiState = 3;
                                    break select;
                                }
                                break select;
                            }
                            if (lastRoll < enemyParams[1] + enemyParams[0]) {
                                enemy.aiState = 5;
                                enemy.setState(0);
                                break select;
                            }
                            if (lastRoll < enemyParams[2] + enemyParams[1] + enemyParams[0]) {
                                // Retreat: p[8] is the percent chance of backing off vertically
                                // (state 6) rather than horizontally (state 7). Either move has
                                // the opposite sign to the approach branch below, so the enemy
                                // walks away from the target.
                                if (nextRoll() < enemyParams[8]) {
                                    enemy.aiState = 6;
                                    if (enemy.posY > target.posY) {
                                        moveVertically(enemy, (byte) 1);
                                    } else {
                                        moveVertically(enemy, (byte) -1);
                                    }
                                } else {
                                    enemy.aiState = 7;
                                    if (enemy.posX > target.posX) {
                                        moveHorizontally(enemy, (byte) 1);
                                    } else {
                                        moveHorizontally(enemy, (byte) -1);
                                    }
                                }
                                break select;
                            }
                            if (lastRoll < enemyParams[3] + enemyParams[2] + enemyParams[1] + enemyParams[0]) {
                                // Approach: p[9] is the percent chance of closing the vertical gap
                                // first (state 8), otherwise the horizontal gap (state 9).
                                if (nextRoll() < enemyParams[9]) {
                                    enemy.aiState = 8;
                                    if (enemy.posY > target.posY) {
                                        moveVertically(enemy, (byte) -1);
                                    } else {
                                        moveVertically(enemy, (byte) 1);
                                    }
                                } else {
                                    enemy.aiState = 9;
                                    if (enemy.posX > target.posX) {
                                        moveHorizontally(enemy, (byte) -1);
                                    } else {
                                        moveHorizontally(enemy, (byte) 1);
                                    }
                                }
                                break select;
                            }
                            if (lastRoll < enemyParams[10] + enemyParams[3] + enemyParams[2] + enemyParams[1] + enemyParams[0]) {
                                beginEvade(enemy);
                                break select;
                            }
                        }
                        // Every branch of the select block lands here, so a new state always
                        // starts counting from zero. The break keeps the off-screen path below
                        // from also running.
                        enemy.stepCount = 0;
                        break;
                    } else if (lastRoll >= 25) {
                        if (target.posX >= TileMap.cameraX + 50 && target.posX <= TileMap.cameraX + TileMap.viewWidth - 50 && target.posY <= TileMap.cameraY + TileMap.viewHeight - 40 && target.posY >= TileMap.cameraY + 40) {
                            enemy.aiState = 10;
                            moveHorizontally(enemy, (byte) enemy.facing);
                        } else {
                            beginEvade(enemy);
                        }
                    }
                    enemy.stepCount = 0;
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    // Attack slots 1 to 3 map to rows 0 to 2 of this kind's range table.
                    currentRange = rangeTable[enemy.kind - 2][enemy.aiState - 1];
                    // p[0] caps how many updates the enemy spends lining up. Kind 2 in state 1 has
                    // 20, after which it returns to state 0 without attacking.
                    if (enemy.stepCount < enemyParams[0]) {
                        if (Math.abs(target.posY - enemy.posY) < currentRange[0]) {
                            // When the target is inside the vertical window and closer than the
                            // upper bound, the direction chosen has the opposite sign to
                            // approachX. The enemy therefore steps away along x, while setHeading
                            // keeps it facing the target.
                            if (Math.abs(target.posX - enemy.posX) < currentRange[2]) {
                                if (enemy.status != 1) {
                                    enemy.setDirection((byte) -1, (byte) 0);
                                    enemy.setState(1);
                                }
                                if (target.posX < enemy.posX) {
                                    enemy.setDirection((byte) 1, (byte) 0);
                                } else if (target.posX > enemy.posX) {
                                    enemy.setDirection((byte) -1, (byte) 0);
                                }
                                setHeading(enemy, 1);
                            } else {
                                // Too far horizontally, so the x gap is closed first.
                                approachX(enemy);
                            }
                        } else if (Math.abs(target.posX - enemy.posX) > currentRange[1]) {
                            if (currentRange[2] < 0 || Math.abs(target.posX - enemy.posX) < currentRange[2]) {
                                approachY(enemy);
                            }
                        } else if (nextRoll() < 50) {
                            approachX(enemy);
                        } else {
                            approachY(enemy);
                        }
                        // Attacks when the vertical gap is under the tolerance and the horizontal
                        // gap lies strictly between the two bounds. For kind 2 with {8, 0, 53}: dy
                        // < 8 and 0 < dx < 53. The enemy stops, faces the target, plays the slot 1
                        // action and sets status to 7.
                        if (Math.abs(target.posY - enemy.posY) < currentRange[0] && Math.abs(target.posX - enemy.posX) > currentRange[1] && (currentRange[2] < 0 || Math.abs(target.posX - enemy.posX) < currentRange[2])) {
                            setHeading(enemy, 1);
                            enemy.setDirection((byte) 0, (byte) 0);
                            enemy.stepX = 0;
                            // p[1] is the action handed to setAction. resetState runs at once, so
                            // the enemy is already in state 0 when its status returns.
                            enemy.setAction(enemyParams[1], enemy.subState);
                            enemy.status = 7;
                            enemy.frameNo = 0;
                            enemy.tickCounter = 0;
                            enemy.finished = false;
                            resetState(enemy);
                        }
                        // The count also rises after an attack reset, leaving 1, which state 0
                        // clears on its next pass.
                        enemy.stepCount++;
                        break;
                    } else {
                        resetState(enemy);
                        break;
                    }
                }
                case 5: {
                    // Idle wait: counts updates up to p[0] (20 for kind 2), then goes back to
                    // state 0.
                    if (enemy.stepCount < enemyParams[0]) {
                        enemy.stepCount++;
                        break;
                    }
                    resetState(enemy);
                    break;
                }
                case 6: {
                    // Vertical retreat: the move set in state 0 continues unchanged for p[0]
                    // updates (3 for kind 2).
                    if (enemy.stepCount < enemyParams[0]) {
                        enemy.stepCount++;
                        break;
                    }
                    resetState(enemy);
                    break;
                }
                case 7: {
                    if (enemy.stepCount < enemyParams[0]) {
                        // A horizontal retreat keeps the enemy facing away from the target while
                        // it walks.
                        setHeading(enemy, -1);
                        enemy.stepCount++;
                        break;
                    }
                    resetState(enemy);
                    break;
                }
                case 8: {
                    if (enemy.stepCount < enemyParams[0]) {
                        // Vertical approach: the enemy keeps facing the target until it is within
                        // 4 vertically. It then walks along x toward the target until the x gap
                        // drops below p[1] (30 for kind 2), and the state ends.
                        if (Math.abs(target.posY - enemy.posY) >= 4) {
                            setHeading(enemy, 1);
                        } else {
                            if (Math.abs(target.posX - enemy.posX) >= enemyParams[1]) {
                                if (target.posX > enemy.posX) {
                                    enemy.setDirection((byte) 1, (byte) 0);
                                } else {
                                    enemy.setDirection((byte) -1, (byte) 0);
                                }
                            } else {
                                resetState(enemy);
                            }
                        }
                        enemy.stepCount++;
                        break;
                    }
                    resetState(enemy);
                    break;
                }
                case 9: {
                    if (enemy.stepCount < enemyParams[0]) {
                        // Mirror of state 8: the x gap is closed to under p[1] first, then the y
                        // gap to under 4.
                        if (Math.abs(target.posX - enemy.posX) >= enemyParams[1]) {
                            setHeading(enemy, 1);
                        } else {
                            if (Math.abs(target.posY - enemy.posY) >= 4) {
                                if (target.posY > enemy.posY) {
                                    enemy.setDirection((byte) 0, (byte) 1);
                                } else {
                                    enemy.setDirection((byte) 0, (byte) -1);
                                }
                            } else {
                                resetState(enemy);
                            }
                        }
                        enemy.stepCount++;
                        break;
                    }
                    resetState(enemy);
                    break;
                }
                case 10: {
                    // This state has no step limit. The enemy is steered back from whichever view
                    // edge it is past, and it leaves the state only once inside the camera
                    // rectangle.
                    if (enemy.posX < TileMap.cameraX) {
                        setHeading(enemy, 1);
                        enemy.setDirection((byte) 1, (byte) 0);
                    } else if (enemy.posX > TileMap.cameraX + TileMap.viewWidth) {
                        setHeading(enemy, 1);
                        enemy.setDirection((byte) -1, (byte) 0);
                    } else if (enemy.posY < TileMap.cameraY) {
                        setHeading(enemy, 1);
                        enemy.setDirection((byte) 0, (byte) 1);
                    } else if (enemy.posY > TileMap.cameraY + TileMap.viewHeight) {
                        setHeading(enemy, 1);
                        enemy.setDirection((byte) 0, (byte) -1);
                    } else {
                        resetState(enemy);
                    }
                    break;
                }
                case 12: {
                    // The post-increment compares the old count, so the reset comes on the update
                    // where the count was 11. The direction below is still set on that update.
                    if (enemy.stepCount++ > 10) {
                        resetState(enemy);
                    }
                    // Walks horizontally toward the view's centre column and returns to state 0
                    // once exactly on it.
                    if (enemy.posX < TileMap.cameraX + (TileMap.viewWidth / 2)) {
                        setHeading(enemy, 1);
                        enemy.setDirection((byte) 1, (byte) 0);
                    } else if (enemy.posX > TileMap.cameraX + (TileMap.viewWidth / 2)) {
                        setHeading(enemy, 1);
                        enemy.setDirection((byte) -1, (byte) 0);
                    } else {
                        resetState(enemy);
                    }
                    break;
                }
                case 13: {
                    if (enemy.stepCount++ > 10) {
                        resetState(enemy);
                    }
                    // Same as state 12 but vertical, and facing is not changed.
                    if (enemy.posY < TileMap.cameraY + (TileMap.viewHeight / 2)) {
                        enemy.setDirection((byte) 0, (byte) 1);
                    } else if (enemy.posY > TileMap.cameraY + (TileMap.viewHeight / 2)) {
                        enemy.setDirection((byte) 0, (byte) -1);
                    } else {
                        resetState(enemy);
                    }
                    break;
                }
                case 11: {
                    // Evade: when the vertical gap is under 15, the enemy moves vertically away
                    // from the target. A target y below hudHeight + 22 forces direction +1, and
                    // one over screenWidth - 48 forces -1.
                    if (Math.abs(enemy.posY - target.posY) < 15) {
                        if (target.posY < TileMap.hudHeight + 22) {
                            enemy.setDirection((byte) 0, (byte) 1);
                        } else if (target.posY > TileMap.screenWidth - 48) {
                            enemy.setDirection((byte) 0, (byte) -1);
                        } else if (enemy.posY < target.posY) {
                            enemy.setDirection((byte) 0, (byte) -1);
                        } else {
                            enemy.setDirection((byte) 0, (byte) 1);
                        }
                    } else if (enemy.posX <= target.posX + 40 && enemy.approachRight) {
                        setHeading(enemy, 1);
                        enemy.setDirection((byte) 1, (byte) 0);
                    } else if (enemy.posX >= target.posX - 40 && !enemy.approachRight) {
                        setHeading(enemy, 1);
                        enemy.setDirection((byte) -1, (byte) 0);
                    } else {
                        resetState(enemy);
                    }
                    // The evade is capped at 30 updates.
                    if (enemy.stepCount < 30) {
                        enemy.stepCount++;
                    } else {
                        resetState(enemy);
                    }
                    break;
                }
            }
        }
    }

    private int nextRoll() {
        // Takes the remainder by 100 of a random int, to be compared against the percentage
        // thresholds; the value is also kept in lastRoll.
        lastRoll = Math.abs(game.random.nextInt()) % 100;
        return lastRoll;
    }

    /**
     * Returns the enemy to decision state 0 with a fresh count, leaving its direction and movement
     * state as they are.
     */
    private static void resetState(Player enemy) {
        enemy.aiState = 0;
        enemy.stepCount = 0;
    }

    private void beginEvade(Player enemy) {
        // approachRight is true when the enemy is left of or level with the target, so the state
        // 11 run carries it past to the other side.
        if (enemy.posX > target.posX) {
            enemy.approachRight = false;
        } else {
            enemy.approachRight = true;
        }
        enemy.stepCount = 0;
        enemy.setState(1);
        enemy.aiState = 11;
    }

    private static void moveVertically(Player enemy, byte dir) {
        enemy.setDirection((byte) 0, dir);
        enemy.setState(1);
    }

    private static void moveHorizontally(Player enemy, byte dir) {
        enemy.setDirection(dir, (byte) 0);
        enemy.setState(1);
    }

    private void approachX(Player enemy) {
        // When the enemy is not already walking, setState(1) is given a leftward direction first.
        // If the target is at the same x, that -1 is the direction that stays.
        if (enemy.status != 1) {
            enemy.setDirection((byte) -1, (byte) 0);
            enemy.setState(1);
        }
        if (target.posX < enemy.posX) {
            enemy.setDirection((byte) -1, (byte) 0);
        } else if (target.posX > enemy.posX) {
            enemy.setDirection((byte) 1, (byte) 0);
        }
    }

    private void approachY(Player enemy) {
        // Turns to face the target horizontally before the vertical move, leaving facing unchanged
        // when the x values are equal.
        if (target.posX < enemy.posX) {
            enemy.facing = -1;
        } else if (target.posX > enemy.posX) {
            enemy.facing = 1;
        }
        // Starting to walk from another status clears the direction before setState(1), so with
        // equal y the direction stays zero.
        if (enemy.status != 1) {
            enemy.setDirection((byte) 0, (byte) 0);
            enemy.setState(1);
        }
        if (target.posY < enemy.posY) {
            enemy.setDirection((byte) 0, (byte) -1);
        } else if (target.posY > enemy.posY) {
            enemy.setDirection((byte) 0, (byte) 1);
        }
    }

    private void setHeading(Player enemy, int dir) {
        // For example, a target at 50 and an enemy at 80 give heading -1, so dir 1 sets facing -1
        // (toward the target) and dir -1 sets facing 1 (away from it).
        heading = target.posX - enemy.posX > 0 ? (byte) 1 : -1;
        enemy.facing = dir * heading;
    }
}
