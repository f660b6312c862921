package com.qualavia.midoo.app

/** 全屏覆层页面路由 */
enum class Route { ACCOUNT, MEMBER, TIPS, FUZZY, TRANSLATE_PROMPT, REPLY_PROMPT, USER_WORDS, CLIPBOARD }
