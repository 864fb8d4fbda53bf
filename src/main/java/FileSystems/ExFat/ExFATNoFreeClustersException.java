/*
 * An IOException holding just the message passed to its constructor.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATNoFreeClustersException extends IOException {
  public ExFATNoFreeClustersException(String message) {
    super(message);
  }
}
