// A flag that a new game clears (initGame); no piece reads it.
final class Status {
    static boolean active;
}
