package tv.qualelor.agent;

/**
 * Every default code is Severity.UNKNOWN's code, and the default name is null.
 */
final class EventDefaults {
    static final String DEFAULT_NAME = null;

    static final int DEFAULT_CODE_1 = EventTypes.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_2 = EventTypes.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_3 = EventTypes.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_4 = EventTypes.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_5 = EventTypes.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_6 = EventTypes.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_7 = EventTypes.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_8 = EventTypes.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_9 = EventTypes.Severity.UNKNOWN.getCode();
}
