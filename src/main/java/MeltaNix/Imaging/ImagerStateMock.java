package MeltaNix.Imaging;

/**
 * The state of an imaging over the in-memory map of RemoteImagerMock.
 */
class ImagerStateMock extends ImagerState
{
    ImagerStateMock(RemoteImagerMock imager, int sectorSize)
    {
        super(imager, sectorSize);
    }
}
