/*
 * Groups refresh event action constants into nested enums under one marker interface, so any of
 * them can be passed as a RefreshEventAction.
 */
package com.ellerix.mq.constants;

public interface RefreshEventAction {
	
	/**
	 * 刷新白名单路由
	 */
	public enum RouteFreshEvent implements RefreshEventAction { 
		
		reload, update;}
	
	/**
	 * 黑名单ip刷新
	 */
	public enum IpBlackEvent implements RefreshEventAction { 
		
		add, delete;}
	
	/**
	 * 路由限制刷新
	 */
	public enum RouteLimitEvent implements RefreshEventAction {
		
		/**
		 * Shares constant names with RouteFreshEvent but is a separate enum type, so
		 * RouteLimitEvent.reload never equals RouteFreshEvent.reload.
		 */
		reload, update; 
	}
	
	/**
	 * 应用权限
	 */
	public enum AppPermissionEvent implements RefreshEventAction {
		
		/**
		 * 重新加载应用对应的权限
		 */
		reload,
		
		/**
		 * 更新应用对应的权限
		 */
		update,
		
		/**
		 * 删除应用对应的权限
		 */
		remove;
	}
}
