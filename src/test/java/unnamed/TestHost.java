/*
 * Installs into AppUtils a dynamic proxy for AppUtilsApplication, so code under test gets
 * Robolectric's Application and an executor. Every other method answers by return type: false, 0L,
 * 0, an empty string or null.
 */
package unnamed;

import java.lang.reflect.Proxy;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

/** Test fixture: the host application AppUtils hands out, backed by Robolectric's Application. */
public final class TestHost {
    private TestHost() {
    }

    public static void install() {
        AppUtils.initApplication((AppUtils.AppUtilsApplication) Proxy.newProxyInstance(
                TestHost.class.getClassLoader(), new Class<?>[]{AppUtils.AppUtilsApplication.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getApplication": return RuntimeEnvironment.getApplication();
                        // Each call creates a new single-thread executor, so work submitted
                        // through separate calls runs on separate threads.
                        case "getExecutor": return Executors.newSingleThreadExecutor();
                        case "toString": return "TestHost";
                        // Object's equals and hashCode also reach this branch, giving false and 0.
                        default:
                            Class<?> t = method.getReturnType();
                            if (t == boolean.class) return false;
                            if (t == long.class) return 0L;
                            if (t == int.class) return 0;
                            return t == String.class ? "" : null;
                    }
                }));
    }
}
