package com.zenvevex.app

import com.zenvevex.app.data.LiveItem

/** 页面切换：按状态切 Composable */
sealed interface Screen {
    data object Boot : Screen      // 冷启动加载页
    data object Login : Screen
    data object Home : Screen      // 指南页
    data object Renew : Screen     // 续期页
    /**
     * As data classes, two Player screens with the same course and startId compare equal.
     */
    data class Player(             // 播放页
        val course: String,        // 课程名
        val startId: String,       // 进来时要播的那集 id
    ) : Screen
    data class Live(val item: LiveItem) : Screen   // 电视直播页
}
