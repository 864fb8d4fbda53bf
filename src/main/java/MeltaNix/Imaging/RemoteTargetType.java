/*
 * Kinds of remote target: an image file or a PC device.
 */
package MeltaNix.Imaging;

enum RemoteTargetType
{
    ImageFile,
    PcDevice,
}
