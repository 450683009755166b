// Stand-in for the host server's class of the same name (see README).
package coldfusion.runtime;

@FunctionalInterface
public interface MethodInvoker<T> {
  Object invoke(T target, Object[] args) throws Throwable;
}
