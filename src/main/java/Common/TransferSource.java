/*
 * Immutable value naming a device by three byte indexes, set once in the constructor and read back
 * through accessors; any byte value is accepted.
 */
package Common;

//The source device: controller, channel and device indexes
public class TransferSource {
    private final byte __Controller;
    private final byte __Channel;
    private final byte __Device;

    public TransferSource(byte controller, byte channel, byte device) {
        __Controller = controller;
        __Channel = channel;
        __Device = device;
    }

    public byte Controller() {
        return __Controller;
    }

    public byte Channel() {
        return __Channel;
    }

    public byte Device() {
        return __Device;
    }
}
