package unnamed;

/**
 * Single shared clock reader; ClientConfig supplies the values.
 */
public final class ClockService {
    private static ClockService instance;

    public static ClockService getInstance() {
        if (instance == null) {
            instance = new ClockService();
        }
        return instance;
    }
}
