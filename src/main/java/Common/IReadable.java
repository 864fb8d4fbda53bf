package Common;

import java.io.IOException;
import java.nio.ByteBuffer;

//Reads from buffer's position up to its limit, moving the position forward
public interface IReadable {
    int Read(ByteBuffer buffer, long offset) throws IOException;

    long Size();
}
