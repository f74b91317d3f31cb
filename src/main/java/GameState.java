/**
 * The match: its static fields hold the state of the match in play, and each instance is one
 * team (homeTeam, awayTeam, teams[]) with its eleven players.
 */
public class GameState {
    public static int state = 11;
    public static int previousState = -1;
    public static int boardSize;
    public static int animTick;
    public static int stateCounter;
    public static int navigationMode;
    public static int stageMode;
    public static int playerSide = 0;
    public static int opponentSide = 1;
    public static int activeTeam;
    public static int setPieceTeam;
    public static int setPieceX;
    public static int setPieceY;
    public static int lastPicked = -1;
    public static int lastEvent = -1;
    public static int eventTimer;
    public static boolean interrupted;
    public static boolean resumePending;
    public static GameState[] teams = new GameState[2];
    public static GameState homeTeam;
    public static GameState awayTeam;
    // Other names the screens use for the same two teams.
    public static GameState home;
    public static GameState away;
    public static GameState playerOne;
    public static GameState playerTwo;
    public static GameState engine;
    public static GameState bannerY2;
    public static GameState leftSide;
    public static GameState rightSide;
    public static GameState player;
    public static GameState rivalSide;
    public static Unit selectedPlayer;
    public static Unit previousPlayer;
    public static Unit selectedUnit;
    public static Unit controlledUnit;
    public static Unit highlight;
    public static Unit penaltyTaker;
    public static int shootoutKick;
    public static int shootoutRound;
    public static boolean shootoutStarted;
    public static boolean[] penaltyScored = new boolean[10];
    public static int penaltyInput;
    public static int penaltyAim;
    public static boolean sliderEnabled;
    public static boolean inTransition;
    public static int transitionStep;
    public static int tutorialIndex;
    public static int tutorialStep;
    public static boolean wingersActive;
    public static boolean messageActive;
    public static int messageId;
    public static long messageEndTime;
    public static long messageClosedAt;
    public static Object markers;
    public static int localPlayerId;
    public static boolean replayDone;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean firstRun = true;
    public static boolean replayActive;
    public static boolean resultShown;

    public Unit[] players = new Unit[11];
    public Unit[] units = players;
    public Unit[] members = players;
    public Unit[] slots = players;
    public Unit keeper;
    public int score;
    public int points;
    public int restoreX;
    public int restoreY;
    public int side;
    public int index;
    public int shots;
    public int corners;
    public int nameTimer;
    public int style;
    public boolean attacking;
    public boolean attacksLeft;

    static {
        for (int i = 0; i < 2; i++) {
            GameState t = new GameState();
            t.index = t.side = i;
            for (int p = 0; p < 11; p++) {
                t.players[p] = new Unit();
                t.players[p].team = t;
                t.players[p].index = t.players[p].playerIndex = p;
            }
            t.keeper = t.players[0];
            teams[i] = t;
        }
        homeTeam = home = playerOne = engine = leftSide = player = teams[0];
        awayTeam = away = playerTwo = bannerY2 = rightSide = rivalSide = teams[1];
    }

    public static void update() {
        animTick++;
    }

    public static boolean isFrozen() {
        return false;
    }

    public static void startSetPiece(int kind, int team, int x, int y) {
        previousState = state;
        state = kind;
        boardSize = 0;
        animTick = 0;
        setPieceTeam = team;
        setPieceX = x;
        setPieceY = y;
    }

    public static void showEvent(int kind, int team, int x, int y) {
        startSetPiece(kind, team, x, y);
    }

    public static void resetPositions() {
    }

    public static void advanceTransition() {
        if (inTransition && ++transitionStep >= 16) {
            inTransition = false;
            transitionStep = 0;
        }
    }

    public void setPoints(int formation) {
        points = formation;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void think() {
    }
}
