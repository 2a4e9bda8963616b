package io.tellerio.vpn.providers

import android.annotation.SuppressLint
import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.models.VpnServer
import java.util.ArrayList

/**
 * Holds the server list fetched from the web API, the current server and the connected server.
 * Results are delivered to a ServerListListener.
 */
class Repository {
    private var serverList: ArrayList<VpnServer> = arrayListOf()
    private var currentServer: VpnServer? = null
    private var connectedServer: VpnServer? = null

    interface ServerListListener {
        fun onFetched(serverList: ArrayList<VpnServer>)
    }

    fun reset() {
        serverList = arrayListOf()
        currentServer = null
        connectedServer = null
    }

    @SuppressLint("CheckResult")
    fun serverlist(force: Boolean, listener: ServerListListener) {

        // The cached list is reused unless it is empty or force is set, so an empty API result is
        // fetched again on every call.
        if (serverList.size == 0 || force) {

            AppServer.serverlist()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ api ->
                    this.serverList = api.serverList;
                    Log.e("alwaysConnect", " " + api.alwaysConnect)
                    listener.onFetched(this.serverList)
                }, {
                    // On error a log line is written and the listener gets the list held so far,
                    // which is empty before the first fetch.
                    error -> Log.e("error", "" + error.localizedMessage)
                    listener.onFetched(this.serverList)
                })
        } else {
            listener.onFetched(serverList)
        }
    }

    /**
     * Set current server and save its id
     */
    fun setCurrentServer(server: VpnServer) {
        currentServer = server
        Preferences.saveCurrentServer(server.serverId)
    }

    /**
     * Set connected server and save it as JSON
     */
    fun setConnectedServer(server: VpnServer?) {
        connectedServer = server
        // Passing null also removes the persisted copy.
        val jsonString = if (server != null) VpnServer.toJsonString(server) else null
        Preferences.saveConnectedServer(jsonString)
    }

    /**
     * from memory or from preferences
     */
    fun getConnectedServer(): VpnServer? {
        if (connectedServer != null) {
            return connectedServer
        }

        // The parsed server is not kept in memory, so each call parses the JSON again.
        val serverString = Preferences.getConnectedServer()
        if (serverString != null) {
            return VpnServer.fromJson(serverString)
        }
        return null
    }

    /**
     * From memory, else the server with the saved id, else the first server in the list
     */
    fun getCurrentServer(): VpnServer? {

        if (currentServer != null) {
            return currentServer
        }

        val serverId = Preferences.getCurrentServer()

        for (item in serverList) {
            if (item.serverId == serverId) {
                return item
            }
        }

        // Before the list has been fetched, this returns null.
        if (serverList.size > 0) {
            return serverList[0]
        }
        return null
    }
}
