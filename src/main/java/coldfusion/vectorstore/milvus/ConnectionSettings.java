/*
 * Holds Milvus connection timing options with built-in defaults, and supplies one shared map from
 * option names to a setter lambda paired with its validator list. A caller creates an instance and
 * fills it from a struct through that map, as MilvusConfigConsumer does for its connectionSettings
 * key. A key given as null is set to the same default as the matching field initializer.
 */
package coldfusion.vectorstore.milvus;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.CFNonNegativeLongValidator;
import coldfusion.cloud.validator.CFPositiveLongValidator;

import java.util.Collections;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
class ConnectionSettings {

  /**
   * Returns the single map held by the enum holder; the JVM builds it once, on first use of
   * ConsumerMapHolder, under its thread-safe class initialisation.
   */
  public static ConsumerMap<ConnectionSettings> getConsumerMap() {
    return ConsumerMapHolder.INSTANCE.consumerMap;
  }

  /**
   * These defaults are repeated as literals in the null branches of createConsumerMap, so change
   * both places together to keep a null value equal to an untouched field.
   */
  private long callTimeout = 60_000L;

  private long connectionTimeout = 20_000L;

  private boolean keepAlive = true;

  private long keepAliveTime = 30_000L;

  private long keepAliveTimeout = 5_000L;

  private long idleTimeout = 600_000L;

  /**
   * deadline alone is checked by a non-negative validator rather than a positive one, which
   * matches its zero default.
   */
  private long deadline = 0L;

  private enum ConsumerMapHolder {
    INSTANCE;

    private final ConsumerMap<ConnectionSettings> consumerMap;

    ConsumerMapHolder() {
      this.consumerMap = createConsumerMap();
    }

    @SuppressWarnings({"java:S2095"})
    private ConsumerMap<ConnectionSettings> createConsumerMap() {
      FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
      ConsumerMap<ConnectionSettings> map = new ConsumerMap<>();
      // A null value falls back to the field default, for example callTimeout null sets 60_000,
      // while any other value is typecast to long.
      map.put("callTimeout", new ConsumerValidator<>((connectionSettings, value) -> connectionSettings.setCallTimeout(
          value == null ? 60_000L : typeCaster.getLongProperty(value)), Collections.singletonList(
          new CFPositiveLongValidator("callTimeout"))));
      map.put("connectionTimeout", new ConsumerValidator<>((connectionSettings, value) -> connectionSettings
          .setConnectionTimeout(value == null ? 20_000L : typeCaster.getLongProperty(value)), Collections.singletonList(
          new CFPositiveLongValidator("connectionTimeout"))));
      // Because of the short-circuit, a null value yields true; any other value is typecast to
      // boolean, so false sets keepAlive to false.
      map.put("keepAlive", new ConsumerValidator<>((connectionSettings, value) -> connectionSettings.setKeepAlive(
          value == null || typeCaster.getBooleanProperty(value)),
          Collections.singletonList(CFBooleanValidator.INSTANCE)));
      map.put("keepAliveTime", new ConsumerValidator<>((connectionSettings, value) ->
          connectionSettings.setKeepAliveTime(value == null ? 30_000L : typeCaster.getLongProperty(value)),
          Collections.singletonList(new CFPositiveLongValidator("keepAliveTime"))));
      map.put("keepAliveTimeout", new ConsumerValidator<>((connectionSettings, value) ->
          connectionSettings.setKeepAliveTimeout(value == null ? 5_000L : typeCaster.getLongProperty(value)),
          Collections.singletonList(new CFPositiveLongValidator("keepAliveTimeout"))));
      map.put("idleTimeout", new ConsumerValidator<>((connectionSettings, value) ->
          connectionSettings.setIdleTimeout(value == null ? 600_000L : typeCaster.getLongProperty(value)),
          Collections.singletonList(new CFPositiveLongValidator("idleTimeout"))));
      map.put("deadline", new ConsumerValidator<>((connectionSettings, value) ->
          connectionSettings.setDeadline(value == null ? 0L : typeCaster.getLongProperty(value)),
          Collections.singletonList(new CFNonNegativeLongValidator("deadline"))));
      return map;
    }
  }

}
