import javax.microedition.lcdui.Graphics;

/**
 * Something drawn with a Sprite animation: a player (Unit, kind 0), the ball (kind 2), a goal
 * (kind 3) or a screen-placed mark, cursor or panel (kind 1). initAll builds the table of all
 * of them; paintWorld projects, sorts and paints the ones whose state is not 3.
 */
public class Entity {
    // All entities; entries equal to emptySlot are skipped
    public static Entity[] entities;
    public static int count;
    // Depth-sorted list filled by paintWorld each frame
    public static Entity[] drawOrder;
    public static int visibleCount;
    public static Entity emptySlot;
    public static Entity ball;
    // Map-pixel ground point of the ball (its sort key), set by project()
    public static int anchorX;
    public static int anchorY;

    // Ball/shot mode (1, 2, 7, 9) and the ball-trail preview
    public static int layoutType;
    public static boolean showSelected;
    public static boolean inPreview;
    public static int previewCount;
    public static int previewStride = 3;
    public static int[] previewPositions = new int[4 * 3];

    // Event mark shown with fxEntity animation 20 (world 8.8)
    public static int eventType;
    public static boolean eventHidden;
    public static int eventX;
    public static int eventY;

    // Named entities (all in entities[], state 3: the callers draw them)
    public static Entity fxEntity;
    public static Entity leaderEntity;
    public static Entity arrow;
    public static Entity marker;
    public static Entity markerAlt;
    public static Entity icons;
    public static Entity menu;
    public static Entity dialog;
    public static Entity banner;
    public static Entity titleEntity;
    public static Entity optionEntity;
    public static Entity introEntity;
    public static Entity scoreboardEntity;
    public static Entity playerEntity;
    // Layers drawn over the units in play; not in entities[]
    public static Entity groundLayer;
    public static Entity markerLayer;
    // What the ground layer draws (null: nothing)
    public static Object tiles;

    public Sprite sprite;
    public int spriteIndex;
    // Current (and, from initAll, initial) animation
    public int animation;
    // Current sprite frame, and the position in the animation: step and time of the last step
    public int frame;
    public int seqIndex;
    public int stepTime;
    public boolean finished;
    public boolean animating = true;
    public boolean flipX;
    public boolean flipY;
    public int palette;

    // World position and velocity, 8.8 fixed point
    public int x;
    public int y;
    public int z;
    public int velX;
    public int velY;
    public int velZ;
    // Map pixel position (before the camera)
    public int screenX;
    public int screenY;
    public int kind;
    // Render state: 2 = painted at once, unsorted; 3 = not painted or ticked by paintWorld
    public int state;
    public boolean visible;

    private boolean looping;
    // Animation whose first frame was taken (-1: none yet, e.g. the sprite was not loaded)
    private int applied = -1;
    // The frame tick() last wrote; a different frame means it was assigned from outside
    private int shown;

    public Entity() {
    }

    // Adds a screen-placed entity on sprite s, starting with animation a
    private static Entity add(int s, int a) {
        Entity e = new Entity();
        e.kind = 1;
        e.state = 3;
        e.spriteIndex = s;
        e.animation = a;
        entities[count++] = e;
        return e;
    }

    /**
     * Creates every entity. Sprites do not exist yet: initMenus sets each sprite from spriteIndex
     * and starts the animation; those on sprites 1 and 3 wait for updateStage (entities[1], [3]).
     */
    public static void initAll() {
        // 4 + 22 + 14 is exactly what initAll adds: emptySlot, two goals and the ball, then 22
        // players, then 14 named entities. Adding another entity means raising this size, or add()
        // indexes past the end.
        entities = new Entity[4 + 22 + 14];
        count = 0;
        // emptySlot is entities[0]; other code skips entries equal to it.
        emptySlot = add(0, 0);
        // The goals (kind 3) on the goal lines, on the match sprite with the players
        Entity goal = add(1, 0);
        goal.kind = 3;
        goal.state = 0;
        // Goal line in 8.8: -528 << 8 = -135168. The minus applies before the shift.
        goal.x = -GameState.GOAL_X << 8;
        goal = add(1, 1);
        goal.kind = 3;
        goal.state = 0;
        goal.x = GameState.GOAL_X << 8;
        ball = add(3, 0);
        ball.kind = 2;
        ball.state = 0;
        // The 22 players, palette = team side
        for (int t = 0; t < 2; t++) {
            GameState team = GameState.teams[t];
            for (int i = 0; i < 11; i++) {
                Unit u = team.players[i];
                u.spriteIndex = 1;
                u.animation = 2;
                u.palette = team.side;
                entities[count++] = u;
            }
        }
        fxEntity = add(4, 20);
        leaderEntity = add(4, 39);
        arrow = add(4, 23);
        banner = add(4, 33);
        marker = add(5, 1);
        markerAlt = add(5, 6);
        menu = add(0, 0);
        titleEntity = add(0, 1);
        dialog = add(0, 2);
        optionEntity = add(0, 3);
        scoreboardEntity = add(0, 11);
        icons = add(0, 13);
        introEntity = add(0, 15);
        playerEntity = add(0, 68);
        // drawOrder has one slot per entity, so paintWorld can never overflow it.
        drawOrder = new Entity[count];
        // The layers are created outside add() and so never enter entities[].
        groundLayer = new Entity();
        markerLayer = new Entity();
    }

    // Puts the ball at world (x, y) on the ground and stops it
    public static void placeBall(int x, int y) {
        ball.x = x;
        ball.y = y;
        ball.z = 0;
        ball.velX = ball.velY = ball.velZ = 0;
    }

    // Past a goal line: true draws the ball in front of the goal, false behind it
    public static boolean isFocusLeft() {
        return ball.x < 0;
    }

    /**
     * Starts animation anim. The same animation again changes nothing; otherwise the first
     * frame is taken at once. With the sprite not loaded frame is 0 and tick() starts it later.
     */
    public void setAnimation(int anim, boolean loop) {
        if (anim == applied) {
            return;
        }
        animation = anim;
        looping = loop;
        resetFrame();
    }

    // Restarts the current animation at its first frame
    public void resetFrame() {
        seqIndex = 0;
        stepTime = 0;
        finished = false;
        frame = 0;
        // applied stays -1 while the sprite has no animation data, so the next tick() retries
        // resetFrame and starts the animation once it is loaded.
        applied = -1;
        if (steps() > 0) {
            frame = sprite.animFrames[animation][0];
            applied = animation;
        }
        shown = frame;
    }

    // Number of steps of the current animation, 0 if there is none (sprite not loaded)
    private int steps() {
        if (sprite == null || sprite.animLengths == null || sprite.animFrames == null
                || animation < 0 || animation >= sprite.animLengths.length) {
            return 0;
        }
        // Lengths are unsigned bytes, so an animation has 0..255 steps.
        return sprite.animLengths[animation] & 0xFF;
    }

    /**
     * Advances the animation one step. A looping animation sets finished each time it wraps; a
     * non-looping one holds its last frame and sets finished. Frame delays (ms, per sprite id)
     * drop a second step within the delay, so a Unit ticked by both updateGame and paintWorld
     * moves one step per frame.
     */
    public void tick() {
        if (!animating) {
            return;
        }
        // A direct assignment to animation is caught here: the new animation restarts at its first
        // frame, and this tick does not advance it.
        if (applied != animation) {
            resetFrame();
            return;
        }
        int n = steps();
        if (n == 0) {
            return;
        }
        short[] seq = sprite.animFrames[animation];
        // If the assigned frame is not in the sequence, seqIndex stays where it was and the step
        // goes on from there.
        if (frame != shown) {
            // frame was assigned from outside: continue from that frame's step
            for (int i = 0; i < n; i++) {
                if (seq[i] == frame) {
                    seqIndex = i;
                    finished = false;
                    break;
                }
            }
        }
        int id = sprite.id;
        int[] delays = Sprite.frameDelays;
        if (delays != null && id >= 0 && id < delays.length && delays[id] > 0) {
            // The clock is truncated to int. A negative difference (a wrap, or stepTime still 0)
            // takes the step instead of stalling for a whole delay. With a 100 ms delay and calls
            // 40 ms apart, a step is taken at 0, 120, 240 ms.
            int now = (int) System.currentTimeMillis();
            if (now - stepTime >= 0 && now - stepTime < delays[id]) {
                return;
            }
            stepTime = now;
        }
        if (seqIndex + 1 < n) {
            seqIndex++;
        } else {
            finished = true;
            if (looping) {
                seqIndex = 0;
            }
        }
        frame = seq[seqIndex];
        shown = frame;
    }

    /**
     * Moves by the velocity. The ball falls, bounces and slows down (friction); the other
     * entities also advance their animation.
     */
    public void update() {
        x += velX;
        y += velY;
        z += velZ;
        // Only the ball has physics; every other kind just moves and animates.
        if (kind != 2) {
            tick();
            return;
        }
        if (z > 0) {
            // Gravity is 32 (1/8 world unit per tick²), and only while airborne: no friction in
            // the air.
            velZ -= 32;
            return;
        }
        // On the ground: bounce back at half speed, roll with friction
        z = 0;
        // A landing faster than 1 unit per tick bounces at half speed (velZ -600 becomes 300). A
        // slower landing just stops.
        velZ = velZ < -256 ? -velZ >> 1 : 0;
        // Friction takes 1/16 per tick: 512 becomes 480, -512 becomes -480.
        velX -= velX >> 4;
        velY -= velY >> 4;
        // Below 16, velX >> 4 is 0 and friction would never stop the ball, so it is zeroed.
        if (velX < 16 && velX > -16) {
            velX = 0;
        }
        if (velY < 16 && velY > -16) {
            velY = 0;
        }
    }

    /**
     * World position to map pixel for units, ball and goals (kind 1 keeps screenX/screenY),
     * then visible against the 128x149 view at the camera (with a 32 px margin).
     */
    public void project(int camX, int camY) {
        if (kind != 1) {
            // Projected at z = 0, this gives the ground point under the ball, used for depth
            // sorting whatever its height.
            if (kind == 2) {
                GameCanvas.isoToScreen(x, y, 0);
                anchorX = GameCanvas.projX;
                anchorY = GameCanvas.projY;
            }
            GameCanvas.isoToScreen(x, y, z);
            screenX = GameCanvas.projX;
            screenY = GameCanvas.projY;
        }
        int sx = screenX - camX;
        int sy = screenY - camY;
        // The 32 px margin keeps sprites that stick partly into the view counted as visible.
        visible = sx > -32 && sx < 128 + 32 && sy > -32 && sy < 149 + 32;
    }

    // Draws the current frame at the map position, offset by the camera
    public void draw(Graphics g, int camX, int camY) {
        if (sprite != null) {
            sprite.draw(g, screenX - camX, screenY - camY, flipX, flipY, frame, palette);
        }
    }

    // draw() that also records the draw in the replay packet
    public void paint(Graphics g, int camX, int camY) {
        if (sprite == null) {
            return;
        }
        draw(g, camX, camY);
        // Only sprites listed in Sprite.sprites are written to the packet; others are still drawn.
        if (Sprite.sprites != null && sprite.id >= 0 && sprite.id < Sprite.sprites.length) {
            GameCanvas.writePacket(sprite.id, screenX - camX, screenY - camY, flipX, flipY,
                    frame, palette);
        }
    }

    // Draws a layer: data is an Entity[] (null entries and null data draw nothing)
    public void draw(Graphics g, int camX, int camY, Object data) {
        // This test is also false for null data.
        if (!(data instanceof Entity[])) {
            return;
        }
        Entity[] list = (Entity[]) data;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                list[i].draw(g, camX, camY);
            }
        }
    }
}
