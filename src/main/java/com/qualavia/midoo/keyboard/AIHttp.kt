package com.qualavia.midoo.keyboard

import okhttp3.OkHttpClient

/** The one OkHttp client (connection pool and threads) shared by the AI and speech requests. */
object AIHttp {
    val client: OkHttpClient by lazy { OkHttpClient() }
}
