import java.io.File;

import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs each test of a class inside a new MicroEmulator MIDlet class loader, as the phone loads
 * the game: its resource reads (String.class.getResourceAsStream) then find the packs, and each
 * test starts the MIDlet afresh, with fresh statics, on a new phone.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    public MidletRunner(Class<?> test) throws Exception {
        // JUnit runs the MIDlet loader's copy of the class, not the one the test classpath loaded.
        super(load(test.getName()));
    }

    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        // A new phone for each test, so with empty record stores.
        MIDletBridge.setMicroEmulator(null);
        try {
            // A fresh loader per test gives fresh statics; the filter keeps only this method.
            BlockJUnit4ClassRunner fresh = new BlockJUnit4ClassRunner(load(getTestClass().getName()));
            fresh.filter(Filter.matchMethodDescription(describeChild(method)));
            fresh.run(notifier);
        } catch (Exception e) {
            notifier.fireTestFailure(new Failure(describeChild(method), e));
        }
    }

    static Class<?> load(String name) throws Exception {
        // The game's classes are in the default package; JUnit and the rest come from the parent.
        MIDletClassLoader loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String className) {
                return className.indexOf('.') >= 0;
            }
        };
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // Resource reads go through this loader, which also sees target/test-classes, where tests
        // install packs.
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(name);
    }
}
