/*
 * Supplies a null default name and nine default integer codes. Every code is the code of
 * EventRecord.Severity.UNKNOWN, read from the enum when the class initializes, so they are not
 * compile-time constants.
 */
package tv.qualelor.agent;

final class EventDefaults {
    static final String DEFAULT_NAME = null;

    static final int DEFAULT_CODE_1 = EventRecord.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_2 = EventRecord.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_3 = EventRecord.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_4 = EventRecord.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_5 = EventRecord.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_6 = EventRecord.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_7 = EventRecord.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_8 = EventRecord.Severity.UNKNOWN.getCode();
    static final int DEFAULT_CODE_9 = EventRecord.Severity.UNKNOWN.getCode();
}
