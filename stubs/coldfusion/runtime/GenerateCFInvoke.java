// Stand-in for the host server's class of the same name (see README).
package coldfusion.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose invoke dispatch is generated from its sources. */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface GenerateCFInvoke {
  boolean includeInherited() default false;

  String[] sourceRoots() default {};
}
