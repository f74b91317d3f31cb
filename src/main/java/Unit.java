/**
 * A football player on the pitch: an Entity of kind 0 that belongs to a team (a GameState).
 * The home player nearest the ball is the user's (activeUnit): the arrows or 1-9 move him, fire
 * held and released passes or shoots. The others run to their formation places (GameState.think)
 * or go for the ball. Positions are world 8.8 fixed point; direction is one of the 8 screen
 * directions (0 up-left, 1 up, 2 up-right, 3 right, 4 down-right, 5 down, 6 down-left, 7 left).
 */
public class Unit extends Entity {
    // The user's player, possession and the last touches
    public static Unit activeUnit, ballOwner, lastOwner, looseBall, passTarget;
    public static int ownerTicks;
    public static Unit[] chasers = new Unit[2];
    public static boolean[] hasChaser = new boolean[2];
    public static long lastTouchTime;
    public static int touchCount;
    public static Unit shooter, lastToucher, passer;
    // Power bar (shotState 2 = charging) and the aim slider (focusUnit, world y range)
    public static int shotState, shotPower, shotMarker;
    public static long powerBarUntil;
    public static Unit focusUnit;
    public static int rangeStart, rangeEnd, phase, pendingAction = -1;
    public static boolean invertY;
    public static Unit stageInfo, activeItem;

    // The 8 screen directions as world unit vectors (x256)
    static final int[] DX = {109, 175, 226, 175, -109, -175, -226, -175};
    /**
     * Each pair has a length of about 256: 175² + 187² ≈ 256².
     */
    static final int[] DY = {-231, -187, -121, 187, 231, 187, 121, -187};
    // Direction of the keys, indexed by (sy + 1) * 3 + sx + 1
    private static final int[] KEY_DIR = {0, 1, 2, 7, -1, 3, 6, 5, 4};
    // Speeds per frame (8.8)
    static final int WALK = 3 << 8, JOG = 5 << 8, RUN = 7 << 8, DRIBBLE = 6 << 8, DIVE = 9 << 8;
    // Fire held last frame; the last player who had the ball
    private static boolean fireHeld;
    private static Unit holder;

    // AI state: 0 normal, 4 aiming (slider frozen), 13 charging a kick
    public int state, direction;
    public boolean moving, active;
    public int tackleTimer, actionTimer, action;
    public GameState team;
    public int teamIndex, index, playerIndex, status, cards;
    public int goals, assists, passes, tackles, runs, shots, rating;
    public int lineup, morale, stamina, form, updatedAt, position, baseX, baseY;
    public int elapsed, variant, flags, slotId = -1;

    // Where think() sends the player, the formation bytes, going for the ball, kick/tackle pause
    int targetX, targetY, formX, formY, kickWait;
    boolean chasing;

    public Unit() {
        kind = 0;
    }

    /** Per frame, before the team AI: possession time and the user's player. */
    public static void updateAll() {
        GameState.sync();
        if (ballOwner != null) {
            // ownerTicks counts frames of possession. A carrier whose status leaves 0 loses the
            // ball.
            ownerTicks++;
            if (ballOwner.status != 0) {
                loseBall();
            }
        }
        select();
    }

    // The user's player: the home player with the ball, the pass receiver, else the nearest
    static void select() {
        Unit prev = activeUnit;
        Unit u = null;
        int s = GameState.state;
        GameState h = GameState.homeTeam;
        // Only open play (0) and states 2..8 have a user's player; in other states activeUnit is
        // null.
        if (s == 0 || s >= 2 && s <= 8) {
            if (ballOwner != null) {
                u = ballOwner.team == h ? ballOwner : null;
            }
            if (u == null && s == 0) {
                if (passTarget != null && passTarget.team == h && ballOwner == null) {
                    u = passTarget;
                } else {
                    int bd = Integer.MAX_VALUE;
                    // From 1: the keeper is never picked by distance.
                    for (int i = 1; i < 11; i++) {
                        Unit p = h.players[i];
                        if (p.status == 0 && p.controllable()) {
                            // The current player counts 24 units nearer, so selection does not
                            // flicker between two players at nearly equal distance.
                            int d = dist(p.x - ball.x, p.y - ball.y) - (p == prev ? 24 << 8 : 0);
                            if (d < bd) {
                                bd = d;
                                u = p;
                            }
                        }
                    }
                }
            }
        }
        activeUnit = u;
        if (u != prev) {
            GameState.previousPlayer = prev;
            // Cleared so a fire key still held does not kick for the newly chosen player.
            fireHeld = false;
            showName();
        }
        GameState.selectedPlayer = GameState.highlight = u;
        // While state 8 has penaltyInput 1, controlledUnit is left as it was.
        if (s != 8 || GameState.penaltyInput != 1) {
            GameState.controlledUnit = u;
        }
        // the aim slider while the user's player has the ball within reach of the goal
        focusUnit = null;
        rangeStart = rangeEnd = 0;
        if (u != null && u == ballOwner && (s == 0 && GameCanvas.matchPeriod != 99 || s == 6 || s == 7)
                && dist(h.dir() * GameState.GOAL_X * 256 - u.x, u.y) < 330 << 8) {
            focusUnit = u;
            // The aim range is 112 units either side of the goal centre.
            rangeStart = -112 << 8;
            rangeEnd = 112 << 8;
        }
        GameState.sliderEnabled = focusUnit != null && s != 0;
    }

    // In the tutorial's defending part only the active home players play
    private boolean controllable() {
        int t = GameState.tutorialStep;
        return GameCanvas.screenId != 6 || t < 33 || active || t == 40;
    }

    // The name bar shows the user's player
    static void showName() {
        Unit u = activeUnit;
        if (u != null && u.team.index == 0 && GameCanvas.mode == 4) {
            // The lineup name is filled from the squad on first use.
            if (GameCanvas.lineupNames[u.playerIndex] == null) {
                GameCanvas.lineupNames[u.playerIndex] = GameCanvas.squadNames[0][u.playerIndex];
            }
            if (GameCanvas.lineupNames[u.playerIndex] != null) {
                GameCanvas.setCurrentName(GameCanvas.lineupNames[u.playerIndex]);
            }
        }
    }

    static void loseBall() {
        ballOwner = null;
        looseBall = null;
        passTarget = null;
        ownerTicks = 0;
        shotState = 0;
    }

    boolean human() {
        return this == activeUnit;
    }

    public void setState(int state) {
        this.state = state;
    }

    // Per period: standing, nothing pending; sent-off players are not drawn
    public void reset() {
        state = 0;
        kickWait = 0;
        chasing = false;
        moving = false;
        velX = velY = 0;
        ((Entity) this).state = status == 0 ? 0 : 3;
    }

    public void reset(int minute) {
        updatedAt = minute - 1;
        reset();
    }

    public void refresh(int minute) {
        updatedAt = minute;
        ((Entity) this).state = status == 0 ? 0 : 3;
    }

    public void recalc() {
        ((Entity) this).state = status == 0 ? 0 : 3;
    }

    // Tiredness grows by one a minute (stamina 0 = fresh); guarded, as it is called every frame
    public void applyMinute(int minute) {
        if (updatedAt != minute) {
            updatedAt = minute;
            // Index 0 never tires, and stamina stops at 99.
            if (index != 0 && stamina < 99) {
                stamina++;
            }
        }
    }

    public void snapToPosition(boolean snap) {
        targetX = x;
        targetY = y;
        velX = velY = 0;
        if (snap) {
            moving = false;
        }
    }

    public boolean isActive() {
        return status == 0;
    }

    /** Per frame: the user's keys, the keeper, the ball carrier or the run to the formation place. */
    public void updateAi() {
        if (status != 0) {
            return;
        }
        if (kickWait > 0) {
            kickWait--;
        }
        int s = GameState.state;
        Entity b = ball;
        if (s == 0) {
            // A user's keeper who has held the ball 60 frames is handed to keeperAi, which plays
            // it on.
            if (human() && (this != ballOwner || index != 0 || ownerTicks < 60)) {
                humanControl();
            } else if (index == 0) {
                keeperAi();
            } else if (this == ballOwner) {
                cpuOnBall(false);
            } else {
                if (chasing) {
                    // Aims 3 frames ahead of the ball.
                    moveTo(b.x + b.velX * 3, b.y + b.velY * 3, RUN);
                } else {
                    // Runs only when more than 60 units from the place.
                    moveTo(targetX, targetY, dist(targetX - x, targetY - y) > 60 << 8 ? RUN : JOG);
                }
                tryTouch();
            }
        } else if (s >= 2 && s <= 8) {
            if (this == GameState.taker) {
                if (human()) {
                    humanControl();
                }
            } else {
                // DIVE is only for the keeper at stateStep 11 of state 8.
                moveTo(targetX, targetY, s == 8 && index == 0 && GameState.stateStep == 11 ? DIVE : JOG);
            }
        } else if (s == 1 || s == 13) {
            moveTo(targetX, targetY, s == 13 ? WALK : JOG);
        } else {
            moving = false;
        }
        // Players in states 11..13 keep their facing.
        if (!moving && this != ballOwner && s != 11 && s != 12 && s != 13) {
            face(b.x, b.y);
        }
        // Animations 0..7 stand and 8..15 run, one per direction.
        setAnimation((moving ? 8 : 0) + direction, true);
    }

    // The user's player; a set-piece taker only turns, and kicks once the set piece is ready
    private void humanControl() {
        int s = GameState.state;
        int sx = 0;
        int sy = 0;
        if (GameCanvas.isKeyDown(1 | 16384 | 128 | 2)) {
            sy--;
        }
        if (GameCanvas.isKeyDown(16 | 65536 | 32 | 8)) {
            sy++;
        }
        if (GameCanvas.isKeyDown(64 | 131072 | 128 | 32)) {
            sx--;
        }
        if (GameCanvas.isKeyDown(4 | 32768 | 2 | 8)) {
            sx++;
        }
        // Opposite keys cancel out, and no key gives -1.
        int d = KEY_DIR[(sy + 1) * 3 + sx + 1];
        boolean owner = this == ballOwner;
        if (s != 0) {
            moving = false;
            if (d >= 0 && s != 8) {
                direction = d;
                behindBall();
            }
        } else if (d >= 0) {
            direction = d;
            // Speed scales with tiredness: stamina 99 turns RUN 1792 into 1792 * 201 / 300 = 1200.
            int sp = (owner ? DRIBBLE : RUN) * (300 - stamina) / 300;
            // DX is x256, so >> 8 leaves an 8.8 velocity.
            velX = DX[d] * sp >> 8;
            velY = DY[d] * sp >> 8;
            // The player may go up to 16 units past the goal and touch lines.
            x = GameCanvas.clamp(x + velX, -(GameState.GOAL_X + 16) << 8, (GameState.GOAL_X + 16) << 8);
            y = GameCanvas.clamp(y + velY, -(GameState.TOUCH_Y + 16) << 8, (GameState.TOUCH_Y + 16) << 8);
            moving = true;
            GameState.movedTicks++;
        } else if (this == passTarget && ballOwner == null) {
            // the receiver meets the pass by himself
            moveTo(ball.x + ball.velX * 3, ball.y + ball.velY * 3, RUN);
        } else {
            moving = false;
        }
        if (!owner) {
            fireHeld = false;
            // A user's tackle needs a fresh press, an opponent who is not the keeper, kickWait 0
            // and a distance under 16 units.
            if (GameCanvas.isKeyPressed(256) && ballOwner != null && ballOwner.team != team
                    && ballOwner.index != 0 && kickWait == 0 && dist(ballOwner.x - x, ballOwner.y - y) < 16 << 8) {
                tackle(ballOwner);
            } else {
                tryTouch();
            }
            return;
        }
        // with the ball: fire held charges the power bar, released kicks
        boolean fire = GameCanvas.isKeyDown(256) && GameState.kickAllowed();
        if (fire) {
            // A new press starts the bar from 0; power reaches its cap of 12 after 12 frames.
            if (!fireHeld) {
                shotPower = 0;
            }
            shotState = 2;
            if (shotPower < 12) {
                shotPower++;
            }
            state = focusUnit == this ? 4 : 13;
            if (s != 0 && focusUnit == this) {
                GameState.stateStep = 10;
            }
        } else if (fireHeld && shotState == 2) {
            release();
            return;
        }
        fireHeld = fire;
        if (s == 0) {
            dribble();
        }
    }

    // Fire released: a shot at the slider mark, else a pass in the facing direction
    private void release() {
        int p = shotPower;
        fireHeld = false;
        state = 0;
        powerBarUntil = GameCanvas.startTime + 8;
        if (focusUnit == this && GameCanvas.sliderVisible) {
            // sliderPos 2..64 maps onto the range: 2 gives rangeStart, 64 rangeEnd, 33 gives
            // -28672 + 57344 * 31 / 62 = 0.
            shoot(rangeStart + (rangeEnd - rangeStart) * (GameCanvas.sliderPos - 2) / 62, p);
            return;
        }
        Unit r = receiver(true);
        if (r != null) {
            pass(r, p >= 8 || GameState.state == 3 || GameState.state == 4);
        } else {
            // Power 12 sends a loose kick 300 units ahead; power 8 or more lifts it.
            int reach = 60 + p * 20;
            kick(x + DX[direction] * reach, y + DY[direction] * reach, (4 + p) << 8, p >= 8 ? 320 : 0);
        }
    }

    // The computer with the ball: run at goal, shoot when near, pass when pressed or at a set piece
    void cpuOnBall(boolean setPiece) {
        int s = GameState.state;
        int end = team.dir();
        int gx = end * GameState.GOAL_X << 8;
        int dg = dist(gx - x, y) >> 8;
        if (index == 0 && !setPiece) {
            moving = false;
            // The keeper faces the centre and waits; after 20 frames he passes or kicks long to x
            // = 0.
            face(0, 0);
            dribble();
            if (ownerTicks > 20) {
                Unit r = receiver(false);
                if (r != null) {
                    pass(r, true);
                } else {
                    kick(0, y, 16 << 8, 320);
                }
            }
            return;
        }
        if (!setPiece) {
            // Dribbles to 30 units short of the goal line, with y pulled to 3/4 and kept within
            // ±150.
            moveTo(gx - end * (30 << 8), GameCanvas.clamp(y * 3 / 4, -150 << 8, 150 << 8), DRIBBLE);
            dribble();
            // One run is counted for every 30 frames of carrying.
            if (ownerTicks % 30 == 29) {
                runs++;
            }
        }
        // In open play a shot comes after 3 frames and within 260 units: always under 120, else 1
        // in 10 a frame. At free kicks (6, 7) within 240 it is 1 in 2.
        if ((s == 0 && ownerTicks > 3 && dg < 260 && (dg < 120 || GameCanvas.randomRange(0, 9) == 0))
                || setPiece && (s == 6 || s == 7) && dg < 240 && GameCanvas.randomRange(0, 1) == 0) {
            shoot(GameCanvas.randomRange(-36, 36) << 8, GameCanvas.randomRange(4, 12));
            return;
        }
        boolean pressed = false;
        GameState o = team.other();
        for (int i = 0; i < 11; i++) {
            Unit u = o.players[i];
            if (u.status == 0 && dist(u.x - x, u.y - y) < 24 << 8) {
                pressed = true;
            }
        }
        // A pass comes at a set piece, 1 in 4 when an opponent is within 24 units, or after 60
        // frames on the ball.
        if (setPiece || pressed && GameCanvas.randomRange(0, 3) == 0 || ownerTicks > 60) {
            Unit r = receiver(false);
            if (r != null) {
                pass(r, s == 3 || s == 4 || dist(r.x - x, r.y - y) > 220 << 8);
            } else if (setPiece) {
                kick(x + end * (120 << 8), y, 10 << 8, 0);
            }
        }
    }

    // A team-mate to pass to: in the facing direction (user), or the best placed one (computer)
    private Unit receiver(boolean facing) {
        Unit best = null;
        int bs = Integer.MIN_VALUE;
        int end = team.dir();
        for (int i = 1; i < 11; i++) {
            Unit u = team.players[i];
            if (u == this || u.status != 0) {
                continue;
            }
            // Whole units keep the dot product and scores small.
            int rx = u.x - x >> 8;
            int ry = u.y - y >> 8;
            int d = dist(rx << 8, ry << 8) >> 8;
            if (d < 30 || d > 420) {
                continue;
            }
            int sc;
            if (facing) {
                int dot = rx * DX[direction] + ry * DY[direction];
                // The receiver must lie within about 53° of the facing (cosine at least 0.6).
                if (dot * 10 < 6 * d * 256) {
                    continue;
                }
                sc = -d;
            } else {
                // The computer prefers forward and near team-mates, plus up to 60 at random, minus
                // 80 per opponent within 30 units.
                sc = end * rx - d / 2 + GameCanvas.randomRange(0, 60);
                GameState o = team.other();
                for (int j = 0; j < 11; j++) {
                    if (dist(o.players[j].x - u.x, o.players[j].y - u.y) < 30 << 8) {
                        sc -= 80;
                    }
                }
            }
            if (sc > bs) {
                bs = sc;
                best = u;
            }
        }
        return best;
    }

    void pass(Unit r, boolean lofted) {
        // Leads the receiver by 6 frames of his run.
        int tx = r.x + r.velX * 6;
        int ty = r.y + r.velY * 6;
        int d = dist(tx - x, ty - y) >> 8;
        passer = this;
        GameCanvas.incrementStat(team.index, 10);
        if (lofted) {
            // in the air for 16 frames, then a roll of about as far
            kick(tx, ty, GameCanvas.clamp((d << 8) / 30, 4 << 8, 22 << 8), 256);
        } else {
            // a rolling ball goes about 16 times its speed
            kick(tx, ty, GameCanvas.clamp(d * 18, 4 << 8, 22 << 8), 0);
        }
        passTarget = r;
    }

    void shoot(int ty, int power) {
        shots++;
        team.shots++;
        GameCanvas.incrementStat(team.index, 1);
        Unit p = passer;
        // Aims 12 units past the goal line; power 12 gives speed 32 and lift 352.
        kick(team.dir() * (GameState.GOAL_X + 12) << 8, ty, (20 + power) << 8, 64 + power * 24);
        shooter = this;
        // The assist candidate is kept only if a team-mate other than the shooter.
        passer = p != null && p.team == team && p != this ? p : null;
    }

    /** Strikes the ball toward (tx, ty) at speed (8.8 a frame), lift = upward speed. */
    void kick(int tx, int ty, int speed, int lift) {
        Entity b = ball;
        int dx = tx - b.x;
        int dy = ty - b.y;
        int d = dist(dx, dy);
        // Guards the division; a ball already at the target gets zero velocity.
        if (d == 0) {
            d = 1;
        }
        // long: an 8.8 distance times an 8.8 speed can exceed int.
        b.velX = (int) ((long) dx * speed / d);
        b.velY = (int) ((long) dy * speed / d);
        b.velZ = lift;
        face(tx, ty);
        lastToucher = lastOwner = this;
        ballOwner = null;
        passTarget = null;
        ownerTicks = 0;
        kickWait = 8;
        shotState = 0;
        state = 0;
        touchCount++;
        lastTouchTime = GameCanvas.startTime;
        // A kick from a set piece (2..7) restarts play.
        if (GameState.state >= 2 && GameState.state <= 7) {
            GameState.resume();
        }
    }

    /** Takes the ball: possession, pass completed, shooter and passer bookkeeping. */
    void gain() {
        // A pass reaching a team-mate counts as completed. An interception clears the passer, and
        // a player reaching his own pass keeps him.
        if (passer != null) {
            if (passer.team == team && passer != this) {
                passer.passes++;
                GameCanvas.incrementStat(team.index, 8);
                if (team == GameState.homeTeam) {
                    GameState.passCount++;
                }
            } else if (passer.team != team) {
                passer = null;
            }
        }
        // lastOwner changes only when the ball goes to a different player.
        if (holder != this) {
            lastOwner = holder;
            holder = this;
        }
        shooter = null;
        state = 0;
        ballOwner = lastToucher = this;
        passTarget = null;
        ownerTicks = 0;
        chasing = false;
        touchCount++;
        lastTouchTime = GameCanvas.startTime;
        dribble();
    }

    // Open play: pick up a loose ball, or try to take it off an opponent (not off a keeper)
    private void tryTouch() {
        Entity b = ball;
        if (GameState.state != 0 || kickWait > 0) {
            return;
        }
        if (ballOwner == null) {
            int sp = Math.abs(b.velX) + Math.abs(b.velY);
            // The ball counts when it is lower than 14 units and within 10. The intended receiver
            // reaches half the ball's speed further.
            if (b.z < 14 << 8 && dist(b.x - x, b.y - y) < (10 << 8) + (this == passTarget ? sp / 2 : 0)) {
                // A ball at 16 units a frame or faster is controlled 1 in 4; otherwise it passes
                // by and the player is blocked for 5 frames.
                if (sp < 16 << 8 || this == passTarget || GameCanvas.randomRange(0, 3) == 0) {
                    gain();
                } else {
                    kickWait = 5;
                }
            }
        } else if (ballOwner.team != team && ballOwner.index != 0 && !human()
                && dist(ballOwner.x - x, ballOwner.y - y) < 10 << 8
                && GameCanvas.randomRange(0, 11) == 0) {
            tackle(ballOwner);
        }
    }

    // A tackle: won, missed, or a foul now and then
    private void tackle(Unit o) {
        kickWait = 8;
        GameCanvas.incrementStat(team.index, 11);
        int r = GameCanvas.randomRange(0, 99);
        // 5% foul, 45% won, 50% missed; every try blocks the tackler for 8 frames.
        if (r < 5) {
            GameState.foul(this, o);
        } else if (r < 50) {
            tackles++;
            GameCanvas.incrementStat(team.index, 9);
            // The dispossessed player cannot touch the ball for 10 frames.
            o.kickWait = 10;
            gain();
        }
    }

    // The keeper keeps between ball and goal, dives at shots and catches what he reaches
    private void keeperAi() {
        Entity b = ball;
        int own = -team.dir();
        // own is the side of the keeper's goal; he stands 14 units in front of its line.
        int gx = own * (GameState.GOAL_X - 14) << 8;
        if (this == ballOwner) {
            cpuOnBall(false);
            return;
        }
        int tx = gx;
        // Follows the ball's y at 1/6, within ±24 units.
        int ty = GameCanvas.clamp(b.y / 6, -24 << 8, 24 << 8);
        int sp = JOG;
        // velX * own > 0 means the ball heads for this goal, so velX is non-zero below.
        if (ballOwner == null && b.velX * own > 0 && Math.abs(b.x - gx) < 140 << 8) {
            // a ball coming at the goal: to where it crosses the keeper's line
            ty = b.y + (int) ((long) b.velY * (gx - b.x) / b.velX);
            ty = GameCanvas.clamp(ty, -40 << 8, 40 << 8);
            sp = DIVE;
        } else if (ballOwner == null && (b.x >> 8) * own > GameState.BOX_X
                && Math.abs(b.y >> 8) < GameState.BOX_Y && team.nearest(b.x, b.y, false) == this) {
            tx = b.x;
            ty = b.y;
            sp = RUN;
        }
        moveTo(tx, ty, sp);
        // He catches within 14 units while the ball is below 26.
        if (ballOwner == null && kickWait == 0 && b.z < 26 << 8 && dist(b.x - x, b.y - y) < 14 << 8) {
            int speed = Math.abs(b.velX) + Math.abs(b.velY);
            // a shot straight from the shooter's foot: after a parry the keeper touched it last
            boolean shot = shooter != null && shooter.team != team && lastToucher == shooter;
            if (shot && speed > 10 << 8) {
                GameCanvas.incrementStat(1 - team.index, 2);
            }
            // Balls slower than 14 units a frame are always held; faster ones 60%.
            if (speed < 14 << 8 || GameCanvas.randomRange(0, 99) < 60) {
                gain();
            } else {
                // parried
                kickWait = 10;
                // Returned at a quarter of its speed with a random sideways push; the 10-frame
                // wait stops an immediate catch.
                b.velX = -b.velX / 4;
                b.velY += GameCanvas.randomRange(-3, 3) << 8;
                lastToucher = this;
            }
        } else if (ballOwner != null && ballOwner.team != team && kickWait == 0
                && dist(ballOwner.x - x, ballOwner.y - y) < 10 << 8 && GameCanvas.randomRange(0, 3) == 0) {
            tackle(ballOwner);
        }
    }

    // Moves toward (tx, ty) at sp, slower when tired
    void moveTo(int tx, int ty, int sp) {
        sp = sp * (300 - stamina) / 300;
        int dx = tx - x;
        int dy = ty - y;
        int d = dist(dx, dy);
        // Within one step he snaps to the target instead of overshooting.
        if (d <= sp) {
            x = tx;
            y = ty;
            velX = velY = 0;
            moving = false;
            return;
        }
        velX = (int) ((long) dx * sp / d);
        velY = (int) ((long) dy * sp / d);
        x += velX;
        y += velY;
        moving = true;
        direction = dirOf(velX, velY);
    }

    // The ball just in front of the feet
    void dribble() {
        Entity b = ball;
        // 7 units ahead of the feet (DX x256 times 7 is 8.8).
        b.x = x + DX[direction] * 7;
        b.y = y + DY[direction] * 7;
        b.z = 0;
        b.velX = b.velY = b.velZ = 0;
    }

    // A set-piece taker stands behind the ball, facing where it goes
    void behindBall() {
        x = ball.x - DX[direction] * 8;
        y = ball.y - DY[direction] * 8;
        targetX = x;
        targetY = y;
    }

    void face(int tx, int ty) {
        if (tx != x || ty != y) {
            direction = dirOf(tx - x, ty - y);
        }
    }

    // Steps away from the ball to at least r units
    void keepAway(int r) {
        int dx = x - ball.x;
        int dy = y - ball.y;
        int d = dist(dx, dy);
        if (d < r << 8) {
            // On the ball exactly, he is pushed along +x.
            if (d == 0) {
                dx = 256;
                d = 256;
            }
            // Puts him at exactly r units along the same line.
            x = targetX = ball.x + (int) ((long) dx * (r << 8) / d);
            y = targetY = ball.y + (int) ((long) dy * (r << 8) / d);
        }
    }

    // The screen direction nearest to the world vector (dx, dy)
    static int dirOf(int dx, int dy) {
        // The >> 4 keeps the products within int.
        dx >>= 4;
        dy >>= 4;
        int best = 0;
        int bv = Integer.MIN_VALUE;
        for (int d = 0; d < 8; d++) {
            int v = DX[d] * dx + DY[d] * dy;
            // Ties go to the lower direction; a zero vector gives 0.
            if (v > bv) {
                bv = v;
                best = d;
            }
        }
        return best;
    }

    /** Length of (dx, dy), all 8.8. */
    static int dist(int dx, int dy) {
        // The 4.4 values up to 30000 square to at most 1.8e9, inside int. Beyond that a further >>
        // 4 is taken and << 8 restores 8.8. dx 3 << 8, dy 4 << 8: 48, 64 → isqrt(6400) = 80 → 1280
        // = 5 units.
        int ax = Math.abs(dx) >> 4;
        int ay = Math.abs(dy) >> 4;
        if (ax > 30000 || ay > 30000) {
            ax >>= 4;
            ay >>= 4;
            return isqrt(ax * ax + ay * ay) << 8;
        }
        return isqrt(ax * ax + ay * ay) << 4;
    }

    private static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // Newton's method from above; it returns the floor of the root.
        int r = n;
        int q = (r + 1) >> 1;
        while (q < r) {
            r = q;
            q = (r + n / r) >> 1;
        }
        return r;
    }
}
