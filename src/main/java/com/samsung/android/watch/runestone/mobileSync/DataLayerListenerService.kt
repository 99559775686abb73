/*
 * Receives messages from the paired phone and rebroadcasts them inside the app through
 * LocalBroadcastManager. onMessageReceived checks the message in order: the path must be one of
 * three mobile paths, the bytes must be non-empty, and they must decode as a non-empty UTF-8
 * string. A message that passes all three checks goes to sendBroadCast, which puts the text and
 * its path into a Bundle on a BROAD_CAST_NAME intent. Any message that fails a check is logged and
 * dropped. onCreate obtains the RunestoneDateLayerManager instance with the application context
 * each time the service is created.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.Intent
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.samsung.android.watch.runestone.utils.IaLog

import kotlin.text.Charsets

class DataLayerListenerService: WearableListenerService() {
    val LOG_TAG: String = "RUNESTONE-DATA-LAYER-LISTENER-SERVICE"

    fun sendBroadCast(body: String, path: String) {
        IaLog.d(LOG_TAG, "[DataLayerListenerService] sendBroadCast start")
        // An empty body is not broadcast, so receivers never get an intent without data.
        if (body.isEmpty()) {
            IaLog.e(LOG_TAG, "data client body is empty!")
            return
        }

        try{
            val broadcastIntent = Intent(DataLayerConstant.BROAD_CAST_NAME)
            val bundle = Bundle()
            bundle.putString(DataLayerConstant.Key.DATA, body)
            bundle.putString(DataLayerConstant.Key.PATH, path)
            broadcastIntent.putExtras(bundle)
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(broadcastIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        IaLog.d(LOG_TAG, "[DataLayerListenerService] sendBroadCast end")
    }

   override fun onMessageReceived(messageEvent: MessageEvent) {
        IaLog.d(LOG_TAG, "DataLayer onMessageReceived: $messageEvent")

        // Only MOBILE_CONFIG, MOBILE_ANALYTICS and MOBILE_CONTEXT paths pass this check.
        // MOBILE_CAPABILITY and all watch paths are rejected.
        val isPathValid = (
            messageEvent.path == DataLayerConstant.MOBILE_CONFIG_PATH
            || messageEvent.path == DataLayerConstant.MOBILE_ANALYTICS_PATH
            || messageEvent.path == DataLayerConstant.MOBILE_CONTEXT_PATH
        )

        if (!isPathValid) {
            IaLog.e(LOG_TAG, "the path is not supported: ${messageEvent.path}")
            return
        }

        val messageData = messageEvent.data
        if(messageData.isEmpty()) {
            IaLog.e(LOG_TAG, "the receive message is empty!")
            return
        }

        val message = messageData.toString(Charsets.UTF_8)
        if(message.isEmpty()) {
            IaLog.e(LOG_TAG, "failed to convert to string")
            return
        }

        IaLog.f(LOG_TAG, "received message from phone")
        IaLog.f(LOG_TAG, "path: ${messageEvent.path}")
        IaLog.f(LOG_TAG, message)
        // The path is forwarded so that receivers can tell config, analytics and context payloads
        // apart.
        sendBroadCast(message, messageEvent.path)
    }

    override  fun onCreate() {
        IaLog.d(LOG_TAG, "[DataLayerListenerService] onCreate")
        super.onCreate()
        RunestoneDateLayerManager.getInstance(applicationContext)
    }

    override  fun onDestroy() {
        IaLog.d(LOG_TAG, "[DataLayerListenerService] onDestroy")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        IaLog.d(LOG_TAG, "[DataLayerListenerService] onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }
}
