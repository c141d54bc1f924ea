// Stand-in for the Z9 platform: the door asked for is not connected.
package z9.drivers;

public class DoorOfflineException extends Exception {
    public DoorOfflineException(String message) {
        super(message);
    }
}
