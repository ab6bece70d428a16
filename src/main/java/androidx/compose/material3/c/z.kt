/*
 * Holds fixed values as private constants in a singleton object and hands some of them out through
 * parameterless getters, each of which returns one stored field unchanged. Color entries are named
 * members of d, shape entries come from w, and the remaining entries are f.d applied to a float
 * literal or are plain Float fractions. Nothing is computed or changed after initialization, so
 * every getter returns the same value on each call and the getters can be called in any order.
 */
package androidx.compose.material3.c

/** Color, shape, size and opacity tokens of a Material 3 component. */
object z {

    private val b = androidx.compose.material3.c.d.Surface

    /**
     * a() returns the color in b and b() returns this fraction, so the two are read as a pair;
     * 1.0f is the top of the 0-to-1 range the other fractions use.
     */
    private val c = 1.0f

    private val d = androidx.compose.material3.c.d.OnSurface

    /**
     * c() and d() pair d with this 0.38f; h() and j() return the same 0.38f value for their own
     * colors.
     */
    private val e = 0.38f

    private val f = androidx.compose.material3.c.d.OnSurface

    /**
     * f() returns 0.12f alongside the color from e(), and it is the smallest fraction stored here.
     */
    private val g = 0.12f

    private val h = androidx.compose.material3.c.d.OnSurface

    private val i = 0.38f

    private val j = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val k = 0.38f

    private val l = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val m = androidx.compose.material3.c.d.OnSurface

    private val n = androidx.compose.material3.c.d.Secondary

    private val o = androidx.compose.material3.c.w.CornerFull

    private val p = androidx.compose.e.x.f.d(28.0.toFloat())

    /**
     * The literal goes through toFloat() before f.d, and n() declares Float as its return type, so
     * f.d yields a Float here.
     */
    private val q = androidx.compose.e.x.f.d(28.0.toFloat())

    private val r = androidx.compose.material3.c.d.PrimaryContainer

    private val s = androidx.compose.material3.c.d.OnPrimaryContainer

    private val t = androidx.compose.material3.c.d.Primary

    private val u = androidx.compose.material3.c.d.OnPrimary

    private val v = androidx.compose.e.x.f.d(24.0.toFloat())

    private val w = androidx.compose.e.x.f.d(24.0.toFloat())

    private val x = androidx.compose.material3.c.d.PrimaryContainer

    private val y = androidx.compose.material3.c.d.OnPrimaryContainer

    private val z = androidx.compose.material3.c.d.Primary

    private val A = androidx.compose.material3.c.d.OnPrimaryContainer

    private val B = androidx.compose.e.x.f.d(16.0.toFloat())

    private val C = androidx.compose.material3.c.d.PrimaryContainer

    private val D = androidx.compose.material3.c.d.OnPrimaryContainer

    private val E = androidx.compose.material3.c.d.Primary

    private val F = androidx.compose.material3.c.d.Primary

    private val G = androidx.compose.material3.c.w.CornerFull

    private val H = androidx.compose.e.x.f.d(40.0.toFloat())

    private val I = androidx.compose.e.x.f.d(32.0.toFloat())

    private val J = androidx.compose.e.x.f.d(2.0.toFloat())

    private val K = androidx.compose.material3.c.w.CornerFull

    /**
     * w() returns this value, f.d of 52.0, which is the largest literal in the object.
     */
    private val L = androidx.compose.e.x.f.d(52.0.toFloat())

    private val M = androidx.compose.material3.c.d.OnSurfaceVariant

    private val N = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val O = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val P = androidx.compose.material3.c.d.Outline

    private val Q = androidx.compose.material3.c.d.Outline

    private val R = androidx.compose.e.x.f.d(16.0.toFloat())

    private val S = androidx.compose.e.x.f.d(16.0.toFloat())

    private val T = androidx.compose.material3.c.d.OnSurfaceVariant

    private val U = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val V = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val W = androidx.compose.material3.c.d.Outline

    private val X = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val Y = androidx.compose.e.x.f.d(16.0.toFloat())

    private val Z = androidx.compose.material3.c.d.OnSurfaceVariant

    private val aa = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val ab = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val ac = androidx.compose.material3.c.d.Outline

    private val ad = androidx.compose.material3.c.d.SurfaceContainerHighest

    private val ae = androidx.compose.material3.c.d.Outline

    private val af = androidx.compose.e.x.f.d(24.0.toFloat())

    private val ag = androidx.compose.e.x.f.d(24.0.toFloat())

    /**
     * The getter letters stop matching the field letters after f(); for example, o() returns u and
     * p() returns w, so check each body before you change a field.
     */
    fun a(): d = b

    fun b(): Float = c

    fun c(): d = d

    fun d(): Float = e

    fun e(): d = f

    fun f(): Float = g

    fun g(): d = h

    fun h(): Float = i

    fun i(): d = j

    fun j(): Float = k

    fun k(): d = l

    fun l(): d = m

    /**
     * m() and v() both resolve to w.CornerFull, through o and K.
     */
    fun m(): w = o

    fun n(): Float = q

    fun o(): d = u

    fun p(): Float = w

    fun q(): d = A

    fun r(): d = F

    fun s(): Float = H

    fun t(): Float = I

    fun u(): Float = J

    fun v(): w = K

    fun w(): Float = L

    fun x(): d = P

    fun y(): d = Q

    fun z(): Float = S

    /**
     * A() and B() both resolve to SurfaceContainerHighest, through X and ad.
     */
    fun A(): d = X

    fun B(): d = ad
}
