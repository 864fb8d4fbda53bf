package Common;

//The charsets of common.TalvodorCharset, chosen by index
public enum HelperCharset {
    UTF8,
    UTF16,
    UTF16LE,
    UTF16BE,
    ASCII,
    ExtendedASCII;

    public static HelperCharset FromI(int index) {
        return values()[index];
    }
}
