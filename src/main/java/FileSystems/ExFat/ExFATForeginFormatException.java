/*
 * An IOException carrying a message; ExFat throws it when a disk holds no usable exFAT.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATForeginFormatException extends IOException {
  public ExFATForeginFormatException(String message) {
    super(message);
  }
}
