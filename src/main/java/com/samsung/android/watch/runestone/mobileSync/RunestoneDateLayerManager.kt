/*
 * Bridges the watch and its paired phone over the Wearable data layer. A single instance owns a
 * background HandlerThread and a local broadcast receiver: phone messages arrive as broadcasts and
 * are parsed on that thread. Outgoing configure, analytics and context payloads are queued onto
 * the same thread, sent to each nearby node, and parked in mSendBuffer when delivery fails.
 * syncDataLayerBufferData replays that buffer, and terminate quits the thread, unregisters the
 * receiver and clears the singleton.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Reachable only through getInstance, so the context kept is the one from the first call after
 * creation or terminate; later callers' contexts are ignored.
 */
class RunestoneDateLayerManager private constructor(private val mContext: Context) {
    private var mMainHandler: Handler? = null
    private val mReceiver: broadcastReceiver

    inner class broadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            IaLog.d(LOG_TAG, "[broadcastReceiver]mobile message has been received")
            val bundle = intent.extras
            if (bundle == null) {
                IaLog.e(LOG_TAG, "bundle is empty!")
                return
            }
            val data = bundle.getString("data")
            val path = bundle.getString("path")
            // Both extras must be present and non-empty; anything else is logged and dropped
            // before reaching the parser.
            if (data == null || data.isEmpty() || path == null || path.isEmpty()) {
                IaLog.e(LOG_TAG, "receive the message from mobile is invalid!")
                return
            }
            // Parsing runs on the handler thread, serialized with outgoing sends; with a null
            // handler the message would be silently discarded.
            if (mMainHandler != null) {
                mMainHandler!!.post {
                    IaLog.d(LOG_TAG, "Start to handle mobile's data")
                    MobileDataParse.parseDataFromMobile(context.applicationContext, data, path)
                    IaLog.d(LOG_TAG, "Finished to handle mobile's data")
                }
            }
        }

    }

    fun unregisterReceiver() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver)
    }

    fun syncDataLayerBufferData(context: Context) {
        IaLog.d(LOG_TAG, "start to sync Data layer buffer data")
        // An empty buffer returns before the status comparison below, so a pending status change
        // is only pushed when there is also buffered data to resend.
        if (mSendBuffer.isEmpty()) {
            IaLog.e(LOG_TAG, "the buffer is empty!")
            return
        }
        var data: DataLayerData
        var tmpSendBuffer: MutableMap<DataLayerDataType, DataLayerData>
        // The last synced status is stored only after a successful configure send, so a mismatch
        // with the current status means the phone holds a stale view and the whole status goes out
        // first.
        if (PreferenceKeyManager.getLatestSyncToMobileStatus(context)
            != PreferenceKeyManager.getRunestoneStatusFromPreference(context)
        ) {
            sendConfigure(context, MobileDataGenerator.generateWholeStatusMessage(context))
        }
        tmpSendBuffer = mutableMapOf()
        // Iterating a synchronized map needs its lock, and the send calls below post tasks that
        // write mSendBuffer, so entries are copied under the lock and the copy is iterated.
        synchronized(mSendBuffer) {
            for ((key, value) in mSendBuffer) {
                tmpSendBuffer[key] = value
            }
        }
        for ((key, value) in tmpSendBuffer) {
            if (key == DataLayerDataType.DATA_LAYER_DATA_ANALYZED_DATA) {
                data = value
                sendAnalyzedData(context, (data as DataLayerAnalyzedData).mData)
            } else if (key == DataLayerDataType.DATA_LAYER_DATA_CONTEXT_DATA) {
                data = value
                // The expiry is absolute epoch milliseconds; an entry whose mExpiredTime lies 1000
                // ms in the past is dropped instead of resent.
                if (System.currentTimeMillis() > (data as DataLayerContextData).mExpiredTime) {
                    IaLog.e(LOG_TAG, "the context has been expired!")
                    mSendBuffer.remove(DataLayerDataType.DATA_LAYER_DATA_CONTEXT_DATA)
                } else {
                    // Resending uses the normal send path, so a renewed failure rebuffers the
                    // entry under the same key and a success removes it.
                    sendContextData(context, data.mData, data.mExpiredTime)
                }
            }
        }
    }

    /**
     * Blocks on Tasks.await for up to 60 seconds, which is why it is reached only from tasks
     * posted to the handler thread. Failure or timeout is logged and yields whatever ids were
     * collected, possibly none.
     */
    private fun getNodes(context: Context): Collection<String> {
        IaLog.d(LOG_TAG, "Start to get connected nodes!")
        val results = HashSet<String>()
        val nodeClient = Wearable.getNodeClient(context)
        val nodeListTask = nodeClient.connectedNodes
        try {
            val nodes = Tasks.await(nodeListTask, 60, TimeUnit.SECONDS)
            for (node in nodes) {
                IaLog.d(LOG_TAG, "Nodes: display name" + node.displayName + ", id" + node.id)
                // Cloud-only nodes are skipped, so an empty result means no nearby device even
                // when one is reachable through the cloud.
                if (!node.isNearby) {
                    IaLog.d(LOG_TAG, "the node is only connected by cloud, so ignore")
                } else {
                    results.add(node.id)
                }
            }
        } catch (exception: ExecutionException) {
            IaLog.e(LOG_TAG, "Task failed: $exception")
        } catch (exception: InterruptedException) {
            IaLog.e(LOG_TAG, "Interrupt occurred: $exception")
        } catch (exception: TimeoutException) {
            IaLog.e(LOG_TAG, "Task timed out: $exception")
        }
        IaLog.d(LOG_TAG, "finished to get node, node size: " + results.size)
        return results
    }

    /**
     * Waits up to 60 seconds for one message to one node; true only when the task completes, false
     * on failure, interruption or timeout.
     */
    private fun sendData(context: Context, node: String, data: String, path: String) : Boolean {
        var bRet = false
        IaLog.d(LOG_TAG, "Start to send data")
        val sendTask = Wearable.getMessageClient(context)
            .sendMessage(node, path, data.toByteArray())
        try {
            val result = Tasks.await(sendTask, 60, TimeUnit.SECONDS)
            IaLog.d(LOG_TAG, "Message sent: $result")
            bRet = true
        } catch (exception: ExecutionException) {
            IaLog.e(LOG_TAG, "Task failed: $exception")
            bRet = false
        } catch (exception: InterruptedException) {
            IaLog.e(LOG_TAG, "Interrupt occurred: $exception")
            bRet = false
        } catch (exception: TimeoutException) {
            IaLog.e(LOG_TAG, "Task timed out: $exception")
            bRet = false
        }
        IaLog.d(LOG_TAG, "End to send data")
        return bRet
    }

    /**
     * Only the last node's outcome is returned: with nodes A and B, success on A and failure on B
     * gives false, and the caller buffers the payload for a later resend.
     */
    private fun sendDataBody(context: Context, data: String, path: String) : Boolean {
        val nodes = getNodes(context)
        if (nodes.isEmpty()) {
            IaLog.e(LOG_TAG, "there's  no connection, failed to send")
            return false
        }
        var bRet = false
        for (node in nodes) {
            bRet = sendData(context, node, data, path)
            if (bRet) {
                IaLog.f(LOG_TAG,"success to send message" + node)
            } else {
                IaLog.f(LOG_TAG, "failed to send message" + node)
            }
        }
        return bRet
    }

    /**
     * A failed configure send is not buffered; on success the current status is recorded as the
     * last synced one, which syncDataLayerBufferData compares against.
     */
    fun sendConfigure(context: Context, data: String) {
        if (data.isEmpty()) {
            IaLog.e(LOG_TAG, "the input is not valid")
            return
        }
        IaLog.f(LOG_TAG, "try to send configure data")
        IaLog.f(LOG_TAG, data)
        if (mMainHandler != null) {
            mMainHandler!!.post {
                IaLog.d(LOG_TAG, "start to send data")
                var ret = sendDataBody(context, data, "/w_runestone/config")
                val runestoneStatus = PreferenceKeyManager.getRunestoneStatusFromPreference(context)
                if (ret) PreferenceKeyManager.setLatestSyncToMobileStatus(context, runestoneStatus)
            }
        }
    }

    fun sendAnalyzedData(context: Context, data: String) {
        if (data.isEmpty()) {
            IaLog.e(LOG_TAG, "the input is not valid")
            return
        }
        IaLog.f(LOG_TAG, "Start to send Analyzed data")
        IaLog.f(LOG_TAG, data)
        if (mMainHandler != null) {
            mMainHandler!!.post {
                // The map holds one value per type, so a failed send replaces any earlier buffered
                // analytics entry, and a success clears it.
                if (!sendDataBody(
                        context, data,
                        "/w_runestone/analytics"
                    )
                ) {
                    val analyzedData = DataLayerAnalyzedData(data)
                    mSendBuffer[DataLayerDataType.DATA_LAYER_DATA_ANALYZED_DATA] = analyzedData
                } else if (mSendBuffer.containsKey(DataLayerDataType.DATA_LAYER_DATA_ANALYZED_DATA)) {
                    mSendBuffer.remove(DataLayerDataType.DATA_LAYER_DATA_ANALYZED_DATA)
                }
            }
        }
    }

    fun sendContextData(context: Context, data: String, expiredTime: Long) {
        if (data.isEmpty()) {
            IaLog.e(LOG_TAG, "the input is not valid")
            return
        }
        IaLog.f(LOG_TAG, "Start to send context data")
        IaLog.f(LOG_TAG, data)
        if (mMainHandler != null) {
            mMainHandler!!.post {
                if (!sendDataBody(
                        context, data,
                        "/w_runestone/context"
                    )
                ) {
                    // The expiry travels with the buffered copy so a later resync can discard it
                    // once it lapses.
                    val contextData = DataLayerContextData(data, expiredTime)
                    mSendBuffer[DataLayerDataType.DATA_LAYER_DATA_CONTEXT_DATA] = contextData
                } else if (mSendBuffer.containsKey(DataLayerDataType.DATA_LAYER_DATA_CONTEXT_DATA)) {
                    mSendBuffer.remove(DataLayerDataType.DATA_LAYER_DATA_CONTEXT_DATA)
                }
            }
        }
    }

    companion object {
        var LOG_TAG = "RUNESTONE-DATA-LAYER-MANAGER"
            private set
        /**
         * Guarded by the synchronized getInstance and terminate; instance reads it without that
         * lock and is null before the first getInstance or after terminate.
         */
        private var mInstance: RunestoneDateLayerManager? = null
        @Synchronized
        fun getInstance(context: Context): RunestoneDateLayerManager? {
            if (mInstance == null) mInstance = RunestoneDateLayerManager(context)
            return mInstance
        }

        val instance: RunestoneDateLayerManager?
            get() = mInstance

        @Synchronized
        fun terminate() {
            if (mInstance != null) {
                if (mInstance!!.mMainHandler != null) {
                    // Quitting the looper ends the HandlerThread and discards still-queued posts,
                    // such as pending sends or parses.
                    if (mInstance!!.mMainHandler!!.looper != null) {
                        mInstance!!.mMainHandler!!.looper.quit()
                    }
                }
            }
            if (mInstance != null) {
                mInstance!!.unregisterReceiver()
            }
            // The next getInstance then builds a new manager with a fresh thread and receiver.
            mInstance = null
        }
    }

    /**
     * Property initializers and init blocks run in textual order, so this map exists before the
     * receiver is registered below. It keeps at most the latest failed payload of each type.
     */
    private val mSendBuffer: MutableMap<DataLayerDataType, DataLayerData> =
        Collections.synchronizedMap(LinkedHashMap())

    init {
        // One thread serializes all parsing and sending, so sends never overlap and the blocking
        // awaits stay off the callers' threads.
        val handlerThread = HandlerThread("DataLayerManagerThread", 1)
        handlerThread.start()
        mMainHandler = Handler(handlerThread.looper)
        mReceiver = broadcastReceiver()
        val filter = IntentFilter()
        // Registered only with LocalBroadcastManager, so only in-process broadcasts of this action
        // reach the receiver.
        filter.addAction("com.samsung.android.watch.runestone.SYNC_DATA_CHANGED")
        val lm = LocalBroadcastManager.getInstance(mContext)
        lm.registerReceiver(mReceiver, filter)
    }
}
