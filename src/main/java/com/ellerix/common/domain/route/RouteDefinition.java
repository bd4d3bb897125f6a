/*
 * Serializable gateway route made of an id, a target uri, predicate and filter strings, and an
 * order, with Lombok generating accessors, equals and hashCode.
 */
package com.ellerix.common.domain.route;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 网关路由定义
 */
@Data
public class RouteDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String uri;

    private List<String> predicates;

    private List<String> filters;

    private int order;
}
