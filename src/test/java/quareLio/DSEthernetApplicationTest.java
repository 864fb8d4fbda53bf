/*
 * Checks that DSEthernetApplication's static setup accepts a Version file of three numbers and
 * fails for one of two.
 */
package quareLio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DSEthernetApplicationTest
{
    @TempDir
    Path __Folder;

    //The class is loaded from a folder of its own, with the Version file beside it
    private Class<?> LoadWithVersion(String version) throws Exception
    {
        // A folder per version keeps each Version file beside its own copy of the class.
        Path folder = Files.createDirectories(__Folder.resolve(version).resolve("quareLio"));
        Files.copy(Path.of("target/classes/quareLio/DSEthernetApplication.class"), folder.resolve("DSEthernetApplication.class"));
        Files.writeString(folder.resolve("Version"), version);
        // The copy's folder comes first, and the platform loader used as parent cannot see the
        // application class path. So this loader defines the copy beside Version, while
        // target/classes supplies the other classes.
        URL[] path = { folder.getParent().toUri().toURL(), Path.of("target/classes").toUri().toURL() };
        return Class.forName("quareLio.DSEthernetApplication", true, new URLClassLoader(path, ClassLoader.getPlatformClassLoader()));
    }

    @Test
    void OnlyAVersionOfThreeNumbersLetsTheClassLoad() throws Exception
    {
        assertEquals("2.0.1", LoadWithVersion("2.0.1").getMethod("GetVersion").invoke(null));
        // The failure in static initialization arrives wrapped; its cause must be the
        // UnsupportedOperationException.
        Throwable error = assertThrows(ExceptionInInitializerError.class, () -> LoadWithVersion("2.0")).getCause();
        assertInstanceOf(UnsupportedOperationException.class, error);
    }
}
