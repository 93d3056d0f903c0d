/*
 * The three phases a NetworkState can report: running, succeeded or failed.
 */
package ru.lanneria.radio.newarch.repository

enum class Status {
    RUNNING,
    SUCCESS,
    FAILED
}
