// A drop flowing from cell to cell across the board.
final class Arrow {
    /**
     * State only, no methods; every field starts at 0 or false.
     */
    int accum;
    boolean active;
    int age;
    int animTimer;
    boolean arcing;
    boolean blocked;
    boolean bouncing;
    int damage;
    boolean fading;
    boolean flipped;
    int frame;
    boolean fromPlayer;
    boolean hit;
    int kind;
    int lastTarget;
    boolean launched;
    int heading;
    boolean nearTarget;
    boolean piercing;
    int originCell;
    boolean reflected;
    int targetIndex;
    int targetX;
    int targetY;
    int timer;
    int travelled;
    int x;
    int y;
}
