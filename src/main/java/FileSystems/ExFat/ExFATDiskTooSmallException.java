/*
 * An IOException that carries only the message it is given.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATDiskTooSmallException extends IOException {
  public ExFATDiskTooSmallException(String message) {
    super(message);
  }
}
