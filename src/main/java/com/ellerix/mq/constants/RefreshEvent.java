package com.ellerix.mq.constants;

/**
 * Kinds of gateway configuration that can be refreshed.
 */
public enum RefreshEvent {
    /**
     * 路由变更
     **/
    routeFreshEvent,
    ipBlackEvent,
    appInfoEvent,
    // 接口限流
    routeLimitEvent,
    // 接口权限
    appPermissionEvent,
    // 灰度配置
    grayConfigEvent;

    /**
     * What to do with the changed entries of an event.
     */
    public enum RefreshEventAction {
        // 重新加载
        reload,
        // 更新
        update,
        // 新增
        add,
        // 删除
        remove;
    }
}
