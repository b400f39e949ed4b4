// A flag that a new game clears (initGame); nothing reads it.
final class Status {
    static boolean active;
}
