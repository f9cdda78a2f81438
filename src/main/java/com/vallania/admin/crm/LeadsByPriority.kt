/*
 * Orders cached leads by numeric priority, ascending; leads without a priority were cached as 0.
 */
package com.vallania.admin.crm

import com.vallania.admin.data.CachedLeadEntity

class LeadsByPriority : Comparator<CachedLeadEntity> {
    override fun compare(a: CachedLeadEntity, b: CachedLeadEntity): Int {
        return compareValues(a.priority, b.priority)
    }
}
