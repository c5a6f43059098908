/*
 * Routes callbacks from several sources to one object whose target and type, fixed at
 * construction, decide what each call does. Each override casts target to the kind it needs, so an
 * instance must be built with the matching target before it is registered anywhere. onMethodCall
 * answers channel calls from the MainActivity with device-integrity checks: loadable hook classes,
 * tool files, installed packages, root markers, the installer name and running processes.
 * onComplete turns a finished Task into a CallReply success, completion or error, and type selects
 * how the result is read. The remaining overrides hand a value on: to a key event handler, a
 * provider holder, a Ref, a stream position or a SuccessCallback.
 */
package app.detection

import actioncode.CodeDetails
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import auth.AuthComponent
import auth.CodeOutcome
import auth.EmailCodeInfo
import auth.SignInResult
import auth.TokenResult
import authplugin.CallReply
import authplugin.CodeCheckData
import authplugin.CodeCheckResult
import callback.SuccessCallback
import com.example.abodytv.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import converters.ResultConverter
import delegates.Delegate
import delegates.DelegateFactory
import descriptor.Descriptor
import errors.ExceptionMapper
import events.EventCallback
import inject.ProviderHandler
import inject.ValueProvider
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import keyevent.PendingKeyEvent
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject
import scheduling.SchedulerConfig
import seeking.StreamInfo
import seeking.TimestampConverter
import util.MathUtils
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * type is read only in onResult, onComplete and onSuccess; reply, getDelegate, clampPosition and
 * onMethodCall depend on target alone, so for them any type number works.
 */
class SecurityCallHandler(val target: Any?, val type: Int) :
    ProviderHandler,
    TimestampConverter,
    MethodChannel.MethodCallHandler,
    DelegateFactory,
    EventCallback,
    OnSuccessListener<Any?>,
    BasicMessageChannel.Reply<Any>,
    OnCompleteListener<Any?> {

    /**
     * Stores the executor as target and sets type to 1.
     */
    constructor(executor: ScheduledThreadPoolExecutor, config: SchedulerConfig) : this(executor, 1)

    /**
     * A reply that is not a JSONObject throws ClassCastException, which is not caught here, and
     * the handler is then not called.
     */
    override fun reply(reply: Any?) {
        // Defaults to false, so a null reply or a JSON object whose handled field is missing or
        // not a boolean reports the event as not handled.
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (target as PendingKeyEvent).handler.onResponse(handled)
    }

    /**
     * target must be a ProviderHolder for type 0 and for every type other than 1. Type 0 stores
     * null, and any other type stores the value cast to AuthComponent, so a null value or one of
     * another type throws before current changes.
     */
    override fun onResult(result: ValueProvider) {
        when (type) {
            0 -> {
                val holder = target as ProviderHolder
                // Only a null value can be stored here
                if (result.get() != null) {
                    throw ClassCastException()
                }
                holder.current.set(null)
            }
            1 -> {
                result.get()!!
                throw ClassCastException()
            }
            else -> {
                val holder = target as ProviderHolder
                val component = result.get() as AuthComponent
                holder.current.set(component)
            }
        }
    }

    override fun getDelegate(descriptor: Descriptor): Delegate {
        // descriptor is not read: every call returns whatever the Ref holds at that moment, and a
        // null element fails the cast with NullPointerException.
        val holder = target as Ref.ObjectRef<*>
        return holder.element as Delegate
    }

    /**
     * Multiplying before dividing keeps sub-second precision. For example, 2,500,000 µs at 44,100
     * samples/s gives 110,250, which is then held within 0..totalSamples-1. The product overflows
     * a Long once timeUs times sampleRate passes about 9.2e18.
     */
    override fun clampPosition(timeUs: Long): Long {
        // target must be a StreamInfo; sampleRate and totalSamples are read on each call, so
        // changes to it show up in the next clamp.
        val info = target as StreamInfo
        // Microseconds to a sample index within the stream
        return MathUtils.constrain(timeUs * info.sampleRate / 1000000L, 0L, info.totalSamples - 1L)
    }

    /**
     * Every recognized method answers result exactly once and then returns, so the notImplemented
     * at the end is reached only for a null method or an unmatched name.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        if (method != null) {
            // The cast happens only after method is known to be non-null, so an instance built
            // with another target fails only on real calls, not on empty ones.
            val context: Context = target as MainActivity
            when (method) {
                "checkXposedFrida" -> {
                    // LinkedHashMap keeps the four checks in insertion order in the details map
                    // sent back.
                    val details = LinkedHashMap<String, Boolean>()
                    try {
                        // Class.forName throws ClassNotFoundException when the class cannot be
                        // loaded in this process, which records false; any other error is not
                        // caught here.
                        Class.forName("de.robv.android.xposed.XposedBridge")
                        details.put("xposed", true)
                    } catch (e: ClassNotFoundException) {
                        details.put("xposed", false)
                    }
                    // Each path is tested with File.exists and the loop stops at the first one
                    // that exists, so one match is enough to set the frida entry.
                    val fridaPaths = arrayOf(
                        "/data/local/tmp/frida-server",
                        "/data/local/tmp/re.frida.server",
                        "/sdcard/frida-server",
                        "/data/data/re.frida.server"
                    )
                    var fridaFound = false
                    for (path in fridaPaths) {
                        if (File(path).exists()) {
                            fridaFound = true
                            break
                        }
                    }
                    details.put("frida", fridaFound)
                    try {
                        Class.forName("org.lsposed.lspd.core.Startup")
                        details.put("lsposed", true)
                    } catch (e: ClassNotFoundException) {
                        details.put("lsposed", false)
                    }
                    try {
                        Class.forName("com.elderdrivers.riru.edxp.config.EdXpConfigGlobal")
                        details.put("edxposed", true)
                    } catch (e: ClassNotFoundException) {
                        details.put("edxposed", false)
                    }
                    // For example, if only the file check matches, details holds one true and
                    // three false entries and detected is true.
                    val anyDetected = details.values.any { it }
                    result.success(mapOf(
                        "detected" to anyDetected,
                        "details" to details
                    ))
                    return
                }
                "checkPiracyTools" -> {
                    // Names are matched exactly, one getPackageInfo lookup each, and the list
                    // order is the order of the apps list in the reply.
                    val apksToCheck = listOf(
                        "com.egorov.httpcanary",
                        "com.egorov.httpcanary.premium",
                        "com.guoshi.httpcanary",
                        "com.minhui.networkcapture",
                        "app.greyshirts.sslcapture",
                        "com.xk72.charles",
                        "com.charlesproxy.charles",
                        "lv.n3o.shark",
                        "app.greyshirts.pcapdroid",
                        "com.emanuelef.remote_capture",
                        "com.chelpus.lackypatch",
                        "com.dimonvideo.luckypatcher",
                        "catch_.me_.if_.you_.can_",
                        "com.x8.gameguardian",
                        "de.robv.android.xposed.installer",
                        "org.meowcat.edxposed.manager",
                        "com.topjohnwu.magisk",
                        "eu.chainfire.supersu",
                        "com.koushikdutta.superuser",
                        "me.weishu.exp",
                        "re.frida.server",
                        "org.jf.JustTrustMe",
                        "org.lsposed.manager",
                        "io.github.lsposed.manager"
                    )

                    val installed = ArrayList<String>()
                    val pm = context.packageManager
                    for (pkg in apksToCheck) {
                        try {
                            // getPackageInfo throws NameNotFoundException for a package that is
                            // absent or not visible to this app; only a package it returns for is
                            // added.
                            pm.getPackageInfo(pkg, 0)
                            installed.add(pkg)
                        } catch (e: PackageManager.NameNotFoundException) {
                            // Not installed
                        }
                    }
                    // detected simply mirrors whether at least one listed package was found.
                    val isDetected = installed.isNotEmpty()
                    result.success(mapOf(
                        "detected" to isDetected,
                        "apps" to installed
                    ))
                    return
                }
                "isRooted" -> {
                    // Check for common root binaries paths
                    val paths = arrayOf(
                        "/system/bin/su",
                        "/system/xbin/su",
                        "/system/sbin/su",
                        "/sbin/su",
                        "/vendor/bin/su",
                        "/su/bin/su",
                        "/data/local/su",
                        "/data/local/bin/su",
                        "/data/local/xbin/su"
                    )
                    // The stages run in order and each later stage runs only while rooted is still
                    // false, so the first positive result skips all remaining checks.
                    var rooted = false
                    for (path in paths) {
                        if (File(path).exists()) {
                            rooted = true
                            break
                        }
                    }

                    // Check Magisk workspaces & markers
                    if (!rooted) {
                        val magiskPaths = arrayOf(
                            "/sbin/.magisk",
                            "/data/adb/magisk",
                            "/cache/magisk.log",
                            "/dev/magisk"
                        )
                        for (path in magiskPaths) {
                            if (File(path).exists()) {
                                rooted = true
                                break
                            }
                        }
                    }

                    // Builds signed with test keys
                    if (!rooted) {
                        // Build.TAGS may be null, hence the null test; contains is a substring
                        // match, so a tag list such as release-keys,test-keys also counts.
                        val tags = Build.TAGS
                        rooted = tags != null && tags.contains("test-keys")
                    }

                    // Known root manager apps
                    if (!rooted) {
                        val rootPackages = listOf(
                            "com.topjohnwu.magisk",
                            "eu.chainfire.supersu",
                            "com.koushikdutta.superuser",
                            "com.noshufou.android.su",
                            "com.thirdparty.superuser",
                            "com.yellowes.su"
                        )
                        // The first package that getPackageInfo finds ends the loop; a missing
                        // package only moves on to the next name.
                        for (pkg in rootPackages) {
                            try {
                                context.packageManager.getPackageInfo(pkg, 0)
                                rooted = true
                                break
                            } catch (e: PackageManager.NameNotFoundException) {
                                // Not installed
                            }
                        }
                    }

                    // Answers with a bare Boolean, while checkXposedFrida and checkPiracyTools
                    // answer with maps.
                    result.success(rooted)
                    return
                }
                "getInstallerPackage" -> {
                    // Stays null when the lookup throws or when no installer is recorded, so the
                    // caller gets null in both cases and cannot tell them apart.
                    var installer: String? = null
                    try {
                        // getInstallSourceInfo exists from API level 30 (R); older releases use
                        // getInstallerPackageName instead.
                        installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                        } else {
                            context.packageManager.getInstallerPackageName(context.packageName)
                        }
                    } catch (e: Exception) {
                    }
                    result.success(installer)
                    return
                }
                "getRunningApps" -> {
                    // Process names go in first, then installed package names that match a running
                    // process, ignoring case, and are not yet listed; any exception stops
                    // collection and the list gathered so far is still returned.
                    val apps = ArrayList<String>()
                    try {
                        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        val runningProcesses = am.runningAppProcesses
                        if (runningProcesses != null) {
                            for (info in runningProcesses) {
                                apps.add(info.processName)
                            }
                        }
                        // Any exception here, as with the process query above, is caught below and
                        // leaves apps with what it holds already.
                        val installedApps = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                        for (app in installedApps) {
                            val pkg = app.packageName
                            val processes = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
                            val isRunning = processes != null &&
                                processes.any { it.processName?.equals(pkg, ignoreCase = true) == true }
                            // contains is case-sensitive while the running test ignores case, so a
                            // process named Com.Foo and a package com.foo both end up in the list.
                            if (isRunning && !apps.contains(pkg)) {
                                apps.add(pkg)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    result.success(apps)
                    return
                }
                else -> {}
            }
        }
        // Also the answer for a method name that matches none of the branches above.
        result.notImplemented()
    }

    /**
     * target must be a CallReply for every type. Types 15, 21, 22 and 25 complete with no value,
     * 16 sends the result as a String, 24 sends a TokenResult's value, 18 builds a
     * CodeCheckResult, and all others, including unlisted types, convert a SignInResult. A failed
     * task always goes through ExceptionMapper.toError.
     */
    override fun onComplete(task: Task<Any?>) {
        when (type) {
            13 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            14 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            15 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.complete()
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            16 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(task.result as String)
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            17 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            18 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    // operation decides both the reply code below and which fields of info are
                    // copied into the data.
                    val outcome = task.result as CodeOutcome
                    val operation = outcome.operation
                    // Map the operation to its reply code; 0 means unknown
                    val code = when (operation) {
                        0 -> 2
                        1 -> 3
                        2 -> 4
                        4 -> 5
                        5 -> 6
                        6 -> 7
                        else -> 0
                    }
                    // value and previousValue stay null unless one of the branches below sets
                    // them.
                    var value: String? = null
                    val info: CodeDetails? = outcome.info
                    val previousValue: String?
                    if (info != null && (operation == 1 || operation == 0)) {
                        value = info.value
                        previousValue = null
                    } else if (operation != 2 && operation != 5) {
                        previousValue = null
                    } else {
                        // Operations 2 and 5 need info to be present and an EmailCodeInfo. A null
                        // fails the cast with NullPointerException, and another type with
                        // ClassCastException.
                        val emailInfo = info as EmailCodeInfo
                        value = emailInfo.value
                        previousValue = emailInfo.previousValue
                    }
                    // data is built for every successful outcome, but it reaches the reply only
                    // when code is non-zero.
                    val data = CodeCheckData()
                    data.value = value
                    data.previousValue = previousValue
                    val checkResult = CodeCheckResult()
                    // This check runs after data is filled in. An unknown operation is answered
                    // with an error.
                    if (code == 0) {
                        reply.error(IllegalStateException("Nonnull field \"operation\" is null."))
                        return
                    }
                    checkResult.operation = code
                    checkResult.data = data
                    // The reply carries the mapped code, not the raw operation, so a caller
                    // reading operation 5 gets 6.
                    reply.success(checkResult)
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            19 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            20 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            21 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.complete()
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            22 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.complete()
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            23 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            24 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success((task.result as TokenResult).value)
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            25 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.complete()
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            26 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            27 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            28 -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
            else -> {
                val reply = target as CallReply
                if (task.isSuccessful) {
                    reply.success(ResultConverter.convert(task.result as SignInResult))
                } else {
                    reply.error(ExceptionMapper.toError(task.exception))
                }
            }
        }
    }

    /**
     * Every branch, including the else for unlisted types, passes value unchanged to target as a
     * SuccessCallback, so target must be one whatever the type.
     */
    override fun onSuccess(value: Any?) {
        when (type) {
            7 -> (target as SuccessCallback).invoke(value)
            8 -> (target as SuccessCallback).invoke(value)
            9 -> (target as SuccessCallback).invoke(value)
            else -> (target as SuccessCallback).invoke(value)
        }
    }
}
