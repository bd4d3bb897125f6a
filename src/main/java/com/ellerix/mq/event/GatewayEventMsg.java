package com.ellerix.mq.event;

import com.ellerix.mq.constants.RefreshEventAction;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 网关事件消息: what to do, and the changed entries it applies to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GatewayEventMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private RefreshEventAction action;

    private Object data;
}
