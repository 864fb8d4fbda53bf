package MeltaNix.Imaging;

/**
 * What the imaging does after a number of consecutive read errors.
 */
enum Action
{
    /**
     * ActOnErrors applies the actions in this declared order.
     */
    Reset,
    PowerCycle,
    Jump,
}
