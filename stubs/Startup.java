/**
 * Stand-in for the publisher's start-up hook (called once from Game's constructor). The real one
 * belongs to a service that is not part of this game; this one does nothing.
 */
final class Startup {
    static void init() {
    }
}
