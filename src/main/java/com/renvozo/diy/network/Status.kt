/*
 * A network request's three states: running, succeeded or failed.
 */
package com.renvozo.diy.network

enum class Status {
    RUNNING,
    SUCCESS,
    FAILED
}
