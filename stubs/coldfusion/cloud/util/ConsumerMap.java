// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.util;

import java.util.LinkedHashMap;

/**
 * Field name to the validators and consumer of that field. The host's structs find a field whatever
 * the case of its key.
 */
public class ConsumerMap<T> extends LinkedHashMap<String, ConsumerValidator<T>> {
}
