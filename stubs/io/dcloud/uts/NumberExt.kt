// Stand-in for the uni-app runtime (io.dcloud.uts): the receiver form of numberEquals. It lives in
// its own file because it would clash on the JVM with numberEquals(a, b) in UTSCore.kt.
package io.dcloud.uts

fun Number.numberEquals(other: Number?): Boolean = numberEquals(this, other)
