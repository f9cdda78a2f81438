package com.vallania.admin

import org.json.JSONObject

// ─── Data Models ──────────────────────────────────────────────────────────────

data class PipelineStage(
    val id: Int,
    val name: String,
    val color: String,
    val count: Int,
    val totalRevenue: Double,
    val leads: List<JSONObject>
)
