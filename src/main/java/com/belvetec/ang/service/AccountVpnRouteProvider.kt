package com.belvetec.ang.service

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.belvetec.ang.core.CoreServiceManager

/**
 * Tells the account client, from the VPN service's process, how to reach the account API: call
 * "account-route" answers state (direct, proxy or unavailable) and, for proxy, the port and the
 * password of the core's loopback account inbound. No data rows.
 */
class AccountVpnRouteProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "account-route") return null
        val route = CoreServiceManager.accountVpnRoute()
        return Bundle().apply {
            putString("state", route.state)
            route.port?.let { putInt("port", it) }
            route.password?.let { putString("password", it) }
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
