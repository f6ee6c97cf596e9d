/*
 * Returns the worker source service's default JDK check each time it is invoked.
 */
package com.quameren.desktop.mcp

internal class DefaultJdkCheckProvider : () -> IpekMcpJdkCheck {
    override fun invoke(): IpekMcpJdkCheck = IpekMcpWorkerSourceService.defaultJdkCheck()
}
