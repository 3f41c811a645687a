import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator's MIDlet class loader, as the phone loads the game: its
 * resource reads (String.class.getResourceAsStream) then find the packs, and each test class
 * starts from fresh statics.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    public MidletRunner(Class<?> test) throws Exception {
        super(load(test.getName()));
    }

    private static Class<?> load(String name) throws Exception {
        // The game's classes are in the default package; JUnit and the rest come from the parent.
        MIDletClassLoader loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String className) {
                return className.indexOf('.') >= 0;
            }
        };
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(name);
    }
}
