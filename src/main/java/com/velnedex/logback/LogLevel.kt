/*
 * Defines eight severities, each carrying a numeric priority, and converts a logback Level into
 * one of them. The layout writes that priority at the start of every log line.
 */
package com.velnedex.logback

import ch.qos.logback.classic.Level

enum class LogLevel(val priority: Int) {
    EMERG(8),
    ALERT(9),
    CRIT(10),
    ERROR(11),
    WARNING(12),
    NOTICE(13),
    INFO(14),
    DEBUG(15);

    companion object {
        /**
         * OFF maps to EMERG, while TRACE, ALL and any unmatched level fall back to DEBUG, so
         * ALERT, CRIT and NOTICE are never returned here.
         */
        fun getLogLevel(level: Level): LogLevel {
            when (level.levelInt) {
                Level.OFF_INT -> return EMERG
                Level.ERROR_INT -> return ERROR
                Level.WARN_INT -> return WARNING
                Level.INFO_INT -> return INFO
                Level.DEBUG_INT -> return DEBUG
                Level.TRACE_INT -> return DEBUG
                Level.ALL_INT -> return DEBUG
                else -> return DEBUG
            }
        }
    }
}
