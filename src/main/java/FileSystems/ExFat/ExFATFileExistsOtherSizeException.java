/*
 * An IOException subclass whose sole content is the given message.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATFileExistsOtherSizeException extends IOException {
  public ExFATFileExistsOtherSizeException(String message) {
    super(message);
  }
}
