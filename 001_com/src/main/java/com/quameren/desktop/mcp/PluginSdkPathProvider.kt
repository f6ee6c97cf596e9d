/*
 * Returns the plugin SDK path located by the worker source service, looked up again on each call.
 */
package com.quameren.desktop.mcp

internal class PluginSdkPathProvider : () -> String {
    override fun invoke(): String = IpekMcpWorkerSourceService.findPluginSdkPath()
}
