// Stand-in for the uni-app runtime (io.dcloud.uts), the host that loads these modules: the values,
// promise, callback, console and timer members that the modules call, and nothing else.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Modifier
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** A JS array: an ArrayList with the JS members the modules call. */
open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(items: Collection<E>) : super(items)

    val length: Number get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun findIndex(predicate: (E) -> Boolean): Number = indexOfFirst(predicate)

    fun splice(start: Number, deleteCount: Number, vararg items: E): UTSArray<E> {
        val from = position(start)
        val count = deleteCount.toInt().coerceIn(0, size - from)
        val window = subList(from, from + count)
        val removed = UTSArray<E>(window)
        window.clear()
        addAll(from, items.asList())
        return removed
    }

    fun slice(start: Number = 0, end: Number = size): UTSArray<E> {
        val from = position(start)
        return UTSArray(subList(from, maxOf(from, position(end))))
    }

    // JS index rules: a negative index counts from the end, and both ends are clamped.
    private fun position(index: Number): Int {
        val i = index.toInt()
        return if (i < 0) maxOf(size + i, 0) else minOf(i, size)
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.asList())

fun _uO(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)

/** A JS object literal: keys in insertion order. */
open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    constructor(map: Map<String, Any?>) : this() {
        values.putAll(map)
    }

    open operator fun get(key: String): Any? = values[key]

    open operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    override fun toString(): String = values.toString()
}

/** Base of the classes handed to JS; prints its fields as a JS object would. */
open class UTSObject {
    override fun toString(): String {
        val fields = generateSequence<Class<*>>(javaClass) { it.superclass }
            .takeWhile { it != UTSObject::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) }
        return fields.joinToString(", ", "{", "}") { f ->
            f.isAccessible = true
            "${f.name}=${f.get(this)}"
        }
    }
}

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSError(message: String) : Exception(message)

/** A JS function handed to native code; the host builds it around the function's body. */
open class UTSCallback(private val body: (Array<out Any?>) -> Any?) {
    open var fnJS: Any? = null

    open operator fun invoke(vararg args: Any?): Any? = body(args)
}

/** A JS promise: settles once, later resolve or reject calls are ignored. */
open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var value: T? = null
    private var error: Any? = null
    private var rejected = false
    private val waiters = ArrayList<() -> Unit>()

    init {
        try {
            executor({ v -> settle(v, null, false) }, { e -> settle(null, e, true) })
        } catch (t: Throwable) {
            settle(null, t, true)
        }
    }

    private fun settle(v: T?, e: Any?, isRejected: Boolean) {
        if (settled) return
        settled = true
        value = v
        error = e
        rejected = isRejected
        waiters.forEach { it() }
        waiters.clear()
    }

    internal fun whenSettled(waiter: () -> Unit) {
        if (settled) waiter() else waiters.add(waiter)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun completeInto(target: CompletableDeferred<T>) {
        if (!rejected) {
            target.complete(value as T)
        } else {
            target.completeExceptionally(error as? Throwable ?: UTSError(error.toString()))
        }
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val d = CompletableDeferred<T>()
    whenSettled { completeInto(d) }
    return d
}

object console {
    fun info(vararg args: Any?) = println(args.joinToString(" "))
}

private val timers = HashMap<Int, Pair<Handler, Runnable>>()
private var nextTimerId = 1

/** Runs callback once on the main looper after delay ms; answers the timer's id (never 0). */
fun setTimeout(callback: () -> Unit, delay: Number): Number {
    val id = nextTimerId++
    val handler = Handler(Looper.getMainLooper())
    val task = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = Pair(handler, task)
    handler.postDelayed(task, delay.toLong())
    return id
}

fun clearTimeout(id: Number?) {
    val timer = timers.remove(id?.toInt() ?: return) ?: return
    timer.first.removeCallbacks(timer.second)
}

fun numberEquals(a: Number?, b: Number?): Boolean =
    a != null && b != null && a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun Number.toString(radix: Number): String {
    val d = toDouble()
    return if (d == Math.floor(d) && !d.isInfinite()) java.lang.Long.toString(d.toLong(), radix.toInt()) else d.toString()
}

/** The iterable that a for-of loop walks. */
fun <T> resolveUTSKeyIterator(obj: Iterable<T>): Iterable<T> = obj
