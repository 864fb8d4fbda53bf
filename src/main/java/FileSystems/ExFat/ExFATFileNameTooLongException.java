/*
 * An IOException raised with a message and no other state attached.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATFileNameTooLongException extends IOException {
  public ExFATFileNameTooLongException(String message) {
    super(message);
  }
}
