/*
 * Runs ExampleApp over standard input and output inside a JUnit test of this ExampleAppRun
 * subclass, closing it afterwards through use; main runs that test with JUnitCore, prints each
 * failure's trace to standard error and exits with 0 on success, 1 otherwise.
 */
package com.cyleto.capacitor.example

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore

/**
 * Starts the example app under Robolectric and feeds it standard input (see README):
 * `example/start < lines.jsonl`.
 */
class ExampleMain : ExampleAppRun() {
    @Test
    fun start() {
        ExampleApp().use { it.run(System.`in`.bufferedReader(), System.out) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(ExampleMain::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
