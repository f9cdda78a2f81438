package com.vallania.admin

// ═══════════════════════════════════════════════════════════════════════
// Data Classes
// ═══════════════════════════════════════════════════════════════════════

data class DashboardState(
    val data: DashboardData = DashboardData(),
    val isLoading: Boolean = true,
    val error: String? = null,
)
