/**
 * Runs one fighter of a two-fighter match: a state machine driven by bytecode, hit resolution,
 * scoring, movement physics, key input and a decision tree that plays a locked fighter. Each tick,
 * update runs the current state's entry or per-tick script through runScript, applies any hit that
 * tryAction recorded in actionMask (through attack or specialAttack), then moves the fighter with
 * updatePhysics. setState runs the old state's exit script and clears the per-state fields. The
 * byte input flags (nearLeft, canRush and the rest) are filled by updateSensors from keys, by
 * decideAi and updateAi, or by checkTile and checkHint, and are read by the script conditions in
 * evalConditions. The two instances point at each other through opponent and share scores, frame
 * counter, camera, duel and flash state held in static AssetPak fields.
 */
public final class Fighter {
    /**
     * Scratch registers shared by many methods as loop counters and temporaries; any call may
     * overwrite them, so no method can rely on one keeping its value across a call into another.
     */
    public int scratchA;
    public int scratchB;
    public int scratchC;
    /**
     * Despite its name, this field also holds a color in drawPrompt and the vertical distance in
     * checkHit.
     */
    public int overlapY;
    public int scratchD;
    public int scratchE;
    /**
     * Static, so both fighters share it. Script opcode 3 sets it on entry to stateVars[17]; while
     * it is set, awardKill stores its popup in penaltyDeferred instead of showing it, and setState
     * shows that popup when the fighter leaves stateVars[17].
     */
    public static boolean penaltyPending = false;
    public static boolean penaltyDeferred = false;
    /**
     * Default key masks, the same values that setSizeTier assigns for tier 0. updateSensors tests
     * them against AssetPak.keysDown, and they are also the codes kept in recentKeys and
     * textChars, so prompt matching compares mask values directly.
     */
    public int maskLeft = 2048;
    public int maskRight = 8192;
    public int maskUp = 512;
    public int maskDown = 256;
    public int maskAttackA = 1024;
    public int maskAttackB = 32768;
    public int maskJump = 16384;
    public int maskGuard = 65536;
    public int maskSpecial = 4096;
    public int maskSkill = 131072;
    public int maskAll = 262144;
    /**
     * True only on an update where updateSensors pushed a new entry into recentKeys; script opcode
     * 37 judges a prompt entry only on such a tick, so one held key counts once.
     */
    public boolean wasHit = false;
    /**
     * The tier last given to setSizeTier. Any nonzero tier turns off the fixed pad-bit fallback in
     * updateSensors.
     */
    public int stateType = 0;
    /**
     * Input flags, each 0 or 1. updateSensors sets them from keys, the decision-tree leaves in
     * updateAi set one of them by a random roll, and checkTile or checkHint set them directly.
     * evalConditions and resolveChase read them; update, setState and reset clear them.
     */
    public byte nearLeft;
    public byte nearRight;
    public byte nearUp;
    public byte nearDown;
    public byte canHeal;
    public byte canDash;
    public byte canTaunt;
    public byte canBlock;
    public byte canRush;
    public byte canAttackRange;
    public byte canSpin;
    /**
     * Becomes 1 when accumulated damage passes 50 inside the 100-frame window kept by attack, or
     * when opcode 51 sets it. While nonzero, tryAction skips the counter check, and condition bit
     * 4 is true outside isIntro.
     */
    public int pendingKnock;
    /**
     * Set by updateSensors to 1 or -1 on a double tap of the same direction within 900 clock
     * units, or by the AI leaves in nodes 19 and 29. Condition bits 25 and 26 read it.
     */
    public int sideStep;
    public int pendingAction;
    public int dashPhase;
    /**
     * Node 5 of the decision tree sets it to 1 and shouldAbort consumes that as a counter; update
     * clears it every tick. Condition bit 23 tests for the value 2.
     */
    public int turnResult;
    public int actionTicks;
    public int bonusCount;
    /**
     * 1 after attack and 2 after specialAttack. setState may record it into comboHistory and then
     * always clears it; condition bits 8 and 9 test whether it is nonzero.
     */
    public int lastOutcome;
    /**
     * Duel result: 1 or -1 after a round, 2 or -2 after the third round (the higher stepCount gets
     * 2; a tie gives both -2). Condition bits 65 to 69 test it, and setState resets it to 0.
     */
    public int moveDirection;
    public int attackCount;
    public int teamSide;
    /**
     * The opponent animator's lastFrame at the last hit applied, so update applies at most one hit
     * per opponent animation frame. drawAt clears the opponent's copy when this fighter's
     * animation is on frame 0.
     */
    public int lastTileId;
    /**
     * Newest-first history of five input changes; index 0 is the newest and 0 marks a release. The
     * matching recentTimes entries hold AssetPak.clock at each change and feed the double-tap
     * tests and shouldAbort's time limit.
     */
    public int[] recentKeys = new int[5];
    public long[] recentTimes = new long[5];
    /**
     * When set, shouldAbort asks the decision tree instead of reading key history, update clears
     * the input flags each tick, and startCharge gives this fighter the chaseLimit used by
     * finishCharge.
     */
    public boolean isLocked = false;
    /**
     * When true, update clears a locked fighter's input flags on its next tick. Leaves that set it
     * false keep their chosen flag until aiWait counts down to 0.
     */
    public boolean actionReady = false;
    /**
     * Current node of updateAi; decideAi keeps stepping while it is 0 or more and stops when a
     * node sets it to -1.
     */
    public int aiNode = -1;
    /**
     * Number of decideAi calls to skip before the tree is walked again; -1 means walk on the next
     * call.
     */
    public int aiWait = -1;
    /**
     * Chooses the root node in decideAi (0 to 7). Opcode 7 sets it, and shouldAbort uses 6 and 7
     * for its counter decisions.
     */
    public int aiMode = 0;
    /**
     * Added to each leaf's base chance; for example aiBias 10 with a base of 35 sets the flag when
     * randomRange(0, 100) returns below 45.
     */
    public int aiBias = 0;
    /**
     * Write index into the 16-entry ring comboHistory; setState wraps it from 15 to 0 and caps
     * comboCount at 16.
     */
    public int comboHead = 0;
    public int comboCount = 0;
    public int[] comboHistory = new int[16];
    public boolean facingLeft = false;
    /**
     * Screen-style coordinates: posY 168 is the ground and smaller values are higher, so the code
     * treats posY below 163 as airborne and below 168 as in the air for gravity.
     */
    public int posX;
    public int posY;
    /**
     * Horizontal speed added to posX each tick; vertVelocity is upward speed that updatePhysics
     * subtracts from posY and then reduces by 3 each airborne tick.
     */
    public int pushSpeed;
    public int vertVelocity;
    /**
     * Set after an update that runs the entry script and cleared after one that runs the per-tick
     * script; condition bit 14 reads it.
     */
    public boolean idleReady = true;
    /**
     * Row of stateTable for the current state. stateVars holds the ids of states that Java code
     * switches to by index (for example stateVars[5] or stateVars[13]), plus any value written by
     * opcode 2.
     */
    public int stateId = 0;
    public int stateFlags = 0;
    public int stance = 0;
    public int[] stateVars = new int[21];
    /**
     * This fighter's animator: checkHit uses its points as attack boxes and its rects as the boxes
     * that can be hit.
     */
    public SpriteAnimator arena = null;
    public Fighter opponent;
    /**
     * Set by opcode 10 and reduced by one each update while it is 0 or more, so it rests at -1.
     * drawPrompt sizes its timer bar from it and condition bits 1, 2 and 60 test it.
     */
    public int hitWindow = 0;
    /**
     * Frame at which finishCharge makes this locked fighter win the duel round; startCharge sets
     * it two frames before the deadline.
     */
    public int chaseLimit = 0;
    public int slot;
    /**
     * Pending hit built by tryAction: bits 0 to 2 hold the move strength 1 to 4, bit 3 the
     * vertical side from checkHit, bit 4 this fighter airborne, bit 5 copied from the attack kind,
     * bit 7 the opponent airborne. attack also reads bit 6. update applies it and then clears it.
     */
    public int actionMask;
    /**
     * Damage taken during the current hold sequence of opcode 43; opcode 16 resets the opponent's
     * before putting it into stateVars[16].
     */
    public int holdDamage;
    /**
     * Meter from 0 to 100 that hits fill and opcode 35 drains into chargeLevel; -1 is a transient
     * marker from opcode 35 that update turns back into 0.
     */
    public int chargeMeter = 0;
    /**
     * -1 when no charge is in progress; opcode 35 moves meter into it and condition bits 51 to 58
     * compare it with 25, 50 and 100.
     */
    public int chargeLevel = -1;
    /**
     * Starts at 100 and is lowered by attack, specialAttack and opcode 43; reset does not restore
     * it.
     */
    public int health = 100;
    public int stamina = 50;
    /**
     * Duel score: a round winner gains 3 and the loser 1, and after the third round the higher
     * total decides moveDirection.
     */
    public int stepCount;
    /**
     * Index into the AssetPak moveFlags, hitTimers and hitDelays arrays for an object tied to this
     * fighter, or -1. tryAction clears that entry and frees the slot; opcode 43 ends a hold early
     * only when the holder's value is -1.
     */
    public int lockedSlot = -1;
    /**
     * Values set by opcode 15 in the attacker's script. On a hit, update copies the attacker's
     * pair into the victim's spriteIds, and opcode 44 adds one of them to the animator's
     * frameTicks.
     */
    public byte[] rawParams = new byte[2];
    public byte[] spriteIds = new byte[2];
    /**
     * Per-fighter switches and amounts: [0] enables the stamina guard, [1] enables attackAdvance,
     * [2] is the damage of each hold step in opcode 43, [3] is the hold damage limit.
     */
    public byte[] abilityFlags;
    /**
     * Damage of this fighter's moves by index 0 to 3; attack and specialAttack read the attacker's
     * table through opponent.
     */
    public byte[] moveCost;
    /**
     * Push speeds by move: column 0 for specialAttack, column 1 for attack.
     */
    public byte[][] moveTable;
    /**
     * Base percent chance for each decision-tree leaf, indexed 0 to 12; aiBias is added to it.
     */
    public byte[] probabilities;
    /**
     * One-shot switches: attack clears canAttack through attackAdvance and canGuard through
     * exhaust, so each of those effects fires at most once until reset(true).
     */
    public boolean canAttack = true;
    public boolean canGuard = true;
    public boolean turnDone = false;
    /**
     * Hits landed by this fighter in the current combo: attack raises the attacker's count and
     * opcode 46 in the victim's script pays the bonus and clears it.
     */
    public int comboTicks = 0;
    public int cooldown = 0;
    public int lastDamage = 0;
    /**
     * nextTrigger is the frame until which further hits keep adding to accumulator; each hit moves
     * it 100 frames ahead.
     */
    public int nextTrigger = 0;
    public int accumulator = 0;
    /**
     * Points per hit by move index 0 to 3, paid to the attacker outside isIntro.
     */
    public static int[] attackBonus = {30, 90, 150, 210};
    /**
     * Contact point of the latest hit; update zeroes these fields each tick except in
     * stateVars[13].
     */
    public int hitX;
    public int hitY;
    public int hitSourceX;
    public int hitCenterY;
    /**
     * Set by tryAction when the hit arrives at chargeLevel 100; the next setDisplay cancels its
     * flash and clears it.
     */
    public boolean comboReset = false;
    private int charCount = 0;
    /**
     * Prompt result: 1 when the newest key matched the selected entry and -1 when it did not;
     * opcode 53 can set it directly. Condition bits 18 and 19 read its sign.
     */
    public int highlight = 0;
    /**
     * Key masks of the current prompt, built by setText; charCount holds how many are used.
     */
    public int[] textChars = new int[10];
    /**
     * Index of the prompt entry being judged, or -1 when no prompt is shown.
     */
    public int selectedIndex = -1;
    /**
     * While true, updatePhysics returns at once, so position and speeds hold still.
     */
    public boolean isFrozen = false;
    /**
     * Limits the shove a falling fighter gives a grounded opponent to once per jump; updatePhysics
     * clears it on landing.
     */
    public boolean pushedFlag = false;
    /**
     * While true, applyPush does nothing; updatePhysics clears it once the grounded fighter's
     * pushSpeed decays to 0.
     */
    public boolean knockedBack = false;
    /**
     * Script code for all states. Each stateTable row is {start offset, entry length, per-tick
     * length, exit length}, and the three sections lie back to back.
     */
    public byte[] bytecode;
    public short[][] stateTable;
    public int pc = 0;
    /**
     * Script section to run: 0 entry, 1 per tick, 2 exit.
     */
    public int phase = 0;
    /**
     * Up to seven 16-bit arguments decoded by readOperands; opcodes use at most five.
     */
    public int[] operands = new int[7];
    public int[] stateBits = new int[3];
    /**
     * 2 after a quick double tap of up (only from 0); condition bit 30 turns 2 into 1, and testing
     * bit 21 resets it to 0.
     */
    public int aiStage = 0;

    /**
     * Each fighter owns its own animator; opponent, bytecode, stateTable and the byte tables are
     * left null here and must be assigned before update or the hit handlers run, since both
     * dereference them.
     */
    public Fighter() {
        this.arena = new SpriteAnimator();
    }

    /**
     * Starts horizontal and optional upward motion. A positive speed moves right when facingLeft
     * is set and left otherwise; calls are ignored while knockedBack, so a shoved fighter cannot
     * be pushed again until it settles.
     */
    public void applyPush(int speed, int velocity) {
        if (this.knockedBack) {
            return;
        }
        this.pushSpeed = speed;
        if (!this.facingLeft) {
            this.pushSpeed *= -1;
        }
        this.vertVelocity = velocity;
        // Raising posY by one pixel off 168 is what puts the fighter in updatePhysics' airborne
        // branch; without it a grounded fighter would never apply vertVelocity.
        if (velocity > 0) {
            this.posY--;
        }
    }

    /**
     * Awards the opponent a one-time 450 points per turn. opponent.turnDone stays set until
     * reset(true), so repeated calls score nothing more. No points are given in the basic lessons or after
     * this fighter's own turn is done.
     */
    public void awardKill() {
        if (!this.opponent.turnDone) {
            this.opponent.turnDone = true;
            if (!this.turnDone && !AssetPak.isIntro) {
                // While stateVars[17] is active the popup waits in penaltyDeferred, and setState
                // shows it when that state ends; the points are paid either way.
                if (!penaltyPending) {
                    AssetPak.showPopup(this.opponent.slot, 66);
                } else {
                    penaltyDeferred = true;
                }
                AssetPak.scores[this.opponent.slot] += 450;
                AssetPak.bonusPoints[this.opponent.slot] += 450;
                AssetPak.dirtyFlags |= 256;
            }
        }
    }

    /**
     * Applies a hit this fighter received in an ordinary state: damage comes from the attacker's
     * moveCost, the attacker gains points, combo count and charge, this fighter loses health and
     * maybe stamina, both may be pushed, and a hit-reaction state is chosen. For example
     * actionMask 0x03 gives move 2, so damage is opponent.moveCost[2] and the attacker gets 150
     * points. update calls it only when actionMask is set and state flag 1 allows hits.
     */
    public void attack() {
        // actionMask & 7 must be 1 to 4 so that move indexes the four-entry attackBonus and the
        // move tables.
        int move = (actionMask & 7) - 1;
        this.opponent.comboTicks++;
        this.opponent.lastOutcome = 1;
        this.opponent.lastDamage = this.opponent.moveCost[move];
        // The attacker's comboTicks has just been raised, so the popup appears from the second hit
        // of a combo on.
        if (this.opponent.comboTicks >= 2) {
            AssetPak.showPopup(this.opponent.slot, 68);
        }
        // awardKill runs before the per-hit points, so the first hit of a turn pays 450 plus
        // attackBonus[move].
        awardKill();
        if (!AssetPak.isIntro) {
            AssetPak.scores[this.opponent.slot] += attackBonus[move];
            AssetPak.bonusPoints[this.opponent.slot] += attackBonus[move];
            AssetPak.dirtyFlags |= 256;
        }
        // Sound choice: strengths 1 and 2 outside stateVars[13] play sound 4 unless bit 6 is set,
        // in which case the character chosen for this slot picks 7 (characters 1 and 6) or 6;
        // stronger hits pick 3 or 2 the same way.
        if ((actionMask & 7) >= 1 || stateId == stateVars[13]) {
            AssetPak.startShake(0);
            if ((actionMask & 7) <= 2 && stateId != stateVars[13]) {
                if ((actionMask & 64) == 0) {
                    AssetPak.playSfx(4, 1, 100, 10);
                } else if (AssetPak.chosen[slot] == 1 || AssetPak.chosen[slot] == 6) {
                    AssetPak.playSfx(7, 1, 100, 10);
                } else {
                    AssetPak.playSfx(6, 1, 100, 10);
                }
            } else if (AssetPak.chosen[slot] == 1 || AssetPak.chosen[slot] == 6) {
                AssetPak.playSfx(3, 1, 100, 10);
            } else {
                AssetPak.playSfx(2, 1, 100, 10);
            }
        }
        if (!AssetPak.isIntro) {
            health -= this.opponent.moveCost[move];
            AssetPak.dirtyFlags |= slot == 0 ? 1 : 2;
        }
        // Damage within 100 frames of the previous hit adds up; for example 20, 20 and 15 give 20,
        // 40 and 55, and passing 50 sets pendingKnock and restarts the sum at 0. After a longer
        // gap the sum restarts at the new damage without a check.
        if (AssetPak.frameCounter > nextTrigger) {
            accumulator = this.opponent.moveCost[move];
        } else {
            accumulator += this.opponent.moveCost[move];
            if (accumulator > 50) {
                pendingKnock = 1;
                accumulator = 0;
            }
        }
        nextTrigger = AssetPak.frameCounter + 100;
        // Effect kind 2 is spawned for every hit; kind 0 follows for light hits and kind 1 for
        // heavy ones or stateVars[13].
        AssetPak.spawnSimple(this, hitX, hitY, 0, 0, 2);
        if ((actionMask & 7) <= 2 && stateId != stateVars[13]) {
            AssetPak.spawnSimple(this, hitX, hitY, 0, 0, 0);
        } else {
            AssetPak.spawnSimple(this, hitX, hitY, 0, 0, 1);
        }
        // The stamina guard costs a third of the damage, rounded down (20 damage costs 6); when
        // stamina reaches 0 exhaust clears canGuard, so this drain stops.
        if (!AssetPak.isIntro && abilityFlags[0] != 0 && canGuard) {
            stamina -= this.opponent.moveCost[move] / 3;
            if (stamina <= 0) {
                exhaust();
            }
        }
        // handleAction gets the attacker's meter as it was before this hit's gain.
        AssetPak.handleAction(actionMask, this.opponent.chargeMeter, 0, false, null);
        // The attacker gains 1.5 times the damage, rounded down and capped at 100; 15 damage adds
        // 22.
        this.opponent.chargeMeter += this.opponent.moveCost[move] * 3 / 2;
        if (this.opponent.chargeMeter > 100) {
            this.opponent.chargeMeter = 100;
        }
        AssetPak.dirtyFlags |= this.opponent.slot == 0 ? 4 : 8;
        // Heavy hits and hits in stateVars[13] flash red for one tick, unless comboReset makes
        // setDisplay cancel the flash.
        if ((actionMask & 7) > 2 || stateId == stateVars[13]) {
            setDisplay(16711680, 1);
        }
        // attackAdvance runs at most once, when health first drops below 50 with abilityFlags[1]
        // set, because it clears canAttack.
        if (!AssetPak.isIntro && abilityFlags[1] != 0 && canAttack && health < 50) {
            attackAdvance();
        }
        if (stateId != stateVars[13]) {
            // A fighter at least 30 pixels inside the 240-pixel view starting at cameraY takes the
            // push itself; near a view edge the attacker is pushed with the same value instead,
            // unless bit 6 or bit 7 (attacker airborne) is set.
            if (posX > AssetPak.cameraY + 30 && posX < (AssetPak.cameraY + 240) - 30) {
                applyPush(this.opponent.moveTable[move][1], 0);
            } else if ((actionMask & 64) == 0 && (actionMask & 128) == 0) {
                this.opponent.applyPush(this.opponent.moveTable[move][1], 0);
            }
            // Reaction order: bit 5 goes to stateVars[6] first, then defeat to stateVars[5]; with
            // state flag 2048, strength 1 or 2 goes to stateVars[2] and heavier to stateVars[5];
            // otherwise a grounded light hit picks stateVars[3] or [4] by bit 3 and anything else
            // gets stateVars[5].
            if ((actionMask & 32) != 0) {
                setState(stateVars[6]);
            } else if (health <= 0) {
                setState(stateVars[5]);
            } else if ((stateFlags & 2048) != 0) {
                if ((actionMask & 7) <= 2) {
                    setState(stateVars[2]);
                } else if ((actionMask & 7) > 2) {
                    setState(stateVars[5]);
                }
            } else if ((actionMask & 16) == 0) {
                if ((actionMask & 7) <= 2) {
                    if ((actionMask & 8) == 0) {
                        setState(stateVars[3]);
                    } else {
                        setState(stateVars[4]);
                    }
                } else {
                    setState(stateVars[5]);
                }
            } else {
                setState(stateVars[5]);
            }
        }
    }

    /**
     * Applies a hit received in stateVars[7], [8] or [9]. Both fighters' meters grow, the attacker
     * by (cost / 2) * 3 / 2 and this fighter by (cost / 4) * 3 / 2, so a cost of 20 adds 15 and 7.
     * The stamina guard absorbs the whole cost while stamina lasts; otherwise health drops by only
     * cost / 8 (2 for a cost of 20).
     */
    public void specialAttack() {
        int move = (actionMask & 7) - 1;
        opponent.lastOutcome = 2;

        if (move == 0) {
            // Sets the attacker's spriteIds[1], which its opcode 44 adds to its animation frame
            // ticks; heavier moves add more.
            opponent.spriteIds[1] = 2;
        } else if (move == 1) {
            opponent.spriteIds[1] = 4;
        } else {
            opponent.spriteIds[1] = 6;
        }
        AssetPak.playSfx(1, 1, 100, 10);
        AssetPak.spawnSimple(this, hitX, hitY, 0, 0, 3);
        if ((actionMask & 7) >= 2) {
            AssetPak.startShake(0);
        }
        // scratchA keeps the cost for the health loss further down, since moveCost is read from
        // the attacker.
        scratchA = opponent.moveCost[move];
        AssetPak.handleAction(actionMask, this.opponent.chargeMeter, 0, false, null);
        this.opponent.chargeMeter += (this.opponent.moveCost[move] / 2) * 3 / 2;
        if (this.opponent.chargeMeter > 100) {
            this.opponent.chargeMeter = 100;
        }
        AssetPak.dirtyFlags |= this.opponent.slot == 0 ? 4 : 8;
        chargeMeter += (this.opponent.moveCost[move] / 4) * 3 / 2;
        if (chargeMeter > 100) {
            chargeMeter = 100;
        }
        AssetPak.dirtyFlags |= slot == 0 ? 4 : 8;
        if (abilityFlags[0] != 0 && canGuard && stamina > 0) {
            if (!AssetPak.isIntro) {
                stamina -= this.opponent.moveCost[move];
                if (stamina <= 0) {
                    exhaust();
                }
            }
        } else if (!AssetPak.isIntro) {
            this.health -= this.scratchA / 8;
            AssetPak.dirtyFlags |= this.slot == 0 ? 1 : 2;
        }
        // Same edge rule as in attack, but using column 0 of the attacker's moveTable.
        if (this.posX > AssetPak.cameraY + 30 && this.posX < (AssetPak.cameraY + 240) - 30) {
            applyPush(this.opponent.moveTable[move][0], 0);
        } else if ((this.actionMask & 64) == 0 && (this.actionMask & 128) == 0) {
            this.opponent.applyPush(this.opponent.moveTable[move][0], 0);
        }
        // Defeat first; strength 4 goes to stateVars[6], [5] or [8]; outside [7] and [8] only bit
        // 3 changes state, to stateVars[3]; inside them light hits pick [7] and heavy hits [8].
        if (this.health <= 0) {
            setState(this.stateVars[5]);
        } else if ((this.actionMask & 7) == 4) {
            if ((this.actionMask & 32) != 0) {
                setState(this.stateVars[6]);
            } else if (this.opponent.stateId == this.opponent.stateVars[18]) {
                setState(this.stateVars[5]);
            } else {
                setState(this.stateVars[8]);
            }
        } else if (this.stateId != this.stateVars[7] && this.stateId != this.stateVars[8]) {
            if ((this.actionMask & 8) != 0) {
                setState(this.stateVars[3]);
            }
        } else if ((this.actionMask & 7) <= 2) {
            setState(this.stateVars[7]);
        } else {
            setState(this.stateVars[8]);
        }
    }

    /**
     * Condition bit 64: true only when the fighters are within 120 pixels, both animators have
     * attack points, both states carry flag 4096, neither has actionTicks, both stand at ground
     * level 168, and facingLeft agrees with this fighter being left of the opponent.
     */
    public boolean canFlank() {
        if (AssetPak.distance > 120 || this.opponent.arena.pointCount == 0 || this.arena.pointCount == 0) {
            return false;
        }
        if ((this.stateFlags & 4096) == 0 || (this.opponent.stateFlags & 4096) == 0 || this.actionTicks != 0 || this.opponent.actionTicks != 0 || this.posY != 168 || this.opponent.posY != 168 || this.facingLeft != this.posX < this.opponent.posX) {
            return false;
        }
        return true;
    }

    /**
     * Opcode 40 starts a three-round duel: round count and state go to 0, a marker object is added
     * and its slot kept in duelMarker (the third round clears its moveFlags), and both stepCounts
     * are zeroed.
     */
    public void resetScores() {
        AssetPak.duelState = 0;
        AssetPak.duelRound = 0;
        AssetPak.duelMarker = AssetPak.addSlot(null, 0, 0, 0, 0, 4, 0, 1024);
        stepCount = 0;
        opponent.stepCount = 0;
    }

    /**
     * Opcode 41 opens one duel round: duelState 1, a deadline 32 frames ahead, a random prompt in
     * lastAction and its sprite. If this fighter is locked it gets chaseLimit; otherwise a locked
     * opponent gets it, so finishCharge can win for it two frames before the deadline.
     */
    public void startCharge() {
        AssetPak.duelRound++;
        AssetPak.duelState = 1;
        AssetPak.duelDeadline = AssetPak.frameCounter + 32;
        if (isLocked) {
            chaseLimit = AssetPak.duelDeadline - 2;
        } else if (opponent.isLocked) {
            opponent.chaseLimit = AssetPak.duelDeadline - 2;
        }
        // lastAction of 8 or 9 chooses which input wins in resolveChase. This assumes randomRange
        // excludes the upper bound, as the other calls with 0 and 100 suggest.
        AssetPak.lastAction = AssetPak.randomRange(8, 10);
        AssetPak.lastPressed = 24;
        AssetPak.actionSprite.play(AssetPak.lastAction);
    }

    /**
     * Settles a duel round from this fighter's input. With lastAction 8, canRush wins and nearLeft
     * loses. With 9 it is the reverse. After the deadline, the outcome depends on the current
     * state and this fighter does not score. If nothing decides the round, it stays open.
     */
    public void resolveChase() {
        updateSensors();
        int outcome = 0;
        int selfScored = 1;
        // After the deadline this fighter never scores: outcome 2 if it is in stateVars[15],
        // otherwise outcome 1 with the opponent taking the 3 points.
        if (AssetPak.frameCounter > AssetPak.duelDeadline) {
            if (stateId == stateVars[15]) {
                outcome = 2;
            } else {
                outcome = 1;
            }
            selfScored = 0;
        } else if (AssetPak.lastAction == 8) {
            if (canRush > 0) {
                outcome = 1;
            } else if (nearLeft > 0) {
                outcome = 2;
                selfScored = 0;
            }
        } else if (AssetPak.lastAction == 9) {
            if (nearLeft > 0) {
                outcome = 1;
            } else if (canRush > 0) {
                outcome = 2;
                selfScored = 0;
            }
        }
        if (outcome == 0) {
            return;
        }
        // Clearing lastAction ends the prompt, so a later call in the same round finds neither 8
        // nor 9 and decides nothing until the deadline.
        AssetPak.lastAction = -1;
        AssetPak.lastPressed = -1;
        if (selfScored != 0) {
            AssetPak.showPopup(2, 78);
        } else {
            AssetPak.showPopup(2, 79);
        }
        // The scorer gains 3 and the other fighter 1. Outcome 1 sets this fighter's moveDirection
        // to 1 and outcome 2 to -1, regardless of who scored.
        if (outcome == 1) {
            if (selfScored != 0) {
                stepCount += 3;
                opponent.stepCount++;
            } else {
                stepCount++;
                opponent.stepCount += 3;
            }
            moveDirection = 1;
            opponent.moveDirection = -1;
        }
        if (outcome == 2) {
            if (selfScored != 0) {
                stepCount += 3;
                opponent.stepCount++;
            } else {
                stepCount++;
                opponent.stepCount += 3;
            }
            moveDirection = -1;
            opponent.moveDirection = 1;
        }
        // The third round ends the duel: duelState -1 stops further rounds, the marker's moveFlags
        // entry is cleared, and the higher stepCount gets moveDirection 2, the lower -2; a tie
        // gives both -2.
        if (AssetPak.duelRound == 3) {
            scratchA = AssetPak.duelMarker;
            AssetPak.duelState = -1;
            AssetPak.moveFlags[scratchA] = 0;
            if (stepCount > opponent.stepCount) {
                moveDirection = 2;
                opponent.moveDirection = -2;
            } else if (stepCount < opponent.stepCount) {
                moveDirection = -2;
                opponent.moveDirection = 2;
            } else {
                moveDirection = -2;
                opponent.moveDirection = -2;
            }
        } else {
            AssetPak.duelState = 0;
        }
    }

    /**
     * Opcode 57: once the frame counter reaches chaseLimit this fighter wins the round (3 points
     * against 1, moveDirection 1) and the duel ends after round 3 exactly as in resolveChase.
     * Before chaseLimit it does nothing.
     */
    public void finishCharge() {
        if (AssetPak.frameCounter >= chaseLimit) {
            stepCount += 3;
            opponent.stepCount++;
            moveDirection = 1;
            opponent.moveDirection = -1;
            AssetPak.showPopup(2, 79);
            if (AssetPak.duelRound == 3) {
                scratchA = AssetPak.duelMarker;
                AssetPak.duelState = -1;
                AssetPak.moveFlags[scratchA] = 0;
                if (stepCount > opponent.stepCount) {
                    moveDirection = 2;
                    opponent.moveDirection = -2;
                } else if (stepCount < opponent.stepCount) {
                    moveDirection = -2;
                    opponent.moveDirection = 2;
                } else {
                    moveDirection = -2;
                    opponent.moveDirection = -2;
                }
            } else {
                AssetPak.duelState = 0;
            }
        }
    }

    // Tests the attacker's hit boxes against this fighter's hurt boxes.
    public int checkHit(SpriteAnimator attacker, boolean resolve, boolean allowCounter) {
        // The loops run in the shared scratch fields, so a caller's scratchA to scratchD are lost.
        scratchA = 0;
        while (scratchA < attacker.pointCount) {
            scratchB = 0;
            while (scratchB < arena.rectCount) {
                scratchC = attacker.pointX[scratchA] - arena.rectX[scratchB];
                scratchD = 0;
                overlapY = attacker.pointY[scratchA] - arena.rectY[scratchB];
                // scratchD becomes 8 when the attack point lies at or above the box centre (y
                // grows downward); tryAction keeps it as actionMask bit 3.
                if (overlapY <= 0) {
                    overlapY *= -1;
                    scratchD = 8;
                }
                // Box overlap on half sizes with strict comparisons; for example a point at x 100
                // with half width 10 against a box at x 115 with half width 6 gives 15 < 16, an
                // overlap, while exactly touching edges do not count.
                if (Math.abs(scratchC) < attacker.pointHalfWidth[scratchA] + arena.rectHalfWidth[scratchB]
                        && overlapY < attacker.pointHalfHeight[scratchA] + arena.rectHalfHeight[scratchB]) {
                    hitX = arena.rectX[scratchB];
                    hitSourceX = attacker.pointX[scratchA];
                    // The hit point is the box's x and the midpoint of the two y centres.
                    hitY = (arena.rectY[scratchB] + attacker.pointY[scratchA]) / 2;
                    hitCenterY = hitY;
                    // The first overlapping pair found decides the result; without resolve the
                    // method only reports contact with 1, and it returns 0 when nothing overlaps.
                    if (resolve) {
                        return tryAction(attacker.pointType[scratchA] & 0x27, scratchD, allowCounter);
                    }
                    return 1;
                }
                scratchB++;
            }
            scratchA++;
        }
        return 0;
    }

    /**
     * Records an incoming hit of strength kind & 7 in actionMask for update to apply, or returns
     * -1 when the hit is refused: always in stateVars[17], and as a counter when shouldAbort
     * agrees. Its return value is the new actionMask.
     */
    public int tryAction(int kind, int side, boolean allowCounter) {
        if (stateId == stateVars[17]) {
            return -1;
        }
        // The counter check runs only with no pending knock, off target stages and when the caller
        // allows it; a counter clears actionMask and tells handleAction which fighter countered.
        if (pendingKnock == 0 && !AssetPak.targetStage && allowCounter && shouldAbort()) {
            if (dashPhase == 1) {
                AssetPak.showPopup(slot, 65);
            } else {
                AssetPak.showPopup(slot, 67);
            }
            actionMask = 0;
            AssetPak.handleAction(0, 0, 0, false, this);
            return -1;
        }
        actionReady = true;
        // aiWait -1 makes the next decideAi walk the tree at once instead of waiting out an
        // earlier choice.
        aiWait = -1;
        if (chargeLevel == 100) {
            comboReset = true;
        }
        chargeLevel = -1;
        // A hit frees any object slot tied to this fighter and resets its timers in the AssetPak
        // arrays.
        if (lockedSlot >= 0) {
            AssetPak.moveFlags[lockedSlot] = 0;
            AssetPak.hitTimers[lockedSlot] = 0;
            AssetPak.hitDelays[lockedSlot] = 0;
            lockedSlot = -1;
        }
        // & binds tighter than |, so this keeps bit 3 of side and bits 0 to 2 and 5 of kind; for
        // example kind 0x23 with side 8 gives 0x2B.
        actionMask = side & 8 | kind & 7 | kind & 0x20;
        if (posY < 163) {
            actionMask |= 0x10;
        }
        if (opponent.posY < 163) {
            actionMask |= 0x80;
        }
        // In stateVars[13] the hit point is fixed 12 pixels ahead and 60 above the feet instead of
        // the box midpoint.
        if (stateId == stateVars[13]) {
            hitX = posX + (facingLeft ? -12 : 12);
            hitY = posY - 60;
        }
        return actionMask;
    }

    /**
     * Decides whether a hit is countered. In training mode 5 slot 1 counters when the table cell
     * under comboTimers is 9. A fighter using keys counters if the entry before its newest key
     * history entry was maskLeft (recorded for nearRight) under state flag 512, or maskSpecial
     * with dashPhase 1 under flag 32, and was pressed less than 800 clock units ago.
     */
    public boolean shouldAbort() {
        if (!this.isLocked) {
            if (AssetPak.mode == 5 && this.slot == 1) {
                this.scratchA = AssetPak.comboTimers[0];
                this.scratchB = AssetPak.comboTimers[1];
                this.scratchC = AssetPak.trainingTable[this.scratchA][this.scratchB];
                if (this.scratchC == 9) {
                    return true;
                }
                return false;
            }
            if (this.recentKeys[1] == this.maskLeft && (this.stateFlags & 512) != 0 && AssetPak.clock - this.recentTimes[1] < 800L
                    || this.recentKeys[1] == this.maskSpecial && this.dashPhase == 1 && (this.stateFlags & 32) != 0 && AssetPak.clock - this.recentTimes[1] < 800L) {
                return true;
            }
        } else {
            // A locked fighter runs the tree at once with root 0 (aiMode 6) or root 9 (aiMode 7).
            // Root 9 always reaches node 5, so under flag 32 with dashPhase 1 it always counters;
            // root 0 reaches node 5 only through its health checks and 40 or 10 percent rolls.
            if ((this.stateFlags & 512) != 0) {
                this.aiWait = -1;
                this.aiMode = 6;
            } else {
                if ((this.stateFlags & 32) == 0 || this.dashPhase != 1) {
                    return false;
                }
                this.aiWait = -1;
                this.aiMode = 7;
            }
            decideAi();
            // node 5 is the only place that sets turnResult to 1; consuming it here stops a second
            // counter within the same tick.
            if (this.turnResult == 1) {
                this.turnResult = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * A duration of 0 or less becomes -1, the value this code also stores for an open-ended flash.
     * A pending comboReset cancels this flash by setting both fields to -1 and is used up.
     */
    public void setDisplay(int color, int duration) {
        if (duration > 0) {
            AssetPak.flashDuration = duration;
        } else {
            AssetPak.flashDuration = -1;
        }
        AssetPak.flashColor = color;
        if (comboReset) {
            AssetPak.flashDuration = -1;
            AssetPak.flashColor = -1;
            comboReset = false;
        }
    }

    // Picks one of the three sequences and maps its letters to key masks.
    public void setText(String first, String second, String third) {
        // The three arguments are only used through toCharArray, so none may be null when picked.
        scratchA = AssetPak.randomRange(0, 3);
        char[] letters = null;
        if (scratchA == 0) {
            letters = first.toCharArray();
        } else if (scratchA == 1) {
            letters = second.toCharArray();
        } else if (scratchA == 2) {
            letters = third.toCharArray();
        }
        // textChars is replaced, so its size always equals the chosen sequence's length; letters
        // other than U, D, L and R leave a 0 entry, which never equals a newest key entry while a
        // key is held.
        charCount = letters.length;
        textChars = new int[charCount];
        scratchA = 0;
        while (scratchA < charCount) {
            if (letters[scratchA] == 'U') {
                // Each letter is stored as its key mask, so later code compares textChars
                // directly with recentKeys entries.
                textChars[scratchA] = maskUp;
            } else if (letters[scratchA] == 'D') {
                textChars[scratchA] = maskAttackB;
            } else if (letters[scratchA] == 'L') {
                // updateSensors records the forward and back flags under swapped masks, so
                // swapping here by facingLeft makes L match the physical maskLeft key and R the
                // maskRight key on either side.
                if (facingLeft) {
                    textChars[scratchA] = maskLeft;
                } else {
                    textChars[scratchA] = maskRight;
                }
            } else if (letters[scratchA] == 'R') {
                if (facingLeft) {
                    textChars[scratchA] = maskRight;
                } else {
                    textChars[scratchA] = maskLeft;
                }
            }
            scratchA++;
        }
    }

    /**
     * Hands activeFighter to the graphics object, which stops updatePhysics in update while the
     * 14-frame white flash runs.
     */
    public void flashScreen() {
        AssetPak.activeFighter = AssetPak.graphics;
        AssetPak.freezeFrames = 14;
        setDisplay(16777215, 14);
    }

    /**
     * One-shot reaction from attack: marks skipIds[0], clears canAttack so it cannot repeat,
     * flashes the screen, and places an object found with findTile at the hit point, keeping that
     * hitbox paused.
     */
    public void attackAdvance() {
        arena.skipIds[0] = 1;
        canAttack = false;
        flashScreen();
        scratchE = AssetPak.findTile(this, hitX, hitY, -2, -15, 0, true);
        AssetPak.hitboxes[scratchE].paused = true;
    }

    /**
     * Same as attackAdvance for the stamina guard: index 1 of skipIds and findTile, and canGuard
     * cleared so stamina stops draining.
     */
    public void exhaust() {
        arena.skipIds[1] = 2;
        canGuard = false;
        flashScreen();
        scratchE = AssetPak.findTile(this, hitX, hitY, -2, -15, 1, true);
        AssetPak.hitboxes[scratchE].paused = true;
    }

    /**
     * Draws the prompt sequence and the timer bar while a prompt is active (selectedIndex >= 0).
     * Entries before selectedIndex are drawn as done. In the basic lessons, everything is drawn 30 pixels
     * lower.
     */
    public void drawPrompt() {
        if (this.selectedIndex >= 0) {
            AssetPak.graphics.setClip(0, 70, 240, 197);
            this.scratchA = 0;
            while (this.scratchA < this.charCount) {
                // Icons: up is 10 and maskAttackB is 12; maskLeft and maskRight swap by
                // facingLeft, which with setText's swap means an L entry always shows icon 13 and
                // an R entry icon 11.
                if (this.textChars[this.scratchA] == this.maskUp) {
                    this.scratchB = 10;
                } else if (this.textChars[this.scratchA] == this.maskRight) {
                    if (this.facingLeft) {
                        this.scratchB = 11;
                    } else {
                        this.scratchB = 13;
                    }
                } else if (this.textChars[this.scratchA] == this.maskAttackB) {
                    this.scratchB = 12;
                } else if (this.textChars[this.scratchA] == this.maskLeft) {
                    if (this.facingLeft) {
                        this.scratchB = 13;
                    } else {
                        this.scratchB = 11;
                    }
                }
                // Entries already passed are drawn on frame 1 and the rest on frame 0; icons sit
                // 21 pixels apart from x 86, so the fourth entry is at 149.
                if (this.scratchA < this.selectedIndex) {
                    this.scratchC = 1;
                } else {
                    this.scratchC = 0;
                }
                AssetPak.menu.play(this.scratchB);
                AssetPak.menu.jumpToFrame(this.scratchC);
                if (AssetPak.isIntro) {
                    AssetPak.menu.render(86 + (this.scratchA * 21), 154, false);
                } else {
                    AssetPak.menu.render(86 + (this.scratchA * 21), 124, false);
                }
                this.scratchA++;
            }
            AssetPak.graphics.setClip(0, 70, 240, 197);
            AssetPak.graphics.setColor(16777215);
            int barY = 105;
            if (AssetPak.isIntro) {
                barY += 30;
            }
            // A 77 by 6 white frame with a black 74 by 3 inside; the coloured bar is drawn over
            // that inside.
            AssetPak.graphics.drawRect(80, barY, 77, 6);
            AssetPak.graphics.setColor(0);
            AssetPak.graphics.fillRect(82, barY + 2, 74, 3);
            this.scratchA = this.hitWindow;
            // The bar is 74 pixels wide when hitWindow is 60 and stays centered. For example,
            // hitWindow 30 gives a 37-pixel bar starting 18 pixels in. Under 24 pixels it blinks
            // with evenFrame, under 49 it is red, and otherwise it is blue.
            this.scratchB = (74 * this.scratchA) / 60;
            this.scratchC = 74 - this.scratchB;
            if (this.scratchB < 24) {
                if (AssetPak.evenFrame) {
                    this.overlapY = 16777215;
                } else {
                    this.overlapY = 16711680;
                }
            } else if (this.scratchB < 49) {
                this.overlapY = 16711680;
            } else {
                this.overlapY = 255;
            }
            if (this.scratchB > 0) {
                AssetPak.graphics.setColor(this.overlapY);
                AssetPak.graphics.fillRect(82 + (this.scratchC / 2), barY + 2, this.scratchB, 3);
            }
        }
    }

    /**
     * On a target stage, slot 1 is not drawn at all. SpriteAnimator frame 0 clears the opponent's
     * lastTileId, so the same hit frame can land again on the next loop.
     */
    public void drawAt() {
        if (!AssetPak.targetStage || this.slot != 1) {
            // Animation 7 of the effect sprite is drawn at y 173 under the fighter's x whatever
            // posY is, so it stays at floor level during jumps.
            AssetPak.effectSprite.zOrder = 0;
            AssetPak.effectSprite.play(7);
            AssetPak.effectSprite.facingRight = this.facingLeft;
            AssetPak.effectSprite.render(this.posX, 173, true);
            if (this.arena.frameIndex == 0) {
                this.opponent.lastTileId = 0;
            }
            // The animator's facingRight is fed from facingLeft unchanged.
            this.arena.facingRight = this.facingLeft;
            this.arena.render(this.posX, this.posY, true);
        }
    }

    /**
     * Opcode 39: puts both fighters on the ground, centres them on their midpoint dist pixels
     * apart, sets each to face the other, and keeps them 20 pixels inside the 240-pixel view. For
     * example cameraY 0, midpoint 30 and dist 60 would give 0 and 60, which the clamp turns into
     * 20 and 80.
     */
    public void swapPlaces(int dist) {
        if (this.posX < this.opponent.posX) {
            this.facingLeft = true;
            this.opponent.facingLeft = false;
        } else {
            this.facingLeft = false;
            this.opponent.facingLeft = true;
        }
        this.posY = 168;
        this.opponent.posY = 168;
        this.posX = (this.posX + this.opponent.posX) / 2;
        if (this.facingLeft) {
            this.posX -= dist / 2;
            this.opponent.posX = this.posX + dist;
            if (this.posX < AssetPak.cameraY + 15 + 5) {
                this.posX = AssetPak.cameraY + 15 + 5;
                this.opponent.posX = this.posX + dist;
            } else if (this.opponent.posX > AssetPak.cameraY + 240 - 15 - 5) {
                this.opponent.posX = AssetPak.cameraY + 240 - 15 - 5;
                this.posX = this.opponent.posX - dist;
            }
        } else {
            this.posX += dist / 2;
            this.opponent.posX = this.posX - dist;
            if (this.opponent.posX < AssetPak.cameraY + 15 + 5) {
                this.opponent.posX = AssetPak.cameraY + 15 + 5;
                this.posX = this.opponent.posX + dist;
            } else if (this.posX > AssetPak.cameraY + 240 - 15 - 5) {
                this.posX = AssetPak.cameraY + 240 - 15 - 5;
                this.opponent.posX = this.posX - dist;
            }
        }
    }

    /**
     * Moves the fighter one tick: horizontal push with special cases when the fighters are within
     * 56 pixels, gravity, landing, ground friction, view and separation limits, and optional
     * facing update. update skips it while AssetPak.activeFighter is set, and isFrozen skips it as
     * well.
     */
    public void updatePhysics() {
        if (this.isFrozen) {
            return;
        }
        if (this.pushSpeed != 0) {
            if (AssetPak.distance <= 56) {
                // Falling onto a grounded opponent within 56 pixels vertically: if the opponent is
                // 30 pixels inside the view it is shoved once per jump at 20 away from this
                // fighter and marked knockedBack, and this fighter stops if it was moving toward
                // it; near a view edge this fighter slides instead, 16 within 28 pixels and 8
                // otherwise.
                if (this.posY < 163 && this.vertVelocity < 0 && this.opponent.posY >= 163 && this.opponent.vertVelocity == 0 && Math.abs(this.opponent.posY - this.posY) <= 56) {
                    if (this.opponent.posX > AssetPak.cameraY + 30 && this.opponent.posX < (AssetPak.cameraY + 240) - 30) {
                        if (!this.pushedFlag) {
                            this.pushedFlag = true;
                            if (this.pushSpeed > 0) {
                                if (this.posX < this.opponent.posX) {
                                    this.pushSpeed = 0;
                                }
                                this.opponent.pushSpeed = this.posX >= this.opponent.posX ? -20 : 20;
                                this.opponent.knockedBack = true;
                            } else if (this.pushSpeed < 0) {
                                if (this.posX > this.opponent.posX) {
                                    this.pushSpeed = 0;
                                }
                                this.opponent.pushSpeed = this.posX <= this.opponent.posX ? 20 : -20;
                                this.opponent.knockedBack = true;
                            }
                        }
                    } else if (AssetPak.distance < 28) {
                        this.pushSpeed = this.facingLeft ? -16 : 16;
                    } else {
                        this.pushSpeed = this.facingLeft ? -8 : 8;
                    }
                    this.posX += this.pushSpeed;
                } else if (this.posY < 163 && this.vertVelocity != 0 && this.opponent.posY < 163 && this.opponent.vertVelocity != 0 && Math.abs(this.opponent.posY - this.posY) <= 56) {
                    this.pushSpeed = 0;
                    this.vertVelocity = 0;
                    this.opponent.pushSpeed = 0;
                    this.opponent.vertVelocity = 0;
                } else if (this.vertVelocity == 0 && this.opponent.vertVelocity == 0 && this.posY >= 163 && this.opponent.posY >= 163 && !this.pushedFlag && !this.opponent.pushedFlag
                        && (this.pushSpeed > 0 && this.opponent.posX > this.posX || this.pushSpeed < 0 && this.opponent.posX < this.posX)) {
                    if ((this.stateFlags & 2) != 0 && (this.opponent.stateFlags & 4) != 0) {
                        this.pushSpeed = this.pushSpeed > 0 ? this.pushSpeed - 1 : this.pushSpeed + 1;
                        applyPush(this.pushSpeed, 0);
                        this.opponent.applyPush(-this.pushSpeed, 0);
                    } else {
                        this.pushSpeed = 0;
                        this.opponent.pushSpeed = 0;
                    }
                } else {
                    this.posX += this.pushSpeed;
                }
            } else {
                this.posX += this.pushSpeed;
            }
        }
        if (this.posY < 168) {
            // Gravity of 3 per tick; for example vertVelocity 12 from posY 167 gives 155, then 9
            // moves to 146, and so on until the fall passes 168.
            this.posY -= this.vertVelocity;
            this.vertVelocity -= 3;
            // On the tick that lands too close, the overlap 56 - distance is split between both
            // fighters; distance 40 moves each 8 pixels apart, and the 0 to 320 world bounds shift
            // the pair as a whole.
            this.scratchA = 56 - AssetPak.distance;
            // On landing too close, push both fighters apart.
            if (this.posY >= 168 && this.scratchA > 0) {
                if (this.posX < this.opponent.posX) {
                    this.posX -= this.scratchA / 2;
                    this.opponent.posX += this.scratchA / 2;
                    if (this.posX < 0) {
                        this.opponent.posX -= this.posX;
                        this.posX = 0;
                    }
                    if (this.opponent.posX > 320) {
                        this.posX -= this.opponent.posX - 320;
                        this.opponent.posX = 320;
                    }
                } else {
                    this.posX += this.scratchA / 2;
                    this.opponent.posX -= this.scratchA / 2;
                    if (this.posX > 320) {
                        this.opponent.posX -= this.posX - 320;
                        this.posX = 320;
                    }
                    if (this.opponent.posX < 0) {
                        this.posX -= this.opponent.posX;
                        this.opponent.posX = 0;
                    }
                }
            }
        }
        // Overshoot below the ground is snapped back to 168, which also ends the jump and allows a
        // new shove.
        if (this.posY > 168) {
            this.posY = 168;
            this.vertVelocity = 0;
            this.pushedFlag = false;
        }
        if (this.posY == 168) {
            if (Math.abs(this.pushSpeed) > 1) {
                // On the ground speed halves each tick: 16, 8, 4, 2, 1 and then 0, which clears
                // knockedBack. The shift rounds negative values down, so -3 becomes -2.
                this.pushSpeed >>= 1;
            } else {
                this.pushSpeed = 0;
                this.knockedBack = false;
            }
        }
        // Keeps the fighter 15 pixels inside the 240-pixel view starting at cameraY.
        if (this.posX < AssetPak.cameraY + 15) {
            this.posX = AssetPak.cameraY + 15;
        } else if (this.posX > (AssetPak.cameraY + 240) - 15) {
            this.posX = (AssetPak.cameraY + 240) - 15;
        }
        // Keeps the fighters at most 240 apart by moving this one; for example 250 apart moves it
        // back by 10.
        this.scratchA = this.posX - this.opponent.posX;
        if (this.scratchA < -240) {
            this.posX -= this.scratchA + 240;
        } else if (this.scratchA > 240) {
            this.posX -= this.scratchA - 240;
        }
        // Two fighters stacked at a world edge are separated by one pixel.
        if (this.posX >= 320 && this.opponent.posX >= 320) {
            this.opponent.posX = 319;
        } else if (this.posX <= 0 && this.opponent.posX <= 0) {
            this.opponent.posX = 1;
        }
        // Under state flag 64 facingLeft is set exactly when the opponent is to the right.
        if ((this.stateFlags & 64) != 0) {
            if (this.opponent.posX > this.posX) {
                this.facingLeft = true;
            } else {
                this.facingLeft = false;
            }
        }
    }

    /**
     * Clears inputs, key and combo history, AI progress, prompt state and duel flags; hitWindow -1
     * stops its countdown. With resetVars it also restores stamina, charge level, one-shot
     * switches and motion, enters state 0 and resets the animator; the shared static penalty flags
     * are cleared for both fighters. health, chargeMeter and position are not touched.
     */
    public void reset(boolean resetVars) {
        this.nearLeft = 0;
        this.nearRight = 0;
        this.nearUp = 0;
        this.nearDown = 0;
        this.canHeal = 0;
        this.canDash = 0;
        this.canTaunt = 0;
        this.canBlock = 0;
        this.canRush = 0;
        this.canAttackRange = 0;
        this.canSpin = 0;
        this.pendingKnock = 0;
        this.sideStep = 0;
        this.pendingAction = 0;
        this.dashPhase = 0;
        this.turnResult = 0;
        this.bonusCount = 0;
        this.attackCount = 0;
        this.lastOutcome = 0;
        this.lastTileId = 0;
        this.pushedFlag = false;
        this.knockedBack = false;
        this.aiNode = -1;
        this.selectedIndex = -1;
        this.hitWindow = -1;
        this.scratchA = 0;
        while (this.scratchA < 5) {
            this.recentKeys[this.scratchA] = 0;
            this.recentTimes[this.scratchA] = 0L;
            this.scratchA++;
        }
        this.scratchA = 0;
        while (this.scratchA < 5) {
            this.comboHistory[this.scratchA] = 0;
            this.scratchA++;
        }
        this.comboHead = 0;
        this.comboCount = 0;
        this.aiMode = 0;
        this.aiWait = -1;
        this.actionReady = true;
        if (resetVars) {
            this.actionTicks = 0;
            this.chargeLevel = -1;
            this.stamina = 50;
            this.pushSpeed = 0;
            this.vertVelocity = 0;
            this.stateId = 0;
            this.nextTrigger = 0;
            this.accumulator = 0;
            this.comboTicks = 0;
            this.lastDamage = 0;
            this.canAttack = true;
            this.canGuard = true;
            this.turnDone = false;
            this.isFrozen = false;
            penaltyPending = false;
            penaltyDeferred = false;
            this.arena.reset();
        }
    }

    // Interprets the bytecode of the current state for the current phase.
    public void runScript() {
        int endPc = 0;
        int running = 1;
        // Section start: for a row {100, 10, 6, 4}, phase 0 runs bytes 100 to 109, phase 1 110 to
        // 115 and phase 2 116 to 119; any other phase leaves endPc at 0, so nothing runs.
        this.pc = this.stateTable[this.stateId][0];
        switch (this.phase) {
            case 0:
                endPc = this.stateTable[this.stateId][1] + this.pc;
                break;
            case 1:
                this.pc += this.stateTable[this.stateId][1];
                endPc = this.stateTable[this.stateId][2] + this.pc;
                break;
            case 2:
                this.pc += this.stateTable[this.stateId][1];
                this.pc += this.stateTable[this.stateId][2];
                endPc = this.stateTable[this.stateId][3] + this.pc;
                break;
            default:
                break;
        }
        while (this.pc < endPc && running == 1) {
            // Each instruction is one opcode byte followed by 16-bit little-endian operands read
            // by readOperands; unknown opcodes are skipped with no operands.
            switch (this.bytecode[this.pc++]) {
                // Opcode 0 is a conditional block: a 12-byte condition mask, then a 2-byte
                // unsigned length. When the conditions hold, the length is skipped and the block
                // runs; otherwise pc jumps over the length field and that many bytes.
                case 0:
                    if (evalConditions() != 0) {
                        this.pc += 2;
                        break;
                    } else {
                        this.pc += ((this.bytecode[this.pc] & 255) | ((255 & this.bytecode[this.pc + 1]) << 8)) + 2;
                        break;
                    }
                case 1:
                    running = 0;
                    break;
                case 2:
                    readOperands(2);
                    this.stateVars[this.operands[0]] = this.operands[1];
                    break;
                // Entering stateVars[17] shows the banner 204 plus this slot's chosen character,
                // sets messageIndex 1000 and penaltyPending before the switch.
                case 3:
                    readOperands(1);
                    if (this.operands[0] == this.stateVars[17]) {
                        AssetPak.bannerKind = 204 + AssetPak.chosen[this.slot];
                        AssetPak.showPopup(this.slot, AssetPak.bannerKind);
                        AssetPak.messageIndex = 1000;
                        penaltyPending = true;
                    }
                    // setState may run the old state's exit script through runScript, which reuses
                    // pc and operands; this loop then continues from wherever that run left pc.
                    setState(this.operands[0]);
                    break;
                case 4:
                    readOperands(2);
                    applyPush(this.operands[0], this.operands[1]);
                    break;
                case 5:
                    readOperands(1);
                    if (this.operands[0] != 0) {
                        this.arena.pack = AssetPak.effectPack;
                        break;
                    } else {
                        this.arena.pack = AssetPak.animPacks[this.slot];
                        break;
                    }
                case 6:
                    readOperands(1);
                    // An animation id beyond the current pack's animCount falls back to the
                    // fighter's own pack before playing.
                    if (this.operands[0] >= this.arena.pack.animCount) {
                        this.arena.pack = AssetPak.animPacks[this.slot];
                    }
                    this.arena.play(this.operands[0]);
                    break;
                case 7:
                    readOperands(1);
                    this.aiMode = this.operands[0];
                    break;
                case 8:
                    readOperands(1);
                    this.stance = this.operands[0];
                    break;
                case 9:
                    readOperands(1);
                    // Flags only accumulate here; setState clears them, so each state builds its
                    // flags from its own scripts.
                    this.stateFlags |= this.operands[0];
                    break;
                case 10:
                    readOperands(1);
                    this.hitWindow = this.operands[0];
                    break;
                case 11:
                    this.arena.finished = true;
                    break;
                // Opcodes 12, 13, 16 and 17 force the opponent into stateVars[12], [14], [16] and
                // [5]; 16 also resets its hold damage first.
                case 12:
                    this.opponent.setState(this.opponent.stateVars[12]);
                    break;
                case 13:
                    this.opponent.setState(this.opponent.stateVars[14]);
                    break;
                case 14:
                    readOperands(1);
                    if (this.operands[0] != 0) {
                        this.isFrozen = true;
                        break;
                    } else {
                        this.isFrozen = false;
                        break;
                    }
                case 15:
                    readOperands(2);
                    // Truncated to bytes; when the opponent is hit, update copies these into its
                    // spriteIds for opcode 44.
                    this.rawParams[0] = (byte) this.operands[0];
                    this.rawParams[1] = (byte) this.operands[1];
                    break;
                case 16:
                    this.opponent.holdDamage = 0;
                    this.opponent.setState(this.opponent.stateVars[16]);
                    break;
                case 17:
                    this.opponent.setState(this.opponent.stateVars[5]);
                    break;
                case 18:
                    readOperands(3);
                    AssetPak.spawnSimple(this, this.posX, this.posY, this.operands[0], this.operands[1], this.operands[2]);
                    break;
                case 19:
                    readOperands(3);
                    AssetPak.spawnChained(this, this.operands[0], this.operands[1], this.operands[2]);
                    break;
                case 20:
                    readOperands(3);
                    AssetPak.setCell(this, this.operands[0], this.operands[1], this.operands[2]);
                    break;
                case 21:
                    readOperands(1);
                    AssetPak.spawnAt(this, this.operands[0]);
                    break;
                case 22:
                    readOperands(4);
                    AssetPak.spawnQuiet(this, this.posX, this.posY, this.operands[0], this.operands[1], this.operands[2], this.operands[3]);
                    break;
                case 23:
                    readOperands(4);
                    AssetPak.setTile(this, this.posX, this.posY, this.operands[0], this.operands[1], this.operands[2], this.operands[3]);
                    break;
                case 24:
                    readOperands(5);
                    // The x offsets are mirrored: added when facingLeft and subtracted otherwise;
                    // y offsets are always added.
                    AssetPak.spawnEffectPair(this, this.posX + (this.facingLeft ? this.operands[0] : -this.operands[0]), this.posY + this.operands[2], this.posX + (this.facingLeft ? this.operands[1] : -this.operands[1]), this.posY + this.operands[3], this.operands[4]);
                    break;
                case 25:
                    readOperands(3);
                    // frameCounter & 3 passes a value from 0 to 3 that cycles every four frames.
                    AssetPak.findLayerIndex(this, AssetPak.frameCounter & 3, this.operands[0], this.operands[1], this.operands[2]);
                    break;
                case 26:
                    AssetPak.clearLayer(this);
                    break;
                case 27:
                    readOperands(1);
                    AssetPak.startShake(this.operands[0]);
                    break;
                case 28:
                    readOperands(4);
                    AssetPak.playSfx(this.operands[0], this.operands[1], this.operands[2], this.operands[3]);
                    break;
                case 29:
                    readOperands(2);
                    // Operand -1 (0xFFFF) passes -1 as the colour. Otherwise, for example, 0x0F00
                    // becomes 0x00FF0000 and 0xF00F becomes 0xFF0000FF.
                    if (!(this.operands[0] == -1)) {
                        // Expands a 4-bit-per-channel color to 8 bits per channel.
                        setDisplay(((this.operands[0] & 0xf000) >>> 12) * 285212672 | ((this.operands[0] & 0xf00) >>> 8) * 1114112 | ((this.operands[0] & 0xf0) >>> 4) * 4352 | (this.operands[0] & 0xf) * 17, this.operands[1]);
                        break;
                    } else {
                        setDisplay(-1, this.operands[1]);
                        break;
                    }
                case 30:
                    // While activeFighter is set, update skips updatePhysics for every fighter;
                    // opcode 31 clears it.
                    AssetPak.activeFighter = this;
                    break;
                case 31:
                    AssetPak.activeFighter = null;
                    break;
                case 32:
                    // Opens a duel prompt that always expects lastAction 8 and has no pressed key
                    // yet; opcode 33 closes it.
                    AssetPak.lastAction = 8;
                    AssetPak.lastPressed = -1;
                    AssetPak.actionSprite.play(8);
                    break;
                case 33:
                    AssetPak.lastAction = -1;
                    break;
                case 34:
                    // Takes 10 from the opponent's meter, not below 0.
                    this.opponent.chargeMeter -= 10;
                    if (this.opponent.chargeMeter < 0) {
                        this.opponent.chargeMeter = 0;
                    }
                    AssetPak.dirtyFlags |= this.opponent.slot == 0 ? 4 : 8;
                    break;
                case 35:
                    // The first call after -1 moves up to 25 from meter to level and later calls
                    // up to 6 each. For example meter 40 gives level 25 and meter 15, then 31 and
                    // 9, 37 and 3, 40 and -1; update turns -1 back into 0. With level set and
                    // meter 0 nothing changes.
                    if (this.chargeLevel != -1) {
                        if (this.chargeMeter >= 6) {
                            this.chargeLevel += 6;
                            this.chargeMeter -= 6;
                        } else if (this.chargeMeter > 0) {
                            this.chargeLevel += this.chargeMeter;
                            this.chargeMeter = -1;
                        }
                    } else {
                        this.chargeLevel = 0;
                        if (this.chargeMeter >= 25) {
                            this.chargeLevel += 25;
                            this.chargeMeter -= 25;
                        } else {
                            this.chargeLevel += this.chargeMeter;
                            this.chargeMeter = -1;
                        }
                    }
                    AssetPak.dirtyFlags |= slot == 0 ? 4 : 8;
                    break;
                case 36:
                    this.attackCount++;
                    break;
                case 37:
                    readOperands(1);
                    this.selectedIndex = this.operands[0];
                    // A negative operand hides the prompt and skips judging, and highlight keeps
                    // its previous value when no new key arrived this tick.
                    if (this.selectedIndex >= 0) {
                        if (this.wasHit && this.recentKeys[0] != 0) {
                            if (this.recentKeys[0] == this.textChars[this.operands[0]]) {
                                this.highlight = 1;
                            } else {
                                this.highlight = -1;
                            }
                            // A match is overridden to a miss unless mode is 4 or matchMode is
                            // above 0, with matchMode 1 also needing fastMode off.
                            if (AssetPak.mode != 4 && (AssetPak.matchMode <= 0 || (AssetPak.matchMode == 1 && AssetPak.fastMode))) {
                                this.highlight = -1;
                            }
                        }
                        // The last prompt entry (index 3), when matched in time, passes true to
                        // handleAction.
                        AssetPak.handleAction(0, 0, 0, this.highlight == 1 && this.selectedIndex == 3 && this.hitWindow > 0, null);
                    }
                    break;
                case 38:
                    setText("UUDD", "DDUU", "LLRR");
                    break;
                case 39:
                    readOperands(1);
                    swapPlaces(this.operands[0]);
                    break;
                case 40:
                    resetScores();
                    break;
                case 41:
                    startCharge();
                    break;
                case 42:
                    readOperands(2);
                    // Records a scripted hit without the counter check; update applies it like any
                    // other.
                    tryAction(this.operands[0], this.operands[1], false);
                    break;
                // A scripted throw or grab step. It awards the turn bonus, moves the fighter 20
                // pixels, deals abilityFlags[2] damage and counts it in holdDamage. It releases
                // the opponent into stateVars[1] on defeat, or when the hit limit abilityFlags[3]
                // is reached while the opponent holds no lock object. A defeat is worth 3000
                // points.
                case 43:
                    awardKill();
                    // Operand 1 moves the fighter 20 pixels right with the hit point 12 ahead and
                    // 60 up; anything else moves it 20 left with the point 16 ahead and 45 up. The
                    // 20-pixel step does not depend on facing.
                    readOperands(1);
                    if (this.operands[0] == 1) {
                        this.posX += 20;
                        this.hitX = this.posX + (this.facingLeft ? -12 : 12);
                        this.hitY = this.posY - 60;
                    } else {
                        this.posX -= 20;
                        this.hitX = this.posX + (this.facingLeft ? -16 : 16);
                        this.hitY = this.posY - 45;
                    }
                    AssetPak.spawnSimple(this, this.hitX, this.hitY, 0, 0, 2);
                    AssetPak.spawnSimple(this, this.hitX, this.hitY, 0, 0, 1);
                    // Half the steps play sound 4; the other half pick 3 or 2 by this slot's
                    // chosen character.
                    this.scratchA = AssetPak.randomRange(0, 2);
                    if (this.scratchA == 0) {
                        AssetPak.playSfx(4, 1, 100, 10);
                    } else if (AssetPak.chosen[this.slot] == 1 || AssetPak.chosen[this.slot] == 6) {
                        AssetPak.playSfx(3, 1, 100, 10);
                    } else {
                        AssetPak.playSfx(2, 1, 100, 10);
                    }
                    this.holdDamage += this.opponent.abilityFlags[2];
                    if (!AssetPak.isIntro) {
                        this.health -= this.opponent.abilityFlags[2];
                        AssetPak.dirtyFlags |= this.slot == 0 ? 1 : 2;
                    }
                    // For example a hold step of 10 with a limit of 30 releases the opponent after
                    // the third step when it has no lock object; the 3000 points and
                    // AssetPak.locked apply only on defeat.
                    if (this.health <= 0 || (this.opponent.lockedSlot == -1 && this.holdDamage >= this.opponent.abilityFlags[3])) {
                        this.isFrozen = false;
                        this.opponent.setState(this.opponent.stateVars[1]);
                        if (this.health <= 0) {
                            AssetPak.scores[this.opponent.slot] += 3000;
                            AssetPak.bonusPoints[this.opponent.slot] += 3000;
                            AssetPak.dirtyFlags |= 256;
                            AssetPak.locked = true;
                        }
                    }
                    break;
                case 44:
                    readOperands(1);
                    if (this.operands[0] != 0) {
                        // spriteIds come from the opponent's rawParams on the last hit, or from
                        // specialAttack, and setState clears them.
                        this.arena.frameTicks += spriteIds[1];
                        break;
                    } else {
                        this.arena.frameTicks += spriteIds[0];
                        break;
                    }
                case 45:
                    // Randomly shortens or shifts the current frame's timing by a value from
                    // randomRange(-3, 0).
                    this.arena.frameTicks += AssetPak.randomRange(-3, 0);
                    break;
                // Combo bonus for the hits counted in comboTicks: 2 hits give 300, 3 give 450, 4
                // give 900, 5 give 1500, and each hit after that adds 210, so 7 hits give 1920.
                // The counter is always cleared afterwards, even in the basic lessons.
                case 46:
                    if (this.opponent.comboTicks > 3) {
                        AssetPak.showPopup(this.opponent.slot, 77);
                    } else if (this.opponent.comboTicks > 1) {
                        AssetPak.showPopup(this.opponent.slot, 76);
                    }
                    if (!AssetPak.isIntro) {
                        if (this.opponent.comboTicks == 2) {
                            AssetPak.scores[this.opponent.slot] += 300;
                            AssetPak.bonusPoints[this.opponent.slot] += 300;
                        } else if (this.opponent.comboTicks == 3) {
                            AssetPak.scores[this.opponent.slot] += 450;
                            AssetPak.bonusPoints[this.opponent.slot] += 450;
                        } else if (this.opponent.comboTicks == 4) {
                            AssetPak.scores[this.opponent.slot] += 900;
                            AssetPak.bonusPoints[this.opponent.slot] += 900;
                        } else if (this.opponent.comboTicks == 5) {
                            AssetPak.scores[this.opponent.slot] += 1500;
                            AssetPak.bonusPoints[this.opponent.slot] += 1500;
                        } else if (this.opponent.comboTicks > 5) {
                            this.scratchA = this.opponent.comboTicks - 5;
                            AssetPak.scores[this.opponent.slot] += 1500 + 210 * this.scratchA;
                            AssetPak.bonusPoints[this.opponent.slot] += 1500 + 210 * this.scratchA;
                        }
                        if (this.opponent.comboTicks >= 2) {
                            AssetPak.dirtyFlags |= 256;
                        }
                    }
                    // In training mode 5 the fighter in slot 1 adds a popup for the opponent
                    // whenever the combo did damage.
                    if (AssetPak.mode == 5 && this.opponent.lastDamage > 0 && this.slot == 1) {
                        AssetPak.showPopup(this.opponent.slot, 69);
                    }
                    this.opponent.comboTicks = 0;
                    this.opponent.lastDamage = 0;
                    break;
                case 47:
                    readOperands(1);
                    if (!AssetPak.isIntro) {
                        // Pays a scripted amount to this fighter's own slot, nothing while isIntro
                        // is set.
                        AssetPak.scores[this.slot] += this.operands[0];
                        AssetPak.bonusPoints[this.slot] += this.operands[0];
                        AssetPak.dirtyFlags |= 256;
                    }
                    break;
                case 48:
                    readOperands(1);
                    this.attackCount = this.operands[0];
                    break;
                case 49:
                    readOperands(1);
                    this.pendingAction = this.operands[0];
                    break;
                case 50:
                    readOperands(1);
                    this.bonusCount = this.operands[0];
                    break;
                case 51:
                    readOperands(1);
                    this.pendingKnock = this.operands[0];
                    break;
                case 52:
                    readOperands(1);
                    this.chargeLevel = this.operands[0];
                    break;
                case 53:
                    readOperands(1);
                    this.highlight = this.operands[0];
                    break;
                case 54:
                    readOperands(1);
                    this.cooldown = this.operands[0];
                    break;
                case 55:
                    this.cooldown++;
                    break;
                case 56:
                    resolveChase();
                    break;
                case 57:
                    finishCharge();
                    break;
                default:
                    break;
            }
        }
    }

    // Reads a 96-bit condition mask; every set bit must hold for a result of 1.
    public int evalConditions() {
        // The three 32-bit words are read little-endian and pc moves past all 12 bytes before any
        // test, so the caller's jump offset is found whatever the result.
        for (int i = 0; i < 3; i++) {
            this.stateBits[i] = (this.bytecode[this.pc] & 255) | ((255 & this.bytecode[this.pc + 1]) << 8) | ((this.bytecode[this.pc + 2] & 255) << 16) | ((this.bytecode[this.pc + 3] & 255) << 24);
            this.pc += 4;
        }
        for (int bit = 0; bit < 96; bit++) {
            int check;
            int word = bit >> 5;
            int shift = bit & 31;
            // When the eight bits from this position are all clear, the loop jumps to the last of
            // them: from bit 0 to 7, which the loop step turns into 8; from bit 26 to 31, which
            // ends the word.
            if ((this.stateBits[word] & (255 << shift)) == 0) {
                // Skip the rest of an empty byte.
                bit += shift > 24 ? 31 - shift : 7;
            } else {
                if ((this.stateBits[word] & (1 << shift)) != 0) {
                    switch (bit) {
                        case 0:
                            if (this.arena.finished) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 1:
                            if (this.hitWindow <= 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 2:
                            if (this.hitWindow > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 3:
                            if (!this.knockedBack) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 4:
                            // Knock-down conditions never hold while isIntro is set.
                            if (!AssetPak.isIntro && this.pendingKnock != 0) {
                                check = 1;
                                break;
                            } else {
                                check = 0;
                                break;
                            }
                        case 5:
                            if (AssetPak.evenFrame) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 6:
                            if (this.isLocked) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 7:
                            if (!this.isLocked) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 8:
                            if (this.lastOutcome != 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 9:
                            if (this.lastOutcome == 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 10:
                            if (AssetPak.distance > 92) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 11:
                            if (this.arena.animIndex == 1 && this.arena.frameIndex == 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 12:
                            if (this.pushSpeed == 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 13:
                            // Bit 13 always holds.
                            check = 1;
                            break;
                        case 14:
                            if (this.idleReady) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 15:
                            if (this.actionTicks == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 16:
                            if (this.actionTicks == 2) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 17:
                            if (this.actionTicks == 3) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 18:
                            if (this.highlight > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 19:
                            if (this.highlight < 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 20:
                            if (this.vertVelocity <= 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 21:
                            // Testing bit 21 always resets aiStage, even when the fighter is
                            // airborne, so a jump stage from a double tap is dropped if the mask
                            // checks bit 21 before bit 30.
                            this.aiStage = 0;
                            if (this.posY == 168) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 22:
                            check = 0;
                            // Never true in AssetPak.state 38 or 41. With normal controls it needs
                            // nearRight plus opponent flag 16 or a positive dashPhase; with simple
                            // controls, outside state 46, opponent flag 16 alone is enough, or a
                            // positive dashPhase with nearRight.
                            if (AssetPak.state != 38 && AssetPak.state != 41) {
                                if (!AssetPak.simpleControls) {
                                    if (((this.opponent.stateFlags & 16) != 0 || this.dashPhase > 0) && this.nearRight > 0) {
                                        check = 1;
                                    }
                                } else if (AssetPak.state != 46 && ((this.opponent.stateFlags & 16) != 0 || this.dashPhase > 0 && this.nearRight > 0)) {
                                    check = 1;
                                }
                            }
                            break;
                        case 23:
                            if (this.turnResult == 2) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 24:
                            // The negation of bit 22's inner test without the AssetPak.state
                            // checks, except that here dashPhase is compared with zero by equality
                            // rather than by sign.
                            if (AssetPak.simpleControls) {
                                if (!((this.opponent.stateFlags & 16) == 0 && (this.dashPhase == 0 || this.nearRight == 0))) {
                                    check = 0;
                                    break;
                                }
                                check = 1;
                                break;
                            } else {
                                if (!((this.opponent.stateFlags & 16) == 0 && this.dashPhase == 0) && this.nearRight != 0) {
                                    check = 0;
                                    break;
                                }
                                check = 1;
                                break;
                            }
                        case 25:
                            if (this.sideStep == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 26:
                            if (this.sideStep == -1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 27:
                            if (this.canSpin > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 28:
                            if (this.canSpin <= 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 29:
                            if (this.nearUp > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 30:
                            check = 0;
                            // True for a locked fighter pressing up, or once for a double-tap
                            // jump: aiStage 2 turns into 1 when vertVelocity reaches 0 or below,
                            // so the next test finds 1.
                            if (this.isLocked && this.nearUp == 1) {
                                check = 1;
                            }
                            if (this.aiStage == 2 && this.vertVelocity <= 0) {
                                this.aiStage = 1;
                                check = 1;
                            }
                            break;
                        case 31:
                            if (this.canHeal > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 32:
                            if (this.canHeal == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 33:
                            if (this.nearDown > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 34:
                            if (this.nearDown == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 35:
                            if (this.nearRight > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 36:
                            if (this.nearRight <= 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 37:
                            if (this.nearLeft > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 38:
                            if (this.nearLeft <= 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 39:
                            if (this.canDash > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 40:
                            if (this.canDash == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 41:
                            if (this.canBlock > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 42:
                            if (this.canBlock <= 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 43:
                            if (this.canTaunt > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 44:
                            if (this.canTaunt == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 45:
                            if (this.canRush > 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 46:
                            if (this.canRush == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 47:
                            if (this.pendingAction == 3) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 48:
                            if (this.pendingAction == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 49:
                            if (this.pendingAction == 2) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 50:
                            if (this.canAttackRange == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 51:
                            // Bits 51 to 58 compare chargeLevel with 25, 50 and 100. The
                            // below-threshold bits (51, 54, 57) and the at-least bits (52, 55) are
                            // both false while canAttackRange is held with meter left, so for
                            // example level 25 with meter 30 matches neither 51 nor 52 until
                            // opcode 35 drains the meter.
                            if (this.canAttackRange > 0 && this.chargeMeter > 0 || this.chargeLevel >= 25) {
                                check = 0;
                                break;
                            }
                            check = 1;
                            break;
                        case 52:
                            if (this.canAttackRange > 0 && this.chargeMeter > 0 || this.chargeLevel < 25) {
                                check = 0;
                                break;
                            }
                            check = 1;
                            break;
                        case 53:
                            if (this.canAttackRange > 0 && this.chargeLevel >= 25) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 54:
                            if (this.canAttackRange > 0 && this.chargeMeter > 0 || this.chargeLevel >= 50) {
                                check = 0;
                                break;
                            }
                            check = 1;
                            break;
                        case 55:
                            if (this.canAttackRange > 0 && this.chargeMeter > 0 || this.chargeLevel < 50) {
                                check = 0;
                                break;
                            }
                            check = 1;
                            break;
                        case 56:
                            if (this.canAttackRange > 0 && this.chargeLevel == 100) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 57:
                            if (this.canAttackRange > 0 && this.chargeMeter > 0 || this.chargeLevel >= 100) {
                                check = 0;
                                break;
                            }
                            check = 1;
                            break;
                        case 58:
                            if (this.canAttackRange > 0 && this.chargeMeter > 0 || this.chargeLevel != 100 || this.actionTicks != 0) {
                                check = 0;
                                break;
                            }
                            check = 1;
                            break;
                        case 59:
                            if (this.bonusCount == 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 60:
                            // Needs both fighters grounded within 58 pixels and an open hit
                            // window. Also, either slot 0 is acting right after a hit (hitTime at
                            // most 1, or in the basic lessons) with the opponent in stateVars[1], or the
                            // opponent has no hit boxes and state flag 8.
                            if (AssetPak.distance > 58 || this.posY != 168 || this.hitWindow <= 0 || this.opponent.posY != 168 || !((this.slot == 0 && (AssetPak.hitTime <= 1 || AssetPak.isIntro) && this.opponent.stateId == this.opponent.stateVars[1]) || (this.opponent.arena.pointCount == 0 && (this.opponent.stateFlags & 8) != 0))) {
                                check = 0;
                                break;
                            } else {
                                check = 1;
                                break;
                            }
                        case 61:
                            if (AssetPak.distance <= 58 && this.arena.finished && this.pendingAction == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 62:
                            if (this.arena.finished && this.attackCount == 5) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 63:
                            if (AssetPak.duelState == 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 64:
                            if (canFlank()) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 65:
                            if (this.moveDirection == 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 66:
                            if (this.moveDirection == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 67:
                            if (this.moveDirection == -1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 68:
                            if (this.moveDirection == 2) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 69:
                            if (this.moveDirection == -2) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 70:
                            if (this.teamSide == 1) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 71:
                            if (this.teamSide == 2) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 72:
                            // True on frame 0 of the animator's last loop, where loopCount + 1
                            // equals frameEnd.
                            if (this.arena.loopCount + 1 == this.arena.frameEnd && this.arena.frameIndex == 0) {
                                check = 1;
                                break;
                            }
                            check = 0;
                            break;
                        case 73:
                            // True when the fighter is at the view's left limit with facingLeft
                            // clear, or at the right limit (cameraY + 225 or more) with facingLeft
                            // set.
                            if (!(!this.facingLeft && this.posX <= AssetPak.cameraY + 15) && (!this.facingLeft || this.posX < (AssetPak.cameraY + 240) - 15)) {
                                check = 0;
                                break;
                            } else {
                                check = 1;
                                break;
                            }
                        default:
                            // Unknown bits fail, so a mask with such a bit never holds.
                            check = 0;
                            break;
                    }
                    if (check == 0) {
                        return 0;
                    }
                }
            }
        }
        return 1;
    }

    public void readOperands(int count) {
        for (int i = 0; i < count; i++) {
            // The cast to short sign-extends, so bytes 0xFF 0xFF give -1 and 0x2C 0x01 give 300.
            this.operands[i] = (short) ((this.bytecode[this.pc] & 255) | ((255 & this.bytecode[this.pc + 1]) << 8));
            this.pc += 2;
        }
    }

    /**
     * Swaps the key mask layout. Tiers 1 and 2 give maskDown, maskAttackA and maskAll the same
     * value 1048576, so those inputs share one key; tier 3 gives every mask that value. Other tier
     * numbers only change stateType and keep the previous masks.
     */
    public void setSizeTier(int tier) {
        this.stateType = tier;
        if (tier == 0) {
            this.maskLeft = 2048;
            this.maskRight = 8192;
            this.maskUp = 512;
            this.maskDown = 256;
            this.maskAttackA = 1024;
            this.maskAttackB = 32768;
            this.maskJump = 16384;
            this.maskGuard = 65536;
            this.maskSpecial = 4096;
            this.maskSkill = 131072;
            this.maskAll = 262144;
        } else if (tier == 1) {
            this.maskLeft = 4;
            this.maskRight = 8;
            this.maskUp = 1;
            this.maskAttackB = 2;
            this.maskSpecial = 16;
            this.maskSkill = 256;
            this.maskJump = 2048;
            this.maskGuard = 512;
            this.maskDown = 1048576;
            this.maskAttackA = 1048576;
            this.maskAll = 1048576;
        } else if (tier == 2) {
            this.maskLeft = 16384;
            this.maskRight = 65536;
            this.maskUp = 4096;
            this.maskAttackB = 131072;
            this.maskSpecial = 32768;
            this.maskSkill = 8192;
            this.maskJump = 524288;
            this.maskGuard = 262144;
            this.maskDown = 1048576;
            this.maskAttackA = 1048576;
            this.maskAll = 1048576;
        } else if (tier == 3) {
            this.maskLeft = 1048576;
            this.maskRight = 1048576;
            this.maskUp = 1048576;
            this.maskAttackB = 1048576;
            this.maskSpecial = 1048576;
            this.maskDown = 1048576;
            this.maskAttackA = 1048576;
            this.maskJump = 1048576;
            this.maskGuard = 1048576;
            this.maskSkill = 1048576;
            this.maskAll = 1048576;
        }
    }

    /**
     * Switches to state id in a fixed order: end the stateVars[17] penalty if leaving it, clear
     * the opponent's bonusCount when leaving stateVars[10] or [11] for anything but [11], record
     * the combo outcome, run the old state's exit script, then clear per-state data. phase becomes
     * 0, so the next update runs the new state's entry script.
     */
    public void setState(int id) {
        if (this.stateId == this.stateVars[17]) {
            AssetPak.messageIndex = -1;
            penaltyPending = false;
            if (penaltyDeferred) {
                AssetPak.showPopup(this.slot, 66);
                penaltyDeferred = false;
            }
        }
        if ((this.stateId == this.stateVars[10] || this.stateId == this.stateVars[11]) && id != this.stateVars[11]) {
            this.opponent.bonusCount = 0;
        }
        // Under state flag 128 a nonzero outcome goes into the 16-entry ring with value 4 added
        // when flag 256 is set; for example head 15 writes slot 15 and wraps to 0, and comboCount
        // stops at 16.
        if ((this.stateFlags & 128) != 0 && this.lastOutcome != 0) {
            if ((this.stateFlags & 256) != 0) {
                this.lastOutcome |= 4;
            } else {
                this.lastOutcome |= 0;
            }
            this.comboHistory[this.comboHead] = this.lastOutcome;
            this.comboHead = this.comboHead != 15 ? this.comboHead + 1 : 0;
            this.comboCount = this.comboCount != 16 ? this.comboCount + 1 : 16;
        }
        // The exit script runs while stateId still names the old state, so it reads the old row;
        // it is skipped when that section is empty.
        if (!(this.stateId == -1 || this.stateTable[this.stateId][3] == 0)) {
            this.phase = 2;
            runScript();
        }
        this.stateId = id;
        this.stateFlags = 0;
        this.rawParams[0] = 0;
        this.rawParams[1] = 0;
        this.spriteIds[0] = 0;
        this.spriteIds[1] = 0;
        // A locked fighter that has finished its choice enters the new state with no stale input
        // flags.
        if (this.isLocked && this.actionReady) {
            this.canAttackRange = 0;
            this.canRush = 0;
            this.nearLeft = 0;
            this.nearRight = 0;
            this.nearUp = 0;
            this.nearDown = 0;
            this.canHeal = 0;
            this.canDash = 0;
            this.canTaunt = 0;
            this.canBlock = 0;
            this.sideStep = 0;
        }
        this.moveDirection = 0;
        this.pendingAction = 0;
        this.lastOutcome = 0;
        this.phase = 0;
    }

    // Walks the AI decision tree for this fighter.
    public void updateAi() {
        // Each call moves aiNode one step; decideAi keeps calling until a node sets it to -1. Many
        // nodes compare positions with 130 and 190 in world coordinates: "both at or below 130
        // with this fighter further left, or both at or above 190 with it further right" means
        // this fighter is nearer that end of the stage, and the mirrored test means the opponent
        // is.
        switch (this.aiNode) {
            case 0:
                // Root for aiMode 6, used by shouldAbort: the opponent nearer the end goes to node
                // 3, this fighter nearer the end goes to node 2, and a mixed or central layout
                // goes to node 1, which does nothing.
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 3;
                    return;
                } else if ((this.posX > 130 || this.opponent.posX > 130 || this.posX >= this.opponent.posX) && (this.posX < 190 || this.opponent.posX < 190 || this.posX <= this.opponent.posX)) {
                    this.aiNode = 1;
                    return;
                } else {
                    this.aiNode = 2;
                    return;
                }
            case 1:
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 2:
                // Health from 0 to 25 reaches node 4, a 40 percent chance of node 5, the counter.
                if (this.health < 0 || this.health > 25) {
                    this.aiNode = 1;
                    return;
                } else {
                    this.aiNode = 4;
                    return;
                }
            case 3:
                if (this.opponent.health < 0 || this.opponent.health > 25) {
                    this.aiNode = 6;
                    return;
                } else {
                    this.aiNode = 1;
                    return;
                }
            case 4:
                if (AssetPak.randomRange(0, 100) < 60) {
                    this.aiNode = 1;
                    return;
                } else {
                    this.aiNode = 5;
                    return;
                }
            case 5:
                // The only node that sets turnResult to 1, which shouldAbort reads as a counter
                // decision.
                this.turnResult = 1;
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 6:
                if (AssetPak.randomRange(0, 100) < 90) {
                    this.aiNode = 1;
                    return;
                } else {
                    this.aiNode = 5;
                    return;
                }
            case 7:
                if (AssetPak.randomRange(0, 100) < 80) {
                    this.aiNode = 1;
                    return;
                } else {
                    this.aiNode = 5;
                    return;
                }
            case 8:
                if (AssetPak.randomRange(0, 100) < 60) {
                    this.aiNode = 1;
                    return;
                } else {
                    this.aiNode = 5;
                    return;
                }
            case 9:
                this.aiNode = 5;
                return;
            case 10:
                this.aiNode = 11;
                return;
            case 11:
                // Nodes 10 to 13, the roots for aiMode 5 and 4, set canRush without any roll.
                this.canRush = 1;
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 12:
                this.aiNode = 13;
                return;
            case 13:
                this.canRush = 1;
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 14:
                // Root for aiMode 0: branches on the opponent's stance (set by opcode 8), with
                // stance 4 and unknown values going to node 74.
                if (this.opponent.stance == 0) {
                    this.aiNode = 15;
                    return;
                } else if (this.opponent.stance == 1) {
                    this.aiNode = 26;
                    return;
                } else if (this.opponent.stance == 2) {
                    this.aiNode = 32;
                    return;
                } else if (this.opponent.stance == 3) {
                    this.aiNode = 76;
                    return;
                } else if (this.opponent.stance == 5) {
                    this.aiNode = 20;
                    return;
                } else if (this.opponent.stance == 6) {
                    this.aiNode = 35;
                    return;
                } else if (this.opponent.stance == 7) {
                    this.aiNode = 39;
                    return;
                } else {
                    this.aiNode = 74;
                    return;
                }
            case 15:
                // Distance bands used throughout the tree: over 100, 51 to 100, and 50 or less.
                if (AssetPak.distance > 100) {
                    this.aiNode = 40;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 18;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 16;
                    return;
                } else {
                    return;
                }
            case 16:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 24;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 19;
                    return;
                } else {
                    this.aiNode = 25;
                    return;
                }
            case 17:
                // Leaf nodes like this one roll randomRange(0, 100) against aiBias plus one
                // probabilities entry, set at most one input flag, end the walk, and set aiWait
                // and actionReady. With actionReady true the flag is cleared on the next update
                // while aiWait still delays the next walk; with it false the flag stays until
                // aiWait reaches 0.
                this.scratchD = this.aiBias + this.probabilities[2];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.nearDown = 1;
                }
                this.aiNode = -1;
                this.aiWait = 8;
                this.actionReady = true;
                return;
            case 18:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 21;
                    return;
                } else {
                    this.aiNode = 50;
                    return;
                }
            case 19:
                this.scratchD = this.aiBias + this.probabilities[6];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.sideStep = 1;
                }
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 20:
                if ((this.opponent.stateFlags & 32768) != 0) {
                    this.aiNode = 22;
                    return;
                } else if ((this.opponent.stateFlags & 8192) != 0) {
                    this.aiNode = 75;
                    return;
                } else if ((this.opponent.stateFlags & 16384) != 0) {
                    this.aiNode = 75;
                    return;
                } else {
                    this.aiNode = 80;
                    return;
                }
            case 21:
                if (this.health < 0 || this.health > 25) {
                    this.aiNode = 23;
                    return;
                } else {
                    this.aiNode = 48;
                    return;
                }
            case 22:
                this.scratchD = this.aiBias + this.probabilities[7];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.canBlock = 1;
                }
                this.aiNode = -1;
                this.aiWait = 8;
                this.actionReady = false;
                return;
            case 23:
                this.scratchD = this.aiBias + this.probabilities[4];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.nearLeft = 1;
                }
                this.aiNode = -1;
                this.aiWait = 5;
                this.actionReady = false;
                return;
            case 24:
                if (this.health < 51 || this.health > 100) {
                    this.aiNode = 17;
                    return;
                } else {
                    this.aiNode = 51;
                    return;
                }
            case 25:
                if (this.health < 0 || this.health > 25) {
                    this.aiNode = 54;
                    return;
                } else {
                    this.aiNode = 53;
                    return;
                }
            case 26:
                if (AssetPak.distance > 100) {
                    this.aiNode = 43;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 27;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 28;
                    return;
                } else {
                    return;
                }
            case 27:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 30;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 29;
                    return;
                } else {
                    this.aiNode = 56;
                    return;
                }
            case 28:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 31;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 19;
                    return;
                } else {
                    this.aiNode = 58;
                    return;
                }
            case 29:
                this.scratchD = this.aiBias + this.probabilities[5];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.sideStep = -1;
                }
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 30:
                if (this.health < 0 || this.health > 25) {
                    this.aiNode = 23;
                    return;
                } else {
                    this.aiNode = 55;
                    return;
                }
            case 31:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 75;
                    return;
                }
            case 32:
                if (AssetPak.distance > 50) {
                    this.aiNode = 33;
                    return;
                } else if (AssetPak.distance > 100) {
                    this.aiNode = 44;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 34;
                    return;
                } else {
                    return;
                }
            case 33:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 17;
                    return;
                } else {
                    this.aiNode = 59;
                    return;
                }
            case 34:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 19;
                    return;
                } else {
                    this.aiNode = 60;
                    return;
                }
            case 35:
                if (AssetPak.distance > 100) {
                    this.aiNode = 45;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 36;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 37;
                    return;
                } else {
                    return;
                }
            case 36:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 17;
                    return;
                } else {
                    this.aiNode = 23;
                    return;
                }
            case 37:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 38;
                    return;
                } else {
                    this.aiNode = 19;
                    return;
                }
            case 38:
                if (this.health < 0 || this.health > 25) {
                    this.aiNode = 62;
                    return;
                } else {
                    this.aiNode = 61;
                    return;
                }
            case 39:
                if (AssetPak.distance > 100) {
                    this.aiNode = 46;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 63;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 64;
                    return;
                } else {
                    return;
                }
            case 40:
                if (AssetPak.randomRange(0, 100) < 50) {
                    this.aiNode = 41;
                    return;
                } else {
                    this.aiNode = 17;
                    return;
                }
            case 41:
                // chargeMeter 51 to 100 goes to node 67, 25 to 50 to node 23, and anything else,
                // including a negative meter, to node 66.
                if (this.chargeMeter < 51 || this.chargeMeter > 100) {
                    if (this.chargeMeter < 25 || this.chargeMeter > 50) {
                        this.aiNode = 66;
                        return;
                    } else {
                        this.aiNode = 23;
                        return;
                    }
                } else {
                    this.aiNode = 67;
                    return;
                }
            case 42:
                this.scratchD = this.aiBias + this.probabilities[11];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.canAttackRange = 1;
                }
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 43:
                if (AssetPak.randomRange(0, 100) < 40) {
                    this.aiNode = 42;
                    return;
                } else {
                    this.aiNode = 23;
                    return;
                }
            case 44:
                if (AssetPak.randomRange(0, 100) < 60) {
                    this.aiNode = 42;
                    return;
                } else {
                    this.aiNode = 19;
                    return;
                }
            case 45:
                if (AssetPak.randomRange(0, 100) < 60) {
                    this.aiNode = 42;
                    return;
                } else {
                    this.aiNode = 17;
                    return;
                }
            case 46:
                if (AssetPak.randomRange(0, 100) < 50) {
                    this.aiNode = 42;
                    return;
                } else {
                    this.aiNode = 23;
                    return;
                }
            case 47:
                this.scratchD = this.aiBias + this.probabilities[3];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.nearRight = 1;
                }
                this.aiNode = -1;
                this.aiWait = 5;
                this.actionReady = false;
                return;
            case 48:
                if (AssetPak.randomRange(0, 100) < 10) {
                    this.aiNode = 47;
                    return;
                } else {
                    this.aiNode = 22;
                    return;
                }
            case 49:
                this.scratchD = this.aiBias + this.probabilities[8];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.canRush = 1;
                }
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 50:
                // Two independent rolls: 30 percent go to node 49, 30 percent of the remaining 70
                // (21 in all) to node 57, and the other 49 percent to node 47.
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 47;
                    return;
                }
            case 51:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 52;
                    return;
                }
            case 52:
                this.scratchD = this.aiBias + this.probabilities[10];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.canTaunt = 1;
                }
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 53:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 47;
                    return;
                } else {
                    this.aiNode = 22;
                    return;
                }
            case 54:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 47;
                    return;
                }
            case 55:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 22;
                    return;
                } else {
                    this.aiNode = 47;
                    return;
                }
            case 56:
                if (AssetPak.randomRange(0, 100) < 60) {
                    this.aiNode = 69;
                    return;
                } else {
                    this.aiNode = 70;
                    return;
                }
            case 57:
                this.scratchD = this.aiBias + this.probabilities[9];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.canDash = 1;
                }
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 58:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 75;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 59:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 19;
                    return;
                } else {
                    this.aiNode = 23;
                    return;
                }
            case 60:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 19;
                    return;
                } else if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 23;
                    return;
                }
            case 61:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 47;
                    return;
                } else {
                    this.aiNode = 22;
                    return;
                }
            case 62:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 52;
                    return;
                }
            case 63:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 64:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 65:
                this.scratchD = this.aiBias + this.probabilities[11];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.canAttackRange = 1;
                }
                this.aiNode = -1;
                this.aiWait = 20;
                this.actionReady = false;
                return;
            case 66:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 23;
                    return;
                } else {
                    this.aiNode = 42;
                    return;
                }
            case 67:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 19;
                    return;
                } else if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 68;
                    return;
                } else {
                    this.aiNode = 65;
                    return;
                }
            case 68:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 47;
                    return;
                } else {
                    this.aiNode = 42;
                    return;
                }
            case 69:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 70:
                if (this.chargeMeter < 51 || this.chargeMeter > 100) {
                    this.aiNode = 72;
                    return;
                } else {
                    this.aiNode = 71;
                    return;
                }
            case 71:
                if (AssetPak.randomRange(0, 100) < 10) {
                    this.aiNode = 42;
                    return;
                } else if (AssetPak.randomRange(0, 100) < 10) {
                    this.aiNode = 47;
                    return;
                } else {
                    this.aiNode = 65;
                    return;
                }
            case 72:
                if (AssetPak.randomRange(0, 100) < 70) {
                    this.aiNode = 73;
                    return;
                } else {
                    this.aiNode = 29;
                    return;
                }
            case 73:
                this.scratchD = this.aiBias + this.probabilities[11];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.canAttackRange = 1;
                }
                this.aiNode = -1;
                this.aiWait = 5;
                this.actionReady = false;
                return;
            case 74:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 23;
                    return;
                } else if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 22;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 75:
                // Uses a fixed base of 40 instead of a probabilities entry, so aiBias 10 gives a
                // 50 percent chance.
                this.scratchD = this.aiBias + 40;
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.nearRight = 1;
                }
                this.aiNode = -1;
                this.aiWait = 10;
                this.actionReady = false;
                return;
            case 76:
                if (AssetPak.distance > 100) {
                    this.aiNode = 42;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 77;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 78;
                    return;
                } else {
                    return;
                }
            case 77:
                this.aiNode = 79;
                return;
            case 78:
                if (AssetPak.randomRange(0, 100) < 40) {
                    this.aiNode = 22;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 79:
                if ((this.stateFlags & 32768) != 0) {
                    this.aiNode = 52;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 80:
                if (AssetPak.randomRange(0, 100) < 50) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 75;
                    return;
                }
            case 81:
                // Root for aiMode 1; stance 3 and unknown stances go to node 1, which ends without
                // a choice.
                if (this.opponent.stance == 0) {
                    this.aiNode = 82;
                    return;
                } else if (this.opponent.stance == 1) {
                    this.aiNode = 85;
                    return;
                } else if (this.opponent.stance == 2) {
                    this.aiNode = 87;
                    return;
                } else if (this.opponent.stance == 5) {
                    this.aiNode = 84;
                    return;
                } else if (this.opponent.stance == 6) {
                    this.aiNode = 89;
                    return;
                } else if (this.opponent.stance == 7) {
                    this.aiNode = 91;
                    return;
                } else {
                    this.aiNode = 1;
                    return;
                }
            case 82:
                if (AssetPak.distance > 100) {
                    this.aiNode = 96;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 98;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 83;
                    return;
                } else {
                    return;
                }
            case 83:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 113;
                    return;
                } else {
                    this.aiNode = 99;
                    return;
                }
            case 84:
                if (AssetPak.distance > 50) {
                    this.aiNode = 94;
                    return;
                } else if (AssetPak.distance > 100) {
                    this.aiNode = 17;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 93;
                    return;
                } else {
                    return;
                }
            case 85:
                if (AssetPak.distance > 100) {
                    this.aiNode = 97;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 86;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 112;
                    return;
                } else {
                    return;
                }
            case 86:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 100;
                    return;
                }
            case 87:
                if (AssetPak.distance > 50) {
                    this.aiNode = 92;
                    return;
                } else if (AssetPak.distance > 100) {
                    this.aiNode = 17;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 88;
                    return;
                } else {
                    return;
                }
            case 88:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 110;
                    return;
                } else {
                    this.aiNode = 102;
                    return;
                }
            case 89:
                if (AssetPak.distance > 100) {
                    this.aiNode = 17;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 90;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 106;
                    return;
                } else {
                    return;
                }
            case 90:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 107;
                    return;
                } else {
                    this.aiNode = 105;
                    return;
                }
            case 91:
                if (AssetPak.distance > 100) {
                    this.aiNode = 114;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 115;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 116;
                    return;
                } else {
                    return;
                }
            case 92:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 111;
                    return;
                } else {
                    this.aiNode = 101;
                    return;
                }
            case 93:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 108;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 108;
                    return;
                } else {
                    this.aiNode = 104;
                    return;
                }
            case 94:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 109;
                    return;
                } else {
                    this.aiNode = 103;
                    return;
                }
            case 95:
                this.scratchD = this.aiBias + this.probabilities[0];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.nearUp = 1;
                }
                this.aiNode = -1;
                this.aiWait = 8;
                this.actionReady = true;
                return;
            case 96:
                if (AssetPak.randomRange(0, 100) < 40) {
                    this.aiNode = 95;
                    return;
                } else {
                    this.aiNode = 17;
                    return;
                }
            case 97:
                if (AssetPak.randomRange(0, 100) < 40) {
                    this.aiNode = 95;
                    return;
                } else {
                    this.aiNode = 17;
                    return;
                }
            case 98:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 99:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 100:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 101:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 102:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 103:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 104:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 105:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 106:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 107:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 108:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 109:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 110:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 111:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 112:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 113:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 114:
                if (AssetPak.randomRange(0, 100) < 40) {
                    this.aiNode = 19;
                    return;
                } else {
                    this.aiNode = 17;
                    return;
                }
            case 115:
                if (AssetPak.randomRange(0, 100) < 40) {
                    this.aiNode = 52;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 116:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 19;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 117:
                // Root for aiMode 2.
                if (this.opponent.stance == 0) {
                    this.aiNode = 118;
                    return;
                } else if (this.opponent.stance == 1) {
                    this.aiNode = 121;
                    return;
                } else if (this.opponent.stance == 2) {
                    this.aiNode = 122;
                    return;
                } else if (this.opponent.stance == 3) {
                    this.aiNode = 142;
                    return;
                } else if (this.opponent.stance == 5) {
                    this.aiNode = 120;
                    return;
                } else if (this.opponent.stance == 6) {
                    this.aiNode = 124;
                    return;
                } else if (this.opponent.stance == 7) {
                    this.aiNode = 127;
                    return;
                } else {
                    this.aiNode = 1;
                    return;
                }
            case 118:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 140;
                    return;
                } else {
                    this.aiNode = 47;
                    return;
                }
            case 119:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 47;
                    return;
                } else {
                    this.aiNode = 23;
                    return;
                }
            case 120:
                if (AssetPak.distance > 100) {
                    this.aiNode = 130;
                    return;
                } else {
                    this.aiNode = 141;
                    return;
                }
            case 121:
                if (AssetPak.distance > 100) {
                    this.aiNode = 1;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 49;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 47;
                    return;
                } else {
                    return;
                }
            case 122:
                if (AssetPak.distance <= 50) {
                    this.aiNode = 123;
                    return;
                } else {
                    this.aiNode = 23;
                    return;
                }
            case 123:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 129;
                    return;
                } else if ((this.posX > 130 || this.opponent.posX > 130 || this.posX >= this.opponent.posX) && (this.posX < 190 || this.opponent.posX < 190 || this.posX <= this.opponent.posX)) {
                    this.aiNode = 47;
                    return;
                } else {
                    this.aiNode = 129;
                    return;
                }
            case 124:
                if (AssetPak.distance > 100) {
                    this.aiNode = 1;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 125;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 126;
                    return;
                } else {
                    return;
                }
            case 125:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 132;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 131;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 126:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 133;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 128;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 127:
                if (AssetPak.distance > 100) {
                    this.aiNode = 23;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 57;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 49;
                    return;
                } else {
                    return;
                }
            case 128:
                this.scratchD = this.aiBias + this.probabilities[1];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.canHeal = 1;
                }
                this.aiNode = -1;
                this.aiWait = 8;
                this.actionReady = true;
                return;
            case 129:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 19;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 130:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 1;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 131:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 17;
                    return;
                } else {
                    this.aiNode = 52;
                    return;
                }
            case 132:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 47;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 133:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 22;
                    return;
                } else {
                    this.aiNode = 52;
                    return;
                }
            case 134:
                this.aiNode = 128;
                return;
            case 135:
                this.aiNode = 134;
                return;
            case 136:
                this.aiNode = 49;
                return;
            case 137:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 139;
                    return;
                } else {
                    this.aiNode = 138;
                    return;
                }
            case 138:
                if (AssetPak.randomRange(0, 100) < 30) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 139:
                if (AssetPak.randomRange(0, 100) < 40) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 128;
                    return;
                }
            case 140:
                if (AssetPak.distance > 100) {
                    this.aiNode = 119;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 135;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 47;
                    return;
                } else {
                    return;
                }
            case 141:
                if ((this.stateFlags & 8192) != 0) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 47;
                    return;
                }
            case 142:
                if (AssetPak.distance > 100) {
                    this.aiNode = 42;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 143;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 144;
                    return;
                } else {
                    return;
                }
            case 143:
                this.aiNode = 145;
                return;
            case 144:
                this.aiNode = 145;
                return;
            case 145:
                if ((this.stateFlags & 32768) != 0) {
                    this.aiNode = 52;
                    return;
                } else if ((this.stateFlags & 32768) != 0) {
                    this.aiNode = 52;
                    return;
                } else {
                    this.aiNode = 75;
                    return;
                }
            case 146:
                // Root for aiMode 3; this tree tests stance 3 before stance 2, which does not
                // change the result since the stance tests are exclusive.
                if (this.opponent.stance == 0) {
                    this.aiNode = 147;
                    return;
                } else if (this.opponent.stance == 1) {
                    this.aiNode = 154;
                    return;
                } else if (this.opponent.stance == 3) {
                    this.aiNode = 167;
                    return;
                } else if (this.opponent.stance == 2) {
                    this.aiNode = 156;
                    return;
                } else if (this.opponent.stance == 5) {
                    this.aiNode = 150;
                    return;
                } else if (this.opponent.stance == 6) {
                    this.aiNode = 158;
                    return;
                } else if (this.opponent.stance == 7) {
                    this.aiNode = 23;
                    return;
                } else {
                    this.aiNode = 47;
                    return;
                }
            case 147:
                if (AssetPak.distance > 100) {
                    this.aiNode = 17;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 149;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 148;
                    return;
                } else {
                    return;
                }
            case 148:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 152;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 19;
                    return;
                } else {
                    this.aiNode = 153;
                    return;
                }
            case 149:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 151;
                    return;
                } else {
                    this.aiNode = 164;
                    return;
                }
            case 150:
                if ((this.opponent.stateFlags & 32768) != 0) {
                    this.aiNode = 22;
                    return;
                } else if ((this.opponent.stateFlags & 8192) != 0) {
                    this.aiNode = 75;
                    return;
                } else if ((this.opponent.stateFlags & 16384) != 0) {
                    this.aiNode = 75;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            case 151:
                if (this.health < 0 || this.health > 25) {
                    this.aiNode = 163;
                    return;
                } else {
                    this.aiNode = 22;
                    return;
                }
            case 152:
                if (this.health < 51 || this.health > 100) {
                    if (AssetPak.randomRange(0, 100) < 20) {
                        this.aiNode = 17;
                        return;
                    } else {
                        this.aiNode = 152;
                        return;
                    }
                } else {
                    this.aiNode = 52;
                    return;
                }
            case 153:
                if (this.health < 0 || this.health > 25) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 22;
                    return;
                }
            case 154:
                if (AssetPak.distance > 100) {
                    this.aiNode = 23;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 155;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 47;
                    return;
                } else {
                    return;
                }
            case 155:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 165;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 29;
                    return;
                } else {
                    this.aiNode = 165;
                    return;
                }
            case 156:
                if (AssetPak.distance > 50) {
                    this.aiNode = 166;
                    return;
                } else if (AssetPak.distance > 100) {
                    this.aiNode = 23;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 157;
                    return;
                } else {
                    return;
                }
            case 157:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 19;
                    return;
                } else if ((this.posX > 130 || this.opponent.posX > 130 || this.posX >= this.opponent.posX) && (this.posX < 190 || this.opponent.posX < 190 || this.posX <= this.opponent.posX)) {
                    this.aiNode = 47;
                    return;
                } else {
                    this.aiNode = 52;
                    return;
                }
            case 158:
                if (AssetPak.distance > 100) {
                    this.aiNode = 161;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 159;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 160;
                    return;
                } else {
                    return;
                }
            case 159:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 17;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 57;
                    return;
                } else {
                    this.aiNode = 47;
                    return;
                }
            case 160:
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 22;
                    return;
                } else if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX > this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX < this.opponent.posX)) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 128;
                    return;
                }
            case 161:
                if (AssetPak.randomRange(0, 100) < 70) {
                    this.aiNode = 1;
                    return;
                } else {
                    this.aiNode = 162;
                    return;
                }
            case 162:
                this.scratchD = this.aiBias + this.probabilities[12];
                this.scratchE = AssetPak.randomRange(0, 100);
                if (this.scratchE < this.scratchD) {
                    this.canSpin = 1;
                }
                this.aiNode = -1;
                this.actionReady = true;
                return;
            case 163:
                if (AssetPak.randomRange(0, 100) < 10) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 23;
                    return;
                }
            case 164:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 52;
                    return;
                } else {
                    this.aiNode = 57;
                    return;
                }
            case 165:
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 49;
                    return;
                }
                if (AssetPak.randomRange(0, 100) < 20) {
                    this.aiNode = 49;
                    return;
                }
                if ((this.posX <= 130 && this.opponent.posX <= 130 && this.posX < this.opponent.posX) || (this.posX >= 190 && this.opponent.posX >= 190 && this.posX > this.opponent.posX)) {
                    this.aiNode = 47;
                    return;
                }
                this.aiNode = 47;
                return;
            case 166:
                if (AssetPak.randomRange(0, 100) < 10) {
                    this.aiNode = 49;
                    return;
                } else {
                    this.aiNode = 23;
                    return;
                }
            case 167:
                if (AssetPak.distance > 100) {
                    this.aiNode = 42;
                    return;
                } else if (AssetPak.distance > 50) {
                    this.aiNode = 168;
                    return;
                } else if (AssetPak.distance <= 50) {
                    this.aiNode = 169;
                    return;
                } else {
                    return;
                }
            case 168:
                this.aiNode = 170;
                return;
            case 169:
                this.aiNode = 52;
                return;
            case 170:
                if ((this.stateFlags & 32768) != 0) {
                    this.aiNode = 52;
                    return;
                } else {
                    this.aiNode = 49;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Waits out aiWait first: aiWait 2 makes three calls only count down (to 1, 0, then -1) and
     * the fourth walks the tree. aiMode 0 to 7 pick roots 14, 81, 117, 146, 12, 10, 0 and 9; any
     * other mode leaves aiNode as it was.
     */
    public void decideAi() {
        if (this.aiWait > -1) {
            this.aiWait--;
            return;
        }
        switch (this.aiMode) {
            case 0:
                this.aiNode = 14;
                break;
            case 1:
                this.aiNode = 81;
                break;
            case 2:
                this.aiNode = 117;
                break;
            case 3:
                this.aiNode = 146;
                break;
            case 4:
                this.aiNode = 12;
                break;
            case 5:
                this.aiNode = 10;
                break;
            case 6:
                this.aiNode = 0;
                break;
            case 7:
                this.aiNode = 9;
                break;
            default:
                break;
        }
        while (this.aiNode > -1) {
            updateAi();
        }
    }

    /**
     * Hint input: hintKind 1 sets canRush and 2 sets canAttackRange; other kinds change nothing.
     */
    public void checkHint() {
        if (AssetPak.hintKind == 1) {
            this.canRush = 1;
        } else if (AssetPak.hintKind == 2) {
            this.canAttackRange = 1;
        }
    }

    /**
     * Match-type input driven by the tile under the cursor. animTick keeps a tile from firing
     * every tick. Tile 0 means block in row 1, or jump in row 2 when grounded. Tile 3 sidesteps
     * when still, or rushes when within 92 pixels.
     */
    public void checkTile() {
        if (AssetPak.animTick > 0) {
            return;
        }
        // The cell comes from trainingTable at the row and column held in comboTimers; the row
        // alone also decides tile 0.
        this.scratchA = AssetPak.comboTimers[0];
        this.scratchB = AssetPak.comboTimers[1];
        this.scratchC = AssetPak.trainingTable[this.scratchA][this.scratchB];
        switch (this.scratchC) {
            case 0:
                if (this.scratchA == 1) {
                    this.canBlock = 1;
                    break;
                }
                if (this.scratchA == 2 && this.posY == 168) {
                    this.nearUp = 1;
                    AssetPak.animTick = 20;
                }
                break;
            case 1:
                // Each accepted action arms animTick, 20 for most tiles and 8 or 50 for others,
                // and later calls do nothing until it runs down.
                this.canRush = 1;
                AssetPak.animTick = 20;
                break;
            case 2:
                this.canDash = 1;
                AssetPak.animTick = 20;
                break;
            case 3:
                if (this.pushSpeed == 0) {
                    this.sideStep = 1;
                    AssetPak.animTick = 8;
                    break;
                }
                if (AssetPak.distance < 92) {
                    this.canRush = 1;
                    AssetPak.animTick = 50;
                }
                break;
            case 4:
                this.canAttackRange = 1;
                AssetPak.animTick = 50;
                break;
            case 5:
                this.canTaunt = 1;
                AssetPak.animTick = 20;
                break;
            case 6:
                // Tiles 6 and 7 give an air action (canRush or canDash) when airborne and nearUp
                // when grounded.
                if (this.posY < 168) {
                    this.canRush = 1;
                } else {
                    this.nearUp = 1;
                }
                AssetPak.animTick = 8;
                break;
            case 7:
                if (this.posY < 168) {
                    this.canDash = 1;
                } else {
                    this.nearUp = 1;
                }
                AssetPak.animTick = 8;
                break;
            case 8:
                // Tile 8 sets nearRight only while the opponent's state has flag 16 or dashPhase
                // is positive, and it does not arm animTick.
                if ((this.opponent.stateFlags & 16) == 0 && this.dashPhase <= 0) {
                    break;
                }
                this.nearRight = 1;
                break;
            default:
                break;
        }
    }

    // Reads the pressed keys into the input flags and records direction changes.
    public void updateSensors() {
        int forwardMask;
        int backMask;
        int forwardPad;
        int backPad;
        int healMask;
        int downMask;
        int blockMask;
        int tauntMask;
        // Forward and back keys depend on facing: with facingLeft set forward is maskRight,
        // otherwise maskLeft; the pairs maskDown and maskAttackA and maskJump and maskGuard swap
        // the same way.
        if (this.facingLeft) {
            forwardMask = this.maskRight;
            backMask = this.maskLeft;
            forwardPad = 8;
            backPad = 4;
            healMask = this.maskDown;
            downMask = this.maskAttackA;
            blockMask = this.maskJump;
            tauntMask = this.maskGuard;
        } else {
            forwardMask = this.maskLeft;
            backMask = this.maskRight;
            forwardPad = 4;
            backPad = 8;
            healMask = this.maskAttackA;
            downMask = this.maskDown;
            blockMask = this.maskGuard;
            tauntMask = this.maskJump;
        }
        // Tier 0 also accepts fixed key bits 4, 8, 1, 2 and 16 as alternatives, with 4 and 8
        // swapping between forward and back by facing; other tiers use only their masks.
        if (this.stateType != 0) {
            this.nearLeft = (AssetPak.keysDown & forwardMask) != 0 ? (byte) 1 : (byte) 0;
            this.nearRight = (AssetPak.keysDown & backMask) != 0 ? (byte) 1 : (byte) 0;
            this.nearUp = (AssetPak.keysDown & this.maskUp) != 0 ? (byte) 1 : (byte) 0;
            this.canDash = (AssetPak.keysDown & this.maskAttackB) != 0 ? (byte) 1 : (byte) 0;
            this.canRush = (AssetPak.keysDown & this.maskSpecial) != 0 ? (byte) 1 : (byte) 0;
        } else {
            this.nearLeft = (AssetPak.keysDown & forwardMask) != 0 ? (byte) 1 : (AssetPak.keysDown & forwardPad) != 0 ? (byte) 1 : (byte) 0;
            this.nearRight = (AssetPak.keysDown & backMask) != 0 ? (byte) 1 : (AssetPak.keysDown & backPad) != 0 ? (byte) 1 : (byte) 0;
            this.nearUp = (AssetPak.keysDown & this.maskUp) != 0 ? (byte) 1 : (AssetPak.keysDown & 1) != 0 ? (byte) 1 : (byte) 0;
            this.canDash = (AssetPak.keysDown & this.maskAttackB) != 0 ? (byte) 1 : (AssetPak.keysDown & 2) != 0 ? (byte) 1 : (byte) 0;
            this.canRush = (AssetPak.keysDown & this.maskSpecial) != 0 ? (byte) 1 : (AssetPak.keysDown & 16) != 0 ? (byte) 1 : (byte) 0;
        }
        // canHeal, nearDown and canTaunt fire only on the tick a key goes down (down now and not
        // in keysPrev), while the others stay set as long as the key is held.
        this.canHeal = (AssetPak.keysDown & ~AssetPak.keysPrev & healMask) != 0 ? (byte) 1 : (byte) 0;
        this.nearDown = (AssetPak.keysDown & ~AssetPak.keysPrev & downMask) != 0 ? (byte) 1 : (byte) 0;
        this.canBlock = (AssetPak.keysDown & blockMask) != 0 ? (byte) 1 : (byte) 0;
        this.canTaunt = (AssetPak.keysDown & ~AssetPak.keysPrev & tauntMask) != 0 ? (byte) 1 : (byte) 0;
        this.canAttackRange = (AssetPak.keysDown & this.maskSkill) != 0 ? (byte) 1 : (byte) 0;
        this.canSpin = (AssetPak.keysDown & this.maskAll) != 0 ? (byte) 1 : (byte) 0;
        this.wasHit = false;
        // At most one entry is pushed per tick, chosen by this priority order, and only when it
        // differs from the newest one. The stored codes are fixed: nearLeft is recorded as
        // maskRight, nearRight as maskLeft, nearDown as maskAttackA and canHeal as maskDown,
        // whatever the facing.
        if (this.nearLeft > 0) {
            if (this.recentKeys[0] != this.maskRight) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskRight;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.nearRight > 0) {
            if (this.recentKeys[0] != this.maskLeft) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskLeft;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.nearUp > 0) {
            if (this.recentKeys[0] != this.maskUp) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskUp;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.nearDown > 0) {
            if (this.recentKeys[0] != this.maskAttackA) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskAttackA;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.canHeal > 0) {
            if (this.recentKeys[0] != this.maskDown) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskDown;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.canDash > 0) {
            if (this.recentKeys[0] != this.maskAttackB) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskAttackB;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.canTaunt > 0) {
            if (this.recentKeys[0] != this.maskGuard) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskGuard;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.canBlock > 0) {
            if (this.recentKeys[0] != this.maskJump) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskJump;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.canRush > 0) {
            if (this.recentKeys[0] != this.maskSpecial) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskSpecial;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.canAttackRange > 0) {
            if (this.recentKeys[0] != this.maskSkill) {
                this.wasHit = true;
                for (int idx = 4; idx > 0; idx--) {
                    this.recentKeys[idx] = this.recentKeys[idx - 1];
                    this.recentTimes[idx] = this.recentTimes[idx - 1];
                }
                this.recentKeys[0] = this.maskSkill;
                this.recentTimes[0] = AssetPak.clock;
            }
        } else if (this.recentKeys[0] != 0) {
            this.wasHit = true;
            for (int idx = 4; idx > 0; idx--) {
                this.recentKeys[idx] = this.recentKeys[idx - 1];
                this.recentTimes[idx] = this.recentTimes[idx - 1];
            }
            this.recentKeys[0] = 0;
            this.recentTimes[0] = AssetPak.clock;
        }
        // A quick double tap triggers a side step or a jump stage.
        this.sideStep = 0;
        // recentTimes[2] is the time of the first tap, so for example taps at clock 1000 and 1500
        // with a release between give 500 < 900 and a side step; the up double tap allows 1200 and
        // only starts a jump stage from aiStage 0.
        if (this.recentKeys[0] == this.maskRight && this.recentKeys[1] == 0 && this.recentKeys[2] == this.maskRight && AssetPak.clock - this.recentTimes[2] < 900L) {
            this.sideStep = 1;
        } else if (this.recentKeys[0] == this.maskLeft && this.recentKeys[1] == 0 && this.recentKeys[2] == this.maskLeft && AssetPak.clock - this.recentTimes[2] < 900L) {
            this.sideStep = -1;
        } else if (this.recentKeys[0] == this.maskUp && this.recentKeys[1] == 0 && this.recentKeys[2] == this.maskUp && AssetPak.clock - this.recentTimes[2] < 1200L && this.aiStage == 0) {
            this.aiStage = 2;
        }
    }

    /**
     * One tick of the fighter: entry script if due, apply a pending hit, entry script again if
     * that hit changed state, per-tick script, clear hit data, physics, hitWindow countdown, and
     * clearing of a locked fighter's input flags.
     */
    public void update() {
        // phase becomes 1 only when the entry section is not empty.
        if (this.phase == 0 && this.stateTable[this.stateId][1] != 0) {
            runScript();
            this.phase = 1;
            this.idleReady = true;
        }
        if (this.actionMask > 0) {
            // A hit is applied at most once per opponent animation frame (target stages skip that
            // limit) and only while state flag 1 allows hits; in stateVars[13] lastTileId is
            // zeroed so the same frame can hit again.
            if ((this.lastTileId != this.opponent.arena.lastFrame || AssetPak.targetStage) && (this.stateFlags & 1) != 0) {
                if (this.stateId != this.stateVars[13]) {
                    this.lastTileId = this.opponent.arena.lastFrame;
                } else {
                    this.lastTileId = 0;
                }
                if (this.stateId != this.stateVars[7] && this.stateId != this.stateVars[9] && this.stateId != this.stateVars[8]) {
                    attack();
                } else {
                    specialAttack();
                }
                // Copied after the handler because its setState clears spriteIds.
                this.spriteIds[0] = this.opponent.rawParams[0];
                this.spriteIds[1] = this.opponent.rawParams[1];
                this.actionMask = 0;
            }
            if (this.stateId == this.stateVars[13]) {
                this.actionMask = 0;
                this.hitX = 0;
                this.hitY = 0;
                this.hitSourceX = 0;
                this.hitCenterY = 0;
            }
        }
        // The handler may have switched state, so the new state's entry script runs in the same
        // tick before its per-tick section.
        if (this.phase == 0 && this.stateTable[this.stateId][1] != 0) {
            runScript();
            this.phase = 1;
            this.idleReady = true;
        }
        // Runs the section for the current phase, normally phase 1, whenever the state's per-tick
        // section is not empty.
        if (this.stateTable[this.stateId][2] != 0) {
            runScript();
            this.idleReady = false;
        }
        // Only stateVars[13] keeps its hit data for the next tick; everywhere else it lasts one
        // update.
        if (!(this.stateId == this.stateVars[13])) {
            this.actionMask = 0;
            this.hitX = 0;
            this.hitY = 0;
            this.hitSourceX = 0;
            this.hitCenterY = 0;
        }
        if (AssetPak.activeFighter == null) {
            updatePhysics();
        }
        // The countdown stops at -1, so a window set to 60 by opcode 10 is open for 60 more
        // updates.
        if (this.hitWindow >= 0) {
            this.hitWindow--;
        }
        this.turnResult = 0;
        // Locked fighters, and slot 1 in training mode 5, lose their input flags here when the AI
        // has finished a choice or its wait has reached 0, so checkTile, checkHint or the tree
        // must set them again before the next script run reads them.
        if ((this.isLocked || (AssetPak.mode == 5 && this.slot == 1)) && (this.actionReady || (!this.actionReady && this.aiWait == 0) || (AssetPak.mode == 5 && this.slot == 1))) {
            this.nearLeft = 0;
            this.nearRight = 0;
            this.nearUp = 0;
            this.nearDown = 0;
            this.canHeal = 0;
            this.canDash = 0;
            this.canTaunt = 0;
            this.canBlock = 0;
            this.sideStep = 0;
            this.canAttackRange = 0;
            this.canSpin = 0;
            this.canRush = 0;
        }
        // Ends the drain marker left by opcode 35, so the meter reads 0 from the next tick on.
        if (this.chargeMeter == -1) {
            this.chargeMeter = 0;
        }
    }
}
