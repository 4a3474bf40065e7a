/*
 * Schedules a repeating hydration reminder as an AlarmManager alarm clock, limited to a daily
 * start/end window, and offers promise-based entry points for JS callers. schedule writes the
 * interval and window to one private SharedPreferences file and then calls armNext, which reads
 * them back, gets the next time from computeNextTrigger and replaces the single broadcast
 * PendingIntent. cancel, or schedule with an interval ≤0, clears the enabled flag and cancels that
 * intent. Ringing state (ringtone, vibrator, wake lock, auto-stop handler) lives in top-level vars
 * shared by startRinging and stopRingingSound. The ringtone picker uses one pending resolver and a
 * single activity-result listener, and consumeLastAlarm reads and clears the timestamp that
 * markAlarmFired writes.
 */
package uts.sdk.modules.uniHydrationAlarm

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toDeferred
import java.util.Calendar
import kotlinx.coroutines.Deferred

/**
 * All settings live in this one private prefs file: schedule writes the keys below and armNext
 * reads them back.
 */
val PREFS_NAME = "hydration_alarm_prefs"
val KEY_ENABLED = "enabled"
val KEY_INTERVAL = "intervalMin"
val KEY_START_H = "startH"
val KEY_START_M = "startM"
val KEY_END_H = "endH"
val KEY_END_M = "endM"
val KEY_LAST_FIRED = "lastFiredAt"
val KEY_RINGTONE = "ringtoneUri"
/**
 * The broadcast PendingIntent and the notification's activity PendingIntent share this request
 * code, but they are different PendingIntent kinds, so they do not match each other.
 */
val REQUEST_CODE = 18500
val REQUEST_CODE_PICK = 18501
/**
 * Fixed id: each new alarm notification replaces the previous one, and stopRingingAndDismiss
 * cancels it by the same id.
 */
val NOTIF_ID = 18500
val CHANNEL_ID = "hydration_alarm"
/**
 * The receiver is addressed by this class-name string through ComponentName, so renaming or moving
 * the class means updating this string.
 */
val RECEIVER_CLASS = "uts.sdk.modules.uniHydrationAlarm.AlarmReceiver"
/**
 * 120000 ms is two minutes; this sets the auto-stop delay, and plus 5000 ms it caps the wake lock
 * at 125000 ms.
 */
val RING_TIMEOUT_MS = 120000
val TITLE = "Hydration Reminder"
val CONTENT = "Time to drink water! Stay hydrated."

/**
 * Holds one instance each of the two receiver classes once touchReceivers has run.
 */
var receiverKeepalive = UTSArray<BroadcastReceiver>()
fun touchReceivers() {
    // The length check means repeated schedule calls add no further instances.
    if (receiverKeepalive.length.numberEquals(0)) {
        receiverKeepalive.push(AlarmReceiver())
        receiverKeepalive.push(BootReceiver())
    }
}

/**
 * May return null; every caller below checks for that before going on.
 */
fun appContext(): Context? {
    return UTSAndroid.getAppContext()
}

fun prefs(ctx: Context): SharedPreferences {
    return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

fun alarmManager(ctx: Context): AlarmManager? {
    // The nullable cast lets callers stop with ?: return when the service is not available.
    return ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
}

fun notificationManager(ctx: Context): NotificationManager? {
    return ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
}

/**
 * Compute the next trigger epoch ms.
 * Only fire WITHIN the active window; if the next computed
 * trigger is past END-time, jump to START-time of the next day.
 */
fun computeNextTrigger(now: Calendar, intervalMin: Int, startH: Int, startM: Int, endH: Int, endM: Int): Long {
    // The date comes from the current clock, not from now; only hour and minute come from the
    // arguments, and seconds and millis are zeroed so the window edges fall on whole minutes.
    val start = Calendar.getInstance()
    start.set(Calendar.HOUR_OF_DAY, startH)
    start.set(Calendar.MINUTE, startM)
    start.set(Calendar.SECOND, 0)
    start.set(Calendar.MILLISECOND, 0)

    val end = Calendar.getInstance()
    end.set(Calendar.HOUR_OF_DAY, endH)
    end.set(Calendar.MINUTE, endM)
    end.set(Calendar.SECOND, 0)
    end.set(Calendar.MILLISECOND, 0)

    // toLong comes before the multiply, so large intervals don't overflow Int; e.g. intervalMin 30
    // gives 1,800,000 ms.
    val periodMs = intervalMin.toLong() * 60 * 1000L

    // If START-time today is still in the future, return START-time
    // (this is the "first tick of the day" if we just enabled the feature
    // before START).
    if (start.timeInMillis > now.timeInMillis) {
        return start.timeInMillis
    }

    // If we're already inside the active window: schedule next tick after now+period.
    if (now.timeInMillis <= end.timeInMillis) {
        val candidate = now.timeInMillis + periodMs
        // A candidate exactly at end is still accepted.
        if (candidate <= end.timeInMillis) {
            return candidate
        }
        // Past END-time: jump to START-time tomorrow.
        start.add(Calendar.DAY_OF_YEAR, 1)
        return start.timeInMillis
    }

    // Past END-time today: jump to START-time tomorrow.
    start.add(Calendar.DAY_OF_YEAR, 1)
    return start.timeInMillis
}

/**
 * Same component, request code and flags on every call give an equivalent PendingIntent, so the
 * cancel calls in armNext and disarm match the alarm set earlier.
 */
fun buildAlarmPendingIntent(ctx: Context): PendingIntent {
    val intent = Intent()
    intent.setComponent(ComponentName(ctx, RECEIVER_CLASS))
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, flags)
}

/**
 * Set / replace the next alarm based on current prefs.
 * Uses setAlarmClock() so the alarm survives Doze,
 * fires at precise time, and shows in the system clock UI.
 */
fun armNext(ctx: Context) {
    val p = prefs(ctx)
    // When disabled or the interval is missing, this returns before cancel, so any alarm already
    // set stays as it is.
    if (!p.getBoolean(KEY_ENABLED, false)) return
    val intervalMin = p.getInt(KEY_INTERVAL, 0)
    if (intervalMin <= 0) return

    // These defaults (08:00–22:00) match the ones schedule passes to intOpt.
    val startH = p.getInt(KEY_START_H, 8)
    val startM = p.getInt(KEY_START_M, 0)
    val endH = p.getInt(KEY_END_H, 22)
    val endM = p.getInt(KEY_END_M, 0)

    val now = Calendar.getInstance()
    val triggerEpoch = computeNextTrigger(now, intervalMin, startH, startM, endH, endM)

    val am = alarmManager(ctx) ?: return
    val pi = buildAlarmPendingIntent(ctx)
    // Clears any earlier alarm before setting the new one, so only one is pending.
    am.cancel(pi)

    // A null show intent means the clock UI gets no PendingIntent to open for this alarm.
    val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerEpoch, null)
    am.setAlarmClock(alarmClockInfo, pi)
}

fun disarm(ctx: Context) {
    val am = alarmManager(ctx) ?: return
    am.cancel(buildAlarmPendingIntent(ctx))
}

fun ensureChannel(ctx: Context) {
    // Channels exist only from API 26; older versions use the builder priority in
    // showAlarmNotification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }
    val manager = notificationManager(ctx) ?: return
    // Creating a channel whose id already exists does not reset settings the user changed, so
    // calling this on every schedule is harmless.
    val ch = NotificationChannel(CHANNEL_ID, TITLE, NotificationManager.IMPORTANCE_HIGH)
    ch.description = "Hydration reminder alarms"
    ch.setSound(null, null) // playback is via plugin RingtoneManager, not channel-bound sound
    ch.enableVibration(false) // plugin vibrator handles vibration
    manager.createNotificationChannel(ch)
}

/**
 * Shows the alarm notification, which opens the app when tapped and is
 * also used as the full-screen intent.
 * Notification has NO sound / NO vibration (separation of concerns) —
 * the alarm controls those directly via RingtoneManager + Vibrator.
 */
fun showAlarmNotification(ctx: Context) {
    val manager = notificationManager(ctx) ?: return
    // With no launcher intent for the package, no notification is shown.
    val launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()) ?: return
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pending = PendingIntent.getActivity(ctx, REQUEST_CODE, launchIntent, pendingFlags)

    // From API 26 the builder must name the channel made by ensureChannel.
    val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(ctx, CHANNEL_ID)
    } else {
        val legacy = Notification.Builder(ctx)
        legacy.setPriority(Notification.PRIORITY_HIGH)
        legacy
    }
    // The app's own icon is used as the small icon.
    builder.setSmallIcon(ctx.getApplicationInfo().icon)
        .setContentTitle(TITLE)
        .setContentText(CONTENT)
        .setCategory(Notification.CATEGORY_ALARM)
        .setContentIntent(pending)
        .setFullScreenIntent(pending, true)
        .setAutoCancel(true)
        .setOngoing(true)
    builder.setNumber(1)
    manager.notify(NOTIF_ID, builder.build())
}

// ---------------------------------------------------------------------------
// Ringing
// ---------------------------------------------------------------------------

var ringtone: Ringtone? = null
/**
 * Process-wide ringing state shared by startRinging and stopRingingSound; null means that part is
 * not active.
 */
var vibrator: Vibrator? = null
var autoStopHandler: Handler? = null
var autoStopRunnable: AutoStopRunnable? = null
var wakeLock: PowerManager.WakeLock? = null

/**
 * Each stage sits in its own try, so a failure in the wake lock, audio or vibration does not stop
 * the stages after it; the auto-stop post always runs.
 */
fun startRinging(ctx: Context) {
    // Defensive: stop any prior ringing first.
    stopRingingSound()

    // Acquire a partial wake lock so the CPU stays awake while ringing.
    // Cap it to slightly longer than the auto-stop timeout so it cannot leak.
    try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hlth:hydration-alarm")
            // The timed acquire releases the lock by itself after 125000 ms, even if
            // stopRingingSound is never called.
            wakeLock!!.acquire(RING_TIMEOUT_MS.toLong() + 5_000L)
        }
    } catch (ignored: Throwable) { /* best-effort only */ }

    // Build alarm URI from prefs or fall back to system default.
    try {
        // The fallback order is the saved pick, then the system alarm default, then the
        // notification default, then the generic alarm URI.
        val uri = resolveRingtoneForRing(ctx)
        if (uri != null) {
            val r = RingtoneManager.getRingtone(ctx, uri)
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // USAGE_ALARM plays the tone on the alarm stream, so alarm volume applies rather than
            // media volume.
            r.setAudioAttributes(attrs)
            // setLooping needs API 28; older versions get no loop request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                r.setLooping(true)
            }
            // Stored before play so stopRingingSound can find and stop it.
            ringtone = r
            r.play()
        }
    } catch (ignored: Throwable) { /* best-effort only */ }

    // Vibrator pattern: [wait, on, off] = [0, 800, 1200], repeating
    try {
        val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (v != null) {
            vibrator = v
            val pattern = longArrayOf(0L, 800L, 1200L)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern: no wait, 800 ms on, 1200 ms off, a
                // 2-second cycle.
                val vibration = VibrationEffect.createWaveform(pattern, 0)
                v.vibrate(vibration)
            } else {
                v.vibrate(pattern, 0)
            }
        }
    } catch (ignored: Throwable) { /* best-effort only */ }

    // Auto-stop after timeout.
    autoStopRunnable = AutoStopRunnable()
    // The handler is bound to the main looper, whichever thread startRinging is called on.
    val h = Handler(Looper.getMainLooper())
    autoStopHandler = h
    h.postDelayed(autoStopRunnable!!, RING_TIMEOUT_MS.toLong())
}

/**
 * Each field is released and set to null, so a second call does nothing; the pending auto-stop is
 * removed first so it cannot fire later.
 */
fun stopRingingSound() {
    if (autoStopHandler != null) {
        if (autoStopRunnable != null) {
            autoStopHandler!!.removeCallbacks(autoStopRunnable!!)
        }
        autoStopHandler = null
    }
    autoStopRunnable = null
    if (ringtone != null) {
        try {
            if (ringtone!!.isPlaying()) {
                ringtone!!.stop()
            }
        } catch (ignored: Throwable) { /* ignore */ }
        ringtone = null
    }
    if (vibrator != null) {
        try {
            vibrator!!.cancel()
        } catch (ignored: Throwable) { /* ignore */ }
        vibrator = null
    }
    if (wakeLock != null) {
        try {
            // The timed wake lock may already have expired, and releasing a lock that is not held
            // throws, so isHeld is checked first.
            if (wakeLock!!.isHeld()) {
                wakeLock!!.release()
            }
        } catch (ignored: Throwable) { /* ignore */ }
        wakeLock = null
    }
}

/**
 * Silences the ringing, then also removes the notification posted under NOTIF_ID.
 */
fun stopRingingAndDismiss(ctx: Context) {
    stopRingingSound()
    val m = notificationManager(ctx)
    if (m != null) {
        m.cancel(NOTIF_ID)
    }
}

// ---------------------------------------------------------------------------
// Public API
// ---------------------------------------------------------------------------

/**
 * Records the time the alarm last fired; read and cleared by consumeLastAlarm.
 */
fun markAlarmFired(ctx: Context) {
    // apply writes in the background; any failure is swallowed, so firing is never blocked by
    // prefs.
    try {
        val p = prefs(ctx)
        val e = p.edit()
        e.putLong(KEY_LAST_FIRED, System.currentTimeMillis())
        e.apply()
    } catch (ignored: Throwable) { /* best-effort only */ }
}

// ---------------------------------------------------------------------------
// Ringtone helpers
// ---------------------------------------------------------------------------

/**
 * Returns the user's saved ringtone pick, or null if none is saved.
 */
fun storedRingtoneUri(ctx: Context): Uri? {
    try {
        val p = prefs(ctx)
        // A missing or empty entry yields null, meaning "no saved pick".
        val s = p.getString(KEY_RINGTONE, "")
        if (s != null && s.length > 0) {
            return Uri.parse(s)
        }
    } catch (ignored: Throwable) { /* fall through */ }
    return null
}

/**
 * Returns the empty string when no ringtone or title can be read, or when the lookup throws.
 */
fun ringtoneName(ctx: Context, uri: Uri): String {
    try {
        val r = RingtoneManager.getRingtone(ctx, uri)
        if (r != null) {
            val t = r.getTitle(ctx)
            if (t != null) {
                return t
            }
        }
    } catch (ignored: Throwable) { /* ignore */ }
    return ""
}

/**
 * Returns the ringtone URI to actually play:
 *   1. User's saved pick.
 *   2. The system's actual default alarm sound, then notification sound.
 *   3. Last-resort: RingtoneManager.getDefaultUri(TYPE_ALARM).
 */
fun resolveRingtoneForRing(ctx: Context): Uri? {
    val stored = storedRingtoneUri(ctx)
    if (stored != null) {
        return stored
    }
    // getActualDefaultRingtoneUri can return null when the device has no default set for that
    // type.
    var uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
    if (uri == null) {
        uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION)
    }
    if (uri == null) {
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }
    return uri
}

/**
 * A present key is cast to Int, and a value of another type throws ClassCastException; schedule
 * catches that and resolves ok=false. A null opts or a missing key yields the fallback.
 */
fun intOpt(opts: UTSJSONObject?, key: String, fallback: Int): Int {
    return if (opts != null) {
        val v = opts.get(key)
        if (v != null) v as Int else fallback
    } else {
        fallback
    }
}

// ---------------------------------------------------------------------------
// Ringtone picker — calls RingtoneManager ACTION_PICKER against the activity
// result, returns the picked URI via UTS.onAppActivityResult.
// ---------------------------------------------------------------------------

var pickListenerArmed = false
/**
 * Together with pickListenerArmed, this holds only the latest pickRingtone caller's resolver; a
 * second pick before a result replaces the first.
 */
var pickResolve: ((UTSJSONObject) -> Unit)? = null

fun handlePickResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The listener sees every activity result, so results for other request codes are ignored.
    if (requestCode != REQUEST_CODE_PICK) {
        return
    }
    val resolver = pickResolve
    // Cleared before use so one result resolves the promise exactly once; later results find null
    // and return.
    pickResolve = null
    if (resolver == null) {
        return
    }
    val out = UTSJSONObject()
    val ctx = appContext()
    var pickedUri: Uri? = null
    // A result that is not OK, or has no extras, leaves pickedUri null and falls through to the
    // cancelled reply.
    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
        val extras = data.getExtras()!!
        pickedUri = extras.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) as Uri?
    }
    if (ctx != null && pickedUri != null) {
        try {
            val p = prefs(ctx)
            val e = p.edit()
            // Saved so resolveRingtoneForRing plays it on the next ring and getRingtone reports
            // it.
            e.putString(KEY_RINGTONE, pickedUri.toString())
            e.apply()
            out.set("ok", true)
            out.set("uri", pickedUri.toString())
            out.set("name", ringtoneName(ctx, pickedUri))
        } catch (t: Throwable) {
            out.set("ok", false)
            out.set("error", t.toString())
        }
        resolver(out)
        return
    }
    // Reached on user cancel and also when no app context exists.
    out.set("ok", false)
    out.set("cancelled", true)
    resolver(out)
}
/**
 * Schedule (or replace) the hydration alarm.
 * Option keys:
 *   intervalMin  >0 enables + sets interval. ≤0 disables.
 *   startH       optional, default 8
 *   startM       optional, default 0
 *   endH         optional, default 22
 *   endM         optional, default 0
 */
val schedule = fun(opts: UTSJSONObject?): UTSPromise<UTSJSONObject> {
    return UTSPromise<UTSJSONObject>(fun(resolve, _) {
        val res = UTSJSONObject()
        // Runs before the context check, so the receiver instances exist even when scheduling
        // fails.
        touchReceivers()
        val ctx = appContext()
        if (ctx == null) {
            res.set("ok", false)
            res.set("error", "application context unavailable")
            resolve(res)
            return
        }
        try {
            // A non-Int value in opts throws here and is reported through the catch below as
            // ok=false.
            val intervalMin = intOpt(opts, "intervalMin", 0)
            val startH = intOpt(opts, "startH", 8)
            val startM = intOpt(opts, "startM", 0)
            val endH = intOpt(opts, "endH", 22)
            val endM = intOpt(opts, "endM", 0)

            val p = prefs(ctx)
            val ed = p.edit()

            // Disabling also cancels the alarm and stops any sound that is ringing now, and
            // resolves with cancelled=true.
            if (intervalMin <= 0) {
                ed.putBoolean(KEY_ENABLED, false)
                ed.apply()
                disarm(ctx)
                stopRingingAndDismiss(ctx)
                res.set("ok", true)
                res.set("cancelled", true)
                resolve(res)
                return
            }

            ed.putBoolean(KEY_ENABLED, true)
            ed.putInt(KEY_INTERVAL, intervalMin)
            ed.putInt(KEY_START_H, startH)
            ed.putInt(KEY_START_M, startM)
            ed.putInt(KEY_END_H, endH)
            ed.putInt(KEY_END_M, endM)
            // apply updates the in-memory prefs at once, so armNext reads the new values on the
            // next lines.
            ed.apply()

            // Make sure the notification channel exists before the alarm can fire.
            ensureChannel(ctx)

            // The channel is ensured first, then armNext arms the alarm from the values just
            // saved.
            armNext(ctx)

            val now = Calendar.getInstance()
            // Computed again apart from armNext, truncated by integer division; e.g. at 21:20 with
            // interval 30 the next tick is 21:50, giving 1800.
            val nextInSec = (computeNextTrigger(now, intervalMin, startH, startM, endH, endM) - Calendar.getInstance().timeInMillis) / 1000
            res.set("ok", true)
            res.set("nextInSec", nextInSec.toInt())
            resolve(res)
        } catch (t: Throwable) {
            res.set("ok", false)
            res.set("error", t.toString())
            resolve(res)
        }
    })
}

/** Convenience variant: cancel alarms (intervalMin=0 equivalent). */
val cancel = fun(): UTSPromise<UTSJSONObject> {
    // Same effect as schedule with intervalMin 0, but without touchReceivers and without the
    // cancelled key; a missing context resolves ok=false with no error text.
    return UTSPromise<UTSJSONObject>(fun(resolve, _) {
        val res = UTSJSONObject()
        val ctx = appContext()
        if (ctx == null) {
            res.set("ok", false)
            resolve(res)
            return
        }
        try {
            val p = prefs(ctx)
            val ed = p.edit()
            ed.putBoolean(KEY_ENABLED, false)
            ed.apply()
            disarm(ctx)
            stopRingingAndDismiss(ctx)
            res.set("ok", true)
            resolve(res)
        } catch (t: Throwable) {
            res.set("ok", false)
            res.set("error", t.toString())
            resolve(res)
        }
    })
}

/** Stops ringing & vibration; dismisses alarm notification. */
val stopRinging = fun() {
    // Does nothing when no app context is available.
    val ctx = appContext() ?: return
    stopRingingAndDismiss(ctx)
}

/**
 * Reads-and-clears the per-fire timestamp:
 *   fired=true  means an alarm fired since the last call; agoSec reports
 *               how many seconds ago.
 *   fired=false means no alarm fired since the last call.
 *
 * SAFETY: always resolves, never rejects.
 */
val consumeLastAlarm = fun(): UTSPromise<UTSJSONObject> {
    return UTSPromise<UTSJSONObject>(fun(resolve, _) {
        val out = UTSJSONObject()
        val ctx = appContext()
        if (ctx == null) {
            out.set("fired", false)
            resolve(out)
            return
        }
        try {
            val p = prefs(ctx)
            // 0 means "nothing recorded"; after a read the value is set back to 0, so the next
            // call reports fired=false.
            val last = p.getLong(KEY_LAST_FIRED, 0L)
            if (last > 0L) {
                val ed = p.edit()
                ed.putLong(KEY_LAST_FIRED, 0L)
                ed.apply()
                val ago = System.currentTimeMillis() - last
                out.set("fired", true)
                // E.g. a fire 90,500 ms ago gives agoSec 90, since the division truncates.
                out.set("agoSec", (ago / 1000).toInt())
            } else {
                out.set("fired", false)
            }
            resolve(out)
        } catch (t: Throwable) {
            out.set("fired", false)
            resolve(out)
        }
    })
}

/** Opens the system ringtone picker and resolves with the picked ringtone. */
val pickRingtone = fun(): UTSPromise<UTSJSONObject> {
    return UTSPromise<UTSJSONObject>(fun(resolve, _) {
        val res = UTSJSONObject()
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            res.set("ok", false)
            res.set("error", "activity unavailable")
            resolve(res)
            return
        }
        try {
            // The resolver is stored before the picker starts so handlePickResult can find it; the
            // catch clears it again if launching fails.
            pickResolve = resolve
            if (!pickListenerArmed) {
                pickListenerArmed = true
                // Registered only once per process; later picks reuse the same listener through
                // pickResolve.
                UTSAndroid.onAppActivityResult(fun(code, resultCode, data) {
                    handlePickResult(code, resultCode, data)
                })
            }
            val i = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            // Asks for alarm sounds, offers the default entry, hides "silent", and preselects the
            // saved pick when there is one.
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            val current = storedRingtoneUri(activity)
            if (current != null) {
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current)
            }
            activity.startActivityForResult(i, REQUEST_CODE_PICK)
        } catch (t: Throwable) {
            pickResolve = null
            res.set("ok", false)
            res.set("error", t.toString())
            resolve(res)
        }
    })
}

/**
 * With no saved pick this reports an empty uri and the name "System Default", while ringing itself
 * picks a URI through resolveRingtoneForRing.
 */
val getRingtone = fun(): UTSPromise<UTSJSONObject> {
    return UTSPromise<UTSJSONObject>(fun(resolve, _) {
        val res = UTSJSONObject()
        val ctx = appContext()
        if (ctx == null) {
            res.set("ok", false)
            resolve(res)
            return
        }
        try {
            val uri = storedRingtoneUri(ctx)
            if (uri != null) {
                res.set("ok", true)
                res.set("uri", uri.toString())
                res.set("name", ringtoneName(ctx, uri))
            } else {
                res.set("ok", true)
                res.set("uri", "")
                res.set("name", "System Default")
            }
        } catch (t: Throwable) {
            res.set("ok", false)
            res.set("error", t.toString())
        }
        resolve(res)
    })
}

// ---------------------------------------------------------------------------
// JS entry points
// ---------------------------------------------------------------------------

suspend fun scheduleByJs(opts: UTSJSONObject?): Deferred<UTSJSONObject> {
    // These bridges turn each UTSPromise into a Deferred for the JS side; stopRingingByJs stays
    // synchronous because stopRinging returns nothing.
    return schedule(opts).toDeferred()
}
suspend fun cancelByJs(): Deferred<UTSJSONObject> { return cancel().toDeferred() }
fun stopRingingByJs(): Unit { stopRinging() }
suspend fun consumeLastAlarmByJs(): Deferred<UTSJSONObject> {
    return consumeLastAlarm().toDeferred()
}
suspend fun pickRingtoneByJs(): Deferred<UTSJSONObject> { return pickRingtone().toDeferred() }
suspend fun getRingtoneByJs(): Deferred<UTSJSONObject> { return getRingtone().toDeferred() }
