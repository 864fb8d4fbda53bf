/*
 * An IOException carrying a message; CreateFile throws it when the name already exists.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatFileAlreadyExists extends IOException {
  public ExFatFileAlreadyExists(String message) {
    super(message);
  }
}
