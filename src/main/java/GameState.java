/**
 * The match: its static fields hold the state of the match in play, and each instance is one
 * team (homeTeam, awayTeam, teams[]) with its eleven players.
 *
 * state: 11 intro, 12 line-ups, 13 walk-out, 2 kick-off, 0 open play, 1 goal (then 14, the
 * replay title, and the replay screens GameCanvas opens), 3 goal kick, 4 corner, 5 throw-in,
 * 6 free kick, 7 sending-off, 8 penalty, 9 end of period. stateStep is the step within a state:
 * 0 title, 2 wipe, 1 message (6, 7), 5 ready, 9 waiting for the kick, 10 run-up, 11 ball struck.
 * World units are 8.8 fixed point; the pitch is x in [-528, 528] (goal lines), y in [-336, 336].
 */
public class GameState {
    // Match state (see above), the previous one, its step and tick
    public static int state = 11, previousState = -1, stateStep, animTick;
    public static int stateCounter, navigationMode, stageMode;
    // Team shown left/right, team given kick-offs, the last set piece and event
    public static int playerSide = 0, opponentSide = 1, activeTeam;
    public static int setPieceTeam, setPieceX, setPieceY, concedingTeam = -1, lastEvent = -1, eventTimer;
    public static boolean interrupted, resumePending;
    public static GameState[] teams = new GameState[2];
    public static GameState homeTeam, awayTeam;
    public static Unit selectedPlayer, previousPlayer, offender, controlledUnit, highlight;
    // Penalties and the shoot-out
    public static Unit penaltyTaker;
    public static int shootoutKick, shootoutRound;
    public static boolean shootoutStarted;
    public static boolean[] penaltyScored = new boolean[10];
    public static int penaltyInput, penaltyAim;
    public static boolean sliderEnabled;
    // Wipe between set pieces (drawTransition), tutorial and its messages
    public static boolean inTransition;
    public static int transitionStep, tutorialIndex, tutorialStep;
    public static boolean wingersActive, messageActive;
    public static int messageId;
    public static long messageEndTime, messageClosedAt;
    public static Object markers;
    public static int localPlayerId;
    public static boolean replayDone, paused, gameOver, firstRun = true, replayActive, resultShown;

    // Pitch in world units: goal line, touchline, half the goal mouth, crossbar, penalty spot
    static final int GOAL_X = 528, TOUCH_Y = 336, POST_Y = 28, BAR_Z = 24, BOX_X = 373, BOX_Y = 197;
    // The set-piece taker, and the frame update() last ran (the tutorial calls it twice)
    static Unit taker;
    private static long lastFrame = -1;
    // Penalty: kick direction (-1, 0, 1), keeper dive, whether the keeper stops it
    private static int shotAim;
    private static boolean saving;
    private static int[] shootGoals = new int[2];
    // Tutorial progress: frames the player moved by the keys, completed passes
    static int movedTicks;
    static int passCount;

    public Unit[] players = new Unit[11];
    public Unit keeper;
    public int score, formationId, tacticDepth, tacticWidth, side, index, shots, corners, nameTimer, style;
    // attacking: toward +x; attacksLeft is always !attacking
    public boolean attacking, attacksLeft;

    static {
        // Team index and side start equal: team 0 on side 0.
        for (int i = 0; i < 2; i++) {
            GameState t = new GameState();
            t.index = t.side = i;
            for (int p = 0; p < 11; p++) {
                Unit u = new Unit();
                t.players[p] = u;
                u.team = t;
                u.teamIndex = i;
                u.index = u.playerIndex = u.variant = p;
            }
            t.keeper = t.players[0];
            teams[i] = t;
            t.setFormation(0);
        }
        homeTeam = teams[0];
        awayTeam = teams[1];
        homeTeam.attacking = true;
        sync();
    }

    // attacksLeft is always !attacking; GameCanvas flips attacking directly, so resync often
    static void sync() {
        homeTeam.attacksLeft = !homeTeam.attacking;
        awayTeam.attacksLeft = !awayTeam.attacking;
    }

    // +1 if the team attacks the goal at +x
    int dir() {
        return attacking ? 1 : -1;
    }

    GameState other() {
        return teams[1 - index];
    }

    /** One step of the match; runs once per frame (a second call in the same frame is ignored). */
    public static void update() {
        // lastFrame starts at -1, so the first call always runs.
        if (lastFrame == GameCanvas.startTime) {
            return;
        }
        lastFrame = GameCanvas.startTime;
        sync();
        animTick++;
        boolean skip = GameCanvas.isKeyPressed(8448);
        switch (state) {
            case 0:
                openPlay();
                break;
            case 1:
                goalState();
                break;
            case 9:
                // End of period: 130 ticks, or a skip after 55.
                if (animTick >= 130 || animTick > 55 && skip) {
                    GameCanvas.nextStep();
                }
                break;
            case 11:
                if (animTick >= 170 || skip) {
                    enter(12);
                }
                break;
            case 12:
                if (animTick >= 550 || skip) {
                    enter(13);
                }
                break;
            case 13:
                // && binds tighter than ||, so a skip is only taken after 5 ticks of the walk-out.
                if (animTick >= 140 || skip && animTick > 5) {
                    startSetPiece(2, activeTeam, 0, 0);
                }
                break;
            case 14:
                break;
            default:
                if (state >= 2 && state <= 8) {
                    setPiece();
                }
                break;
        }
        if (GameCanvas.screenId == 6) {
            tutorial();
        }
    }

    private static void enter(int s) {
        previousState = state;
        state = s;
        stateStep = 0;
        animTick = 0;
        GameCanvas.resetAnimation();
    }

    // Ball over a line: goal, goal kick, corner or throw-in
    private static void openPlay() {
        Entity b = Entity.ball;
        // Ball position in whole world units (8.8 shifted down).
        int bx = b.x >> 8;
        int by = b.y >> 8;
        if (bx > GOAL_X || bx < -GOAL_X) {
            int end = bx > 0 ? 1 : -1;
            // att is the team whose attacking end the ball went over.
            GameState att = teams[0].dir() == end ? teams[0] : teams[1];
            GameState def = att.other();
            Unit last = Unit.lastToucher;
            // Between the posts (|y| <= 28) and under the bar (z < 24 in 8.8).
            if (by <= POST_Y && by >= -POST_Y && b.z < BAR_Z << 8) {
                goal(att);
            } else if (last == null || last.team == att) {
                GameCanvas.incrementStat(def.index, 7);
                // Goal kick from 468 on that end, 60 units to the side the ball went out. A corner
                // is taken from (522, ±330).
                startSetPiece(3, def.index, end * 468 << 8, (by < 0 ? -60 : 60) << 8);
            } else {
                att.corners++;
                GameCanvas.incrementStat(att.index, 0);
                startSetPiece(4, att.index, end * 522 << 8, (by < 0 ? -330 : 330) << 8);
            }
        } else if (by > TOUCH_Y || by < -TOUCH_Y) {
            Unit last = Unit.lastToucher;
            // Throw-in for the other side of the last toucher, or team 0 if nobody touched the
            // ball. x is clamped to ±500.
            int t = last == null ? 0 : 1 - last.team.index;
            GameCanvas.incrementStat(t, 6);
            startSetPiece(5, t, GameCanvas.clamp(bx, -500, 500) << 8, (by < 0 ? -TOUCH_Y : TOUCH_Y) << 8);
        }
    }

    // A goal for team att: the score first, then the goal log (recordGoal needs both scores)
    static void goal(GameState att) {
        att.score++;
        concedingTeam = 1 - att.index;
        // With no shooter and no toucher, the goal is credited to players[10].
        if (Unit.shooter == null && Unit.lastToucher == null) {
            Unit.lastToucher = att.players[10];
        }
        // a shot the keeper parried in was counted on target when he touched it
        if (Unit.shooter == null || Unit.lastToucher == Unit.shooter) {
            GameCanvas.incrementStat(att.index, 2);
        }
        GameCanvas.recordGoal(att.side);
        GameCanvas.buildStageInfo();
        GameCanvas.renderHudCache();
        Unit.loseBall();
        startSetPiece(1, 1 - att.index, -1, -1);
    }

    private static void goalState() {
        Entity b = Entity.ball;
        // the net stops the ball
        if (b.x > (GOAL_X + 16) << 8 || b.x < -(GOAL_X + 16) << 8) {
            b.velX = b.velY = 0;
        }
        if (stateStep == 0 && animTick > 14) {
            stateStep = 1;
        }
        int sc = GameCanvas.screenId;
        if (stateStep == 4) {
            // back from the replay viewer
            replayDone = false;
            kickOff();
        } else if (sc == 2 || sc == 6 ? animTick >= 30
                : animTick >= 200 || animTick > 85 && GameCanvas.isKeyPressed(256)) {
            // once the caption is up, fire goes on to the replay (OK opens the pause menu)
            if (sc == 2 || sc == 6) {
                kickOff();
            } else {
                enter(14);
            }
        }
    }

    // Kick-off after a goal: the team that conceded (in training always the home team)
    private static void kickOff() {
        startSetPiece(2, GameCanvas.screenId == 2 ? 0 : setPieceTeam, 0, 0);
    }

    /** Starts state kind for team at (x, y) (8.8; -1, -1 keeps the ball where it is). */
    public static void startSetPiece(int kind, int team, int x, int y) {
        sync();
        previousState = state;
        state = kind;
        stateStep = 0;
        animTick = 0;
        setPieceTeam = team;
        Entity b = Entity.ball;
        // Both x and y must be -1 to keep the ball's spot, so the raw point (-1, -1) itself cannot
        // be requested.
        setPieceX = x == -1 && y == -1 && b != null ? b.x : x;
        setPieceY = x == -1 && y == -1 && b != null ? b.y : y;
        lastEvent = kind;
        // Every state but open play counts as an interruption.
        interrupted = kind != 0;
        sliderEnabled = false;
        penaltyInput = 0;
        penaltyAim = 0;
        Unit.shotState = 0;
        Unit.shotPower = 0;
        Unit.focusUnit = null;
        GameCanvas.resetAnimation();
        // The shoot-out tallies are cleared only at the first kick of a period-99 penalty.
        if (kind == 8 && GameCanvas.matchPeriod == 99 && shootoutKick == 0) {
            shootGoals[0] = shootGoals[1] = 0;
            shootoutRound = 0;
            shootoutStarted = true;
        }
        if (kind == 11) {
            // the intro caption (paintMenu(0) from tick 90): the two teams, one line each
            GameCanvas.caption = new StringBuffer().append(GameCanvas.sideTeamNames[playerSide]).append('^')
                    .append(GameCanvas.sideTeamNames[opponentSide]).toString();
        }
        if (kind == 9) {
            // the end-of-period caption: the score line
            GameCanvas.caption = new StringBuffer().append(GameCanvas.sideTeamNames[0]).append(' ')
                    .append(homeTeam.score).append(GameCanvas.getString(376))
                    .append(awayTeam.score).append(' ').append(GameCanvas.sideTeamNames[1]).toString();
        }
    }

    // Set pieces 2..8: title, wipe (players placed in its middle), message, then the kick
    private static void setPiece() {
        int s = state;
        switch (stateStep) {
            case 0:
                // Title length per kind: kick-off 1 tick, penalty 26, kinds 6 and up 42, others
                // 38. In the shoot-out the skip key cuts it short.
                if (animTick > (s == 2 ? 1 : s == 8 ? 26 : s >= 6 ? 42 : 38)
                        || GameCanvas.matchPeriod == 99 && GameCanvas.isKeyPressed(8448)) {
                    inTransition = true;
                    transitionStep = 0;
                    stateStep = 2;
                }
                break;
            case 2:
                // the wipe is over
                stateStep = s == 6 || s == 7 ? 1 : 5;
                animTick = 0;
                caption();
                GameCanvas.resetAnimation();
                break;
            case 1:
                if (animTick > 30) {
                    stateStep = 5;
                    animTick = 0;
                    GameCanvas.resetAnimation();
                }
                break;
            case 5:
            case 9:
                if (s == 8) {
                    penaltyReady();
                } else {
                    // A kick-off stays at step 5; kickAllowed accepts 5 as well as 9 and above.
                    if (stateStep == 5 && s != 2 && animTick > 30) {
                        stateStep = 9;
                    }
                    // the user kicks with the fire key (Unit.updateAi); the computer after a pause
                    if (taker != null && (!taker.human() ? animTick > 25 : animTick > 150)) {
                        taker.cpuOnBall(true);
                    }
                }
                break;
            case 10:
                // penalty run-up (6, 7: the user is charging a shot)
                if (s == 8 && animTick >= 5) {
                    strike();
                }
                break;
            case 11:
                penaltyResult();
                break;
        }
    }

    // The message shown by drawOverlay for this set piece
    private static void caption() {
        int id = state == 3 ? 170 : state == 5 ? 113 : state == 6 || state == 7 ? 114 : -1;
        if (id >= 0) {
            GameCanvas.caption = GameCanvas.getString(id);
        } else if (state == 4) {
            GameCanvas.caption = new StringBuffer().append(GameCanvas.getString(163)).append(' ')
                    .append(GameCanvas.getString(164)).toString();
        }
    }

    /** After a set-piece kick: open play again, the camera follows the ball. */
    static void resume() {
        if (state < 2 || state > 8) {
            return;
        }
        previousState = state;
        state = 0;
        stateStep = 0;
        animTick = 0;
        interrupted = false;
        sliderEnabled = false;
        penaltyInput = 0;
        taker = null;
        GameCanvas.setSnapMode(false);
    }

    // Penalty, ready: the aims are chosen with up/down; the kick starts on fire or for the CPU
    private static void penaltyReady() {
        if (taker == null) {
            return;
        }
        // Two key masks each give up (-1) or down (1); with neither pressed, aim is 0.
        int aim = GameCanvas.isKeyDown(1 | 16384) ? -1 : GameCanvas.isKeyDown(16 | 65536) ? 1 : 0;
        // penaltyInput 1 means the user keeps goal: keys choose the dive, and the computer's shot
        // follows below.
        if (penaltyInput == 1) {
            if (aim != 0) {
                penaltyAim = aim;
            }
        } else if (taker.human()) {
            shotAim = aim;
            if (GameCanvas.isKeyPressed(256)) {
                stateStep = 10;
                animTick = 0;
            }
            return;
        }
        if (animTick > 30) {
            shotAim = GameCanvas.randomRange(-1, 1);
            stateStep = 10;
            animTick = 0;
        }
    }

    // The penalty is struck: keeper dive and miss are decided here
    private static void strike() {
        GameState att = teams[setPieceTeam];
        Unit k = att.other().keeper;
        int end = setPieceX > 0 ? 1 : -1;
        int dive = penaltyInput == 1 ? penaltyAim : GameCanvas.randomRange(-1, 1);
        // A miss happens when randomRange(0, 99) is below 6 for a user's shot, or below 14 for the
        // computer's.
        boolean miss = GameCanvas.randomRange(0, 99) < (taker.human() ? 6 : 14);
        // Aimed shots land at aim*18 ± 4, so aim 1 gives 14..22, inside the 28 post. A miss goes
        // to ±40, outside; a centre miss picks a side at random.
        int ty = shotAim * 18 + GameCanvas.randomRange(-4, 4);
        if (miss) {
            ty = (shotAim == 0 ? (GameCanvas.randomRange(0, 1) * 2 - 1) : shotAim) * 40;
        }
        // The keeper saves only a shot on target whose aim matches his dive.
        saving = !miss && dive == shotAim;
        k.targetX = k.x;
        k.targetY = dive * 20 << 8;
        // Aimed 12 units past the goal line (540) so the ball crosses it.
        taker.kick(end * (GOAL_X + 12) << 8, ty << 8, 28 << 8, 96);
        Unit.shooter = taker;
        stateStep = 11;
        animTick = 0;
        GameCanvas.setSnapMode(false);
    }

    // After the penalty kick: saved, goal, wide, or the ball stopped
    private static void penaltyResult() {
        GameState att = teams[setPieceTeam];
        Unit k = att.other().keeper;
        Entity b = Entity.ball;
        boolean shootout = GameCanvas.matchPeriod == 99;
        int end = setPieceX > 0 ? 1 : -1;
        // The save is made once the ball is within 8 units in front of the keeper. A save still
        // counts as on target.
        if (saving && (b.x - k.x) * end > -(8 << 8)) {
            saving = false;
            k.gain();
            GameCanvas.incrementStat(att.index, 2);
            if (shootout) {
                shootoutResult(false);
            } else {
                resume();
            }
        } else if ((b.x >> 8) * end > GOAL_X) {
            int by = b.y >> 8;
            boolean in = by <= POST_Y && by >= -POST_Y && b.z < BAR_Z << 8;
            if (shootout) {
                shootoutResult(in);
            } else if (in) {
                goal(att);
            } else {
                startSetPiece(3, 1 - att.index, end * 468 << 8, 0);
            }
        } else if (animTick > 40) {
            if (shootout) {
                shootoutResult(false);
            } else {
                resume();
            }
        }
    }

    // One shoot-out kick taken: five each, then sudden death; decided → end of period (9)
    private static void shootoutResult(boolean scored) {
        int t = activeTeam;
        // % 10 reuses the ten slots once sudden death goes past ten kicks.
        penaltyScored[shootoutKick % 10] = scored;
        if (scored) {
            teams[t].score++;
            shootGoals[t]++;
            GameCanvas.recordGoal(teams[t].side);
            GameCanvas.renderHudCache();
        }
        Unit.loseBall();
        int k = ++shootoutKick;
        if (k % 2 == 0) {
            shootoutRound++;
        }
        // ka counts the odd-numbered kicks and is set against shootGoals[0]; kb counts the even
        // ones against shootGoals[1].
        int ka = (k + 1) / 2;
        int kb = k / 2;
        int ga = shootGoals[0];
        int gb = shootGoals[1];
        // Within ten kicks a side is out when its goals plus the kicks it has left trail the
        // other's goals. At k = 6 with ga 3 and gb 0: 0 + 5 - 3 = 2 < 3, decided. After ten kicks
        // it is decided only on equal kicks with unequal goals.
        boolean decided = k <= 10 ? ga + 5 - ka < gb || gb + 5 - kb < ga : ka == kb && ga != gb;
        if (decided) {
            startSetPiece(9, activeTeam, Entity.ball.x, Entity.ball.y);
            return;
        }
        // the other team kicks at the same goal
        activeTeam = 1 - t;
        // Only attacking is flipped here; startSetPiece's sync() brings attacksLeft in line.
        // setPieceX/Y are kept, so every kick is at the same goal.
        teams[activeTeam].attacking = true;
        teams[t].attacking = false;
        startSetPiece(8, activeTeam, setPieceX, setPieceY);
    }

    /** Puts everyone at the formation places, the ball on the centre spot; nobody has the ball. */
    public static void resetPositions() {
        sync();
        names();
        for (int t = 0; t < 2; t++) {
            GameState team = teams[t];
            for (int i = 0; i < 11; i++) {
                Unit u = team.players[i];
                u.setState(0);
                u.reset();
                team.spot(u, 0, 0, true);
                u.x = u.targetX;
                u.y = u.targetY;
            }
        }
        Unit.loseBall();
        Unit.lastToucher = Unit.shooter = Unit.passer = null;
        if (Entity.ball != null) {
            Entity.placeBall(0, 0);
        }
        inTransition = false;
        transitionStep = 0;
    }

    // The home names by slot, as recordGoal and setCurrentName expect them
    private static void names() {
        for (int i = 0; i < 11; i++) {
            GameCanvas.lineupNames[i] = GameCanvas.squadNames[0][i];
        }
    }

    public static boolean isFrozen() {
        return inTransition;
    }

    /** Called by drawTransition each drawn frame: the players are placed with the screen covered. */
    public static void advanceTransition() {
        if (!inTransition) {
            return;
        }
        transitionStep++;
        // Placement happens at step 8 of 16, mid-wipe, while the screen is covered.
        if (transitionStep == 8) {
            place();
        }
        if (transitionStep >= 16) {
            inTransition = false;
            transitionStep = 0;
        }
    }

    // Ball, taker and everyone else placed for the set piece in state
    private static void place() {
        names();
        Entity.placeBall(setPieceX, setPieceY);
        Unit.loseBall();
        Entity b = Entity.ball;
        GameState att = teams[setPieceTeam];
        GameState def = att.other();
        int s = state;
        boolean shootout = s == 8 && GameCanvas.matchPeriod == 99;
        // For corners and penalties the end comes from the ball's side; otherwise from the
        // attacking direction.
        int end = s == 4 || s == 8 ? (setPieceX > 0 ? 1 : -1) : att.dir();
        for (int t = 0; t < 2; t++) {
            GameState team = teams[t];
            for (int i = 0; i < 11; i++) {
                Unit u = team.players[i];
                team.spot(u, b.x, b.y, s == 2);
                if (shootout) {
                    // Shoot-out: both teams stand near the centre, team 0 from x -30 and team 1
                    // from x 30, 3 units apart; y runs -60..60 in steps of 12.
                    u.targetX = ((t == 0 ? -30 : 30) - i * 3) << 8;
                    u.targetY = (i * 12 - 60) << 8;
                } else if (s == 4 && i > 4) {
                    // corner: the forwards of both sides wait in the box
                    u.targetX = end * (GOAL_X - 40 - (i - 4) * 14) << 8;
                    u.targetY = ((i - 7) * 30 + (t == att.index ? 12 : 0)) << 8;
                } else if (s == 8 && u.targetX * end > 350 << 8) {
                    // At a penalty nobody but the taker, and the keeper placed below, comes nearer
                    // the goal than x 350, outside the box edge at 373.
                    u.targetX = end * 350 << 8;
                }
                u.x = u.targetX;
                u.y = u.targetY;
                if (team == def && i > 0) {
                    // Defenders except the keeper are pushed off the ball by the distance given to
                    // keepAway: 64 at a kick-off, 56 otherwise.
                    u.keepAway(s == 2 ? 64 : 56);
                }
            }
        }
        // the taker
        if (s == 3) {
            taker = att.keeper;
        } else if (shootout) {
            // shootoutKick / 2 counts one side's kicks; the index runs 10 down to 1, so the keeper
            // never kicks.
            taker = att.players[10 - (shootoutKick / 2) % 10];
        } else if (s == 2 || s == 8) {
            taker = att.players[10];
        } else {
            taker = att.nearest(b.x, b.y, true);
        }
        taker.x = b.x;
        taker.y = b.y;
        // Penalty faces the goal. Kick-off and goal kick face 256 units forward (1 << 16 is 256 <<
        // 8). Everything else faces the centre spot.
        taker.face(s == 8 ? end * GOAL_X << 8 : s == 2 || s == 3 ? b.x + (att.dir() << 16) : 0, 0);
        taker.behindBall();
        if (s == 2) {
            // a partner for the kick-off pass
            Unit p = att.players[9];
            // The kick-off partner stands 8 units back on the own side and 40 across.
            p.x = p.targetX = -att.dir() * 8 << 8;
            p.y = p.targetY = 40 << 8;
        }
        if (s == 8) {
            Unit k = def.keeper;
            k.x = k.targetX = end * (GOAL_X - 6) << 8;
            k.y = k.targetY = 0;
            penaltyTaker = taker;
            // The user keeps goal only when the home team defends.
            penaltyInput = def == homeTeam ? 1 : 0;
            penaltyAim = 0;
            shotAim = 0;
            saving = false;
            if (penaltyInput == 1) {
                controlledUnit = k;
            }
            GameCanvas.isoToScreen(end * 470 << 8, 0, 0);
            GameCanvas.setTargetAt(true, GameCanvas.projX, GameCanvas.projY, 0, -1);
        } else {
            GameCanvas.setTarget(true, b, false);
        }
        // The taker owns the ball from the placement on; ownerTicks restarts.
        Unit.ballOwner = taker;
        Unit.ownerTicks = 0;
        Unit.select();
    }

    // A set-piece kick (8 has its own flow) is allowed once the set piece is ready
    static boolean kickAllowed() {
        // && binds first: open play, or a set piece 2..7 at step 5 or 9 and above. Penalties (8)
        // never qualify.
        return state == 0 || state >= 2 && state <= 7 && (stateStep == 5 || stateStep >= 9);
    }

    /** A foul by tackler on victim: free kick, a penalty in the box, a card now and then. */
    static void foul(Unit tackler, Unit victim) {
        GameState t = victim.team;
        Entity b = Entity.ball;
        int end = t.dir();
        GameCanvas.incrementStat(tackler.team.index, 3);
        offender = tackler;
        boolean off = false;
        // A card is shown when randomRange(0, 7) returns 0; the second card sends the player off.
        if (GameCanvas.randomRange(0, 7) == 0) {
            tackler.cards++;
            GameCanvas.incrementStat(tackler.team.index, 4);
            if (tackler.cards >= 2) {
                off = true;
                tackler.status = 1;
                ((Entity) tackler).state = 3;
                GameCanvas.incrementStat(tackler.team.index, 5);
            }
        }
        int bx = b.x >> 8;
        int by = b.y >> 8;
        // In the box: at least 373 toward the victim's attacking goal and |y| <= 197.
        if (bx * end >= BOX_X && by <= BOX_Y && by >= -BOX_Y) {
            startSetPiece(8, t.index, end * 407 << 8, -1 << 8);
        } else {
            startSetPiece(off ? 7 : 6, t.index, b.x, b.y);
        }
    }

    public void setFormation(int formation) {
        formationId = formation;
        byte[] f = GameCanvas.formData;
        // Each formation takes 67 bytes; the first 22 are x,y pairs for the 11 players, so this
        // needs base + 22 bytes in the table.
        int base = formation * 67;
        for (int i = 0; i < 11; i++) {
            Unit u = players[i];
            if (f != null && base + 22 <= f.length) {
                // Read unsigned, 0..255.
                u.formX = f[base + i * 2] & 0xFF;
                u.formY = f[base + i * 2 + 1] & 0xFF;
            } else {
                // 4-4-2 when /form.bin is not loaded yet
                u.formX = i == 0 ? 10 : i < 5 ? 60 : i < 9 ? 140 : 220;
                u.formY = i == 0 ? 128 : i < 9 ? 40 + ((i - 1) % 4) * 58 : i == 9 ? 96 : 160;
            }
            // tactics board: baseX -16 (own goal line) .. 16 (halfway), baseY -10..10 across
            u.baseX = u.formX * 32 / 255 - 16;
            u.baseY = (u.formY - 128) * 10 / 128;
            // Keeper 0; formX below 100 defence (1), below 180 midfield (2), else attack (3).
            u.position = i == 0 ? 0 : u.formX < 100 ? 1 : u.formX < 180 ? 2 : 3;
        }
    }

    public void setStyle(int style) {
        this.style = style;
    }

    // Formation place of u for the ball at (bx, by); at a kick-off everyone stays in the own half
    void spot(Unit u, int bx, int by, boolean kickOff) {
        int d = dir();
        int depth;
        int y;
        if (u.index == 0) {
            // The keeper stands 14 units off his line, following the ball across at 1/6, capped at
            // ±24 inside the posts.
            depth = 14;
            y = GameCanvas.clamp((by >> 8) / 6, -24, 24);
        } else if (kickOff) {
            // Depth is at most 20 + 440 = 460, under the 528 to halfway, so everyone stays in the
            // own half.
            depth = 20 + u.formX * 440 / 255;
            y = (u.formY - 128) * 300 / 128;
        } else {
            boolean own = Unit.ballOwner != null && Unit.ballOwner.team == this;
            // Depth adds 45% of the ball's progress from the own goal line, 40 when in possession,
            // and tacticDepth * 4. With formX 140 and the ball on the centre spot: 20 + 164 + 237
            // = 421, so x = d * -107.
            depth = 20 + u.formX * 300 / 255 + (d * (bx >> 8) + GOAL_X) * 45 / 100
                    + (own ? 40 : 0) + tacticDepth * 4;
            depth = GameCanvas.clamp(depth, 30, 1000);
            // Width scales by (20 + tacticWidth) / 20 and drifts a quarter of the ball's y, capped
            // inside the 336 touchline.
            y = (u.formY - 128) * 330 / 128 * (20 + tacticWidth) / 20 + (by >> 8) / 4;
            y = GameCanvas.clamp(y, -320, 320);
        }
        // Depth is measured from the own goal line: 0 puts the player on it, 528 on halfway.
        u.targetX = d * (depth - GOAL_X) << 8;
        u.targetY = y << 8;
    }

    // The player of this team nearest to (x, y), keeper excluded if outfield
    Unit nearest(int x, int y, boolean outfield) {
        Unit best = null;
        int bd = Integer.MAX_VALUE;
        for (int i = outfield ? 1 : 0; i < 11; i++) {
            Unit u = players[i];
            if (u.status == 0) {
                int dd = Unit.dist(u.x - x, u.y - y);
                if (dd < bd) {
                    bd = dd;
                    best = u;
                }
            }
        }
        // With every candidate sent off, the keeper is returned.
        return best == null ? players[0] : best;
    }

    /** Team AI: formation places that follow the ball, one player goes for the ball. */
    public void think() {
        Entity b = Entity.ball;
        int s = state;
        Unit owner = Unit.ballOwner;
        if (this == homeTeam && owner != null && owner.team == this && nameTimer < 110) {
            nameTimer++;
            // The name is shown every 20 ticks in possession, at most 5 times (nameTimer stops at
            // 110).
            if (nameTimer % 20 == 0) {
                Unit.showName();
            }
        }
        // Formation places only follow in open play, after a goal and during the walk-out.
        if (s != 0 && s != 1 && s != 13) {
            return;
        }
        Unit chaser = null;
        if (s == 0 && (owner == null || owner.team != this)) {
            // the user's player, the pass receiver, else the one nearest where the ball will be
            chaser = this == homeTeam && Unit.activeUnit != null ? Unit.activeUnit
                    : Unit.passTarget != null && Unit.passTarget.team == this && owner == null
                    ? Unit.passTarget : nearest(b.x + b.velX * 4, b.y + b.velY * 4, true);
        }
        Unit.chasers[index] = chaser;
        Unit.hasChaser[index] = chaser != null;
        for (int i = 0; i < 11; i++) {
            Unit u = players[i];
            u.chasing = u == chaser;
            // Outside open play everyone keeps the kick-off places around the centre spot.
            spot(u, s == 0 ? b.x : 0, s == 0 ? b.y : 0, s != 0);
        }
    }

    // Tutorial: a message per step; steps 33.. are the defending part (see updateGame)
    private static void tutorial() {
        Unit o = Unit.ballOwner;
        if (messageActive) {
            return;
        }
        // A message is drawn over the pitch as last painted, so none opens in a kick-off before
        // the wipe has placed the players and the camera (the pitch would still be blank)
        if (state == 2 && stateStep != 5) {
            return;
        }
        switch (tutorialStep) {
            case -2:
                say(246);
                tutorialStep = -1;
                break;
            case -1:
                // tutorialIndex 1 starts directly with the defending part.
                tutorialStep = tutorialIndex == 1 ? 33 : 0;
                break;
            case 0:
                say(247);
                movedTicks = 0;
                tutorialStep = 1;
                break;
            case 1:
                if (movedTicks > 20) {
                    say(248);
                    passCount = 0;
                    tutorialStep = 2;
                }
                break;
            case 2:
                if (passCount > 0) {
                    say(249);
                    tutorialStep = 3;
                }
                break;
            case 3:
                if (state == 1) {
                    say(271);
                    tutorialStep = 33;
                }
                break;
            case 33:
                defendDrill(false);
                say(272);
                tutorialStep = 34;
                break;
            case 34:
            case 35:
                if (state == 1 || state >= 3 && state <= 8) {
                    defendDrill(wingersActive);
                } else if (o != null && o.team == homeTeam) {
                    if (tutorialStep == 34) {
                        say(273);
                        defendDrill(true);
                        tutorialStep = 35;
                    } else {
                        say(282);
                        tutorialStep = 40;
                    }
                }
                break;
        }
    }

    private static void say(int id) {
        messageActive = true;
        messageId = id;
        messageEndTime = GameCanvas.startTime + 10;
        GameCanvas.resetAnimation();
    }

    // Defending drill: the away number 10 (and the wingers) run at the home defence
    private static void defendDrill(boolean wingers) {
        wingersActive = wingers;
        previousState = state;
        state = 0;
        stateStep = 0;
        animTick = 0;
        inTransition = false;
        GameState h = homeTeam;
        GameState a = awayTeam;
        for (int i = 0; i < 11; i++) {
            // Only the first five home players take part in the drill.
            h.players[i].active = i < 5;
            h.spot(h.players[i], 0, 0, true);
            a.spot(a.players[i], 0, 0, true);
            h.players[i].x = h.players[i].targetX;
            h.players[i].y = h.players[i].targetY;
            a.players[i].x = a.players[i].targetX;
            a.players[i].y = a.players[i].targetY;
        }
        Unit.loseBall();
        Unit u = a.players[9];
        // 120 units into the home team's half, with the ball at his feet.
        u.x = -h.dir() * 120 << 8;
        u.y = 0;
        Entity.placeBall(u.x, u.y);
        u.gain();
        GameCanvas.setSnapMode(true);
        Unit.select();
    }
}
