// A score number floating up from where it was scored.
final class Popup {
    int timer;
    int value;
    int x;
    int y;
}
