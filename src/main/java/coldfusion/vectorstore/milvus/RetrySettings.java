/*
 * Holds retry and backoff settings for Milvus operations, along with the map that fills them from
 * configuration values. Each map key pairs a setter lambda with a validator that requires a
 * positive number or a boolean. A null value makes the setter use the same default that the field
 * starts with. The map is built once, when the enum holder is first used, and every caller of
 * getConsumerMap shares it.
 */
package coldfusion.vectorstore.milvus;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.CFPositiveLongValidator;

import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration class for retry settings in Milvus operations
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
class RetrySettings {

    /**
     * These defaults are repeated as the null fallbacks in createConsumerMap, so changing one
     * without the other makes a null value and an untouched field disagree.
     */
    private int maxRetries = 3;
    private boolean retryOnRateLimit = true;
    private long initialBackoff = 200;
    private long maxBackoff = 1000;
    private int backOffMultiplier = 2;

    public static ConsumerMap<RetrySettings> getConsumerMap() {
        return ConsumerMapHolder.INSTANCE.consumerMap;
    }
    private enum ConsumerMapHolder {
        INSTANCE;
        private final ConsumerMap<RetrySettings> consumerMap;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        /**
         * An enum constant is initialised only once under the JVM's class-initialisation locking,
         * so the map is created a single time without explicit synchronisation.
         */
        ConsumerMapHolder() {this.consumerMap = createConsumerMap();}


        /**
         * Keys match the field names exactly. For retryOnRateLimit a null gives true through
         * short-circuiting, while any non-null value is converted with getBooleanProperty.
         */
        private ConsumerMap<RetrySettings> createConsumerMap() {
            ConsumerMap<RetrySettings> map = new ConsumerMap<>();

            // Max retry attempts
            map.put("maxRetries",
                    new ConsumerValidator<>((retrySettings, value) ->
                            retrySettings.setMaxRetries(value == null ? 3 : typeCaster.getIntegerProperty(value)),
                            Collections.singletonList(new CFPositiveIntegerValidator("maxRetries"))));

            // Whether to retry on rate limit errors
            map.put("retryOnRateLimit",
                    new ConsumerValidator<>((retrySettings, value) ->
                            retrySettings.setRetryOnRateLimit(value == null || typeCaster.getBooleanProperty(value)),
                            Collections.singletonList(CFBooleanValidator.INSTANCE)));

            // Initial backoff time
            map.put("initialBackoff",
                    new ConsumerValidator<>((retrySettings, value) ->
                            retrySettings.setInitialBackoff(value == null ? 200 : typeCaster.getLongProperty(value)),
                            Collections.singletonList(new CFPositiveLongValidator("initialBackoff"))));

            // Maximum backoff time
            map.put("maxBackoff",
                    new ConsumerValidator<>((retrySettings, value) ->
                            retrySettings.setMaxBackoff(value == null ? 1000 : typeCaster.getLongProperty(value)),
                            Collections.singletonList(new CFPositiveLongValidator("maxBackoff"))));

            // Backoff multiplier
            map.put("backOffMultiplier",
                    new ConsumerValidator<>((retrySettings, value) ->
                            retrySettings.setBackOffMultiplier(value == null ? 2 : typeCaster.getIntegerProperty(value)),
                            Collections.singletonList(new CFPositiveIntegerValidator("backOffMultiplier"))));
            return map;
        }
    }

}
