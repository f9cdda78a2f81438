/*
 * Lists the four stages a call workspace can be in.
 */
package com.vallania.admin

enum class CallWorkspaceStage {
    Idle,
    Incoming,
    Active,
    Review
}
