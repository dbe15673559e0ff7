/**
 * A countdown (Utils.timer): running until the time endTime (GameLoopCanvas.nowMillis).
 */
final class Countdown {
    long endTime;

    /**
     * The countdown runs strictly before endTime, so an endTime of 0 or one in the past reads as
     * stopped.
     */
    final boolean isRunning() {
        return GameLoopCanvas.nowMillis() < endTime;
    }
}
