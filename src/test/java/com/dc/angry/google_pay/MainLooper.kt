package com.dc.angry.google_pay

import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.api.IDisposable
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the main looper, as the app's main thread does, until done() or at most times * 10 ms;
 * each round first calls onRound. Answers done().
 */
fun runMainLooperUntil(times: Int = 500, onRound: () -> Unit = {}, done: () -> Boolean): Boolean {
    // Each round: check, call onRound, drain the main looper, then sleep. The default of 500
    // rounds is about 5 s.
    repeat(times) {
        // Checked before onRound, so a condition that already holds never calls onRound.
        if (done()) return true
        onRound()
        ShadowLooper.idleMainLooper()
        // The sleep gives worker threads, such as IabHelper's, time to post their answers.
        Thread.sleep(10)
    }
    // One last check covers an answer posted during the final sleep.
    return done()
}

/**
 * Awaits the task while running the main looper: its value, or its error as a failure.
 */
fun <T> answerOf(task: ITask<T>, onRound: () -> Unit = {}): Result<T> {
    // Atomic, since the answer may be set on a thread other than the test's.
    val answer = AtomicReference<Result<T>>()
    task.await(object : IAwait<T> {
        override fun onSuccess(t: T) = answer.set(Result.success(t))

        override fun onError(e: Throwable) = answer.set(Result.failure(e))

        override fun onSubscribe(disposable: IDisposable) {}
    })
    // This throws IllegalStateException if no answer came within the default rounds.
    check(runMainLooperUntil(onRound = onRound) { answer.get() != null }) { "the task did not answer" }
    return answer.get()
}
