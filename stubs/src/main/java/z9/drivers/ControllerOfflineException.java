// Stand-in for the Z9 platform: the controller asked for is not connected.
package z9.drivers;

public class ControllerOfflineException extends Exception {
    public ControllerOfflineException(String message) {
        super(message);
    }
}
