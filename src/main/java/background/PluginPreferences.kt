/*
 * Stores two Long handles in a private SharedPreferences file: the Dart callback handle that
 * startBackgroundService runs, and the value sent to Dart as methodToCallInDart. Both getters
 * return -1 for a key that was never written. The setters use apply, so later reads in the same
 * process see the new value at once while the disk write finishes in the background.
 */
package background

import android.content.Context
import android.content.SharedPreferences

object PluginPreferences {
    private const val CALLBACK_DISPATCHER_HANDLE_KEY = "com.prinonia.simple_uploader.BACKGROUND_HANDLE_KEY"
    private const val CALLBACK_METHOD_NAME_KEY = "com.prinonia.simple_uploader.METHOD_TO_CALL_IN_DART_KEY"

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(
            "com_prinonia_simple_uploader_callback", Context.MODE_PRIVATE
        )

    /**
     * startBackgroundService treats the -1 default as nothing to start.
     */
    fun getBackgroundHandle(context: Context): Long =
        getPreferences(context)
            .getLong(CALLBACK_DISPATCHER_HANDLE_KEY, -1L)

    fun setBackgroundHandle(
        context: Context, callbackHandle: Long
    ) =
        getPreferences(context)
            .edit()
            .putLong(CALLBACK_DISPATCHER_HANDLE_KEY, callbackHandle)
            .apply()

    /**
     * Sent to Dart as methodToCallInDart by requestRootFilePath; -1 when never set.
     */
    fun getMethodNameHandle(context: Context): Long =
        getPreferences(context)
            .getLong(CALLBACK_METHOD_NAME_KEY, -1L)

    fun setMethodNameHandle(
        context: Context, methodNameHandle: Long
    ) =
        getPreferences(context)
            .edit()
            .putLong(CALLBACK_METHOD_NAME_KEY, methodNameHandle)
            .apply()

}
