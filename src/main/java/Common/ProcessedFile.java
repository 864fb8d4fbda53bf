package Common;

public class ProcessedFile {
}
