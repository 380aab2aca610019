import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.obredor.modeling.client.loader.AArisLoader;

/**
 * Example: does the part of the hosts that call the loader and no longer exist.
 * <pre>
 * AppletHost applet &lt;codebase URL&gt; [key=value ...]   the browser's Java plug-in: parameters paramscount,
 *                                                  param0..N (the pairs) and code, then init, start,
 *                                                  stop and destroy
 * AppletHost jnlp &lt;codebase URL&gt; [key=value ...]     Java Web Start: the same, with codebaseJNLP and
 *                                                  the pairs as parameters
 * AppletHost startARIS [args ...]                  an external launcher: AArisLoader.startARIS(args)
 * </pre>
 * Run it with a module's classes on the class path, e.g.
 * {@code java -cp 001_com/target/loader-001-1.0.1.jar examples/AppletHost.java applet http://127.0.0.1:8765/aris/download/ configuration=demo}
 */
@SuppressWarnings("deprecation")
public class AppletHost {
	public static void main(String[] args) throws Exception {
		if (args[0].equals("startARIS")) {
			AArisLoader.startARIS(java.util.Arrays.copyOfRange(args, 1, args.length));
			return;
		}
		URL codebase = new URL(args[1]);
		Map<String, String> parameters = new HashMap<>();
		parameters.put("code", AArisLoader.class.getName());
		boolean jnlp = args[0].equals("jnlp");
		if (jnlp) {
			parameters.put("codebaseJNLP", args[1]);
		}
		parameters.put("paramscount", Integer.toString(args.length - 2));
		for (int i = 2; i < args.length; i++) {
			parameters.put("param" + (i - 2), args[i]);
			if (jnlp) {
				parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			}
		}
		AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, methodArgs) -> {
					if (method.getName().equals("showDocument")) {
						System.out.println("showDocument " + methodArgs[0]);
					}
					return null;
				});
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, methodArgs) -> {
					switch (method.getName()) {
					case "getCodeBase":
					case "getDocumentBase":
						return codebase;
					case "getParameter":
						return parameters.get(methodArgs[0]);
					case "getAppletContext":
						return context;
					case "isActive":
						return true;
					default:
						return null;
					}
				});

		AArisLoader loader = new AArisLoader();
		loader.setStub(stub);
		for (String step : new String[] { "init", "start", "stop", "destroy" }) {
			System.out.println("applet host: " + step);
			AArisLoader.class.getMethod(step).invoke(loader);
		}
		System.exit(0);
	}
}
