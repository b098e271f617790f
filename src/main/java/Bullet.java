// A particle of the board effects.
final class Bullet {
    int angle;
    int dx;
    int dy;
    int life;
    int type;
    int x;
    int y;
}
