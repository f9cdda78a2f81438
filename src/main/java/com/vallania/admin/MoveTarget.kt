/*
 * Holds a lead, its current pipeline stage and the stages it can move to.
 */
package com.vallania.admin

data class MoveTarget(
    val leadId: Int,
    val leadTitle: String,
    val currentStageId: Int,
    val availableStages: List<PipelineStage>,
)
