/*
 * A serializable holder that pairs a refresh category with a gateway event message; Lombok
 * generates its accessors, toString and both constructors.
 */
package com.ellerix.mq.event;

import com.ellerix.mq.constants.RefreshEvent;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GatewayRefreshContext implements Serializable {
    /** 刷新配置类型 **/
    private RefreshEvent refreshEvent;
    /** 网关事件消息 **/
    private GatewayEventMsg gatewayEventMsg;
}
