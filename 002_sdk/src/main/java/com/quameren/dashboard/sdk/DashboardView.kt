package com.quameren.dashboard.sdk

import kotlinx.html.FlowContent

/**
 * Every member has a default, so a subclass overrides only what it needs.
 */
public abstract class DashboardView {
  /** A short CSS fragment authored by the dashboard. */
  public open fun stylesheet(): String = ""

  /** A dashboard-owned JavaScript island. */
  public open fun javascript(): String = ""

  public open fun data(ctx: DataContext): DashboardData = DashboardData.EMPTY

  /**
   * The default writes no markup and passes null to ctx.dataAsOf for its metadata.
   */
  public open fun FlowContent.render(ctx: RenderContext, state: ViewState): RenderMetadata = ctx.dataAsOf(null)

  /** Fixed publication entry points. */
  public open fun publicationRoutes(ctx: PublicationContext): List<PublicationRoute> = emptyList()

  /** Projections made available to a publication render. */
  public open fun publicationData(ctx: PublicationContext): List<PublicationDataset> = emptyList()

  /** Handles a dashboard action; unsupported by default. */
  public open fun handleAction(ctx: ActionContext, action: ActionRequest): ActionResult = ActionResult.NotSupported
}
