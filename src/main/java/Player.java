/*
 * Runs one fighter of the battle each tick: handleInput turns keys into walking or an attack while
 * standing or walking, and updateState advances whatever status is current. Attacks load a hit
 * entry through setAction, damage targets through game.battle.attack and can spawn projectiles or
 * bullets from the entry's spawn list. takeHit applies damage and knockback and moves the player
 * into status 3; from there they either stand up again or pass through status 8 to
 * game.battle.onPlayerDead. Movement for every status goes through moveAndClamp, which only
 * commits x and depth when game.battle.collider.isPathClear accepts the step. The fields status,
 * hitState, phase, subState and comboTimer are shared by all of these, and setState restarts the
 * animation counters whenever the status really changes.
 */
import engine.KeyInput;
import javax.microedition.lcdui.Image;

/**
 * Player-side fighter. status drives behaviour: 0 stand, 1 walk, 3 hit or down, 7 attack, 8 death.
 */
public final class Player extends Sprite {

    /**
     * One row per comboType, 12 bytes each. Column 0 set to -1 marks a free row, and matchCombo
     * grows the table when comboType is past its end.
     */
    private byte[][] comboTable = new byte[20][12];
    /**
     * setState writes this field. A request for state 4 is stored as 3, so status never holds 4
     * here.
     */
    int status;
    /**
     * setState sets this to 1 and clears it only when state 1 or 7 is entered again. When it is
     * still 1, the animation counters restart.
     */
    private int stateChanged;
    /**
     * setAction sets this to 5, and updateState lowers it by one on each tick outside status 7.
     * From 5 the window lasts through 0, and the next tick resets subState to 0, which ends the
     * chain.
     */
    private byte comboTimer = 0;
    /**
     * The value that battle.attack returned on the latest attack tick; 1 is treated as a landed
     * hit.
     */
    private int hitResult = 0;
    /**
     * 0 means not hit; otherwise it holds the state passed to takeHit (0, 1 or 2). It becomes 3
     * once a launched player is lying on the ground. takeHit refuses every hit while this is 2 or
     * 3.
     */
    private int hitState;
    /**
     * Set to 2 by takeHit and counted down by updateState in status 3.
     */
    private byte getUpTimer;
    /**
     * Set to 5 when status 8 starts, then counted down once per tick.
     */
    private byte deathTimer;
    /*
     * 横向移动
     */
    int stepX;
    /*
     * 垂直移动
     */
    int stepY;
    /*
     * 众多的状态帧
     */
    SpriteData[] frames;
    /**
     * Kept between 0 and 1000 by addRage, and lowered by 1000 when the special attack fires.
     */
    int rage = 0;
    int exp = 0;
    /*
     * 暴击
     */
    private int critChance = 0;
    /**
     * Base value that calcCrit adds the equipment and skill bonuses to.
     */
    int baseCrit = 0;
    /**
     * getMaxLife recomputes this only inside a battle and for kind 1 or below.
     */
    short maxLife;
    /*
     * 防御等级（升级系统）
     */
    int defense;
    /*
     * 闪避时从目标右侧绕过
     */
    boolean approachRight;


    public Player(GameScreen game, Image[] images, short[][][] boxData, byte seqData[][][], byte[][][] hitData, byte[][][] spawnData) {
        super(game, images, boxData, seqData, hitData, spawnData);
        // init runs getMaxLife, which also trims life to the maximum when a battle exists.
        init();
    }

    private void init() {
        //站立待机
        status = 0;
        tickCounter = 0;
        hitResult = 0;
        // Marks every combo row as free, so no earlier pattern is stored.
        clearCombo();
        getMaxLife();
    }

    /**
     * Only statuses 0 and 1 react to keys. The first branch that applies starts an action and
     * returns.
     */
    final void handleInput() {

        switch (status) {
            case 0:
                // Inside the combo window the next entry of phase 0 is requested. setAction wraps
                // it to 0 past the end, so with three entries, subState 2 becomes 3 and is reset
                // to 0.
                if (KeyInput.isPressed(262176) || KeyInput.isHeld(262176)) {
                    setState(7);
                    if (comboTimer > 0) {
                        subState++;
                    }
                    setAction((byte) 0, subState);
                    return;
                } else if ((state == 0) && (subState == hitSequences[phase].length - 1) && (KeyInput.isPressed(8) || KeyInput.isHeld(8))) {
                    setState(7);
                    setAction((byte) 1, (byte) 0);
                    return;
                } else if (KeyInput.isPressed(512) || KeyInput.isHeld(512)) {
                    // the special attack costs 1000 points
                    boolean flag = false;
                    // addRage caps rage at 1000, so this needs a full gauge. Without one the key is
                    // ignored and movement is handled.
                    if (rage >= 1000) {
                        rage -= 1000;
                        flag = true;
                    }
                    if (flag) {
                        setState(7);
                        setAction((byte) 2, (byte) 0);
                        return;
                    }
                }
                // Also reached when the special key is pressed with less than 1000 rage.
                handleMoveInput();
                return;
            // Walking allows the normal attack and the phase 1 follow-up, but not the special.
            case 1:
                if (KeyInput.isPressed(262176) || KeyInput.isHeld(262176)) {
                    setState(7);
                    if (comboTimer > 0) {
                        subState++;
                    }
                    setAction((byte) 0, subState);
                    return;
                } else if ((state == 0) && (subState == hitSequences[phase].length - 1) && (KeyInput.isPressed(8) || KeyInput.isHeld(8))) {
                    setState(7);
                    setAction((byte) 1, (byte) 0);
                    return;
                }
                handleMoveInput();
                return;
            default:
                return;
        }
    }

    /**
     * Advances one tick for the current status. Statuses without a case do nothing beyond the
     * combo timer at the end.
     */
    final void updateState() {
        switch (status) {
            case 0:
                /*
                 * standStill
                 *
                 * */
                weaponId = 0;
                handleMoveInput();
                // The idle animation loops by restarting its counters once it ends.
                if (finished) {
                    tickCounter = 0;
                    frameNo = 0;
                    finished = false;
                }
                break;
            case 1:
                /*
                 * walk
                 *
                 * */
                weaponId = 1;
                if (finished) {
                    tickCounter = 0;
                    frameNo = 0;
                    finished = false;
                }
                // Walking moves with the speeds that setState(1) loaded. Releasing the key is
                // detected in handleInput, not here.
                moveAndClamp();
                break;
            case 3:
                /*
                 * hit
                 *
                 * */
                weaponId = 0;
                switch (hitState) {
                    default:
                        break;
                    /*
                     * 1与2的区别
                     * 2带有后退的动作
                     * 1则没有，只是单纯的向后倒下
                     * */
                    case 1:
                    case 2:
                        // Once a launched player has stopped rising and is on the ground, they
                        // switch to lying (hitState 3) and slide with speed 5 slowing by 2.
                        if(jumpSpeed<=0&&yOffset<=0){
                            // Sequence 5 is the lying animation. The counters are reset so it
                            // starts from its first frame.
                            hitState = 3;
                            seqIndex = 5;
                            accelX = -2;
                            speedX = 5;
                            tickCounter = 0;
                            frameNo = 0;
                            finished = false;
                        }
                        break;
                }

                if(life<=0&&prevState!=0){
                    // This is set on every such tick of status 3, and death puts it back to 100.
                    super.game.frameDelay = 300;
                }
                // Short-circuit means getUpTimer drops only on grounded ticks after the animation
                // ends. Starting from 2, recovery happens on the fourth such tick.
                if (finished && yOffset<=0&&getUpTimer-- < 0) {
                    // status is set directly, not through setState, so the animation counters and
                    // motion values are left as they are.
                    if (life <= 0) {
                        if(prevState!=0){
                            java.lang.System.out.println("333333333333333333");
                        }
                        status = 8;
                        deathTimer = 5;
                    } else {
                        // setState(0) clears all motion, and hitState 0 lets takeHit accept hits
                        // again.
                        setState(0);
                        hitState = 0;
                    }

                }

                // In status 3, moveAndClamp applies the horizontal slide and the fall but skips
                // moving in depth.
                moveAndClamp();
                break;
            case 7:
                /*
                 * attack
                 *
                 * */
                weaponId = 2;
                // Java evaluates getDamage first, so for kind 1 or below attackPower is already
                // refreshed. With attackPower 50 a crit gives 50 + (500+1)/100 = 55, and no crit
                // gives 50 + 1/100 = 50.
                hitResult = super.game.battle.attack(this, getDamage() + (attackPower * rollCrit() + 1) / 100);
                if (super.role == 0 && hitResult == 1) {
                    // The rage gain depends on kind modulo 2, so kinds 0 and 2 share a value.
                    addRage(super.game.battle.rageTable[0][kind % 2]);
                }

                //攻击完成的状态
                if (finished) {
                    // On the last entry of phase 0, key 8 goes first and switches to phase 1.
                    if (super.role == 0 && phase == 0 && subState == hitSequences[phase].length - 1) {
                        if (KeyInput.isPressed(8) || KeyInput.isHeld(8)) {
                            setAction((byte) 1, (byte) 0);
                        } else if (comboTimer > 0) {
                            // The chain continues when subState has reached column 1 of the entry,
                            // while the attack key is held in phase 0, or when column 3 is 1. A
                            // step past the last entry wraps to entry 0 in setAction.
                            if (subState > hitSequences[phase][subState][1] - 1) {
                                setAction(phase, ++subState);
                            } else if ((super.role == 0) && KeyInput.isHeld(262176) && (phase == 0)) {
                                setAction(phase, ++subState);
                            } else if (hitSequences[phase][subState][3] == 1) {
                                setAction(phase, ++subState);
                            } else {
                                // With no reason to continue, the animation restarts and the
                                // player stands.
                                tickCounter = 0;
                                frameNo = 0;
                                finished = false;
                                setState(0);
                            }
                        } else {
                            // Outside the combo window only column 3 equal to 1 continues the
                            // chain on its own.
                            if (hitSequences[phase][subState][3] != 1) {
                                tickCounter = 0;
                                frameNo = 0;
                                finished = false;
                                setState(0);
                            } else {
                                setAction(phase, ++subState);
                            }
                        }
                    } else if (comboTimer > 0) {
                        if (subState > hitSequences[phase][subState][1] - 1) {
                            setAction(phase, ++subState);
                        } else if ((super.role == 0) && KeyInput.isHeld(262176) && (phase == 0)) {
                            setAction(phase, ++subState);
                        } else if (hitSequences[phase][subState][3] == 1) {
                            setAction(phase, ++subState);
                        } else {
                            tickCounter = 0;
                            frameNo = 0;
                            finished = false;
                            setState(0);
                        }
                    } else {
                        if (hitSequences[phase][subState][3] != 1) {
                            tickCounter = 0;
                            frameNo = 0;
                            finished = false;
                            setState(0);
                        } else {
                            setAction(phase, ++subState);
                        }
                    }
                }


                // FRAME_INDEX,FRAME_NO,TYPE_INDEX,frameindex,X,Y,Z,ANGLE

                if (spawnList != null) {
                    // A row fires only on the first tick of the frame named in column 3, so each
                    // row spawns at most once each time that frame is shown.
                    for (int ii = 0; ii < spawnList.length; ii++) {
                        byte weaponType = spawnList[ii][0];
                        byte protoIndex = spawnList[ii][1];
                        byte callframe = spawnList[ii][2];
                        byte spawnFrame = spawnList[ii][3];
                        byte modifiedPositionX = spawnList[ii][4];
                        byte modifiedPositionY = spawnList[ii][5];
                        byte modifiedPositionZ = spawnList[ii][6];
                        byte angle = spawnList[ii][7];

                        // The offsets are mirrored by facing only along x. For example posX 100
                        // with facing -1 and offset 12 gives x 88, while the y offset is added to
                        // the height and the z offset to the depth.
                        if (tickCounter == 0 && spawnFrame == frameNo) {
                            java.lang.System.out.println("framedelaycounter = " + tickCounter + "getFO callframe =  " + spawnFrame + " this.actionframeindex = " + frameNo + " putliccounter = " + GameScreen.frameTick);
                            if (weaponType == 4) {
                                // Type 4 is spawned moving against the player's facing and has no
                                // owner. Type 3 is a bullet owned by this player, so it deals this
                                // player's damage.
                                this.game.battle.spawnProjectile(protoIndex, super.posX + super.facing * modifiedPositionX, super.yOffset + modifiedPositionY, super.posY + modifiedPositionZ, angle, (byte) (-1 * super.facing), callframe, 0);
                            } else if (weaponType == 3) {
                                int x = (super.posX + super.facing * modifiedPositionX);
                                int y = (super.yOffset + modifiedPositionY);
                                int z = (super.posY + modifiedPositionZ);
                                this.game.battle.spawnPlayerBullet(this, protoIndex, x, y, z, angle, callframe);
                            }
                        }
                    }
                }

                moveAndClamp();

                break;
            // Starting from 5, the ticks go 4 hidden, 3 shown, 2 hidden, 1 shown and 0 hidden. The
            // player is then removed in the same way a Bullet is recycled, with nextState -1.
            case 8:
                /*
                 * death
                 *
                 * */
                weaponId = 0;
                deathTimer--;
                hidden = (deathTimer) % 2 <= 0;
                if (deathTimer <= 0) {
                    if(prevState!=0){
                        java.lang.System.out.println("dead over ");
                    }
                    nextState = -1;
                    setState(0);
                    hitState = 0;
                    super.game.frameDelay = 100;
                    // This runs after the reset, so the battle sees the player standing with
                    // hitState 0.
                    super.game.battle.onPlayerDead(this);
                }
                break;
            default:
                break;
        }

        // Attacking keeps the combo window open, and it only shrinks during other statuses.
        if (status != 7) {
            comboTimer--;
            if (comboTimer < 0) {
                comboTimer = 0;
                subState = 0;
            }
        }

    }

    /**
     * Applies the motion values for the new status. Entering 1 or 7 again keeps the running
     * animation, while any other entry restarts it.
     */
    final void setState(int state) {
        stateChanged = 1;
        switch (state) {
            // Standing clears every speed, direction and acceleration, so no earlier slide
            // continues.
            case 0:
                speedX = 0;
                startSpeedX = 0;
                dirX = 0;
                accelX = 0;
                jumpSpeed = 0;
                startJumpSpeed = 0;
                dirY = 0;
                gravity = 0;
                speedY = 0;
                startSpeedY = 0;
                accelY = 0;
                seqIndex = 0;
                status = state;
                break;
            case 1:
                if(state==this.status){
                    stateChanged = 0;
                }
                // This uses the dirX that setDirection stored before the call, together with the
                // walk speeds.
                setHorizontalMove(dirX,walkSpeedX,0);

                speedY = walkSpeedY;
                startSpeedY = walkSpeedY;
                accelY = 0;
                seqIndex = 1;
                status = state;


                break;
            case 2:
                status = state;
                break;
            case 3:
                // While status is 4, this request is ignored.
                if (status != 4) {
                    dirX = 0;
                    dirY = 0;
                    status = state;
                    seqIndex = 3;
                }
                break;
            case 4:
                // A heavier hit is still status 3, told apart only by sequence 4.
                status = 3;
                seqIndex = 4;
                break;
            case 7:
                if (state == this.status) {
                    stateChanged = 0;
                }
                dirX = 0;
                dirY = 0;
                status = state;
                break;
            default:
                break;
        }
        if (stateChanged == 1) {
            tickCounter = 0;
            frameNo = 0;
            finished = false;
        }
    }

    /**
     * baseDamage holds the base that getDamage adds bonuses to.
     */
    final void setBaseDamage(int base) {
        // attackPower mirrors the base until getDamage recomputes it for kind 1 or below.
        this.baseDamage = base;
        attackPower = base;
    }

    /**
     * Loads one entry from hitSequences. It opens the combo window, selects the animation from
     * column 1, applies columns 5 and 6 as an instant shift clamped to the view, tries one motion
     * step, and then loads speeds and the spawn list.
     */
    final void setAction(byte new_phase, byte new_sub) {

        weaponId = 2;
        comboTimer = 5;
        stepX = 0;
        // An index past the last entry wraps to 0. With 4 entries, new_sub 4 becomes 0.
        subState = (new_sub > hitSequences[new_phase].length - 1 ? 0 : new_sub);

        // Changing phase always starts at entry 0, whatever new_sub was.
        if (phase != new_phase) {
            subState = 0;
        }
        phase = new_phase;
        // state is 0 for phase 0 and 1 for any other phase. handleInput reads it to allow the key
        // 8 follow-up.
        state = (phase > 0 ? (byte) 1 : (byte) 0);
        frameNo = 0;
        tickCounter = 0;
        finished = false;
        //animation
        seqIndex = hitSequences[phase][subState][1];
        // The first frame of the new sequence sets the box frame right away, before any tick runs.
        boxFrame = sequences[seqIndex][frameNo][0];
        //position
        byte dx = hitSequences[phase][subState][5];
        byte dy = hitSequences[phase][subState][6];
        // The pre-step position is saved here because moveAndClamp overwrites boundX and
        // boundY.
        boundX = posX;
        boundY = posY;
        // dx is mirrored by facing, so dx 8 with facing -1 moves 8 to the left.
        posX += (facing * dx);
        posY += dy;
        posX = (short) (posX > (TileMap.cameraX + TileMap.viewWidth - 2) ? (TileMap.cameraX + TileMap.viewWidth - 2) : posX);
        posX = (posX < TileMap.cameraX ? TileMap.cameraX : posX);
        posY = (posY > (TileMap.cameraY + TileMap.viewHeight - 2) ? (TileMap.cameraY + TileMap.viewHeight - 2) : posY);
        // Depth is kept between 30 and two units inside the lower edge of the view.
        posY = (posY < 30 ? 30 : posY);
        int oldX = this.boundX;
        int oldY = this.boundY;
        // moveAndClamp leaves x and depth alone when the path is blocked, so the clamped shift is
        // undone by restoring the saved position. yOffset keeps the new height either way.
        if (moveAndClamp()==false) {
            java.lang.System.out.println(" setDPositon error ");
            posX = oldX;
            posY = oldY;
        }
        // stepX and stepY record the displacement that actually happened.
        stepX = Math.abs(posX - oldX);
        stepY = Math.abs(posY - oldY);

        // The sign of column 7 picks forward or backward relative to facing, and its size is the
        // horizontal speed; column 10 gives the speed's change. Columns 8 and 11 give vertical
        // speed and gravity.
        if (hitSequences[phase][subState][7] > 0) {
            // When column 7 is 0, dirX keeps its previous value.
            dirX = this.facing;
        } else if (hitSequences[phase][subState][7] < 0) {
            dirX = -1 * facing;
        }
        setHorizontalMove(dirX, Math.abs(hitSequences[phase][subState][7]), hitSequences[phase][subState][10]);
        setVerticalMove(hitSequences[phase][subState][8], hitSequences[phase][subState][11]);
        // Column 0 selects a row of spawnLists, and -1 means the entry spawns nothing.
        byte frameSet = hitSequences[phase][subState][0];
        if (frameSet != -1) {
            spawnList = super.spawnLists[frameSet];
        } else {
            spawnList = null;
        }
    }

    final int getDamage() {
        // Above kind 1, rollCrit always returns 0, so this yields baseDamage plus (0+1)/100, which
        // is baseDamage.
        if (super.kind > 1) {
            return baseDamage + (baseDamage * rollCrit() + 1) / 100;
        } else {
            // This writes attackPower as a side effect, and the status 7 crit term reads it.
            attackPower = baseDamage + super.game.battle.getEquipBonus(1) + super.game.battle.getSkillBonus(1);
            return attackPower;
        }
    }

    /**
     * Returns false and takes no damage while the player is already knocked back or lying.
     * Otherwise life drops and can't go below 0, and the reaction is chosen from the incoming
     * state and the current hitState.
     */
    final boolean takeHit(int state, int dir, int damage) {
        if (hitState == 3 || hitState == 2) {
            return false;
        }
        life -= damage;
        life = life <= 0 ? 0 : life;
        switch (state) {
            case 0:
                switch (hitState) {
                    case 1:
                        // A player already in the air is turned into a knockback: 13 up with
                        // gravity -9, and a slide of 37 that slows by 9 each tick.
                        if (jumpSpeed < 0) {
                            jumpSpeed += 24;
                        }
                        frameNo = 1;
                        setState(4);
                        setVerticalMove(13, -9);
                        setHorizontalMove(dir, 37, -9);
                        hitState = 2;
                        break;
                    default:
                        if (life <= 0) {
                            // A light hit that empties life becomes a knockdown with no extra
                            // damage. That nested call already applies the facing, timer and rage
                            // below.
                            takeHit(2, dir, 0);
                            return true;
                        } else {
                            setState(3);
                            setHorizontalMove(dir, 10, -3);
                            hitState = state;
                        }
                        break;
                    case 2:
                    case 3:
                        return false;
                }
                break;
            case 1:
                switch (hitState) {
                    case 2:
                    case 3:
                        return false;
                    case 1:
                        // The launch stacks on the current vertical speed. A falling speed of -6
                        // becomes 18 and then 33, and setDirection stops any horizontal drift.
                        if (jumpSpeed < 0) {
                            jumpSpeed += 24;
                        }
                        setVerticalMove(jumpSpeed + 15, -10);
                        setDirection((byte) 0, (byte) 0);
                        break;
                    default:
                        setState(4);
                        // With gravity -10 the heights go 24, 38, 42, 36, 20 and then 0, where the
                        // landing check of status 3 turns it into lying.
                        setVerticalMove(24, -10);
                        hitState = state;
                }
                break;
            case 2:
                switch (hitState) {
                    case 2:
                    case 3:
                        return false;
                    default:
                        setVerticalMove(13, -9);
                        setHorizontalMove(dir, 37, -9);
                        setState(4);
                        hitState = state;
                }
                break;
        }
        // The player turns to face against the push direction, toward where the hit came from.
        facing = dir * -1;
        getUpTimer = 2;
        if (super.role == 0) {
            // This row is indexed by the full kind, not by kind modulo 2 as in status 7.
            addRage(super.game.battle.rageTable[1][kind]);
        }

        return true;
    }

    /**
     * Outside status 3 the table is cleared first, so a stored row can only match while the player
     * is in status 3. After a store, the row's column 3 is cut to 0 when positive, so the next
     * matching call in status 3 returns false.
     */
    final boolean matchCombo(byte comboType, byte[] comboData) {
        if (this.status == 7 && this.subState > 0) {
            return false;
        }
        if (this.status != 3) {
            clearCombo();
        }
        // idx id左右 几连击 时间差 攻击区域编号
        if (comboType < this.comboTable.length) {
            // A row matches when it is in use and columns 1, 2 and 4 are equal to those of the
            // incoming data.
            if (comboTable[comboType][0] != -1 && comboData[1] == comboTable[comboType][1] && comboData[2] == comboTable[comboType][2] && comboData[4] == comboTable[comboType][4]) {
                if (comboTable[comboType][3] - 1 <= 0) {
                    return false;
                }
                if (comboTable[comboType][3] - 1 > 0 && comboData[6] - comboTable[comboType][6] != comboData[5]) {
                    return false;
                }
            } else {
                System.arraycopy(comboData, 0, comboTable[comboType], 0, comboData.length);
            }
        } else {
            // The new table has comboType + 1 rows. Old rows are copied in by reference, and the
            // new row receives the data.
            byte[][] atmp = new byte[comboType + 1][comboData.length];
            System.arraycopy(comboData, 0, atmp[comboType], 0, comboData.length);
            for (int ii = 0; ii < comboTable.length; ii++) {
                atmp[ii] = comboTable[ii];
            }
            comboTable = atmp;
        }
        // A positive count becomes 0, while 0 or a negative value is kept. Stored 3 becomes 0.
        comboTable[comboType][3] = -comboTable[comboType][3] < 0 ? (byte) 0 : comboTable[comboType][3];
        return true;
    }

    private void clearCombo() {
        for (int i = 0; i < comboTable.length; i++) {
            comboTable[i][0] = -1;
        }
    }

    /**
     * Also clears stepX, so the next recorded step starts from zero.
     */
    final void setDirection(byte ref_x, byte ref_y) {
        this.dirY = ref_y;
        this.dirX = ref_x;
        stepX = 0;
    }

    /**
     * speedX is the current speed, startSpeedX keeps the starting speed, and accelX is added to
     * the speed every tick.
     */
    private void setHorizontalMove(int dirX, int speed, int accel) {
        speedX = speed;
        startSpeedX = speed;
        this.dirX = dirX;
        accelX = accel;
    }

    /**
     * jumpSpeed is the vertical speed, startJumpSpeed keeps its start, and gravity is added to it
     * every tick.
     */
    private void setVerticalMove(int jumpSpeed, int gravity) {
        this.jumpSpeed = jumpSpeed;
        startJumpSpeed = jumpSpeed;
        this.gravity = gravity;
    }

    /**
     * Returns true if input changed the state. It is active only for role 0 while dialogActive is
     * set. Releasing the held direction stands the player first, so turning passes through
     * standing for one tick.
     */
    private boolean handleMoveInput() {
        if (super.role == 0 && GameScreen.dialogActive) {
            if (dirX == -1 && !KeyInput.isHeld(16400)) {
                setState(0);
                return true;
            } else if (dirX == 1 && !KeyInput.isHeld(32832)) {
                setState(0);
                return true;
            } else if (dirY == -1 && !KeyInput.isHeld(4100)) {
                setState(0);
                return true;
            } else if (dirY == 1 && !KeyInput.isHeld(8448)) {
                setState(0);
                return true;
            } else if (KeyInput.isPressed(16400) | KeyInput.isHeld(16400)) {
                // Only horizontal keys change facing; walking up or down keeps the current facing.
                setDirection((byte) -1, (byte) 0);
                facing = -1;
                setState(1);
                return true;
            } else if (KeyInput.isPressed(32832) | KeyInput.isHeld(32832)) {
                setDirection((byte) 1, (byte) 0);
                facing = 1;
                setState(1);
                return true;
            } else if (KeyInput.isPressed(4100) | KeyInput.isHeld(4100)) {
                setDirection((byte) 0, (byte) -1);
                setState(1);
                return true;
            } else if (KeyInput.isPressed(8448) | KeyInput.isHeld(8448)) {
                setDirection((byte) 0, (byte) 1);
                setState(1);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Computes one step into boundX, boundHeight and boundY and clamps them. Height is always
     * committed, but x and depth are committed only when the collider accepts the step. Returns
     * whether the step was taken.
     */
    private boolean moveAndClamp() {

        //绝对X Y坐标
        boundX = posX;
        boundHeight = yOffset;
        boundY = posY;

        if (super.role == 0 && dirX != 0) {
            // stepX records the speed before the acceleration is applied this tick.
            stepX = speedX;
        }

        if (dirX != 0) {
            speedX += accelX;
            if (accelX < 0) {
                speedX = (speedX < 0 ? 0 : speedX);
            }
            // With dirX -1, speedX 6 and accelX -2, the speed becomes 4 and x drops by 4.
            boundX += (dirX * speedX);

            // Role 0 is kept inside the camera view; other roles are kept inside the map.
            if (super.role == 0) {
                boundX = (short) (boundX > (TileMap.cameraX + TileMap.viewWidth - 2) ? (TileMap.cameraX + TileMap.viewWidth - 2) : boundX);
                boundX = (boundX < TileMap.cameraX ? TileMap.cameraX : boundX);
            } else {
                boundX = (short) (boundX > (TileMap.mapSize[0] - 2) ? (TileMap.mapSize[0] - 2) : boundX);
                boundX = (boundX < 0 ? 0 : boundX);
            }
        }

        /*
         * 上下移动与跳锋
         */
        if (dirY != 0 && status != 4 && status != 3 && status != 8) {
            speedY += accelY;
            boundY += (dirY * speedY);
            if (super.role == 0) {
                boundY = boundY > (TileMap.cameraY + TileMap.viewHeight - 2) ? (TileMap.cameraY + TileMap.viewHeight - 2) : boundY;
                boundY = boundY < 30 ? 30 : boundY;

                stepY = speedY;
            } else {
                boundY = boundY > (TileMap.mapSize[1] - 2) ? (TileMap.mapSize[1] - 2) : boundY;
                boundY = boundY < 0 ? 0 : boundY;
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
        // The height is stored even when the collider then rejects the move.
        yOffset = boundHeight;

        if (super.game.battle.collider.isPathClear(this)) {
            posX = boundX;
            posY = boundY;
            if (super.role == 0 && status != 8) {
                super.game.battle.onPlayerMoved(this);
            }
            return true;
        } else {
            // A rejected step clears aiState and stepCount.
            aiState = 0;
            stepCount = 0;
            return false;
        }
    }

    /**
     * Each call appends one SpriteData, so the array grows by exactly one. The first call creates
     * it with length 1.
     */
    final void loadFrames(Image[] images, short[][][] boxData, byte[][][] seqData, byte[][][] hitData, byte[][][] spawnData) {
        if (frames == null) {
            frames = new SpriteData[1];
            frames[0] = new SpriteData(this, images, boxData, seqData, hitData, spawnData);
        } else {
            SpriteData[] atmp = new SpriteData[frames.length + 1];
            for (int i = 0; i < frames.length; i++) {
                atmp[i] = frames[i];
            }
            atmp[atmp.length - 1] = new SpriteData(this, images, boxData, seqData, hitData, spawnData);
            frames = atmp;
        }
    }

    final void addRage(int expGain) {
        // Adds the amount and caps the total at 1000. Rage 950 plus 80 gives 1000.
        rage = (rage + expGain) > 1000 ? 1000 : (rage + expGain);
    }

    private int rollCrit() {
        // Only kinds 0 and 1 can land a crit, and calcCrit is evaluated fresh on every roll.
        if (super.kind < 2) {
            critChance = calcCrit();
            java.lang.System.out.println(" getBaoJi baoji = " + critChance);
            // The roll is 0 to 99, so critChance 25 gives a 25% chance, and 100 or more always
            // crits. The 10 scales attackPower in the state 7 damage formula.
            if (critChance > Math.abs(super.game.random.nextInt() % 100)) {
                return 10;
            }
         }
        return 0;
    }

    final int calcCrit() {
        // Also stored in critChance, which rollCrit compares against the roll.
        critChance = baseCrit + game.battle.getEquipBonus(2) + game.battle.getSkillBonus(2);
        return critChance;
    }

    /**
     * Leaves exp unchanged when it is short.
     */
    final boolean spendExp(int cost) {
        // Spends only when exp covers the whole cost.
        if (exp < cost) {
            return false;
        } else {
            exp -= cost;
            return true;
        }
    }

    final void gainExp(int addExt) {
        java.lang.System.out.println("添加经验！ " + addExt);
        // Gains double once purchaseCounts[4] reaches itemLimits[4]. The sum is added to exp, and
        // sums above 100000 become 99999.
        addExt = ((GameScreen.purchaseCounts)[4] < (game.itemLimits)[4] ? addExt : addExt << 1);
        // 99990 plus 20 gives 100010, which becomes 99999, while a sum of exactly 100000 is kept.
        exp = (exp + addExt) > 100000 ? 99999 : (exp + addExt);
    }

    final void heal(int i){
        getMaxLife();
        // Sets life to the given value instead of adding to it, capped at the refreshed maximum:
        // heal(500) with maxLife 300 leaves 300.
        life = (i>maxLife?maxLife:i);
    }

    /**
     * Equipment and skill bonuses apply only in a battle with kind 1 or below. Current life is
     * trimmed to the new maximum.
     */
    final int getMaxLife(){
        // Outside a battle, or for kind above 1, this returns baseMaxLife and leaves both maxLife
        // and life unchanged.
        if(super.game.battle!=null&&super.kind<=1){
            maxLife = (short)(baseMaxLife + game.battle.getEquipBonus(0) + game.battle.getSkillBonus(0));
            life = (life>maxLife?maxLife:life);
            return maxLife;
        }
        return baseMaxLife;
    }

    final int getLifePercent(){
        // Integer division rounds down: 37 life out of 120 gives 3700 / 120 = 30.
        return life*100/getMaxLife();
    }

}
