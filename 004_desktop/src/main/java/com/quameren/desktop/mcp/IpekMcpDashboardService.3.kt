package com.quameren.desktop.mcp

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.dashboard.DashboardFailure
import com.quameren.desktop.datastore.DatastoreException
import kotlinx.serialization.json.JsonObject

@StabilityInferred(parameters = 0)
class IpekMcpDashboardService {
    // Dispatches a dashboard tool by name; unknown tools yield null and failures become error results.
    suspend fun callTool(toolName: String, arguments: JsonObject): ControlToolResult? =
        try {
            when (toolName) {
                "list_dashboards" -> listDashboards()
                "create_dashboard" -> createDashboard(arguments)
                "rename_dashboard" -> renameDashboard(arguments)
                "delete_dashboard" -> deleteDashboard(arguments)
                "create_dashboard_source" -> createSource(arguments)
                "patch_dashboard_source" -> patchSource(arguments)
                "build_dashboard_candidate" -> buildCandidate(arguments)
                "preview_dashboard_render" -> previewRender(arguments)
                "activate_dashboard_candidate" -> activateCandidate(arguments)
                "get_dashboard_source" -> getSource(arguments)
                "get_dashboard_style_guide" -> styleGuide(arguments)
                "get_dashboard_declaration" -> getDeclaration(arguments)
                "set_dashboard_declaration" -> setDeclaration(arguments)
                "set_dashboard_dependencies" -> setDependencies(arguments)
                "write_dashboard_source" -> writeSource(arguments)
                "preview_dashboard_data" -> previewData(arguments)
                "list_hosted_dashboard_destinations" -> listHostedDestinations()
                "list_hosted_dashboard_releases" -> listHostedReleases(arguments)
                "prepare_dashboard_publication" -> preparePublication(arguments)
                "publish_dashboard_to_ipek" -> publishToIpek(arguments)
                "rollback_hosted_dashboard" -> rollbackHosted(arguments)
                "unpublish_hosted_dashboard" -> unpublishHosted(arguments)
                "get_dashboard_build_status" -> getBuildStatus(arguments)
                "inspect_dashboard_publication" -> inspectPublication(arguments)
                else -> null
            }
        } catch (error: DashboardFailure) {
            // Runs of characters outside a-z and 0-9 collapse into one underscore, so a script
            // "Publish Release.v2" yields "hosted_publish_release_v2". A leading or trailing
            // separator leaves an underscore at that end.
            failure(
                code = "hosted_${error.script.lowercase().replace(Regex("[^a-z0-9]+"), "_")}",
                message = error.message ?: "Ipek hosting could not complete the request.",
            )
        } catch (error: DatastoreException) {
            // Only datastore failures attach details; the other branches send code and message
            // alone.
            failure(
                code = "dashboard_operation_failed",
                message = error.message ?: "The dashboard operation failed.",
                details = dataDependencyDetails(error),
            )
        } catch (error: IllegalArgumentException) {
            // This must stay after the more specific catches and before Throwable.
            // NumberFormatException is a subclass, so malformed numbers also map to
            // invalid_dashboard_request.
            failure("invalid_dashboard_request", error.message ?: "The dashboard request is invalid.")
        } catch (error: Throwable) {
            // Fatal JVM errors such as OutOfMemoryError or StackOverflowError, and class-loading
            // errors, are rethrown rather than turned into a tool result.
            if (error is VirtualMachineError || error is LinkageError) throw error
            failure("dashboard_operation_failed", error.message ?: "The dashboard operation failed.")
        }
}
