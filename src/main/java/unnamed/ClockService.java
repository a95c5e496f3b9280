package unnamed;

/**
 * Single shared instance that DeviceProbe fetches; ClientConfig supplies the memory figures.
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
