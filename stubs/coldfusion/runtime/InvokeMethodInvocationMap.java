// Stand-in for the host server's class of the same name (see README).
package coldfusion.runtime;

import java.util.HashMap;

/** Method name to the invoker of that method. */
public class InvokeMethodInvocationMap<T> extends HashMap<String, MethodInvoker<T>> {
}
