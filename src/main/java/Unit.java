/**
 * A football player on the pitch: an Entity of kind 0 that belongs to a team (a GameState).
 */
public class Unit extends Entity {
    public static Unit activeUnit;
    public static Unit ballOwner;
    public static Unit lastOwner;
    public static Unit looseBall;
    public static int ownerTicks;
    public static Unit passTarget;
    public static Unit[] markedPlayers = new Unit[2];
    public static boolean[] markerFlags = new boolean[2];
    public static long lastTouchTime;
    public static int touchCount;
    public static Unit shooter;
    public static Unit lastToucher;
    public static Unit passer;
    public static int shotState;
    public static int shotPower;
    public static int shotMarker;
    public static long powerBarUntil;
    public static Unit focusUnit;
    public static int rangeStart;
    public static int rangeEnd;
    public static int phase;
    public static int pendingAction = -1;
    public static boolean invertY;
    public static Unit stageInfo;
    public static Unit activeItem;

    public int state;
    public int direction;
    public boolean moving;
    public boolean active;
    public int tackleTimer;
    public int actionTimer;
    public int action;
    public GameState team;
    public int teamIndex;
    public int index;
    public int playerIndex;
    public int status;
    public int cards;
    public int goals;
    public int assists;
    public int passes;
    public int tackles;
    public int runs;
    public int shots;
    public int rating;
    public int lineup;
    public int morale;
    public int stamina;
    public int form;
    public int updatedAt;
    public int position;
    public int baseX;
    public int baseY;
    public int elapsed;
    public int variant;
    public int flags;
    public int slotId = -1;

    public Unit() {
        kind = 0;
    }

    public static void updateAll() {
    }

    public void setState(int state) {
        this.state = state;
    }

    public void reset() {
    }

    public void reset(int minute) {
        updatedAt = minute - 1;
    }

    public void refresh(int minute) {
        updatedAt = minute;
    }

    public void recalc() {
    }

    public void applyMinute(int minute) {
    }

    public void updateAi() {
    }

    public void snapToPosition(boolean snap) {
    }

    public boolean isActive() {
        return status == 0;
    }
}
