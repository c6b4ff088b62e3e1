/*
 * The activity that WeChat starts to answer this app's requests. It hands its intent to the SDK,
 * and a login answer settles the promise that WechatModule.login stored: resolved with the auth
 * code on success, rejected with WeChat's error code and text otherwise. Then it finishes.
 */
package com.mivemex.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.mivemex.WechatModule
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        if (!WXAPIFactory.createWXAPI(this, null, false).handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        val promise = WechatModule.promise
        WechatModule.promise = null
        if (resp.errCode == 0) {
            promise?.resolve((resp as? SendAuth.Resp)?.code)
        } else {
            promise?.reject(resp.errCode.toString(), resp.errStr)
        }
        finish()
    }
}
