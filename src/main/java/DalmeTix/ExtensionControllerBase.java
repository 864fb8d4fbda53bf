package DalmeTix;

public abstract class ExtensionControllerBase extends ATAController
{
    // the GPIO line of the extension port
    private static final int EXTENSION_GPIO_INDEX = 9;

    public ExtensionControllerBase(String name, String id)
    {
    }

    public int GpioIndexByChannel(ATAChannel channel)
    {
        return EXTENSION_GPIO_INDEX;
    }
}
