/*
 * On each connectivity broadcast, asks ConnectivityManager for the active network and calls
 * onConnected when one exists and is connected, otherwise onDisconnected; both callbacks default
 * to doing nothing.
 */
package app.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectivityReceiver : BroadcastReceiver() {

    var onConnected: () -> Unit = {}
    var onDisconnected: () -> Unit = {}

    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo

        val isConnected = info != null && info.isConnected

        if (isConnected) {
            onConnected()
        } else {
            onDisconnected()
        }
    }
}
