/*
 * The two severities a log entry can carry.
 */
package cloud.ixmerio.sdk

enum class LogLevel {
    DEBUG,
    ERROR,
}
