/*
 * Stand-in for macOS (not a part of the product): runs a main class of the project on this machine
 * with JNA's Platform reporting macOS, so that AreaFse takes its macOS paths and commands.
 *
 *   java -cp target/myeasylocalservice-1.35.8.jar stubs/macos/MacOsHost.java [main class]
 *
 * The main class defaults to com.sollanor.MyEasyLocalService (com.sollanor.ParamDialog also works).
 * os.name is "Mac OS X" only while com.sun.jna.Platform loads: a whole JVM started with that os.name
 * breaks the JDK's own sockets and fonts. Put stubs/macos first on the PATH so that `open` is the
 * stand-in beside this file.
 */
import java.lang.reflect.Method;

public class MacOsHost {

	public static void main(String[] args) throws Exception {
		final String osName = System.getProperty("os.name");
		System.setProperty("os.name", "Mac OS X");
		try {
			Class.forName("com.sun.jna.Platform");
		} finally {
			System.setProperty("os.name", osName);
		}
		final Method main = Class.forName(args.length > 0 ? args[0] : "com.sollanor.MyEasyLocalService").getMethod("main", String[].class);
		// ParamDialog n'est pas public
		main.setAccessible(true);
		main.invoke(null, (Object) new String[0]);
	}
}
