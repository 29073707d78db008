import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator's headless host. The test and the game are loaded as the
 * emulator loads a MIDlet, so that the game's resource reads go through the host; the test
 * methods are found on the plain class, whose annotations the host's loader drops.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;
    private final Class<?> hosted;

    public EmulatorRunner(Class<?> testClass) throws Exception {
        super(testClass);
        hosted = load(testClass);
    }

    private static synchronized Class<?> load(Class<?> testClass) throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--logCallLocation", "false"});
            MIDletClassLoader.instrumentMIDletClasses = true;
            loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
                // the host and JUnit stay with the test's own loader
                public boolean classLoadByParent(String name) {
                    return name.startsWith("org.") || name.startsWith("jdk.") || super.classLoadByParent(name);
                }
            };
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("delegating");
            config.addAppClassPath("target/classes");
            config.addAppClassPath("target/test-classes");
            loader.configure(config, true);
            MIDletResourceLoader.classLoader = loader;
        }
        return loader.loadClass(testClass.getName());
    }

    protected Object createTest() throws Exception {
        return hosted.getConstructor().newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
