// Stand-in for the host server's class of the same name (see README).
package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

/** An object whose methods CFML pages call by name. */
public interface Invokable {
  Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable;
}
