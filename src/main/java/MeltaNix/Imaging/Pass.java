package MeltaNix.Imaging;

/**
 * The parameters of one imaging pass, as the settings give them.
 */
class Pass
{
}
