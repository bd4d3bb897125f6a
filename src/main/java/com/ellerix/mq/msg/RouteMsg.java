/*
 * A serializable message that carries a service id with its route definition, with
 * Lombok-generated accessors and constructors.
 */
package com.ellerix.mq.msg;

import com.ellerix.common.domain.route.RouteDefinition;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RouteMsg implements Serializable {
    private String serviceId;

    private RouteDefinition routeDefinition;
}
