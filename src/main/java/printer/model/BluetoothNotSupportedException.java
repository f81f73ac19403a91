/*
 * Checked exception whose only behaviour is a fixed toString message.
 */
package printer.model;

public class BluetoothNotSupportedException extends Exception {

    @Override
    public String toString() {
        return "Bluetooth Not Supported on this device";
    }

}
